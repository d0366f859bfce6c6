/*
 * Runs ML Kit barcode detection on camera images and reports at most one decoded value per result
 * to an ExchangeScannedData callback. The constructor fixes the accepted formats from the
 * ScanningMode, and detectInImage hands each InputImage to that scanner. onSuccess redraws the
 * overlay and forwards the raw value of the first barcode whose box covers the overlay centre.
 * stop releases the scanner.
 */
package de.seltatec.android.view.basket.internal;

import android.content.Context;
import android.graphics.RectF;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

public class BarcodeScannerProcessor extends VisionProcessorBase<List<Barcode>> {

    private static final String TAG = "BarcodeProcessor";

    private final ScanningMode scanningMode;
    private final BarcodeScanner barcodeScanner;
    /**
     * Receives each chosen raw value; the shown code assigns it only in the constructor.
     */
    private ExchangeScannedData exchangeScannedData;

    public BarcodeScannerProcessor(Context context, ExchangeScannedData exchangeScannedData, ScanningMode scanningMode) {
        super(context);
        this.scanningMode = scanningMode;
        BarcodeScannerOptions.Builder optionsBuilder = new BarcodeScannerOptions.Builder();
        // BARCODE mode accepts the eleven listed format codes; QR mode accepts only the single
        // code 256.
        if (scanningMode == ScanningMode.BARCODE) {
            optionsBuilder = optionsBuilder.setBarcodeFormats(4096, 8, 2, 4, 1, 64, 32, 128, 2048, 512, 1024);
        } else {
            optionsBuilder = optionsBuilder.setBarcodeFormats(256);
        }

        BarcodeScannerOptions options = optionsBuilder.build();
        barcodeScanner = BarcodeScanning.getClient(options);
        this.exchangeScannedData = exchangeScannedData;
    }

    @Override
    protected Task<List<Barcode>> detectInImage(InputImage image) {
        return barcodeScanner.process(image);
    }

    @Override
    protected void onFailure(Exception e) {
        Log.e(TAG, "Barcode detection failed " + e);
    }

    @Override
    protected void onSuccess(List<Barcode> barcodes, GraphicOverlay graphicOverlay) {
        // The overlay is cleared and the mode graphic added again on every result, so graphics
        // from an earlier result do not remain.
        graphicOverlay.clear();
        graphicOverlay.addGraphic(new ScanningModeGraphic(graphicOverlay, scanningMode));

        // Picks the first barcode with a value whose area covers the center of the overlay.
        Barcode targetBarcode = null;
        for (int i = 0; i < barcodes.size(); ++i) {
            Barcode barcode = barcodes.get(i);
            if (barcode != null && barcode.getRawValue() != null
                    && !barcode.getRawValue().isEmpty()) {

                // translateRect stretches image coordinates by the overlay's scaleX and scaleY,
                // which onDraw sets to view size over image size. Example: a 480x640 image on a
                // 1080x1440 overlay gives 2.25 on both axes, so box (200,280)-(280,360) becomes
                // (450,630)-(630,810) and contains the centre (540,720).
                RectF barcodeRect = graphicOverlay.translateRect(barcode.getBoundingBox());

                if(barcodeRect.contains(graphicOverlay.getWidth()/2.0F, graphicOverlay.getHeight()/2.0F)) {
                    targetBarcode = barcode;
                    break;
                }
            }
        }

        // A result with no non-empty value covering the centre sends nothing.
        if(targetBarcode != null) {
            exchangeScannedData.onDataScanned(targetBarcode.getRawValue());
        }
    }

    @Override
    public void stop() {
        super.stop();
        // Closes the ML Kit client after the base class has stopped.
        barcodeScanner.close();
    }

    public enum ScanningMode {
        BARCODE,
        QR
    }
}
