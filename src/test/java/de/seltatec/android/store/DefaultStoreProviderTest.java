package de.seltatec.android.store;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.android.billingclient.api.BillingResult;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.view.MainActivity;

import eu.toa.toaeurope.TestBackend;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DefaultStoreProviderTest {

    @Test
    public void explore() throws Exception {
        TestBackend.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.contains("Billing") || item.tag.contains("SELTATEC")) System.out.println("LOG " + item.tag + " " + item.msg + " " + item.throwable);
        }
        final List<String> times = new ArrayList<>();
        DefaultStoreProvider p = new DefaultStoreProvider() {
            @Override
            public void onBillingSetupFinished(BillingResult r) {
                times.add(SystemClock.uptimeMillis() + ":" + r.getResponseCode() + ":" + r.getDebugMessage());
                super.onBillingSetupFinished(r);
            }
        };
        long t0 = SystemClock.uptimeMillis();
        System.out.println("T0 " + t0);
        p.initBilling(activity, "x");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(120));
        System.out.println("TIMES " + times);
    }
}
