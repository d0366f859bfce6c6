/*
 * Binds a list of InternalBasketPosition entries to basket rows showing product image, title,
 * article number and amount, with plus and minus buttons. Rows are recycled through a ViewHolder
 * stored in each view's tag. The buttons do not change the basket themselves: they pass the
 * proposed new amount and the row index to the registered BasketPositionAmountChangeListener,
 * which the basket fragment answers by updating the provider and refreshing.
 */
package de.seltatec.android.view.basket.internal;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.seltatec.android.GlideApp;
import de.seltatec.android.domain.basket.InternalBasketPosition;

import eu.toa.toaeurope.R;

import java.util.List;

public class BasketInternalAdapter extends BaseAdapter {

    public interface BasketPositionAmountChangeListener {
        /**
         * amount is the current amount plus or minus one; position is the row index in the list
         * given to the adapter.
         */
        void onAmountChanged(int amount, int position);
    }

	/**
	 * May stay null, in which case button clicks do nothing.
	 */
	private BasketPositionAmountChangeListener listener;
	private Activity activity;
	/**
	 * Held by reference, so rows are read from this list again after notifyDataSetChanged.
	 */
	private List<InternalBasketPosition> positions;
	private LayoutInflater inflater;
	
	/**
	 * Caches a row's child views so a recycled row skips the findViewById lookups.
	 */
	public class ViewHolder {
		   private ImageView imageView;
		   private TextView titleView;
		   private TextView subtitleView;
		   private EditText amountEdit;
		   private ImageButton plusButton;
		   private ImageButton minusButton;
		}
	
	BasketInternalAdapter(Activity activity, List<InternalBasketPosition> positions) {
		this.activity = activity;
		this.positions = positions;
		inflater = activity.getLayoutInflater();
	}
	
	@Override
	public InternalBasketPosition getItem(int position) {
		return positions.get(position);
	}
	
	public void setListener(BasketPositionAmountChangeListener listener) {
	    this.listener = listener;
    }
	
	@Override
	public int getCount() {
		return positions.size();
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		View layoutView = convertView;
		
		// A row is inflated and its holder attached as tag only when no recycled view is passed
		// in; otherwise the holder from the earlier inflation is reused.
		if (convertView == null) {
			holder = new ViewHolder();
			layoutView = inflater.inflate(R.layout.basket_internal_list_item, null);
			
			holder.imageView = (ImageView)layoutView.findViewById(R.id.imageview_basket_internal);
			holder.titleView = (TextView)layoutView.findViewById(R.id.textview_basket_internal_title);
			holder.subtitleView = (TextView)layoutView.findViewById(R.id.textview_basket_internal_subtitle);
			holder.amountEdit = (EditText)layoutView.findViewById(R.id.edittext_basket_internal_amount);
			holder.minusButton = (ImageButton)layoutView.findViewById(R.id.button_basket_internal_minus);
			holder.plusButton = (ImageButton)layoutView.findViewById(R.id.button_basket_internal_plus);
			layoutView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		final InternalBasketPosition item = getItem(position);
        holder.titleView.setText(item.getProduct().getTitle());

        holder.subtitleView.setText("Artikelnummer: "+item.getProduct().getArticleNumber());
        holder.amountEdit.setText(Integer.toString(item.getAmount()));
        // Click listeners are replaced on every bind because a recycled row may have shown another
        // position; each closure captures this item and position. The amount is read at click
        // time, so with amount 3 minus reports 2 and plus reports 4.
        holder.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAmountChanged(item.getAmount() - 1, position);
                }
            }
        });
        holder.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAmountChanged(item.getAmount() + 1, position);
                }
            }
        });

        // Glide ties the load to this ImageView, so a recycled row's earlier image request is
        // replaced by this one.
        GlideApp.with(holder.imageView.getContext())
                .load(item.getProduct().getImage())
                .into(holder.imageView);
		return layoutView;
	}
}
