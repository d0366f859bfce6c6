/*
 * Handles the DownloadManager completion broadcast for book downloads. It reads the finished
 * download's status and finds the Book that stored this download id. On success it marks the book
 * downloaded at progress 100, takes it off the wish list, and hands file moving, cleanup and
 * notification to DownloadCompletionTask. On failure it resets the book to DOWNLOADPENDING at
 * progress 0, removes the download and reports the failure to application.downloads. Any other
 * status leaves everything unchanged.
 */
package de.seltatec.android.core.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.Book;

import io.realm.Realm;

public class DownloadReceiver extends BroadcastReceiver {

    private static final String TAG = DownloadReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // Other actions are ignored, and so are contexts whose application is not
        // SeltatecAndroidApplication, because the cast below depends on it.
        if (!intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE) || !(context.getApplicationContext() instanceof SeltatecAndroidApplication)) {
            return;
        }

        SeltatecAndroidApplication myApp = (SeltatecAndroidApplication) context.getApplicationContext();

        // A broadcast without the id extra yields 0.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        DownloadManager manager = (DownloadManager) myApp.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        Cursor c = manager.query(query);
        if (c.moveToFirst()) {
            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                Realm realm = Realm.getDefaultInstance();
                // The id is cast to int because DownloadProvider stored it as an int.
                Book book = realm.where(Book.class).equalTo("downloadId", (int) downloadId).findFirst();
                if (book != null) {
                    realm.beginTransaction();
                    book.setDownloadProgress(100);
                    book.setInstallationState(Book.InstallationState.DOWNLOADED.getValue());
                    book.setOnWishList(false);
                    realm.commitTransaction();

                    // The task removes the download from the DownloadManager and reports
                    // completion itself, so this branch does not call remove.
                    DownloadCompletionTask downloadCompletionTask = new DownloadCompletionTask(myApp, book.getId(), downloadId);
                    downloadCompletionTask.execute();
                }
                realm.close();
            } else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
                Log.d(TAG, "download failed");
                Realm realm = Realm.getDefaultInstance();
                Book book = realm.where(Book.class).equalTo("downloadId", (int) downloadId).findFirst();
                // the id is read while the Realm is open; the book cannot be read after close
                String bookId = book != null ? book.getId() : null;
                if (book != null) {
                    realm.beginTransaction();
                    book.setDownloadProgress(0);
                    book.setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
                    realm.commitTransaction();
                }
                realm.close();

                // On failure there is no completion task, so the download entry is removed here.
                manager.remove(downloadId);
                if (bookId != null) {
                    myApp.downloads.onDownloadFailed(bookId);
                }
            }
        }
        // The cursor is closed whether or not a row was found.
        c.close();
    }
}
