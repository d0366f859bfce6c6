package de.seltatec.android.library;

import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.Log;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.AppComponent;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookCategory;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The library/shop app component: keeps the stored books and categories in step with the catalogue
 * that its parameter "UrlCatalogue" names. The catalogue is one JSON document:
 *
 * {"categories": [{"id": "0", "title": "Alle", "order": 0},
 *                 {"id": "kataloge", "title": "Kataloge", "order": 1, "parent": "0"}],
 *  "books": [{"id": "b1", "title": "..", "subtitle": "..", "version": "2", "minAppVersion": "1.0",
 *             "validFrom": "2024-01-31", "validTo": "2099-12-31", "shorttext": "..", "longtext": "<p>..</p>",
 *             "cover": "books/b1/cover.jpg", "coverSmall": "..", "link": "..", "linkExtract": "..",
 *             "downloadUrl": "books/b1/b1.zip", "downloadSize": 123456, "pageLength": 4, "price": 990,
 *             "isPublic": true, "isbn": "..", "edition": "..", "publisher": "..", "articlenumber": "..",
 *             "permissions": ["pro"], "subscriptions": ["abo_jahr"], "previewImages": ["books/b1/preview_1.jpg"],
 *             "categories": ["0", "kataloge"]}]}
 *
 * Category "0" is the root the shop starts at. Prices are in cent, dates yyyy-MM-dd; cover, link,
 * download and preview URLs may be relative to the catalogue's URL. Observers are notified on the
 * main thread after each sync that stored the catalogue.
 */
public class LibraryProvider extends AppComponent {

    private final AtomicBoolean running = new AtomicBoolean();

    public LibraryProvider(SeltatecAndroidApplication application, JSONObject json) {
        super(application, json);
        // the shop starts at the root "0" (a new BookCategory's id), so it must exist before the first sync
        try (Realm realm = Realm.getDefaultInstance()) {
            if (realm.where(BookCategory.class).equalTo("id", "0").findFirst() == null) {
                realm.executeTransaction(r -> r.createObject(BookCategory.class));
            }
        }
    }

    private String lastSyncKey() {
        return "library_last_sync_" + getId();
    }

    /** True once the catalogue has been stored. */
    public boolean isSynced() {
        return application.preferences.getLong(lastSyncKey(), 0) > 0;
    }

    /**
     * Syncs when forced or when the last sync is older than the parameter "SyncIntervalMinutes"
     * (60 if not given); otherwise nothing happens and observers are not notified.
     */
    public void sync(boolean force) {
        long age = System.currentTimeMillis() - application.preferences.getLong(lastSyncKey(), 0);
        if (force || age > getParameters().optInt("SyncIntervalMinutes", 60) * DateUtils.MINUTE_IN_MILLIS) {
            syncAll();
        }
    }

