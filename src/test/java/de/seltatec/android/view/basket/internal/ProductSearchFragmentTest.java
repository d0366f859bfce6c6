/*
 * Robolectric tests of the scanner tab in native graphics mode, so bitmaps are really drawn and
 * encoded. cameraShows encodes a code with ZXing into a PNG in the temporary folder and puts its
 * path in the camera.frame system property. It must run before openScanner, which starts
 * TestBackend, grants permissions, builds the main activity and opens tab 3. frames then advances
 * the main looper in 40 ms steps and draws the screen after each one. nextPopup waits for the
 * backend's answer to appear, and handedOn counts scans in the tracker log.
 */
package de.seltatec.android.view.basket.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.basket.BasketProviderInternal;
import de.seltatec.android.core.events.ApplicationLanguageChangedEvent;
import de.seltatec.android.core.search.Search;
import de.seltatec.android.core.search.products.ProductSearchOnline;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.books.BookDetailActivity;
import de.seltatec.android.view.html.ExternalWebViewActivity;

import eu.toa.toaeurope.R;
import eu.toa.toaeurope.TestBackend;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

/**
 * The scanner tab as a user runs it: the camera stand-in shows a generated barcode or QR code, the stub backend
 * answers the product search (products.json: 4006381333931 in one catalogue, 4711 in two).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductSearchFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ProductSearchFragment fragment;

    /**
     * System properties and the Choreographer pause are static. Without this reset, a later test
     * would see this test's camera frame and a paused Choreographer.
     */
    @After
    public void noCamera() {
        System.clearProperty("camera.frame");
        ShadowChoreographer.setPaused(false);
    }

    /** The camera stand-in shows a PNG of the code. */
    private void cameraShows(String text, BarcodeFormat format) throws Exception {
        // Encodes at 300 by 200. The loops use the matrix's own size, so the bitmap matches
        // whatever size it returns: each set bit becomes black and each clear bit white.
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, 300, 200);
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("camera.frame", file.getPath());
    }

    private void openScanner() throws Exception {
        TestBackend.start();
        // Permissions are granted before the activity is built, so the tab can use the camera and
        // the network from its first start.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((LinearLayout) activity.findViewById(R.id.layout_main_tabs)).getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (ProductSearchFragment) activity.getCurrentFragment();
    }

    /**
     * The camera delivers frames for the given time; the screen is drawn after each step (Robolectric draws
     * nothing itself, and the overlay maps codes by the scale of its last drawing).
     */
    private void frames(long millis) {
        // The loop runs on the main looper's clock, so frames(80) gives exactly two 40 ms steps
        // and frames(700) gives eighteen; each step is one camera frame.
        for (long end = SystemClock.uptimeMillis() + millis; SystemClock.uptimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            View screen = activity.getWindow().getDecorView();
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        }
    }

    /** Lets the backend answer until another popup shows. */
    private PopupWindow nextPopup(PopupWindow before) throws Exception {
        // The backend answers on real threads, so the loop sleeps in real time: up to 100 rounds
        // of 30 ms, about 3 s, idling the main looper after each. On timeout it returns the
        // unchanged popup, and the caller's assertions then fail on it.
        for (int i = 0; i < 100 && popup() == before; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return popup();
    }

    /** The codes the scanner handed on (the app's tracker logs each one). */
    private long handedOn() {
        return ShadowLog.getLogsForTag("Tracker").stream().filter(log -> log.msg.startsWith("scan:")).count();
    }

    private PopupWindow popup() {
        // Robolectric keeps returning the latest popup after it is dismissed, which is why one
        // test checks isShowing.
        return shadowOf(app).getLatestPopupWindow();
    }

    private String text(int id) {
        return ((TextView) popup().getContentView().findViewById(id)).getText().toString();
    }

    private void click(PopupWindow popup, int id) {
        popup.getContentView().findViewById(id).performClick();
    }

    @Test
    public void scannedBarcodeOpensItsProductOnceAndTheCatalogAtTheHotspotPageOnAFreshStart() throws Exception {
        cameraShows("4006381333931", BarcodeFormat.EAN_13);
        openScanner();
        // the clock moves only by frames() (Robolectric moves it on by itself while a screen animates)
        ShadowChoreographer.setPaused(true);
        // With the camera enabled, the hint shown when there is no camera stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.layout_productsearch_hint).getVisibility());
        // Two frames are enough for the EAN-13 code to be read and its product looked up;
        // nextPopup(null) waits for the first popup.
        frames(80);
        PopupWindow detail = nextPopup(null);
        assertEquals("Schutzbrille Klar", text(R.id.textview_productsearch_detail_title));
        assertEquals("Artikelnummer: 4006381333931", text(R.id.textview_productsearch_detail_articlenumber));
        assertEquals("Splitterschutz mit Seitenschutz", text(R.id.textview_productsearch_detail_description));
        assertEquals("Warenkorb", text(R.id.button_productsearch_detail_order));
        // The test expects that the code still in view is not handed on again while its detail
        // popup is showing, even after 700 ms more of frames.
        frames(700);
        assertEquals(1, handedOn());

        click(detail, R.id.button_productsearch_detail_catalog);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals("katalog2024", reader.getStringExtra("bookId"));
        assertEquals("PDF", reader.getStringExtra("preferredReaderMode"));
        // initialTarget carries the page as a string.
        assertEquals("3", reader.getStringExtra("initialTarget"));
        // the shop tab was never opened: the catalogue synced at start holds the book
        TestBackend.settle();
        // Building the book detail activity from the reader intent checks that bookId resolves to
        // a book already synced.
        BookDetailActivity book = Robolectric.buildActivity(BookDetailActivity.class, reader).setup().get();
        assertEquals("Produktkatalog 2024", ((TextView) book.findViewById(R.id.textview_book_detail_title)).getText().toString());

        // Ordering replaces the detail with a status popup and adds the scanned article as the
        // first basket position.
        click(detail, R.id.button_productsearch_detail_order);
        assertEquals("In den Warenkorb gelegt", text(R.id.textview_productsearch_status_title));
        assertEquals("4006381333931", ((BasketProviderInternal) app.basketProvider).getBasket().getPositions().get(0).getProduct().getArticleNumber());

        // Once the detail is replaced, the code still in front of the camera is handed on a second
        // time within 500 ms.
        frames(500);
        assertEquals(2, handedOn());
    }

    @Test
    public void qrCodeIsReadOnlyInQrModeAndAnHttpsCodeWithoutProductOpensTheWebView() throws Exception {
        cameraShows("https://www.example.com/aktion", BarcodeFormat.QR_CODE);
        openScanner();
        // Here the Choreographer is not paused. The QR code is in view for 300 ms of frames, yet
        // in the default mode nothing is handed on.
        frames(300);
        assertEquals(0, handedOn());

        // Position 1 of the scanner options switches to QR mode and closes the options popup.
        activity.findViewById(R.id.imagebutton_productsearch_scanner_settings).performClick();
        ((ListView) popup().getContentView().findViewById(R.id.listview_scanner_options)).performItemClick(null, 1, 0);
        assertFalse(popup().isShowing());
        frames(80);
        TestBackend.settle();
        // The code matches no product and starts with https, so the web view activity is started
        // with it instead of a popup.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExternalWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.example.com/aktion", web.getStringExtra("URL_TO_LOAD"));
    }

    @Test
    public void notFoundBasketTypesCatalogChooserAndOfflineRetryAfterTwoSeconds() throws Exception {
        // No camera.frame is set here; codes are fed directly through onDataScanned.
        openScanner();
        fragment.onDataScanned("0000");
        TestBackend.settle();
        assertEquals("Produkt nicht gefunden", text(R.id.textview_productsearch_status_title));

        // JSONObject.put changes the configuration's own Basket object and returns it, so each
        // loadSettings call here also changes the shared settings.
        JSONObject basket = app.configuration.get().getJSONObject("Basket");
        app.basketProvider.loadSettings(basket.put("BasketType", "notepad"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fragment.onDataScanned("4711");
        TestBackend.settle();
        assertEquals("Akku-Bohrer X1", text(R.id.textview_productsearch_detail_title));
        // The notepad basket type relabels the order button.
        assertEquals("Merkzettel", text(R.id.button_productsearch_detail_order));
        click(popup(), R.id.button_productsearch_detail_catalog);
        ListView books = popup().getContentView().findViewById(R.id.listview_catalog_chooser);
        // 4711 is in two catalogues, so the catalogue button opens a chooser instead of the
        // reader; item 1 opens the second book at its page.
        assertEquals(2, books.getAdapter().getCount());
        books.performItemClick(null, 1, 0);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals("preisliste2024", reader.getStringExtra("bookId"));
        assertEquals("1", reader.getStringExtra("initialTarget"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network info makes the device look offline; the previous info is kept so
        // it can be restored.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        PopupWindow before = popup();
        fragment.onDataScanned("4712");
        shadowOf(connectivity).setActiveNetworkInfo(online);
        fragment.onDataScanned("4712");
        TestBackend.settle();
        // Neither the offline scan of 4712 nor the rescan right after the network returns shows
        // anything new. Only after the clock moves 2 s does the same code open its product.
        assertSame(before, popup());
        app.basketProvider.loadSettings(basket.put("BasketType", "productdetail"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        fragment.onDataScanned("4712");
        TestBackend.settle();
        assertEquals("Bohrer-Set", text(R.id.textview_productsearch_detail_title));
        // The productdetail type hides the order button.
        assertEquals(View.GONE, popup().getContentView().findViewById(R.id.button_productsearch_detail_order).getVisibility());
    }

    @Test
    public void textSearchPagesItsResultsAndOpensTheirPopup() throws Exception {
        openScanner();
        ((SearchView) activity.findViewById(R.id.searchview_shop)).setQuery("bohrer", true);
        // setQuery with submit set to true runs the search. The further 100 ms idle runs posted
        // work, so the result rows exist as children before getChildAt reads them.
        TestBackend.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = activity.findViewById(R.id.recyclerview_shop_search_result);
        assertEquals(3, list.getAdapter().getItemCount());
        list.getChildAt(2).performClick();
        assertEquals("Bohrer-Set", text(R.id.textview_productsearch_detail_title));
        assertEquals("Für Metall und Holz, in der Kassette.", text(R.id.textview_productsearch_detail_description));
        // Without a scan image, the full-view button is hidden but keeps its space.
        assertEquals(View.INVISIBLE, popup().getContentView().findViewById(R.id.button_productsearch_detail_fullview).getVisibility());
        // no scan before: the popup's buttons act through this screen
        PopupWindow detail = popup();
        click(detail, R.id.button_productsearch_detail_order);
        assertEquals("In den Warenkorb gelegt", text(R.id.textview_productsearch_status_title));
        assertEquals("4712", ((BasketProviderInternal) app.basketProvider).getBasket().getPositions().get(0).getProduct().getArticleNumber());
        click(detail, R.id.button_productsearch_detail_catalog);
        ((ListView) popup().getContentView().findViewById(R.id.listview_catalog_chooser)).performItemClick(null, 0, 0);
        assertEquals("katalog2024", shadowOf(activity).getNextStartedActivity().getStringExtra("bookId"));

        ((SearchView) activity.findViewById(R.id.searchview_shop)).setQuery("gibtsnicht", true);
        TestBackend.settle();
        // A query without hits shows the empty layout with its message.
        View empty = fragment.getView().findViewById(R.id.layout_shop_search_result_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("Die Suche hat leider keine Treffer ergeben", ((TextView) empty.findViewById(R.id.textview_search_result_empty_message)).getText().toString());

        Search search = new ProductSearchOnline(activity, "DE");
        // With 1 as its second argument, the search first holds one entry and reports more.
        // doSearch, with no settle before the check, appends the next entry and then reports none
        // left.
        search.start("bohrer", 1);
        TestBackend.settle();
        assertEquals(1, search.getResult().getSections().get(0).getEntries().size());
        assertTrue(search.getHasMore());
        search.doSearch();
        assertEquals(2, search.getResult().getSections().get(0).getEntries().size());
        assertFalse(search.getHasMore());
    }

    @Test
    public void withoutCameraTheHintShowsAndTextSearchSendsTheLanguageFollowsItsChangesAndShowsNothingOnAnError() throws Exception {
        List<String> languages = new ArrayList<>();
        // Port 0 lets the system choose a free port, which is read back through getAddress. Each
        // request records its Accept-Language header and gets a 500 with no body (length -1).
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            languages.add(exchange.getRequestHeaders().getFirst("Accept-Language"));
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        app.configuration.get().put("UrlProductSearch", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // Both changes come before openScanner, so the tab starts with the camera off and searches
        // against this server.
        app.appComponents.get(3).getParameters().put("CameraEnabled", false);
        try {
            openScanner();
            // With the camera off, the hint shows and the scanner settings button is removed from
            // the layout.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_productsearch_hint).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.imagebutton_productsearch_scanner_settings).getVisibility());
            SearchView search = activity.findViewById(R.id.searchview_shop);
            search.setQuery("bohrer", true);
            TestBackend.settle();
            // A server error ends in the same empty-result layout as a search without hits.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_shop_search_result_empty).getVisibility());
            app.configuration.get().put("Language", "EN");
            // After this event the next search must send EN; the list then holds exactly two
            // headers, one per search.
            EventBus.getDefault().post(new ApplicationLanguageChangedEvent(app.configuration, true));
            search.setQuery("akku", true);
            TestBackend.settle();
            assertEquals(List.of("DE", "EN"), languages);
        } finally {
            // Stops the server with no delay, even when an assertion has failed.
            server.stop(0);
        }
    }
}
