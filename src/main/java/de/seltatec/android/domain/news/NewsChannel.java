/*
 * Realm-stored news channel keyed by id that owns a list of NewsArticle objects. Its kind and
 * article order are stored as plain ints taken from the nested ChannelType and Sorting enums, so
 * callers convert with getValue when writing and compare against it when reading. numberOfArticles
 * is kept out of the database and lives only on the Java object.
 */
package de.seltatec.android.domain.news;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

public class NewsChannel extends RealmObject {

    @PrimaryKey
    private String id = "";
    private String title = "";
    /**
     * Stored as the int value of ChannelType.
     */
    private int channelType = ChannelType.NEWS.getValue();
    /**
     * Stored as the int value of Sorting.
     */
    private Integer sorting = Sorting.DESCENDING.getValue();
    private int numberOfDashboardItems = 6;
    private boolean requiresGlobalSubscription;
    /**
     * Starts as an empty list, so getNewsArticles does not return null for a new channel; each
     * article's own newsChannel field is set apart from this list.
     */
    private RealmList<NewsArticle> newsArticles = new RealmList<>();
    /**
     * Not persisted: how many articles match the channel, set on detached copies for display.
     */
    @Ignore
    private int numberOfArticles;

    public int getChannelType() {
        return channelType;
    }

    public String getId() {
        return id;
    }

    public RealmList<NewsArticle> getNewsArticles() {
        return newsArticles;
    }

    public int getNumberOfArticles() {
        return numberOfArticles;
    }

    public int getNumberOfDashboardItems() {
        return numberOfDashboardItems;
    }

    /**
     * sorting is a boxed Integer, so a stored null would make this unboxing throw
     * NullPointerException; the default and setSorting always give a value.
     */
    public int getSorting() {
        return sorting;
    }

    public String getTitle() {
        return title;
    }

    public void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNumberOfArticles(int numberOfArticles) {
        this.numberOfArticles = numberOfArticles;
    }

    public void setNumberOfDashboardItems(int numberOfDashboardItems) {
        this.numberOfDashboardItems = numberOfDashboardItems;
    }

    public void setSorting(int sorting) {
        this.sorting = sorting;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * An int read back from channelType maps to a constant only by comparing it with getValue; a
     * value outside 0 to 5 matches none.
     */
    public enum ChannelType {
        NEWS(0),
        EVENTS(1),
        YOUTUBE(2),
        VIMEO(3),
        FACEBOOK(4),
        WEBINARS(5);

        private int value;

        ChannelType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Order of a channel's articles by publication date.
     */
    public enum Sorting {
        ASCENDING(0),
        DESCENDING(1);

        private int value;

        Sorting(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
