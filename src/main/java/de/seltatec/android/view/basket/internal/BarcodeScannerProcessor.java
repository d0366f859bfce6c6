package de.seltatec.android.view.basket.internal;

import a7.c_2;
import a7.d_2;

import android.content.Context;
import android.graphics.RectF;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.List;

public class BarcodeScannerProcessor extends VisionProcessorBase<List<a7.a_2>> {

    private static final String TAG = "BarcodeProcessor";

    private final ScanningMode scanningMode;
    private final a7.b_2 barcodeScanner;
    private ExchangeScannedData exchangeScannedData;

    public BarcodeScannerProcessor(Context context, ExchangeScannedData exchangeScannedData, ScanningMode scanningMode) {
        super(context);
        this.scanningMode = scanningMode;
        c_2.a_2 optionsBuilder = new c_2.a_2();
        // BARCODE mode passes eleven format flags to the builder. Any other mode, QR included,
        // passes only the single one.
        if (scanningMode == ScanningMode.BARCODE) {
            optionsBuilder = optionsBuilder.b(4096, 8, 2, 4, 1, 64, 32, 128, 2048, 512, 1024);
        } else {
            optionsBuilder = optionsBuilder.b(256);
        }

        c_2 options = optionsBuilder.a();
        barcodeScanner = d_2.a(options);
        this.exchangeScannedData = exchangeScannedData;
    }

    @Override
    protected Task<List<a7.a_2>> detectInImage(c7.a_2 image) {
        return barcodeScanner.u(image);
    }

    @Override
    protected void onFailure(Exception e) {
        Log.e(TAG, "Barcode detection failed " + e);
    }

    @Override
    protected void onSuccess(List<a7.a_2> barcodes, GraphicOverlay graphicOverlay) {
        // Clearing first keeps one ScanningModeGraphic per result; without it the overlay would
        // gain one graphic per frame.
        graphicOverlay.clear();
        graphicOverlay.addGraphic(new ScanningModeGraphic(graphicOverlay, scanningMode));

        // Picks the first barcode with a value whose area covers the center of the overlay.
        a7.a_2 targetBarcode = null;
        for (int i = 0; i < barcodes.size(); ++i) {
            a7.a_2 barcode = barcodes.get(i);
            if (barcode != null && barcode.c() != null
                    && !barcode.c().isEmpty()) {

                // Mapped into view coordinates so it can be tested against the overlay centre.
                RectF barcodeRect = graphicOverlay.translateRect(barcode.a());

                if(barcodeRect.contains(graphicOverlay.getWidth()/2.0F, graphicOverlay.getHeight()/2.0F)) {
                    targetBarcode = barcode;
                    break;
                }
            }
        }

        // This runs for every frame that has a match, so the same value can be delivered many
        // times. Frames without a match report nothing.
        if(targetBarcode != null) {
            exchangeScannedData.onDataScanned(targetBarcode.c());
        }
    }

    @Override
    public void stop() {
        super.stop();
        barcodeScanner.close();
    }

    public enum ScanningMode {
        BARCODE,
        QR
    }
}
