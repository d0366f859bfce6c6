package de.seltatec.android.view.basket.internal;

import android.graphics.RectF;

/**
 * Geometry of the scanning frame. The frame is centred in the overlay, where
 * BarcodeScannerProcessor looks for the code to report.
 */
class PreferenceUtils {

    /**
     * BARCODE: 80% of the overlay width, 40% of that high. QR: a square of 60% of the shorter
     * overlay side.
     */
    static RectF getScanFrameRect(GraphicOverlay overlay, BarcodeScannerProcessor.ScanningMode scanningMode) {
        float width, height;
        if (scanningMode == BarcodeScannerProcessor.ScanningMode.BARCODE) {
            width = overlay.getWidth() * 0.8f;
            height = width * 0.4f;
        } else {
            width = Math.min(overlay.getWidth(), overlay.getHeight()) * 0.6f;
            height = width;
        }
        float left = (overlay.getWidth() - width) / 2;
        float top = (overlay.getHeight() - height) / 2;
        return new RectF(left, top, left + width, top + height);
    }
}
