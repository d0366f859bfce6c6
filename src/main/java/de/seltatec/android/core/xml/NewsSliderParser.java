package de.seltatec.android.core.xml;

import android.util.Xml;

import de.seltatec.android.domain.news.NewsSliderItem;

import io.realm.Realm;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;

/**
 * Loads the news slider feed and stores its items in place of the stored ones, in feed order:
 *
 * <slider>
 *   <item id="s1" type="DEFAULT" category="Neu" title="Katalog 2024" color="#005ea8"
 *         image="images/slide1.png" background="images/slide1_bg.jpg" button="Jetzt lesen"
 *         object="b1" validFrom="2024-01-01" validTo="2099-12-31"/>
 * </slider>
 *
 * type is DEFAULT (the item opens object, a web link or a book id) or NEWSLETTER; image URLs may
 * be relative to the feed's URL; without dates an item is always valid.
 */
public class NewsSliderParser {

    /** Blocks, so it must run off the main thread. */
    public void parse(String url) throws Exception {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        List<NewsSliderItem> items = new ArrayList<>();
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(response.body().byteStream(), null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                    NewsSliderItem item = new NewsSliderItem();
                    item.setId(parser.getAttributeValue(null, "id"));
                    String type = parser.getAttributeValue(null, "type");
                    item.setSliderItemType(NewsSliderItem.SliderItemType.valueOf(type != null ? type : "DEFAULT").getValue());
                    item.setPosition(items.size());
                    item.setCategory(parser.getAttributeValue(null, "category"));
                    String title = parser.getAttributeValue(null, "title");
                    item.setTitle(title != null ? title : "");
                    item.setColor(parser.getAttributeValue(null, "color"));
                    item.setImageUrl(resolve(url, parser.getAttributeValue(null, "image")));
                    item.setImageBackgroundUrl(resolve(url, parser.getAttributeValue(null, "background")));
                    item.setButtonTitle(parser.getAttributeValue(null, "button"));
                    item.setObjectId(parser.getAttributeValue(null, "object"));
                    if (parser.getAttributeValue(null, "validFrom") != null) {
                        item.setValidFrom(dateFormat.parse(parser.getAttributeValue(null, "validFrom")));
                    }
                    if (parser.getAttributeValue(null, "validTo") != null) {
                        item.setValidTo(dateFormat.parse(parser.getAttributeValue(null, "validTo")));
                    }
                    items.add(item);
                }
            }
        }
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                r.delete(NewsSliderItem.class);
                for (NewsSliderItem item : items) {
                    r.copyToRealmOrUpdate(item);
                }
            });
        }
    }

    private static String resolve(String baseUrl, String url) throws IOException {
        return url != null ? new URL(new URL(baseUrl), url).toString() : null;
    }
}
