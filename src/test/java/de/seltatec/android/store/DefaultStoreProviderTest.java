/*
 * Tests DefaultStoreProvider: purchase verification against a public key, store events on the
 * EventBus, setup retries with growing delay, and SKU details handed to listeners. setUp makes a
 * fresh RSA key pair per test; purchase signs with its private half and publicKey hands the public
 * half to initBilling, so only purchases signed during the run verify. Recorder, registered on the
 * default bus around each test, turns events into strings, and flagsAndAcknowledgements reads the
 * provider's log for the steps no event shows. Several checks idle the main Looper before
 * asserting, since the provider delivers results through it.
 */
package de.seltatec.android.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import de.greenrobot.event.EventBus;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.download.DownloadTest;
import de.seltatec.android.core.events.StoreTransactionEvent;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.books.BookDetailActivity;

import eu.toa.toaeurope.R;
import eu.toa.toaeurope.TestBackend;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DefaultStoreProviderTest {

    /** Each StoreTransactionEvent as "TYPE productId", with "!" appended when it came off the main thread. */
    public static class Recorder {
        final List<String> events = new ArrayList<>();

        /**
         * EventBus delivers onEvent on the thread that posted, which is what the Looper check
         * detects.
         */
        public void onEvent(StoreTransactionEvent event) throws ReflectiveOperationException {
            events.add(field(event, "eventType") + " " + field(event, "productId") + (Looper.myLooper() == Looper.getMainLooper() ? "" : "!"));
        }

        /**
         * Reads the field by name through reflection; renaming it in StoreTransactionEvent makes
         * the recorder throw.
         */
        static Object field(Object event, String name) throws ReflectiveOperationException {
            Field field = StoreTransactionEvent.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(event);
        }
    }

    private final Recorder recorder = new Recorder();
    private KeyPair keys;

    @Before
    public void setUp() throws Exception {
        // Registered before each test; a test that starts a new bus must register again.
        EventBus.getDefault().register(recorder);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(recorder);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** A purchase as the store hands it over, signed with the test's private key (or with broken signature). */
    private Purchase purchase(String skus, int state, boolean acknowledged, boolean intact) throws Exception {
        // Comma-separated skus become the productIds array: "abo_a,abo_b" gives ["abo_a","abo_b"],
        // with orderId "GPA.abo_a,abo_b" and token "token-abo_a,abo_b"; state and acknowledged are
        // copied in as given.
        String json = "{\"orderId\":\"GPA." + skus + "\",\"packageName\":\"eu.toa.toaeurope\",\"productIds\":[\"" + skus.replace(",", "\",\"")
                + "\"],\"purchaseTime\":1700000000000,\"purchaseState\":" + state + ",\"purchaseToken\":\"token-" + skus
                + "\",\"acknowledged\":" + acknowledged + "}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        // For a broken purchase the signature covers a text differing in one character, so it is a
        // valid RSA signature that does not match the JSON.
        signer.update((intact ? json : json.replace("GPA.", "GPA-")).getBytes(StandardCharsets.UTF_8));
        return new Purchase(json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }

    /**
     * The X.509 encoding of the public key, Base64 without line breaks, in the form initBilling
     * receives it.
     */
    private String publicKey() {
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /** What the provider logged it flags and acknowledges; the real client cannot reach a store to acknowledge. */
    private static List<String> flagsAndAcknowledgements() {
        List<String> steps = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(DefaultStoreProvider.TAG)) {
            if (item.msg.contains("flag sku") || item.msg.endsWith("acknowledge purchase")) {
                // Strips the arrow prefix: a message such as "--> processPurchaseList flag sku alt
                // as purchased" becomes "flag sku alt as purchased".
                steps.add(item.msg.replaceAll("-+> (processPurchaseList )?", ""));
            }
        }
        return steps;
    }

    @Test
    public void shopDialogWithoutPlayStoreShowsStoredPriceAndOnlyAPurchaseSignedWithTheRunsKeyPaysTheBook() throws Exception {
        TestBackend.start();
        EventBus.getDefault().register(recorder); // start() began a new bus
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) main.getApplication();
        ((LinearLayout) main.findViewById(R.id.layout_main_tabs)).getChildAt(1).performClick();
        TestBackend.settle();
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class,
                new Intent(app, BookDetailActivity.class).putExtra("bookId", "montage2024")).setup().get();
        // The book is unpaid, so the download button opens the shop dialog instead of downloading.
        detail.findViewById(R.id.button_book_detail_download).performClick();
        TestBackend.settle();

        // no Play Store: the SKU query fails and the dialog shows the price of the catalogue
        TextView price = detail.getSupportFragmentManager().findFragmentByTag("dialogShopDownload").getView().findViewById(R.id.textview_shop_download_price);
        // The formatted price may contain a no-break space, which is replaced before comparing.
        assertEquals("12,99 €", price.getText().toString().replace('\u00a0', ' '));
        detail.getSupportFragmentManager().findFragmentByTag("dialogShopDownload").getView().findViewById(R.id.button_shop_download_buy).performClick();
        // a purchase signed with a key other than the settings' one is not taken
        ((DefaultStoreProvider) app.storeProvider).onPurchasesUpdated(result(BillingResponseCode.OK),
                Arrays.asList(purchase("montage2024", 0, false, true)));
        TestBackend.settle();

        assertEquals(Collections.emptyList(), recorder.events);
        assertFalse(DownloadTest.book("montage2024").isPaid());

        // the run's own key: the open detail screen's book is paid and its download starts
        app.storeProvider.initBilling(detail, publicKey());
        // Delivered inside queue because a verified purchase of the open book starts its download,
        // whose request queue then returns.
        DownloadTest.queue(detail, "montage2024", () -> {
            ((DefaultStoreProvider) app.storeProvider).onPurchasesUpdated(result(BillingResponseCode.OK),
                    Arrays.asList(purchase("montage2024", 0, false, true)));
            TestBackend.settle();
        });
        assertEquals(Arrays.asList("PURCHASE_SINGLE_ISSUE_SUCCESS montage2024"), recorder.events);
        assertTrue(DownloadTest.book("montage2024").isPaid());
        assertEquals(Book.InstallationState.DOWNLOADINPROGRESS.getValue(), DownloadTest.book("montage2024").getInstallationState());
        DownloadTest.complete(detail, "montage2024");
    }

    @Test
    public void setupRetriesWithGrowingDelayAndSuccessResetsItAndQueriesPurchases() throws Exception {
        final List<Long> setups = new ArrayList<>();
        final int[] queries = new int[1];
        // Records the uptime of every setup answer and counts purchase queries, then defers to the
        // real provider.
        DefaultStoreProvider provider = new DefaultStoreProvider() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                setups.add(SystemClock.uptimeMillis());
                super.onBillingSetupFinished(billingResult);
            }

            @Override
            public void queryPurchasesAsync() {
                queries[0]++;
                super.queryPurchasesAsync();
            }
        };
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The real billing client reaches no store here, so every setup attempt fails and is
        // scheduled again.
        provider.initBilling(activity, publicKey());
        // Advances the fake clock 48 minutes and runs every retry that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(48));
        List<Long> waits = new ArrayList<>();
        for (int i = 1; i < setups.size(); i++) {
            waits.add(setups.get(i) - setups.get(i - 1));
        }
        // Delays double from 1 s and stop at 900000 ms. Worked sum: 1000 to 512000 add up to
        // 1023000, two capped waits bring it to 2823000, and a third would end past the 2880000 ms
        // idled.
        assertEquals(Arrays.asList(1000L, 2000L, 4000L, 8000L, 16000L, 32000L, 64000L, 128000L, 256000L, 512000L, 900000L, 900000L), waits);

        // The details go straight into the provider's map; the purchase attempt while still
        // unconnected raises no event.
        provider.skuDetailsMap.put("montage2024", new SkuDetails("{\"productId\":\"montage2024\",\"type\":\"inapp\",\"price\":\"12,99 €\"}"));
        provider.purchaseProduct("montage2024", activity);
        assertEquals(Collections.emptyList(), recorder.events);

        // the pending reconnect comes back OK, as a store would answer it
        DefaultStoreProvider.mainHandler.removeCallbacksAndMessages(null);
        provider.onBillingSetupFinished(result(BillingResponseCode.OK));
        assertEquals(1, queries[0]);
        // An SKU missing from the map raises nothing; a known one raises INITIATED.
        provider.purchaseProduct("unbekannt", activity);
        provider.purchaseProduct("montage2024", activity);
        assertEquals(Arrays.asList("PURCHASE_SINGLE_ISSUE_INITIATED montage2024"), recorder.events);

        long disconnected = SystemClock.uptimeMillis();
        provider.onBillingServiceDisconnected();
        provider.purchaseProduct("montage2024", activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After the earlier success the backoff starts again at 1 s: the first retry comes 1000 ms
        // after the disconnect and the next 2000 ms later.
        assertEquals(Arrays.asList(disconnected + 1000, disconnected + 3000), setups.subList(setups.size() - 2, setups.size()));
        // The purchase attempted while disconnected added no event.
        assertEquals(1, recorder.events.size());
    }

    @Test
    public void verifiedPurchasesRaiseOneEventPerSkuOnMainThreadAndAreAcknowledgedOnce() throws Exception {
        final DefaultStoreProvider provider = new DefaultStoreProvider();
        provider.initBilling(Robolectric.buildActivity(Activity.class).setup().get(), publicKey());
        // Four purchases: one carrying two SKUs, one already acknowledged, one with a broken
        // signature, and one with purchaseState 4.
        final List<Purchase> purchases = Arrays.asList(purchase("abo_a,abo_b", 0, false, true), purchase("alt", 0, true, true),
                purchase("gefaelscht", 0, false, false), purchase("wartend", 4, false, true));

        // A USER_CANCELED result raises nothing for the same list.
        provider.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), purchases);
        Thread billingThread = new Thread(() -> provider.onPurchasesUpdated(result(BillingResponseCode.OK), purchases));
        billingThread.start();
        billingThread.join();
        // The OK result came from another thread and nothing is recorded until the main Looper
        // runs, so the provider hands events to the main thread.
        assertEquals(Collections.emptyList(), recorder.events);
        shadowOf(Looper.getMainLooper()).idle();

        // One event per SKU of each verified purchase; neither the broken signature nor the
        // state-4 purchase raises one.
        assertEquals(Arrays.asList("PURCHASE_SINGLE_ISSUE_SUCCESS abo_a", "PURCHASE_SINGLE_ISSUE_SUCCESS abo_b",
                "PURCHASE_SINGLE_ISSUE_SUCCESS alt"), recorder.events);
        // Only the unacknowledged purchase with two SKUs is acknowledged, once, after both are
        // flagged; the already acknowledged one is only flagged.
        assertEquals(Arrays.asList("flag sku abo_a as purchased", "flag sku abo_b as purchased", "acknowledge purchase",
                "flag sku alt as purchased"), flagsAndAcknowledgements());
    }

    @Test
    public void skuDetailsAreStoredAndAFailedOrEmptyAnswerHandsOverTheCurrentMap() throws Exception {
        DefaultStoreProvider provider = new DefaultStoreProvider();
        provider.initBilling(Robolectric.buildActivity(Activity.class).setup().get(), publicKey());
        final List<Map<String, SkuDetails>> answers = new ArrayList<>();
        StoreProvider.ProductDataUpdateListener listener = answers::add;

        // the real billing client is not connected: the query fails
        provider.fetchProductData(Arrays.asList("montage2024"), StoreProvider.ProductType.DEFAULT, listener);
        // The failure answer reaches the listener through the main Looper as an empty map.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        assertTrue(answers.get(0).isEmpty());

        // The callback is driven directly with the answers a connected client could give.
        SkuDetailsCallback callback = new SkuDetailsCallback(provider, Arrays.asList("montage2024"), listener);
        callback.onSkuDetailsResponse(result(BillingResponseCode.OK),
                Arrays.asList(new SkuDetails("{\"productId\":\"montage2024\",\"type\":\"inapp\",\"price\":\"12,99 €\"}")));
        // Not yet delivered: the listener is called only after the main Looper runs.
        assertEquals(1, answers.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12,99 €", answers.get(1).get("montage2024").getPrice());

        // An empty list and an ERROR result each hand over the current map, which still holds
        // montage2024 from the answer before.
        callback.onSkuDetailsResponse(result(BillingResponseCode.OK), new ArrayList<SkuDetails>());
        callback.onSkuDetailsResponse(result(BillingResponseCode.ERROR), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, answers.size());
        assertEquals(Collections.singleton("montage2024"), answers.get(2).keySet());
        assertEquals(Collections.singleton("montage2024"), answers.get(3).keySet());
    }
}
