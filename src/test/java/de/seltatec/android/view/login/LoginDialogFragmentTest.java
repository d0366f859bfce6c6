/*
 * Tests the login dialog against the stub backend and the app's loginProvider. setUp starts the
 * main activity and adds an observer that records every user the provider reports. showLogin opens
 * the dialog with a callback that counts successful logins, and enter fills the fields and presses
 * save. The tests change loginProvider.getLoginSettings() to switch on remembered passwords, the
 * login URL template, the mandatory DocCheck path and the link URLs. Because each test calls
 * showLogin more than once, the helpers always look the dialog up again by its "login" tag.
 */
package de.seltatec.android.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.doccheck.apploginsdk.DocCheckLoginActivity;
import com.sun.net.httpserver.HttpServer;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.books.BookDetailActivity;

import eu.toa.toaeurope.R;
import eu.toa.toaeurope.TestBackend;

import io.realm.Realm;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogFragmentTest {

    private MainActivity main;
    private SeltatecAndroidApplication app;
    private SharedPreferences preferences;
    /**
     * Records, in order, each user the provider passes to its observers.
     */
    private final List<Object> notified = new ArrayList<>();
    /**
     * Counts calls of the success callback handed to showLogin.
     */
    private int callbacks;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (SeltatecAndroidApplication) main.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        app.loginProvider.addObserver((o, user) -> notified.add(user));
    }

    private LoginDialogFragment showLogin() {
        // The dialog is committed through the fragment manager, so the looper is idled before it
        // can be found by its "login" tag.
        app.loginProvider.showLogin(main.getSupportFragmentManager(), () -> callbacks++);
        shadowOf(Looper.getMainLooper()).idle();
        return (LoginDialogFragment) main.getSupportFragmentManager().findFragmentByTag("login");
    }

    private static void enter(LoginDialogFragment dialog, String user, String password, boolean remember) {
        ((EditText) dialog.getDialog().findViewById(R.id.edit_usernumber)).setText(user);
        ((EditText) dialog.getDialog().findViewById(R.id.edit_password)).setText(password);
        ((CheckBox) dialog.getDialog().findViewById(R.id.checkbox_login_remember)).setChecked(remember);
        // Pressing save runs the checks at once; tests settle the backend afterwards when a
        // request is expected.
        dialog.getDialog().findViewById(R.id.login_button_save).performClick();
    }

    private static String fields(LoginDialogFragment dialog) {
        // Formats the dialog's fields as "user/password/remember", e.g. "kunde//true" when the
        // password field is empty.
        return ((EditText) dialog.getDialog().findViewById(R.id.edit_usernumber)).getText() + "/"
                + ((EditText) dialog.getDialog().findViewById(R.id.edit_password)).getText() + "/"
                + ((CheckBox) dialog.getDialog().findViewById(R.id.checkbox_login_remember)).isChecked();
    }

    private static String shown(LoginDialogFragment dialog, int id) {
        TextView view = dialog.getDialog().findViewById(id);
        // Returns null for a hidden view, so assertions tell "not shown" apart from an empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static String click(FragmentActivity activity, LoginDialogFragment dialog, int id) {
        dialog.getDialog().findViewById(id).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void downloadOfLockedBookAsksForLoginAndGoesOnAfterIt() throws Exception {
        ((LinearLayout) main.findViewById(R.id.layout_main_tabs)).getChildAt(1).performClick();
        TestBackend.settle();
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class,
                new Intent(app, BookDetailActivity.class).putExtra("bookId", "preisliste2024")).setup().get();
        detail.findViewById(R.id.button_book_detail_download).performClick();
        // A locked book makes the download button show the login dialog on the detail screen's own
        // fragment manager.
        shadowOf(Looper.getMainLooper()).idle();
        LoginDialogFragment dialog = (LoginDialogFragment) detail.getSupportFragmentManager().findFragmentByTag("login");

        // The subscription is granted before the login, so the access check that follows it finds
        // the book paid.
        StubServer.grantSubscription("haendler", "abo_jahr");
        enter(dialog, "haendler", "haendler2024", true);
        TestBackend.settle();

        // A successful login sets the current user and its permissions, notifies the observer once
        // with that user and removes the dialog.
        assertEquals("haendler", app.loginProvider.getCurrentUser().getUserName());
        assertEquals("{pro=1}", app.loginProvider.getCurrentUser().getPermissions().toString());
        assertEquals(Arrays.asList((Object) app.loginProvider.getCurrentUser()), notified);
        assertNull(detail.getSupportFragmentManager().findFragmentByTag("login"));
        // the callback checked the access again: the subscription abo_jahr granted to haendler pays the book
        assertTrue(Realm.getDefaultInstance().where(Book.class).equalTo("id", "preisliste2024").findFirst().isPaid());
    }

    @Test
    public void emptyFieldsOfflineAndWrongPasswordKeepTheDialog() throws Exception {
        LoginDialogFragment dialog = showLogin();
        // An empty password is refused locally with the fill-all-fields message.
        enter(dialog, "haendler", "", false);
        assertEquals("Bitte füllen Sie alle Felder aus!", shown(dialog, R.id.text_error));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the login stops at the offline message and no user is set.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        enter(dialog, "haendler", "haendler2024", false);
        assertEquals("Keine Internetverbindung", shown(dialog, R.id.text_error));
        assertNull(app.loginProvider.getCurrentUser());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // A wrong password shows a toast, leaves the dialog open and reports no user or callback,
        // and even with remember checked the user name is not stored.
        enter(dialog, "haendler", "falsch", true);
        TestBackend.settle();
        assertEquals("Benutzername oder Passwort ist falsch.", ShadowToast.getTextOfLatestToast());
        assertNull(app.loginProvider.getCurrentUser());
        assertEquals(0, callbacks);
        assertTrue(notified.isEmpty());
        assertTrue(dialog.isAdded());
        assertNull(preferences.getString("login_username", null));
    }

    @Test
    public void rememberMeStoresNameAndPasswordAndFillsThemBack() throws Exception {
        // With SavePassword off, remember keeps the user name and the checkbox but not the
        // password.
        app.loginProvider.getLoginSettings().put("SavePassword", false);
        enter(showLogin(), "kunde", "kunde2024", true);
        TestBackend.settle();
        assertNull(preferences.getString("login_password", null));
        LoginDialogFragment dialog = showLogin();
        assertEquals("kunde//true", fields(dialog));

        app.loginProvider.getLoginSettings().put("SavePassword", true);
        enter(dialog, "kunde", "kunde2024", true);
        TestBackend.settle();
        // With SavePassword on, the stored value differs from the password typed, yet the dialog
        // fills the plain password back in, so it is kept in some other form and restored from it.
        assertNotEquals("kunde2024", preferences.getString("login_password", null));
        dialog = showLogin();
        assertEquals("kunde/kunde2024/true", fields(dialog));

        // Logging in with remember unchecked clears what was stored; the three successful logins
        // count three callbacks.
        enter(dialog, "kunde", "kunde2024", false);
        TestBackend.settle();
        assertEquals(3, callbacks);
        assertEquals("//false", fields(showLogin()));
    }

    @Test
    public void loginUrlIsFilledFromTheTemplateAndSigned() throws Exception {
        final List<String> queries = new ArrayList<>();
        // A throwaway server on the loopback address; port 0 lets the system pick a free port,
        // which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Keeps the raw, still-encoded query of each request; the JSON reply marks the login
            // as successful with no permissions.
            queries.add(exchange.getRequestURI().getRawQuery());
            byte[] body = "{\"success\": true, \"permissions\": {}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            app.loginProvider.getLoginSettings().put("Url", "http://127.0.0.1:" + server.getAddress().getPort()
                    + "/login?user=[USERID]&password=[PASSWORD]&app=[APPID]&version=[APPVERSION]");
            enter(showLogin(), "m.muster", "geheim 2024", false);
            TestBackend.settle();
        } finally {
            server.stop(0);
        }

        // Relies on timestamp and hash being appended after the filled template in that order,
        // giving three parts: the template query, the timestamp and the hash.
        String[] query = queries.get(0).split("&timestamp=|&hash=");
        // The space in the password is percent-encoded as %20 in the URL.
        assertEquals("user=m.muster&password=geheim%202024&app=eu.toa.toaeurope&version=1.0", query[0]);
        // The expected hash is SHA-256 over the user, the unencoded password, the app id, the
        // version, the timestamp from the URL and the stub's web service key, all joined without
        // separators.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(("m.mustergeheim 2024eu.toa.toaeurope1.0" + query[1]
                + "toa-stub-webservice-key").getBytes(StandardCharsets.UTF_8));
        // %064x pads to 64 hex digits, because BigInteger drops the leading zeros a digest may
        // have.
        assertEquals(String.format("%064x", new BigInteger(1, hash)), query[2]);
        assertEquals("m.muster", app.loginProvider.getCurrentUser().getUserName());
    }

    @Test
    public void docCheckResultsShowTheirTextsOrLogIn() throws Exception {
        // Making login mandatory shows the DocCheck button.
        app.loginProvider.getLoginSettings().put("Mandatory", true);
        LoginDialogFragment dialog = showLogin();
        dialog.getDialog().findViewById(R.id.login_button_doccheck).performClick();
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DocCheckLoginActivity.class.getName(), signIn.getComponent().getClassName());

        Activity docCheck = Robolectric.buildActivity(DocCheckLoginActivity.class, signIn).setup().get();
        // The result DocCheckLoginActivity gives by default is passed back to the main activity,
        // and the dialog shows the general DocCheck error.
        shadowOf(main).receiveResult(signIn, shadowOf(docCheck).getResultCode(), shadowOf(docCheck).getResultIntent());
        assertEquals("Fehler beim Login.", shown(dialog, R.id.text_error_doccheck));

        Map<String, List<String>> params = new HashMap<>();
        params.put("country", Arrays.asList("Schweiz"));
        // A successful DocCheck result that has a country but no profession is refused with the
        // profession text, and no user is set.
        dialog.onActivityResult(2208, Activity.RESULT_OK, new Intent().putExtra("LOGIN_RESULT", true).putExtra("URLPARAMS", new HashMap<>(params)));
        assertEquals("Leider sind die Inhalte der Exemplum-App für Angehörige Ihrer Berufsgruppe nicht zugänglich.", shown(dialog, R.id.text_error_doccheck));
        assertNull(app.loginProvider.getCurrentUser());

        // With a profession as well, a DocCheck user is created whose permissions hold the
        // profession and the country, each as 1.
        params.put("profession", Arrays.asList("Apotheker"));
        dialog.onActivityResult(2208, Activity.RESULT_OK, new Intent().putExtra("LOGIN_RESULT", true).putExtra("URLPARAMS", new HashMap<>(params)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DocCheck-Nutzer", app.loginProvider.getCurrentUser().getUserName());
        // Copying into a TreeMap sorts the keys, so the string does not depend on the permission
        // map's own order.
        assertEquals("{Apotheker=1, Schweiz=1}", new TreeMap<>(app.loginProvider.getCurrentUser().getPermissions()).toString());
        assertEquals(1, callbacks);
        assertEquals(1, notified.size());
        assertFalse(dialog.isAdded());
    }

    @Test
    public void linksOpenTheirUrlsWhenSetAndHideOtherwise() throws Exception {
        LoginDialogFragment dialog = showLogin();
        // With no link URLs set, the register, reset, footer and DocCheck views are all GONE.
        for (int id : new int[] {R.id.login_button_register, R.id.login_button_reset_password, R.id.footer_login, R.id.login_button_doccheck}) {
            assertEquals(View.GONE, dialog.getDialog().findViewById(id).getVisibility());
        }
        dialog.dismiss();

        app.loginProvider.getLoginSettings().put("UrlInfo", "https://example.com/info").put("UrlResetPassword", "https://example.com/reset");
        dialog = showLogin();
        // Without Mandatory, the register button shows the info label and opens UrlInfo.
        assertEquals("Weitere Infos zur Anmeldung", ((Button) dialog.getDialog().findViewById(R.id.login_button_register)).getText().toString());
        assertEquals("android.intent.action.VIEW https://example.com/info", click(main, dialog, R.id.login_button_register));
        assertEquals("android.intent.action.VIEW https://example.com/reset", click(main, dialog, R.id.login_button_reset_password));
        dialog.dismiss();

        // With Mandatory and UrlRegister set, the same button opens the register URL, and the
        // footer's imprint and terms buttons open their URLs.
        app.loginProvider.getLoginSettings().put("Mandatory", true).put("UrlRegister", "https://example.com/register")
                .put("UrlImprint", "https://example.com/imprint").put("UrlTerms", "https://example.com/terms");
        dialog = showLogin();
        assertEquals("android.intent.action.VIEW https://example.com/register", click(main, dialog, R.id.login_button_register));
        assertEquals("android.intent.action.VIEW https://example.com/imprint", click(main, dialog, R.id.login_button_imprint));
        assertEquals("android.intent.action.VIEW https://example.com/terms", click(main, dialog, R.id.login_button_terms));
    }
}
