package de.seltatec.android.view.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.Bookmark;
import de.seltatec.android.view.reader.pdfreader.PdfReaderFragment;

import eu.toa.toaeurope.R;

import io.realm.Realm;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    static void p(Object o) { System.out.println("EXPLORE " + o); }

    static ReaderContainerActivity open(String target) throws Exception {
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                Book book = r.createObject(Book.class);
                book.setId("handbuch2024");
                book.setTitle("Werkstatt-Handbuch 2024");
                Bookmark bookmark = new Bookmark();
                bookmark.setTarget("2");
                book.getBookmarks().add(bookmark);
            });
        }
        FileUtils.copyDirectory(new File("stubs/server/data/books/handbuch2024"), new File(app.downloadDirectory, "handbuch2024"));
        Intent intent = new Intent(app, ReaderContainerActivity.class).putExtra("BOOK_ID", "handbuch2024");
        if (target != null) intent.putExtra("initialTarget", target);
        ReaderContainerActivity activity = Robolectric.buildActivity(ReaderContainerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String label(ReaderContainerActivity a) {
        CheckBox l = a.findViewById(R.id.checkbox_reader_bookmark_left), r = a.findViewById(R.id.checkbox_reader_bookmark_right);
        return ((TextView) a.findViewById(R.id.textview_reader_page_progress)).getText() + " L" + l.getVisibility() + "/" + l.isChecked() + " R" + r.getVisibility() + "/" + r.isChecked();
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "land")
    public void exploreLand() throws Exception {
        ReaderContainerActivity activity = open("5");
        ViewPager pager = activity.findViewById(R.id.readerpager);
        p("land target5: " + label(activity) + " item " + pager.getCurrentItem() + " count " + pager.getAdapter().getCount());
        WebView web = pager.findViewWithTag("page2");
        p("land html2 " + shadowOf(web).getLastLoadDataWithBaseURL().data.replaceAll("(?s).*<div class=\"container\">", ""));
        activity.switchReaderMode(ReaderContainerActivity.ReaderMode.PDF, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        p("land lastpos: " + label(activity) + " item " + pager.getCurrentItem());
        activity.switchReaderMode(ReaderContainerActivity.ReaderMode.PDF, "1", null);
        shadowOf(Looper.getMainLooper()).idle();
        pager = activity.findViewById(R.id.readerpager);
        p("land page1: " + label(activity) + " item " + pager.getCurrentItem());
        p("land html0 " + shadowOf((WebView) pager.findViewWithTag("page0")).getLastLoadDataWithBaseURL().data.replaceAll("(?s).*<div class=\"container\">", ""));
        activity.switchReaderMode(ReaderContainerActivity.ReaderMode.PDF, "bohren.xhtml#drehmoment", null);
        shadowOf(Looper.getMainLooper()).idle();
        p("land article: " + label(activity));
        activity.switchReaderMode(ReaderContainerActivity.ReaderMode.PDF, "0", "Pflege");
        shadowOf(Looper.getMainLooper()).idle();
        p("land chapter: " + label(activity));
        ((CheckBox) activity.findViewById(R.id.checkbox_reader_bookmark_left)).performClick();
        p("land toggle left: " + label(activity));
        ViewGroup menu = activity.findViewById(R.id.layout_reader_menu);
        menu.getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup share = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.layout_reader_submenu)).getChildAt(0);
        for (int i = 0; i < share.getChildCount(); i++) p("share " + ((TextView) share.getChildAt(i)).getText());
        share.getChildAt(0).performClick();
        p("print jobs " + ((android.print.PrintManager) activity.getSystemService(android.content.Context.PRINT_SERVICE)).getPrintJobs());
        share.getChildAt(1).performClick();
        p("next " + shadowOf(activity).getNextStartedActivity());
        menu.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.GridView grid = (android.widget.GridView) ((ViewGroup) activity.findViewById(R.id.layout_reader_submenu)).getChildAt(0);
        for (int i = 0; i < grid.getChildCount(); i++) p("thumb " + i + " mark " + ((ViewGroup) grid.getChildAt(i)).findViewById(R.id.imageview_reader_thumbnail_bookmark).getVisibility());
        menu.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup search = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.layout_reader_submenu)).getChildAt(0);
        android.widget.SearchView sv = search.findViewById(R.id.searchview_reader);
        sv.setQuery("drehmoment", true);
        for (int i = 0; i < 30; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        ListView results = search.findViewById(R.id.listview_reader_search);
        p("search results " + results.getAdapter().getCount() + " empty " + search.findViewById(R.id.textview_reader_search_empty).getVisibility());
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            android.view.View v = results.getAdapter().getView(i, null, results);
            p("hit " + android.text.Html.toHtml((android.text.Spanned) ((TextView) v.findViewById(R.id.textview_reader_search_excerpt)).getText()) + " | " + ((TextView) v.findViewById(R.id.textview_reader_search_page_number)).getText());
        }
        shadowOf(results).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        pager = activity.findViewById(R.id.readerpager);
        p("after hit: " + label(activity) + " submenu " + activity.findViewById(R.id.layout_reader_submenu).getVisibility());
        p("hit html " + shadowOf((WebView) pager.findViewWithTag("page" + pager.getCurrentItem())).getLastLoadDataWithBaseURL().data.replaceAll("(?s).*<div class=\"container\">", ""));
        sv.setQuery("zahnrad", true);
        for (int i = 0; i < 30; i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
        p("search none " + results.getAdapter().getCount() + " list " + results.getVisibility() + " empty " + search.findViewById(R.id.textview_reader_search_empty).getVisibility());
        sv.setQuery("", false);
        shadowOf(Looper.getMainLooper()).idle();
        p("search cleared " + results.getAdapter().getCount() + " list " + results.getVisibility() + " empty " + search.findViewById(R.id.textview_reader_search_empty).getVisibility());
    }

    @Test
    public void explore() throws Exception {
        ReaderContainerActivity activity = open(null);
        PdfReaderFragment reader = (PdfReaderFragment) activity.menuDatasource;
        ViewPager pager = activity.findViewById(R.id.readerpager);
        p(label(activity));
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        p("after swipe to 1: " + label(activity));
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        p("after swipe to 2: " + label(activity));
        ((CheckBox) activity.findViewById(R.id.checkbox_reader_bookmark_right)).performClick();
        p("after toggle: " + label(activity));
        ViewGroup menu = activity.findViewById(R.id.layout_reader_menu);
        p("menu " + menu.getChildCount());
        for (int i = 0; i < menu.getChildCount(); i++) {
            menu.getChildAt(i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup sub = activity.findViewById(R.id.layout_reader_submenu);
            p("submenu " + i + " " + menu.getChildAt(i).getContentDescription() + " vis " + sub.getVisibility() + " child " + (sub.getChildCount() > 0 ? sub.getChildAt(0) : null));
        }
        menu.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView chapters = (ListView) ((ViewGroup) activity.findViewById(R.id.layout_reader_submenu)).getChildAt(0);
        p("chapters " + chapters.getAdapter().getCount() + " " + chapters.getAdapter().getItem(1));
        shadowOf(chapters).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        p("after chapter: " + label(activity));
        WebView web = pager.findViewWithTag("page3");
        p("web page3 " + web);
        WebView web0 = pager.findViewWithTag("page0");
        WebResourceResponse response = shadowOf(web0).getWebViewClient().shouldInterceptRequest(web0, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("file://" + ((SeltatecAndroidApplication) RuntimeEnvironment.getApplication()).downloadDirectory + "/handbuch2024/preview/big/1.jpg"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        });
        p("response " + (response == null ? null : response.getMimeType() + " " + response.getData().available()));
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        p("after recreate");
    }
}
