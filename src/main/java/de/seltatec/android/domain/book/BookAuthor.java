/*
 * Realm-persisted link between an Author and a free-text role string, so one author record can be
 * attached with different roles; both fields start null.
 */
package de.seltatec.android.domain.book;

import io.realm.RealmObject;

public class BookAuthor extends RealmObject {

    private Author author;
    private String role;

    public BookAuthor() {
    }

    public Author getAuthor() {
        return author;
    }

    public String getRole() {
        return role;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
