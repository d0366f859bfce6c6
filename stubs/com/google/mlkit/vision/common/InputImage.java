// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common, not served): a camera frame as an upright
// Bitmap, which the stand-in BarcodeScanner reads.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** rotationDegrees: the clockwise turn that makes the frame upright (ImageInfo.getRotationDegrees()). */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        Matrix turn = new Matrix();
        turn.postRotate(rotationDegrees);
        return new InputImage(rotationDegrees == 0 ? bitmap
                : Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), turn, true));
    }

    /** The upright frame; detection results are in its coordinates. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
