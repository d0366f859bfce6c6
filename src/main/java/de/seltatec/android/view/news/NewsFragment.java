/*
 * Shows one app component's news channels and their current articles in a grid, which can be
 * headed by a slider, and refreshes that content. setupNewsList picks the language entry from the
 * component's NewsLanguages parameters, installs an RSS data source and the slider URL template,
 * and builds the adapter with a grid whose header rows span the full width. RefreshNewsTask
 * updates slider items and news in the background, then updateNewsList reads channels and articles
 * from Realm as detached copies and hands them to the adapter. categoryId narrows the grid to a
 * single channel and is kept across recreation through the saved state. A language change clears
 * stored slider items and articles and rebuilds the list.
 */
package de.seltatec.android.view.news;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.events.ApplicationLanguageChangedEvent;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.core.xml.NewsSliderParser;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.domain.news.NewsChannel;
import de.seltatec.android.domain.news.NewsSliderItem;
import de.seltatec.android.news.AppComponentNews;
import de.seltatec.android.news.datasource.rss.NewsDataSourceRss;
import de.seltatec.android.view.AppComponentFragment;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.common.layout.VarColumnGridLayoutManager;

import eu.toa.toaeurope.R;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import org.json.JSONArray;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

import de.greenrobot.event.EventBus;

public class NewsFragment extends AppComponentFragment implements NewsAdapter.NewsGridSelectionListener {

    private NewsAdapter newsAdapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Holds a Mustache template rather than a final URL; blank, including when NewsSliderEnabled
     * is off, means no slider items are fetched and the adapter's slider flag stays false.
     */
    private String newsSliderUrl;

    /**
     * Null means dashboard mode, where each channel is capped at its dashboard item count;
     * otherwise only the channel with this id is shown, with all of its valid articles.
     */
    private String categoryId = null;

    /**
     * Runs the slider and news refreshes one after the other off the main thread, each in its own
     * try block so a slider failure does not stop the news refresh; onPostExecute then rebuilds
     * the list on the main thread.
     */
    private class RefreshNewsTask extends AsyncTask<String, Void, Void> {

        private boolean forceRefresh;
        private SeltatecAndroidApplication application;

        private RefreshNewsTask(boolean forceRefresh, SeltatecAndroidApplication application) {
            this.forceRefresh = forceRefresh;
            this.application = application;
        }

