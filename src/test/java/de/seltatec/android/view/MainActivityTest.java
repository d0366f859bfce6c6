/*
 * Robolectric tests of the main activity, which move the main looper by hand. The tab test starts
 * TestBackend, builds the activity and clicks every tab button in turn, checking its label, the
 * fragment class it opens, that the fragment is resumed and which buttons are enabled, then
 * recreates the activity. The billing test registers this instance on the default EventBus, so
 * onEvent fills storeEvents, and counts setup attempts from log lines while moving the clock to
 * each retry deadline.
 */
package de.seltatec.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.LinearLayout;

import de.greenrobot.event.EventBus;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.events.StoreTransactionEvent;
import de.seltatec.android.view.basket.internal.BasketInternalFragment;
import de.seltatec.android.view.basket.internal.ProductSearchFragment;
import de.seltatec.android.view.locationfinder.LocationFinderFragment;
import de.seltatec.android.view.news.NewsFragment;
import de.seltatec.android.view.shop.ShopFragment;

import eu.toa.toaeurope.R;
import eu.toa.toaeurope.TestBackend;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final List<StoreTransactionEvent> storeEvents = new ArrayList<>();

    /**
     * EventBus finds this subscriber by its public onEvent name and parameter type once register
     * is called; if it were not found, storeEvents would stay empty and the billing test would
     * pass without checking anything.
     */
    public void onEvent(StoreTransactionEvent event) {
        storeEvents.add(event);
    }

    /** The launcher shows one tab per component of settings.json, in order, and opens the first; each tab opens its fragment. */
    @Test
    public void startShowsTheConfiguredTabsAndEachOpensItsFragment() throws Exception {
        TestBackend.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        LinearLayout tabs = activity.findViewById(R.id.layout_main_tabs);
        // Parallel arrays indexed by tab position: tabs 1 and 2 both open a ShopFragment, and
        // index 3, Scanner, opens ProductSearchFragment.
        String[] titles = {"News", "Shop", "Bibliothek", "Scanner", "Warenkorb", "Standorte"};
        Class<?>[] fragments = {NewsFragment.class, ShopFragment.class, ShopFragment.class, ProductSearchFragment.class,
                BasketInternalFragment.class, LocationFinderFragment.class};
        assertEquals(titles.length, tabs.getChildCount());
        // Checks that getCurrentFragment is the fragment actually attached to the content
        // container, not only a reference the activity keeps.
        assertSame(activity.getCurrentFragment(), activity.getSupportFragmentManager().findFragmentById(R.id.layout_main_content));
        assertTrue(activity.getCurrentFragment() instanceof NewsFragment);
        assertFalse(tabs.getChildAt(0).isEnabled());

        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((Button) tabs.getChildAt(i)).getText().toString());
            tabs.getChildAt(i).performClick();
            TestBackend.settle();
            assertEquals(fragments[i], activity.getCurrentFragment().getClass());
            assertTrue(activity.getCurrentFragment().isResumed());
            assertFalse(tabs.getChildAt(i).isEnabled());
            // Samples one other tab that must be enabled again: tab 1 while tab 0 is open,
            // otherwise tab 0, e.g. for i = 3 it checks tab 0.
            assertTrue(tabs.getChildAt(i == 0 ? 1 : 0).isEnabled());
        }

        // Turning the device keeps the open tab.
        tabs.getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() replaces the activity with a new instance as a configuration change does, so
        // activity and tabs must be looked up again; the old references point at the destroyed
        // instance.
        activity = controller.recreate().get();
        tabs = activity.findViewById(R.id.layout_main_tabs);
        assertTrue(activity.getCurrentFragment() instanceof ProductSearchFragment);
        assertSame(activity.getCurrentFragment(), activity.getSupportFragmentManager().findFragmentById(R.id.layout_main_content));
        assertFalse(tabs.getChildAt(3).isEnabled());
        assertTrue(tabs.getChildAt(0).isEnabled());
    }

    /** Without a Play Store the billing set up at start stays unconnected, retries after 1 s, 2 s, 4 s and grants nothing. */
    @Test
    public void billingWithoutPlayStoreRetriesAndGrantsNothing() {
        EventBus.getDefault().register(this);
        // Taken before the activity is built, so the retry deadlines are measured from the start
        // of setup, where the first attempt happens.
        long start = SystemClock.uptimeMillis();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, setupAttempts());

        // Because delay *= 2 runs before next += delay, attempt 2 is due at start + 1000 ms,
        // attempt 3 at start + 3000 and attempt 4 at start + 7000.
        long delay = 1000;
        long next = start + delay;
        for (int attempt = 2; attempt <= 4; attempt++, delay *= 2, next += delay) {
            // Moves the clock to 1 ms before the deadline, measured from the current uptime, and
            // checks that the attempt has not yet run; the next 1 ms must trigger it. For example,
            // start + 999 still shows 1 attempt and start + 1000 shows 2.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(next - 1 - SystemClock.uptimeMillis()));
            assertEquals(attempt - 1, setupAttempts());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertEquals(attempt, setupAttempts());
        }

        ((SeltatecAndroidApplication) activity.getApplication()).storeProvider.purchaseProduct("preisliste2024", activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(storeEvents.isEmpty());
        EventBus.getDefault().unregister(this);
    }

    /**
     * Counts log lines from any tag whose message begins with this exact prefix; the space after
     * the code keeps longer codes with the same first digit out of the count.
     */
    private static int setupAttempts() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("onBillingSetupFinished: 3 ")) {
                n++;
            }
        }
        return n;
    }
}
