package de.seltatec.android.core.download;

/**
 * Told when a book download has ended, successfully or not.
 */
public interface DownloadListener {

    void onDownloadCompleted(String bookId);

    void onDownloadFailed(String bookId);
}
