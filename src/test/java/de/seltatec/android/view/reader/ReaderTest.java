package de.seltatec.android.view.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.Bookmark;
import de.seltatec.android.view.reader.pdfreader.PdfReaderFragment;

import eu.toa.toaeurope.R;
import eu.toa.toaeurope.TestBackend;

import io.realm.Realm;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    @Test
    public void explore() throws Exception {
        TestBackend.start();
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                Book book = r.createObject(Book.class);
                book.setId("handbuch2024");
                book.setTitle("Werkstatt-Handbuch 2024");
            });
        }
        try (InputStream in = new URL("http://127.0.0.1:8765/books/handbuch2024/handbuch2024.zip").openStream()) {
            FileUtils.copyInputStreamToFile(in, new File(app.downloadDirectory, "handbuch2024.zip"));
        }
        app.downloads.onDownloadCompleted("handbuch2024");
        Intent intent = new Intent(app, ReaderContainerActivity.class).putExtra("BOOK_ID", "handbuch2024");
        ReaderContainerActivity activity = Robolectric.buildActivity(ReaderContainerActivity.class, intent).setup().get();
        TestBackend.settle();
        PdfReaderFragment reader = (PdfReaderFragment) activity.menuDatasource;
        ViewPager pager = activity.findViewById(R.id.readerpager);
        System.out.println("EXPLORE pager " + pager.getWidth() + "x" + pager.getHeight() + " count " + pager.getAdapter().getCount() + " item " + pager.getCurrentItem() + " children " + pager.getChildCount());
        System.out.println("EXPLORE label " + ((android.widget.TextView) activity.findViewById(R.id.textview_reader_page_progress)).getText());
        WebView web = (WebView) pager.getChildAt(0);
        System.out.println("EXPLORE html " + shadowOf(web).getLastLoadDataWithBaseURL().data);
    }
}
