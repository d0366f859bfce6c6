/*
 * Realm-persisted volume that groups an ordered list of BookSection entries under a title and a
 * whole-number price stored as a long.
 */
package de.seltatec.android.domain.book;

import io.realm.RealmList;
import io.realm.RealmObject;

public class BookVolume extends RealmObject {

    /**
     * Defaults to "" here, while Author, BookCategory, BookChapter and BookSection default their
     * id to "0".
     */
    private String id = "";
    private String title = "";
    /**
     * No unit is fixed in this class, and BookSection carries its own separate price field.
     */
    private long price = 0;
    private RealmList<BookSection> sections = new RealmList<>();

    public BookVolume() {
    }

    public String getId() {
        return id;
    }

    public long getPrice() {
        return price;
    }

    public RealmList<BookSection> getSections() {
        return sections;
    }

    public String getTitle() {
        return title;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public void setSections(RealmList<BookSection> sections) {
        this.sections = sections;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
