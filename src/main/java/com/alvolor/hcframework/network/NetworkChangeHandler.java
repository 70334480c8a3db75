/*
 * Tracks whether a cellular or Wi-Fi network is up and tells a listener when connectivity comes
 * back. One shared instance registers a single ConnectivityManager callback. onAvailable and
 * onLost maintain a set of live networks, so connectedStatus stays true while any of several
 * overlapping networks remains. The first onAvailable counts as a reconnect only when no network
 * was active at registration. NetworkChangeReceiver maps the legacy active-network type to
 * not-connected, Wi-Fi or mobile codes.
 */
package com.alvolor.hcframework.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.util.Log;

import androidx.annotation.NonNull;

import com.alvolor.hcframework.HCFramework;
import com.alvolor.hcframework.utils.CallbackListener;

import java.util.HashSet;
import java.util.Set;

public class NetworkChangeHandler
{
    private static final String TAG = "HCFramework";

    /**
     * Starts false and only changes when a callback fires. It stays true while any matching
     * network is still up.
     */
    public boolean connectedStatus; // update only when onAvailable or onLost
    /**
     * Networks reported available and not yet lost; more than one can be present when Wi-Fi and
     * cellular are up together.
     */
    private final Set<Network> availableNetworks = new HashSet<>();
    private CallbackListener onReconnectedListener;
    /**
     * Marks the first onAvailable, which reports the state present at registration rather than a
     * change; set in registerNetworkCallback.
     */
    private boolean isFirstCallback = true;

    public static NetworkChangeHandler getInstance()
    {
        return SingletonHolder.getInstance();
    }

    /**
     * The instance is created when this nested class is first initialized, which Java class
     * initialization performs once, on the first getInstance call.
     */
    public static class SingletonHolder
    {
        private final static NetworkChangeHandler s_Instance = new NetworkChangeHandler();

        public static NetworkChangeHandler getInstance()
        {
            return SingletonHolder.s_Instance;
        }

        private SingletonHolder()
        {}
    }

    //////////////////////////////////////////

    public void onNetworkConnected()
    {
        Log.i(TAG, "NetworkChangeHandler: on network connected");
    }

    /**
     * Registration happens once: a later call is ignored while a listener is already held.
     */
    public void registerNetworkCallback(CallbackListener reconnectedListener)
    {
        if (null != onReconnectedListener) return;

        onReconnectedListener = reconnectedListener;

        // A request with several transport types matches a network that has any one of them, here
        // cellular or Wi-Fi.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();

        ConnectivityManager connectivityManager =
                (ConnectivityManager) HCFramework.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline at registration, the first onAvailable is a real reconnect.
        isFirstCallback = connectivityManager.getActiveNetwork() != null;

        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback()
        {
            @Override
            public void onAvailable(@NonNull Network network)
            {
                // Every onAvailable after the first calls the listener, including one for a second
                // network arriving while another is still connected.
                availableNetworks.add(network);
                connectedStatus = true;

                // With a network up at registration, the first onAvailable reports that current
                // state, not a reconnect, so the listener is not called.
                if (isFirstCallback)
                {
                    isFirstCallback = false;
                    // always available on the first network request
                    Log.i(TAG, "NetworkChangeHandler: on network available.");
                    return;
                }
                else
                {
                    Log.i(TAG, "NetworkChangeHandler: on network reconnected.");

                    if (null != onReconnectedListener)
                        onReconnectedListener.onCallback();
                }
            }

            @Override
            public void onLost(@NonNull Network network)
            {
                Log.i(TAG, "NetworkChangeHandler: on network lost");

                availableNetworks.remove(network);
                // Example: with Wi-Fi and cellular both up, losing Wi-Fi leaves cellular in the
                // set, so the status stays true.
                connectedStatus = !availableNetworks.isEmpty();
            }
        };

        connectivityManager.registerNetworkCallback(request, networkCallback);
    }

    /**
     * Its onReceive does nothing; the helpers below only read the current state on demand.
     */
    public static class NetworkChangeReceiver extends BroadcastReceiver
    {
        public static final int NETWORK_STATUS_NOT_CONNECTED = 0, NETWORK_STATUS_WIFI = 1, NETWORK_STATUS_MOBILE = 2;
        public static final int TYPE_NOT_CONNECTED = 0, TYPE_WIFI = 1, TYPE_MOBILE = 2;

        @Override
        public void onReceive(final Context context, final Intent intent)
        {}

        /**
         * Reads the legacy active NetworkInfo; any type other than Wi-Fi or mobile, or no active
         * network, gives TYPE_NOT_CONNECTED.
         */
        private int getConnectivityStatus(Context context)
        {
            int conn = TYPE_NOT_CONNECTED;
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork != null)
            {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                    conn = TYPE_WIFI;
                else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                    conn = TYPE_MOBILE;
            }

            return conn;
        }

        /**
         * Converts a TYPE_ code to the matching NETWORK_STATUS_ code and returns an int; both sets
         * use the values 0, 1 and 2.
         */
        public int getConnectivityStatusString(Context context)
        {
            int status = NETWORK_STATUS_NOT_CONNECTED;
            int conn = getConnectivityStatus(context);

            if (conn == TYPE_WIFI)
                status = NETWORK_STATUS_WIFI;
            else if (conn == TYPE_MOBILE)
                status = NETWORK_STATUS_MOBILE;

            return status;
        }
    }
}
