/*
 * Keeps a product's stored fields in a Realm object with plain getters and setters. title and
 * articleNumber start as empty strings, while the other text fields start as null. relatedBooks is
 * marked @Ignore, so Realm does not persist it, and it exists only on the Java instance.
 */
package de.seltatec.android.domain.basket;

import de.seltatec.android.domain.book.Book;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;

import java.util.ArrayList;
import java.util.List;

/**
 * Persisted product model (schema versions 11 to 14). Also used unmanaged for search results.
 */
public class Product extends RealmObject {

    private String title = "";
    private String articleNumber = "";
    private String barcode;
    private String shortText;
    private String image;
    /**
     * price is a long, so it holds whole numbers only, and it is 0 until set.
     */
    private long price;
    private String longText;
    private String leaflet;
    private String datasheet;
    private String animation;
    private String externalUrl1;
    private String externalUrl2;
    /**
     * Not persisted: the catalogues a search found the product in, each opening at its page.
     */
    @Ignore
    private List<Book> relatedBooks = new ArrayList<>();

    public String getAnimation() {
        return animation;
    }

    public String getArticleNumber() {
        return articleNumber;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getDatasheet() {
        return datasheet;
    }

    public String getExternalUrl1() {
        return externalUrl1;
    }

    public String getImage() {
        return image;
    }

    public String getLeaflet() {
        return leaflet;
    }

    public String getLongText() {
        return longText;
    }

    public long getPrice() {
        return price;
    }

    /**
     * Returns the list itself, so callers fill it in place; what they add is not stored with the
     * product.
     */
    public List<Book> getRelatedBooks() {
        return relatedBooks;
    }

    public String getShortText() {
        return shortText;
    }

    public String getTitle() {
        return title;
    }

    /**
     * null is accepted here and replaces the empty-string default.
     */
    public void setArticleNumber(String articleNumber) {
        this.articleNumber = articleNumber;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLongText(String longText) {
        this.longText = longText;
    }

    /**
     * The value is stored as given, with no sign or range check.
     */
    public void setPrice(long price) {
        this.price = price;
    }

    public void setShortText(String shortText) {
        this.shortText = shortText;
    }

    /**
     * null is accepted here, so callers that show the title may see null instead of the
     * empty-string default.
     */
    public void setTitle(String title) {
        this.title = title;
    }
}
