// Stand-in for the Play Billing client library (not served here): what a purchase flow buys, and the subscription it replaces.
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
    List<ProductDetailsParams> productDetailsParamsList;
    SubscriptionUpdateParams subscriptionUpdateParams;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { params.productDetailsParamsList = list; return this; }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams update) { params.subscriptionUpdateParams = update; return this; }

        /**
         * The library's builders throw IllegalArgumentException for an empty product list or a
         * missing ProductDetails; these checks nothing, and launchBillingFlow answers such params
         * with DEVELOPER_ERROR instead.
         */
        public BillingFlowParams build() { return params; }
    }

    public static final class ProductDetailsParams {
        ProductDetails productDetails;
        String offerToken;

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private final ProductDetailsParams params = new ProductDetailsParams();

            public Builder setProductDetails(ProductDetails details) { params.productDetails = details; return this; }

            public Builder setOfferToken(String token) { params.offerToken = token; return this; }

            public ProductDetailsParams build() { return params; }
        }
    }

    public static final class SubscriptionUpdateParams {
        String oldPurchaseToken;

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private final SubscriptionUpdateParams params = new SubscriptionUpdateParams();

            public Builder setOldPurchaseToken(String token) { params.oldPurchaseToken = token; return this; }

            public SubscriptionUpdateParams build() { return params; }
        }
    }
}
