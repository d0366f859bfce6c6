// Stand-in for CameraX's ImageProxy (camera-core, a device, not served): one camera frame handed to an
// ImageAnalysis.Analyzer. close() releases it, after which the analysis delivers the next frame.
package androidx.camera.core;

import android.graphics.Bitmap;

public final class ImageProxy implements AutoCloseable {
    private final Bitmap frame;
    private Runnable onClose;

    ImageProxy(Bitmap frame, Runnable onClose) {
        this.frame = frame;
        this.onClose = onClose;
    }

    public int getWidth() {
        return frame.getWidth();
    }

    public int getHeight() {
        return frame.getHeight();
    }

    /** Frames come upright from the frame file: rotation 0. */
    public ImageInfo getImageInfo() {
        return () -> 0;
    }

    public Bitmap toBitmap() {
        return frame;
    }

    @Override
    public void close() {
        if (onClose != null) {
            onClose.run();
            onClose = null;
        }
    }
}
