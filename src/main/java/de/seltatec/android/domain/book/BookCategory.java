/*
 * Realm-persisted node of a category tree: each category can point up to a parent and holds an
 * ordered list of subcategories, plus a title and an integer sort order that defaults to 0.
 */
package de.seltatec.android.domain.book;

import io.realm.RealmList;
import io.realm.RealmObject;

public class BookCategory extends RealmObject {

    private String id = "0";
    private String title = "";
    private int order = 0;
    /**
     * Null for a top-level category; setParentCategory and setSubcategories never touch the other
     * side, so the parent link and the parent's subcategories list must be set separately to stay
     * consistent.
     */
    private BookCategory parentCategory;
    private RealmList<BookCategory> subcategories = new RealmList<>();

    public BookCategory() {
    }

    public String getId() {
        return id;
    }

    public int getOrder() {
        return order;
    }

    public BookCategory getParentCategory() {
        return parentCategory;
    }

    public RealmList<BookCategory> getSubcategories() {
        return subcategories;
    }

    public String getTitle() {
        return title;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setParentCategory(BookCategory parentCategory) {
        this.parentCategory = parentCategory;
    }

    public void setSubcategories(RealmList<BookCategory> subcategories) {
        this.subcategories = subcategories;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
