/*
 * Main-thread task that passes the provider's sku-details map, just filled by SkuDetailsCallback,
 * to the listener that requested the lookup.
 */
package de.seltatec.android.store;

/**
 * dispatch success event for sku data update
 */
class SuccessNotifyRunnable implements Runnable {

    final SkuDetailsCallback callback;

    SuccessNotifyRunnable(SkuDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        sendLookupSuccess();
    }

    private void sendLookupSuccess() {
        callback.listener.onProductDataUpdated(
                callback.provider.skuDetailsMap);
    }
}
