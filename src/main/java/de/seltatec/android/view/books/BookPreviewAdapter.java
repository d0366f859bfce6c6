/*
 * Binds an array of image URLs to RecyclerView items, one inflated image per URL, loaded with
 * Glide. Each holder registers itself as its view's click handler. On a tap it forwards the item's
 * adapter position to the listener set through setClickListener, and drops the tap when none is
 * set.
 */
package de.seltatec.android.view.books;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import de.seltatec.android.GlideApp;

import eu.toa.toaeurope.R;

/**
 * The book's preview images as a row of thumbnails; a tap reports the image index.
 */
public class BookPreviewAdapter extends RecyclerView.Adapter<BookPreviewAdapter.ViewHolder> {

    public interface ClickListener {
        void onItemClick(View view, int position);
    }

    private final String[] imageUrls;
    private ClickListener clickListener;

    public BookPreviewAdapter(String[] imageUrls) {
        this.imageUrls = imageUrls;
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.book_preview_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The item layout's root must be an ImageView, since itemView is cast to it here.
        GlideApp.with(holder.itemView.getContext()).load(imageUrls[position]).into((ImageView) holder.itemView);
    }

    @Override
    public int getItemCount() {
        return imageUrls.length;
    }

    /**
     * An inner (non-static) class, so onClick reads the adapter's current clickListener at tap
     * time.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // Can be RecyclerView.NO_POSITION while a layout change is pending.
                clickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
