package de.seltatec.android.domain.media;

import io.realm.RealmObject;

/**
 * Audio of a book chapter or section.
 */
public class AudioTrack extends RealmObject {
}
