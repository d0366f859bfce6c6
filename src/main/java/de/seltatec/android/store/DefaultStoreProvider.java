/*
 * Connects to Google Play Billing, keeps that connection up, and turns store purchases into paid
 * books and EventBus events. initBilling must run first: it builds the client and starts the
 * connection. A successful setup sets billingReady and queries owned in-app purchases, while
 * failures and disconnects reconnect with a doubling delay. Owned and newly bought purchases both
 * go through processPurchases, which checks the signature, marks each sku's book paid on the main
 * thread, posts a success event and acknowledges new purchases. fetchProductData fills
 * skuDetailsMap, which purchaseProduct needs; validateSubscription asks a configured server
 * whether a subscription grants access to a book.
 */
package de.seltatec.android.store;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import de.greenrobot.event.EventBus;

import de.seltatec.android.common.retrofit.RetrofitBuilder;
import de.seltatec.android.core.billing.BillingSecurity;
import de.seltatec.android.core.events.StoreTransactionEvent;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.model.User;
import de.seltatec.android.store.reponse.DefaultValidateSubscriptionsResponse;

import io.realm.Realm;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.xmlpull.v1.XmlSerializer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registered as both the connection listener and the purchases listener of its own billing client,
 * so setup, disconnect and purchase results all arrive on this instance.
 */
public class DefaultStoreProvider extends StoreProvider  implements BillingClientStateListener, PurchasesUpdatedListener {

    /**
     * Package-visible so SkuDetailsCallback logs under the same tag.
     */
    static final String TAG = "SELTATEC: " + DefaultStoreProvider.class.getSimpleName();
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyyMMd");

    /**
     * Main-looper handler shared with the package's callback classes; reconnects, listener calls
     * and purchase events are posted through it.
     */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient billingClient;

    private String publicKey; //the key used to verify purchase signatures

    /**
     * Doubled by scheduleRetry after each attempt and set back to one second once setup succeeds.
     */
    private long retryDelayMs = 1000L; // the initial reconnection delay
    private long timeOffset = -1 * 1000 * 60 * 60 * 4; // minus four hours in milliseconds

    /**
     * Set true only when setup reports OK in onBillingSetupFinished(), and cleared in onBillingServiceDisconnected(). purchaseProduct and
     * refreshPurchases do nothing while it is false.
     */
    private boolean billingReady = false;

    //use this map to look up sku details
    Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

    /*
     *initialization
     */
    public boolean isBillingEnabled() {
        // Constant true, so in isBookPurchasable only the book's own fields decide.
        return true;
    }

    /**
     * Keeps the key for verifySignature and builds the client with pending purchases enabled.
     * Every other billing method uses billingClient, which is only set here, so this has to run
     * before them.
     */
    @Override
    public void initBilling(Activity activity, String publicKey) {
        this.publicKey = publicKey;

        // create the billing client and connect
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        // The setup result arrives in onBillingSetupFinished(). A failure there schedules a reconnect with backoff.
        billingClient.startConnection(this);
    }

    /**
     * Checks the purchase's raw JSON against its signature using the key from initBilling. When
     * this fails, processPurchases skips the purchase: the book stays unpaid and the purchase is
     * not acknowledged.
     */
    private boolean verifySignature(Purchase purchase) {

        //verify the signature of the purchase data
        String signedData = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        return BillingSecurity.verifyPurchase(signedData, signature, publicKey);
    }

