/*
 * Connects a game engine to Google Play Billing through one shared instance. initBilling parses
 * the product id lists once, builds a BillingClient and one IapProduct per in-app or subscription
 * id, then runs product details, Play Pass status and owned-purchase queries in that order. A flow
 * launched by buyProduct, subscribe or upgradeSubscription returns through onPurchasesUpdated,
 * which sends OnTransactionVerify; the caller answers with onVerifyProduct, which consumes or
 * acknowledges and reports completion. Results reach the HCFrameworkReceiver object as string
 * messages, mostly JSON. ownedItems is the shared owned-purchase cache, replaced by queryPurchases
 * and patched by the other callbacks.
 */
package com.alvolor.hcframework.iap;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.alvolor.hcframework.network.NetworkChangeHandler;
import com.alvolor.hcframework.utils.CallbackListener;
import com.alvolor.hcframework.utils.StringCallbackListener;
import com.alvolor.hcframework.utils.Utilities;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the BillingClient's purchases listener, so the outcome of every launched billing
 * flow arrives in onPurchasesUpdated on this single instance.
 */
public class IapPlugin implements PurchasesUpdatedListener
{
    private static final String TAG = "HCFramework";
    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";

    /**
     * Each disconnect schedules one delayed reconnect while this is positive and decrements it.
     * The shown code never raises it again, so after ten such disconnects no more retries are
     * scheduled.
     */
    private int autoReconnectCount = 10;

    /**
     * Set once initialize has run, even if no client could be built, so later initBilling calls do
     * nothing. isReady also requires it.
     */
    private static boolean isInit = false;

    private BillingClient billingClient;

    /**
     * Purchase most recently sent out in OnTransactionVerify. onVerifyProductEnd acts only on this
     * one, so each new verify message replaces the purchase that a later onVerifyProduct call will
     * complete.
     */
    private Purchase lastVerifyPurchase;

    private final List<String> consumableProductList = new ArrayList<>();
    /**
     * Holds the consumable ids followed by the non-consumable ids, so isInApp and the INAPP query
     * cover both kinds.
     */
    private final List<String> inAppList = new ArrayList<>();
    private final List<String> subscriptionList = new ArrayList<>();
    private final List<String> playPassInAppList = new ArrayList<>();
    private final List<String> playPassSubscriptionList = new ArrayList<>();

    /**
     * Set when a billing flow launches successfully. It decides the ITEM_ALREADY_OWNED path and
     * becomes SkuID in the first later response that has no purchase, which then clears it.
     */
    private String lastBuyProductId = "";
    private final AtomicBoolean bHasActivePlayPass = new AtomicBoolean(false);
    /**
     * True while a Play Pass query is in flight. A call that arrives meanwhile runs its callback
     * at once instead of starting a second query.
     */
    private volatile boolean bQueryingPlayPassStatus;
    /**
     * True from a successful launchBillingFlow until a complete, restored, failed or cancelled
     * message, a PENDING purchase, or an empty OK update clears it. onActivityResume skips its
     * refresh while it is set.
     */
    private final AtomicBoolean bPurchasing = new AtomicBoolean(false);

    /**
     * One IapProduct per id in inAppList and subscriptionList. Play Pass ids get no entry unless
     * they also appear in one of those lists, so they have no price or details here.
     */
    private final Map<String, IapProduct> productMap = new HashMap<>();

    /**
     * queryPurchases replaces the whole map in one write, so readers see either the old or the new
     * snapshot. Consume, acknowledge and subscription callbacks then add or remove single entries
     * in whichever map is current.
     */
    private volatile Map<String, Purchase> ownedItems = new ConcurrentHashMap<>();

    /**
     * Code-to-name table used only for the ErrorCodeString field of responses. Codes missing from
     * it are reported as Unknown.
     */
    private final Map<Integer, String> billingResponseCodeStringMap = new HashMap<>();

    /**
     * Each queryPurchases call takes the next value. A response set is applied only if no newer
     * query has started since, so late results from an older query never overwrite newer ones.
     */
    private final AtomicInteger purchaseQueryGeneration = new AtomicInteger();

    /**
     * One-time entry point. Each argument is turned into an id list by Utilities.stringToList.
     * Once isInit is set, repeated calls return without touching the lists or the client.
     */
    public static void initBilling(final String _consumableStrList, final String _inAppStrList, final String _subscriptionStrList, final String _playPassInAppStrList, final String _playPassSubscriptionStrList)
    {
        if (!isInit)
        {
            final IapPlugin instance = getInstance();
            instance.initialize(_consumableStrList, _inAppStrList, _subscriptionStrList, _playPassInAppStrList, _playPassSubscriptionStrList);
            isInit = true;
        }
    }

