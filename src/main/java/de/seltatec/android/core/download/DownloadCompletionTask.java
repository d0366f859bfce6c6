/*
 * Finishes a book download in the background. It looks up the book by id, moves the downloaded
 * file from the app's external Downloads directory into the application's book directory under the
 * name id.extension, and marks the book DOWNLOADED at its latest version. If any step throws, the
 * book is reset to DOWNLOADPENDING with progress 0. Afterwards, on the UI thread, the entry is
 * removed from the DownloadManager and application.downloads is told the download completed.
 */
package de.seltatec.android.core.download;

import android.app.DownloadManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.utils.io.FileUtils;
import de.seltatec.android.domain.book.Book;

import io.realm.Realm;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class DownloadCompletionTask extends AsyncTask<Void, Void, Void> {

    private SeltatecAndroidApplication application;
    /**
     * Kept in a field so the transaction callbacks and the catch block can reach it; it is a
     * managed object of the Realm opened in doInBackground and cannot be used after that Realm
     * closes.
     */
    private Book book;
    private String bookId;
    private long downloadId;

    public DownloadCompletionTask(SeltatecAndroidApplication application, String bookId, long downloadId) {
        this.application = application;
        this.bookId = bookId;
        this.downloadId = downloadId;
    }

    @Override
    protected Void doInBackground(Void... params) {

        Realm realm = Realm.getDefaultInstance();

        try {
            book = realm.where(Book.class).equalTo("id", bookId).findFirst();

            if (book != null) {
                // The extension is the text after the last dot of the URL's last path segment,
                // lowercased: a URL ending in /Manual.PDF gives manual.pdf and then pdf. With no
                // dot, substringAfterLast returns an empty string and the file name ends in a bare
                // dot.
                String fileExtension = StringUtils.substringAfterLast(StringUtils.substringAfterLast(book.getDownloadUrl(), "/").toLowerCase(), ".");
                File bookFile = new File(application.downloadDirectory, book.getId() + "." + fileExtension);
                // This is the same directory and name that DownloadProvider passes to
                // setDestinationInExternalFilesDir, so it points at the file the DownloadManager
                // wrote.
                File downloadedFile = new File(application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), bookId + "." + fileExtension);
                if (downloadedFile.exists()) {
                    // An older file for the same book is removed first, so the move does not meet
                    // an existing target.
                    if (bookFile.exists()) {
                        // remove the old book file
                        bookFile.delete();
                    }
                    // move book to correct location
                    Log.d("SELTATEC", "moving: " + downloadedFile.getAbsolutePath() + " to: " + bookFile.getAbsolutePath());
                    FileUtils.moveFile(downloadedFile, bookFile);
                }
                // The state and version are updated even when no downloaded file was found.
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        book.setInstallationState(Book.InstallationState.DOWNLOADED.getValue());
                        book.setVersion(book.getLatestVersion());
                    }
                });
            }
        } catch (Exception e) {
            Log.e("SELTATEC", "could not move downloaded file to book directory");
            e.printStackTrace();
            // without its file the book is not downloaded: back to DOWNLOADPENDING, as after a
            // failed download
            if (book != null) {
                realm.executeTransaction(r -> {
                    book.setDownloadProgress(0);
                    book.setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
                });
            }
        } finally {
            realm.close();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs on the UI thread after doInBackground, whether or not the move succeeded.
        DownloadManager manager = (DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE);
        // remove the download from the DownloadManager
        manager.remove(downloadId);
        application.downloads.onDownloadCompleted(bookId);
    }
}
