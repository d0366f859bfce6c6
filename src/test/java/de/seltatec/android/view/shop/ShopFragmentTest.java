/*
 * Robolectric tests of the shop tab in MainActivity against the stub backend: the category chips,
 * the book list, online search with paging and going to a passage, hiding unauthorized books, and
 * syncs on login or pull. setUp starts the backend before each test, and openShop builds the
 * activity, taps the second tab and settles before returning the fragment's view. The helpers turn
 * the screen into string lists: texts walks visible views, titles and chips read the book list and
 * the chip strip, and clickChip taps a chip by its title. The tall "h2000dp" screen lets the lists
 * lay out their rows as child views so the helpers can read them.
 */
package de.seltatec.android.view.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.BookCategory;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.books.BookDetailActivity;

import eu.toa.toaeurope.R;
import eu.toa.toaeurope.TestBackend;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The shop tab (component 2 of the settings asset) on the stub server's catalogue: root > Kataloge >
 * Werkzeug, Zubehör and root > Preislisten; profi2024 and preisliste2024 need permission "pro",
 * zubehoer2099 is valid from 2099 on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ShopFragmentTest {

    /**
     * Set in setUp for each test; activity is set only by openShop and is used to check started
     * activities.
     */
    private SeltatecAndroidApplication app;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The backend must be running before MainActivity is built, because opening the shop syncs
        // the catalogue.
        TestBackend.start();
        app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
    }

    private View openShop() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) activity.findViewById(R.id.layout_main_tabs)).getChildAt(1).performClick();
        TestBackend.settle();
        return activity.getCurrentFragment().getView();
    }

    /** The shown texts below view, in layout order. */
    static List<String> texts(View view, List<String> texts) {
        // A GONE or INVISIBLE view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // A TextView with empty text adds nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Depth-first recursion over the children, so texts come out in layout order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    static List<String> titles(View shop) {
        // Running the main looper's pending work first lets adapter updates and layout finish
        // before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = texts(shop.findViewById(R.id.recyclerview_shop_list), new ArrayList<>());
        titles.removeIf(text -> text.endsWith(" KB")); // the download sizes
        return titles;
    }

    /** Chip titles; "<" is the back chip, "*" marks the selected one. */
    static List<String> chips(View shop) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView chips = shop.findViewById(R.id.recyclerview_shop_category_chips);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < chips.getChildCount(); i++) {
            TextView title = chips.getChildAt(i).findViewById(R.id.textview_shop_category_chip_title);
            ImageView back = chips.getChildAt(i).findViewById(R.id.imageview_shop_category_chip_back);
            // A visible back icon reads as "<"; otherwise the title is used, with "*" when its
            // text colour is white, which marks the selected chip.
            result.add(back.getVisibility() == View.VISIBLE ? "<" : title.getText() + (title.getCurrentTextColor() == Color.WHITE ? "*" : ""));
        }
        return result;
    }

    static void clickChip(View shop, String title) {
        RecyclerView chips = shop.findViewById(R.id.recyclerview_shop_category_chips);
        for (int i = 0; i < chips.getChildCount(); i++) {
            // chips(shop) is called again on each pass, so the looper is idled before each
            // comparison; the "*" marker is ignored when matching.
            if (chips(shop).get(i).replace("*", "").equals(title)) {
                chips.getChildAt(i).performClick();
                return;
            }
        }
        // Fails with the chips actually shown, to make a wrong title easy to see.
        throw new AssertionError("no chip " + title + " in " + chips(shop));
    }

    @Test
    public void shopSyncsCatalogueAndSearchesOnline() throws Exception {
        View shop = openShop();
        assertEquals(List.of("Alle*", "Kataloge", "Preislisten"), chips(shop));
        // newest first, without zubehoer2099 (valid from 2099)
        assertEquals(List.of("Werkzeugkatalog 2024", "Profi-Werkzeug 2024", "Händler-Preisliste 2024", "Produktkatalog 2024", "Montagehandbuch"), titles(shop));

        SearchView search = shop.findViewById(R.id.searchview_shop);
        // Submitting the query (true) starts the online search.
        search.setQuery("Bohrer", true);
        TestBackend.settle();
        RecyclerView results = shop.findViewById(R.id.recyclerview_shop_search_result);
        List<String> found = texts(results, new ArrayList<>());
        found.removeIf(text -> text.contains("Bohrer")); // the passages' extracts
        // Results come in two groups: "Neueste Ausgaben", followed by title and date pairs, and
        // "Inhalte", followed by each book's title and its page numbers.
        assertEquals(List.of("Neueste Ausgaben", "Händler-Preisliste 2024", "01. March 2024", "Produktkatalog 2024", "15. January 2024",
                "Inhalte", "Händler-Preisliste 2024", "1", "2", "Produktkatalog 2024", "2", "3", "3"), found);

        View passage = null;
        for (int i = 0; i < results.getChildCount(); i++) {
            TextView page = results.getChildAt(i).findViewById(R.id.textview_search_result_subtitle);
            if (page != null && page.getText().toString().equals("2")) {
                passage = results.getChildAt(i); // the last one: Produktkatalog's page 2
            }
        }
        // A passage click opens the book detail in reader mode, with the page as initialTarget.
        passage.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("katalog2024", intent.getStringExtra("bookId"));
        assertTrue(intent.getBooleanExtra("openReader", false));
        assertEquals("2", intent.getStringExtra("initialTarget"));

        // Clearing the query hides the result layout at once.
        search.setQuery("", false);
        assertEquals(View.GONE, shop.findViewById(R.id.layout_shop_search_result).getVisibility());
    }

    @Test
    public void chipsFollowTheCategoryTree() throws Exception {
        View shop = openShop();
        clickChip(shop, "Kataloge");
        // Choosing a category with children shows a back chip, the category marked selected, then
        // its children.
        assertEquals(List.of("<", "Kataloge*", "Werkzeug", "Zubehör"), chips(shop));
        assertEquals(List.of("Werkzeugkatalog 2024", "Produktkatalog 2024", "Montagehandbuch"), titles(shop));

        clickChip(shop, "Werkzeug"); // a leaf is shown among its siblings
        assertEquals(List.of("<", "Kataloge", "Werkzeug*", "Zubehör"), chips(shop));
        assertEquals(List.of("Werkzeugkatalog 2024", "Profi-Werkzeug 2024"), titles(shop));

        clickChip(shop, "<");
        assertEquals(List.of("Alle*", "Kataloge", "Preislisten"), chips(shop));
        clickChip(shop, "Preislisten");
        assertEquals(List.of("Alle", "Kataloge", "Preislisten*"), chips(shop));
        assertEquals(List.of("Händler-Preisliste 2024"), titles(shop));

        clickChip(shop, "Kataloge");
        clickChip(shop, "Zubehör"); // its only book is not valid yet
        shadowOf(Looper.getMainLooper()).idle();
        // An empty category shows the empty note and hides both the list and the chip strip.
        assertEquals(View.VISIBLE, shop.findViewById(R.id.textview_shop_empty).getVisibility());
        assertEquals(View.GONE, shop.findViewById(R.id.recyclerview_shop_list).getVisibility());
        assertEquals(View.GONE, shop.findViewById(R.id.recyclerview_shop_category_chips).getVisibility());
    }

    @Test
    public void unauthorizedBooksHideUntilLoginAndLoginOrPullSyncs() throws Exception {
        // Set before the shop opens, so books the user has no rights to are left out of the first
        // list.
        app.appComponents.get(1).getParameters().put("HideUnauthorizedPublications", true);
        View shop = openShop();
        assertEquals(List.of("Werkzeugkatalog 2024", "Produktkatalog 2024", "Montagehandbuch"), titles(shop));

        // A one-element array serves as a counter the lambda can change, since captured locals
        // must be effectively final.
        int[] syncs = {0};
        app.appComponents.get(1).addObserver((o, arg) -> syncs[0]++);
        // Logs in externally with the permission "pro" and reports the change, after which the
        // shop shows the books that need it.
        app.loginProvider.loginExternal("haendler", "haendler2024", "1", Map.of("pro", "1"));
        app.loginProvider.notifyLoginChanged();
        assertEquals(List.of("Profi-Werkzeug 2024", "Händler-Preisliste 2024"), titles(shop));
        TestBackend.settle();
        assertEquals(1, syncs[0]); // RefreshOnLogin

        SwipeRefreshLayout refresh = shop.findViewById(R.id.layout_shop);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        TestBackend.settle();
        assertEquals(2, syncs[0]);
        // The sync clears the refreshing flag once it finishes.
        assertFalse(refresh.isRefreshing());
    }

    @Test
    @Config(qualifiers = "h470dp")
    public void searchLoadsMorePagesOnScrollAndNothingOffline() throws Exception {
        View shop = openShop();
        SearchView search = shop.findViewById(R.id.searchview_shop);
        RecyclerView results = shop.findViewById(R.id.recyclerview_shop_search_result);
        ShopSearchRecyclerViewAdapter adapter = (ShopSearchRecyclerViewAdapter) results.getAdapter();
        search.setQuery("2024", true); // four books hold it, the server answers three a page
        TestBackend.settle();
        // Section 0 holds the book hits: three on the first page.
        assertEquals(3, adapter.getItemCount(0));
        // Scrolling well past the end loads the next page, which brings the fourth book.
        results.scrollBy(0, 5000);
        TestBackend.settle();
        assertEquals(4, adapter.getItemCount(0));
        results.scrollBy(0, 5000); // the server said there are no more
        TestBackend.settle();
        assertEquals(4, adapter.getItemCount(0));

        search.setQuery("", false);
        // Offline, a new search shows an alert and keeps the result layout hidden.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        search.setQuery("Bohrer", true);
        TestBackend.settle();
        assertEquals(View.GONE, shop.findViewById(R.id.layout_shop_search_result).getVisibility());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void categoryRowShowsItsBookCountAndNewestBooks() throws Exception {
        View shop = openShop();
        Realm realm = Realm.getDefaultInstance();
        // The row adapter is built and bound by hand on the "kataloge" category to check its
        // title, book count and the books in the row.
        ShopCategoryRecyclerViewAdapter adapter = new ShopCategoryRecyclerViewAdapter(activity.getCurrentFragment(), realm);
        adapter.updateData(realm.where(BookCategory.class).equalTo("id", "kataloge").findAll());
        ShopCategoryRecyclerViewAdapter.CategoryViewHolder row = adapter.onCreateViewHolder((ViewGroup) shop, 0);
        adapter.onBindViewHolder(row, 0);
        assertEquals("Kataloge", row.title.getText().toString());
        assertEquals("4 Bücher", row.subtitle.getText().toString());
        ShopItemsRecyclerViewAdapter books = (ShopItemsRecyclerViewAdapter) row.itemList.getAdapter();
        assertEquals(4, books.getItemCount());
        // The row includes zubehoer2099, which the shop list leaves out, and puts it first.
        assertEquals("zubehoer2099", books.getItem(0).getId());
    }
}
