/*
 * Hotspot holding two video sources, a YouTube id and an MP4 File, each with its own getter and
 * setter.
 */
package de.seltatec.android.domain.book.hotspots;

import de.seltatec.android.model.resources.File;

/**
 * Plays the YouTube video when youtubeId is set, otherwise fileMP4.
 */
public class HotspotVideoPlayer extends Hotspot {

    /**
     * Both start null, and setting one never clears the other.
     */
    private String youtubeId;
    private File fileMP4;

    public File getFileMP4() {
        return fileMP4;
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    public void setFileMP4(File fileMP4) {
        this.fileMP4 = fileMP4;
    }

    public void setYoutubeId(String youtubeId) {
        this.youtubeId = youtubeId;
    }
}
