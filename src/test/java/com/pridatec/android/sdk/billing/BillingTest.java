/*
 * Robolectric tests follow the SDK's billing path from the bot screen's disable-ads menu item to
 * the premium flag kept on the bot's config row. One test keeps the library's real client and
 * checks that a purchase request reaches it and leaves the app unpaid. The other tests put
 * TestPlayStore in the SDK's place by reflection and check which purchases are acknowledged and
 * which make the app premium. A purchase update goes out as the PURCHASES_UPDATED broadcast that
 * the library's receiver handles, and the main looper is then idled so the app's handling finishes
 * before the asserts. Each test first waits for the SDK and the bot's config, and afterward writes
 * premium back to false and resets the SDK, so no paid state passes from one test to the next.
 */
package com.pridatec.android.sdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.TestSupport;
import com.pridatec.android.sdk.activities.SingleBotActivity;

import org.dizitart.no2.Document;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import localbackend.LocalBackend;

/**
 * Billing and premium on Play Billing 4.0.0: with no billing service on this host the app stays
 * unpaid; a paid purchase exists only in the test-only Play store below.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startBackend() throws Exception {
        // Started once for the class, before any test; initialized waits for a config row that
        // comes from this backend.
        LocalBackend.start();
    }

    @Before
    public void initialized() throws Exception {
        // Waits up to 20 seconds for the bot's config row, matched by the backend's bot token, to
        // reach the config repository; reset later writes the premium field on that same row.
        TestSupport.awaitSdk();
        TestSupport.await("the bot's config", 20000, () -> Pridatec.getConfigRepository(app)
                .find(ObjectFilters.eq("bot_token", LocalBackend.BOT_TOKEN)).firstOrDefault() != null);
    }

    @After
    public void reset() throws Exception {
        // Writes premium=false on the bot's config row before the SDK is reset, so a premium set
        // by one test is not seen by the next.
        Pridatec.getConfigRepository(app).update(ObjectFilters.eq("bot_token", LocalBackend.BOT_TOKEN),
                Document.createDocument("premium", false));
        TestSupport.resetSdk();
    }

    @Test
    public void billingFlowReachesTheLibraryAfterACollectionAndEndsUnpaid() throws Exception {
        // A registered receiver from the billing library's package shows that the app created its
        // real billing client at start-up; deliver depends on that receiver.
        assertTrue("the app set up Play Billing at its start", shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.getBroadcastReceiver().getClass().getName().startsWith("com.android.billingclient.")));
        // An object that only this weak reference holds serves as a probe: a collection has run
        // once the reference is cleared.
        WeakReference<Object> collected = new WeakReference<>(new Object());
        // Requests a collection up to 100 times, 10 ms apart, so the wait is bounded at about one
        // second plus the time the collections take.
        for (int i = 0; collected.get() != null && i < 100; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull("a garbage collection ran", collected.get());
        // Read after the collection, so a non-null client shows the app holds it strongly and not
        // only through a weak reference.
        BillingClient library = Pridatec.getBillingClient();
        assertNotNull("the app still holds its billing client", library);
        // Confirms that this is the library's own client and not a TestPlayStore installed by
        // another test.
        assertFalse(library instanceof TestPlayStore);

        // Sets the SDK's Play services flag before the bot screen is built, so the screen is
        // created with the flag already on.
        Pridatec.setPlayServices(true);
        SingleBotActivity bot = botScreen();
        // Cleared just before the click, so the log match below can only come from that click.
        ShadowLog.clear();
        shadowOf(bot).clickMenuItem(R.id.disable_ads);
        // With no billing service on this host the SKU details query finds nothing, and
        // BaseActivity logs this exact message; seeing it shows the request reached the library.
        assertTrue("the library's answer (no billing service here)", ShadowLog.getLogsForTag("BaseActivity").stream()
                .anyMatch(log -> log.msg.equals("billing error - no sku details found")));
        // A completed, unacknowledged purchase arrives through the library's own receiver; the
        // final asserts check that it still does not make the app premium.
        deliver(purchase("unverified-token", false, false));

        // Drains every activity the screen started; none may be the library's purchase activity.
        for (Intent started; (started = shadowOf(bot).getNextStartedActivity()) != null; ) {
            assertFalse("no purchase screen", String.valueOf(started.getComponent()).contains("ProxyBillingActivity"));
        }
        assertFalse("no billing service answers here", library.isReady());
        assertFalse(Pridatec.isPremium(app));
    }

    @Test
    public void testOnlyPaidPurchaseIsAcknowledgedAndMakesPremium() throws Exception {
        // Installed before the screen is built, so the click talks to the test store. The store
        // records the SKU query, counts the launch, broadcasts a paid purchase and records the
        // acknowledgement.
        TestPlayStore store = install(new TestPlayStore(app));
        Pridatec.setPlayServices(true);
        SingleBotActivity bot = botScreen();

        shadowOf(bot).clickMenuItem(R.id.disable_ads);
        // Awaited rather than asserted at once, because the paid purchase only arrives as a
        // broadcast after launchBillingFlow returns.
        TestSupport.await("premium", 5000, () -> Pridatec.isPremium(app));
        // Exactly one SKU is queried, the app's subscription string, and the acknowledged token is
        // the one that launchBillingFlow broadcast.
        assertEquals(Collections.singletonList(app.getString(R.string.sub_sku_string)), store.queriedSkus);
        assertEquals(1, store.launches);
        assertEquals("paid-token", store.acknowledged);
    }

    @Test
    public void premiumFollowsTheStoresAnswers() throws Exception {
        TestPlayStore store = install(new TestPlayStore(app));
        // The method is looked up as a declared method and made accessible, and it is invoked with
        // a null receiver, so it is a static method of Pridatec that takes a Context.
        Method check = Pridatec.class.getDeclaredMethod("checkAndSetPremiumStatus", Context.class);
        check.setAccessible(true);

        // An acknowledged purchase in owned is what both query methods of the store return; the
        // direct check must then turn premium on.
        store.owned.add(purchase("owned-token", false, true));
        check.invoke(null, app);
        assertTrue("a store holding the subscription", Pridatec.isPremium(app));
        // With owned now empty, the same check must turn premium off again, so premium follows the
        // store's current list.
        store.owned.clear();
        check.invoke(null, app);
        assertFalse("the subscription lapsed", Pridatec.isPremium(app));

        // purchase(…, true, …) writes purchaseState 4; the app must neither acknowledge it nor
        // grant premium.
        deliver(purchase("pending-token", true, false));
        assertNull("a pending purchase is not acknowledged", store.acknowledged);
        assertFalse(Pridatec.isPremium(app));

        // The store still records the token, which shows the app asked, but it answers ERROR, so
        // premium must stay off.
        store.acknowledgeCode = BillingClient.BillingResponseCode.ERROR;
        deliver(purchase("refused-token", false, false));
        assertEquals("refused-token", store.acknowledged);
        assertFalse("acknowledgement refused", Pridatec.isPremium(app));

        // Cleared so that the null below proves a purchase already marked acknowledged is not
        // acknowledged again, yet it still grants premium.
        store.acknowledged = null;
        deliver(purchase("acknowledged-token", false, true));
        assertNull(store.acknowledged);
        assertTrue("already acknowledged", Pridatec.isPremium(app));
    }

    private SingleBotActivity botScreen() {
        // The same intent the home launcher sends; setup() runs create, start and resume before
        // the activity is returned.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SingleBotActivity.class);
        return Robolectric.buildActivity(SingleBotActivity.class, launcher).setup().get();
    }

    /** Puts the test store where the app keeps its billing client (the library's receiver stays). */
    private static TestPlayStore install(TestPlayStore store) throws Exception {
        // Reads Pridatec's static instance field and overwrites that object's billingClient field;
        // the library's receiver registered earlier keeps delivering updates.
        field("billingClient").set(field("instance").get(null), store);
        assertSame(store, Pridatec.getBillingClient());
        return store;
    }

    private static Field field(String name) throws Exception {
        // Looks only at fields declared on Pridatec itself and makes private ones accessible; a
        // renamed field fails with NoSuchFieldException.
        Field field = Pridatec.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A purchase update as Play sends it, through the billing library's own receiver. */
    private void deliver(Purchase purchase) {
        // The broadcast is only queued; idling the main looper runs the receiver and whatever it
        // posts before deliver returns.
        app.sendBroadcast(purchasesUpdated(purchase));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent purchasesUpdated(Purchase purchase) {
        // Each list holds one entry, and data and signatures line up by index; the extra keys are
        // the ones this broadcast carries to the library's receiver.
        ArrayList<String> data = new ArrayList<>(Collections.singletonList(purchase.getOriginalJson()));
        ArrayList<String> signatures = new ArrayList<>(Collections.singletonList(purchase.getSignature()));
        return new Intent("com.android.vending.billing.PURCHASES_UPDATED")
                .putExtra("RESPONSE_CODE", BillingClient.BillingResponseCode.OK)
                .putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", data)
                .putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", signatures);
    }

    static Purchase purchase(String token, boolean pending, boolean acknowledged) throws Exception {
        // Every field derives from the arguments or the app: token "paid-token" gives orderId
        // "GPA.TEST-paid-token". productId is the app's own subscription SKU, so the purchase
        // matches what the app sells.
        JSONObject json = new JSONObject()
                .put("orderId", "GPA.TEST-" + token)
                .put("packageName", RuntimeEnvironment.getApplication().getPackageName())
                .put("productId", RuntimeEnvironment.getApplication().getString(R.string.sub_sku_string))
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", pending ? 4 : 0)
                .put("purchaseToken", token)
                .put("acknowledged", acknowledged);
        // Every purchase carries the same fixed signature string.
        return new Purchase(json.toString(), "test-signature");
    }

    private static BillingResult result(int code) {
        // Only the response code is set; the debug message is left at the builder's default.
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * A Play store that exists only in the tests: it owns the purchases a test gives it, sells the
     * one subscription (a launched flow completes as a paid, unacknowledged purchase) and
     * acknowledges with the code a test sets.
     */
    static final class TestPlayStore extends BillingClient {
        /**
         * Purchases the store reports as owned; tests add to and clear it directly between checks.
         */
        final List<Purchase> owned = new ArrayList<>();
        /**
         * Each SKU that querySkuDetailsAsync was asked for, in request order, duplicates included.
         */
        final List<String> queriedSkus = new ArrayList<>();
        /**
         * The code acknowledgePurchase answers with; a test sets it to ERROR to simulate a
         * refusal.
         */
        int acknowledgeCode = BillingResponseCode.OK;
        /**
         * Number of launchBillingFlow calls.
         */
        int launches;
        /**
         * Token from the last acknowledgePurchase call; it stays null until the app acknowledges
         * something.
         */
        String acknowledged;
        private final Context context;

        TestPlayStore(Context context) {
            this.context = context;
        }

        @Override
        public boolean isReady() {
            // Always ready and connected, so the app never needs to wait for a connection.
            return true;
        }

        @Override
        public int getConnectionState() {
            return ConnectionState.CONNECTED;
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            // Calls back synchronously with OK, before startConnection returns.
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        }

        @Override
        public void endConnection() {
        }

        @Override
        public BillingResult isFeatureSupported(String feature) {
            return result(BillingResponseCode.OK);
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            // A new list on each call, so later changes to owned do not change a result already
            // returned.
            return new Purchase.PurchasesResult(result(BillingResponseCode.OK), new ArrayList<>(owned));
        }

        @Override
        public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
            listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), new ArrayList<>(owned));
        }

        @Override
        public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
            // Reports an empty purchase history.
            listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), Collections.emptyList());
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            List<SkuDetails> details = new ArrayList<>();
            try {
                // Builds one SkuDetails per requested SKU with fixed data: 990000 price micros,
                // shown as $0.99 USD, on a monthly period.
                for (String sku : params.getSkusList()) {
                    queriedSkus.add(sku);
                    details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType())
                            .put("title", "Remove ads").put("price", "$0.99").put("price_amount_micros", 990000)
                            .put("price_currency_code", "USD").put("subscriptionPeriod", "P1M").toString()));
                }
            } catch (Exception e) {
                // JSONException from put is checked, so it is rethrown unchecked; the listener is
                // then called synchronously with OK.
                throw new IllegalStateException(e);
            }
            listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // Counted first, then the same PURCHASES_UPDATED broadcast that deliver sends is
            // queued through the context; nothing idles the looper here, so the app handles it on
            // a later pass of the main looper.
            launches++;
            try {
                context.sendBroadcast(purchasesUpdated(purchase("paid-token", false, false)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return result(BillingResponseCode.OK);
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            // The token is recorded before the reply, so a refused acknowledgement still leaves it
            // here.
            acknowledged = params.getPurchaseToken();
            listener.onAcknowledgePurchaseResponse(result(acknowledgeCode));
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            // Throws if the app ever tries to consume, which fails the test.
            throw new UnsupportedOperationException("subscriptions are not consumed");
        }

        @Override
        public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
                                                      PriceChangeConfirmationListener listener) {
            // Throws if the app ever starts a price change flow, which fails the test.
            throw new UnsupportedOperationException();
        }
    }
}
