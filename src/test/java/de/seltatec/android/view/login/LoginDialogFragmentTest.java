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
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.doccheck.apploginsdk.DocCheckLoginActivity;
import com.sun.net.httpserver.HttpServer;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.view.MainActivity;

import eu.toa.toaeurope.R;
import eu.toa.toaeurope.TestBackend;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogFragmentTest {

    private MainActivity activity;
    private SeltatecAndroidApplication app;
    private final List<Object> notified = new ArrayList<>();
    private int callbacks;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (SeltatecAndroidApplication) activity.getApplication();
        app.loginProvider.addObserver((o, user) -> notified.add(user));
    }

    private LoginDialogFragment showLogin() {
        app.loginProvider.showLogin(activity.getSupportFragmentManager(), () -> callbacks++);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (LoginDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("login");
    }

    private void enter(LoginDialogFragment dialog, String user, String password, boolean remember) {
        ((EditText) dialog.getDialog().findViewById(R.id.edit_usernumber)).setText(user);
        ((EditText) dialog.getDialog().findViewById(R.id.edit_password)).setText(password);
        ((CheckBox) dialog.getDialog().findViewById(R.id.checkbox_login_remember)).setChecked(remember);
        dialog.getDialog().findViewById(R.id.login_button_save).performClick();
    }

    private String text(LoginDialogFragment dialog, int id) {
        TextView view = dialog.getDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void loginAgainstServerRunsCallbackNotifiesAndRemembersUser() throws Exception {
        enter(showLogin(), "haendler", "haendler2024", true);
        TestBackend.settle();

        assertEquals(1, callbacks);
        assertEquals("haendler", app.loginProvider.getCurrentUser().getUserName());
        assertEquals("1", app.loginProvider.getCurrentUser().getPermissions().get("pro"));
        assertEquals(Arrays.asList((Object) app.loginProvider.getCurrentUser()), notified);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("login"));
        String stored = PreferenceManager.getDefaultSharedPreferences(app).getString("login_password", null);
        assertNotEquals("haendler2024", stored);

        LoginDialogFragment again = showLogin();
        assertEquals("haendler", ((EditText) again.getDialog().findViewById(R.id.edit_usernumber)).getText().toString());
        assertEquals("haendler2024", ((EditText) again.getDialog().findViewById(R.id.edit_password)).getText().toString());
        assertTrue(((CheckBox) again.getDialog().findViewById(R.id.checkbox_login_remember)).isChecked());
    }
}
