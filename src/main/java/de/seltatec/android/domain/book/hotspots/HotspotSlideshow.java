package de.seltatec.android.domain.book.hotspots;

import de.seltatec.android.model.resources.File;

import java.util.ArrayList;
import java.util.List;

public class HotspotSlideshow extends Hotspot {

    /**
     * The pictures in showing order; filled in place.
     */
    private final List<File> images = new ArrayList<>();

    public List<File> getImages() {
        return images;
    }
}
