package de.seltatec.android.core.search;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of search hits with a header: its title and, for the hits in one book, the book title.
 */
public class SearchResultSection {

    private ResultSectionType type;
    private String title;
    private String bookTitle;
    private final List<SearchResultEntry> entries = new ArrayList<>();

    public String getBookTitle() {
        return bookTitle;
    }

    public List<SearchResultEntry> getEntries() {
        return entries;
    }

    public String getTitle() {
        return title;
    }

    public ResultSectionType getType() {
        return type;
    }

    public void setBookTitle(String bookTitle) {
        this.bookTitle = bookTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(ResultSectionType type) {
        this.type = type;
    }

    public enum ResultSectionType {
        /**
         * One entry per book found.
         */
        BOOKS,
        /**
         * The hits inside one book's pages; an entry's subtitle is the 1-based page number.
         */
        PDF,
        /**
         * Products; an entry's data is the Product.
         */
        PRODUCTS
    }
}