    /**
     * Loads the whole catalogue in the background and stores it. At most one sync runs at a time; a
     * failed one is logged, keeps the stored data and notifies nobody.
     */
    public void syncAll() {
        if (!running.compareAndSet(false, true)) {
            return;
        }
        application.configuration.setSyncing(true);
        new Thread(() -> {
            try {
                String url = getParameters().getString("UrlCatalogue");
                JSONObject catalogue;
                try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " for " + url);
                    }
                    catalogue = new JSONObject(response.body().string());
                }
                try (Realm realm = Realm.getDefaultInstance()) {
                    realm.executeTransaction(r -> {
                        try {
                            store(r, catalogue, url);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    });
                }
                application.preferences.edit().putLong(lastSyncKey(), System.currentTimeMillis()).apply();
                new Handler(Looper.getMainLooper()).post(() -> {
                    setChanged();
                    notifyObservers();
                });
            } catch (Exception e) {
                Log.e("LibraryProvider", "catalogue sync failed", e);
            } finally {
                application.configuration.setSyncing(false);
                running.set(false);
            }
        }).start();
    }

    /**
     * Categories and books are updated in place, so downloads, bookmarks and reading positions stay.
     * Categories no longer listed are deleted, and so are listed-no-more books not downloaded.
     */
    private void store(Realm realm, JSONObject catalogue, String baseUrl) throws Exception {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Map<String, BookCategory> categories = new HashMap<>();
        for (BookCategory category : realm.where(BookCategory.class).findAll()) {
            categories.put(category.getId(), category);
        }
        JSONArray categoriesJson = catalogue.getJSONArray("categories");
        Set<String> listed = new HashSet<>();
        for (int i = 0; i < categoriesJson.length(); i++) {
            JSONObject json = categoriesJson.getJSONObject(i);
            BookCategory category = categories.get(json.getString("id"));
            if (category == null) {
                category = realm.createObject(BookCategory.class);
                category.setId(json.getString("id"));
                categories.put(category.getId(), category);
            }
            category.setTitle(json.optString("title"));
            category.setOrder(json.optInt("order"));
            category.getSubcategories().clear();
            listed.add(category.getId());
        }
        // links, once every listed category exists
        for (int i = 0; i < categoriesJson.length(); i++) {
            JSONObject json = categoriesJson.getJSONObject(i);
            BookCategory category = categories.get(json.getString("id"));
            BookCategory parent = categories.get(json.optString("parent"));
            category.setParentCategory(parent);
            if (parent != null) {
                parent.getSubcategories().add(category);
            }
        }
        for (BookCategory category : categories.values()) {
            if (!listed.contains(category.getId())) {
                category.deleteFromRealm();
            }
        }

        JSONArray books = catalogue.getJSONArray("books");
        listed.clear();
        for (int i = 0; i < books.length(); i++) {
            JSONObject json = books.getJSONObject(i);
            Book book = realm.where(Book.class).equalTo("id", json.getString("id")).findFirst();
            if (book == null) {
                book = realm.createObject(Book.class);
                book.setId(json.getString("id"));
            }
            listed.add(book.getId());
            // a downloaded book keeps its version until the download of the latest one completes
            if (book.getInstallationState() == Book.InstallationState.NONE.getValue()) {
                book.setVersion(json.optString("version", "1"));
            }
            book.setLatestVersion(json.optString("version", "1"));
            book.setMinAppVersion(json.optString("minAppVersion", "1.0"));
            book.setTitle(json.optString("title"));
            book.setSubtitle(json.optString("subtitle"));
            book.setValidFrom(dateFormat.parse(json.optString("validFrom", "1970-01-01")));
            book.setValidTo(dateFormat.parse(json.optString("validTo", "2199-12-31")));
            book.setShorttext(json.optString("shorttext"));
            book.setLongtext(json.optString("longtext"));
            book.setCover(resolve(baseUrl, json.optString("cover")));
            book.setCoverSmall(resolve(baseUrl, json.optString("coverSmall")));
            book.setLink(resolve(baseUrl, json.optString("link")));
            book.setLinkExtract(resolve(baseUrl, json.optString("linkExtract")));
            book.setDownloadUrl(resolve(baseUrl, json.optString("downloadUrl")));
            book.setDownloadSize(json.optLong("downloadSize"));
            book.setPageLength(json.optInt("pageLength"));
            book.setPrice(json.optLong("price"));
            book.setPublic(json.optBoolean("isPublic", true));
            book.setIsbn(json.optString("isbn"));
            book.setEdition(json.optString("edition"));
            book.setPublisher(json.optString("publisher"));
            book.setArticlenumber(json.optString("articlenumber"));
            RealmList<String> permissions = strings(json.optJSONArray("permissions"), null);
            book.setPermissions(permissions);
            // "A|B|": the shop's permission filter looks for "<key>|", public books have ""
            StringBuilder allPermissions = new StringBuilder();
            for (String permission : permissions) {
                allPermissions.append(permission).append('|');
            }
            book.setAllPermissions(allPermissions.toString());
            book.setSubscriptions(strings(json.optJSONArray("subscriptions"), null));
            book.setPreviewImages(strings(json.optJSONArray("previewImages"), baseUrl));
            book.getCategories().clear();
            for (String categoryId : strings(json.optJSONArray("categories"), null)) {
                if (categories.get(categoryId) != null) {
                    book.getCategories().add(categories.get(categoryId));
                }
            }
        }
        for (Book book : realm.where(Book.class).equalTo("installationState", Book.InstallationState.NONE.getValue()).findAll()) {
            if (!listed.contains(book.getId())) {
                book.deleteFromRealm();
            }
        }
    }

    /** The array's strings, made absolute against baseUrl unless it is null. */
    private static RealmList<String> strings(JSONArray array, String baseUrl) throws Exception {
        RealmList<String> list = new RealmList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(baseUrl != null ? resolve(baseUrl, array.getString(i)) : array.getString(i));
        }
        return list;
    }

    private static String resolve(String baseUrl, String url) throws Exception {
        return url.isEmpty() ? url : new URL(new URL(baseUrl), url).toString();
    }
}
