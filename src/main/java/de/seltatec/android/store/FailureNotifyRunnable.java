/*
 * Main-thread task that hands the provider's current sku-details map to the waiting listener after
 * a failed lookup, so details fetched earlier still reach it.
 */
package de.seltatec.android.store;

/**
 * dispatch failure event for sku data update
 */
class FailureNotifyRunnable implements Runnable {

    final SkuDetailsCallback callback;

    FailureNotifyRunnable(SkuDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        sendLookupFailure();
    }

    private void sendLookupFailure() {
        callback.listener.onProductDataUpdated(
                callback.provider.skuDetailsMap);
    }
}
