// Stand-in for Google UMP, the consent SDK (not served here): options of a consent information request.
package com.google.android.ump;

public class ConsentRequestParameters {
    boolean tagForUnderAgeOfConsent;

    public static final class Builder {
        private final ConsentRequestParameters params = new ConsentRequestParameters();

        public Builder setTagForUnderAgeOfConsent(boolean underAge) { params.tagForUnderAgeOfConsent = underAge; return this; }

        public ConsentRequestParameters build() { return params; }
    }
}