    /**
     * Fills the id lists, builds the client and product entries, then starts the connection.
     * Calling it twice would append every id again, which initBilling's isInit check rules out.
     */
    private void initialize(final String _consumableStrList, final String _inAppStrList, final String _subscriptionStrList, final String _playPassInAppStrList, final String _playPassSubscriptionStrList)
    {
        consumableProductList.addAll(Utilities.getInstance().stringToList(_consumableStrList));

        // The non-consumable list is only merged into inAppList and logged. No separate field
        // keeps it, so any in-app id that is not consumable counts as non-consumable.
        final List<String> nonConsumableProductList = Utilities.getInstance().stringToList(_inAppStrList);
        inAppList.addAll(consumableProductList);
        inAppList.addAll(nonConsumableProductList);

        subscriptionList.addAll(Utilities.getInstance().stringToList(_subscriptionStrList));
        playPassInAppList.addAll(Utilities.getInstance().stringToList(_playPassInAppStrList));
        playPassSubscriptionList.addAll(Utilities.getInstance().stringToList(_playPassSubscriptionStrList));

        billingResponseCodeStringMap.put(-3, "SERVICE_TIMEOUT");
        billingResponseCodeStringMap.put(-2, "FEATURE_NOT_SUPPORTED");
        billingResponseCodeStringMap.put(-1, "SERVICE_DISCONNECTED");
        billingResponseCodeStringMap.put(0, "OK");
        billingResponseCodeStringMap.put(1, "USER_CANCELED");
        billingResponseCodeStringMap.put(2, "SERVICE_UNAVAILABLE");
        billingResponseCodeStringMap.put(3, "BILLING_UNAVAILABLE");
        billingResponseCodeStringMap.put(4, "ITEM_UNAVAILABLE");
        billingResponseCodeStringMap.put(5, "DEVELOPER_ERROR");
        billingResponseCodeStringMap.put(6, "ERROR");
        billingResponseCodeStringMap.put(7, "ITEM_ALREADY_OWNED");
        billingResponseCodeStringMap.put(8, "ITEM_NOT_OWNED");

        Log.i(TAG, "Initialize consumable: " + consumableProductList.size());
        Log.i(TAG, "Initialize non consumable: " + nonConsumableProductList.size());
        Log.i(TAG, "Initialize subscription: " + subscriptionList.size());
        Log.i(TAG, "Initialize Play Pass InApp: " + playPassInAppList.size());
        Log.i(TAG, "Initialize Play Pass SUBS: " + playPassSubscriptionList.size());

        // Without a context no client is built. isReady then stays false and every purchase entry
        // point reports "Billing client not ready".
        final Context context = Utilities.getInstance().getApplicationContext();

        if (context != null)
        {
            // Create BillingClient
            billingClient = BillingClient.newBuilder(context)
                    .setListener(this)
                    .enablePendingPurchases(
                            PendingPurchasesParams.newBuilder()
                                    .enableOneTimeProducts()
                                    .build())
                    .build();

            // An id listed as both in-app and subscription ends with the subscription entry,
            // because the second loop's put replaces the first.
            productMap.clear();

            for (String productId : inAppList)
            {
                productMap.put(productId, new IapProduct(billingClient, productId, true));
            }

            for (String productId : subscriptionList)
            {
                productMap.put(productId, new IapProduct(billingClient, productId, false));
            }

            // Init IAP
            if (startConnection())
            {
                queryProductDetails();
                queryPlayPassStatus(this::queryPurchases);
            }
        }
    }

