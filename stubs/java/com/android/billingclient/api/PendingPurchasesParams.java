// Stand-in for the Play Billing client library (not served here): pending-purchase options (kept, not acted on: this store has no pending payments).
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    boolean oneTimeProducts;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final PendingPurchasesParams params = new PendingPurchasesParams();

        public Builder enableOneTimeProducts() { params.oneTimeProducts = true; return this; }

        public PendingPurchasesParams build() { return params; }
    }
}
