package de.seltatec.android.domain.book.hotspots;

/**
 * url is the product URL handed to the basket provider (the code follows its last "=").
 */
public class HotspotProductLink extends Hotspot {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
