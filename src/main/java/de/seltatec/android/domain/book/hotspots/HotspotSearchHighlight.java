package de.seltatec.android.domain.book.hotspots;

/**
 * Marks a hit of the reader search; never clickable.
 */
public class HotspotSearchHighlight extends Hotspot {

    /**
     * Position of the hit in the search results.
     */
    private final int index;

    public HotspotSearchHighlight(Position position, int pageNumber, int index) {
        setPosition(position);
        setPageNumber(pageNumber);
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
