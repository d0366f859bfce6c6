/*
 * Lists book categories as rows, each with a title, a book count, a "more" label and a horizontal
 * strip of that category's books. onBindViewHolder queries Realm for the category's books, newest
 * validFrom first, and wraps them in a ShopItemsRecyclerViewAdapter created with a limit argument
 * of 10. That inner adapter is cached by category id, so a recycled row bound to the same category
 * gets the same adapter back. Row taps reach listener.onCategoryClick with the row position; book
 * taps reach onBookClick with the book id.
 */
package de.seltatec.android.view.shop;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookCategory;
import de.seltatec.android.view.common.layout.DefaultLinearLayoutManager;

import eu.toa.toaeurope.R;

import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.HashMap;
import java.util.Map;

public class ShopCategoryRecyclerViewAdapter extends RealmRecyclerViewAdapter<BookCategory, ShopCategoryRecyclerViewAdapter.CategoryViewHolder> {

    private Realm realm;
    private float coverAspectRatio;

    private ClickListener listener;

    /**
     * Inner book adapters keyed by category id. They are created on first bind and kept for the
     * life of this adapter.
     */
    private Map<String, ShopItemsRecyclerViewAdapter> itemAdapters = new HashMap<>();

    private Fragment fragment;

    /**
     * The whole row view is the click target. getAdapterPosition can return
     * RecyclerView.NO_POSITION (-1) while the row is being removed.
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public BookCategory category;
        public TextView title;
        public TextView subtitle;
        public TextView moreLabel;
        public RecyclerView itemList;

        public CategoryViewHolder(View v) {
            super(v);

            title = (TextView) v.findViewById(R.id.textview_shop_category_title);
            subtitle = (TextView) v.findViewById(R.id.textview_shop_category_subtitle);
            moreLabel = (TextView) v.findViewById(R.id.textview_shop_category_more);
            itemList = (RecyclerView) v.findViewById(R.id.recyclerview_shop_category_list);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onCategoryClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * Starts with no data and without automatic Realm updates. realm and fragment are used when
     * rows are created and bound.
     */
    protected ShopCategoryRecyclerViewAdapter(Fragment fragment, Realm realm) {
        super(null, false);
        this.fragment = fragment;
        this.realm = realm;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View rootView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.content_shop_category, parent, false);

        CategoryViewHolder holder = new CategoryViewHolder(rootView);

        // The strip's size does not depend on its contents, so RecyclerView can skip a relayout
        // when the inner adapter changes.
        holder.itemList.setHasFixedSize(true);
        holder.itemList.setHorizontalScrollBarEnabled(true);

        // Each row needs its own layout manager, because one LayoutManager instance cannot be
        // attached to two RecyclerViews.
        final LinearLayoutManager linearLayoutManager = new DefaultLinearLayoutManager(fragment.getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        holder.itemList.setLayoutManager(linearLayoutManager);

        return holder;
    }

    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, int position) {
        final BookCategory category = getData().get(position);
        // setting data over views
        holder.category = category;
        holder.title.setText(category.getTitle());

        // Matches books whose categories link holds this category's id. For example, 14 matches
        // give the subtitle "14 Bücher" and show the more label, since 14 > 10.
        RealmResults<Book> books = realm.where(Book.class)
                .equalTo("categories.id", category.getId())
                .sort("validFrom", Sort.DESCENDING)
                .findAll();

        holder.subtitle.setText(books.size() + " Bücher");
        holder.moreLabel.setVisibility(books.size() > 10 ? View.VISIBLE : View.GONE);

        // The query result from the first bind of a category is the one the cached adapter keeps;
        // later binds run the query only for the count and label.
        if (!itemAdapters.containsKey(category.getId())) {
            final ShopItemsRecyclerViewAdapter booksAdapter = new ShopItemsRecyclerViewAdapter(fragment, books, 10, false, coverAspectRatio, false);

            booksAdapter.setClickListener(new ShopItemsRecyclerViewAdapter.ClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                    if (listener != null) {
                        // position is relative to this category's booksAdapter, not to the outer
                        // category list.
                        listener.onBookClick(booksAdapter.getItem(position).getId());
                    }
                }
            });

            itemAdapters.put(category.getId(), booksAdapter);
        }

        // Set on every bind because a recycled row may still hold the adapter of the category it
        // showed before.
        holder.itemList.setAdapter(itemAdapters.get(category.getId()));
    }

    /**
     * Receiver for taps on category rows and on the books inside them.
     */
    public interface ClickListener {
        void onCategoryClick(View view, int position);
        void onBookClick(String id);
    }
}
