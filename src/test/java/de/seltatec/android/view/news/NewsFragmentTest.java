/*
 * Robolectric tests of the news tab in MainActivity, run against TestBackend. Each test starts the
 * backend, builds MainActivity, lets the backend settle, and then turns the visible news list into
 * strings to compare with expected lists. Helpers find a row by its string, bring a slider item
 * into view, pop the next started intent, count open alert dialogs, and simulate a
 * pull-to-refresh. Between steps, Realm is edited directly to empty or change the stored data so
 * the tests can show what the tab reads from storage and what it fetches.
 */
package de.seltatec.android.view.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.domain.news.NewsSliderItem;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.books.BookDetailActivity;
import de.seltatec.android.view.common.AlertDialogFragment;
import de.seltatec.android.view.events.EventDetailActivity;

import eu.toa.toaeurope.R;
import eu.toa.toaeurope.TestBackend;

import io.realm.Realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The news tab on the stub server's feeds: news_de.rss (5 current articles, one expired, one not yet
 * valid), events_de.rss (5 coming events, one past), slider_de.xml (a book, the newsletter, an expired
 * web link); both channels show 4 on the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class NewsFragmentTest {

    /**
     * Rows in the format rows() produces: each channel header ends in " +" because "show all" is
     * visible, followed by its first four articles in display order.
     */
    private static final List<String> DASHBOARD = Arrays.asList("# Aktuelles +", "Ersatzteile online bestellen",
            "Neues Schulungszentrum in München", "Preisliste 2025 für Händler", "Neue Akku-Bohrer im Sortiment",
            "# Veranstaltungen +", "Hausmesse Berlin", "Schulungswoche Hamburg", "Webinar-Reihe Akku-Technik", "Tag der offenen Tür");

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * The backend starts before the activity is built so the fragment's first loads reach it.
     * Settling comes after setup so the work started there has finished before any rows are read.
     */
    private void start() throws Exception {
        TestBackend.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestBackend.settle();
    }

    /** Channel headers as "# title", with " +" while "show all" shows; articles by their title. */
    private List<String> rows() {
        // Only rows that are currently laid out as children are read, so the result depends on the
        // screen size set in the class's Config qualifiers.
        List<String> rows = new ArrayList<>();
        RecyclerView list = activity.findViewById(R.id.recyclerview_news);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView header = row.findViewById(R.id.news_grid_category_title);
            // A row without a category title view is taken to be an article row. A header row gets
            // "# " plus its title, and " +" only while its show-all view is VISIBLE.
            rows.add(header == null ? ((TextView) row.findViewById(R.id.textview_news_grid_title)).getText().toString()
                    : "# " + header.getText() + (row.findViewById(R.id.textview_news_grid_category_showall).getVisibility() == View.VISIBLE ? " +" : ""));
        }
        return rows;
    }

    private View row(String text) {
        RecyclerView list = activity.findViewById(R.id.recyclerview_news);
        // An unknown text gives index -1, and getChildAt(-1) returns null, so a later performClick
        // on the result fails with a NullPointerException.
        return list.getChildAt(rows().indexOf(text));
    }

    private View sliderItem(int position) {
        RecyclerView slider = activity.findViewById(R.id.recyclerview_news_slider);
        // The slider is scrolled and the main looper idled so the holder is bound;
        // findViewHolderForAdapterPosition returns null for a position that is not laid out.
        slider.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return slider.findViewHolderForAdapterPosition(position).itemView;
    }

    private Intent next() {
        // Idling first runs the click work posted to the main looper. The call returns null when
        // nothing was started, which the slider test checks with assertNull.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private long dialogs() {
        shadowOf(Looper.getMainLooper()).idle();
        // Counts every AlertDialogFragment still held by the fragment manager. Dialogs are never
        // dismissed here, so the count grows with each one shown.
        return activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof AlertDialogFragment).count();
    }

    /** Pulled down, the layout shows its spinner and tells its listener (the fragment's). */
    private SwipeRefreshLayout pull() throws Exception {
        SwipeRefreshLayout layout = activity.findViewById(R.id.swipe_refresh_layout_home);
        // setRefreshing(true) only shows the spinner and does not notify the listener. The private
        // listener field is therefore read by reflection and called directly, the way a pull
        // gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        TestBackend.settle();
        return layout;
    }

    private static void clearArticles() {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Deletes every stored article, so any rows seen afterwards must come from a fresh
            // fetch.
            realm.executeTransaction(r -> r.delete(NewsArticle.class));
        }
    }

    @Test
    public void newsTabShowsCurrentArticlesCappedAndOpensThem() throws Exception {
        start();
        assertEquals(DASHBOARD, rows());
        RecyclerView slider = activity.findViewById(R.id.recyclerview_news_slider);
        // Two items, not three: the expired web link from the feed is left out of the slider.
        assertEquals(2, slider.getAdapter().getItemCount());
        assertEquals("Produktkatalog 2024", ((TextView) sliderItem(0).findViewById(R.id.textview_news_slider_item_title)).getText());
        assertEquals("Newsletter abonnieren", ((TextView) sliderItem(1).findViewById(R.id.textview_news_slider_item_title)).getText());

        row("Hausmesse Berlin").performClick();
        Intent event = next();
        assertEquals(EventDetailActivity.class.getName(), event.getComponent().getClassName());
        assertEquals("event-de-1", event.getStringExtra("eventId"));
        row("Ersatzteile online bestellen").performClick();
        // An article row opens an activity carrying its link in the URL_TO_LOAD extra.
        assertEquals("https://www.example.com/news/ersatzteile", next().getStringExtra("URL_TO_LOAD"));

        // "show all": only that channel, every current article, no slider
        row("# Aktuelles +").performClick();
        // Switching to "show all" reloads the list, so the backend must settle before the rows are
        // read.
        TestBackend.settle();
        assertEquals(Arrays.asList("# Aktuelles", "Ersatzteile online bestellen", "Neues Schulungszentrum in München",
                "Preisliste 2025 für Händler", "Neue Akku-Bohrer im Sortiment", "Der neue Produktkatalog 2024 ist da"), rows());
        assertEquals(View.GONE, activity.findViewById(R.id.recyclerview_news_slider).getVisibility());
    }

    @Test
    public void sliderItemsOpenNewsletterWebLinkOrAvailableBook() throws Exception {
        start();
        sliderItem(1).performClick();
        assertEquals("http://127.0.0.1:8765/newsletter.html", next().getStringExtra("URL_TO_LOAD"));

        // the expired web link is stored but not shown; chosen it opens in a browser
        NewsSliderItem webLink = Realm.getDefaultInstance().where(NewsSliderItem.class).equalTo("id", "slide-de-3").findFirst();
        ((NewsFragment) activity.getCurrentFragment()).onSliderItemSelected(webLink);
        // The item is passed straight to the fragment's selection handler, since it has no slider
        // view to click.
        Intent browser = next();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/advent", browser.getDataString());

        // object "Katalog2024": the book of the catalogue synced at start, lower-cased; deleted, expired, missing -> unavailable
        sliderItem(0).performClick();
        // The first slide's book exists and is available, so the book detail opens and no dialog
        // appears.
        Intent book = next();
        assertEquals(BookDetailActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("katalog2024", book.getStringExtra("bookId"));
        assertEquals(0, dialogs());
        long shown = 0;
        // The three cases run in order on the same stored book. null stands for deleting the row,
        // and it comes last because the earlier cases need the row to exist.
        for (Book.InstallationState state : new Book.InstallationState[]{Book.InstallationState.DELETED, Book.InstallationState.EXPIRED, null}) {
            try (Realm realm = Realm.getDefaultInstance()) {
                realm.executeTransaction(r -> {
                    Book stored = r.where(Book.class).equalTo("id", "katalog2024").findFirst();
                    if (state == null) {
                        stored.deleteFromRealm();
                    } else {
                        stored.setInstallationState(state.getValue());
                    }
                });
            }
            sliderItem(0).performClick();
            // ++shown means each unavailable case adds exactly one dialog on top of those still
            // open from earlier cases.
            assertEquals(++shown, dialogs());
            // No activity may start when the book is unavailable.
            assertNull(next());
        }
    }

    @Test
    public void resumeKeepsStoredNewsWithinIntervalPullForcesOfflineShowsStored() throws Exception {
        start();
        clearArticles();
        // A pause and resume within the refresh interval must not refetch, so the list stays empty
        // after the articles were cleared.
        controller.pause().resume();
        TestBackend.settle();
        assertEquals(new ArrayList<String>(), rows());
        // A pull forces a fetch even within the interval and must stop the spinner once it has
        // loaded.
        SwipeRefreshLayout layout = pull();
        assertEquals(DASHBOARD, rows());
        assertFalse(layout.isRefreshing());

        // With no active network, a new activity has to show the stored articles, and a pull must
        // still stop the spinner and leave the rows unchanged.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestBackend.settle();
        assertEquals(DASHBOARD, rows());
        assertFalse(pull().isRefreshing());
        assertEquals(DASHBOARD, rows());
    }

    @Test
    public void languageBlockFollowsAppLanguageFirstAsFallback() throws Exception {
        TestBackend.start();
        SeltatecAndroidApplication application = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
        // The language is set in the application's configuration before the activity is built.
        // start() calls TestBackend.start() again, which the test expects to be harmless.
        application.configuration.get().put("Language", "EN");
        start();
        // The English block gives a single news channel with one article and no events header.
        assertEquals(Arrays.asList("# News", "The new product catalogue 2024 is out"), rows());
        // the second slide has neither image nor colour
        assertEquals("Spring fair", ((TextView) sliderItem(1).findViewById(R.id.textview_news_slider_item_title)).getText());

        // For a language with no block of its own, the tab falls back to the first block, so the
        // German dashboard shows.
        application.configuration.get().put("Language", "FR");
        start();
        assertEquals(DASHBOARD, rows());
    }
}
