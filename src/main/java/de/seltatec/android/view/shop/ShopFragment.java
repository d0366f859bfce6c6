/*
 * Shows a Realm-backed grid of books in one of two modes, chosen from the component's JSON
 * parameters: a category shop with a row of subcategory chips, or a library of downloaded books.
 * loadItems builds the Realm queries (validity date, installation state, category and permission
 * filters) and, in category mode, pushes the results into the items and chips adapters. reloadData
 * also syncs the library provider, and update() reacts as an Observer to library-provider and
 * login notifications. An optional search panel drives an online or offline Search engine whose
 * listener callbacks redraw the result list and whose selections open books through MainActivity.
 */
package de.seltatec.android.view.shop;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.search.Search;
import de.seltatec.android.core.search.SearchListener;
import de.seltatec.android.core.search.SearchResultEntry;
import de.seltatec.android.core.search.SearchResultSection;
import de.seltatec.android.core.search.books.BookSearchOffline;
import de.seltatec.android.core.search.books.BookSearchOnline;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookCategory;
import de.seltatec.android.library.LibraryProvider;
import de.seltatec.android.model.User;
import de.seltatec.android.view.AppComponentFragment;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.common.layout.DefaultLinearLayoutManager;
import de.seltatec.android.view.common.layout.VarColumnGridLayoutManager;
import de.seltatec.android.view.reader.ReaderContainerActivity;

import eu.toa.toaeurope.R;

import io.realm.OrderedRealmCollection;
import io.realm.RealmQuery;
import io.realm.Sort;

import java.util.Date;
import java.util.Map;
import java.util.Observable;

