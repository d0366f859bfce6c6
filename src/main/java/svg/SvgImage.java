/*
 * Rasterises a parsed SVG into a BitmapDrawable sized for the screen density; SvgLoader builds it
 * through the package-private constructor.
 */
package svg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.caverock.androidsvg.SVG;

public class SvgImage {

    private final SVG svg;

    SvgImage(SVG svg) {
        this.svg = svg;
    }

    /**
     * Renders the image at its document size (its viewBox size when it has none), taken as dp.
     */
    public BitmapDrawable toDrawable(Context context) {
        RectF size = svg.getDocumentWidth() > 0 ? new RectF(0, 0, svg.getDocumentWidth(), svg.getDocumentHeight()) : svg.getDocumentViewBox();
        float density = context.getResources().getDisplayMetrics().density;
        // Example: a 24 by 24 document at density 2.0 gives a 48 by 48 bitmap, and renderToCanvas
        // scales the drawing to fill it.
        Bitmap bitmap = Bitmap.createBitmap(Math.round(size.width() * density), Math.round(size.height() * density), Bitmap.Config.ARGB_8888);
        svg.renderToCanvas(new Canvas(bitmap), new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
