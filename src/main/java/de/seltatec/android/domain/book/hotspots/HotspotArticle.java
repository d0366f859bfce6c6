package de.seltatec.android.domain.book.hotspots;

/**
 * An article of the page; a click opens it in the EPUB reader.
 */
public class HotspotArticle extends Hotspot {

    private String epubLocation;

    public String getEpubLocation() {
        return epubLocation;
    }

    public void setEpubLocation(String epubLocation) {
        this.epubLocation = epubLocation;
    }
}
