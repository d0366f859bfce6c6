/*
 * Realm-persisted bookmark holding a title, a target string and its format, which is stored as a
 * plain int taken from the nested BookmarkType enum rather than as the enum itself.
 */
package de.seltatec.android.domain.book;

import io.realm.RealmObject;

public class Bookmark extends RealmObject {

    String title = "";
    String target = "";
    /**
     * New bookmarks default to PDF, value 0; setBookmarkType stores any int unchecked, so readers
     * compare the stored number against BookmarkType getValue() results to interpret it.
     */
    private int bookmarkType = BookmarkType.PDF.value;

    public Bookmark() {
    }

    public int getBookmarkType() {
        return bookmarkType;
    }

    public String getTarget() {
        return target;
    }

    public String getTitle() {
        return title;
    }

    public void setBookmarkType(int bookmarkType) {
        this.bookmarkType = bookmarkType;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public enum BookmarkType {
        PDF(0),
        EPUB(1);

        private int value;

        BookmarkType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
