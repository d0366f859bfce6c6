// Stand-in for ML Kit's Barcode (com.google.mlkit:barcode-scanning 16.x, not served): one code found by the
// stand-in BarcodeScanner, with its encoded text and its box in the image.
package com.google.mlkit.vision.barcode;

import android.graphics.Rect;

public class Barcode {
    private final String rawValue;
    private final Rect boundingBox;

    Barcode(String rawValue, Rect boundingBox) {
        this.rawValue = rawValue;
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public String getRawValue() {
        return rawValue;
    }
}
