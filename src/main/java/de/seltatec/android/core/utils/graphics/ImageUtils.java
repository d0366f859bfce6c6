package de.seltatec.android.core.utils.graphics;

import android.content.Context;
import android.graphics.Bitmap;

public class ImageUtils {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static float convertPixelsToDp(Context context, int px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * CSS colour "#RRGGBB"; the alpha channel is dropped.
     */
    public static String toHexColor(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }

    /**
     * Scales bitmap, keeping its aspect ratio, to the largest size that fits width x height. A
     * height of 0 or less (a view not measured yet) leaves the height free.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        float scale = (float) width / bitmap.getWidth();
        if (height > 0) {
            scale = Math.min(scale, (float) height / bitmap.getHeight());
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
