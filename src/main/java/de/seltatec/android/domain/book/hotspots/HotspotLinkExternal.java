package de.seltatec.android.domain.book.hotspots;

/**
 * A mailto: or http(s) URL, or a path relative to the book folder.
 */
public class HotspotLinkExternal extends Hotspot {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
