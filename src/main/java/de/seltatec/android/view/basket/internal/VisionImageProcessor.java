package de.seltatec.android.view.basket.internal;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;

/**
 * Interface to abstract away the specific image processing task.
 */
public interface VisionImageProcessor {

    /**
     * Processes the given image.
     */
    void processImage(ImageProxy image, GraphicOverlay graphicOverlay) throws MlKitException;

    /**
     * Stops processing.
     */
    void stop();
}
