// Stand-in for the Play Billing client library (not served here): the result of a billing call.
package com.android.billingclient.api;

public final class BillingResult {
    private int responseCode;
    private String debugMessage = "";

    public int getResponseCode() { return responseCode; }

    public String getDebugMessage() { return debugMessage; }

    public static Builder newBuilder() { return new Builder(); }

    @Override
    public String toString() {
        return "Response Code: " + BillingClient.BillingResponseCode.name(responseCode) + ", Debug Message: " + debugMessage;
    }

    public static final class Builder {
        private final BillingResult result = new BillingResult();

        public Builder setResponseCode(int code) { result.responseCode = code; return this; }

        public Builder setDebugMessage(String message) { result.debugMessage = message; return this; }

        /**
         * Returns one shared instance that later setters still change; the library makes a new
         * result on each build.
         */
        public BillingResult build() { return result; }
    }
}