    /**
     * Callback for acknowledgePurchase; it logs each sku only on an OK result and ignores any
     * other result.
     */
    private static void logAcknowledged(Purchase purchase, BillingResult result) {

        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            List<String> skus = purchase.getSkus();

            for (String sku : skus) {
                Log.d(TAG, "------> processPurchaseList acknowledged purchase for sku " + sku);
            }
        }
    }

    /**
     * Receives the outcome of launchBillingFlow and other purchase changes. Only an OK result that
     * carries a list leads to processing; cancelled, already-owned, configuration and other codes
     * are only logged, and no event is posted for them.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        Log.d(TAG, "------> onPurchasesUpdated");

        switch(billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                if(purchases != null) {
                    Log.d(TAG, "------> onPurchasesUpdated: received purchase message");
                    processPurchases(purchases);
                }else{
                    Log.d(TAG, "------> onPurchasesUpdated: null Purchase List Returned from OK response!");
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG,"onPurchasesUpdated: The user already owns this item");
                break;

            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG,"onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
            default:
                Log.d(TAG,"BillingResult ["+billingResult.getResponseCode()+"]: "+billingResult.getDebugMessage());
                break;
        }

    }

    //handle puchases
    private void processPurchases(List<Purchase> purchases){

        // Shared by live updates and the owned-purchases query. Each purchase is handled on its
        // own, so one bad signature does not stop the others in the list.
        Log.d(TAG,"------> processPurchaseList");

        if(purchases != null) {

            for(Purchase purchase : purchases) {
                Log.d(TAG, "------> processPurchaseList found purchase");

                // Only completed purchases are signature-checked and acknowledged; other states
                // skip both steps.
                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                    //purchase successful
                    if (!verifySignature(purchase)) {
                        Log.e(TAG, "Invalid signature on purchase. Check to make sure your public key is correct.");
                        continue;
                    }

                    // Flagged before acknowledging, so the book is unlocked even if the
                    // acknowledgement later fails. Purchases that are already acknowledged, which
                    // the owned-purchases query can return again, are flagged again but not
                    // acknowledged a second time.
                    flagPurchased(purchase);

                    if(!purchase.isAcknowledged()){
                        // acknowledge the purchase
                        Log.d(TAG,"------> processPurchaseList acknowledge purchase");
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> logAcknowledged(purchase, billingResult));
                    }
                }else{
                    // flagPurchased takes no action for PENDING or UNSPECIFIED_STATE, so this call
                    // only logs states its switch does not know.
                    Log.d(TAG,"------> processPurchaseList in not purchased...");
                    flagPurchased(purchase);
                }
            }

        }else{
            Log.d(TAG,"----> empty purchase list.");
        }

    }

    //remember a purchase
    private void flagPurchased(final Purchase purchase){
        //register purchase
        for (String sku : purchase.getSkus()) {
            // Runs once per sku in the purchase, so a purchase that holds two skus pays two books
            // and posts two success events.
            switch (purchase.getPurchaseState()) {
                case Purchase.PurchaseState.PURCHASED:
                    // post a purchase success event
                    Log.d(TAG,"-----> flag sku " + sku+" as purchased");

                    final StoreTransactionEvent event = new StoreTransactionEvent();
                    event.setEventType(
                            StoreTransactionEvent.StoreEventType.PURCHASE_SINGLE_ISSUE_SUCCESS);
                    event.setProductId(sku);

                    // Posted because this runs on billing callbacks, while event consumers expect
                    // the main thread; the book (product id = book id) is paid before they hear of it.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setBookPaid(sku);
                            EventBus.getDefault().post(event);
                        }
                    });

                    break;
                case Purchase.PurchaseState.PENDING:
                    // pending, nothing to do
                    break;
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                    // Do nothing
                    break;
                default:
                    Log.e(TAG,"-----> purchase in unknown state: "+purchase.getPurchaseState());
            }
        }
    }

    /**
     * Gives access to a stored book: paid, and a book that is not installed moves to download
     * pending. A product id that names no stored book changes nothing.
     */
    private static void setBookPaid(String bookId) {
        // Reached from the main-thread runnable and from the subscription response callback; the
        // instance is closed below whether or not a book was found.
        Realm realm = Realm.getDefaultInstance();
        final Book book = realm.where(Book.class).equalTo("id", bookId).findFirst();
        if (book != null) {
            //set book access flag
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    book.setPaid(true);
                    //set installation state to download pending
                    if (book.getInstallationState() == Book.InstallationState.NONE.getValue()) {
                        book.setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
                    }
                }
            });
        }
        realm.close();
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Cleared first, so purchases and refreshes are refused until a new setup succeeds.
        billingReady = false;
        scheduleRetry();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);

        // A failure retries with the growing delay. Success resets the delay to one second,
        // enables purchaseProduct and refreshPurchases, and loads owned purchases so that books
        // bought earlier are unlocked.
        if(responseCode != BillingClient.BillingResponseCode.OK){
            scheduleRetry();
        }else{
            retryDelayMs = 1000;
            billingReady = true;
            queryPurchasesAsync();
        }
    }

    private void connectBilling() {
        billingClient.startConnection(this);
    }

    private void scheduleRetry() {
        // Posts the reconnect with the current delay, then doubles the delay for the next failure,
        // capped at 15 minutes. Traced: retries wait 1 s, 2 s, 4 s and so on, up to 512 s on the
        // tenth; the next doubling gives 1,024,000 ms, which is cut to 900,000 ms, and every later
        // retry waits 15 minutes.
        mainHandler.postDelayed(() -> connectBilling(), retryDelayMs);
        retryDelayMs = Math.min(retryDelayMs * 2, 15L * 60L * 1000L);//wait 15min max
    }

    public void queryPurchasesAsync() {
        // Asks only for in-app purchases; the literal matches BillingClient.SkuType.INAPP. Unlike
        // refreshPurchases, it does not check billingReady itself.
        Log.d(TAG, "-----> queryPurchasesAsync");

        //query owned in-app purchases
        billingClient.queryPurchasesAsync(
                "inapp",
                (billingResult, purchases) ->
                        onPurchasesQueried(billingResult, purchases)

        );
    }

    private void onPurchasesQueried(BillingResult billingResult, List purchases) {
        // An error is only logged. On OK, a null list is passed on and processPurchases logs it as
        // empty.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "------> problem getting purchases: " + billingResult.getDebugMessage());
        }else{
            Log.d(TAG, "-----> refreshPurchasesAsync: got " + (purchases != null ? Integer.toString(purchases.size()) : "0") + " purchases");
            this.processPurchases(purchases);
        }
    }

    @Override
    public void purchaseProduct(String productId, Activity activity) {

        // Two guards apply: setup must have succeeded, and fetchProductData must already have
        // stored details for this id. Missing either only logs, and no event reaches listeners.
        if (!billingReady) {
            Log.d("SELTATEC", "in-app billing setup not complete - skipping transaction");
            return;
        }

        //lookup sku details and start flow
        if (!skuDetailsMap.containsKey(productId)) {
            //no sku details found
            Log.e("SELTATEC", "-----> sku details not found - skipping transaction");
        } else {
            Log.d("SELTATEC", "------> trying to purchase: " + productId);

            final StoreTransactionEvent event = new StoreTransactionEvent();
            event.setEventType(StoreTransactionEvent.StoreEventType.PURCHASE_SINGLE_ISSUE_INITIATED);
            event.setProductId(productId);
            // The initiated event is dispatched on the calling thread, before the flow opens. The
            // outcome arrives later in onPurchasesUpdated().
            EventBus.getDefault().post(event);

            SkuDetails skuDetails = skuDetailsMap.get(productId);

            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            billingClient.launchBillingFlow(activity, flowParams);

        }
    }

    /**
     * fetch sku details from store
     */
    @Override
    public void fetchProductData(List<String> productIds, ProductType productType,
                                 final ProductDataUpdateListener productDataUpdateListener) {

        Log.d(TAG, "-----> in fetchProductDataUpdate");

        // The productType argument is not used; the query is always for in-app products.
        String skuType = BillingClient.SkuType.INAPP;

        try {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

            params.setSkusList(productIds).setType(skuType);
            // The callback stores results in skuDetailsMap and then notifies the listener on the
            // main thread.
            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsCallback(this, productIds, productDataUpdateListener));

        } catch (Exception ex) {
            // Reached, for example, when billingClient is still null because initBilling has not
            // run. The listener then gets null, whereas a failed store reply hands it the current
            // map.
            Log.e("SELTATEC", "----> could not retrieve sku details for ids " + productIds, ex);

            if(productDataUpdateListener != null){
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        productDataUpdateListener.onProductDataUpdated(null);
                    }
                });
            }
        }
    }

    @Override
    public boolean isBookPurchasable(Book book) {

        // A book qualifies only if it is unpaid, not installed, priced above zero and linked to at
        // least one subscription; for example, a book with price 0 is never offered.
        boolean hasSubscriptions = book.getSubscriptions().size() > 0;

        return isBillingEnabled() && !book.isPaid()
                && book.getInstallationState() == Book.InstallationState.NONE.getValue()
                && book.getPrice() > 0
                && hasSubscriptions;
    }

    @Override
    public void validateSubscription(User user, final String bookId, String subscriptionId,
                                     Activity activity, final Runnable onSuccess) {

        // Settings come from config: UrlSubscriptions, Username and Password. A missing Username
        // or Password throws JSONException, which the catch at the end handles, so no event is
        // posted and onSuccess is not run.
        String subscriptionUrl = config.optString("UrlSubscriptions", null);

        try {
            // Builds the request body; an IOException here also ends in that final catch.
            String xml = buildSubscriptionXml(user, bookId, subscriptionId, activity);

            DefaultStoreProviderService providerService = RetrofitBuilder.build(subscriptionUrl,
                    config.getString("Username"), config.getString("Password"))
                    .create(DefaultStoreProviderService.class);
            // Sent asynchronously as the form field data; the reply is handled in one of the two
            // callbacks below.
            providerService.validateSubscriptions(subscriptionUrl, xml).enqueue(
                    new Callback<DefaultValidateSubscriptionsResponse>() {
                        @Override
                        public void onResponse(Call<DefaultValidateSubscriptionsResponse> call,
                                              Response<DefaultValidateSubscriptionsResponse> response) {
                            if (response.isSuccessful() && response.body().success) {
                                Log.d("SELTATEC", "subscription request success, catalogs: " + response.body().validationList.validations.size());
                                for (DefaultValidateSubscriptionsResponse.DefaultSubscriptionValidationList.DefaultSubscriptionValidation validation : response.body().validationList.validations) {
                                    // Server ids are lowercased before the compare, so bookId must
                                    // be lowercase to match: a server id ABC matches bookId abc
                                    // but never ABC.
                                    if (validation.id.toLowerCase().equals(bookId) && validation.access) {
                                        // book found with permitted access

                                        setBookPaid(bookId);

                                        final StoreTransactionEvent event = new StoreTransactionEvent();
                                        event.setEventType(
                                                StoreTransactionEvent.StoreEventType.PURCHASE_SUBSCRIPTION_SUCCESS);
                                        event.setProductId(bookId);

                                        EventBus.getDefault().post(event);

                                        if(onSuccess != null){
                                            onSuccess.run();
                                        }

                                        // Returns on the first entry that grants access, so no
                                        // later entry is examined.
                                        return;
                                    } else {
                                        Log.d("SELTATEC", "subscription access denied");

                                        final StoreTransactionEvent event = new StoreTransactionEvent();
                                        event.setEventType(
                                                StoreTransactionEvent.StoreEventType.PURCHASE_SUBSCRIPTION_ERROR);
                                        event.setProductId(bookId);
                                        event.setMessage(
                                                "Sie können derzeit leider noch nicht auf diesen Titel zugreifen.\nBitte erwerben Sie den Titel im Einzelkauf oder im Rahmen eines Abonnements.");
                                        EventBus.getDefault().post(event);
                                        if(onSuccess != null){
                                            onSuccess.run();
                                        }
                                    }
                                }
                            } else {
                                // Reached on a non-2xx status or when the server sets success to
                                // false.
                                Log.d("SELTATEC", "error during subscription validation");
                                final StoreTransactionEvent event = new StoreTransactionEvent();
                                event.setEventType(
                                        StoreTransactionEvent.StoreEventType.PURCHASE_SUBSCRIPTION_ERROR);
                                event.setProductId(bookId);
                                event.setMessage(
                                        "Es ist ein Fehler aufgetreten. Bitte versuchen Sie es später noch einmal.\n");
                                EventBus.getDefault().post(event);

                                if(onSuccess != null){
                                    onSuccess.run();
                                }
                            }
                        }

                        // Network and parsing failures end here. The error event goes through
                        // mainHandler, but onSuccess runs straight away on this thread, so it can
                        // run before listeners receive the event.
                        @Override
                        public void onFailure(Call<DefaultValidateSubscriptionsResponse> call, Throwable t) {
                            // request failed
                            Log.d("SELTATEC", "error during subscription validation: " + t.getMessage());
                            t.printStackTrace();

                            final StoreTransactionEvent event = new StoreTransactionEvent();
                            event.setEventType(
                                    StoreTransactionEvent.StoreEventType.PURCHASE_SUBSCRIPTION_ERROR);
                            event.setProductId(bookId);
                            event.setMessage(
                                    "Es ist ein Fehler aufgetreten. Bitte versuchen Sie es später noch einmal.\nFehlermeldung: " + t.getMessage());

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getDefault().post(event);
                                }
                            });
                            if(onSuccess != null){
                                onSuccess.run();
                            }
                        }
                    }
            );
        } catch (Exception e) {
            // Failures before the request is sent are only logged: no event is posted and
            // onSuccess is not run.
            Log.d("SELTATEC", "error validating subscription access: " + Log.getStackTraceString(e));
        }

    }

    @Override
    public void refreshPurchases() {

        // Ignored until setup has succeeded; once it does, onBillingSetupFinished queries
        // purchases on its own.
        if (billingReady) {
            queryPurchasesAsync();
        }
    }

    /*
     *   Util
     */
    private String buildSubscriptionXml(User user, String catalogId, String subscriptionId,
                                        Activity activity) throws IOException {

        // Writes a UTF-8 standalone document with a subscriptions root. The root holds login, with
        // username, password and the app's package name, then catalogs with one catalog whose id
        // is the book id and whose version is 1.0. That catalog contains an inner subscriptions
        // element with the subscription id. The serializer escapes the text values.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "subscriptions");
        serializer.startTag("", "login");
        serializer.startTag("", "username");
        serializer.text(user.getUserName());
        serializer.endTag("", "username");
        serializer.startTag("", "password");
        serializer.text(user.getPassword());
        serializer.endTag("", "password");
        serializer.startTag("", "app");
        serializer.text(activity.getApplication().getPackageName());
        serializer.endTag("", "app");
        serializer.endTag("", "login");

        serializer.startTag("", "catalogs");

        serializer.startTag("", "catalog");
        serializer.attribute("", "id", catalogId);
        serializer.attribute("", "version", "1.0");

        serializer.startTag("", "subscriptions");
        serializer.text(subscriptionId);
        serializer.endTag("", "subscriptions");

        serializer.endTag("", "catalog");
        serializer.endTag("", "catalogs");

        serializer.endTag("", "subscriptions");
        serializer.endDocument();
        String xml = writer.toString();

        return xml;
    }

}
