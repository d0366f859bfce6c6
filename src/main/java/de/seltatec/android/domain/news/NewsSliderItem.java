/*
 * Realm-stored item of a news slider, keyed by id and ordered by position. It carries texts, a
 * colour, two image URLs, the target it opens and a validity window, with its kind kept as the int
 * value of the nested SliderItemType enum. Setters store what they get without checks, so the
 * rules on colour and target fall to the code that reads them.
 */
package de.seltatec.android.domain.news;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class NewsSliderItem extends RealmObject {

    /**
     * Stored as the int value of SliderItemType.
     */
    private int sliderItemType = SliderItemType.DEFAULT.getValue();
    /**
     * As in NewsArticle, "" keeps the key non-null, but two items stored with it would clash on
     * the unique key.
     */
    @PrimaryKey
    private String id = "";
    /**
     * Slider order, ascending.
     */
    private int position;
    private String category;
    private String title = "";
    /**
     * A colour string Color.parseColor reads, e.g. "#336699".
     */
    private String color;
    private String imageUrl;
    private String imageBackgroundUrl;
    private String buttonTitle;
    /**
     * What the item opens: an http(s) URL or a book id.
     */
    private String objectId;
    /**
     * Same default window as NewsArticle's validFrom and validTo.
     */
    private Date validFrom = new Date(1);
    private Date validTo = new Date(7258118400000L);

    public String getButtonTitle() {
        return buttonTitle;
    }

    public String getCategory() {
        return category;
    }

    public String getColor() {
        return color;
    }

    public String getImageBackgroundUrl() {
        return imageBackgroundUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getObjectId() {
        return objectId;
    }

    public int getSliderItemType() {
        return sliderItemType;
    }

    public String getTitle() {
        return title;
    }

    public void setButtonTitle(String buttonTitle) {
        this.buttonTitle = buttonTitle;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot read, and this
     * setter does not check the value.
     */
    public void setColor(String color) {
        this.color = color;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageBackgroundUrl(String imageBackgroundUrl) {
        this.imageBackgroundUrl = imageBackgroundUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSliderItemType(int sliderItemType) {
        this.sliderItemType = sliderItemType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    public enum SliderItemType {
        /**
         * Opens its objectId, a web link or a book.
         */
        DEFAULT(0),
        /**
         * Opens the newsletter sign-up.
         */
        NEWSLETTER(1);

        private int value;

        SliderItemType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
