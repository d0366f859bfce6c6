package de.seltatec.android.view.basket.internal;

import androidx.camera.core.j1_2;

/**
 * Interface to abstract away the specific image processing task.
 */
public interface VisionImageProcessor {

    /**
     * Processes the given image.
     */
    void process(j1_2 image, GraphicOverlay graphicOverlay);

    /**
     * Stops processing.
     */
    void stop();
}
