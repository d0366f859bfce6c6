/*
 * Realm-stored news article keyed by id, carrying a title, dates, image URLs, text, an optional
 * external link, a location and the channel it belongs to. Each field is a plain value read and
 * written through its own accessor. Only id and the validity window have defaults; the rest stays
 * null until set. The channel link points to a NewsChannel, whose newsArticles list is a separate
 * link.
 */
package de.seltatec.android.domain.news;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class NewsArticle extends RealmObject {

    /**
     * The empty default keeps the key non-null, but Realm keeps primary keys unique, so a second
     * article stored with the default "" would clash with the first.
     */
    @PrimaryKey
    private String id = "";
    private String title;
    /**
     * No default, so an article read before setPublicationDate has a null date;
     * NewsChannel.Sorting orders articles by this value.
     */
    private Date publicationDate;
    /**
     * Without dates of its own an article is valid from 1 ms after the epoch to the year 2200, the
     * values the migration gives existing rows; EventDetailActivity reads that validFrom as "no
     * event dates".
     */
    private Date validFrom = new Date(1);
    private Date validTo = new Date(7258118400000L);
    private String imageUrlBig;
    private String imageUrlSmall;
    private String longtext;
    private String externalUrl;
    private String locationName;
    private String locationStreet;
    private String locationZip;
    private String locationCity;
    /**
     * Latitude and longitude are strings, not numbers, so a reader has to parse them, and both are
     * null when never set.
     */
    private String locationLatitude;
    private String locationLongitude;
    /**
     * Setting the channel here does not add the article to that channel's newsArticles list; each
     * side is set on its own.
     */
    private NewsChannel newsChannel;

    public String getExternalUrl() {
        return externalUrl;
    }

    public String getId() {
        return id;
    }

    public String getImageUrlBig() {
        return imageUrlBig;
    }

    public String getImageUrlSmall() {
        return imageUrlSmall;
    }

    public String getLocationCity() {
        return locationCity;
    }

    public String getLocationLatitude() {
        return locationLatitude;
    }

    public String getLocationLongitude() {
        return locationLongitude;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getLocationStreet() {
        return locationStreet;
    }

    public String getLocationZip() {
        return locationZip;
    }

    public String getLongtext() {
        return longtext;
    }

    public NewsChannel getNewsChannel() {
        return newsChannel;
    }

    public Date getPublicationDate() {
        return publicationDate;
    }

    public String getTitle() {
        return title;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public void setExternalUrl(String externalUrl) {
        this.externalUrl = externalUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImageUrlBig(String imageUrlBig) {
        this.imageUrlBig = imageUrlBig;
    }

    public void setImageUrlSmall(String imageUrlSmall) {
        this.imageUrlSmall = imageUrlSmall;
    }

    public void setLocationCity(String locationCity) {
        this.locationCity = locationCity;
    }

    public void setLocationLatitude(String locationLatitude) {
        this.locationLatitude = locationLatitude;
    }

    public void setLocationLongitude(String locationLongitude) {
        this.locationLongitude = locationLongitude;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setLocationStreet(String locationStreet) {
        this.locationStreet = locationStreet;
    }

    public void setLocationZip(String locationZip) {
        this.locationZip = locationZip;
    }

    public void setLongtext(String longtext) {
        this.longtext = longtext;
    }

    public void setNewsChannel(NewsChannel newsChannel) {
        this.newsChannel = newsChannel;
    }

    public void setPublicationDate(Date publicationDate) {
        this.publicationDate = publicationDate;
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
}
