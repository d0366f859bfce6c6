// Stand-in for CameraX's ImageInfo (camera-core, a device, not served): the metadata of a frame.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
