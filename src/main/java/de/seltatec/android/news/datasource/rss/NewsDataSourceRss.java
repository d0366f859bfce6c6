package de.seltatec.android.news.datasource.rss;

import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Xml;

import de.seltatec.android.core.config.Configuration;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.domain.news.NewsChannel;

import io.realm.Realm;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * The news channels of one language, each filled from an RSS 2.0 feed. The language config (one
 * entry of the news component's "NewsLanguages") lists them:
 *
 * {"Language": "DE", "NewsSliderUrl": "..", "RefreshIntervalMinutes": 15,
 *  "NewsFeeds": [{"Id": "news_de", "Title": "Aktuelles", "Url": "http://../news/news_de.rss",
 *                 "ChannelType": "NEWS", "Sorting": "DESCENDING", "DashboardItems": 6}]}
 *
 * ChannelType is a NewsChannel.ChannelType name (NEWS if not given); Sorting is ASCENDING or
 * DESCENDING (events ascending if not given). An <item> of a feed gives an article: guid (its id),
 * title, link, description (the long text), pubDate, enclosure url (the image, may be relative to
 * the feed), and, for events, validFrom and validTo (dates as pubDate: RFC 822), locationName,
 * locationStreet, locationZip, locationCity, locationLatitude and locationLongitude.
 */
public class NewsDataSourceRss {

    private final JSONObject languageConfig;
    private final Configuration configuration;
    private final SharedPreferences preferences;
    private final List<NewsChannel> channels = new ArrayList<>();

    public NewsDataSourceRss(JSONObject languageConfig, Configuration configuration, SharedPreferences preferences) throws JSONException {
        this.languageConfig = languageConfig;
        this.configuration = configuration;
        this.preferences = preferences;
        JSONArray feeds = languageConfig.getJSONArray("NewsFeeds");
        for (int i = 0; i < feeds.length(); i++) {
            JSONObject feed = feeds.getJSONObject(i);
            NewsChannel channel = new NewsChannel();
            channel.setId(feed.getString("Id"));
            channel.setTitle(feed.optString("Title"));
            NewsChannel.ChannelType type = NewsChannel.ChannelType.valueOf(feed.optString("ChannelType", "NEWS"));
            channel.setChannelType(type.getValue());
            channel.setSorting(NewsChannel.Sorting.valueOf(feed.optString("Sorting", type == NewsChannel.ChannelType.EVENTS ? "ASCENDING" : "DESCENDING")).getValue());
            channel.setNumberOfDashboardItems(feed.optInt("DashboardItems", channel.getNumberOfDashboardItems()));
            channels.add(channel);
        }
    }

    /** The channels in configured order; their stored articles are found by channel id. */
    public List<NewsChannel> getChannels() {
        return channels;
    }

    /**
     * Replaces each channel's stored articles by those of its feed; a feed that cannot be read is
     * logged and keeps its articles. Without force nothing is loaded within "RefreshIntervalMinutes"
     * (15 if not given) of the last refresh. Blocks, so it must run off the main thread; ends the
     * configuration's syncing either way.
     */
    public void refresh(boolean force) throws JSONException {
        String lastRefreshKey = "news_last_refresh_" + languageConfig.optString("Language");
        long now = System.currentTimeMillis();
        try {
            if (!force && now - preferences.getLong(lastRefreshKey, 0) < languageConfig.optInt("RefreshIntervalMinutes", 15) * DateUtils.MINUTE_IN_MILLIS) {
                return;
            }
            JSONArray feeds = languageConfig.getJSONArray("NewsFeeds");
            try (Realm realm = Realm.getDefaultInstance()) {
                for (int i = 0; i < channels.size(); i++) {
                    NewsChannel channel = channels.get(i);
                    List<NewsArticle> articles;
                    try {
                        articles = read(feeds.getJSONObject(i).getString("Url"));
                    } catch (Exception e) {
                        Log.e("NewsDataSourceRss", "could not read the feed of channel " + channel.getId(), e);
                        continue;
                    }
                    realm.executeTransaction(r -> {
                        for (NewsArticle old : r.where(NewsArticle.class).equalTo("newsChannel.id", channel.getId()).findAll()) {
                            old.deleteFromRealm();
                        }
                        NewsChannel stored = r.copyToRealmOrUpdate(channel);
                        for (NewsArticle article : articles) {
                            article.setNewsChannel(stored);
                            stored.getNewsArticles().add(r.copyToRealmOrUpdate(article));
                        }
                    });
                }
            }
            preferences.edit().putLong(lastRefreshKey, now).apply();
        } finally {
            configuration.setSyncing(false);
        }
    }

    private static List<NewsArticle> read(String url) throws Exception {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        List<NewsArticle> articles = new ArrayList<>();
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(response.body().byteStream(), null);
            Map<String, String> item = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG && name.equals("item")) {
                    item = new HashMap<>();
                } else if (event == XmlPullParser.START_TAG && item != null) {
                    item.put(name, name.equals("enclosure") ? parser.getAttributeValue(null, "url") : parser.nextText().trim());
                } else if (event == XmlPullParser.END_TAG && name.equals("item")) {
                    NewsArticle article = new NewsArticle();
                    article.setId(item.get("guid"));
                    article.setTitle(item.get("title"));
                    article.setExternalUrl(item.get("link"));
                    article.setLongtext(item.get("description"));
                    article.setPublicationDate(rfc822.parse(item.get("pubDate")));
                    String image = item.get("enclosure") != null ? new URL(new URL(url), item.get("enclosure")).toString() : null;
                    article.setImageUrlBig(image);
                    article.setImageUrlSmall(image);
                    if (item.get("validFrom") != null) {
                        article.setValidFrom(rfc822.parse(item.get("validFrom")));
                    }
                    if (item.get("validTo") != null) {
                        article.setValidTo(rfc822.parse(item.get("validTo")));
                    }
                    article.setLocationName(item.get("locationName"));
                    article.setLocationStreet(item.get("locationStreet"));
                    article.setLocationZip(item.get("locationZip"));
                    article.setLocationCity(item.get("locationCity"));
                    article.setLocationLatitude(item.get("locationLatitude"));
                    article.setLocationLongitude(item.get("locationLongitude"));
                    articles.add(article);
                    item = null;
                }
            }
        }
        return articles;
    }
}