import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class ShopFragment extends AppComponentFragment
        implements ShopCategoryRecyclerViewAdapter.ClickListener,
        SearchView.OnQueryTextListener,
        ShopItemsRecyclerViewAdapter.ClickListener,
        ShopChipsRecyclerViewAdapter.ClickListener,
        SearchListener,
        ShopSearchRecyclerViewAdapter.SearchResultSelectionListener {

    /**
     * The numeric value is only written into saved state by onSaveInstanceState; the mode itself
     * is derived again from the component parameters in every onCreateView.
     */
    public enum ShopFragmentViewType {
        SHOP_CATEGORY(0),
        LIBRARY_ALL(1);

        private int value;

        private ShopFragmentViewType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * onBookClick forwards to this listener only while one is set, and onDetach clears it.
     */
    public interface OnShopItemSelectedListener {
        void onItemSelected(String itemId);
    }

    /**
     * Set in onCreateView: a "PresentationType" of "library" gives LIBRARY_ALL, and any other
     * value or a missing key gives SHOP_CATEGORY.
     */
    private ShopFragmentViewType viewType;

    private boolean showChips = true; // category chips are toggled together with the item list

    private SearchView searchView;

    private RecyclerView chipsRecyclerView;
    private ShopChipsRecyclerViewAdapter chipsAdapter;

    private RecyclerView itemsRecyclerView;
    private ShopItemsRecyclerViewAdapter itemsAdapter;
    private TextView emptyTextView;

    private View searchTeaserSeparator;
    private View searchLayout;

    private LinearLayout searchResultsContainer;
    private LinearLayout searchEmptyContainer;

    private RecyclerView searchResultsRecyclerView;
    private ShopSearchRecyclerViewAdapter searchAdapter;

    private SwipeRefreshLayout swipeRefresh;

    private LibraryProvider libraryProvider;

    private OnShopItemSelectedListener itemSelectedListener;

    /**
     * Stays null unless "SearchEnabled" is true; the query-text and scroll listeners that use it
     * are only installed in that case.
     */
    private Search searchEngine = null;
    private String pendingQuery = null; // query to run on the next resume

    /**
     * These four flags are read again from the component parameters each time the view is created,
     * and each defaults to false.
     */
    private boolean hideUnauthorized = false;
    private boolean refreshOnLogin = false;
    private boolean searchEnabled = false;
    private boolean searchFallbackOnline = false;

    /**
     * Live Realm results, replaced on every loadItems call; the adapters are built from these
     * fields in onCreateView.
     */
    private OrderedRealmCollection<Book> items = null;
    private OrderedRealmCollection<BookCategory> categories = null;

    /**
     * Id of the chosen category; "0" is the root that loadItems and update() fall back to.
     */
    private String categoryId;

    /**
     * selectedCategory decides which books are listed, while displayCategory decides whose
     * children appear as chips.
     */
    private BookCategory selectedCategory;
    private BookCategory displayCategory;

    private int itemLimit = -1; // items limit (-1 = no limit)

    /**
     * A new fragment always starts at the root category "0".
     */
    public static ShopFragment newInstance(int appComponentId) {
        ShopFragment fragment = new ShopFragment();

        Bundle args = new Bundle();
        args.putInt("appComponentId", appComponentId);
        args.putString("selectedCategoryId", "0");
        fragment.setArguments(args);

        return fragment;
    }

    public ShopFragment() {
    }

    /**
     * The result adapter was given the engine itself, so each engine callback only needs a redraw.
     */
    @Override
    public void onResultsChanged() {
        searchAdapter.notifyDataSetChanged();
    }
    @Override
    public void onSearchStarted() {
        searchAdapter.notifyDataSetChanged();
    }
    @Override
    public void onCurrentTitleChanged() {
        searchAdapter.notifyDataSetChanged();
    }

    /**
     * No filter is added unless "HideUnauthorizedPublications" is set. With a logged-in user, each
     * permission key is ANDed as a separate contains condition, so a book matches only if its
     * allPermissions text contains every key followed by "|". For example, keys A and B require
     * both "A|" and "B|". Without a user, or for a user with no permissions, only books whose
     * allPermissions is exactly empty remain.
     */
    private void applyPermissionFilter(RealmQuery<Book> query) {
        if (hideUnauthorized) {
            final User user = application.loginProvider.getCurrentUser();
            if (user != null && user.getPermissions().size() > 0) {
                for (Map.Entry entry : user.getPermissions().entrySet()) {
                    query.and().contains("allPermissions", entry.getKey() + "|");
                }
            } else {
                query.and().equalTo("allPermissions", ""); // only public items
            }
        }
    }

    /**
     * The pull-to-refresh spinner is switched off here first, so it stops even in library mode,
     * where nothing else happens. In category mode the list is requeried and then synced: a full
     * syncAll if the provider has never synced, otherwise sync(false).
     */
    private void reloadData() {
        swipeRefresh.setRefreshing(false);

        if (viewType != ShopFragmentViewType.SHOP_CATEGORY) {
            return;
        }

        loadItems();

        if (!libraryProvider.isSynced()) {
            libraryProvider.syncAll();
        } else {
            libraryProvider.sync(false);
        }
    }

    /**
     * Stored rather than run at once; onResume submits it through the search view.
     */
    private void setPendingQuery(String query) {
        this.pendingQuery = query;
    }

    private void loadItems() {
        // Refreshing first makes the queries below see writes committed by other threads or
        // instances, for example by a sync.
        realm.refresh(); // force fresh data

        // Library mode lists books whose installation state is from DOWNLOADPENDING inclusive up
        // to DELETED exclusive and whose validFrom lies before now. The newest are listed first.
        if (viewType == ShopFragmentViewType.LIBRARY_ALL) {

            // filter: publications
            RealmQuery<Book> query = realm.where(Book.class)
                    .greaterThanOrEqualTo("installationState", Book.InstallationState.DOWNLOADPENDING.getValue()).and()
                        .lessThan("installationState", Book.InstallationState.DELETED.getValue()).and()
                    .lessThan("validFrom", new Date());

            // filter: permissions
            applyPermissionFilter(query);

            items = query.sort("validFrom", Sort.DESCENDING).findAll();

        } else {

            // get category
            selectedCategory = realm.where(BookCategory.class).equalTo("id", categoryId).findFirst();

            // An id with no stored category, for example one restored from saved state after a
            // catalogue change, is replaced by the root.
            if (selectedCategory == null) { // unknown category id: fall back to the root category
                categoryId = "0";
                selectedCategory = realm.where(BookCategory.class).equalTo("id", categoryId).findFirst();
            }

            // a leaf category is displayed under its parent category
            if (selectedCategory.getSubcategories().size() > 0 || selectedCategory.getParentCategory() == null) {
                displayCategory = selectedCategory;
            } else {
                displayCategory = selectedCategory.getParentCategory();
            }

            // subcategories
            categories = realm.where(BookCategory.class).equalTo("parentCategory.id", displayCategory.getId()).sort("order", Sort.ASCENDING).findAll();
            // items
            RealmQuery<Book> query = realm.where(Book.class)
                    .equalTo("categories.id", selectedCategory.getId())
                    .and().lessThan("validFrom", new Date());

            // filter: permissions
            applyPermissionFilter(query);

            items = query.sort("validFrom", Sort.DESCENDING).findAll();

            // update
            if (itemsAdapter != null) {
                itemsAdapter.updateData(items);
                chipsAdapter.updateCollection(categories, displayCategory, selectedCategory);
            }
        }
    }

    private void setSearchResultsVisible(boolean visible) {
        searchResultsContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The cancelled flag is not used. The empty message and the result list are toggled by whether
     * the engine's result holds any section.
     */
    @Override
    public void onSearchFinished(boolean cancelled) {
        if (searchEngine.getResult().getSections().size() > 0) {
            searchEmptyContainer.setVisibility(View.GONE);
            searchResultsRecyclerView.setVisibility(View.VISIBLE);
        } else {
            searchEmptyContainer.setVisibility(View.VISIBLE);
            searchResultsRecyclerView.setVisibility(View.GONE);
        }

        searchAdapter.notifyDataSetChanged();
    }

    /**
     * Entries of a BOOKS section open the book plainly: no reader mode, no page, not added to
     * recents and no search text. Entries of any other section open in PDF mode with the current
     * query passed on. With the offline engine the hit's position within its section is passed as
     * well. A null result stands for the section itself: it opens the first entry's book at page 1
     * with index 0.
     */
    @Override // SearchResultSelectionListener
    public void onSearchResultSelected(SearchResultSection section, SearchResultEntry result) {
        String searchText = null;
        Integer resultIndex = null;

        String bookId;
        FragmentActivity activity;
        ReaderContainerActivity.ReaderMode readerMode;
        String pageNumber;
        Boolean addToRecents;

        if (section.getType() == SearchResultSection.ResultSectionType.BOOKS) {
            bookId = result.getBookId();

            activity = getActivity();
            readerMode = null;
            pageNumber = null;
            addToRecents = false;
            searchText = null;
            resultIndex = null;
        } else {
            searchText = searchEngine.getQuery();
            // the offline search passes the position of the hit within its section
            resultIndex = (searchEngine.getClass() == BookSearchOffline.class) ? section.getEntries().indexOf(result) : null;

            if (result == null) {
                bookId = section.getEntries().get(0).getBookId();
                activity = getActivity();
                readerMode = ReaderContainerActivity.ReaderMode.PDF;
                pageNumber = "1";
                addToRecents = true;
                resultIndex = 0;
            } else {
                // The subtitle must parse as an integer; for example "12" opens page 12, while
                // non-numeric text throws NumberFormatException.
                Integer pageNum = Integer.parseInt(result.getSubtitle());
                bookId = result.getBookId();

                activity = getActivity();
                readerMode = ReaderContainerActivity.ReaderMode.PDF;
                pageNumber = Integer.toString(pageNum);
                addToRecents = true;
            }
        }

        ((MainActivity) getActivity()).openBook(bookId, activity, readerMode, pageNumber, addToRecents, searchText, resultIndex, true);
    }

    /**
     * Library-provider notifications always reload. Login notifications are handled only in
     * category mode: when unauthorized books are hidden and no user is logged in, the view resets
     * to the root, so it does not keep a category whose books the permission filter now hides. The
     * items are then requeried, followed by a forced sync if "RefreshOnLogin" is set.
     */
    @Override // update() (Observable)
    public void update(Observable observable, Object data) {

        if (observable == libraryProvider) {

            reloadData();

        } else if (viewType == ShopFragmentViewType.SHOP_CATEGORY) {

            if (observable == application.loginProvider) {
                // authentication

                if (hideUnauthorized && application.loginProvider.getCurrentUser() == null) {
                    categoryId = "0";
                }

                loadItems();

                if (refreshOnLogin) {
                    libraryProvider.sync(true);
                }

            }
        }
    }

    /**
     * The index-based category callback does nothing; category changes arrive through the chip
     * callback below.
     */
    @Override // CategoryRecyclerViewAdapter.ClickListener
    public void onCategoryClick(View view, int categoryIndex) { }

    /**
     * title is ignored. An id with no matching category falls back to "0" inside loadItems.
     */
    @Override // ShopChipsRecyclerViewAdapter.ClickListener
    public void onCategoryClick(String categoryEntryId, String title) {
        categoryId = categoryEntryId;
        loadItems();
    }

    @Override
    public void onBookClick(String bookId) {
        if (itemSelectedListener != null) {
            itemSelectedListener.onItemSelected(bookId);
        }
    }

    /**
     * Opens the tapped book through MainActivity without a reader mode or page, and without adding
     * it to recents.
     */
    @Override // OnItemClickListener
    public void onItemClick(View view, int position) {
        ((MainActivity) getActivity()).openBook(itemsAdapter.getItem(position).getId(), getActivity(), null, null, false, null, null, true);
    }

    /**
     * On first creation the category comes from the arguments set by newInstance; after the system
     * recreates the fragment, it comes from the key written by onSaveInstanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            if (getArguments() != null) {
                Bundle args = getArguments();
                categoryId = args.getString("selectedCategoryId");
            }
        } else {
            // System can restart the application if it is in background
            categoryId = savedInstanceState.getString("selectedCategoryId");
        }

        // Notifications
        if (application.loginProvider != null) {
            // Observable.addObserver ignores an observer that is already registered, so this
            // together with the registration in onResume leaves a single entry.
            application.loginProvider.addObserver(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The app component must be a LibraryProvider, otherwise this cast throws
        // ClassCastException.
        libraryProvider = (LibraryProvider)appComponent;

        JSONObject parameters = appComponent.getParameters();
        // Parameters are read before loadItems below, because the queries depend on viewType and
        // hideUnauthorized.
        this.viewType = parameters.optString("PresentationType", "shop").equals("library") ? ShopFragmentViewType.LIBRARY_ALL : ShopFragmentViewType.SHOP_CATEGORY;

        // JSONObject.optDouble returns NaN when the key is missing; the value is passed unchanged
        // to the items adapter as the cover ratio.
        double defaultCoverAspectRatio

                = parameters.optDouble("DefaultCoverAspectRatio");

        hideUnauthorized = parameters.optBoolean("HideUnauthorizedPublications", false);
        refreshOnLogin = parameters.optBoolean("RefreshOnLogin", false);

        searchEnabled = parameters.optBoolean("SearchEnabled", false);
        searchFallbackOnline = parameters.optBoolean("SearchFallbackOnline", false);

        View view = inflater.inflate(R.layout.fragment_shop, container, false);
        Context context = view.getContext();

        // initialize views

        emptyTextView = view.findViewById(R.id.textview_shop_empty);
        chipsRecyclerView = view.findViewById(R.id.recyclerview_shop_category_chips);
        itemsRecyclerView = view.findViewById(R.id.recyclerview_shop_list);

        // ---- books ----

        loadItems();

        // ---- filters ----

        if (viewType == ShopFragmentViewType.SHOP_CATEGORY) {
            // ---- show filter ----

            // use a linear layout manager
            chipsRecyclerView.setVisibility(View.VISIBLE);
            // The chips scroll horizontally in a single row.
            DefaultLinearLayoutManager chipsLayoutManager = new DefaultLinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            chipsRecyclerView.setLayoutManager(chipsLayoutManager);

            // create chips
            chipsAdapter = new ShopChipsRecyclerViewAdapter(this, categories);
            // Tells the chips which category is displayed and which is selected, as computed by
            // loadItems.
            chipsAdapter.setCategoryFilter(displayCategory, selectedCategory);
            chipsRecyclerView.setAdapter(chipsAdapter);
            chipsAdapter.setClickListener(this);
        } else {
            // ---- hide filter ----

            chipsRecyclerView.setVisibility(View.GONE);
            // With showChips false, the empty-state observer never brings the hidden chip row back
            // in library mode.
            showChips = false;
        }

        // ---- items ----

        int minItemWidth =
                (int) this.getResources().getDimension(R.dimen.library_item_min_width); // minimum item width
        int margin =
                (int) this.getResources().getDimension(R.dimen.default_margin_content);

        // adjust recycler view margins
        LinearLayout.LayoutParams myParams = (LinearLayout.LayoutParams)itemsRecyclerView.getLayoutParams();
        // The list gets content margins on the left, top and right, and none at the bottom.
        myParams.setMargins(margin, margin, margin, 0);
        itemsRecyclerView.setLayoutParams(myParams);

        VarColumnGridLayoutManager layoutManager = new VarColumnGridLayoutManager(context, minItemWidth, 2);
        itemsRecyclerView.setLayoutManager(layoutManager);

        // set adapter data source
        itemsAdapter = new ShopItemsRecyclerViewAdapter(this, items, itemLimit, true, (float)defaultCoverAspectRatio, (viewType == ShopFragmentViewType.LIBRARY_ALL));

        // set click listener
        itemsRecyclerView.setAdapter(itemsAdapter);
        itemsAdapter.setClickListener(this);

        // show the empty text instead of the list when there are no items
        RecyclerView.AdapterDataObserver emptyObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (itemsAdapter == null || emptyTextView == null)
                    return;

                // getItemCount() here is the adapter's capped value, so with a limit set it never exceeds
                // maxItems. In category view the chips row hides together with the list.
                if (itemsAdapter.getItemCount() == 0) {
                    emptyTextView.setVisibility(View.VISIBLE);
                    itemsRecyclerView.setVisibility(View.GONE);

                    if (showChips)
                        chipsRecyclerView.setVisibility(View.GONE);
                } else {
                    emptyTextView.setVisibility(View.GONE);
                    itemsRecyclerView.setVisibility(View.VISIBLE);

                    if (showChips)
                        chipsRecyclerView.setVisibility(View.VISIBLE);
                }
            }
        };

        itemsAdapter.registerAdapterDataObserver(emptyObserver);
        // Registering does not fire the observer, so it is called once here to match the initial
        // data.
        emptyObserver.onChanged();

        // ------------------------------------------------------

        // refresh layout (pull to refresh)
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.layout_shop);
        swipeRefresh.setColorSchemeColors(getResources().getColor(R.color.primary));
        // A pull always forces a sync; the spinner is turned off only in reloadData, which runs on
        // resume and on library-provider notifications.
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        libraryProvider.sync(true);
                    }
                }
        );

        searchLayout = view.findViewById(R.id.layout_shop_search);

        searchEmptyContainer = (LinearLayout)view.findViewById(R.id.layout_shop_search_result_empty);

        searchView = (SearchView)view.findViewById(R.id.searchview_shop);
        searchTeaserSeparator = view.findViewById(R.id.view_shop_search_teaser_separator);
        searchResultsContainer = (LinearLayout)view.findViewById(R.id.layout_shop_search_result);

        if (searchEnabled) {
            // separator visibility depends on whether teaser image is visible

            MainActivity mainActivity = (MainActivity)getActivity();
            // The separator shows only when MainActivity has a visible teaser image.
            searchTeaserSeparator.setVisibility(mainActivity.teaserImage != null && mainActivity.teaserImage.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

            TextView emptyMessage = view.findViewById(R.id.textview_search_result_empty_message);
            Button onlineSearchButton = view.findViewById(R.id.button_search_result_empty_online);

            // The shop searches online, so no online fallback is offered; the library searches
            // downloaded content offline.
            if (viewType == ShopFragmentViewType.SHOP_CATEGORY) {
                searchEngine = new BookSearchOnline(getActivity()); // Shop
                emptyMessage.setText("Die Suche hat leider keine Treffer ergeben");
                onlineSearchButton.setVisibility(View.GONE); // button not needed since search is always online
            } else {
                searchEngine = new BookSearchOffline(getActivity()); // Library
                emptyMessage.setText("Die Suche in Ihrer Bibliothek hat leider keine Treffer ergeben");

                // The fallback hides the library results and selects the tab just before this
                // component; for example, a component at position 3 selects tab 2. If the current
                // fragment after switching is a ShopFragment, the query is handed to it as
                // pending, and that fragment submits it in onResume.
                if (searchFallbackOnline) {
                    // button action: switch to shop tab, search there
                    onlineSearchButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setSearchResultsVisible(false);

                            MainActivity shopActivity = (MainActivity) getActivity();

                            // the shop tab precedes this component
                            int index = application.appComponents.indexOf(appComponent) - 1;

                            shopActivity.selectTab(index);

                            AppComponentFragment fragment = shopActivity.getCurrentFragment();
                            if (fragment != null && fragment instanceof ShopFragment) {
                                ((ShopFragment) fragment).setPendingQuery(searchEngine.getQuery());
                            }
                        }
                    });
                } else {
                    onlineSearchButton.setVisibility(View.GONE);
                }

            }

            searchEngine.setListener(this);

            chipsRecyclerView.setBackgroundColor(Color.TRANSPARENT);
            searchView.setOnQueryTextListener(this);
            searchView.setQueryHint(viewType == ShopFragmentViewType.SHOP_CATEGORY ? "Online in allen Ausgaben" : "In heruntergeladenen Katalogen");

            // ---- create search result adapter ----
            searchResultsRecyclerView = (RecyclerView)view.findViewById(R.id.recyclerview_shop_search_result);

            DefaultLinearLayoutManager searchLayoutManager = new DefaultLinearLayoutManager(context);
            searchResultsRecyclerView.setLayoutManager(searchLayoutManager);

            searchAdapter = new ShopSearchRecyclerViewAdapter(getActivity(), R.layout.search_result_header, R.layout.search_result_item, searchEngine);
            searchAdapter.setSelectionListener(ShopFragment.this);

            searchResultsRecyclerView.setAdapter(searchAdapter);

            final LinearLayoutManager resultsLayoutManager = new LinearLayoutManager(getActivity());
            // This manager replaces the one set above and is kept in a final local so the scroll
            // listener can query positions.
            searchResultsRecyclerView.setLayoutManager(resultsLayoutManager);

            // load further results when scrolled to the end
            searchResultsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    if(dy > 0) {
                        visibleItemCount   = resultsLayoutManager.getChildCount();
                        totalItemCount     = resultsLayoutManager.getItemCount();
                        firstVisibleItem   = resultsLayoutManager.findFirstVisibleItemPosition();

                        if (searchEngine.getSearching() == false && searchEngine.getHasMore()) {
                            if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                                if ((searchEngine instanceof BookSearchOffline) || WebUtils.isNetworkAvailable(getActivity()))
                                    searchEngine.doSearch();
                            }
                        }
                    }
                }
            });

        } else {
            searchLayout.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Scratch values written by the scroll listener on each downward scroll.
     */
    int firstVisibleItem, visibleItemCount, totalItemCount;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("viewType", viewType.getValue());
        // onCreate reads back only the category id; viewType is saved but not restored from here.
        outState.putString("selectedCategoryId", categoryId);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        itemSelectedListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (application.loginProvider != null) {
            // Paired with the registration in onResume, so login changes are not observed while
            // paused.
            application.loginProvider.deleteObserver(this);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // Any edit to the query text cancels a running search, whether or not the text is blank.
        if (searchEngine.getSearching()) { // was searching
            searchEngine.cancel();
        }

        // Clearing the field hides the results panel, but existing results are not discarded.
        if (StringUtils.isBlank(newText)) {
            setSearchResultsVisible(false);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        SeltatecAndroidApplication app = (SeltatecAndroidApplication)getActivity().getApplication();
        // Blank queries are ignored. The library searches offline without a check, while the shop
        // first needs checkConnection to pass.
        if (StringUtils.isNotBlank(query) && (viewType == ShopFragmentViewType.LIBRARY_ALL || app.checkConnection(getActivity()))) {
            setSearchResultsVisible(true);

            searchResultsRecyclerView.setVisibility(View.VISIBLE);
            searchEmptyContainer.setVisibility(View.GONE);

            // Clearing focus closes the keyboard so the results become visible.
            searchView.clearFocus();

            searchEngine.start(query, 3);
        }
        return true; // do not use default behavior
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered again on each resume, after removal in onPause.
        Observable loginProvider = application.loginProvider;
        if (loginProvider != null) {
            loginProvider.addObserver(this);
        }

        application.tracker.trackScreen(viewType == ShopFragmentViewType.LIBRARY_ALL ? "Meine Bibliothek" : "Regal", null);

        // Runs on every resume, so returning to the tab requeries and, in category mode, syncs.
        reloadData();

        if (pendingQuery != null) {
            String query = pendingQuery;
            // Cleared before setQuery, because submitting through setQuery calls onQueryTextSubmit
            // and the query must run only once.
            pendingQuery = null;
            searchView.setQuery(query, true); // simulate user search
        }
    }

}
