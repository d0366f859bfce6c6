/*
 * Dialog for one book that shows its price and download size, with a buy button and, for books
 * that have subscriptions, a login button that leads to download. bookId is not part of the
 * arguments; it must be set before the view is created and is restored from saved state afterward.
 * onCreateView loads the Book from Realm and shows the stored price. onActivityCreated asks the
 * store provider for product data, and onProductDataUpdated hides the loading view and shows the
 * store's price when it has one for bookId. Buying passes the book id to the store and dismisses.
 * Downloading validates the subscription for the logged-in user, or shows the login first and then
 * tries again.
 */
package de.seltatec.android.view.shop;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;

import de.seltatec.android.core.utils.format.FormatUtils;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.model.User;
import de.seltatec.android.store.StoreProvider;
import de.seltatec.android.view.books.BookDetailActivity;
import de.seltatec.android.view.common.DefaultDialogFragment;

import eu.toa.toaeurope.R;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ShopDownloadDialogFragment extends DefaultDialogFragment implements StoreProvider.ProductDataUpdateListener {

    /**
     * German currency format, used only for the fallback price held in Realm.
     */
    private static final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.GERMANY);

    public String bookId;
    public String purchaseId;
    private Book book;
    /**
     * The view fields below are assigned in onCreateView and used by the click handlers and store
     * callbacks.
     */
    ProgressDialog progressDialog;
    View activityIndicator;
    View contentView;
    TextView priceText;
    TextView freeForSubscribersText;
    TextView sizeText;
    Button buyButton;
    Button subscriptionBuyButton;
    Button loginButton;

    /**
     * Store product data for bookId. It stays null until onProductDataUpdated receives an entry
     * for that id.
     */
    private SkuDetails skuDetails = null;

    public static ShopDownloadDialogFragment newInstance(int appComponentId) {
        ShopDownloadDialogFragment fragment = new ShopDownloadDialogFragment();

        Bundle args = new Bundle();
        args.putInt("appComponentId", appComponentId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The purchase flow is handed to the store provider; the dialog closes right away rather than
     * waiting for the result.
     */
    private void buyBook() {
        if (!WebUtils.isNetworkAvailable(getActivity())) {
            app.showNoConnectionDialog(getActivity());
        } else {
            app.storeProvider.purchaseProduct(book.getId(), getActivity());
            dismiss();
        }
    }

    /**
     * Needs both a network connection and a logged-in user. Without a user it shows the login, and
     * its callback calls this method again.
     */
    private void startDownload() {
        if (!WebUtils.isNetworkAvailable(getActivity())) {
            app.showNoConnectionDialog(getActivity());
        } else {
            User user = app.loginProvider.getCurrentUser();

            if (user != null) {
                // Not cancelable, so the user cannot dismiss it while validation is running; the
                // validation callback dismisses it.
                progressDialog.setMessage("Onlinezugriff läuft...");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();

                app.storeProvider.validateSubscription(user, bookId, purchaseId, getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();

                        // Only when isPaid returns true after validation does the dialog close and
                        // the host, cast to BookDetailActivity, start the download; otherwise the
                        // dialog stays open.
                        if (book.isPaid()) {
                            dismiss();

                            ((BookDetailActivity) getActivity()).downloadBook();
                        }
                    }
                });
            } else {
                app.loginProvider.showLogin(getActivity().getSupportFragmentManager(), new Runnable() {
                    @Override
                    public void run() {
                        // A login that ends with no current user stops the flow here instead of
                        // showing the login again.
                        if (app.loginProvider.getCurrentUser() != null) {
                            startDownload();
                        }
                    }
                });

            }
        }
    }

    /**
     * The store's formatted price wins when present. Otherwise the Realm price is treated as
     * cents, so 499 becomes 4,99 € in German format.
     */
    private void updatePriceView() {
        if (skuDetails != null && StringUtils.isNotEmpty(skuDetails.getPrice())) {
            priceText.setText(skuDetails.getPrice());
        } else {
            priceText.setText(currencyFormat.format(book.getPrice() / 100.0));
        }

        sizeText.setText(FormatUtils.formatFileSize(book.getDownloadSize()));
    }

    @Override
    public void onProductDataUpdated(Map<String, SkuDetails> productData) {
        Log.d("SELTATEC", "-----> in fetchProductDataUpdateDidFinishWithUpdates 1");

        // A map without bookId leaves skuDetails unchanged, so the Realm price stays on screen.
        if (productData != null && productData.containsKey(bookId))
            skuDetails = productData.get(bookId);

        Log.d("SELTATEC", "-----> in fetchProductDataUpdateDidFinishWithUpdates 2, skuDetails: " + skuDetails);

        // The content is shown whether or not a matching product came back.
        activityIndicator.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);

        updatePriceView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no store provider or no network, nothing is fetched and the content appears at once
        // with the Realm price.
        if (app.storeProvider != null && WebUtils.isNetworkAvailable(getContext())) {
            try {
                app.storeProvider.fetchProductData(Arrays.asList(bookId), StoreProvider.ProductType.DEFAULT, this);
            } catch (Exception e) {

            }
        } else {
            activityIndicator.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // bookId must be restored before the Realm lookup below, since it is only in the saved
        // state after recreation.
        if (savedInstanceState != null) {
            this.bookId = savedInstanceState.getString("bookId");
        }

        book = realm.where(Book.class).equalTo("id", bookId).findFirst();
        progressDialog = new ProgressDialog(getActivity());

        View view = inflateDialogView(inflater, container, savedInstanceState, R.layout.shop_download_dialog, book.getTitle());

        priceText = (TextView) view.findViewById(R.id.textview_shop_download_price);
        freeForSubscribersText = (TextView) view.findViewById(R.id.textview_shop_download_free_for_subcribers);
        sizeText = (TextView) view.findViewById(R.id.textview_shop_download_size);
        activityIndicator = view.findViewById(R.id.view_shop_download_activity);
        contentView = view.findViewById(R.id.scrollview_shop_download);

        buyButton = (Button) view.findViewById(R.id.button_shop_download_buy);
        subscriptionBuyButton = (Button) view.findViewById(R.id.button_shop_download_buy_subscription);
        loginButton = (Button) view.findViewById(R.id.button_shop_download_login);

        // Books with no subscriptions hide both the subscriber note and the login button, leaving
        // only buying.
        if (book.getSubscriptions().size() == 0) {
            freeForSubscribersText.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
        } else {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startDownload();
                }
            });
        }

        // The subscription buy button is always hidden in this dialog.
        subscriptionBuyButton.setVisibility(View.GONE);

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyBook();
            }
        });

        // Shows the Realm price first; onProductDataUpdated may replace it with the store's price
        // later.
        updatePriceView();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("bookId", bookId);
    }
}