    /**
     * Returns true only when already connected. Otherwise it starts an asynchronous connection and
     * returns false, so callers skip their work and rely on the setup callback to rerun the
     * queries.
     */
    private boolean startConnection()
    {
        if (isReady())
        {
            return true;
        }

        Log.i(TAG, "IAP start connection...");

        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(@NonNull final BillingResult billingResult)
            {
                Log.i(TAG, "IAP setup finished.");

                final int responseCode = billingResult.getResponseCode();

                // A failed setup is only logged. No retry is scheduled here; retries come only
                // from onBillingServiceDisconnected.
                if (responseCode != BillingClient.BillingResponseCode.OK)
                {
                    Log.w(TAG, "Problem connection in-app billing: " + billingResult.getDebugMessage());
                    return;
                }

                // onActivityDestroy may have ended and cleared the client before this callback
                // ran; the queries below would then have nothing to call.
                if (billingClient == null)
                {
                    return;
                }

                // The same order as at startup: details, then Play Pass status, then owned
                // purchases, then OnInitSuccess. This runs after every successful setup, so a
                // reconnect sends OnInitSuccess again.
                queryProductDetails();
                queryPlayPassStatus(() -> queryPurchases(IapPlugin.this::onInitSuccess));
                // Called with null on each successful setup, so a reconnect registers the network
                // callback again.
                NetworkChangeHandler.getInstance().registerNetworkCallback(null);

            }

            @Override
            public void onBillingServiceDisconnected()
            {
                Log.i(TAG, "IAP service disconnected.");
                if (autoReconnectCount > 0)
                {
                    // A new Timer per disconnect. Cancelling it inside run, after its single
                    // attempt, stops the timer's background thread.
                    final Timer autoReconnectTimer = new Timer();
                    autoReconnectTimer.schedule(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            // The connection may have come back during the 20000 ms (20 s) delay,
                            // in which case no new attempt starts.
                            if (!isReady())
                            {
                                startConnection();
                            }

                            autoReconnectTimer.cancel();
                        }
                    }, 20000);
                    autoReconnectCount--;
                }
            }
        });

        return false;
    }

    /**
     * Needs all three: initialization done, a client present (destroy clears it) and the client
     * reporting ready.
     */
    public static boolean isReady()
    {
        final IapPlugin instance = getInstance();
        return (isInit && instance.billingClient != null && instance.billingClient.isReady());
    }

    /**
     * True only when connected and every entry in productMap reports isPriceReady. With no
     * products configured, a connected client gives true.
     */
    public static boolean isPriceReady()
    {
        if (isReady())
        {
            for (final IapProduct product : getInstance().productMap.values())
            {
                if (!product.isPriceReady)
                {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Ends the connection and drops the client under the class lock. Afterwards isReady is false
     * and callbacks that check billingClient do nothing. isInit stays true, so initBilling will
     * not build a new client.
     */
    public static void onActivityDestroy()
    {
        final IapPlugin instance = SingletonHolder.getInstance();

        synchronized (IapPlugin.class)
        {
            if (isReady())
            {
                instance.billingClient.endConnection();
                instance.billingClient = null;
            }
        }
    }

    /**
     * Refreshes Play Pass status and then owned purchases when the app returns to the foreground.
     * It skips this during a flow, because a refresh could send OnTransactionVerify for the same
     * purchase that onPurchasesUpdated is about to report.
     */
    public static void onActivityResume()
    {
        if (!isReady())
        {
            return;
        }

        final IapPlugin instance = IapPlugin.getInstance();
        if (instance.bPurchasing.get())
        {
            Log.i(TAG, "onActivityResume: skip requery while purchasing");
            return;
        }
        instance.queryPlayPassStatus(instance::queryPurchases);
    }

    /**
     * Asks each IapProduct to fetch its details asynchronously. When not connected,
     * startConnection begins connecting and the setup callback calls this method again.
     */
    private void queryProductDetails()
    {
        Runnable task = () ->
        {
            if (billingClient == null)
                return;

            for (IapProduct _iap : productMap.values())
                _iap.queryProductDetailsAsync();
        };

        if (startConnection())
        {
            task.run();
        }
    }

    private void queryPurchases()
    {
        queryPurchases(null);
    }

    /**
     * Rebuilds ownedItems from INAPP and/or SUBS queries and sends OnTransactionVerify for every
     * owned consumable and every unacknowledged purchase. When not connected it only starts a
     * connection and the callback is never run.
     */
    private void queryPurchases(final @Nullable CallbackListener callbackListener)
    {
        if (null == billingClient)
        {
            return;
        }

        if (!billingClient.isReady())
        {
            startConnection();
            return;
        }

        // One request per product type that has any ids. For example, in-app ids with no
        // subscription ids give one INAPP request, and the listener finishes after its first
        // response.
        int requestCount = 0;
        if (!inAppList.isEmpty() || !playPassInAppList.isEmpty())
        {
            requestCount += 1;
        }
        if (!subscriptionList.isEmpty() || !playPassSubscriptionList.isEmpty())
        {
            requestCount += 1;
        }

        final int finalRequestCount = requestCount;
        // The generation is taken before the empty case as well, so even a query with no product
        // types makes any older in-flight query stale.
        final int requestGeneration = purchaseQueryGeneration.incrementAndGet();
        if (0 == finalRequestCount)
        {
            // With nothing to query, ownedItems is emptied and the callback runs at once.
            ownedItems = new ConcurrentHashMap<>();
            if (null != callbackListener)
            {
                callbackListener.onCallback();
            }

            return;
        }

        final Map<String, Purchase> latestOwnedItems = new HashMap<>();
        // Keyed by purchase token, so a purchase that covers several product ids is checked and
        // verified once, not once per id.
        final Map<String, Purchase> seenPurchaseTokens = new HashMap<>();
        final AtomicInteger receiveCount = new AtomicInteger();
        // Any non-OK response turns this false. The whole round is then discarded and the previous
        // ownedItems stays, but the callback still runs.
        final AtomicBoolean responseResult = new AtomicBoolean(true);

        PurchasesResponseListener purchasesResponseListener = (responseCode, purchasesList) ->
        {
            if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK)
            {
                responseResult.set(false);
            }
            else if (null != purchasesList)
            {
                // Both the INAPP and the SUBS response write into these two plain HashMaps, so
                // each write and the later copy happen under the same lock.
                synchronized (latestOwnedItems)
                {
                    for (final Purchase item : purchasesList)
                    {
                        final int state = item.getPurchaseState();

                        // Only PURCHASED purchases count as owned. PENDING ones are only logged,
                        // and any other state is skipped.
                        if (state == Purchase.PurchaseState.PURCHASED)
                        {
                            for (final String productId : item.getProducts())
                            {
                                latestOwnedItems.put(productId, item);
                            }
                            seenPurchaseTokens.put(item.getPurchaseToken(), item);
                        }
                        else if (state == Purchase.PurchaseState.PENDING)
                        {
                            Log.i(TAG, "queryPurchases: Pending IDs=" + Utilities.getInstance().listToString(item.getProducts()));
                        }
                    }
                }
            }

            // Whichever response arrives last finishes the round. With two requests, the first
            // raises the count to 1 and returns; the second reaches 2 and applies the results.
            if (finalRequestCount == receiveCount.incrementAndGet())
            {
                // Results are applied only if every response was OK and no newer queryPurchases
                // call has started since this one.
                if (responseResult.get() && requestGeneration == purchaseQueryGeneration.get())
                {
                    final Map<String, Purchase> queriedOwnedItems;
                    final List<Purchase> queriedPurchases;
                    synchronized (latestOwnedItems)
                    {
                        // A copy taken under the lock becomes the new concurrent map. The maps
                        // filled by the responses are never shared outside this round.
                        queriedOwnedItems = new ConcurrentHashMap<>(latestOwnedItems);
                        queriedPurchases = new ArrayList<>(seenPurchaseTokens.values());
                    }
                    ownedItems = queriedOwnedItems;

                    // Check purchases
                    for (final Purchase item : queriedPurchases)
                    {
                        // Owned consumables are always sent for verification again, because they
                        // stay owned until consumed. Other purchases are sent only while
                        // unacknowledged. Each send replaces lastVerifyPurchase.
                        if (hasConsumableProduct(item.getProducts()))
                        {
                            onTransactionVerify(item);
                        }
                        else if (!item.isAcknowledged())
                        {
                            onTransactionVerify(item);
                        }
                    }
                }

                // Runs once per round, whether or not the results were applied, so callers such as
                // onInitSuccess still fire after a failed query.
                if (null != callbackListener)
                {
                    callbackListener.onCallback();
                }
            }
        };

        if (!inAppList.isEmpty() || !playPassInAppList.isEmpty())
        {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), purchasesResponseListener);
        }
        if (!subscriptionList.isEmpty() || !playPassSubscriptionList.isEmpty())
        {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), purchasesResponseListener);
        }
    }

    /**
     * Sets bHasActivePlayPass from fresh INAPP and/or SUBS queries. It then runs the callback and
     * sends OnQueryPlayPassStatus. When not connected it only starts a connection, and neither the
     * callback nor the message happens.
     */
    private void queryPlayPassStatus(final @Nullable CallbackListener callbackListener)
    {
        if (null == billingClient)
        {
            return;
        }

        if (!billingClient.isReady())
        {
            startConnection();
            return;
        }

        // An overlapping call does not wait for the running query. Its callback runs immediately,
        // and only the running query sends the status message.
        if (bQueryingPlayPassStatus)
        {
            if (null != callbackListener)
            {
                callbackListener.onCallback();
            }

            return;
        }

        bQueryingPlayPassStatus = true;

        final boolean needsInAppQuery = !playPassInAppList.isEmpty();
        final boolean needsSubsQuery = !playPassSubscriptionList.isEmpty();
        // With no Play Pass ids the flag keeps its current value, which starts false. The status
        // message still goes out, so the receiver always gets an answer.
        if (!needsInAppQuery && !needsSubsQuery)
        {
            if (null != callbackListener)
            {
                callbackListener.onCallback();
            }

            bQueryingPlayPassStatus = false;
            onQueryPlayPassStatus();

            return;
        }

        // Shared by both responses. Any PURCHASED Play Pass id in either one sets the result, and
        // any non-OK response sets the error.
        final AtomicBoolean isPlayPassActiveResult = new AtomicBoolean(false);
        final AtomicBoolean hasError = new AtomicBoolean(false);

        Runnable finalCallback = new Runnable()
        {
            private final AtomicInteger completedQueries = new AtomicInteger();
            // 1 or 2, matching the number of queries issued below.
            private final int totalQueries = (needsInAppQuery ? 1 : 0) + (needsSubsQuery ? 1 : 0);

            @Override
            public void run()
            {
                // Only the last response to finish applies the result. For example, an OK INAPP
                // response with a Play Pass item plus a failed SUBS response leaves hasError set,
                // so bHasActivePlayPass keeps its old value.
                if (completedQueries.incrementAndGet() == totalQueries)
                {
                    if (!hasError.get())
                    {
                        bHasActivePlayPass.set(isPlayPassActiveResult.get());
                    }

                    // The callback runs before the busy flag is cleared, so a queryPlayPassStatus
                    // call made from inside it returns at once.
                    if (null != callbackListener)
                    {
                        callbackListener.onCallback();
                    }

                    bQueryingPlayPassStatus = false;
                    onQueryPlayPassStatus();
                }
            }
        };

        PurchasesResponseListener purchasesResponseListener = (responseCode, purchasesList) ->
        {
            if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                if (null != purchasesList && !purchasesList.isEmpty())
                {
                    final int purchasedState = Purchase.PurchaseState.PURCHASED;

                    for (final Purchase purchase : purchasesList)
                    {
                        if (purchase.getPurchaseState() == purchasedState)
                        {
                            final List<String> productIds = purchase.getProducts();
                            for (final String productId : productIds)
                            {
                                if (isPlayPassProduct(productId))
                                {
                                    isPlayPassActiveResult.set(true);
                                    // Leaves only the loop over this purchase's ids; the other
                                    // purchases are still checked but cannot change the result.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                hasError.set(true);
            }

            finalCallback.run();
        };

        if (needsInAppQuery)
        {
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP).build();
            billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
        }

        if (needsSubsQuery)
        {
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS).build();
            billingClient.queryPurchasesAsync(queryPurchasesParams, purchasesResponseListener);
        }
    }

    private boolean isPlayPassProduct(final String _productId)
    {
        return playPassInAppList.contains(_productId) || playPassSubscriptionList.contains(_productId);
    }

    /**
     * Acknowledges a verified non-consumable or subscription. On success it stores the purchase in
     * ownedItems and sends OnTransactionComplete; on failure it sends OnTransactionFailed.
     */
    private void acknowledgePurchase(final Purchase purchase)
    {
        if (billingClient == null)
            return;

        final List<String> productList = purchase.getProducts();
        final String purchaseToken = purchase.getPurchaseToken();

        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        final String productIds = Utilities.getInstance().listToString(productList);

        Log.i(TAG, "Acknowledge purchase start: productId=" + productIds);

        billingClient.acknowledgePurchase(params, result ->
        {
            Log.d(TAG, "Acknowledge finished. result=" + result.getDebugMessage());

            // If the client was destroyed while waiting, no message is sent and bPurchasing is
            // left as it was.
            if (billingClient == null)
                return;

            final int responseCode = result.getResponseCode();

            if (responseCode == BillingClient.BillingResponseCode.OK)
            {
                Log.d(TAG, "Acknowledge successful. productId=" + productIds);
                for (final String productId : productList)
                {
                    ownedItems.remove(productId);
                    ownedItems.put(productId, purchase);
                }
                onTransactionComplete(purchase, result);
            }
            else
            {
                final String response = result.getDebugMessage();
                Log.w(TAG, "Error while acknowledge: responseCode=" + responseCode + ",productId=" + productIds + ",result=" + response);

                // An empty debug message is replaced by the numeric code, so response code 6 with
                // no message gives Error "6". An explicit error overrides the debug message that
                // getResponseFromPurchase would put in Error.
                if (response.isEmpty())
                {
                    onTransactionFailed(purchase, result, Integer.toString(responseCode));
                }
                else
                {
                    onTransactionFailed(purchase, result, response);
                }
            }

            Log.i(TAG, "End acknowledge flow.");
        });
    }

    /**
     * Consumes a verified purchase that contains a consumable id. Success removes all of its ids
     * from ownedItems, so they can be bought again, and sends OnTransactionComplete.
     */
    private void consumeAsync(final Purchase purchase)
    {
        if (billingClient == null)
            return;

        final List<String> productList = purchase.getProducts();
        final String purchaseToken = purchase.getPurchaseToken();

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        final String productIds = Utilities.getInstance().listToString(productList);

        Log.i(TAG, "Consume async start: productId=" + productIds);

        billingClient.consumeAsync(consumeParams, (billingResult, outToken) ->
        {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                Log.d(TAG, "Consumption successful. productId=" + productIds);
                for (final String productId : productList)
                {
                    ownedItems.remove(productId);
                }
                onTransactionComplete(purchase, billingResult);
            }
            else
            {
                Log.w(TAG, "Error while consuming: productId=" + productIds + ",result=" + billingResult.getDebugMessage());
                // Passing no error text lets getResponseFromPurchase fill Error from the debug
                // message, since the code is not OK.
                onTransactionFailed(purchase, billingResult, null);
            }

            Log.i(TAG, "End consumption flow.");
        });
    }

    /**
     * Consumes without sending any message or touching bPurchasing. A failure leaves ownedItems
     * unchanged and is seen only in the log.
     */
    private void onlyConsumeAsync(final Purchase purchase)
    {
        final List<String> productList = purchase.getProducts();
        final String purchaseToken = purchase.getPurchaseToken();

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        billingClient.consumeAsync(consumeParams, (billingResult, outToken) ->
        {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                for (final String productId : productList)
                {
                    ownedItems.remove(productId);
                    Log.d(TAG, "onlyConsumeAsync: consumeAsync ok! productId=" + productId);
                }
            }

            Log.d(TAG, "onlyConsumeAsync: consumeAsync end");
        });
    }

    /**
     * Looks up one subscription with a fresh SUBS query and passes the callback its purchase
     * token, or "" if no PURCHASED purchase contains the id. The entry is removed first and added
     * back only when found.
     */
    private void checkSubscription(final String _productId, final StringCallbackListener stringCallbackListener)
    {
        ownedItems.remove(_productId);

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();

        billingClient.queryPurchasesAsync(queryPurchasesParams, (responseCode, purchasesList) ->
        {
            for (final Purchase purchase : purchasesList)
            {
                for (final String product : purchase.getProducts())
                {
                    if (!product.equals(_productId))
                    {
                        continue;
                    }

                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                    {
                        ownedItems.remove(_productId);
                        ownedItems.put(_productId, purchase);
                        stringCallbackListener.onCallback(purchase.getPurchaseToken());
                        // Returns from the callback lambda after the first PURCHASED match, so the
                        // "" call below does not also run.
                        return;
                    }
                }
            }

            stringCallbackListener.onCallback("");
        });
    }

    /**
     * Checks run in order: activity, connection, network, known id, loaded details. The first one
     * that fails sends OnTransactionFailed with a fixed Error text and no purchase, and no flow is
     * launched.
     */
    public static void buyProduct(final String _productId)
    {
        final IapPlugin instance = IapPlugin.getInstance();
        final Activity unityActivity = Utilities.getInstance().getUnityActivity();

        if (unityActivity == null)
        {
            Log.e(TAG, "Buy product failed! unityActivity = null");

            instance.onTransactionFailed(null, null, "unityActivity = null");
            return;
        }

        if (!isReady())
        {
            Log.e(TAG, "Buy product failed! Billing client not ready! productId=" + _productId);

            instance.onTransactionFailed(null, null, "Billing client not ready");
            return;
        }

        if (!NetworkChangeHandler.getInstance().connectedStatus)
        {
            Log.e(TAG, "Buy product failed! The network is not available! productId=" + _productId);

            instance.onTransactionFailed(null, null, "The network is not available!");
            return;
        }

        final IapProduct iap = instance.productMap.get(_productId);

        if (iap == null)
        {
            Log.e(TAG, "Buy product failed! Can not find the product details! productId=" + _productId);

            instance.onTransactionFailed(null, null, "Can not find the product details!");
            return;
        }

        Log.d(TAG, "buyProduct: productId=" + _productId);

        if (iap.productDetails == null)
        {
            Log.e(TAG, "Buy product failed! Can not find the product details! productId=" + _productId);

            instance.onTransactionFailed(null, null, "Can not find the product details!");

            // Missing details start a new fetch, so a later buy of the same id can succeed.
            iap.queryProductDetailsAsync();

            return;
        }

        // A single product with no offer token. subscribe differs only in adding one when
        // IapProduct provides it.
        final ImmutableList productList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(iap.productDetails)
                .build());

        final BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productList)
                .build();

        final BillingResult result = instance.billingClient.launchBillingFlow(unityActivity, billingFlowParams);
        // OK only means the billing screen was launched. The outcome arrives later in
        // onPurchasesUpdated, which relies on bPurchasing and lastBuyProductId set here.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            instance.bPurchasing.set(true);
            instance.lastBuyProductId = _productId;
        }
        else
        {
            Log.e(TAG, "Buy product failed! launchBillingFlow responseCode=" + result.getResponseCode() + ",debug message=" + result.getDebugMessage());

            instance.onTransactionFailed(null, result, null);
        }
    }

    /**
     * Same guards and result handling as buyProduct, for subscription ids.
     */
    public static void subscribe(final String _productId)
    {
        final IapPlugin instance = IapPlugin.getInstance();
        final Activity unityActivity = Utilities.getInstance().getUnityActivity();

        if (unityActivity == null)
        {
            Log.e(TAG, "Subscribe product failed! unityActivity = null");

            instance.onTransactionFailed(null, null, "unityActivity = null");
            return;
        }

        if (!isReady())
        {
            Log.e(TAG, "Subscribe product failed! Billing client not ready! productId=" + _productId);

            instance.onTransactionFailed(null, null, "Billing client not ready");
            return;
        }

        if (!NetworkChangeHandler.getInstance().connectedStatus)
        {
            Log.e(TAG, "Buy product failed! The network is not available! productId=" + _productId);

            instance.onTransactionFailed(null, null, "The network is not available!");
            return;
        }

        final IapProduct iap = instance.productMap.get(_productId);

        if (iap == null)
        {
            Log.e(TAG, "Subscribe product failed! Can not find the product details! productId=" + _productId);

            instance.onTransactionFailed(null, null, "Can not find the product details!");
            return;
        }

        Log.d(TAG, "subscribe: productId=" + _productId);

        if (iap.productDetails == null)
        {
            Log.e(TAG, "Subscribe product failed! Can not find the product details! productId=" + _productId);

            instance.onTransactionFailed(null, null, "Can not find the product details!");

            iap.queryProductDetailsAsync();

            return;
        }

        final String offerToken = iap.getOfferToken();
        ImmutableList productList;

        // An empty offer token builds the parameters without one; otherwise the token from
        // IapProduct selects the offer.
        if (offerToken.isEmpty()) {
            productList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(iap.productDetails)
                    .build());
        } else {
            productList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(iap.productDetails)
                    .setOfferToken(offerToken)
                    .build());
        }

        final BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productList)
                .build();

        final BillingResult result = instance.billingClient.launchBillingFlow(unityActivity, billingFlowParams);
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            instance.bPurchasing.set(true);
            instance.lastBuyProductId = _productId;
        }
        else
        {
            Log.e(TAG, "Subscribe product failed! launchBillingFlow responseCode=" + result.getResponseCode() + ",debug message=" + result.getDebugMessage());

            instance.onTransactionFailed(null, result, null);
        }
    }

    /**
     * Checks that the old subscription is still owned through a fresh SUBS query, then launches a
     * flow for the new id with the old purchase token in the update parameters. Guard failures
     * send OnTransactionFailed as in buyProduct.
     */
    public static void upgradeSubscription(final String _oldProductId, final String _productId)
    {
        final String sourceString = " oldProductId=" + _oldProductId + ",newProductId=" + _productId;
        final IapPlugin instance = IapPlugin.getInstance();
        final Activity unityActivity = Utilities.getInstance().getUnityActivity();

        if (unityActivity == null)
        {
            Log.e(TAG, "Upgrade subscription product failed! unityActivity = null");

            instance.onTransactionFailed(null, null, "unityActivity = null");
            return;
        }

        if (!isReady())
        {
            Log.e(TAG, "Upgrade subscription product failed! Billing client not ready!" + sourceString);

            instance.onTransactionFailed(null, null, "Billing client not ready");
            return;
        }

        if (!NetworkChangeHandler.getInstance().connectedStatus)
        {
            Log.e(TAG, "Buy product failed! The network is not available!" + sourceString);

            instance.onTransactionFailed(null, null, "The network is not available!");
            return;
        }

        final IapProduct iap = instance.productMap.get(_productId);

        if (iap == null)
        {
            Log.e(TAG, "Upgrade subscription product failed! Can not find the new product details!" + sourceString);

            instance.onTransactionFailed(null, null, "Can not find the new product details!");
            return;
        }

        instance.checkSubscription(_oldProductId, oldToken ->
        {
            // checkSubscription puts the entry back whenever it returns a token, so both tests
            // must pass before the flow starts. Otherwise the failure names the old id.
            if (oldToken.isEmpty() || !instance.ownedItems.containsKey(_oldProductId))
            {
                Log.e(TAG, "Upgrade subscription product failed! You don't own the product! productId=" + _oldProductId);

                instance.onTransactionFailed(null, null, "You don't own the product! productId=" + _oldProductId);
                return;
            }

            Log.d(TAG, "upgrade subscription:" + sourceString);

            // The new product's details are checked only after the old ownership check, and a
            // missing set starts a new fetch as in buyProduct.
            if (iap.productDetails == null)
            {
                Log.e(TAG, "Upgrade subscription product failed! Can not find the new product details!" + sourceString);

                instance.onTransactionFailed(null, null, "Can not find the new product details!");

                iap.queryProductDetailsAsync();

                return;
            }

            ImmutableList productList;
            final String offerToken = iap.getOfferToken();
            if (offerToken.isEmpty()) {
                productList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(iap.productDetails)
                        .build());
            } else {
                productList = ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(iap.productDetails)
                        .setOfferToken(offerToken)
                        .build());
            }

            final BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                    .setOldPurchaseToken(oldToken)
                    .build();

            final BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productList)
                    .setSubscriptionUpdateParams(subscriptionUpdateParams)
                    .build();

            final BillingResult result = instance.billingClient.launchBillingFlow(unityActivity, billingFlowParams);
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                instance.bPurchasing.set(true);
                instance.lastBuyProductId = _productId;
            }
            else
            {
                Log.e(TAG, "Upgrade subscription product failed! launchBillingFlow responseCode=" + result.getResponseCode() + ",debug message=" + result.getDebugMessage());

                instance.onTransactionFailed(null, result, null);
            }
        });
    }

    /**
     * Routing order: cancellation first, whatever the network state; then a disconnected network
     * fails every other code, even OK; then OK, already-owned and other codes. The first purchase
     * in the list, if any, is the one put in the messages.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase> list)
    {
        final int responseCode = result.getResponseCode();
        Purchase outputPurchase = list != null && !list.isEmpty() ? list.get(0) : null;

        if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED)
        {
            onTransactionCancelled(outputPurchase, result);
        }
        else if (!NetworkChangeHandler.getInstance().connectedStatus)
        {
            onTransactionFailed(outputPurchase, result, "The network is not available!");
        }
        else
        {
            if (responseCode == BillingClient.BillingResponseCode.OK)
            {
                if (list != null)
                {
                    for (Purchase purchase : list)
                    {
                        handleUpdatedPurchase(purchase, result);
                    }
                }
            }
            else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
            {
                // Restore
                Log.i(TAG, "Product already owned: lastBuyProductId=" + lastBuyProductId);

                // An already-owned consumable is not reported as restored. A new purchase query
                // sends it for verification again, because queryPurchases always re-verifies owned
                // consumables, so it can then be consumed.
                if (consumableProductList.contains(lastBuyProductId))
                {
                    bPurchasing.set(false);
                    queryPurchases();
                }
                else
                {
                    // For other ids the purchase from this callback is preferred, then the cached
                    // one. If neither exists, only the purchasing flag is cleared and no message
                    // is sent.
                    if (outputPurchase != null)
                    {
                        onTransactionRestored(outputPurchase, result);
                    }
                    else if (isProductOwned(lastBuyProductId))
                    {
                        onTransactionRestored(ownedItems.get(lastBuyProductId), result);
                    }
                    else
                    {
                        bPurchasing.set(false);
                    }
                }
            }
            else
            {
                Log.w(TAG, "onPurchasesUpdated: responseCode=" + responseCode + ",debug message=" + result.getDebugMessage());

                onTransactionFailed(outputPurchase, result, null);
            }
        }

        // An OK update with no purchases produces no message, so the flag is cleared here instead.
        if (responseCode == BillingClient.BillingResponseCode.OK && (list == null || list.isEmpty()))
        {
            bPurchasing.set(false);
        }
    }

    /**
     * Same decision as in queryPurchases, with one more case: an already acknowledged
     * non-consumable is reported as restored. PENDING sends nothing and only clears the purchasing
     * flag; other states are ignored.
     */
    private void handleUpdatedPurchase(final Purchase purchase, final BillingResult mResult)
    {
        final int state = purchase.getPurchaseState();

        if (state == Purchase.PurchaseState.PURCHASED)
        {
            if (hasConsumableProduct(purchase.getProducts()))
            {
                onTransactionVerify(purchase);
            }
            else if (!purchase.isAcknowledged())
            {
                onTransactionVerify(purchase);
            }
            else
            {
                onTransactionRestored(purchase, mResult);
            }
        }
        else if (state == Purchase.PurchaseState.PENDING)
        {
            Log.w(TAG, "onPurchasesUpdated: purchase=" + purchase);
            bPurchasing.set(false);
        }
    }

    /**
     * Reads the cache only and needs a connected client, so after onActivityDestroy every id
     * reports false.
     */
    public static boolean isProductOwned(final String _productId)
    {
        return isReady() && getInstance().ownedItems.containsKey(_productId);
    }

    public static boolean hasActivePlayPass()
    {
        return getInstance().bHasActivePlayPass.get();
    }

    /**
     * Comma-joined cached ids, with no connection check; an empty cache gives an empty string.
     */
    public static String getOwnedItems()
    {
        return TextUtils.join(",", getInstance().ownedItems.keySet());
    }

    /**
     * Only owned ids in inAppList, consumable or not, are consumed, through onlyConsumeAsync, so
     * no transaction message follows. Subscriptions and unowned ids are ignored.
     */
    public static void consumeOwnerItem(final String _productId)
    {
        final IapPlugin instance = IapPlugin.getInstance();

        if (isProductOwned(_productId) && instance.isInApp(_productId))
        {
            final Purchase owner = instance.ownedItems.get(_productId);
            if (owner != null)
            {
                instance.onlyConsumeAsync(owner);
            }
        }
    }

    /**
     * The concurrent key view allows entries to be removed by consume callbacks during the loop.
     * If queryPurchases swaps in a new map meanwhile, the loop keeps walking the old one.
     */
    public static void consumeOwnerItems()
    {
        if (isReady())
        {
            for (String key : getInstance().ownedItems.keySet())
            {
                consumeOwnerItem(key);
            }
        }
    }

    /**
     * Divides the stored amount by one million, so 1990000 gives 1.99. It returns -1 when not
     * connected or when the id has no IapProduct.
     */
    public static double getLocalizedPrice(final String _productId)
    {
        if (isReady())
        {
            final IapProduct iap = getInstance().productMap.get(_productId);
            if (iap != null)
            {
                return iap.localizedPrice / 1e6;
            }
        }
        return -1;
    }

    public static String getLocalizedPriceText(final String _productId)
    {
        if (isReady())
        {
            final IapProduct iap = getInstance().productMap.get(_productId);
            if (iap != null)
            {
                return iap.localizedPriceText;
            }
        }
        // Fallback text when not connected or when the id is unknown.
        return "none";
    }

    public static String getPriceCurrencyCode(final String _productId)
    {
        if (isReady())
        {
            final IapProduct iap = getInstance().productMap.get(_productId);
            if (iap != null)
            {
                return iap.priceCurrencyCode;
            }
        }
        // Fallback currency code for the same two cases.
        return "USD";
    }

    public static IapPlugin getInstance()
    {
        return SingletonHolder.getInstance();
    }

    /**
     * With no callback, the only visible effect is the OnQueryPlayPassStatus message; nothing is
     * sent when not connected.
     */
    public static void unityQueryPlayPassStatus()
    {
        if (isReady())
        {
            getInstance().queryPlayPassStatus(null);
        }
    }

    /**
     * Sends the ProductDetails string form only when connected and the details are loaded;
     * otherwise no message is sent at all.
     */
    public static void unityQueryProductDetail(final String _productId)
    {
        if (isReady())
        {
            final IapPlugin instance = getInstance();
            final IapProduct iap = instance.productMap.get(_productId);

            if (iap != null)
            {
                final ProductDetails productDetails = iap.productDetails;

                if (productDetails != null)
                {
                    instance.onQueryProductDetail(productDetails.toString());
                }
            }
        }
    }

    /**
     * True for consumable and non-consumable in-app ids alike, since inAppList holds both.
     */
    private boolean isInApp(final String _productId)
    {
        return inAppList.contains(_productId);
    }

    private boolean isSubscription(final String _productId)
    {
        return subscriptionList.contains(_productId);
    }

    /**
     * Holder idiom: the JVM creates s_Instance when this class is first used, exactly once,
     * without explicit locking.
     */
    public static class SingletonHolder
    {
        private static final IapPlugin s_Instance = new IapPlugin();

        public static IapPlugin getInstance()
        {
            return s_Instance;
        }

        private SingletonHolder()
        {
        }
    }

    /**
     * True if any id of the purchase is consumable. For consumables ["gems"], a purchase for
     * ["gems", "vip"] gives true, so the whole purchase is consumed rather than acknowledged.
     */
    private boolean hasConsumableProduct(final List<String> _oldList)
    {
        for (String key : consumableProductList)
        {
            if (_oldList.contains(key))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds the JSON payload for transaction messages. Purchase fields come from the purchase
     * when given, or SkuID from lastBuyProductId otherwise. Error and ErrorCodeString come from
     * the billing result, and an explicit error text replaces Error.
     */
    private String getResponseFromPurchase(final Purchase purchase, @Nullable final BillingResult result, @Nullable final String error)
    {
        JSONObject json = new JSONObject();

        try
        {
            if (purchase != null)
            {
                List<String> productList = purchase.getProducts();
                json.put("OrderID", purchase.getOrderId());
                json.put("PackageName", purchase.getPackageName());
                json.put("SkuID", Utilities.getInstance().listToString(productList));
                json.put("PurchaseTime", purchase.getPurchaseTime());
                json.put("PurchaseState", purchase.getPurchaseState());
                json.put("DeveloperPayload", purchase.getDeveloperPayload());
                json.put("Signature", purchase.getSignature());
                json.put("PurchaseToken", purchase.getPurchaseToken());
                json.put("Receipt", purchase.getOriginalJson());

                //local currency
                for (String productId : productList)
                {
                    // Price fields come from the first product id that has an IapProduct; the has
                    // check skips the rest.
                    if (productMap.containsKey(productId) && !json.has("PriceLocalized"))
                    {
                        json.put("PriceLocalized", getLocalizedPrice(productId));
                        json.put("PriceCurrencyCode", getPriceCurrencyCode(productId));
                    }
                }
            }
            else if (!lastBuyProductId.isEmpty())
            {
                json.put("SkuID", lastBuyProductId);
                // Cleared after use, so only the first purchase-less message after a launch
                // carries the id.
                lastBuyProductId = "";
            }

            if (result != null)
            {
                final int code = result.getResponseCode();

                // OK and ITEM_ALREADY_OWNED add no Error field, but every result still adds
                // ErrorCodeString, for example "OK".
                if (code != BillingClient.BillingResponseCode.OK && code != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
                {
                    json.put("Error", result.getDebugMessage());
                }

                if (billingResponseCodeStringMap.containsKey(code))
                {
                    json.put("ErrorCodeString", billingResponseCodeStringMap.get(code));
                }
                else
                {
                    json.put("ErrorCodeString", "Unknown");
                }
            }

            if (error != null)
            {
                json.put("Error", error);
            }
        }
        catch (JSONException e)
        {
            // On a JSON error the fields put so far are still returned.
            e.printStackTrace();
        }

        return json.toString();
    }

    private void onInitSuccess()
    {
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnInitSuccess", "");

        Log.i(TAG, "IAP Init Success");
    }

    private void onQueryPlayPassStatus()
    {
        final String result;
        if (bHasActivePlayPass.get())
        {
            result = "1";
        }
        else
        {
            result = "0";
        }

        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnQueryPlayPassStatus", result);

        Log.i(TAG, "IAP QUERY PLAY PASS STATUS: " + result);
    }

    private void onQueryProductDetail(final String _productDetail)
    {
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnQueryProductDetail", _productDetail);

        Log.i(TAG, "IAP QUERY PRODUCT DETAIL: " + _productDetail);
    }

    /**
     * Each terminal message clears bPurchasing before sending, so onActivityResume refreshes
     * resume afterwards.
     */
    private void onTransactionComplete(final Purchase purchase, final BillingResult result)
    {
        bPurchasing.set(false);

        final String response = getResponseFromPurchase(purchase, result, null);

        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnTransactionComplete", response);

        Log.i(TAG, "IAP COMPLETE: " + response);
    }

    private void onTransactionRestored(final Purchase purchase, final BillingResult result)
    {
        bPurchasing.set(false);

        final String response = getResponseFromPurchase(purchase, result, null);

        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnTransactionRestored", response);

        Log.i(TAG, "IAP RESTORE: " + response);
    }

    private void onTransactionFailed(final Purchase purchase, final BillingResult result, final String error)
    {
        bPurchasing.set(false);

        final String response = getResponseFromPurchase(purchase, result, error);

        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnTransactionFailed", response);

        Log.i(TAG, "IAP FAILED: " + response);
    }

    private void onTransactionCancelled(final Purchase purchase, final BillingResult result)
    {
        bPurchasing.set(false);

        final String response = getResponseFromPurchase(purchase, result, null);

        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnTransactionCancelled", response);

        Log.i(TAG, "IAP CANCELLED: " + response);
    }

    /**
     * Unlike the terminal messages, this leaves bPurchasing set: the flow ends only when
     * onVerifyProduct leads to a consume, acknowledge or failure message.
     */
    private void onTransactionVerify(final Purchase purchase)
    {
        lastVerifyPurchase = purchase;

        final String response = getResponseFromPurchase(purchase, null, null);

        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnTransactionVerify", response);

        Log.i(TAG, "IAP VERIFY: " + response);
    }

    /**
     * Sent once per matching subscribed id by _updateSubscriptions, followed by one end message.
     */
    private void onUpdateSubscriptionInfo(final Purchase purchase)
    {
        final String response = getResponseFromPurchase(purchase, null, null);

        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnUpdateSubscriptionInfo", response);

        Log.i(TAG, "IAP UPDATE INFO: " + response);
    }

    private void onUpdateSubscriptionInfoEnd()
    {
        Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, "OnUpdateSubscriptionInfoEnd", "");

        Log.i(TAG, "IAP UPDATE INFO DONE");
    }

    /**
     * The caller's answer to OnTransactionVerify: the id that was checked and whether it passed.
     */
    public static void onVerifyProduct(final String _productId, final boolean _isSuccess)
    {
        final IapPlugin instance = getInstance();

        instance.onVerifyProductEnd(_productId, _isSuccess);
    }

    private void onVerifyProductEnd(final String _productId, final boolean _isSuccess)
    {
        // Acts only if verification passed and the id belongs to the last purchase sent for
        // verification. Consumables are consumed, unacknowledged ones are acknowledged, and an
        // already acknowledged non-consumable is reported as failed.
        if (_isSuccess && lastVerifyPurchase != null && lastVerifyPurchase.getProducts().contains(_productId))
        {
            if (hasConsumableProduct(lastVerifyPurchase.getProducts()))
            {
                consumeAsync(lastVerifyPurchase);
            }
            else if (!lastVerifyPurchase.isAcknowledged())
            {
                acknowledgePurchase(lastVerifyPurchase);
            }
            else
            {
                Log.e(TAG, "onVerifyProductEnd: Unknown error! lastVerifyPurchase=" + lastVerifyPurchase);
                onTransactionFailed(lastVerifyPurchase, null, "IAP Unknown error!");
            }
        }
        else
        {
            Log.e(TAG, "onVerifyProductEnd: IAP Verify failed! lastVerifyPurchase=" + lastVerifyPurchase);
            // A failed or mismatched verification reports the stored purchase as failed. If
            // nothing was ever sent for verification, no message goes out.
            if (lastVerifyPurchase != null)
            {
                onTransactionFailed(lastVerifyPurchase, null, "IAP verify failed");
            }
        }
    }

    /**
     * Uses only the cache and sends no query. An owned id sends OnTransactionRestored with no
     * billing result, so the payload has no ErrorCodeString, and returns true. An unowned id
     * returns false without a message; a lost network sends a failure and returns false.
     */
    public static boolean restore(final String _productId)
    {
        Log.d(TAG, "restore: productId=" + _productId);

        final IapPlugin instance = IapPlugin.getInstance();

        if (!NetworkChangeHandler.getInstance().connectedStatus)
        {
            Log.e(TAG, "Buy product failed! The network is not available! productId=" + _productId);

            instance.onTransactionFailed(null, null, "The network is not available!");
            return false;
        }

        if (isProductOwned(_productId))
        {
            Log.d(TAG, "Product already owned: " + _productId);
            instance.onTransactionRestored(instance.ownedItems.get(_productId), null);
            return true;
        }

        return false;
    }

    public static void updateSubscriptions()
    {
        if (isReady())
        {
            getInstance()._updateSubscriptions();
        }
    }

    /**
     * Removes every configured subscription from the cache, then adds back each PURCHASED one from
     * a fresh SUBS query, with one info message per matching id, and always ends with the end
     * message. After a non-OK response, the removed entries stay removed.
     */
    private void _updateSubscriptions()
    {
        // Cleared so a later purchase-less failure message does not carry a stale SkuID.
        lastBuyProductId = "";

        for (String productId : getInstance().subscriptionList)
        {
            ownedItems.remove(productId);
        }

        final QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();

        billingClient.queryPurchasesAsync(queryPurchasesParams, (responseCode, purchasesList) ->
        {
            if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK && !purchasesList.isEmpty())
            {
                for (final Purchase item : purchasesList)
                {
                    for (final String productId : item.getProducts())
                    {
                        if (subscriptionList.contains(productId))
                        {
                            if (item.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                            {
                                ownedItems.put(productId, item);
                                onUpdateSubscriptionInfo(item);
                            }
                        }
                    }
                }
            }

            onUpdateSubscriptionInfoEnd();
        });
    }
}
