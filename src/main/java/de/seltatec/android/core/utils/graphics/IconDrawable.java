/*
 * Draws a round hotspot icon with three anti-aliased paints that the constructor sets up once.
 * draw paints the disc, then the ring, then the centred symbol. toBitmap renders the same drawing
 * into a bitmap of the icon size. setAlpha and setColorFilter pass their value to all three
 * paints, so they act on the whole icon.
 */
package de.seltatec.android.core.utils.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A round hotspot icon, 48 dp: a disc in the fill colour with a border ring and, in the primary
 * colour, the symbol of the icon index: 0 info, 1 video, 2 audio, 3 phone, 4 web link, 5 page
 * link, 6 product, 7 slideshow, 8 article (higher indices wrap around).
 */
public class IconDrawable extends Drawable {
    /**
     * Holds one symbol character per icon index, in index order; its length is the modulus that
     * makes indices wrap.
     */
    private static final String SYMBOLS = "i\u25B6\u266A\u260E\u2197\u2192+\u25A3\u00B6";

    private final int size;
    private final float borderWidth;
    private final String symbol;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint symbolPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * borderWidth is in dp.
     */
    public IconDrawable(Context context, int iconIndex, int primaryColor, int fillColor, int borderColor, int borderWidth) {
        float density = context.getResources().getDisplayMetrics().density;
        // The icon is 48 dp in pixels, e.g. 144 px at density 3.0; the bounds, the bitmap and the
        // text size all follow from this value.
        this.size = Math.round(48 * density);
        this.borderWidth = borderWidth * density;
        // abs and then modulo let negative or large indices still pick a symbol: index 11 gives 11
        // % 9 = 2, and -3 gives 3.
        this.symbol = String.valueOf(SYMBOLS.charAt(Math.abs(iconIndex) % SYMBOLS.length()));
        fillPaint.setColor(fillColor);
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(this.borderWidth);
        symbolPaint.setColor(primaryColor);
        symbolPaint.setTextAlign(Paint.Align.CENTER);
        symbolPaint.setTextSize(size / 2f);
        // Setting the bounds here gives the drawable its size before any view sets its own bounds.
        setBounds(0, 0, size, size);
    }

    public Bitmap toBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        float center = size / 2f;
        // A stroke straddles its path, so the radius is pulled in by half the border width to keep
        // the ring inside the icon: size 144 with border 6 gives 72 - 3 = 69.
        float radius = center - borderWidth / 2;
        canvas.drawCircle(center, center, radius, fillPaint);
        canvas.drawCircle(center, center, radius, borderPaint);
        // drawText places the baseline, and ascent is negative, so the baseline is shifted down by
        // half of -(ascent + descent) to put the glyph's vertical middle at the centre.
        canvas.drawText(symbol, center, center - (symbolPaint.descent() + symbolPaint.ascent()) / 2, symbolPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        borderPaint.setAlpha(alpha);
        symbolPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        borderPaint.setColorFilter(colorFilter);
        symbolPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // The corners outside the disc stay transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
