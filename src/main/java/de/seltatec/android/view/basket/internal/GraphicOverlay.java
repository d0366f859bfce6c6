package de.seltatec.android.view.basket.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view which renders a series of custom graphics to be overlaid on top of an associated preview
 * (i.e., the camera preview). The creator can add graphics objects and clear them, triggering the
 * appropriate drawing and invalidation within the view.
 *
 * <p>Supports scaling and mirroring of the graphics relative the camera's preview properties. The
 * idea is that detection items are expressed in terms of a preview size, but need to be scaled up
 * to the full view size, and also mirrored if the source is flipped.
 *
 * <p>Associated {@link Graphic} items should use the following methods to convert to view
 * coordinates for the graphics that are drawn: ( * {@link Graphic#scale(float)} adjusts the size of
 * the supplied value from the preview scale to the view scale. ( * {@link Graphic#translateX(float)}
 * and {@link Graphic#translateY(float)} adjust the coordinate from the preview's coordinate system
 * to the view coordinate system.
 */
public class GraphicOverlay extends View {
    private int imageWidth;
    private int imageHeight;
    // The number of horizontal pixels needed to be cropped on each side to fit the image with the
    // area of overlay View after scaling.
    private float offsetX;
    // The number of vertical pixels needed to be cropped on each side to fit the image with the
    // area of overlay View after scaling.
    private float offsetY;
    private boolean mirrored;
    /**
     * Guards graphics and the image fields. They are written through addGraphic, clear and
     * setImageSourceInfo and read in onDraw.
     */
    private final Object lock = new Object();
    private final List<Graphic> graphics = new ArrayList<>();
    // Matrix for transforming from image coordinates to overlay view coordinates.
    private final Matrix matrix = new Matrix();
    // The factor of overlay View size to image size. Anything in the image coordinates need to be
    // scaled by this amount to fit with the area of overlay View.
    private float scaleFactor = 1.0f;
    /**
     * Set when the image info or the layout changes; updateTransformation recomputes only while it
     * is set.
     */
    private boolean dirty = true;

    /**
     * Per-axis stretch used only by translateRect and updated in onDraw. Until the first draw with
     * a known image size both stay 1, so rects pass through unchanged.
     */
    private float scaleX = 1f;
    private float scaleY = 1f;

    /**
     * Base class for a custom graphics object to be rendered within the graphic overlay. Subclass
     * this and implement the {@link Graphic#draw(Canvas)} method to define the graphics element. Add
     * instances to the overlay using {@link GraphicOverlay#addGraphic(Graphic)}.
     */
    public abstract static class Graphic {
        private GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        /**
         * Draw the graphic on the supplied canvas. Drawing should use the following methods to convert to
         * view coordinates for the graphics that are drawn:
         *
         * <p>(* {@link Graphic#scale(float)} adjusts the size of the supplied value from the preview
         * scale to the view scale. (* {@link Graphic#translateX(float)} and {@link
         * Graphic#translateY(float)} adjust the coordinate from the preview's coordinate system to the
         * view coordinate system.
         *
         * @param canvas drawing canvas
         */
        public abstract void draw(Canvas canvas);

        /**
         * Adjusts a horizontal value of the supplied value from the preview scale to the view scale.
         */
        public float scale(float imagePixel) {
            return imagePixel * overlay.scaleFactor;
        }

        public Matrix getMatrix() {
            return overlay.matrix;
        }

        /**
         * Adjusts the x coordinate from the preview's coordinate system to the view coordinate system.
         */
        public float translateX(float x) {
            if (overlay.mirrored) {
                // Mirrors about the view's vertical centre, matching the matrix. Example: with
                // scale 3 and offsetX 180, x=100 gives 120, or 960 in a 1080-wide view when
                // mirrored.
                return overlay.getWidth() - (scale(x) - overlay.offsetX);
            } else {
                return scale(x) - overlay.offsetX;
            }
        }

        /**
         * Adjusts the y coordinate from the preview's coordinate system to the view coordinate system.
         */
        public float translateY(float y) {
            return scale(y) - overlay.offsetY;
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A new view size changes the crop, so the transformation must be recomputed on the next
        // draw.
        addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            dirty = true;
        });
    }

    private void updateTransformation() {
        // With no image size yet nothing is computed and the previous scaleFactor and offsets
        // stay. dirty stays set, so a later draw retries.
        if (!dirty || imageWidth <= 0 || imageHeight <= 0) {
            return;
        }

        float viewAspectRatio = (float) getWidth() / getHeight();
        float imageAspectRatio = (float) imageWidth / imageHeight;
        offsetX = 0f;
        offsetY = 0f;
        // Fit by covering: the image fills the view on the tighter axis and the excess is split
        // between both sides. Example: view 1080x1920 and image 480x640 give aspect 0.5625 < 0.75,
        // so scaleFactor is 1920/640=3 and offsetX is (1440-1080)/2=180.
        if (viewAspectRatio > imageAspectRatio) {
            // The image needs to be vertically cropped to be displayed in this view.
            scaleFactor = (float) getWidth() / imageWidth;
            offsetY = ((float) getWidth() / imageAspectRatio - getHeight()) / 2;
        } else {
            // The image needs to be horizontally cropped to be displayed in this view.
            scaleFactor = (float) getHeight() / imageHeight;
            offsetX = ((float) getHeight() * imageAspectRatio - getWidth()) / 2;
        }

        // Order matters. Post operations apply after the scale, so the offsets are in view pixels
        // and the mirror flips the already placed image about the view centre.
        matrix.reset();
        matrix.setScale(scaleFactor, scaleFactor);
        matrix.postTranslate(-offsetX, -offsetY);

        if (mirrored) {
            matrix.postScale(-1f, 1f, getWidth() / 2f, getHeight() / 2f);
        }

        dirty = false;
    }

    /**
     * Adds a graphic to the overlay.
     */
    public void addGraphic(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    /**
     * Removes all graphics from the overlay.
     */
    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    /**
     * Sets the image size and whether it is flipped, which informs how to transform image
     * coordinates later.
     */
    public void setImageSourceInfo(int imageWidth, int imageHeight, boolean isFlipped) {
        if (imageWidth < 0) {
            throw new IllegalStateException("image width must be positive");
        }
        if (imageHeight < 0) {
            throw new IllegalStateException("image height must be positive");
        }
        synchronized (lock) {
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.mirrored = isFlipped;
            dirty = true;
        }
        postInvalidate();
    }

    public RectF translateRect(Rect rect) {
        return new RectF(scaleXValue(rect.left),
                scaleYValue(rect.top),
                scaleXValue(rect.right),
                scaleYValue(rect.bottom));
    }

    public float scaleXValue(float value) {
        return  value * scaleX;
    }

    public float scaleYValue(float value) {
        return value * scaleY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            updateTransformation();

            // Stretch factors from image to view size, used by translateRect.
            if (imageWidth > 0 && imageHeight > 0) {
                // Unlike scaleFactor, these stretch each axis independently. With the example
                // above, scaleX is 2.25 and scaleY is 3.
                scaleX = (float) getWidth() / imageWidth;
                scaleY = (float) getHeight() / imageHeight;
            }

            // Drawn in insertion order, so later graphics paint over earlier ones.
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
