/*
 * Abstract contract for an app store backend: purchase launch, product-data lookup, purchasability
 * check, billing setup, purchase refresh and subscription validation. Subclasses read their
 * settings from the JSON config set through setConfig; DefaultStoreProvider reads the subscription
 * URL and credentials from it. Product data comes back through ProductDataUpdateListener as a map
 * from sku to SkuDetails.
 */
package de.seltatec.android.store;

import android.app.Activity;

import com.android.billingclient.api.SkuDetails;

import de.seltatec.android.domain.book.Book;
import de.seltatec.android.model.User;

import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.json.JSONObject;

public abstract class StoreProvider extends Observable {

    public enum ProductType {DEFAULT, SUBSCRIPTION}

    protected JSONObject config;

    public abstract void purchaseProduct(String productId, Activity activity);

    public abstract void fetchProductData(List<String> productIds, ProductType productType,
                                          ProductDataUpdateListener productDataUpdateListener);

    public JSONObject getConfig() {
        return config;
    }

    public void setConfig(JSONObject config) {
        this.config = config;
    }

    public interface ProductDataUpdateListener {
        void onProductDataUpdated(Map<String, SkuDetails> skuDetails);
    }

    public abstract boolean isBookPurchasable(Book book);
    public abstract void initBilling(Activity activity, String publicKey);
    public abstract void refreshPurchases();

    public abstract void validateSubscription(User user, String id, String subscriptionId, Activity activity, Runnable onSuccess);
}
