/*
 * Checks that the purchase logger, once it holds a billing client, turns price queries and
 * purchase results into messages to Unity, which are recorded in UnityPlayer.sentMessages. Before
 * each test the store is reset to unpaid with nothing owned, and the message list is emptied. A
 * fresh client is then built with IAPLoggerHelper.HandlePurchase as its purchase listener, so
 * every billing flow result goes straight to the logger. The connection is finished by running the
 * main looper before Initialize receives the client.
 */
package com.alvolor.plugins.iaplogger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.TestStore;
import com.google.common.collect.ImmutableList;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The game's store module hands its billing client and purchase results to the logger. */
@RunWith(RobolectricTestRunner.class)
public class IAPLoggerHelperTest {
    private Activity activity;
    private BillingClient client;

    @Before
    public void connect() {
        TestStore.reset();
        UnityPlayer.sentMessages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        client = BillingClient.newBuilder(activity).setListener(IAPLoggerHelper::HandlePurchase)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
        client.startConnection(new BillingClientStateListener() {
            @Override public void onBillingSetupFinished(BillingResult billingResult) {}
            @Override public void onBillingServiceDisconnected() {}
        });
        // Runs the queued set-up callback so the client is connected before the logger starts
        // using it.
        idle();
        IAPLoggerHelper.Initialize(client);
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Test
    public void pricesOfItemsAndSubscriptions() {
        IAPLoggerHelper.getItemPrice("remove_ads");
        IAPLoggerHelper.getItemPrice("no_such_item");
        IAPLoggerHelper.getSubscriptionPrice("premium_monthly"); // base offer, not the free trial
        // Price answers arrive asynchronously, so all three messages appear only after idling, in
        // request order. The unknown product gives -1 and N/A in place of an amount and a
        // currency.
        idle();
        // Each message has the form IAPLogger.Method(argument), with amount and currency joined by
        // a semicolon.
        assertEquals(List.of("IAPLogger.SaveItemPrice(2990000;USD)", "IAPLogger.SaveItemPrice(-1;N/A)",
                "IAPLogger.SaveItemPrice(4990000;USD)"), UnityPlayer.sentMessages);
    }

    @Test
    public void receiptsOfPaidPurchasesAndFailureOfUnpaidOnes() throws Exception {
        List<ProductDetails> details = new ArrayList<>();
        // Product details come first because the flow params need a ProductDetails object, and the
        // callback fills the list only once the looper runs.
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder().setProductId("remove_ads").setProductType(BillingClient.ProductType.INAPP).build())).build(),
                (result, found) -> details.addAll(found.getProductDetailsList()));
        idle();
        BillingFlowParams buy = BillingFlowParams.newBuilder().setProductDetailsParamsList(ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details.get(0)).build())).build();

        // With the store unpaid by default, the flow ends as USER_CANCELED, and the logger passes
        // on the response code and debug message as OnFailedPurchase.
        client.launchBillingFlow(activity, buy);
        idle();
        assertEquals("IAPLogger.OnFailedPurchase(Response Code: USER_CANCELED, Debug Message: The purchase ended without payment.)",
                UnityPlayer.sentMessages.get(0));

        // Once paid, the second flow succeeds and adds the second message.
        TestStore.setPaid(true);
        client.launchBillingFlow(activity, buy);
        idle();
        String line = UnityPlayer.sentMessages.get(1);
        assertTrue(line, line.startsWith("IAPLogger.OnSuccessfulPurchase("));
        // Stripping the method prefix and the closing parenthesis leaves the JSON argument. Its
        // receipt field is itself a JSON string naming the product.
        JSONObject receipt = new JSONObject(line.substring("IAPLogger.OnSuccessfulPurchase(".length(), line.length() - 1));
        assertEquals("remove_ads", new JSONObject(receipt.getString("receipt")).getString("productId"));
        assertFalse(receipt.getString("signature").isEmpty());
    }
}
