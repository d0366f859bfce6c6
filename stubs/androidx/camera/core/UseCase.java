// Stand-in for CameraX's UseCase (camera-core, a device, not served): the base of Preview and ImageAnalysis,
// which the stand-in ProcessCameraProvider binds to a lifecycle owner and the camera's frame.
package androidx.camera.core;

import android.graphics.Bitmap;

import androidx.lifecycle.LifecycleOwner;

public abstract class UseCase {
    LifecycleOwner owner;
    Bitmap frame;

    /** Called by ProcessCameraProvider; frame is null when the camera has no frame file. */
    public void bind(LifecycleOwner owner, Bitmap frame) {
        this.owner = owner;
        this.frame = frame;
        onBind();
    }

    public void unbind() {
        owner = null;
        frame = null;
    }

    abstract void onBind();
}
