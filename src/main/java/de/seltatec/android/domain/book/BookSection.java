package de.seltatec.android.domain.book;

import android.util.Pair;

import de.seltatec.android.domain.media.AudioTrack;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.List;

public class BookSection extends RealmObject {

    private String id = "0";
    private String title = "";
    /**
     * epubPath, epubSkipTarget and pdfPage have no default and stay null until set. pdfPage is
     * held as text, not a number.
     */
    private String epubPath;
    private String epubSkipTarget;
    private String pdfPage;
    private long price = 0;
    /**
     * A new section counts as paid, with a price of 0, until the setters change either value.
     */
    private boolean paid = true;
    /**
     * Starts empty, so chapterList returns an empty list for a section without chapters.
     */
    private RealmList<BookChapter> chapters = new RealmList<>();
    private AudioTrack audio;

    public BookSection() {
    }

    /**
     * Collects an ordered list of all subchapters and their nested children, if desired, of this
     * section with their hierarchical level.
     *
     * @param recursive If true child elements with an arbitrary hierarchical level are included in the results,
     *                  otherwise only direct children of this section are added to the result list.
     * @return An ordered list of all contained subchapters (with their hierarchical level) using a
     * recursive or flat mode.
     */
    public List<Pair<BookChapter, Integer>> chapterList(boolean recursive) {
        List<Pair<BookChapter, Integer>> result = new ArrayList<>();
        for (BookChapter chapter : getChapters()) {
            // Top-level chapters are level 0, so their subchapters start at 1. For example,
            // chapter C with child D and grandchild E gives (C,0),(D,1),(E,2).
            result.add(new Pair<>(chapter, 0));
            if (recursive) {
                result.addAll(chapter.subchapterList(true, 1));
            }
        }
        return result;
    }

    public AudioTrack getAudio() {
        return audio;
    }

    public RealmList<BookChapter> getChapters() {
        return chapters;
    }

    public String getEpubPath() {
        return epubPath;
    }

    public String getEpubSkipTarget() {
        return epubSkipTarget;
    }

    public String getId() {
        return id;
    }

    public String getPdfPage() {
        return pdfPage;
    }

    public long getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setAudio(AudioTrack audio) {
        this.audio = audio;
    }

    public void setChapters(RealmList<BookChapter> chapters) {
        this.chapters = chapters;
    }

    public void setEpubPath(String epubPath) {
        this.epubPath = epubPath;
    }

    public void setEpubSkipTarget(String epubSkipTarget) {
        this.epubSkipTarget = epubSkipTarget;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void setPdfPage(String pdfPage) {
        this.pdfPage = pdfPage;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
