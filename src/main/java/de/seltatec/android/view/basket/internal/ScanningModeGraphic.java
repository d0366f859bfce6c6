package de.seltatec.android.view.basket.internal;

/**
 * The scanning frame of the current mode: wide for barcodes, square for QR codes (see
 * PreferenceUtils.getScanFrameRect).
 */
class ScanningModeGraphic extends ScannerFrameGraphic {

    ScanningModeGraphic(GraphicOverlay overlay, BarcodeScannerProcessor.ScanningMode scanningMode) {
        super(overlay, scanningMode);
    }
}
