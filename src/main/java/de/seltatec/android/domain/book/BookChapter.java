/*
 * Realm-persisted chapter inside a BookSection that forms a tree through its parent and
 * subchapters links, with string targets for general, EPUB and audio navigation and an optional
 * AudioTrack. subchapterList flattens that tree into (chapter, level) pairs, and
 * BookSection.chapterList calls it with level 1 for each top-level chapter to build its recursive
 * listing.
 */
package de.seltatec.android.domain.book;

import android.util.Pair;

import de.seltatec.android.domain.media.AudioTrack;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.List;

public class BookChapter extends RealmObject {

    private String id = "0";
    private String title = "";
    private BookSection section;
    /**
     * Null for a chapter placed directly under a section; no setter here updates the parent's
     * subchapters list, so both links must be set by the caller.
     */
    private BookChapter parent;
    private RealmList<BookChapter> subchapters = new RealmList<>();
    private String target = "";
    private String targetEpub = "";
    private String targetAudio = "";
    private AudioTrack audio;

    public BookChapter() {
    }

    public AudioTrack getAudio() {
        return audio;
    }

    public String getId() {
        return id;
    }

    public BookChapter getParent() {
        return parent;
    }

    public BookSection getSection() {
        return section;
    }

    public RealmList<BookChapter> getSubchapters() {
        return subchapters;
    }

    public String getTarget() {
        return target;
    }

    public String getTargetAudio() {
        return targetAudio;
    }

    public String getTargetEpub() {
        return targetEpub;
    }

    public String getTitle() {
        return title;
    }

    public void setAudio(AudioTrack audio) {
        this.audio = audio;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setParent(BookChapter parent) {
        this.parent = parent;
    }

    public void setSection(BookSection section) {
        this.section = section;
    }

    public void setSubchapters(RealmList<BookChapter> subchapters) {
        this.subchapters = subchapters;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setTargetAudio(String targetAudio) {
        this.targetAudio = targetAudio;
    }

    public void setTargetEpub(String targetEpub) {
        this.targetEpub = targetEpub;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Walks subchapters depth-first, adding each child before its own descendants, tagged with
     * level, then level + 1 and deeper when recursive is true. For child A with its own child A1,
     * followed by child B, a call with (true, 1) returns (A,1), (A1,2), (B,1), while (false, 1)
     * returns (A,1), (B,1). A chapter without subchapters returns an empty list.
     */
    public List<Pair<BookChapter, Integer>> subchapterList(boolean recursive, int level) {
        List<Pair<BookChapter, Integer>> result = new ArrayList<>();
        for (BookChapter chapter : getSubchapters()) {
            result.add(new Pair<>(chapter, level));
            if (recursive) {
                result.addAll(chapter.subchapterList(true, level + 1));
            }
        }
        return result;
    }
}
