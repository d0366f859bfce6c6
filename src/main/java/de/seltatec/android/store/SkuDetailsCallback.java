/*
 * Receives the asynchronous sku-details reply started by DefaultStoreProvider.fetchProductData. It
 * stores each returned SkuDetails in the provider's shared skuDetailsMap, then posts a success or
 * failure runnable to the provider's main-thread handler, and that runnable calls the listener
 * with the map. The requested ids are used only in the error log.
 */
package de.seltatec.android.store;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

import com.android.billingclient.api.SkuDetailsResponseListener;

import org.apache.commons.lang3.StringUtils;

class SkuDetailsCallback implements SkuDetailsResponseListener {

    final DefaultStoreProvider provider;
    final List skus;
    final StoreProvider.ProductDataUpdateListener listener;

    SkuDetailsCallback(DefaultStoreProvider provider, List skus, StoreProvider.ProductDataUpdateListener listener) {
        this.provider = provider;
        this.skus = skus;
        this.listener = listener;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

        Log.d(DefaultStoreProvider.TAG, "-----> in fetchProductDataUpdate, onSkuDetailsResponse");

        int responseCode = billingResult.getResponseCode();

        // An OK reply with a null or empty list is treated as a failure too.
        if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null
                && !skuDetailsList.isEmpty()) {
            Log.d(DefaultStoreProvider.TAG, "-----> in fetchProductDataUpdate, onSkuDetailsResponse OK");

            //remember details for this sku
            for (SkuDetails skuDetails : skuDetailsList) {

                String sku = skuDetails.getSku();

                Log.d(DefaultStoreProvider.TAG, "-----> found inapp purchase with sku: " + sku + " and title: " + skuDetails.getTitle());

                // Keyed by the sku the store reports; an id that is already present is overwritten
                // with the newer details.
                provider.skuDetailsMap.put(sku, skuDetails);
            }

            //notify listener
            if (listener != null) {
                Log.d(DefaultStoreProvider.TAG, "-----> in fetchProductDataUpdate, onSkuDetailsResponse OK, calling productDataUpdateListener");

                DefaultStoreProvider.mainHandler.post(new SuccessNotifyRunnable(SkuDetailsCallback.this));
            }

        } else {
            Log.e(DefaultStoreProvider.TAG, "----> could not retrieve sku details for ids " + StringUtils.join(skus, ", ") + ", debug message: " + billingResult.getDebugMessage());

            // With a null listener, the reply is only stored or logged.
            if (listener != null) {
                DefaultStoreProvider.mainHandler.post(new FailureNotifyRunnable(SkuDetailsCallback.this));
            }
        }
    }
}