        @Override
        protected Void doInBackground(String... params) {

            // Returning here still triggers onPostExecute, so stored articles are shown and the
            // swipe spinner is stopped even when offline.
            if (!WebUtils.isNetworkAvailable(getActivity())){
                return null;
            }

            try {
                application.configuration.setSyncing(true);
                if (StringUtils.isNotBlank(newsSliderUrl)) {
                    // defaultValue("") makes template variables other than timestamp render as
                    // empty text instead of failing the compile or execute step.
                    Template sliderUrlTemplate = Mustache.compiler().defaultValue("").compile(newsSliderUrl);
                    Map<String, Object> parameters = new HashMap<>();
                    parameters.put("timestamp", new Date().getTime());
                    // The field keeps the template, so every refresh requests a fresh timestamp.
                    String sliderUrl = sliderUrlTemplate.execute(parameters);
                    NewsSliderParser newsSliderParser = new NewsSliderParser();
                    newsSliderParser.parse(sliderUrl);
                }
            } catch (Exception e) {
                Log.d("SELTATEC", "could not refresh news slider items: " + e.getLocalizedMessage());
                e.printStackTrace();
            }

            // forceRefresh is true for swipe-to-refresh and language changes, false for the
            // refresh started in onResume.
            try {
                ((AppComponentNews) appComponent).getNewsDataSource().refresh(forceRefresh);
            } catch (Exception e) {
                Log.d("SELTATEC", "could not refresh news items: " + e.getLocalizedMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            updateNewsList();
        }
    }

    private void setupNewsList() {
        try {
            AppComponentNews appComponentNews = (AppComponentNews) appComponent;

            // The first entry is the default; only with more than one entry is the list searched
            // for one whose Language equals the configured language (default "DE"). Example:
            // entries EN then DE with language "DE" select the second; language "FR" keeps EN.
            String currentLocale = application.configuration.optString("Language", "DE");
            JSONArray languages = appComponent.getParameters().getJSONArray("NewsLanguages");
            JSONObject languageConfig = languages.optJSONObject(0);
            if (languages.length() > 1) {
                for (int i = 0; i < languages.length(); i++) {
                    JSONObject language = languages.optJSONObject(i);
                    if (language.optString("Language").equals(currentLocale)) {
                        languageConfig = language;
                        break;
                    }
                }
            }

            appComponentNews.setNewsDataSource(new NewsDataSourceRss(languageConfig, application.configuration, application.preferences));

            // check if the slider should be shown
            if (appComponent.getParameters().optBoolean("NewsSliderEnabled")) {
                newsSliderUrl = languageConfig.optString("NewsSliderUrl", "");
            } else {
                newsSliderUrl = "";
            }

        } catch (Exception e) {
            // A failure such as a missing NewsLanguages array is only logged; the adapter below is
            // still built, and newsSliderUrl keeps its earlier value.
            Log.e("SELTATEC", "could not instantiate news data source: " + Log.getStackTraceString(e));
        }

        // The adapter starts with no channels and is filled by updateNewsList; the last argument
        // is true only in dashboard mode with a non-blank slider URL.
        newsAdapter = new NewsAdapter(getActivity().getApplicationContext(), this.realm, new ArrayList<NewsChannel>(),
                R.layout.news_grid_header, R.layout.news_grid_item, categoryId == null && StringUtils.isNotBlank(newsSliderUrl));
        newsAdapter.setSelectionListener(this);
        recyclerView.setAdapter(newsAdapter);

        // getDimension returns pixels, truncated to int for the item width.
        final VarColumnGridLayoutManager layoutManager = new VarColumnGridLayoutManager(getContext(), (int) getResources().getDimension(R.dimen.news_item_width), 1);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header positions take every column of the row; all other items take one column.
                return newsAdapter.isHeader(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
    }

    private void openArticle(NewsArticle article) {
        ((AppComponentNews) appComponent).markArticleRead(article.getId());
        // The article is marked read before navigating; event channels open the event view, all
        // other channel types the news detail.
        if (article.getNewsChannel().getChannelType() == NewsChannel.ChannelType.EVENTS.getValue()) {
            ((MainActivity) getActivity()).openEvent(article.getId());
        } else {
            ((MainActivity) getActivity()).openNewsDetail(article.getId());
        }
    }

    private void fetchNews(boolean forceRefresh) {
        new RefreshNewsTask(forceRefresh, (SeltatecAndroidApplication) getActivity().getApplication()).execute();
    }

    private void updateNewsList() {

        // The data source's channel list sets the order and which channels exist; their content
        // comes from the Realm records read below.
        List<NewsChannel> channels = ((AppComponentNews) appComponent).getNewsDataSource().getChannels();

        List<NewsChannel> displayChannels = new ArrayList<>();

        // try-with-resources closes this Realm instance on exit, so everything kept is copied out
        // with copyFromRealm and stays usable afterwards.
        try (Realm localRealm = Realm.getDefaultInstance()) {
            for (NewsChannel channel : channels) {
                // Integer.MAX_VALUE means no cap in category mode. Example: a dashboard count of 3
                // with 10 valid articles adds 3 articles while setNumberOfArticles records 10.
                int numberOfArticles = Integer.MAX_VALUE;
                if (categoryId == null) {
                    numberOfArticles = channel.getNumberOfDashboardItems();
                }

                if (categoryId != null && !categoryId.equals(channel.getId())) {
                    continue;
                }

                NewsChannel c = localRealm.where(NewsChannel.class).equalTo("id", channel.getId()).findFirst();
                // Channels not yet stored in Realm are skipped.
                if (c == null) {
                    continue;
                }
                NewsChannel newsChannel = localRealm.copyFromRealm(c);
                displayChannels.add(newsChannel);
                // Clearing the detached copy leaves the stored channel untouched; the list is
                // rebuilt from the filtered query below.
                newsChannel.getNewsArticles().clear();

                // fetch articles
                List<NewsArticle> articles;
                // Events only need validTo in the future, so ones that have already started stay
                // listed; other articles must also have a validFrom that has passed.
                if (channel.getChannelType() == NewsChannel.ChannelType.EVENTS.getValue()) {
                    articles = localRealm.where(NewsArticle.class)
                            .equalTo("newsChannel.id", newsChannel.getId())
                            .greaterThanOrEqualTo("validTo", new Date())
                            .sort("publicationDate", channel.getSorting() == NewsChannel.Sorting.ASCENDING.getValue() ? Sort.ASCENDING : Sort.DESCENDING)
                            .findAll();
                } else {
                    articles = localRealm.where(NewsArticle.class)
                            .equalTo("newsChannel.id", newsChannel.getId())
                            .lessThanOrEqualTo("validFrom", new Date())
                            .greaterThanOrEqualTo("validTo", new Date())
                            .sort("publicationDate", channel.getSorting() == NewsChannel.Sorting.ASCENDING.getValue() ? Sort.ASCENDING : Sort.DESCENDING)
                            .findAll();
                }

                // The count is the total of valid articles, recorded before the dashboard cap is
                // applied.
                newsChannel.setNumberOfArticles(articles.size());
                for (int i = 0; i < Math.min(numberOfArticles, articles.size()); i++) {
                    newsChannel.getNewsArticles().add(localRealm.copyFromRealm(articles.get(i)));
                }
            }
        }
        newsAdapter.setChannels(displayChannels);
        // Stops the swipe spinner whether or not the refresh succeeded.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Stores the component id in the arguments under "appComponentId".
     */
    public static NewsFragment newInstance(int appComponentId) {
        NewsFragment fragment = new NewsFragment();
        Bundle args = new Bundle();
        args.putInt("appComponentId", appComponentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSliderItemSelected(NewsSliderItem sliderItem) {
        MainActivity mainActivity = ((MainActivity) getActivity());
        if (sliderItem.getSliderItemType() == NewsSliderItem.SliderItemType.NEWSLETTER.getValue()) {
            mainActivity.showNewsletter();
        } else if (StringUtils.isNotBlank(sliderItem.getObjectId()) &&
                (sliderItem.getObjectId().toLowerCase().startsWith("http://") ||
                        sliderItem.getObjectId().toLowerCase().startsWith("https://"))) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sliderItem.getObjectId()));
            startActivity(i);
        } else {
            Book book = realm.where(Book.class).equalTo("id", sliderItem.getObjectId().toLowerCase()).findFirst();

            // A missing, deleted or expired book shows an alert instead of opening.
            if (book == null ||
                    book.getInstallationState() == Book.InstallationState.DELETED.getValue() ||
                    book.getInstallationState() == Book.InstallationState.EXPIRED.getValue()) {
                mainActivity.showAlertDialog(getResources().getString(R.string.lvb_library_catalog_unavailable_title),
                        getResources().getString(R.string.lvb_library_catalog_unavailable_body), null, getResources().getString(R.string.lvb_library_catalog_unavailable_button_ok), null);
            } else {
                mainActivity.openBook(sliderItem.getObjectId().toLowerCase(), getActivity(), null, null, false, null, null, true);
            }
        }
    }

    /**
     * Has effect only when called before onCreateView builds the list; a value restored in
     * onCreate replaces it.
     */
    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            categoryId = savedInstanceState.getString("selectedNewsCategoryId");
        }

        // Paired with the unregister(this) call in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.home, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout_home);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.primary));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchNews(true);
            }
        });

        recyclerView = v.findViewById(R.id.recyclerview_news);

        // Setup must come first, since updateNewsList reads the data source and adapter it
        // creates.
        setupNewsList();
        updateNewsList();
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers events to this method by its onEvent name. Stored items are deleted only
     * when the language really changed, but the list is always rebuilt with the new language entry
     * and a forced fetch follows.
     */
    public void onEvent(ApplicationLanguageChangedEvent event) {
        if (event.isChanged()) {
            // reset the stored slider items and articles
            this.realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.delete(NewsSliderItem.class);
                    realm.delete(NewsArticle.class);
                }
            });
        }
        setupNewsList();
        updateNewsList();
        fetchNews(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        application.tracker.trackScreen("News", null);

        // Each resume starts a refresh that may reuse cached data because it is not forced.
        fetchNews(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate so the chosen channel survives recreation.
        outState.putString("selectedNewsCategoryId", categoryId);
    }

    @Override
    public void onArticleSelected(NewsArticle article) {
        openArticle(article);
    }

    /**
     * Opens the news view for this component narrowed to the tapped channel.
     */
    @Override
    public void onChannelSelected(NewsChannel channel) {
        ((MainActivity) getActivity()).showNews(appComponentId, channel.getId());
    }
}
