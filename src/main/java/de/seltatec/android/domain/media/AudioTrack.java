package de.seltatec.android.domain.media;

import io.realm.RealmObject;

/**
 * Audio of a book chapter or section.
 */
public class AudioTrack extends RealmObject {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
