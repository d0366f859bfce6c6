/*
 * Robolectric tests of ReaderContainerActivity on books taken from the stub server's data folder.
 * The static open helper copies a book folder into the application's download directory, stores a
 * Book row with one bookmark, starts the reader with BOOK_ID and initialTarget extras, and idles
 * the main looper. The tests then check the page progress text, the HTML loaded into each pager
 * WebView, the submenus, and the stored Book, and they call switchReaderMode to jump to other
 * targets. A PrintManager shadow catches the document adapter handed to print, and a minimal
 * WebResourceRequest lets a test call the WebView client's request interception directly to get a
 * rendered page image.
 */
package de.seltatec.android.view.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.Bookmark;

import eu.toa.toaeurope.R;

import io.realm.Realm;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * The book folder of the stub server's data installed as its download leaves it, the book row with a
     * bookmark on page 2, and the reader started as the book's read button starts it.
     */
    public static ReaderContainerActivity open(String bookId, String initialTarget) throws Exception {
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
        // The relative source path resolves against the directory the tests run in. The copy keeps
        // the folder layout the reader expects to find after a download.
        FileUtils.copyDirectory(new File("stubs/server/data/books/" + bookId), new File(app.downloadDirectory, bookId));
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                Book book = r.createObject(Book.class);
                book.setId(bookId);
                book.setTitle(bookId);
                Bookmark bookmark = new Bookmark();
                // The bookmark target is the printed page label "2", which matches the second page
                // of handbuch2024.
                bookmark.setTarget("2");
                book.getBookmarks().add(bookmark);
            });
        }
        // initialTarget may be null, in which case the reader picks its own starting page.
        Intent intent = new Intent(app, ReaderContainerActivity.class).putExtra("BOOK_ID", bookId).putExtra("initialTarget", initialTarget);
        ReaderContainerActivity activity = Robolectric.buildActivity(ReaderContainerActivity.class, intent).setup().get();
        // Idling runs the page loading and layout work posted during setup, so the progress text
        // and the pager HTML are ready.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static Book book(String bookId) {
        // Returns a managed object, and the tests read it after reader actions to see what the
        // activity stored, such as the last position and the bookmarks.
        return Realm.getDefaultInstance().where(Book.class).equalTo("id", bookId).findFirst();
    }

    public static String progress(ReaderContainerActivity activity) {
        return ((TextView) activity.findViewById(R.id.textview_reader_page_progress)).getText().toString();
    }

    /** The HTML of the pager's view (0-based view index). */
    public static String html(ReaderContainerActivity activity, int view) {
        ViewPager pager = activity.findViewById(R.id.readerpager);
        // Pager pages are tagged "page" plus their 0-based index. The result is the data of the
        // last loadDataWithBaseURL call, and a page view not yet created gives a
        // NullPointerException.
        return shadowOf((WebView) pager.findViewWithTag("page" + view)).getLastLoadDataWithBaseURL().data;
    }

    /** Taps the reader menu entry and gives the view of the submenu it opens. */
    public static View submenu(ReaderContainerActivity activity, int entry) {
        ((ViewGroup) activity.findViewById(R.id.layout_reader_menu)).getChildAt(entry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The submenu layout's first child is the view for the entry just opened: a list, a grid,
        // or a group of buttons.
        return ((ViewGroup) activity.findViewById(R.id.layout_reader_submenu)).getChildAt(0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void readsBookAndTurnsPages() throws Exception {
        ReaderContainerActivity activity = open("handbuch2024", null);
        Book book = book("handbuch2024");
        assertEquals(5, book.getPages().size());
        // The book's page size is 600 wide; the height comes from the book's data and is not
        // asserted.
        assertEquals(600, book.getSizePages().getWidth());
        assertArrayEquals(new String[]{"U1", "2", "3", "4", "U4"}, book.getPageNumbersPrint());
        assertEquals("PDF", book.getLastReaderMode());
        // Progress text has the form "Seite <page> von <total>", with 1-based pages.
        assertEquals("Seite 1 von 5", progress(activity));

        // a swipe to page 2, which has the bookmark
        ((ViewPager) activity.findViewById(R.id.readerpager)).setCurrentItem(1);
        CheckBox bookmark = activity.findViewById(R.id.checkbox_reader_bookmark_right);
        assertEquals("Seite 2 von 5", progress(activity));
        assertTrue(bookmark.isChecked());
        // The stored last position is 1-based, so pager index 1 is saved as 2.
        assertEquals(2, book.getLastPositionPdf());
        SeekBar seekBar = activity.findViewById(R.id.seekbar_reader_page_progress);
        // The seek bar is 0-based. A new value only takes effect through onStopTrackingTouch, so
        // the test calls it after setProgress(4), which turns to page 5.
        assertEquals(1, seekBar.getProgress());
        seekBar.setProgress(4);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals("Seite 5 von 5", progress(activity));
        ((ViewPager) activity.findViewById(R.id.readerpager)).setCurrentItem(1);
        android.widget.GridView grid = (android.widget.GridView) submenu(activity, 1);
        // Grid position 1 is page 2, the bookmarked page, so its bookmark marker is visible.
        assertEquals(View.VISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.imageview_reader_thumbnail_bookmark).getVisibility());
        // Unchecking removes the only bookmark, and the thumbnail marker becomes INVISIBLE rather
        // than GONE.
        bookmark.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bookmark.isChecked());
        assertEquals(0, book.getBookmarks().size());
        assertEquals(View.INVISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.imageview_reader_thumbnail_bookmark).getVisibility());

        ListView chapters = (ListView) submenu(activity, 0);
        // Two chapters; the second is listed at page 4. Clicking it jumps there and hides the
        // submenu.
        assertEquals(2, chapters.getAdapter().getCount());
        assertEquals("Seite 4", ((Map<?, ?>) chapters.getAdapter().getItem(1)).get("page"));
        shadowOf(chapters).performItemClick(1);
        assertEquals("Seite 4 von 5", progress(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_reader_submenu).getVisibility());

        // page 3 with the book's hotspot colour, its image rendered from seite_3.pdf
        String html = html(activity, 2);
        assertTrue(html.contains("background: #2E7D32;\n                opacity: 0.5;"));
        assertTrue(html.contains("onclick=\"javascript:hotspotClicked(2,0);"));
        // Pulls out the src URL of page 3's large preview. If the pattern does not match,
        // replaceAll returns the whole HTML, and the request below then fails.
        String src = html.replaceAll("(?s).*src=\"(file://[^\"]*/preview/big/3.jpg)\".*", "$1");
        WebView web = ((ViewPager) activity.findViewById(R.id.readerpager)).findViewWithTag("page2");
        // The image comes from the WebView client intercepting the request: the page is rendered
        // from its PDF and decoded here into a bitmap.
        Bitmap page = BitmapFactory.decodeStream(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(src)).getData());
        // 1.2 times the pager's height (470), as wide as the book's page aspect gives
        assertEquals(564, page.getHeight());
        assertEquals(423, page.getWidth());
        // The corner stays white as background, while at least one non-white pixel shows that text
        // was drawn.
        assertEquals(Color.WHITE, page.getPixel(5, 5));
        int[] pixels = new int[page.getWidth() * page.getHeight()];
        page.getPixels(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
        assertTrue("the page text is drawn", java.util.Arrays.stream(pixels).anyMatch(pixel -> pixel != Color.WHITE));
    }

    @Test
    @Config(qualifiers = "land")
    public void showsDoublePagesInLandscape() throws Exception {
        ReaderContainerActivity activity = open("handbuch2024", "5");
        // Target "5" in landscape opens the spread 4-5. Pager view 0 holds page 1 alone, view 1
        // holds 2-3 and view 2 holds 4-5, so the HTML is read from view 2.
        assertEquals("Seite 4-5 von 5", progress(activity));
        assertTrue(html(activity, 2).matches("(?s).*left:0px;\" src=\"[^\"]*/4.jpg.*left:235px;\" src=\"[^\"]*/5.jpg.*"));

        activity.switchReaderMode(ReaderContainerActivity.ReaderMode.PDF, "1", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Seite 1 von 5", progress(activity));
        // Page 1 stands alone on the right half (left:235px), so the left bookmark checkbox is
        // hidden.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.checkbox_reader_bookmark_left).getVisibility());
        assertTrue(html(activity, 0).matches("(?s).*left:235px;\" src=\"[^\"]*/1.jpg.*"));
        activity.switchReaderMode(ReaderContainerActivity.ReaderMode.PDF, "2", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Seite 2-3 von 5", progress(activity));
        // Page 2 is the left half of the spread 2-3 and carries the stored bookmark, so the left
        // checkbox is checked.
        assertTrue(((CheckBox) activity.findViewById(R.id.checkbox_reader_bookmark_left)).isChecked());
    }

    @Test
    public void startsAtTargetOrLastPosition() throws Exception {
        ReaderContainerActivity activity = open("handbuch2024", "bohren.xhtml#drehmoment");
        // A chapter file with an anchor resolves to the page that holds it, here page 2.
        assertEquals("Seite 2 von 5", progress(activity));
        // Each row gives a first target, a second argument and the expected page. The rows run in
        // order on the same activity, so a row's expected page may depend on the position the
        // previous row left behind; the assert message names the inputs.
        String[][] starts = {{"9", null, "5"}, {"bohren", null, "2"}, {"0", "Pflege", "4"}, {"-3", "Lackieren", "4"}, {null, null, "4"}};
        for (String[] start : starts) {
            activity.switchReaderMode(ReaderContainerActivity.ReaderMode.PDF, start[0], start[1]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(start[0] + "/" + start[1], "Seite " + start[2] + " von 5", progress(activity));
        }
    }

    @Implements(PrintManager.class)
    public static class ShadowPrintManager {
        /**
         * Keeps the adapter passed to the most recent print call. print returns null, so no real
         * print job exists.
         */
        static PrintDocumentAdapter printed;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            printed = documentAdapter;
            return null;
        }
    }

    @Test
    @Config(shadows = ShadowPrintManager.class)
    public void sharesPagesAsFarAsTheBookAllows() throws Exception {
        ReaderContainerActivity activity = open("handbuch2024", "3");
        File pdf = new File(((SeltatecAndroidApplication) activity.getApplication()).downloadDirectory, "handbuch2024/downloads/seite_3.pdf");
        ViewGroup share = (ViewGroup) submenu(activity, 4);
        // For this book the share submenu has two entries: print, then open the page as a PDF.
        assertEquals(2, share.getChildCount());
        assertEquals("Seite 3 als PDF öffnen", ((TextView) share.getChildAt(1)).getText().toString());
        share.getChildAt(0).performClick();
        File printed = File.createTempFile("print", ".pdf");
        try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_READ_WRITE)) {
            // Writing all pages through the captured adapter into a temporary file has to
            // reproduce the page's downloaded PDF byte for byte.
            ShadowPrintManager.printed.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {});
        }
        assertTrue(FileUtils.contentEquals(pdf, printed));
        share.getChildAt(1).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        // The view intent's flags are exactly the read URI permission, with nothing else set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
        // The content URI is the provider authority followed by the file's absolute path, and it
        // must open to the same bytes.
        assertEquals("content://eu.toa.toaeurope.externalfile" + pdf.getPath(), view.getDataString());
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(FileUtils.readFileToByteArray(pdf), IOUtils.toByteArray(in));
        }

        // page splitting: the hotspots of page_N.xml, hidden as the book says; neither printing nor downloads
        activity = open("preisliste2024", null);
        // This book allows neither printing nor downloads, so the menu has four entries instead of
        // the five that include the share entry at index 4.
        assertEquals(4, ((ViewGroup) activity.findViewById(R.id.layout_reader_menu)).getChildCount());
        // Hotspots are numbered as (page index, hotspot index), so this is the second hotspot on
        // the first page.
        assertTrue(html(activity, 0).contains("hotspotClicked(0,1)"));
        assertTrue(html(activity, 0).contains("opacity: 0;\n                overflow: hidden;"));
    }

    @Test
    public void sharesThePageAsPdfAndTheBookAsItsLink() throws Exception {
        ReaderContainerActivity activity = open("katalog2024", "3");
        // The link is set after the reader has opened, and the share entry must still pick it up
        // when clicked.
        Realm.getDefaultInstance().executeTransaction(r -> book("katalog2024").setLink("https://www.example.com/katalog2024"));
        ViewGroup share = (ViewGroup) submenu(activity, 4);
        // The second-to-last entry shares the page as a PDF, and the last shares the book's link.
        share.getChildAt(share.getChildCount() - 2).performClick();
        // The started intent is a chooser wrapping the real share intent in EXTRA_INTENT.
        Intent page = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, page.getAction());
        assertEquals("application/pdf", page.getType());
        // Only the read-permission bit is checked, since other flags may be set as well.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, page.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        File pdf = new File(((SeltatecAndroidApplication) activity.getApplication()).downloadDirectory, "katalog2024/downloads/seite_3.pdf");
        try (InputStream in = activity.getContentResolver().openInputStream(page.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(FileUtils.readFileToByteArray(pdf), IOUtils.toByteArray(in));
        }

        share.getChildAt(share.getChildCount() - 1).performClick();
        Intent book = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, book.getAction());
        // The text is the book title (set to the id in open), then a newline, then the link.
        assertEquals("katalog2024\nhttps://www.example.com/katalog2024", book.getStringExtra(Intent.EXTRA_TEXT));
    }

    static WebResourceRequest request(String url) {
        // Only getUrl carries data. The other methods return fixed values, and headers are null,
        // for a direct call to shouldInterceptRequest.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
