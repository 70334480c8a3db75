/*
 * Exercises the billing plugin's game-facing calls from start to finish. Each test starts from a
 * reset plugin and TestStore, launches the activity and initialises billing, then buys, verifies,
 * restores or consumes and reads the results from messages sent to Unity. A purchase only goes
 * through after TestStore.setPaid(true); otherwise it ends cancelled. The test answers
 * verification by calling onVerifyProduct, toggles connectivity through the network callbacks the
 * plugin registered, and flushes asynchronous store results with idle().
 */
package com.alvolor.hcframework.iap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import com.alvolor.hcframework.HcTestBase;
import com.android.billingclient.api.TestStore;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** The game's purchase calls, against the stand-in store (unpaid unless a test pays). */
@RunWith(RobolectricTestRunner.class)
public class IapPluginTest extends HcTestBase {
    /**
     * The prefix of the receiver messages; sent() strips it together with the method name.
     */
    private static final String R = "HCFrameworkReceiver.";
    /**
     * Messages sent by initBilling, saved before setup clears the log.
     */
    private List<String> initMessages;
    /**
     * Callbacks registered on ConnectivityManager by the time billing is initialised; online()
     * calls them directly.
     */
    private List<ConnectivityManager.NetworkCallback> network;

    /** The game starts and initialises billing, as in a new process. */
    @Before
    public void game() throws Exception {
        // Resets the singleton's fields and isInit first, so initBilling below runs its full setup
        // even if an earlier test class already initialised billing.
        freshPlugin();
        TestStore.reset();
        launch();
        // The tests treat these ids as follows: coins_100 is consumed after verification,
        // remove_ads stays owned, the comma-separated pair are subscriptions, and playpass_levels
        // drives the Play Pass status.
        IapPlugin.initBilling("coins_100", "remove_ads", "premium_monthly,premium_yearly", "playpass_levels", "");
        idle();
        initMessages = new ArrayList<>(UnityPlayer.sentMessages);
        // Copied so later changes to the shadow's callback list do not change what online() calls.
        network = new ArrayList<>(shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks());
        // Tells each callback a network is available, so purchases start online.
        online(true);
        // Tests then see only the messages their own calls send.
        UnityPlayer.sentMessages.clear();
    }

    /** Leaves no billing behind for other test classes (Robolectric keeps static state). */
    @After
    public void freshPlugin() throws Exception {
        // getInstance() keeps returning the same object, so each instance field is copied onto it
        // from a newly built IapPlugin. Static fields are skipped, and isInit is reset separately
        // below.
        IapPlugin fresh = new IapPlugin();
        for (Field field : IapPlugin.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            field.set(IapPlugin.getInstance(), field.get(fresh));
        }
        set(IapPlugin.class, "isInit", false);
        // Also runs after each test, so the store's state does not carry into the next test class.
        TestStore.reset();
    }

    /**
     * Runs the main-looper tasks that carry the store's results.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private void online(boolean on) {
        for (ConnectivityManager.NetworkCallback callback : network) {
            // The same network id 1 is used for available and lost, so a loss matches the earlier
            // availability.
            if (on) callback.onAvailable(ShadowNetwork.newInstance(1)); else callback.onLost(ShadowNetwork.newInstance(1));
        }
    }

    /** The payload of the last message `method` sent to Unity, or null. */
    private static String sent(String method) {
        // Keeps the last match. The "(" after the method name stops OnUpdateSubscriptionInfo from
        // matching OnUpdateSubscriptionInfoEnd. For "HCFrameworkReceiver.OnQueryPlayPassStatus(1)"
        // the payload is "1".
        String found = null;
        for (String line : new ArrayList<>(UnityPlayer.sentMessages)) {
            if (line.startsWith(R + method + "(")) found = line.substring(R.length() + method.length() + 1, line.length() - 1);
        }
        return found;
    }

    private static JSONObject json(String method) throws Exception {
        // Fails with the whole message log if the method was never called, then parses the payload
        // as a JSON object.
        String payload = sent(method);
        assertNotNull(method + " not sent: " + UnityPlayer.sentMessages, payload);
        return new JSONObject(payload);
    }

