package de.seltatec.android.core.config;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings, read once from a JSON asset. get() hands out the settings object itself, so
 * a value put into it (the chosen "Language") is seen by every later reader.
 */
public class Configuration {

    private final JSONObject settings;
    private volatile boolean syncing;

    public Configuration(Context context, String assetName) throws IOException, JSONException {
        try (InputStream in = context.getAssets().open(assetName)) {
            settings = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    public JSONObject get() {
        return settings;
    }

    public String optString(String key, String defaultValue) {
        return settings.optString(key, defaultValue);
    }

    /**
     * Set while content is being fetched from the servers: the news refresh and the catalogue sync
     * set it at their start and clear it when they end.
     */
    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
    }

    public boolean isSyncing() {
        return syncing;
    }

    /** The shared key with which the webservices check that a request comes from this app. */
    public String getWebserviceKey() {
        return settings.optString("WebserviceKey", "");
    }
}
