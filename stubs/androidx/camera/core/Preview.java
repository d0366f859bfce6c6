// Stand-in for CameraX's Preview use case (camera-core, a device, not served): shows the camera's frame on
// the surface provider of a PreviewView.
package androidx.camera.core;

import android.graphics.Bitmap;

public final class Preview extends UseCase {
    /** Stand-in of CameraX's surface provider: it is handed the frame itself instead of a surface request. */
    public interface SurfaceProvider {
        void onSurfaceRequested(Bitmap frame);
    }

    private SurfaceProvider surfaceProvider;

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
        onBind();
    }

    @Override
    void onBind() {
        if (surfaceProvider != null && frame != null) {
            surfaceProvider.onSurfaceRequested(frame);
        }
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
