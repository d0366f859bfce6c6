package de.seltatec.android.domain.book;

import de.seltatec.android.domain.book.hotspots.Hotspot;
import de.seltatec.android.domain.book.hotspots.HotspotArticle;
import de.seltatec.android.domain.book.hotspots.HotspotSearchHighlight;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a book in the reader (not persisted). The lists are filled in place.
 */
public class BookPage {

    private final int pageIndex;
    /**
     * Set once the page's hotspots have been read, so they are read only once.
     */
    private boolean contentInitialized;
    private final List<Hotspot> hotspots = new ArrayList<>();
    private final List<HotspotArticle> hotspotsArticles = new ArrayList<>();
    private final List<HotspotSearchHighlight> hotspotsSearchHighlights = new ArrayList<>();

    /**
     * pageIndex is 0-based.
     */
    public BookPage(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public List<Hotspot> getHotspots() {
        return hotspots;
    }

    public List<HotspotArticle> getHotspotsArticles() {
        return hotspotsArticles;
    }

    public List<HotspotSearchHighlight> getHotspotsSearchHighlights() {
        return hotspotsSearchHighlights;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public boolean isContentInitialized() {
        return contentInitialized;
    }

    public void setContentInitialized(boolean contentInitialized) {
        this.contentInitialized = contentInitialized;
    }
}
