/*
 * Robolectric tests of what the download button on a book's detail screen leads to: asking for
 * login, checking the user's rights, validating a subscription against the store backend, the shop
 * dialog and the offline alert. Each test opens the screen through open, which registers the
 * Events collector on the default EventBus before any login, so every store event from then on
 * lands in events.seen; tearDown unregisters it. Each user action is followed by
 * TestBackend.settle() before its effects are asserted. Downloads that should start are wrapped in
 * DownloadTest.queue and finished with DownloadTest.complete. Dialogs are looked up by fragment
 * tag ("login", "dialogShopDownload") or as Robolectric's latest dialog.
 */
package de.seltatec.android.view.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sun.net.httpserver.HttpServer;

import de.greenrobot.event.EventBus;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.download.DownloadTest;
import de.seltatec.android.core.events.StoreTransactionEvent;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.books.BookDetailActivity;
import de.seltatec.android.view.books.BookDetailActivityTest;

import eu.toa.toaeurope.R;
import eu.toa.toaeurope.TestBackend;

import io.realm.Realm;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShopDownloadDialogTest {

    /** The store's events as "TYPE book: message". */
    public static class Events {
        /**
         * Entries keep posting order, and the tests compare the whole list, so any extra or
         * missing event fails them.
         */
        final List<String> seen = new ArrayList<>();

        /**
         * Reads the event's private fields by reflection, with forced access, and joins them, so a
         * success gives "PURCHASE_SUBSCRIPTION_SUCCESS preisliste2024" and ": message" is added
         * only when the message is not null.
         */
        public void onEvent(StoreTransactionEvent event) throws IllegalAccessException {
            Object message = FieldUtils.readField(event, "message", true);
            seen.add(FieldUtils.readField(event, "eventType", true) + " " + FieldUtils.readField(event, "productId", true) + (message != null ? ": " + message : ""));
        }
    }

    /**
     * JUnit makes a new test instance for each test method, so each test starts with an empty
     * list.
     */
    private final Events events = new Events();

    /**
     * Registration comes after the screen is built and before login, so events caused by login and
     * everything later are recorded; a null user skips login.
     */
    private BookDetailActivity open(String bookId, String user, String password) throws Exception {
        BookDetailActivity activity = BookDetailActivityTest.open(bookId);
        EventBus.getDefault().register(events);
        if (user != null) {
            login(activity, user, password);
        }
        return activity;
    }

    /**
     * Fills the "Url" template from the login settings by replacing [USERID], [PASSWORD], [APPID]
     * (the package name) and [APPVERSION] (fixed "1.0"), then logs in with it.
     */
    private static void login(BookDetailActivity activity, String user, String password) throws Exception {
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) activity.getApplication();
        HashMap<String, Object> data = new HashMap<>();
        data.put("username", user);
        data.put("password", password);
        data.put("url", app.loginProvider.getLoginSettings().getString("Url").replace("[USERID]", user).replace("[PASSWORD]", password)
                .replace("[APPID]", app.getPackageName()).replace("[APPVERSION]", "1.0"));
        app.loginProvider.login(data);
    }

    @After
    public void tearDown() {
        // The default EventBus lives for the whole process, so without this an earlier test's
        // collector would stay subscribed.
        EventBus.getDefault().unregister(events);
    }

    private static void tapDownload(BookDetailActivity activity) throws Exception {
        activity.findViewById(R.id.button_book_detail_download).performClick();
        TestBackend.settle();
    }

    /**
     * Returns null when no fragment has the tag, so a dismissed dialog can be checked with
     * assertNull.
     */
    private static Dialog dialog(BookDetailActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null ? fragment.getDialog() : null;
    }

    private static String text(Dialog dialog, int id) {
        // No-break spaces become plain spaces, so a formatted price compares equal to the literal
        // "12,99 €".
        return ((TextView) dialog.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }

    @Test
    public void nonPublicBookAsksForLoginThenValidatesTheSubscriptionAndDownloads() throws Exception {
        // No user is logged in, so tapping download opens the login dialog rather than validating.
        BookDetailActivity activity = open("preisliste2024", null, null);
        // The subscription is granted on the stub server before login, so the validation that
        // follows login succeeds.
        StubServer.grantSubscription("haendler", "abo_jahr");
        tapDownload(activity);
        Dialog login = dialog(activity, "login");
        ((EditText) login.findViewById(R.id.edit_usernumber)).setText("haendler");
        ((EditText) login.findViewById(R.id.edit_password)).setText("haendler2024");

        // Saving the login should validate and then start the download inside the queued block.
        DownloadTest.queue(activity, "preisliste2024", () -> {
            login.findViewById(R.id.login_button_save).performClick();
            TestBackend.settle();
        });
        assertEquals(Arrays.asList("PURCHASE_SUBSCRIPTION_SUCCESS preisliste2024"), events.seen);
        Book book = DownloadTest.book("preisliste2024");
        assertTrue(book.isPaid());
        assertEquals(Book.InstallationState.DOWNLOADINPROGRESS.getValue(), book.getInstallationState());
        // The last dialog shown has been closed once validation succeeded.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        DownloadTest.complete(activity, "preisliste2024");
    }

    @Test
    public void permissionIsCheckedFirstAndPaidBooksDownloadWithoutValidation() throws Exception {
        // The "kunde" login lacks the right for this book, so the tap shows the no-rights alert
        // and the book stays at NONE.
        BookDetailActivity activity = open("preisliste2024", "kunde", "kunde2024");
        tapDownload(activity);
        assertEquals("Sie haben nicht die erforderlichen Rechte, um auf dieses Objekt zuzugreifen!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(Book.InstallationState.NONE.getValue(), DownloadTest.book("preisliste2024").getInstallationState());

        login(activity, "haendler", "haendler2024");
        // Marking the book paid in Realm (writes need a transaction) lets the next tap download
        // without validation, which is why no event is posted.
        Realm.getDefaultInstance().executeTransaction(r -> DownloadTest.book("preisliste2024").setPaid(true));
        DownloadTest.queue(activity, "preisliste2024", () -> tapDownload(activity));
        assertEquals(Book.InstallationState.DOWNLOADINPROGRESS.getValue(), DownloadTest.book("preisliste2024").getInstallationState());
        assertEquals(Collections.emptyList(), events.seen);
        DownloadTest.complete(activity, "preisliste2024");
    }

    @Test
    public void deniedValidationShowsItsMessageAndTheShopDialogWhoseSubscriberButtonValidatesAgain() throws Exception {
        // the shipped data grants no subscription
        BookDetailActivity activity = open("montage2024", "haendler", "haendler2024");
        // The click is not settled yet, so the progress dialog can be seen showing before
        // validation finishes and hides it.
        activity.findViewById(R.id.button_book_detail_download).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        TestBackend.settle();
        assertFalse(progress.isShowing());
        String denied = "PURCHASE_SUBSCRIPTION_ERROR montage2024: Sie können derzeit leider noch nicht auf diesen Titel zugreifen.\n"
                + "Bitte erwerben Sie den Titel im Einzelkauf oder im Rahmen eines Abonnements.";
        assertEquals(Arrays.asList(denied), events.seen);
        // The alert shows the event's message, that is, the text after the first ": ".
        assertEquals(denied.substring(denied.indexOf(": ") + 2), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(DownloadTest.book("montage2024").isPaid());
        Dialog shop = dialog(activity, "dialogShopDownload");
        assertEquals("Montagehandbuch", text(shop, R.id.textview_dialog_title));
        assertEquals("12,99 €", text(shop, R.id.textview_shop_download_price));
        assertEquals("20 KB", text(shop, R.id.textview_shop_download_size));
        // The subscriber note is shown because this book can be had by subscription.
        assertEquals(View.VISIBLE, shop.findViewById(R.id.textview_shop_download_free_for_subcribers).getVisibility());
        // no Play Store: the SKU query answers at once, the spinner gives way to the stored price
        assertEquals(View.GONE, shop.findViewById(R.id.view_shop_download_activity).getVisibility());
        assertEquals(View.VISIBLE, shop.findViewById(R.id.scrollview_shop_download).getVisibility());

        // The subscriber button validates again; the server still refuses, so a second denial is
        // recorded and the shop dialog stays open.
        shop.findViewById(R.id.button_shop_download_login).performClick();
        TestBackend.settle();
        assertEquals(Arrays.asList(denied, denied), events.seen);
        assertTrue(shop.isShowing());

        // Once the subscription is granted, the same button succeeds: a third event, success, the
        // dialog fragment gone and the book paid and downloading.
        StubServer.grantSubscription("haendler", "abo_jahr");
        DownloadTest.queue(activity, "montage2024", () -> {
            shop.findViewById(R.id.button_shop_download_login).performClick();
            TestBackend.settle();
        });
        assertEquals("PURCHASE_SUBSCRIPTION_SUCCESS montage2024", events.seen.get(2));
        assertNull(dialog(activity, "dialogShopDownload"));
        assertTrue(DownloadTest.book("montage2024").isPaid());
        assertEquals(Book.InstallationState.DOWNLOADINPROGRESS.getValue(), DownloadTest.book("montage2024").getInstallationState());
        DownloadTest.complete(activity, "montage2024");
    }

    @Test
    public void withoutUserTheShopDialogOpensAtOnceAndItsSubscriberButtonAsksForLogin() throws Exception {
        // Without a user, the shop dialog opens with no validation, so no event is posted.
        BookDetailActivity activity = open("montage2024", null, null);
        tapDownload(activity);
        assertEquals(Collections.emptyList(), events.seen);
        // With no one logged in, the subscriber button opens the login dialog.
        dialog(activity, "dialogShopDownload").findViewById(R.id.button_shop_download_login).performClick();
        TestBackend.settle();
        assertNotNull(dialog(activity, "login"));

        // a book without subscriptions: no subscriber note, no login; the buy button needs the Play Store
        BookDetailActivity free = BookDetailActivityTest.open("katalog2024");
        // The price is set to 500 and shown as "5,00 €", so the stored value is in cents.
        Realm.getDefaultInstance().executeTransaction(r -> DownloadTest.book("katalog2024").setPrice(500));
        tapDownload(free);
        Dialog shop = dialog(free, "dialogShopDownload");
        assertEquals("5,00 €", text(shop, R.id.textview_shop_download_price));
        assertEquals(View.GONE, shop.findViewById(R.id.textview_shop_download_free_for_subcribers).getVisibility());
        assertEquals(View.GONE, shop.findViewById(R.id.button_shop_download_login).getVisibility());
    }

    @Test
    public void validationPostsTheSubscriptionXmlWithBasicAuthAndAFailedAnswerLeadsToTheShop() throws Exception {
        List<String> received = new ArrayList<>();
        // Binds to loopback on port 0, so the system picks a free port, which is read back when
        // the store URL is set.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Records the request line with its Authorization header, then the URL-decoded body, and
        // answers 500 with no body (length -1) to make validation fail.
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            received.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            BookDetailActivity activity = open("montage2024", "haendler", "haendler2024");
            SeltatecAndroidApplication app = (SeltatecAndroidApplication) activity.getApplication();
            // Points the store's subscription endpoint at the local server for this test only.
            app.storeProvider.getConfig().put("UrlSubscriptions", "http://127.0.0.1:" + server.getAddress().getPort() + "/backend/subscriptions");
            tapDownload(activity);

            assertEquals("POST /backend/subscriptions Basic YXBwOmFwcC1zZWNyZXQ=", received.get(0));
            // The body is form data whose "data" field is the subscriptions XML with the login,
            // the app package and each catalog's id, version and subscription names.
            assertEquals("data=<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><subscriptions><login><username>haendler</username>"
                    + "<password>haendler2024</password><app>eu.toa.toaeurope</app></login><catalogs><catalog id=\"montage2024\" version=\"1.0\">"
                    + "<subscriptions>abo_jahr</subscriptions></catalog></catalogs></subscriptions>", received.get(1));
            // A failed HTTP answer gives the generic error message, and the shop dialog opens as
            // it does for a denial.
            assertEquals(Arrays.asList("PURCHASE_SUBSCRIPTION_ERROR montage2024: Es ist ein Fehler aufgetreten. Bitte versuchen Sie es später noch einmal.\n"), events.seen);
            assertNotNull(dialog(activity, "dialogShopDownload"));
            assertFalse(DownloadTest.book("montage2024").isPaid());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void offlineShowsTheNoConnectionDialog() throws Exception {
        BookDetailActivity activity = open("montage2024", null, null);
        // A null active network makes the app treat the device as offline, so the tap shows the
        // no-connection alert and no shop dialog.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tapDownload(activity);
        assertEquals(activity.getString(R.string.lvb_common_error_no_internet_connection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(dialog(activity, "dialogShopDownload"));
    }
}
