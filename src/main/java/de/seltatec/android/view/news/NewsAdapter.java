/*
 * Drives a sectioned RecyclerView of news in which each NewsChannel is a section with a header,
 * and each of its articles is an item. The section library asks getSectionCount and getItemCount
 * for the shape. onCreateViewHolder inflates the header or item layout chosen at construction, and
 * the bind methods fill those layouts by channel and article index. The first header can carry a
 * horizontal slider that is built once from Realm and then reused. Slider, header and item taps
 * all go to one NewsGridSelectionListener. The channels list is shared state that setChannels
 * replaces, and every row is then redrawn.
 */
package de.seltatec.android.view.news;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.seltatec.android.GlideApp;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.domain.news.NewsChannel;
import de.seltatec.android.domain.news.NewsSliderItem;
import de.seltatec.android.view.common.recyclerview.ItemRightOffsetDecoration;
import de.seltatec.android.view.common.recyclerview.LinePagerIndicatorDecoration;
import de.seltatec.android.view.news.slider.NewsSliderAdapter;

import eu.toa.toaeurope.R;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import com.afollestad.sectionedrecyclerview.ItemCoord;
import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NewsAdapter extends SectionedRecyclerViewAdapter<NewsAdapter.ViewHolder> implements NewsSliderAdapter.ClickListener {

    /**
     * Formats publication dates as a two-digit day with a dot, the full month name and a
     * four-digit year in the default locale; it is static, so all adapters share it.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMMM yyyy");
    /**
     * Used only to query slider items the first time the first header is bound with the slider
     * enabled.
     */
    private final Realm realm;
    private NewsGridSelectionListener selectionListener;
    private Context context;
    /**
     * Indexed by section number, and each channel's article list is indexed by item position, so
     * click handling and binding both read positions from this list.
     */
    private List<NewsChannel> channels;
    private int headerLayoutId;
    private int itemLayoutId;
    /**
     * Only the header of section 0 shows the slider, and only when this flag is true.
     */
    private boolean showSlider;
    /**
     * Created lazily in onBindHeaderViewHolder and reused on every later bind, so the Realm query
     * runs only once per adapter.
     */
    private NewsSliderAdapter sliderAdapter;


    public NewsAdapter(Context context, Realm realm, List<NewsChannel> channels, int headerLayoutId, int itemLayoutId, boolean showSlider) {
        this.context = context;
        this.realm = realm;
        this.channels = channels;
        this.headerLayoutId = headerLayoutId;
        this.itemLayoutId = itemLayoutId;
        this.showSlider = showSlider;
        // Channels with no articles get neither a header nor items.
        this.shouldShowHeadersForEmptySections(false);
    }


    /**
     * One holder type serves both headers and items. findViewById returns null for views the
     * inflated layout lacks, so each bind method uses only the fields of its own layout.
     */
    public class ViewHolder extends SectionedViewHolder implements View.OnClickListener {


        public ImageView categoryIcon;
        public TextView categoryTitle;
        public TextView showAllButton;
        RecyclerView sliderRecycler;
        private androidx.recyclerview.widget.PagerSnapHelper sliderSnapHelper;

        public View defaultLayout;
        public TextView defaultTitle;
        public TextView defaultDate;
        public TextView defaultPlatform;
        public ImageView defaultImage;

        public View separator;

        public View youtubeLayout;
        public TextView youtubeTitle;
        public TextView youtubeDate;
        public TextView youtubePlatform;
        public ImageView youtubeImage;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            this.categoryIcon = (ImageView) itemView.findViewById(R.id.imageview_news_grid_category_icon);
            this.categoryTitle = (TextView) itemView.findViewById(R.id.news_grid_category_title);
            this.showAllButton = (TextView) itemView.findViewById(R.id.textview_news_grid_category_showall);

            this.sliderRecycler = (RecyclerView) itemView.findViewById(R.id.recyclerview_news_slider);
            // The slider list exists only in layouts that include it, so this check keeps other
            // holders from configuring it.
            if (this.sliderRecycler != null) {
                this.sliderRecycler.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
                // A resource flag chooses the style: paged snapping with a line indicator, or free
                // scrolling with a right-hand gap after each slide taken from
                // default_margin_content.
                if (itemView.getResources().getBoolean(R.bool.news_slider_paged)) {
                    sliderSnapHelper = new androidx.recyclerview.widget.PagerSnapHelper();
                    this.sliderSnapHelper.attachToRecyclerView(this.sliderRecycler);
                    this.sliderRecycler.addItemDecoration(new LinePagerIndicatorDecoration());
                } else {
                    ItemRightOffsetDecoration itemRightOffsetDecoration = new ItemRightOffsetDecoration(itemView.getContext(), R.dimen.default_margin_content);
                    this.sliderRecycler.addItemDecoration(itemRightOffsetDecoration);
                }
            }

            this.defaultLayout = itemView.findViewById(R.id.layout_news_grid_default);
            this.defaultTitle = (TextView) itemView.findViewById(R.id.textview_news_grid_title);
            this.defaultDate = (TextView) itemView.findViewById(R.id.textview_news_grid_date);
            this.defaultPlatform = (TextView) itemView.findViewById(R.id.textview_news_grid_platform);
            this.defaultImage = (ImageView) itemView.findViewById(R.id.imageview_news_grid_image);

            this.separator = itemView.findViewById(R.id.view_news_grid_separator);

            this.youtubeLayout = itemView.findViewById(R.id.layout_news_grid_youtube);
            this.youtubeTitle = (TextView) itemView.findViewById(R.id.textview_news_grid_title_youtube);
            this.youtubeDate = (TextView) itemView.findViewById(R.id.textview_news_grid_date_youtube);
            this.youtubePlatform = (TextView) itemView.findViewById(R.id.textview_news_grid_platform_youtube);
            this.youtubeImage = (ImageView) itemView.findViewById(R.id.imageview_news_grid_youtube);
        }

        @Override
        public void onClick(View v) {
            // The library maps the adapter position to a section and a position inside it; a
            // header needs only the section.
            ItemCoord pi = this.getRelativePosition();
            int channelPosition = pi.section();
            int articlePosition = pi.relativePos();
            if (isHeader()) {
                NewsChannel channel = channels.get(channelPosition);
                // Taps are ignored while no listener is set.
                if (selectionListener != null) {
                    selectionListener.onChannelSelected(channel);
                }
            } else {
                // Example: tapping the third article of the second channel gives section 1 and
                // relative position 2, so channels.get(1).getNewsArticles().get(2) is reported.
                NewsArticle article = channels.get(channelPosition).getNewsArticles().get(articlePosition);
                if (selectionListener != null) {
                    selectionListener.onArticleSelected(article);
                }
            }
        }


    }

    @Override
    public int getSectionCount() {
        return this.channels.size();
    }

    @Override
    public int getItemCount(int section) {
        // Counts the loaded articles, not channel.getNumberOfArticles(), which the header compares
        // against this count.
        return this.channels.get(section).getNewsArticles().size();
    }

    /**
     * Footers carry no content.
     */
    @Override
    public void onBindFooterViewHolder(ViewHolder holder, int section) {
    }

    @Override
    public void onBindHeaderViewHolder(final ViewHolder holder, int position, boolean expanded) {
        NewsChannel channel = this.channels.get(position);
        holder.categoryTitle.setText(channel.getTitle());

        // Channel types are compared by their numeric value; YouTube and Vimeo share the video
        // icon, and any type not matched here falls back to the news icon.
        if (channel.getChannelType() == NewsChannel.ChannelType.EVENTS.getValue()) {
            holder.categoryIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.icon_news_calendar));
        } else if (channel.getChannelType() == NewsChannel.ChannelType.YOUTUBE.getValue() || channel.getChannelType() == NewsChannel.ChannelType.VIMEO.getValue()) {
            holder.categoryIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.icon_news_video));
        } else if (channel.getChannelType() == NewsChannel.ChannelType.FACEBOOK.getValue()) {
            holder.categoryIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.icon_news_social));
        } else if (channel.getChannelType() == NewsChannel.ChannelType.WEBINARS.getValue()) {
            holder.categoryIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.icon_news_webinars));
        } else {
            holder.categoryIcon.setImageDrawable(this.context.getResources().getDrawable(R.drawable.icon_news_news));
        }

        // Holders are recycled, so every other header hides the slider explicitly; otherwise a
        // reused first-section holder would keep showing it.
        if (position == 0 && this.showSlider) {
            holder.sliderRecycler.setVisibility(View.VISIBLE);
            if (sliderAdapter == null) {
                // Selects the items with validFrom <= now <= validTo, sorted by position in
                // ascending order; now is taken once, when this first query runs.
                RealmResults<NewsSliderItem> sliderItems = realm.where(NewsSliderItem.class)
                        .greaterThanOrEqualTo("validTo", new Date())
                        .lessThanOrEqualTo("validFrom", new Date())
                        .sort("position", Sort.ASCENDING)
                        .findAll();
                sliderAdapter = new NewsSliderAdapter(sliderItems);
                sliderAdapter.setClickListener(this);
            }
            holder.sliderRecycler.setAdapter(sliderAdapter);
        } else {
            holder.sliderRecycler.setVisibility(View.GONE);
        }

        // The show-all link appears only when the channel reports more articles than are loaded.
        // For example, 12 available with 5 loaded shows it, while 5 with 5 hides it; INVISIBLE
        // keeps its space in the header.
        if (channel.getNumberOfArticles() <= channel.getNewsArticles().size()) {
            holder.showAllButton.setVisibility(View.INVISIBLE);
        } else {
            holder.showAllButton.setVisibility(View.VISIBLE);
            holder.showAllButton.setText(this.context.getResources().getString(R.string.lvb_common_show_all));

        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int channelPosition, int articlePosition, int absolutePosition) {
        NewsChannel channel = this.channels.get(channelPosition);
        NewsArticle article = channel.getNewsArticles().get(articlePosition);

        // Video channels (YouTube or Vimeo) use the video layout and all others use the default
        // layout. The unused layout is set GONE on each bind because holders are recycled.
        if (article.getNewsChannel().getChannelType() == NewsChannel.ChannelType.YOUTUBE.getValue() || article.getNewsChannel().getChannelType() == NewsChannel.ChannelType.VIMEO.getValue()) {
            holder.defaultLayout.setVisibility(View.GONE);
            holder.youtubeLayout.setVisibility(View.VISIBLE);

            holder.youtubeTitle.setText(article.getTitle());
            holder.youtubeDate.setText(dateFormat.format(article.getPublicationDate()));
            // Only Vimeo articles get their platform label and colour set here.
            if (article.getNewsChannel().getChannelType() == NewsChannel.ChannelType.VIMEO.getValue()) {
                holder.youtubePlatform.setText("Vimeo");
                holder.youtubePlatform.setTextColor(this.context.getResources().getColor(R.color.colorVimeo));
            }
            GlideApp.with(holder.defaultImage.getContext())
                    .load(article.getImageUrlSmall())
                    .into(holder.youtubeImage);
        } else {
            holder.defaultLayout.setVisibility(View.VISIBLE);
            holder.youtubeLayout.setVisibility(View.GONE);

            holder.defaultTitle.setText(article.getTitle());
            holder.defaultDate.setText(dateFormat.format(article.getPublicationDate()));
            // Facebook gets a fixed label and colour, events show the city or an empty label, and
            // all other channels clear the label.
            if (article.getNewsChannel().getChannelType() == NewsChannel.ChannelType.FACEBOOK.getValue()) {
                holder.defaultPlatform.setText("Facebook");
                holder.defaultPlatform.setTextColor(this.context.getResources().getColor(R.color.colorFacebook));
            } else if (article.getNewsChannel().getChannelType() == NewsChannel.ChannelType.EVENTS.getValue()) {
                holder.defaultPlatform.setText(StringUtils.isNotBlank(article.getLocationCity()) ? article.getLocationCity() : "");
                holder.defaultPlatform.setTextColor(Color.BLACK);
            } else {
                holder.defaultPlatform.setText("");
            }
            // Articles without a small image URL hide the image view rather than loading nothing
            // into it.
            if (StringUtils.isBlank(article.getImageUrlSmall())) {
                holder.defaultImage.setVisibility(View.GONE);
            } else {
                holder.defaultImage.setVisibility(View.VISIBLE);
                GlideApp.with(holder.defaultImage.getContext())
                        .load(article.getImageUrlSmall())
                        .into(holder.defaultImage);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId;
        // -2 is the header view type
        if (viewType == VIEW_TYPE_HEADER) {
            layoutId = this.headerLayoutId;
        } else {
            layoutId = this.itemLayoutId;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onItemClick(View view, int position, NewsSliderItem sliderItem) {
        NewsGridSelectionListener selectionListener = this.selectionListener;
        if (selectionListener != null) {
            selectionListener.onSliderItemSelected(sliderItem);
        }
    }

    public void setSelectionListener(NewsGridSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Replaces the shared list and redraws every row, so section and item positions are recomputed
     * from the new list.
     */
    public void setChannels(List<NewsChannel> channels) {
        this.channels = channels;
        this.notifyDataSetChanged();
    }


    /**
     * Receives the three kinds of tap: an article item, a slider entry and a channel header.
     */
    public interface NewsGridSelectionListener {
        void onArticleSelected(NewsArticle post);

        void onSliderItemSelected(NewsSliderItem sliderItem);

        void onChannelSelected(NewsChannel channel);
    }
}
