/*
 * Drives the PDF reader's hotspots through the script interface of a page's WebView, which is the
 * entry the page's hotspot divs call, and checks what each hotspot kind does. The kinds are page
 * jumps, web, mail and video links, file shares, product and info popups, slideshows, video and
 * audio dialogs, and dial intents. The static helpers find a page's interface by its pager tag.
 * They flush the main looper before reading the popup dialog fragment or the next started
 * activity, because the reader posts that work. Tests that load content from the server start
 * TestBackend and settle it after the clicks that fetch data.
 */
package de.seltatec.android.view.reader.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.hotspots.HotspotLinkInternal;
import de.seltatec.android.view.html.ExternalWebViewActivity;
import de.seltatec.android.view.media.VideoPlayerActivity;
import de.seltatec.android.view.reader.ReaderContainerActivity;
import de.seltatec.android.view.reader.ReaderTest;
import de.seltatec.android.view.reader.pdfreader.slideshow.SlideshowActivity;

import eu.toa.toaeurope.R;
import eu.toa.toaeurope.TestBackend;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class HotspotTest {

    /** The page's script interface, as its hotspot divs call it (view index as the pager has it). */
    static PdfReaderFragment.JSInterface page(ReaderContainerActivity activity, int view) {
        // The pager tags each page WebView with "page" plus its zero-based view index, so reader
        // page "3" is found as "page2"; the page must already be a laid-out child of the pager for
        // findViewWithTag to reach it.
        WebView webView = ((ViewPager) activity.findViewById(R.id.readerpager)).findViewWithTag("page" + view);
        // The WebView shadow keeps each object passed to addJavascriptInterface under its name, so
        // this returns what the reader registered as "JSInterface".
        return (PdfReaderFragment.JSInterface) shadowOf(webView).getJavascriptInterface("JSInterface");
    }

    static View dialog(ReaderContainerActivity activity) {
        // Idling first commits the posted fragment transaction; without it findFragmentByTag
        // returns null and getView fails on the cast result.
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("popUpDialog")).getView();
    }

    static Intent started(ReaderContainerActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so successive calls yield the
        // started activities in order, and null if a click started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void actsOnEachHotspotOfThePage() throws Exception {
        TestBackend.start();
        // Opens the book at target "3", which is view index 2; hotspotClicked takes that view
        // index and the hotspot's index on the page.
        ReaderContainerActivity activity = ReaderTest.open("handbuch2024", "3");
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) activity.getApplication();
        String bookPath = app.downloadDirectory + "/handbuch2024/";
        PdfReaderFragment.JSInterface page = page(activity, 2);

        // Hotspot 0 is an internal link: it jumps to the last page, stores the book and hotspot
        // last acted on, and logs a tracker line with the hotspot class, book and page 3.
        page.hotspotClicked(2, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Seite 5 von 5", ReaderTest.progress(activity));
        assertEquals("handbuch2024", app.lastBookId);
        assertTrue(app.lastHotspot instanceof HotspotLinkInternal);
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.equals("hotspot: HotspotLinkInternal in handbuch2024 [handbuch2024] page 3")));

        // Hotspot 1 opens its URL in the in-app web view activity, passed in the "URL_TO_LOAD"
        // extra.
        page.hotspotClicked(2, 1);
        Intent web = started(activity);
        assertEquals(ExternalWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.example.com/handbuch", web.getStringExtra("URL_TO_LOAD"));

        // Hotspot 2 fetches a product from the backend; the popup window exists only after settle
        // has let that request finish.
        page.hotspotClicked(2, 2);
        TestBackend.settle();
        PopupWindow product = shadowOf(app).getLatestPopupWindow();
        assertEquals("Akku-Bohrer X1", ((TextView) product.getContentView().findViewById(R.id.textview_productsearch_detail_title)).getText().toString());
        product.dismiss();
        // offline: the no-connection dialog instead of the product
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        page.hotspotClicked(2, 2);
        TestBackend.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Comparing by identity shows that no new popup window was shown: the latest is still the
        // one dismissed above.
        assertSame(product, shadowOf(app).getLatestPopupWindow());

        page.hotspotClicked(2, 3);
        // The started intent is fed into a real SlideshowActivity so its pager adapter can be
        // counted; this hotspot holds two slides.
        SlideshowActivity slideshow = Robolectric.buildActivity(SlideshowActivity.class, started(activity)).setup().get();
        assertEquals(2, ((ViewPager) ((ViewGroup) slideshow.findViewById(android.R.id.content)).getChildAt(0)).getAdapter().getCount());

        page.hotspotClicked(2, 4);
        // On the default screen size the video plays inside the popup dialog, from a file URL
        // under the book's download folder.
        VideoView video = dialog(activity).findViewById(R.id.video_view);
        assertEquals("file://" + bookPath + "media/bohren.mp4", shadowOf(video).getVideoURIString());

        // A one-element array lets the lambda below store the created player, since lambdas can
        // capture only effectively final locals.
        MediaPlayer[] player = new MediaPlayer[1];
        // Gives every data source a 5000 ms duration with no preparation delay, so the shadow
        // player can prepare and start instead of failing on unknown media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
        page.hotspotClicked(2, 5);
        ImageButton playPause = dialog(activity).findViewById(R.id.imagebutton_audio_playpause);
        assertEquals(DataSource.toDataSource(app, Uri.parse("file://" + bookPath + "media/anleitung.mp3")), shadowOf(player[0]).getDataSource());
        assertTrue(player[0].isPlaying());
        // The first click pauses and swaps the button's drawable; the second resumes and puts back
        // the very same drawable instance, which assertSame checks.
        Drawable pause = playPause.getDrawable();
        playPause.performClick();
        assertFalse(player[0].isPlaying());
        assertNotSame(pause, playPause.getDrawable());
        playPause.performClick();
        assertTrue(player[0].isPlaying());
        assertSame(pause, playPause.getDrawable());

        page.hotspotClicked(2, 6);
        // The info dialog shows before its content arrives; settling then fills its title, long
        // text and image.
        View info = dialog(activity);
        TestBackend.settle();
        assertEquals("Akku-Bohrer X1", ((TextView) info.findViewById(R.id.textview_infopopup_title)).getText().toString());
        assertEquals("18 V, 2 Akkus.", ((TextView) info.findViewById(R.id.textview_infopopup_longtext)).getText().toString());
        assertNotNull(((ImageView) info.findViewById(R.id.image_infopopup)).getDrawable());

        page.hotspotClicked(2, 7);
        // Intent has no value equality, so both intents are compared as URI strings; the number
        // keeps its spaces as the hotspot gives it.
        assertEquals(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+49 30 1234567")).toUri(0), started(activity).toUri(0));
    }

    @Test
    public void opensLinksByTheirKind() throws Exception {
        TestBackend.start();
        // Target "4" is view index 3.
        ReaderContainerActivity activity = ReaderTest.open("handbuch2024", "4");
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) activity.getApplication();
        PdfReaderFragment.JSInterface page = page(activity, 3);
        page.hotspotClicked(3, 0);
        assertEquals("mailto:service@example.com", started(activity).getDataString());
        page.hotspotClicked(3, 1);
        assertEquals("http://www.example.com/pflege", started(activity).getDataString());
        page.hotspotClicked(3, 2);
        Intent file = started(activity);
        // The local file is shared through the app's content authority with the absolute path
        // appended, and read permission is the only flag set.
        assertEquals("content://eu.toa.toaeurope.externalfile" + app.downloadDirectory + "/handbuch2024/downloads/seite_5.pdf", file.getDataString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, file.getFlags());

        // Without activity checks the native vnd.youtube intent is simply recorded as started.
        page.hotspotClicked(3, 3);
        assertEquals("vnd.youtube:abc123XYZ", started(activity).getDataString());
        // without the YouTube app: the browser
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, https);
        // checkActivities(true) makes startActivity throw for intents no registered activity
        // resolves, so the vnd.youtube intent fails and the reader must fall back to the https
        // watch URL, which the fake browser's filter accepts.
        shadowOf(app).checkActivities(true);
        page.hotspotClicked(3, 3);
        assertEquals("https://www.youtube.com/watch?v=abc123XYZ", started(activity).getDataString());

        page.hotspotClicked(3, 4);
        View info = dialog(activity);
        TestBackend.settle();
        ImageView image = info.findViewById(R.id.image_infopopup);
        assertEquals("Ersatzakku", ((TextView) info.findViewById(R.id.textview_infopopup_title)).getText().toString());
        // the stub server's slide1.png, scaled to the view's width
        assertEquals(image.getWidth(), ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    @Config(qualifiers = "small")
    public void playsVideoFullScreenOnSmallDevices() throws Exception {
        // The "small" qualifier selects small-screen resources, where the same video hotspot
        // starts VideoPlayerActivity with the file URL in the "url" extra instead of the dialog.
        ReaderContainerActivity activity = ReaderTest.open("handbuch2024", "3");
        page(activity, 2).hotspotClicked(2, 4);
        Intent player = started(activity);
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("file://" + ((SeltatecAndroidApplication) activity.getApplication()).downloadDirectory + "/handbuch2024/media/bohren.mp4", player.getStringExtra("url"));
    }

    @Test
    public void listsHotspotsOfThePageAndSwitchesTheirVisibility() throws Exception {
        ReaderContainerActivity activity = ReaderTest.open("handbuch2024", "3");
        // Submenu 3 is the hotspot list: eight rows, one for each of the page's hotspots clicked
        // above, each row a map with a kind and a page label.
        View submenu = ReaderTest.submenu(activity, 3);
        ListView list = submenu.findViewById(R.id.listview_reader_enrichments);
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("Verweis", ((Map<?, ?>) list.getAdapter().getItem(0)).get("kind"));
        assertEquals("Seite 3", ((Map<?, ?>) list.getAdapter().getItem(0)).get("page"));
        // Visible hotspots are drawn at half opacity in the page HTML; unchecking the switch
        // rewrites the CSS to opacity 0 for both the hotspot boxes and the article icons, as the
        // next two asserts check.
        assertTrue(ReaderTest.html(activity, 2).contains("opacity: 0.5;"));
        ((Switch) submenu.findViewById(R.id.switch_reader_enrichments_visible)).setChecked(false);
        assertTrue(ReaderTest.html(activity, 2).contains("opacity: 0;\n                overflow: hidden;"));
        assertTrue(ReaderTest.html(activity, 2).contains("opacity: 0;\n            }\n            .hsiconarticle"));
        // A row click acts like the hotspot itself: row 0, the internal link, jumps to the last
        // page and hides the submenu.
        shadowOf(list).performItemClick(0);
        assertEquals("Seite 5 von 5", ReaderTest.progress(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_reader_submenu).getVisibility());

        // articles: the frame has no EPUB reader, so it keeps the PDF reader
        assertFalse(activity.readerModes.contains(ReaderContainerActivity.ReaderMode.EPUB));
        // Goes back to PDF mode at target "2", view index 1, where an article hotspot sits.
        activity.switchReaderMode(ReaderContainerActivity.ReaderMode.PDF, "2", null);
        shadowOf(Looper.getMainLooper()).idle();
        ReaderContainerActivity.MenuDatasource reader = activity.menuDatasource;
        page(activity, 1).hotspotArticleClicked(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The data source taken before the click is compared by identity, so any rebuild of the
        // reader on the article click would fail here.
        assertSame(reader, activity.menuDatasource);
        assertEquals("Seite 2 von 5", ReaderTest.progress(activity));
    }
}
