/*
 * Lazily requests the CameraX ProcessCameraProvider and publishes it through LiveData once the
 * asynchronous lookup completes. The first getCameraProvider call creates the LiveData and starts
 * the request, and later calls return the same LiveData without starting another.
 */
package de.seltatec.android.view.basket.internal;

import android.app.Application;
import android.util.Log;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

/** View model for interacting with CameraX cameraProvider. */
public final class CameraXViewModel extends AndroidViewModel {

    private MutableLiveData<ProcessCameraProvider> cameraProvider;

    public CameraXViewModel(Application application) {
        super(application);
    }

    /**
     * Runs on the main executor, which LiveData.setValue requires; if the future failed, the error
     * is logged and the LiveData stays without a value.
     */
    private void onProviderAvailable(ListenableFuture cameraProviderFuture) {
        try {
            cameraProvider.setValue((ProcessCameraProvider) cameraProviderFuture.get());
        } catch (ExecutionException | InterruptedException e) {
            Log.e("CameraXViewModel", "Unhandled exception", e);
        }
    }

    public LiveData<ProcessCameraProvider> getCameraProvider() {
        if (cameraProvider == null) {
            cameraProvider = new MutableLiveData<>();
            ListenableFuture cameraProviderFuture = ProcessCameraProvider.getInstance(getApplication());
            cameraProviderFuture.addListener(
                    () -> onProviderAvailable(cameraProviderFuture),
                    ContextCompat.getMainExecutor(getApplication()));
        }

        return cameraProvider;
    }
}
