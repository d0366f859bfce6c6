/*
 * Starts a DownloadManager download for a book and tracks its progress. startDownload first asks
 * the application whether a download may start. It then builds a request for the book's download
 * URL, adds a Basic Authorization header when an authenticator is set, saves the file as
 * id.extension in the app's external Downloads directory, and stores DOWNLOADINPROGRESS and the
 * download id on the Book. A separate thread then polls the DownloadManager for that id and writes
 * the progress into the Book, in steps of at least 5 points, until the download succeeds, fails or
 * disappears. DownloadReceiver later finds the book by the stored download id; the json field is
 * only stored.
 */
package de.seltatec.android.core.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.model.User;

import eu.toa.toaeurope.R;

import io.realm.Realm;

import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class DownloadProvider {
    private static final String TAG = DownloadProvider.class.getName();

    protected final JSONObject json;

    public DownloadProvider(JSONObject json) {
        this.json = json;
    }

    public void startDownload(final String bookId, User user, Activity activity) {
        SeltatecAndroidApplication myApp = (SeltatecAndroidApplication) activity.getApplication();
        if (myApp.canStartDownload(activity)) {
            Realm realm = Realm.getDefaultInstance();
            Book b = realm.where(Book.class).equalTo("id", bookId).findFirst();

            myApp.showToast(String.format(myApp.getResources().getString(R.string.lvb_library_download_started), b.getTitle()), Toast.LENGTH_SHORT);

            final DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri downloadUri = Uri.parse(b.getDownloadUrl());
            DownloadManager.Request  request = new DownloadManager.Request(downloadUri);

            if (myApp.authenticator != null) {
                // The credentials are joined as user:password and Base64-encoded with NO_WRAP,
                // which keeps the header value on one line with no trailing newline.
                String credentials = myApp.authenticator.getPasswordAuthentication().getUserName() + ":" + String.valueOf(myApp.authenticator.getPasswordAuthentication().getPassword());
                request.addRequestHeader("Authorization", "Basic " +  Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
            }

            request.setTitle(b.getTitle());
            request.setDescription(b.getId());
            request.setVisibleInDownloadsUi(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

            // Same extension rule as in DownloadCompletionTask, which rebuilds this file name to
            // find the download.
            String fileExtension = StringUtils.substringAfterLast(StringUtils.substringAfterLast(b.getDownloadUrl(), "/").toLowerCase(), ".");
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, b.getId() + "." + fileExtension);

            // enqueue returns a long id; it is stored as int, and DownloadReceiver casts the
            // broadcast id to int the same way so the two match.
            final int downloadId = (int) downloadManager.enqueue(request);
            realm.beginTransaction();
            b.setInstallationState(Book.InstallationState.DOWNLOADINPROGRESS.getValue());
            b.setDownloadId(downloadId);
            realm.commitTransaction();
            // This Realm is closed before the thread starts because a Realm instance may only be
            // used on the thread that opened it; the thread opens its own.
            realm.close();

            // track the download progress in a background thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // open a realm instance for this thread to update the download progress
                    Realm realm = Realm.getDefaultInstance();
                    int progress = 0, lastProgress = 0;
                    Book currentBook = realm.where(Book.class).equalTo("id", bookId).findFirst();

                    boolean finishDownload = false;
                    while (!finishDownload) {

                        int responseStatus;
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(downloadId);
                        Cursor cursor = downloadManager.query(q);
                        // If the download's row is gone, moveToFirst fails and the first getInt
                        // throws CursorIndexOutOfBoundsException, which ends the loop below.
                        cursor.moveToFirst();


                        try {
                            responseStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            if (responseStatus == DownloadManager.STATUS_SUCCESSFUL || responseStatus == DownloadManager.STATUS_FAILED) {
                                finishDownload = true;
                            }

                            if (responseStatus == DownloadManager.STATUS_FAILED) {
                                int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                                Log.d(TAG, "download failed, reason: " + reason);
                            }

                            long bytesDownloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            long totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            // Gives the percentage of bytes received as an integer: for example,
                            // 1,500,000 of 4,000,000 bytes gives 150,000,000 / 4,000,000 = 37.
                            progress = Math.round(((bytesDownloaded * 100L) / totalBytes));

                            // A write happens only once progress has risen at least 5 points since
                            // the last stored value: with 35 stored, 39 is skipped and 41 is
                            // written, which limits the number of transactions.
                            if (progress - lastProgress >= 5) {
                                realm.beginTransaction();
                                currentBook.setDownloadProgress(progress);
                                realm.commitTransaction();
                                // lastProgress is read back from the book, so it matches what was
                                // stored.
                                lastProgress = currentBook.getDownloadProgress();
                            }

                        } catch (CursorIndexOutOfBoundsException e) {
                            Log.d(TAG, "download error: " + e.getMessage());
                            finishDownload = true;
                        }
                        // Each pass opens a new query cursor, so it is closed before the next
                        // poll.
                        cursor.close();
                    }
                    realm.close();
                }
            }).start();
        }
    }

}
