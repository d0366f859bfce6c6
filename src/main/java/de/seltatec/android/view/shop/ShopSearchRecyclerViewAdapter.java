/*
 * Feeds a sectioned RecyclerView from a Search, re-reading search.getResult() in every count, bind
 * and click callback instead of keeping a copy. While the search runs, getSectionCount adds one
 * trailing placeholder section, and isPlaceholder marks any index past the result sections as that
 * placeholder; header binding, item binding and onClick each branch on it. Headers and items share
 * one ViewHolder class: the view type picks the inflated layout, and binding switches which of its
 * subviews are visible. Taps go from the ViewHolder to the listener set through
 * setSelectionListener, if one is set.
 */
package de.seltatec.android.view.shop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.sectionedrecyclerview.ItemCoord;
import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;

import de.seltatec.android.GlideApp;
import de.seltatec.android.core.search.Search;
import de.seltatec.android.core.search.SearchResultEntry;
import de.seltatec.android.core.search.SearchResultSection;

import eu.toa.toaeurope.R;

import org.apache.commons.lang3.StringUtils;

/**
 * Book search results, read live from search.getResult(): one header per section (the BOOKS
 * section, then one PDF section per book with its text hits). While the search runs, one extra
 * section stands for the progress header and names the book being searched.
 */
public class ShopSearchRecyclerViewAdapter extends SectionedRecyclerViewAdapter<ShopSearchRecyclerViewAdapter.ViewHolder> {

    /**
     * Called only from ViewHolder.onClick, with the result section at the tapped position.
     */
    public interface SearchResultSelectionListener {
        /**
         * entry is null when the header of a PDF section was tapped: the whole book is meant.
         */
        void onSearchResultSelected(SearchResultSection section, SearchResultEntry entry);
    }

    private final Context context;
    private final int headerLayoutResId;
    private final int itemLayoutResId;
    /**
     * Nothing from it is cached here; every callback asks it for the current result and searching
     * state.
     */
    private final Search search;
    /**
     * May stay null; taps are then ignored.
     */
    private SearchResultSelectionListener selectionListener;

    public ShopSearchRecyclerViewAdapter(Context context, int headerLayoutResId, int itemLayoutResId, Search search) {
        this.context = context;
        this.headerLayoutResId = headerLayoutResId;
        this.itemLayoutResId = itemLayoutResId;
        this.search = search;
    }

    public void setSelectionListener(SearchResultSelectionListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Example: with 3 result sections and a running search there are 4 sections, and only index 3
     * is the placeholder.
     */
    private boolean isPlaceholder(int section) {
        return section >= search.getResult().getSections().size();
    }

    /**
     * Blank means null, empty or whitespace only; the text is set even when the view is hidden.
     */
    private static void setTextOrHide(TextView view, String text) {
        view.setVisibility(StringUtils.isNotBlank(text) ? View.VISIBLE : View.GONE);
        view.setText(text);
    }

    @Override
    public int getSectionCount() {
        // Example: 2 result sections while searching gives 3; once getSearching() turns false the
        // count falls back to 2.
        return search.getResult().getSections().size() + (search.getSearching() ? 1 : 0);
    }

    /**
     * The placeholder counts one invisible item, because sections without items show no header.
     */
    @Override
    public int getItemCount(int section) {
        return isPlaceholder(section) ? 1 : search.getResult().getSections().get(section).getEntries().size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Everything that is not a header, items included, gets the item layout.
        int layoutResId = viewType == VIEW_TYPE_HEADER ? headerLayoutResId : itemLayoutResId;
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false));
    }

    @Override
    public void onBindHeaderViewHolder(ViewHolder holder, int section, boolean expanded) {
        boolean placeholder = isPlaceholder(section);
        // Header holders are recycled between placeholder and normal sections, so both
        // visibilities are set on every bind.
        holder.headerDefaultLayout.setVisibility(placeholder ? View.GONE : View.VISIBLE);
        holder.headerProgressLayout.setVisibility(placeholder ? View.VISIBLE : View.GONE);
        if (placeholder) {
            setTextOrHide(holder.progressMessageText, search.getCurrentTitle());
        } else {
            SearchResultSection resultSection = search.getResult().getSections().get(section);
            setTextOrHide(holder.titleText, resultSection.getTitle());
            setTextOrHide(holder.subtitleText, resultSection.getBookTitle());
        }
    }

    @Override
    public void onBindFooterViewHolder(ViewHolder holder, int section) {
        // footers are not shown (shouldShowFooters stays false)
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int section, int relativePosition, int absolutePosition) {
        // Reset on every bind, since a recycled holder may have been hidden as the placeholder's
        // item before.
        holder.itemView.setVisibility(isPlaceholder(section) ? View.GONE : View.VISIBLE);
        if (isPlaceholder(section)) {
            return;
        }
        SearchResultEntry entry = search.getResult().getSections().get(section).getEntries().get(relativePosition);
        // When the URL is blank Glide is not asked, so the view may keep an earlier drawable, but
        // it stays hidden.
        holder.imageView.setVisibility(StringUtils.isNotBlank(entry.getImageUrl()) ? View.VISIBLE : View.GONE);
        if (StringUtils.isNotBlank(entry.getImageUrl())) {
            GlideApp.with(context).load(entry.getImageUrl()).into(holder.imageView);
        }
        setTextOrHide(holder.titleText, entry.getTitle());
        setTextOrHide(holder.subtitleText, entry.getSubtitle());
    }

    /**
     * One class holds the views of both header and item layouts; findViewById leaves a field null
     * when its id is absent from the inflated layout.
     */
    public class ViewHolder extends SectionedViewHolder implements View.OnClickListener {
        View headerDefaultLayout;
        View headerProgressLayout;
        TextView progressMessageText;
        TextView titleText;
        TextView subtitleText;
        ImageView imageView;

        public ViewHolder(View itemView) {
            super(itemView);
            // The holder listens to its own root view, so a tap anywhere on a header or item
            // reaches onClick.
            itemView.setOnClickListener(this);
            headerDefaultLayout = itemView.findViewById(R.id.layout_search_result_header_default);
            headerProgressLayout = itemView.findViewById(R.id.layout_search_result_header_progress);
            progressMessageText = (TextView) itemView.findViewById(R.id.textview_search_result_progress_message);
            titleText = (TextView) itemView.findViewById(R.id.textview_search_result_title);
            subtitleText = (TextView) itemView.findViewById(R.id.textview_search_result_subtitle);
            imageView = (ImageView) itemView.findViewById(R.id.imageview_search_result_image);
        }

        /**
         * Item taps report their entry; header taps report the whole section, except for the
         * BOOKS section, whose entries are separate books. The placeholder ignores taps.
         */
        @Override
        public void onClick(View v) {
            // Read at tap time, so it reflects where the holder is bound now.
            ItemCoord position = getRelativePosition();
            if (selectionListener == null || isPlaceholder(position.section())) {
                return;
            }
            SearchResultSection section = search.getResult().getSections().get(position.section());
            if (!isHeader()) {
                selectionListener.onSearchResultSelected(section, section.getEntries().get(position.relativePos()));
            } else if (section.getType() != SearchResultSection.ResultSectionType.BOOKS && section.getEntries().size() > 0) {
                selectionListener.onSearchResultSelected(section, null);
            }
        }
    }
}