    private void pay(Runnable purchase) {
        // Marks the next store purchase as paid before the call; idle() then completes the
        // asynchronous purchase flow.
        TestStore.setPaid(true);
        purchase.run();
        idle();
    }

    private void verify(String productId, boolean ok) {
        // Cleared first so json() reads the outcome of this verification, not earlier messages.
        UnityPlayer.sentMessages.clear();
        IapPlugin.onVerifyProduct(productId, ok);
        idle();
    }

    // ---- jobs ----

    @Test
    public void initBillingSendsInitSuccessAndPrices() {
        assertTrue(initMessages.toString(), initMessages.contains(R + "OnInitSuccess()"));
        assertTrue(IapPlugin.isPriceReady());
        assertEquals(0.99, IapPlugin.getLocalizedPrice("coins_100"), 1e-9);
        assertEquals("$2.99", IapPlugin.getLocalizedPriceText("remove_ads"));
        assertEquals(4.99, IapPlugin.getLocalizedPrice("premium_monthly"), 1e-9); // base plan, not the trial
        assertEquals("USD", IapPlugin.getPriceCurrencyCode("premium_yearly"));
        // An unknown id yields -1 and "none" rather than an exception.
        assertEquals(-1, IapPlugin.getLocalizedPrice("unknown"), 0);
        assertEquals("none", IapPlugin.getLocalizedPriceText("unknown"));
    }

    @Test
    public void unityQueryProductDetailSendsTheDetails() {
        // No idle() here: the details message is sent during the call itself.
        IapPlugin.unityQueryProductDetail("premium_yearly");
        assertTrue(sent("OnQueryProductDetail"), sent("OnQueryProductDetail").contains("\"productId\":\"premium_yearly\""));
    }

    /**
     * Without setPaid, every purchase path reports OnTransactionCancelled under the product being
     * bought.
     */
    @Test
    public void unpaidPurchasesEndCancelled() throws Exception {
        IapPlugin.buyProduct("coins_100");
        idle();
        assertEquals("coins_100", json("OnTransactionCancelled").getString("SkuID"));
        assertEquals("USER_CANCELED", json("OnTransactionCancelled").getString("ErrorCodeString"));
        IapPlugin.subscribe("premium_monthly");
        idle();
        assertEquals("premium_monthly", json("OnTransactionCancelled").getString("SkuID"));

        // Provides an owned monthly subscription to replace. The unpaid upgrade is cancelled under
        // the yearly id, and nothing new becomes owned.
        TestStore.grant("premium_monthly", app.getPackageName());
        UnityPlayer.sentMessages.clear();
        IapPlugin.upgradeSubscription("premium_monthly", "premium_yearly");
        idle();
        assertEquals("premium_yearly", json("OnTransactionCancelled").getString("SkuID"));
        assertFalse(IapPlugin.isProductOwned("premium_yearly"));
    }

    @Test
    public void paidConsumableIsVerifiedConsumedAndCompleted() throws Exception {
        pay(() -> IapPlugin.buyProduct("coins_100"));
        JSONObject verify = json("OnTransactionVerify");
        assertEquals("coins_100", verify.getString("SkuID"));
        assertEquals(0.99, verify.getDouble("PriceLocalized"), 1e-9);
        // Receipt is a JSON string nested in the payload and carries the purchase token.
        assertTrue(new JSONObject(verify.getString("Receipt")).has("purchaseToken"));

        verify("coins_100", true);
        assertEquals("OK", json("OnTransactionComplete").getString("ErrorCodeString"));
        // After a successful verify the consumable is consumed, so it is no longer owned.
        assertFalse(IapPlugin.isProductOwned("coins_100"));
        // Resume queries purchases again; a consumed one produces no new verify request.
        IapPlugin.onActivityResume();
        idle();
        assertNull("consumed: nothing left to verify", sent("OnTransactionVerify"));
    }

