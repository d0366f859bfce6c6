package de.seltatec.android.news;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.AppComponent;
import de.seltatec.android.news.datasource.rss.NewsDataSourceRss;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * The news app component. Its tab sets the data source for the chosen language; the ids of the
 * articles the user has opened are kept in the preferences.
 */
public class AppComponentNews extends AppComponent {

    private NewsDataSourceRss newsDataSource;

    public AppComponentNews(SeltatecAndroidApplication application, JSONObject json) {
        super(application, json);
    }

    public NewsDataSourceRss getNewsDataSource() {
        return newsDataSource;
    }

    public void setNewsDataSource(NewsDataSourceRss newsDataSource) {
        this.newsDataSource = newsDataSource;
    }

    public void markArticleRead(String articleId) {
        String key = "news_read_articles_" + getId();
        Set<String> read = new HashSet<>(application.preferences.getStringSet(key, new HashSet<String>()));
        read.add(articleId);
        application.preferences.edit().putStringSet(key, read).apply();
    }
}
