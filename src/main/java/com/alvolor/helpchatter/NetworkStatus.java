/*
 * Reports whether the active network says it can reach the internet, by asking ConnectivityManager
 * at the moment of each call.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/** Whether the device currently has a network that reaches the internet. */
public class NetworkStatus {
    private final ConnectivityManager manager;

    private NetworkStatus(Context context) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static NetworkStatus getInstance(Context context) {
        // Returns a new object on each call, each holding its own ConnectivityManager.
        return new NetworkStatus(context);
    }

    public boolean isConnected() {
        if (manager == null) return false;
        // With no active network the capabilities are null, and the answer is false.
        NetworkCapabilities caps = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
