// Stand-in for CameraX's ImageAnalysis use case (camera-core, a device, not served): while its lifecycle owner
// is started it hands the camera's frame to the analyzer about 30 times a second, the next one only after
// the previous ImageProxy was closed (CameraX's keep-only-latest strategy). No frame file, no frames.
package androidx.camera.core;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    private static final long FRAME_INTERVAL_MS = 33;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable nextFrame = this::deliverFrame;
    private Executor executor;
    private Analyzer analyzer;

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    @Override
    void onBind() {
        scheduleFrame();
    }

    private void scheduleFrame() {
        handler.removeCallbacks(nextFrame);
        handler.postDelayed(nextFrame, FRAME_INTERVAL_MS);
    }

    private void deliverFrame() {
        if (owner == null || frame == null || owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        if (analyzer == null || !owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            scheduleFrame();
            return;
        }
        Analyzer frameAnalyzer = analyzer;
        ImageProxy image = new ImageProxy(frame, this::scheduleFrame);
        executor.execute(() -> frameAnalyzer.analyze(image));
    }

    public static final class Builder {
        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
