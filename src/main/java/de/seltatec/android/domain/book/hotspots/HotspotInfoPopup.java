/*
 * Hotspot holding the content of an information popup: a title, a text and an optional image File.
 */
package de.seltatec.android.domain.book.hotspots;

import de.seltatec.android.model.resources.File;

public class HotspotInfoPopup extends Hotspot {

    /**
     * Title and text have no defaults and stay null until their setters run; nothing checks them.
     */
    private String title;
    private String text;
    /**
     * Optional picture; null for a popup without image.
     */
    private File image;

    public File getImage() {
        return image;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public void setImage(File image) {
        this.image = image;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
