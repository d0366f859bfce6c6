package de.seltatec.android.core.tracking;

import android.util.Log;

import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.hotspots.Hotspot;

/**
 * Records what the user looks at and does by writing it to the log.
 */
public class Tracker {

    private static final String TAG = "Tracker";

    /** detail may be null. */
    public void trackScreen(String screenName, String detail) {
        Log.i(TAG, "screen: " + screenName + (detail != null ? " (" + detail + ")" : ""));
    }

    public void trackPage(Book book, int pageNumber) {
        Log.i(TAG, "page: " + book.getTitle() + " [" + book.getId() + "] page " + pageNumber);
    }

    public void trackHotspot(Book book, int pageNumber, Hotspot hotspot) {
        Log.i(TAG, "hotspot: " + hotspot.getClass().getSimpleName() + " in " + book.getTitle() + " [" + book.getId() + "] page " + pageNumber);
    }

    public void trackScan(String code) {
        Log.i(TAG, "scan: " + code);
    }
}
