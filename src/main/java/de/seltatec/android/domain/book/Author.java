/*
 * Realm-persisted record of a book's author, holding an identifier, first and last name, a
 * biography text, an image reference and a link, each read and written through plain accessors
 * with no checks.
 */
package de.seltatec.android.domain.book;

import io.realm.RealmObject;

public class Author extends RealmObject {

    /**
     * Starts as "0", and lastname as "", so both read non-null on a new instance, while firstname,
     * vita, image and link start null until set.
     */
    private String id = "0";
    private String firstname;
    private String lastname = "";
    private String vita;
    private String image;
    private String link;

    public Author() {
    }

    public String getFirstname() {
        return firstname;
    }

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getLastname() {
        return lastname;
    }

    public String getLink() {
        return link;
    }

    public String getVita() {
        return vita;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setVita(String vita) {
        this.vita = vita;
    }
}
