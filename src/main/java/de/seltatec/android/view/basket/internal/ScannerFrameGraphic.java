/*
 * Draws a scanning frame over the overlay: it dims the whole canvas, cuts a transparent rounded
 * rectangle out of the dimmed layer and outlines that hole in white. The frame rectangle is read
 * once in the constructor from the overlay and the scanning mode, and every draw call reuses it.
 */
package de.seltatec.android.view.basket.internal;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

abstract class ScannerFrameGraphic extends GraphicOverlay.Graphic {

    final RectF frameBounds;
    final Paint outlinePaint;
    private final Paint strokePaint = new Paint();
    private final Paint backgroundPaint;
    private final Paint clearPaint;
    final int cornerRadius;

    ScannerFrameGraphic(GraphicOverlay overlay, BarcodeScannerProcessor.ScanningMode scanningMode) {
        super(overlay);

        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3f);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.parseColor("#99000000"));

        clearPaint = new Paint();
        clearPaint.setStrokeWidth(strokePaint.getStrokeWidth());
        // CLEAR mode erases pixels to full transparency, so drawing with this paint removes the
        // dimming already on the same canvas rather than painting over it.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        cornerRadius = 12;

        outlinePaint = new Paint();
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(strokePaint.getStrokeWidth());
        // The corner effect uses the same radius of 12 that draw() passes to drawRoundRect, so a
        // path stroked with this paint gets rounded corners that match the cut-out frame.
        outlinePaint.setPathEffect(new CornerPathEffect(cornerRadius));

        frameBounds = PreferenceUtils.getScanFrameRect(overlay, scanningMode);
    }

    /**
     * Draws a darkened background with a cleared, outlined scanning frame.
     *
     * @param canvas drawing canvas
     */
    @Override
    public void draw(Canvas canvas) {
        // The order of steps matters: the dimming must come first so the clear paint below has
        // something to erase.
        canvas.drawRect(0f, 0f, canvas.getWidth(), canvas.getHeight(), backgroundPaint);

        clearPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(frameBounds, cornerRadius, cornerRadius, clearPaint);

        clearPaint.setStyle(Paint.Style.STROKE);
        // The fill only clears the interior. This stroke also clears a band half the 3-pixel width
        // outside the edge, so the white outline below sits on a transparent band.
        canvas.drawRoundRect(frameBounds, cornerRadius, cornerRadius, clearPaint);

        canvas.drawRoundRect(frameBounds, cornerRadius, cornerRadius, strokePaint);

    }
}
