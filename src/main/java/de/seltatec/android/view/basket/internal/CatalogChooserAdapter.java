/*
 * Lists Book items, each with a title and a cover image loaded through Glide, recycling rows
 * through a ViewHolder kept in each row's tag. getItem returns the Book at a row index straight
 * from the list given to the constructor.
 */
package de.seltatec.android.view.basket.internal;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.seltatec.android.GlideApp;
import de.seltatec.android.domain.book.Book;

import eu.toa.toaeurope.R;

import java.util.List;

public class CatalogChooserAdapter extends BaseAdapter {

	private Activity activity;
	
	private List<Book> books;
	
	private LayoutInflater inflater;
	
	/**
	 * Holds the title and cover views, looked up once per inflated row.
	 */
	public class ViewHolder {
		   private TextView titleView;
           private ImageView coverView;
		}
	
	CatalogChooserAdapter(Activity activity, List<Book> books) {
		this.activity = activity;
		this.books = books;
		
		inflater = activity.getLayoutInflater();
	}
	
	@Override
	public Book getItem(int position) {
		return books.get(position);
	}
	
	@Override
	public int getCount() {
		return books.size();
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// Inflates the row and looks up its child views only when no recycled row is passed in;
		// otherwise it reuses the holder from the row's tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.catalog_chooser_list_item, null);
			
			holder.titleView = (TextView)convertView.findViewById(R.id.textview_catalog_chooser_title);
			holder.coverView = (ImageView)convertView.findViewById(R.id.iamge_catalog_chooser_cover);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		Book item = getItem(position);
		holder.titleView.setText(item.getTitle());
        // Every bind starts a new Glide load for this ImageView, which replaces any earlier
        // request on a recycled row.
        GlideApp.with(holder.coverView.getContext())
                .load(item.getCover())
                .into(holder.coverView);
		return convertView;
	}

}
