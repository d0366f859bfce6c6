package de.seltatec.android.view.basket.internal;

import android.content.Context;

import androidx.camera.core.ImageProxy;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;

/**
 * Hands each camera frame to the detector of the subclass and delivers its result on the main
 * thread together with the overlay. After stop, frames are closed unprocessed and pending results
 * are dropped.
 */
public abstract class VisionProcessorBase<T> implements VisionImageProcessor {

    private final ScopedExecutor executor;
    private boolean isShutdown = false;

    protected VisionProcessorBase(Context context) {
        executor = new ScopedExecutor(ContextCompat.getMainExecutor(context));
    }

    protected abstract Task<T> detectInImage(InputImage image);

    protected abstract void onSuccess(T results, GraphicOverlay graphicOverlay);

    protected abstract void onFailure(Exception e);

    /**
     * The frame is closed once the detector is done with it, so the camera can deliver the next.
     */
    @Override
    public void processImage(final ImageProxy image, final GraphicOverlay graphicOverlay) throws MlKitException {
        if (isShutdown) {
            image.close();
            return;
        }
        detectInImage(InputImage.fromBitmap(image.toBitmap(), image.getImageInfo().getRotationDegrees()))
                .addOnSuccessListener(executor, results -> {
                    onSuccess(results, graphicOverlay);
                    graphicOverlay.postInvalidate();
                })
                .addOnFailureListener(executor, e -> onFailure(e))
                .addOnCompleteListener(task -> image.close());
    }

    @Override
    public void stop() {
        isShutdown = true;
        executor.shutdown();
    }
}
