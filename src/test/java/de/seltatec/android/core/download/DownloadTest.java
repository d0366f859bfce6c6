/*
 * Tests the book download of the detail screen against a shadow DownloadManager and a stub server:
 * install, progress writing and failure. The public helpers queue and complete, also used by
 * DefaultStoreProviderTest, run in that order: queue runs the enqueuing action and returns the
 * recorded request, and complete later fetches its file and broadcasts completion. Both find the
 * request by the download id in the book's row, and ShadowDownloadManager.class is the lock around
 * every change to what the app polls.
 */
package de.seltatec.android.core.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.widget.Button;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.books.BookDetailActivity;
import de.seltatec.android.view.books.BookDetailActivityTest;
import de.seltatec.android.view.reader.ReaderContainerActivity;

import eu.toa.toaeurope.R;
import eu.toa.toaeurope.TestBackend;

import io.realm.Realm;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Under Robolectric the DownloadManager is a shadow that only records requests; queue and complete play the
 * system's part around the app's own code.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    public interface Action {
        void run() throws Exception;
    }

    /**
     * A managed row of the default Realm, or null when no book has that id.
     */
    public static Book book(String id) {
        return Realm.getDefaultInstance().where(Book.class).equalTo("id", id).findFirst();
    }

    static ShadowDownloadManager downloadManager(Context context) {
        return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Runs action (which starts the book's download) with the shadow locked, so the app's progress thread first
     * reads the size as the system reports it before the server answers (-1, the shadow says 0). The shadow
     * numbers downloads from 0, every book's "no download" id; one request goes first, as the system starts at 1.
     */
    public static ShadowDownloadManager.ShadowRequest queue(Context context, String bookId, Action action) throws Exception {
        synchronized (ShadowDownloadManager.class) {
            // Example: with no requests yet the placeholder takes id 0 and the book's enqueue gets
            // 1; later calls in the same test find a count above zero and add nothing.
            if (downloadManager(context).getRequestCount() == 0) {
                ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/")));
            }
            action.run();
            ShadowDownloadManager.ShadowRequest request = shadowOf(downloadManager(context).getRequest(book(bookId).getDownloadId()));
            request.setTotalSize(-1);
            return request;
        }
    }

    /**
     * The system's part: fetches the request's URL (with its headers) from the stub server to the destination
     * the app gave, sets size and status by the answer and broadcasts ACTION_DOWNLOAD_COMPLETE with the id.
     */
    public static void complete(Context context, String bookId) throws Exception {
        long id = book(bookId).getDownloadId();
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloadManager(context).getRequest(id));
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        // The stub server sees the same headers the app put on the request, Authorization
        // included.
        for (Pair<String, String> header : request.getRequestHeaders()) {
            connection.setRequestProperty(header.first, header.second);
        }
        File file = new File(request.getDestination().getPath());
        // Any answer other than 200 counts as failed and writes no file, so file.length() is then
        // 0 and so are the bytes reported.
        boolean ok = connection.getResponseCode() == 200;
        if (ok) {
            try (InputStream in = connection.getInputStream()) {
                FileUtils.copyInputStreamToFile(in, file);
            }
        }
        // Same lock as queue, so the app's progress thread sees size, bytes and status change
        // together.
        synchronized (ShadowDownloadManager.class) {
            // a failed download keeps the unknown size (-1)
            request.setTotalSize(ok ? file.length() : -1);
            request.setBytesSoFar(file.length());
            request.setStatus(ok ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
        }
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        TestBackend.settle();
    }

    @Test
    public void downloadedBookIsInstalledAndOpensInTheReader() throws Exception {
        BookDetailActivity activity = BookDetailActivityTest.open("katalog2024");
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) activity.getApplication();
        Book book = book("katalog2024");
        // Book is a managed row, so its fields change only inside a transaction; installation is
        // then expected to clear the wish-list flag and take over the latest version.
        Realm.getDefaultInstance().executeTransaction(r -> {
            book.setOnWishList(true);
            book.setLatestVersion("2");
        });
        Button button = activity.findViewById(R.id.button_book_detail_download);

        // The click enqueues the download inside queue, so the shadow lock is held while the
        // request is made.
        ShadowDownloadManager.ShadowRequest request = queue(activity, "katalog2024", button::performClick);
        assertEquals("Download von „Produktkatalog 2024“ gestartet", ShadowToast.getTextOfLatestToast());
        assertEquals(Book.InstallationState.DOWNLOADINPROGRESS.getValue(), book.getInstallationState());
        // The request targets the stub server with a single Basic Authorization header and uses
        // the book title and id as title and description.
        assertEquals("http://127.0.0.1:8765/books/katalog2024/katalog2024.zip", request.getUri().toString());
        assertEquals(Arrays.asList(Pair.create("Authorization", "Basic " + Base64.encodeToString("leser:leser-secret".getBytes(), Base64.NO_WRAP))),
                request.getRequestHeaders());
        assertEquals("Produktkatalog 2024", request.getTitle().toString());
        assertEquals("katalog2024", request.getDescription().toString());
        File downloaded = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "katalog2024.zip");
        assertEquals(downloaded.getPath(), request.getDestination().getPath());

        complete(activity, "katalog2024");
        // DOWNLOADED by the receiver, then moved, unpacked into the book folder and INSTALLED
        assertEquals(Book.InstallationState.INSTALLED.getValue(), book.getInstallationState());
        assertEquals(100, book.getDownloadProgress());
        assertFalse(book.isOnWishList());
        assertEquals("2", book.getVersion());
        // The finished request is removed from the download manager, and the archive is left
        // neither in the download folder nor in the app's download directory.
        assertFalse(downloaded.exists());
        assertNull(downloadManager(activity).getRequest(book.getDownloadId()));
        File folder = new File(app.downloadDirectory, "katalog2024");
        assertTrue(new File(folder, "xml/book.xml").isFile());
        assertTrue(new File(folder, "downloads/seite_3.pdf").isFile());
        assertFalse(new File(app.downloadDirectory, "katalog2024.zip").exists());

        button.performClick();
        Intent readerIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals("katalog2024", readerIntent.getStringExtra("BOOK_ID"));
        // Building the reader from the captured intent checks that it can show at least one
        // fragment for the book.
        ReaderContainerActivity reader = Robolectric.buildActivity(ReaderContainerActivity.class, readerIntent).setup().get();
        assertFalse(reader.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void progressIsWrittenInStepsOfAtLeastFivePoints() throws Exception {
        BookDetailActivity activity = BookDetailActivityTest.open("katalog2024");
        ShadowDownloadManager.ShadowRequest request = queue(activity, "katalog2024", activity::downloadBook);
        List<Integer> written = new ArrayList<>();
        // With a total of 100 the bytes equal the percentage. Progress is written only when it
        // rises at least 5 points above the last written value: 3 stays 0, 6 is written, 9 stays
        // 6, 11 is written, 12 stays 11, 17 is written.
        for (int bytes : new int[] {3, 6, 9, 11, 12, 17}) {
            synchronized (ShadowDownloadManager.class) {
                request.setTotalSize(100);
                request.setBytesSoFar(bytes);
            }
            // Gives the app's progress thread time to poll the shadow before the row is read.
            Thread.sleep(300);
            written.add(book("katalog2024").getDownloadProgress());
        }
        assertEquals(Arrays.asList(0, 6, 6, 11, 11, 17), written);
        TestBackend.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.circleview_book_detail).getVisibility());
        // Completes the pending request so the download is finished before the test ends.
        complete(activity, "katalog2024");
    }

    @Test
    public void failedDownloadGoesBackToPending() throws Exception {
        BookDetailActivity activity = BookDetailActivityTest.open("montage2024");
        queue(activity, "montage2024", activity::downloadBook);
        // Taken before complete, so the request can be looked up by this id once the app has
        // removed it.
        long id = book("montage2024").getDownloadId();

        complete(activity, "montage2024");
        Book book = book("montage2024");
        assertEquals(Book.InstallationState.DOWNLOADPENDING.getValue(), book.getInstallationState());
        assertEquals(0, book.getDownloadProgress());
        assertNull(downloadManager(activity).getRequest(id));
        assertEquals(activity.getString(R.string.app_start_download_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("Herunterladen", ((Button) activity.findViewById(R.id.button_book_detail_download)).getText().toString());
    }
}
