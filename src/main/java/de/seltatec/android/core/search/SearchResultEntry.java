package de.seltatec.android.core.search;

public class SearchResultEntry {

    private String title;
    /**
     * For a hit on a page, the 1-based page number.
     */
    private String subtitle;
    private String bookId;
    private String imageUrl;
    /**
     * The object found, where there is one (a Product for product searches).
     */
    private Object data;

    public String getBookId() {
        return bookId;
    }

    public Object getData() {
        return data;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
