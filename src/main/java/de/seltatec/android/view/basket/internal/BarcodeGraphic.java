package de.seltatec.android.view.basket.internal;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.mlkit.vision.barcode.Barcode;

public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private Paint paint;
    private Barcode barcode;

    /**
     * Draws the bounding box of the barcode on the supplied canvas.
     */
    @Override
    public void draw(Canvas canvas) {
        if (barcode == null) {
            throw new IllegalStateException("Attempting to draw a null barcode.");
        }

        // Draws the bounding box around the BarcodeBlock.
        RectF rect = new RectF(barcode.getBoundingBox());
        // Each edge is mapped on its own. With a mirrored overlay translateX swaps the horizontal
        // order, so left ends up greater than right.
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, paint);
    }

    protected BarcodeGraphic() {
        super(null);
    }
}
