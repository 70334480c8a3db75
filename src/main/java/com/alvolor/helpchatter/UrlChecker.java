package com.alvolor.helpchatter;

import android.net.Uri;

/**
 * Sorts links in chat text: internal = a page of the support service itself (same host as its
 * API), app link = this app's store page. Both are shown under the localized link title.
 */
public class UrlChecker {
    private static final UrlChecker INSTANCE = new UrlChecker();

    public static UrlChecker getInstance() {
        return INSTANCE;
    }

    public boolean isInternalLink(String url) {
        String server = ServerApiHelper.getInstance().getServerUrl();
        String host = server == null ? null : Uri.parse(server).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(url).getHost());
    }

    public boolean isAppLink(String url) {
        String bundleId = Helpchatter.getInstance().getBundleId();
        return bundleId != null && url.startsWith("https://play.google.com/store/apps/details?id=" + bundleId);
    }
}
