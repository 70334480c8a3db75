package com.android.billingclient.api;

/** Test-only control of the billing stand-in's store: pays for purchases, grants, resets. */
public final class TestStore {
    private TestStore() {}

    /** Purchases are paid for (true) or end without payment (false, the default). */
    public static void setPaid(boolean isPaid) {
        synchronized (StandInStore.class) { StandInStore.paid = isPaid; }
    }

    /** The account holds this product, acknowledged, from outside the app (e.g. Play Pass). */
    public static void grant(String productId, String packageName) {
        StandInStore.acknowledge(StandInStore.buy(productId, packageName, null).getPurchaseToken());
    }

    /** Unpaid, nothing owned. */
    public static void reset() {
        synchronized (StandInStore.class) {
            StandInStore.paid = false;
            StandInStore.owned.clear();
        }
    }
}
