/*
 * Shows the internal basket held by the application's basket provider as a list, or an empty
 * message when it has no positions. Amount changes reported by the adapter go to the provider,
 * then updateViews redraws the screen. The order button asks the provider to send an email from
 * the activity. onCreateView must run before onResume or onAmountChanged, since it sets the
 * provider, views and adapter they use.
 */
package de.seltatec.android.view.basket.internal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.basket.BasketProviderInternal;
import de.seltatec.android.view.AppComponentFragment;

import eu.toa.toaeurope.R;

public class BasketInternalFragment extends AppComponentFragment
		implements BasketInternalAdapter.BasketPositionAmountChangeListener {

	private BasketProviderInternal basketProvider;
	private BasketInternalAdapter adapter;
	private TextView emptyView;
	private ListView listView;
	private LinearLayout buttonsLayout;
	private TextView priceView;
	private Button orderButton;

	/**
	 * Switches between the empty message and the list with buttons by position count, and sets the
	 * total text: 1 gives "Gesamt: 1 Position", 3 gives "Gesamt: 3 Positionen".
	 */
	private void updateViews() {
		
		int itemCount = basketProvider.getBasket().getPositions().size();
		if(itemCount>0) {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			buttonsLayout.setVisibility(View.VISIBLE);

			priceView.setText("Gesamt: "+ ((itemCount==1) ? "1 Position" : itemCount+" Positionen"));
			// Redraws the rows from the list the adapter was given at creation.
			adapter.notifyDataSetChanged();
		} else {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			buttonsLayout.setVisibility(View.GONE);
		}
	}
	
	public static BasketInternalFragment newInstance(int position) {
		BasketInternalFragment fragment = new BasketInternalFragment();

		Bundle args = new Bundle();
		fragment.setArguments(args);
		
		return fragment;
	}	
	
    @Override
    public void onAmountChanged(int amount, int position) {
        // The provider applies the new amount before updateViews re-reads the position count.
        basketProvider.updatePosition(amount, position);
        updateViews();
    }

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The application's provider is cast to the internal variant; it must be set before the
		// adapter and updateViews use it.
		basketProvider = (BasketProviderInternal) ((SeltatecAndroidApplication)getActivity().getApplication()).basketProvider;
		
		View rootView = inflater.inflate(R.layout.fragment_basket, container, false);

		emptyView = (TextView) rootView.findViewById(R.id.textview_basket_empty);
		buttonsLayout = (LinearLayout) rootView.findViewById(R.id.layout_basket_buttons);
		priceView = (TextView) rootView.findViewById(R.id.textview_basket_price);
		listView = (ListView) rootView.findViewById(R.id.listview_basket);
		
		// Built before the first updateViews, which calls notifyDataSetChanged on it when the
		// basket is not empty.
		adapter = new BasketInternalAdapter(getActivity(), basketProvider.getBasket().getPositions());
		adapter.setListener(this);
		listView.setAdapter(adapter);
		
		orderButton = (Button) rootView.findViewById(R.id.button_basket_order);
		orderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				basketProvider.sendEmail(getActivity());
			}
		});

		updateViews();
		return rootView;
	}


	@Override
	public void onResume() {
		super.onResume();
		// Logs the screen view on each resume, then refreshes the views from the current basket.
		application.tracker.trackScreen("Warenkorb",null);
		
		updateViews();
	}
}
