package de.seltatec.android.core.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;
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
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Plays the system's part for download id: fetches the request's URL from the stub server to the
     * destination the app gave, sets the status by the answer and broadcasts ACTION_DOWNLOAD_COMPLETE.
     */
    public static void completeDownload(Context context, long id) throws Exception {
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id));
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        if (connection.getResponseCode() == 200) {
            try (InputStream in = connection.getInputStream()) {
                FileUtils.copyInputStreamToFile(in, new File(request.getDestination().getPath()));
            }
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } else {
            request.setStatus(DownloadManager.STATUS_FAILED);
        }
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        TestBackend.settle();
    }

    @Test
    public void downloadsInstallsAndOpens() throws Exception {
        BookDetailActivity activity = BookDetailActivityTest.open("katalog2024");
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) activity.getApplication();
        Button button = activity.findViewById(R.id.button_book_detail_download);
        button.performClick();
        TestBackend.settle();
        Book book = Realm.getDefaultInstance().where(Book.class).equalTo("id", "katalog2024").findFirst();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + " state " + book.getInstallationState() + " id " + book.getDownloadId() + " button " + button.getText());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(book.getDownloadId()));
        System.out.println("uri " + request.getUri() + " dest " + request.getDestination() + " title " + request.getTitle() + " desc " + request.getDescription());
        for (Pair<String, String> h : request.getRequestHeaders()) System.out.println("header " + h.first + ": " + h.second);
        completeDownload(activity, book.getDownloadId());
        System.out.println("state " + book.getInstallationState() + " progress " + book.getDownloadProgress() + " version " + book.getVersion() + " button " + button.getText());
        List<String> files = new ArrayList<>();
        for (File f : FileUtils.listFiles(new File(app.downloadDirectory), null, true)) files.add(f.getPath());
        System.out.println("files " + files);
        button.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("next " + next);
        assertEquals(ReaderContainerActivity.class.getName(), next.getComponent().getClassName());
        ReaderContainerActivity reader = org.robolectric.Robolectric.buildActivity(ReaderContainerActivity.class, next).setup().get();
        TestBackend.settle();
        for (androidx.fragment.app.Fragment f : reader.getSupportFragmentManager().getFragments()) System.out.println("reader fragment " + f);
    }
}
