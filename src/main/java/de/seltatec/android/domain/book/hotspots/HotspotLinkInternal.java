package de.seltatec.android.domain.book.hotspots;

/**
 * Goes to a 1-based page of the same book.
 */
public class HotspotLinkInternal extends Hotspot {

    private int targetPageNumber;

    public int getTargetPageNumber() {
        return targetPageNumber;
    }

    public void setTargetPageNumber(int targetPageNumber) {
        this.targetPageNumber = targetPageNumber;
    }
}