    @Test
    public void paidNonConsumableIsAcknowledgedThenOwnedAndRestorable() throws Exception {
        pay(() -> IapPlugin.buyProduct("remove_ads"));
        assertEquals("remove_ads", json("OnTransactionVerify").getString("SkuID"));
        verify("remove_ads", true);
        assertEquals("remove_ads", json("OnTransactionComplete").getString("SkuID"));
        // A verified non-consumable is kept, and getOwnedItems lists it.
        assertTrue(IapPlugin.isProductOwned("remove_ads"));
        assertEquals("remove_ads", IapPlugin.getOwnedItems());

        UnityPlayer.sentMessages.clear();
        // Buying an owned non-consumable reports it as restored, without a new purchase or
        // verification.
        IapPlugin.buyProduct("remove_ads"); // already owned
        idle();
        assertEquals("remove_ads", json("OnTransactionRestored").getString("SkuID"));
        assertNull(sent("OnTransactionVerify"));

        UnityPlayer.sentMessages.clear();
        assertTrue(IapPlugin.restore("remove_ads"));
        assertEquals("remove_ads", json("OnTransactionRestored").getString("SkuID"));
        // restore returns false for a product that is not owned.
        assertFalse(IapPlugin.restore("coins_100"));
    }

    @Test
    public void subscribeUpgradeAndUpdateSubscriptions() throws Exception {
        pay(() -> IapPlugin.subscribe("premium_monthly"));
        verify("premium_monthly", true);
        assertEquals("premium_monthly", json("OnTransactionComplete").getString("SkuID"));

        UnityPlayer.sentMessages.clear();
        // Sends the owned subscription's info, with OnUpdateSubscriptionInfoEnd as the last
        // message.
        IapPlugin.updateSubscriptions();
        idle();
        assertEquals("premium_monthly", json("OnUpdateSubscriptionInfo").getString("SkuID"));
        assertEquals(R + "OnUpdateSubscriptionInfoEnd()", lastMessage());

        pay(() -> IapPlugin.upgradeSubscription("premium_monthly", "premium_yearly"));
        assertEquals("premium_yearly", json("OnTransactionVerify").getString("SkuID"));
        verify("premium_yearly", true);
        assertEquals("premium_yearly", json("OnTransactionComplete").getString("SkuID"));
        assertTrue(IapPlugin.isProductOwned("premium_yearly"));
        // Refreshes ownership after the upgrade; the replaced monthly plan is then no longer
        // owned.
        IapPlugin.updateSubscriptions();
        idle();
        assertFalse("the replaced subscription ended", IapPlugin.isProductOwned("premium_monthly"));
    }

    @Test
    public void playPassStatusFollowsOwnedPlayPassProducts() {
        IapPlugin.unityQueryPlayPassStatus();
        idle();
        // The status is "0" while no Play Pass product is owned and "1" once playpass_levels is
        // granted.
        assertEquals("0", sent("OnQueryPlayPassStatus"));
        TestStore.grant("playpass_levels", app.getPackageName());
        IapPlugin.unityQueryPlayPassStatus();
        idle();
        assertEquals("1", sent("OnQueryPlayPassStatus"));
        assertTrue(IapPlugin.hasActivePlayPass());
    }

    @Test
    public void consumeOwnerItemsConsumesSilently() {
        TestStore.grant("coins_100", app.getPackageName());
        TestStore.grant("remove_ads", app.getPackageName());
        // Resume loads the granted purchases so they count as owned.
        IapPlugin.onActivityResume();
        idle();
        assertTrue(IapPlugin.isProductOwned("coins_100") && IapPlugin.isProductOwned("remove_ads"));
        UnityPlayer.sentMessages.clear();
        IapPlugin.consumeOwnerItem("coins_100");
        idle();
        assertFalse(IapPlugin.isProductOwned("coins_100"));
        IapPlugin.consumeOwnerItems(); // also in-app non-consumables
        idle();
        assertEquals("", IapPlugin.getOwnedItems());
        // Neither consume call sends anything to Unity.
        assertTrue(UnityPlayer.sentMessages.toString(), UnityPlayer.sentMessages.isEmpty());
    }

    // ---- purchase rules ----

