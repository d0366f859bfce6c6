/*
 * Shows a strip of category chips for filtering. When the parent category's id is not "0", the
 * strip starts with a back chip standing for the parent's parent. The parent itself comes next,
 * labelled "all" when its id is "0", followed by the items of the Realm collection. The chip whose
 * category id matches selectedCategory is drawn filled with white text. setCategoryFilter or
 * updateCollection must run before counting or binding, because getItemCount and getCategory read
 * parentCategory. The collection is created with automatic Realm updates on.
 */
package de.seltatec.android.view.shop;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.seltatec.android.domain.book.BookCategory;

import svg.SvgImage;
import svg.SvgLoader;

import eu.toa.toaeurope.R;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.io.IOException;

public class ShopChipsRecyclerViewAdapter extends RealmRecyclerViewAdapter<BookCategory, ShopChipsRecyclerViewAdapter.ChipViewHolder> {

    public interface ClickListener {
        void onCategoryClick(String id, String title);
    }

    class ChipViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public BookCategory category;
        public TextView title;
        public ImageView icon;

        public ChipViewHolder(View v) {
            super(v);

            title = (TextView) v.findViewById(R.id.textview_shop_category_chip_title);
            icon = (ImageView) v.findViewById(R.id.imageview_shop_category_chip_back);

            try {
                // If the asset cannot be read, the IOException is swallowed and the icon keeps no
                // drawable.
                SvgImage svg = SvgLoader.load(v.getContext().getAssets(), "icon_arrow_back.svg", -14540255, v.getContext().getResources().getColor(R.color.colorPrimary));
                icon.setImageDrawable(svg.toDrawable(v.getContext()));
            } catch (IOException e) {

            }

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reports the category stored on this holder by the last onBindViewHolder call.
            if (clickListener != null) {
                clickListener.onCategoryClick(category.getId(), category.getTitle());
            }
        }
    }

    private ClickListener clickListener = null;
    private BookCategory parentCategory;
    private BookCategory selectedCategory;

    private final Fragment fragment;

    public ShopChipsRecyclerViewAdapter(Fragment fragment, OrderedRealmCollection<BookCategory> categories) {
        super(categories, true);

        this.fragment = fragment;
    }

    /**
     * Maps a chip position to a category. With parent "0": 0 is the parent and n is item n-1.
     * Otherwise: 0 is the parent's parent, 1 is the parent (i becomes -1), and n≥2 is item n-2.
     * For example, position 3 gives i = 1.
     */
    public BookCategory getCategory(int position) {
        int i = position - 1;

        if (!parentCategory.getId().equals("0")) {
            i--;

            if (position == 0) {
                return parentCategory.getParentCategory();
            }
        }

        return i < 0 ? parentCategory : super.getItem(i);
    }

    @Override
    public ChipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View rootView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shop_category_chip_item, parent, false);

        return new ChipViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(final ChipViewHolder holder, int position) {
        final BookCategory category = getCategory(position);
        String title = category.getTitle();

        // setting data over views
        holder.category = category;

        // The back chip shows only the arrow icon; every other chip shows only its title.
        if (!parentCategory.getId().equals("0") && position == 0) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.title.setVisibility(View.GONE);
        } else {
            holder.icon.setVisibility(View.GONE);
            holder.title.setVisibility(View.VISIBLE);
        }

        // Only the root parent chip is relabelled; other chips keep the category's own title.
        if (category.getId().equals(parentCategory.getId()) && parentCategory.getId().equals("0"))
            title = holder.itemView.getResources().getString(R.string.lvb_library_categories_all);

        holder.title.setText(title);

        // Categories are compared by id, so a different Realm object for the same category still
        // counts as selected.
        if (category.getId().equals(selectedCategory.getId())) {
            holder.title.setBackgroundResource(R.drawable.shape_chip_drawable_selected);
            holder.title.setTextColor(Color.WHITE);
        } else {
            holder.title.setBackgroundResource(R.drawable.shape_chip_drawable);
            holder.title.setTextColor(holder.itemView.getResources().getColor(R.color.colorPrimary));
        }
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    public void setCategoryFilter(BookCategory parentCategory, BookCategory selectedCategory) {
        this.parentCategory = parentCategory;
        this.selectedCategory = selectedCategory;

        // A full refresh is needed because the parent can change the item count and the back chip,
        // not only the highlight.
        notifyDataSetChanged();
    }

    public void updateCollection(OrderedRealmCollection<BookCategory> collection, BookCategory parentCategory, BookCategory selectedCategory) {
        this.parentCategory = parentCategory;
        this.selectedCategory = selectedCategory;

        // The fields are set before updateData so the refresh it triggers counts and binds with
        // the new parent and selection.
        super.updateData(collection);
    }

    @Override
    public int getItemCount() {
        // Item count is collection size + 1 parent chip + 1 back chip when the parent is not "0".
        // For example, 5 children under a non-root parent give 7.
        return super.getItemCount() + 1 + (!parentCategory.getId().equals("0") ? 1 : 0);
    }
}
