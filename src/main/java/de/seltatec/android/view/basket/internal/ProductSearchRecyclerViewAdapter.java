/*
 * Feeds the text search results into a sectioned RecyclerView. Sections and entries are read
 * straight from the shared Search on every count and bind, with no copy kept, so the owner
 * refreshes the list with notifyDataSetChanged. While a search runs, one extra section past the
 * real ones shows a progress header and a single blank item, and the header carries the search
 * message when there is one. Taps on an item inside a real section go to the selection listener
 * together with their section and entry.
 */
package de.seltatec.android.view.basket.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.seltatec.android.GlideApp;
import de.seltatec.android.core.search.Search;
import de.seltatec.android.core.search.SearchResultEntry;
import de.seltatec.android.core.search.SearchResultSection;

import eu.toa.toaeurope.R;

import com.afollestad.sectionedrecyclerview.ItemCoord;
import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;

import org.apache.commons.lang3.StringUtils;

public class ProductSearchRecyclerViewAdapter extends SectionedRecyclerViewAdapter<ProductSearchRecyclerViewAdapter.ViewHolder>
{
  private Context context;
  private int headerLayoutResId;
  private int itemLayoutResId;
  private Search search;
  private SearchResultSelectionListener selectionListener;

  public ProductSearchRecyclerViewAdapter(Context context, int headerLayoutResId, int itemLayoutResId, Search search)
  {
    this.context = context;
    this.headerLayoutResId = headerLayoutResId;
    this.itemLayoutResId = itemLayoutResId;
    this.search = search;
    // Asks the base adapter to hide the headers of sections that contain no items.
    shouldShowHeadersForEmptySections(false);
  }

  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    // VIEW_TYPE_HEADER uses the header layout, and every other type uses the item layout.
    int layoutResId = viewType == VIEW_TYPE_HEADER ? this.headerLayoutResId : this.itemLayoutResId;