    @Test
    public void verifyFalseFailsAndTheUnacknowledgedPurchaseComesBack() throws Exception {
        pay(() -> IapPlugin.buyProduct("remove_ads"));
        // A rejected verification fails with plain error text and no store error code. The
        // unacknowledged purchase is offered again on resume.
        verify("remove_ads", false);
        assertEquals("IAP verify failed", json("OnTransactionFailed").getString("Error"));
        assertFalse(json("OnTransactionFailed").has("ErrorCodeString"));

        verifiedAgainOnResume();
    }

    @Test
    public void queriesReverifyConsumablesButNotAcknowledgedNonConsumables() throws Exception {
        TestStore.grant("coins_100", app.getPackageName());   // acknowledged
        TestStore.grant("remove_ads", app.getPackageName());  // acknowledged
        IapPlugin.onActivityResume();
        idle();
        // Only the consumable is sent for verification; the acknowledged non-consumable produces
        // no request.
        assertEquals(1, UnityPlayer.sentMessages.stream().filter(m -> m.startsWith(R + "OnTransactionVerify")).count());
        assertEquals("coins_100", json("OnTransactionVerify").getString("SkuID"));
        verify("coins_100", true);
        assertNotNull(sent("OnTransactionComplete"));
    }

    @Test
    public void buyingAnAlreadyOwnedConsumableVerifiesTheOwnedOne() throws Exception {
        TestStore.grant("coins_100", app.getPackageName()); // bought earlier, never consumed
        // An owned but unconsumed consumable is sent for verification instead of being reported as
        // restored.
        IapPlugin.buyProduct("coins_100");
        idle();
        assertNull(sent("OnTransactionRestored"));
        assertEquals("coins_100", json("OnTransactionVerify").getString("SkuID"));
        verify("coins_100", true);
        assertNotNull(sent("OnTransactionComplete"));
    }

    @Test
    public void consumeFailureReportsTheStoreErrorNotTheToken() throws Exception {
        TestStore.grant("coins_100", app.getPackageName());
        IapPlugin.onActivityResume();
        idle();
        // The pending purchase's token, kept to show it is not echoed back as the error.
        String token = json("OnTransactionVerify").getString("PurchaseToken");
        IapPlugin.consumeOwnerItem("coins_100"); // consumed silently before the game verified it
        idle();
        // The purchase is already gone, so consuming it after verify fails with the store's
        // ITEM_NOT_OWNED code and message.
        verify("coins_100", true);
        JSONObject failed = json("OnTransactionFailed");
        assertEquals("ITEM_NOT_OWNED", failed.getString("ErrorCodeString"));
        assertNotEquals(token, failed.getString("Error"));
        assertEquals("No one-time purchase with this token.", failed.getString("Error"));
    }

    @Test
    public void offlinePurchasesFailAndArePickedUpLater() throws Exception {
        online(false);
        // While offline, buy and restore fail during the call itself, with no idle() needed.
        IapPlugin.buyProduct("remove_ads");
        assertEquals("The network is not available!", json("OnTransactionFailed").getString("Error"));
        UnityPlayer.sentMessages.clear();
        assertFalse(IapPlugin.restore("remove_ads"));
        assertEquals("The network is not available!", json("OnTransactionFailed").getString("Error"));

        online(true);
        TestStore.setPaid(true);
        IapPlugin.buyProduct("remove_ads");
        // The network is lost after the purchase call but before its result runs, so the result is
        // reported as failed.
        online(false); // the connection drops while the store dialog is open
        idle();
        JSONObject failed = json("OnTransactionFailed");
        assertEquals("remove_ads", failed.getString("SkuID"));
        assertEquals("The network is not available!", failed.getString("Error"));

        online(true);
        // Back online, the paid purchase is still pending and is offered for verification again.
        verifiedAgainOnResume();
    }

    /** The unfinished remove_ads purchase is sent for verification again on resume, then completes. */
    private void verifiedAgainOnResume() throws Exception {
        // Clears the log so json() finds the verify request from this resume.
        UnityPlayer.sentMessages.clear();
        IapPlugin.onActivityResume();
        idle();
        assertEquals("remove_ads", json("OnTransactionVerify").getString("SkuID"));
        verify("remove_ads", true);
        assertNotNull(sent("OnTransactionComplete"));
    }
}
