/*
 * Builds a library state, then checks the library tab's list and its offline full-text search over
 * downloaded book pages. setUp syncs the catalogue through the shop tab and installs one book from
 * the backend's archive through the downloads listener. It then writes two one-page PDFs for
 * another book and sets installation states in Realm before it opens the library tab. The tests
 * rely on that order. The offline search runs on a worker thread, so awaitSearch polls its
 * searching flag before settling. A direct BookSearchOffline test checks paging by group size and
 * that the listener callbacks run on the main thread.
 */
package de.seltatec.android.view.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.search.Search;
import de.seltatec.android.core.search.SearchListener;
import de.seltatec.android.core.search.books.BookSearchOffline;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.MainActivity;

import eu.toa.toaeurope.R;
import eu.toa.toaeurope.TestBackend;

import io.realm.Realm;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import svg.SvgLoader;

/** The library tab (component 3 of the settings asset) and its offline search. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h2000dp")
public class LibraryTest {

    private SeltatecAndroidApplication app;
    private MainActivity activity;
    private View library;

    /**
     * The catalogue synced by the shop tab; katalog2024 installed by the app's downloads listener from the stub
     * server's archive; werkzeug2024's pages made here where the unpack puts them, with version 2 out;
     * preisliste2024 pending, profi2024 deleted.
     */
    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup tabs = activity.findViewById(R.id.layout_main_tabs);
        // Tab 1 is the shop; opening it and settling syncs the catalogue into Realm, which the
        // book lookups below need.
        tabs.getChildAt(1).performClick();
        TestBackend.settle();

        // Copies the archive to where a finished download lies, then reports it complete so the
        // listener unpacks and installs katalog2024.
        FileUtils.copyURLToFile(new URL("http://127.0.0.1:8765/books/katalog2024/katalog2024.zip"), new File(app.downloadDirectory, "katalog2024.zip"));
        app.downloads.onDownloadCompleted("katalog2024");
        // Page 1 holds the word three times and page 2 four times; the seven hits are cut to five
        // by the per-book cap, three from page 1 and two from page 2.
        page(1, "Bohrer und Bohrer, Bohrer");
        page(2, "Bohrer Bohrer Bohrer Bohrer");
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                // findFirst returns null for a book the catalogue sync did not store, so each line
                // here needs that book in the catalogue.
                r.where(Book.class).equalTo("id", "werkzeug2024").findFirst().setInstallationState(Book.InstallationState.INSTALLED.getValue());
                // A latest version of "2" marks the installed book as having an update.
                r.where(Book.class).equalTo("id", "werkzeug2024").findFirst().setLatestVersion("2");
                r.where(Book.class).equalTo("id", "preisliste2024").findFirst().setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
                r.where(Book.class).equalTo("id", "profi2024").findFirst().setInstallationState(Book.InstallationState.DELETED.getValue());
            });
        }
        // Tab 2 is the library; idling attaches its fragment so its view can be read.
        tabs.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        library = activity.getCurrentFragment().getView();
    }

    private void page(int number, String text) throws Exception {
        // Matches the unpacked layout: download dir, book id, downloads, seite_n.pdf.
        File file = new File(app.downloadDirectory, "werkzeug2024/downloads/seite_" + number + ".pdf");
        file.getParentFile().mkdirs();
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 12);
                // Places the text 50 points from the left and 700 up from the bottom of the
                // default letter-size page, since PDF user space grows upward.
                content.newLineAtOffset(50, 700);
                content.showText(text);
                content.endText();
            }
            document.save(file);
        }
    }

    /** Lets the search's worker end before the main looper lays out the list that reads its live state. */
    private void awaitSearch() throws Exception {
        // The fragment's private searchEngine field is read by reflection to poll its state.
        Search search = ReflectionHelpers.getField(activity.getCurrentFragment(), "searchEngine");
        // Polls at most 100 times at 100 ms, about ten seconds, then settles anyway, so a stuck
        // search fails on the asserts rather than hanging.
        for (int i = 0; i < 100 && search.getSearching(); i++) {
            Thread.sleep(100);
        }
        TestBackend.settle();
    }

    private Bitmap statusIcon(View item) {
        // Returns the row's status bitmap for a pixel comparison with sameAs, which needs the
        // native graphics mode set on the class.
        return ((BitmapDrawable) ((ImageView) item.findViewById(R.id.imageview_status_icon)).getDrawable()).getBitmap();
    }

    private Bitmap svg(String name) throws Exception {
        // Renders an icon asset with the fixed colours given here, for comparison with a row's
        // status icon.
        return SvgLoader.load(activity.getAssets(), name, -14540255, Color.BLACK).toDrawable(activity).getBitmap();
    }

    @Test
    public void listsDownloadedBooksAndFindsTheirPagesOffline() throws Exception {
        // newest first; neither the deleted nor the not downloaded ones
        assertEquals(List.of("Werkzeugkatalog 2024", "Händler-Preisliste 2024", "Produktkatalog 2024"), ShopFragmentTest.titles(library));
        RecyclerView list = library.findViewById(R.id.recyclerview_shop_list);
        // werkzeug2024 shows the update icon, the pending book the download icon, and the current
        // katalog2024 no status view.
        assertTrue(statusIcon(list.getChildAt(0)).sameAs(svg("icon_update.svg")));
        assertTrue(statusIcon(list.getChildAt(1)).sameAs(svg("icon_download.svg")));
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.view_status).getVisibility());

        ((SearchView) library.findViewById(R.id.searchview_shop)).setQuery("Bohrer", true);
        awaitSearch();
        RecyclerView results = library.findViewById(R.id.recyclerview_shop_search_result);
        List<String> found = ShopFragmentTest.texts(results, new ArrayList<>());
        // With the excerpts removed, section headers, titles, dates and page numbers remain in
        // list order.
        found.removeIf(text -> text.contains("Bohrer")); // the hits' excerpts
        // at most 5 hits per book; the pending book is not searched
        assertEquals(List.of("Neueste Ausgaben", "Werkzeugkatalog 2024", "01. June 2024", "Produktkatalog 2024", "15. January 2024",
                "Inhalte", "Werkzeugkatalog 2024", "1", "1", "1", "2", "2", "Produktkatalog 2024", "2", "3", "3"), found);

        // The last row is katalog2024's page 3 hit; its click starts the book screen with extras
        // to open the reader at target "3".
        results.getChildAt(results.getChildCount() - 1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("katalog2024", intent.getStringExtra("bookId"));
        assertTrue(intent.getBooleanExtra("openReader", false));
        assertEquals("3", intent.getStringExtra("initialTarget"));
    }

    @Test
    public void searchesPageSizeBooksPerGroupAndReportsOnTheMainThread() throws Exception {
        // A separate search instance outside the fragment, so its paging can be driven step by
        // step.
        BookSearchOffline search = new BookSearchOffline(activity);
        List<Boolean> onMainThread = new ArrayList<>();
        search.setListener(new SearchListener() {
            public void onSearchStarted() { onMainThread.add(Looper.myLooper() == Looper.getMainLooper()); }
            public void onCurrentTitleChanged() { onMainThread.add(Looper.myLooper() == Looper.getMainLooper()); }
            public void onResultsChanged() { onMainThread.add(Looper.myLooper() == Looper.getMainLooper()); }
            public void onSearchFinished(boolean cancelled) { onMainThread.add(Looper.myLooper() == Looper.getMainLooper()); }
        });
        // The second argument is the number of books per group: with 1, the first group adds one
        // book entry to the first section and reports more to come.
        search.start("Bohrer", 1);
        TestBackend.settle();
        assertEquals(1, search.getResult().getSections().get(0).getEntries().size());
        assertTrue(search.getHasMore());

        // The second group adds the other searchable book, and with both searched getHasMore turns
        // false.
        search.doSearch(); // the next group, as scrolling to the end asks for it
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, search.getResult().getSections().get(0).getEntries().size());
        assertFalse(search.getHasMore());
        // Each callback recorded whether it ran on the main looper; the list must be non-empty and
        // hold only true.
        assertFalse(onMainThread.isEmpty() || onMainThread.contains(false));
    }

    @Test
    public void noHitOffersTheOnlineSearchInTheShop() throws Exception {
        ((SearchView) library.findViewById(R.id.searchview_shop)).setQuery("Preise", true); // only on the pending book's pages
        awaitSearch();
        // A query without hits shows the empty layout with its button for the online search.
        assertEquals(View.VISIBLE, library.findViewById(R.id.layout_shop_search_result_empty).getVisibility());

        // The button switches to the shop tab, component id 2, puts the query into its search view
        // and runs the online search, which finds the pending book's title.
        library.findViewById(R.id.button_search_result_empty_online).performClick();
        TestBackend.settle();
        View shop = activity.getCurrentFragment().getView();
        assertEquals(2, activity.getCurrentFragment().getArguments().getInt("appComponentId")); // the shop tab
        assertEquals("Preise", ((SearchView) shop.findViewById(R.id.searchview_shop)).getQuery().toString());
        assertTrue(ShopFragmentTest.texts(shop.findViewById(R.id.recyclerview_shop_search_result), new ArrayList<>()).contains("Händler-Preisliste 2024"));
    }
}
