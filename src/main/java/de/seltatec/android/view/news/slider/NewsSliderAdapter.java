/*
 * Binds slider items from a Realm collection to slide views and passes each tap to an optional
 * listener together with the tapped item. Each bind chooses one of three looks: a foreground
 * image, a full background image, or a plain background color. Visibility and button color are set
 * on every bind because holders are recycled.
 */
package de.seltatec.android.view.news.slider;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.seltatec.android.GlideApp;
import de.seltatec.android.domain.news.NewsSliderItem;

import eu.toa.toaeurope.R;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import org.apache.commons.lang3.StringUtils;

public class NewsSliderAdapter extends RealmRecyclerViewAdapter<NewsSliderItem, NewsSliderAdapter.ViewHolder> {

    /**
     * Receives the tapped view, its adapter position and the item at that position.
     */
    public interface ClickListener {
        void onItemClick(View view, int position, NewsSliderItem item);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public View sliderItemLayout;
        public TextView categoryView;
        public TextView titleView;
        public Button actionButton;
        public ImageView imageView;
        public ImageView backgroundImageView;

        public ViewHolder(View itemView)
        {
            super(itemView);
            sliderItemLayout = itemView.findViewById(R.id.layout_news_slider_item);
            categoryView = (TextView) itemView.findViewById(R.id.textview_news_slider_item_category);
            titleView = (TextView) itemView.findViewById(R.id.textview_news_slider_item_title);
            actionButton = (Button) itemView.findViewById(R.id.button_news_slider_item);
            imageView = (ImageView) itemView.findViewById(R.id.imageview_news_slider_item);
            backgroundImageView = (ImageView) itemView.findViewById(R.id.imageview_news_slider_item_background);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The item is looked up from the current data at tap time, so it matches the position
            // after any collection updates.
            if (clickListener != null) clickListener.onItemClick(view, getAdapterPosition(), getData().get(getAdapterPosition()));
        }
    }

    /**
     * While null, taps are ignored.
     */
    private ClickListener clickListener = null;

    // data is passed into the constructor
    public NewsSliderAdapter(OrderedRealmCollection<NewsSliderItem> data) {
        // The second argument is Realm's autoUpdate flag, so changes to a managed collection
        // refresh the list.
        super(data, true);
    }

    // inflates the row layout from xml when needed
    @Override
    public NewsSliderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View myView = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_slider_item, parent, false);
        return new NewsSliderAdapter.ViewHolder(myView);
    }

    // binds the slider item data to the views of each row
    @Override
    public void onBindViewHolder(NewsSliderAdapter.ViewHolder holder, int position) {
        NewsSliderItem sliderItem = getData().get(position);
        if (StringUtils.isNotBlank(sliderItem.getCategory())) {
            holder.categoryView.setVisibility(View.VISIBLE);
            // Uppercasing uses the device's default locale.
            holder.categoryView.setText(sliderItem.getCategory().toUpperCase());
        } else {
            holder.categoryView.setVisibility(View.GONE);
        }
        holder.titleView.setText(sliderItem.getTitle());
        if (StringUtils.isNotBlank(sliderItem.getButtonTitle())) {
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setText(sliderItem.getButtonTitle().toUpperCase());
            // A non-clickable button does not consume the touch, so a tap on it reaches the item's
            // click listener.
            holder.actionButton.setClickable(false);
        } else {
            holder.actionButton.setVisibility(View.GONE);
        }

        // Each branch also hides the other image view, so a recycled holder never shows a stale
        // image.
        if (StringUtils.isNotBlank(sliderItem.getImageUrl())) {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.backgroundImageView.setVisibility(View.GONE);
            GlideApp.with(holder.imageView.getContext())
                    .load(sliderItem.getImageUrl())
                    .into(holder.imageView);
            // The button color is set in every branch, since a holder last bound to a plain-color
            // item would otherwise keep that branch's translucent button.
            holder.actionButton.setBackgroundColor(holder.itemView.getResources().getColor(R.color.LVBColorMain));
        } else {
            holder.imageView.setVisibility(View.GONE);
            if (StringUtils.isNotBlank(sliderItem.getImageBackgroundUrl()))
            {
                holder.backgroundImageView.setVisibility(View.VISIBLE);
                GlideApp.with(holder.backgroundImageView.getContext())
                        .load(sliderItem.getImageBackgroundUrl())
                        .into(holder.backgroundImageView);
                holder.actionButton.setBackgroundColor(holder.itemView.getResources().getColor(R.color.LVBColorMain));
            } else {
                holder.backgroundImageView.setVisibility(View.GONE);
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse; an
                // item without a color has no background.
                holder.sliderItemLayout.setBackgroundColor(StringUtils.isNotBlank(sliderItem.getColor()) ? Color.parseColor(sliderItem.getColor()) : Color.TRANSPARENT);
                // A translucent black button over the item's color.
                holder.actionButton.setBackgroundColor(Color.parseColor("#33000000"));
            }
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ClickListener itemClickListener) {
        // Replaces any earlier listener; null stops tap reporting.
        this.clickListener = itemClickListener;
    }

}
