package eu.toa.toaeurope;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.greenrobot.event.EventBus;
import de.seltatec.android.SeltatecAndroidApplication;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/**
 * The stub backend on 127.0.0.1:8765 (where settings.json points), started once per test JVM (a system
 * property marks it, since each Robolectric sandbox loads this class anew).
 */
public final class TestBackend {

    public static void start() throws Exception {
        // A test is a new app start: the screens of earlier tests (never destroyed) leave the process-wide bus.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // Retrofit answers on the main thread only on Android (a "Dalvik" VM), as the app expects there.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        new retrofit2.Retrofit.Builder();
        System.setProperty("java.vm.name", vm);
        StubServer.clearGrants();
        synchronized (System.class) {
            if (System.getProperty("stub.server.started") == null) {
                StubServer.start(8765);
                System.setProperty("stub.server.started", "true");
            }
        }
    }

    /**
     * Lets background requests answer and runs what they post to the main looper: at least 3 s, and on
     * while the app says a news refresh or catalogue sync is running.
     */
    public static void settle() throws InterruptedException {
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
        int quiet = 0;
        for (int i = 0; i < 300 && (i < 30 || quiet < 5); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            quiet = app.configuration.isSyncing() ? 0 : quiet + 1;
        }
    }
}
