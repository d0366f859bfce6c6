package de.seltatec.android.core;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.library.LibraryProvider;
import de.seltatec.android.news.AppComponentNews;

import java.util.Observable;

import org.json.JSONObject;

/**
 * One entry of the settings' "Components" list, shown as one tab of the main screen:
 * {"Id": 1, "Type": "Library", "Title": "Regal", "Icon": "icon_shop.svg", "Parameters": {...}}.
 * Observers hear of changes of the component's data.
 */
public class AppComponent extends Observable {

    protected final SeltatecAndroidApplication application;
    protected final JSONObject json;

    public AppComponent(SeltatecAndroidApplication application, JSONObject json) {
        this.application = application;
        this.json = json;
    }

    /**
     * "Library" components keep the catalogue, "News" components the news; the other types (shown
     * by their tab alone) need no data of their own.
     */
    public static AppComponent create(SeltatecAndroidApplication application, JSONObject json) {
        switch (json.optString("Type")) {
            case "Library":
                return new LibraryProvider(application, json);
            case "News":
                return new AppComponentNews(application, json);
            default:
                return new AppComponent(application, json);
        }
    }

    public int getId() {
        return json.optInt("Id");
    }

    public String getType() {
        return json.optString("Type");
    }

    public String getTitle() {
        return json.optString("Title");
    }

    /** Name of the tab's SVG icon in the assets. */
    public String getIcon() {
        return json.optString("Icon");
    }

    /** The component's own settings; empty when the entry has none. */
    public JSONObject getParameters() {
        JSONObject parameters = json.optJSONObject("Parameters");
        return parameters != null ? parameters : new JSONObject();
    }
}
