/*
 * Hotspot that adds to the shared page area only the audio File it refers to, null until set.
 */
package de.seltatec.android.domain.book.hotspots;

import de.seltatec.android.model.resources.File;

public class HotspotAudioPlayer extends Hotspot {

    private File file;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
