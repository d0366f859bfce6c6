package de.seltatec.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import de.seltatec.android.basket.BasketProvider;
import de.seltatec.android.basket.BasketProviderInternal;
import de.seltatec.android.core.AppComponent;
import de.seltatec.android.core.config.Configuration;
import de.seltatec.android.core.database.DatabaseMigration;
import de.seltatec.android.core.download.DownloadListener;
import de.seltatec.android.core.download.DownloadProvider;
import de.seltatec.android.core.tracking.Tracker;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.hotspots.Hotspot;
import de.seltatec.android.login.LoginProvider;
import de.seltatec.android.store.DefaultStoreProvider;
import de.seltatec.android.store.StoreProvider;
import de.seltatec.android.view.html.ExternalWebViewActivity;

import eu.toa.toaeurope.R;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the settings asset (src/main/assets/settings.json) and builds from it what the screens
 * reach through the application: the app components of the main screen in the order of
 * "Components", the login, store, basket and download providers, the tracker and the book folder.
 * Also shows the app-wide toasts and dialogs.
 */
public class SeltatecAndroidApplication extends Application {

    public Configuration configuration;
    public SharedPreferences preferences;
    public List<AppComponent> appComponents = new ArrayList<>();
    public LoginProvider loginProvider;
    public Tracker tracker;
    public StoreProvider storeProvider;
    public BasketProvider basketProvider;
    public DownloadProvider downloadProvider;
    public DownloadListener downloads;
    /** Basic authentication for book downloads; null unless the "Download" settings name a user. */
    public BasicAuthenticator authenticator;
    /** Holds one folder per book id: downloads/seite_N.pdf, xml/book.xml, media. */
    public String downloadDirectory;
    /** The book and hotspot the reader opened last; the hotspot dialogs show them. */
    public String lastBookId;
    public Hotspot lastHotspot;

    /**
     * Credentials of the "Download" settings; public, because DownloadProvider reads them.
     */
    public static class BasicAuthenticator extends Authenticator {
        private final PasswordAuthentication passwordAuthentication;

        BasicAuthenticator(String username, String password) {
            passwordAuthentication = new PasswordAuthentication(username, password.toCharArray());
        }

        @Override
        public PasswordAuthentication getPasswordAuthentication() {
            return passwordAuthentication;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Realm.init(this);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().schemaVersion(14).migration(new DatabaseMigration()).build());

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        downloadDirectory = getExternalFilesDir("books").getAbsolutePath();
        tracker = new Tracker();
        downloads = new BookArchiveInstaller();

        try {
            configuration = new Configuration(this, "settings.json");
            JSONObject settings = configuration.get();
            // The language the user picked in the settings dialog wins over the shipped one.
            settings.put("Language", preferences.getString("Language", settings.optString("Language", "DE")));

            // Login, store and basket are left out (null) when their settings are missing.
            if (settings.has("Login")) {
                loginProvider = new LoginProvider(settings.getJSONObject("Login"));
            }
            if (settings.has("Store")) {
                storeProvider = new DefaultStoreProvider();
                storeProvider.setConfig(settings.getJSONObject("Store"));
            }
            if (settings.has("Basket")) {
                basketProvider = new BasketProviderInternal();
                basketProvider.loadSettings(settings.getJSONObject("Basket"));
            }

            JSONObject download = settings.optJSONObject("Download");
            downloadProvider = new DownloadProvider(download);
            if (download != null && download.has("Username")) {
                authenticator = new BasicAuthenticator(download.getString("Username"), download.getString("Password"));
            }

            JSONArray components = settings.getJSONArray("Components");
            for (int i = 0; i < components.length(); i++) {
                appComponents.add(AppComponent.create(this, components.getJSONObject(i)));
            }
        } catch (Exception e) {
            throw new IllegalStateException("the settings asset settings.json cannot be read", e);
        }
    }

    /**
     * Unpacks a downloaded book archive (<downloadDirectory>/<bookId>.zip, placed there by
     * DownloadCompletionTask) into the book's folder, which the reader and the offline search read,
     * and marks the book INSTALLED.
     */
    private class BookArchiveInstaller implements DownloadListener {

        @Override
        public void onDownloadCompleted(String bookId) {
            File archive = new File(downloadDirectory, bookId + ".zip");
            File bookFolder = new File(downloadDirectory, bookId);
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    File target = new File(bookFolder, entry.getName());
                    if (!target.getCanonicalPath().startsWith(bookFolder.getCanonicalPath() + File.separator)) {
                        throw new IOException("archive entry outside the book folder: " + entry.getName());
                    }
                    if (!entry.isDirectory()) {
                        FileUtils.copyToFile(zip, target);
                    }
                }
                archive.delete();
                // INSTALLED: the page files are in place, so the offline search takes the book in.
                try (Realm realm = Realm.getDefaultInstance()) {
                    realm.executeTransaction(r -> r.where(Book.class).equalTo("id", bookId).findFirst()
                            .setInstallationState(Book.InstallationState.INSTALLED.getValue()));
                }
            } catch (IOException e) {
                Log.e("SELTATEC", "could not unpack book " + bookId + ": " + e);
                showToast(getString(R.string.app_start_install_failed), Toast.LENGTH_LONG);
            }
        }

        @Override
        public void onDownloadFailed(String bookId) {
            showToast(getString(R.string.app_start_download_failed), Toast.LENGTH_LONG);
        }
    }

    /**
     * Downloads need a folder on the external storage and a connection; the matching dialog tells
     * the user what is missing.
     */
    public boolean canStartDownload(Activity activity) {
        if (getExternalFilesDir("books") == null) {
            showErrorDialog(activity, getString(R.string.app_start_no_storage));
            return false;
        }
        return checkConnection(activity);
    }

    public void showToast(String message, int toastLength) {
        Toast.makeText(this, message, toastLength).show();
    }

    /** Shows the no-connection dialog when offline; returns whether the device is online. */
    public boolean checkConnection(Activity activity) {
        boolean online = WebUtils.isNetworkAvailable(this);
        if (!online) {
            showNoConnectionDialog(activity);
        }
        return online;
    }

    public void showNoConnectionDialog(Activity activity) {
        new AlertDialog.Builder(activity).setTitle(R.string.app_start_no_connection_title)
                .setMessage(R.string.lvb_common_error_no_internet_connection).setPositiveButton(R.string.ok, null).show();
    }

    public void showErrorDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity).setTitle(R.string.app_start_error_title)
                .setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    public void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(activity, ExternalWebViewActivity.class).putExtra("URL_TO_LOAD", url));
    }

    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Product links need the basket of the settings and a connection for the product search. */
    public boolean checkBasketAvailable(Activity activity) {
        if (basketProvider == null) {
            showErrorDialog(activity, getString(R.string.app_start_basket_unavailable));
            return false;
        }
        return checkConnection(activity);
    }
}
