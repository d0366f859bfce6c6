package de.seltatec.android.view.basket.internal;

/**
 * Receives the raw value of a code the scanner found in the frame centre.
 */
public interface ExchangeScannedData {
    void onDataScanned(String data);
}
