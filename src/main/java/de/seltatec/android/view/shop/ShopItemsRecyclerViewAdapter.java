/*
 * Binds Realm Book results into grid cells that show the cover (loaded with Glide), title,
 * download size and, when status icons are enabled, an update or download-pending icon. Built on
 * RealmRecyclerViewAdapter with automatic updates on, it caps the reported item count at maxItems
 * unless that is -1. Each cell's click is forwarded with its adapter position to the single
 * ClickListener set through setClickListener.
 */
package de.seltatec.android.view.shop;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import de.seltatec.android.GlideApp;
import de.seltatec.android.core.utils.format.FormatUtils;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.common.CoverImageView;

import svg.SvgImage;
import svg.SvgLoader;

import eu.toa.toaeurope.R;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.io.IOException;

public class ShopItemsRecyclerViewAdapter extends RealmRecyclerViewAdapter<Book, ShopItemsRecyclerViewAdapter.ItemViewHolder> {

    private final Fragment fragment;
    /**
     * When true, each cell's root view is cast to CardView, so the item layout must use one as its
     * root.
     */
    private boolean useCardLayout;

    /**
     * -1 means no cap; any other value limits the count reported by getItemCount.
     */
    private final int maxItems;
    private final float coverAspectRatio;
    private final boolean showStatusIcons;

    private ClickListener clickListener = null;

    public ShopItemsRecyclerViewAdapter(Fragment fragment, OrderedRealmCollection<Book> data, int maxItems, boolean useCardLayout, float coverAspectRatio, boolean showStatusIcons) {
        // The second argument turns on the adapter's automatic updates when the Realm results
        // change.
        super(data, true);

        this.fragment = fragment;
        this.maxItems = maxItems;
        this.useCardLayout = useCardLayout;

        this.coverAspectRatio = coverAspectRatio;
        this.showStatusIcons = showStatusIcons;
    }

    // inflates the row layout from xml when needed
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.library_item, parent, false);

        CoverImageView coverView = (CoverImageView)view.findViewById(R.id.imageview_book_cover);
        // The inverse of the configured ratio is passed; for example, 0.5 becomes 2.0, and a ratio
        // of 0 gives Infinity.
        coverView.setImageRatio(1.0f / this.coverAspectRatio); // apply cover aspect ratio

        return new ItemViewHolder(view);
    }

    // binds the book data to each row
    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {

        // get book data
        Book book = getData().get(position);
        holder.book = book;

        // prepare texts
        holder.titleText.setText(book.getTitle());
        // The size text is set on every bind but is visible only when the status container is
        // shown.
        holder.statusText.setText(FormatUtils.formatFileSize(book.getDownloadSize())); // download size

        // hide status container (shown again below if needed)
        holder.statusContainer.setVisibility(View.GONE);

        try {
            // The update check comes first: a downloaded book with an update gets the update icon,
            // a pending download gets the download icon, and any other book shows no status.
            if (showStatusIcons && book.getInstallationState() >= Book.InstallationState.DOWNLOADED.getValue() && book.updateAvailable()) {
                SvgImage svg = SvgLoader.load(fragment.getContext().getAssets(), "icon_update.svg", -14540255, Color.BLACK);
                holder.statusIcon.setImageDrawable(svg.toDrawable(fragment.getContext()));

                // show status icon view
                holder.statusContainer.setVisibility(View.VISIBLE);
            } else if (showStatusIcons && book.getInstallationState() == Book.InstallationState.DOWNLOADPENDING.getValue()) {
                SvgImage svg = SvgLoader.load(fragment.getContext().getAssets(), "icon_download.svg", -14540255, Color.BLACK);
                holder.statusIcon.setImageDrawable(svg.toDrawable(fragment.getContext()));

                // show status icon view
                holder.statusContainer.setVisibility(View.VISIBLE);
            }
        } catch (IOException e) {
            // When the SVG cannot be loaded, the error is printed and the container stays hidden
            // unless it was already shown.
            e.printStackTrace();
        }

        // load book cover
        GlideApp.with(fragment.getContext())
                .load(book.getCoverSmall())
                .into(holder.coverImage);
    }

    @Override
    public int getItemCount() {
        // Example: with maxItems 4 and 10 results the grid shows 4; with -1 it shows all 10.
        return (maxItems == -1) ? super.getItemCount() : Math.min(maxItems, super.getItemCount());
    }

    class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public Book book;

        public ImageView coverImage;
        public TextView titleText;

        // status
        public LinearLayout statusContainer;
        public ImageView statusIcon;
        public TextView statusText;

        public ItemViewHolder(View itemView) {
            super(itemView);

            if (useCardLayout) { // item layout root is a card view
                // Card cells span the parent's width and wrap their height; compat padding leaves
                // room for the card's shadow.
                itemView.setLayoutParams(new RecyclerView.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ((CardView)itemView).setUseCompatPadding(true);
            }

            coverImage = (ImageView) itemView.findViewById(R.id.imageview_book_cover);
            titleText = (TextView) itemView.findViewById(R.id.textview_book_title);

            // status
            statusContainer = (LinearLayout) itemView.findViewById(R.id.view_status);
            statusIcon = (ImageView)itemView.findViewById(R.id.imageview_status_icon);
            statusText = (TextView)itemView.findViewById(R.id.textview_status);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Only the position is passed on; the receiver looks the book up through the adapter.
            if (clickListener != null) clickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    // listener for item clicks
    public interface ClickListener {
        void onItemClick(View view, int position);
    }


}