    View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);

    return new ViewHolder(view);
  }

  public void onBindFooterViewHolder(ViewHolder holder, int position) {
  }

  public void onBindHeaderViewHolder(ProductSearchRecyclerViewAdapter.ViewHolder holder, int sectionIndex, boolean expanded) {
    // An index at or beyond the real section count is the extra progress section. For example,
    // with 2 real sections during a search, getSectionCount returns 3, and index 2 gets the
    // progress header.
    if (sectionIndex >= this.search.getResult().getSections().size()) {
      holder.headerDefaultLayout.setVisibility(View.GONE);
      holder.headerProgressLayout.setVisibility(View.VISIBLE);

      if (StringUtils.isNotBlank(this.search.getMessage())) {
        holder.progressTitleText.setVisibility(View.VISIBLE);
        holder.progressMessageText.setVisibility(View.VISIBLE);
        holder.progressMessageText.setText(this.search.getMessage());
      } else {
        holder.progressTitleText.setVisibility(View.GONE);
        holder.progressMessageText.setVisibility(View.GONE);
        holder.progressMessageText.setText("");
      }
    } else {
      holder.headerDefaultLayout.setVisibility(View.VISIBLE);
      holder.headerProgressLayout.setVisibility(View.GONE);

      SearchResultSection section = this.search.getResult().getSections().get(sectionIndex);

      if (StringUtils.isNotBlank(section.getTitle())) {
        holder.headerTitleText.setVisibility(View.VISIBLE);
        holder.headerTitleText.setText(section.getTitle());
      } else {
        holder.headerTitleText.setVisibility(View.GONE);
        holder.headerTitleText.setText("");
      }

      if (StringUtils.isNotBlank(section.getBookTitle())) {
        holder.headerSubtitleText.setVisibility(View.VISIBLE);
        // The book title is shown in upper case using the default locale.
        holder.headerSubtitleText.setText(section.getBookTitle().toUpperCase());
      } else {
        holder.headerSubtitleText.setVisibility(View.GONE);
        holder.headerSubtitleText.setText("");
      }
    }
  }

  public void onBindViewHolder(ProductSearchRecyclerViewAdapter.ViewHolder holder, int sectionIndex, int entryIndex, int payloadCount) {
    // The placeholder item of the progress section binds with every view hidden, so it takes up a
    // row without showing content.
    if (sectionIndex > this.search.getResult().getSections().size() - 1)
    {
      holder.moreText.setVisibility(View.GONE);
      holder.imageView.setVisibility(View.GONE);
      holder.titleText.setVisibility(View.GONE);
      holder.subtitleText.setVisibility(View.GONE);
      holder.separatorView.setVisibility(View.GONE);
    } else {
      SearchResultSection section = this.search.getResult().getSections().get(sectionIndex);

      holder.moreText.setVisibility(View.GONE);
      holder.titleText.setVisibility(View.VISIBLE);
      holder.subtitleText.setVisibility(View.VISIBLE);
      holder.separatorView.setVisibility(View.VISIBLE);

      SearchResultEntry entry = section.getEntries().get(entryIndex);

      if (StringUtils.isNotBlank(entry.getImageUrl())) {
        holder.imageView.setVisibility(View.VISIBLE);
        GlideApp.with(this.context).load(entry.getImageUrl()).into(holder.imageView);
      }
      else {
        holder.imageView.setVisibility(View.GONE);
      }

      holder.titleText.setText(entry.getTitle());
      holder.subtitleText.setText(entry.getSubtitle());
    }
  }

  public int getItemCount(int sectionIndex) {
    // The progress section always reports exactly 1 item. Real sections report their number of
    // entries.
    if (sectionIndex >= this.search.getResult().getSections().size())
      return 1;
    return this.search.getResult().getSections().get(sectionIndex).getEntries().size();
  }

  public int getSectionCount()
  {
    // With no results and no search running, there is still 1 section. For example, 0 sections
    // while idle gives 1, and 3 sections while searching gives 4.
    return Math.max(1, this.search.getResult().getSections().size() + (this.search.getSearching() ? 1 : 0));
  }

  public void setSelectionListener(SearchResultSelectionListener listener) {
    this.selectionListener = listener;
  }

  public class ViewHolder extends SectionedViewHolder
    implements View.OnClickListener
  {
    public View headerDefaultLayout;
    public TextView headerTitleText;
    public TextView headerSubtitleText;
    public ImageView imageView;
    public TextView titleText;
    public TextView subtitleText;
    public TextView moreText;
    public View headerProgressLayout;
    public ProgressBar progressBar;
    public TextView progressTitleText;
    public TextView progressMessageText;
    public View separatorView;

    /**
     * The header and item fields look up the same title and subtitle ids, so both layouts reuse
     * those ids for their own roles.
     */
    public ViewHolder(View itemView)
    {
      super(itemView);
      // The whole row is clickable, and onClick filters out headers and placeholder rows.
      itemView.setOnClickListener(this);

      this.headerDefaultLayout = itemView.findViewById(R.id.layout_search_result_header_default);
      this.headerTitleText = ((TextView)itemView.findViewById(R.id.textview_search_result_title));
      this.headerSubtitleText = ((TextView)itemView.findViewById(R.id.textview_search_result_subtitle));
      this.imageView = ((ImageView)itemView.findViewById(R.id.imageview_search_result_image));
      this.titleText = ((TextView)itemView.findViewById(R.id.textview_search_result_title));
      this.subtitleText = ((TextView)itemView.findViewById(R.id.textview_search_result_subtitle));
      this.moreText = ((TextView)itemView.findViewById(R.id.textview_search_result_more));
      this.headerProgressLayout = itemView.findViewById(R.id.layout_search_result_header_progress);
      this.progressBar = ((ProgressBar)itemView.findViewById(R.id.progress_search_result));
      this.progressTitleText = ((TextView)itemView.findViewById(R.id.textview_search_result_progress_title));
      this.progressMessageText = ((TextView)itemView.findViewById(R.id.textview_search_result_progress_message));
      this.separatorView = itemView.findViewById(R.id.view_search_result_separator);
    }

    public void onClick(View v)
    {
      ItemCoord position = getRelativePosition();
      int sectionIndex = position.section();
      int itemIndex = position.relativePos();

      // Headers, a missing listener and the progress section are ignored. The entry is null when
      // the tapped position lies beyond the section's entries.
      if ((!isHeader()) && (selectionListener != null) && (sectionIndex < search.getResult().getSections().size()))
      {
        SearchResultSection section = search.getResult().getSections().get(sectionIndex);

        SearchResultEntry entry = (itemIndex < section.getEntries().size()) ? section.getEntries().get(itemIndex) : null;

        selectionListener.onSearchResultSelected(section, entry);
      }
    }
  }

  /**
   * Implemented by the screen that owns the list. It receives the tapped section and its entry,
   * and the entry may be null.
   */
  public static abstract interface SearchResultSelectionListener
  {
    public abstract void onSearchResultSelected(SearchResultSection section, SearchResultEntry entry);
  }
}
