package de.seltatec.android.login;

import androidx.fragment.app.FragmentManager;

import de.seltatec.android.model.User;
import de.seltatec.android.view.login.LoginDialogFragment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Knows the logged-in user. The login settings ("Login" in the app settings) hold "Url", the login
 * URL template with [USERID], [PASSWORD], [APPID] and [APPVERSION], "Description", "SavePassword",
 * "Mandatory" and the optional links "UrlImprint", "UrlTerms", "UrlRegister", "UrlInfo" and
 * "UrlResetPassword". The login URL answers with JSON: {"success": true, "permissions": {"pro": "1"}}
 * or {"success": false, "message": "<why not>"}. Observers hear of each notifyLoginChanged.
 */
public class LoginProvider extends Observable {

    private final JSONObject loginSettings;
    private User currentUser;

    public LoginProvider(JSONObject loginSettings) {
        this.loginSettings = loginSettings;
    }

    /** null while nobody is logged in. */
    public User getCurrentUser() {
        return currentUser;
    }

    public JSONObject getLoginSettings() {
        return loginSettings;
    }

    /** A mandatory login is asked for at start and shows the imprint and terms links. */
    public boolean isLoginMandatory() {
        return loginSettings.optBoolean("Mandatory", false);
    }

    /** Shows the login dialog; onLoggedIn runs once the user has logged in there. */
    public void showLogin(FragmentManager fragmentManager, Runnable onLoggedIn) {
        LoginDialogFragment dialog = LoginDialogFragment.newInstance(0);
        dialog.setLoginCallback(onLoggedIn);
        dialog.show(fragmentManager, "login");
    }

    /**
     * Sends loginData's "username" and "password" to its "url", as basic authentication besides
     * what the URL itself carries. Blocks, so it must run off the main thread; throws with the
     * server's message when the login is refused.
     */
    public void login(HashMap<String, Object> loginData) throws Exception {
        String username = (String) loginData.get("username");
        String password = (String) loginData.get("password");
        Request request = new Request.Builder().url((String) loginData.get("url"))
                .header("Authorization", Credentials.basic(username, password)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            String body = response.body().string();
            JSONObject result = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
            if (!response.isSuccessful() || !result.optBoolean("success")) {
                throw new Exception(result.optString("message", "Die Anmeldung ist fehlgeschlagen (HTTP " + response.code() + ")."));
            }
            JSONObject permissionsJson = result.optJSONObject("permissions");
            Map<String, String> permissions = new HashMap<>();
            for (Iterator<String> keys = permissionsJson != null ? permissionsJson.keys() : null; keys != null && keys.hasNext(); ) {
                String key = keys.next();
                permissions.put(key, permissionsJson.getString(key));
            }
            currentUser = new User(username, password, permissions);
        }
    }

    /**
     * Takes a user that an external login service (DocCheck) has let in; id is that service's
     * user id, which this app does not keep.
     */
    public void loginExternal(String name, String password, String id, Map<String, String> permissions) {
        currentUser = new User(name, password, permissions);
    }

    public void notifyLoginChanged() {
        setChanged();
        notifyObservers(currentUser);
    }
}
