/*
 * Checks three areas, each after launching the game activity under Robolectric: the device and app
 * facts that Utilities reports, the staged writes of UserDefaults, and the reconnect watch of
 * NetworkChangeHandler. The first test runs with a German locale qualifier and writes the Android
 * ID setting before launch; the others use the default configuration. The network test drives the
 * single ConnectivityManager callback by hand to show which availability changes count as
 * reconnects.
 */
package com.alvolor.hcframework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.alvolor.hcframework.HcTestBase;
import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.network.NetworkChangeHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest extends HcTestBase {

    /**
     * Calls getAdvertisingId on a new thread and joins it, because the same call made on the main
     * thread returns an empty string. After join, the reference holds the thread's result.
     */
    private static String offMainThread() throws Exception {
        AtomicReference<String> id = new AtomicReference<>();
        Thread t = new Thread(() -> id.set(Utilities.getAdvertisingId()));
        t.start();
        t.join();
        return id.get();
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void deviceFacts() throws Exception {
        // The ID is written before launch so that it is the value Utilities reads first.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        launch();
        // 36 characters is the length of a UUID in its usual hyphenated text form.
        assertEquals(36, offMainThread().length());
        assertEquals("", Utilities.getAdvertisingId()); // the service refuses the main thread

        assertTrue(Utilities.isPackageInstalled(app.getPackageName()));
        assertFalse(Utilities.isPackageInstalled("com.example.none"));
        // When no activity resolves a web VIEW intent, the browser name falls back to "unknown".
        assertEquals("unknown", Utilities.getAndroidBrowser());
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.nonLocalizedLabel = "Example Browser";
        // Registering a resolver for a VIEW intent on an https URL makes the package manager
        // return this entry. Its non-localized label becomes the reported browser name.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com")), browser);
        assertEquals("Example Browser", Utilities.getAndroidBrowser());

        assertEquals("9774d56d682e549c", Utilities.getAndroidId());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "changed");
        assertEquals("9774d56d682e549c", Utilities.getAndroidId()); // kept from the first read
        // The de-rDE qualifier sets country DE and language de. The country name is asserted in
        // English.
        assertEquals("Germany", Utilities.getDisplayCountry());
        assertEquals("de", Utilities.getLanguageCode());
        // free space; the host (Robolectric) has no storage volume to give the total
        assertTrue(Utilities.getDeviceSpace().matches("\\d[^,]*"));
        // Only a positive rate is required, not any particular value.
        assertTrue(Utilities.getRefreshRate() > 0);
        // the app's own Application class records the create time: elapsed time is at most this JVM's
        assertTrue(Utilities.getAppElapsedTime() <= java.lang.management.ManagementFactory.getRuntimeMXBean().getUptime());
        // Robolectric's ConnectivityManager reports a connected active network by default.
        assertTrue(Utilities.getInstance().isNetworkConnected());
    }

    @Test
    public void userDefaultsWriteOnSynchronize() {
        launch();
        UserDefaults.putInt("level", 12);
        // The read returns 0, the value for a missing key, until synchronize writes the staged
        // value.
        assertEquals(0, UserDefaults.getInt("level")); // staged only
        UserDefaults.synchronize();
        assertEquals(12, UserDefaults.getInt("level"));

        Bundle b = new Bundle();
        b.putString("hero", "knight");
        b.putInt("gold", 5);
        UserDefaults.putBundle("save", b);
        // A stored bundle comes back with its values as strings, so the int 5 reads back as "5".
        assertEquals("5", UserDefaults.getBundle("save").getString("gold"));
        // A missing key gives null rather than an empty bundle.
        assertEquals(null, UserDefaults.getBundle("missing"));

        for (String v : new String[]{"a", "b", "c", "d"}) UserDefaults.addToStringSet("seen", v, 2);
        // The expected set shows where the cut falls: with a limit of 2, "a", "b" and "c" are kept
        // and "d" is dropped, so one more than the limit fits.
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), UserDefaults.getStringSet("seen"));
    }

    @Test
    public void networkWatchCallsBackOnReconnectOnly() {
        launch();
        AtomicInteger reconnects = new AtomicInteger();
        NetworkChangeHandler handler = NetworkChangeHandler.getInstance();
        handler.registerNetworkCallback(reconnects::incrementAndGet);
        // The count of 1 (not 101) after the reconnect below shows this second listener never
        // runs.
        handler.registerNetworkCallback(() -> reconnects.addAndGet(100)); // ignored: one listener
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Takes the one callback the handler gave ConnectivityManager, so the test can report
        // network changes directly.
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());

        callback.onAvailable(cm.getActiveNetwork());
        assertTrue(handler.connectedStatus);
        assertEquals(0, reconnects.get()); // the first report is the current state
        callback.onLost(cm.getActiveNetwork());
        assertFalse(handler.connectedStatus);
        callback.onAvailable(cm.getActiveNetwork());
        // Only an available report that follows a loss counts as a reconnect, so the count goes
        // from 0 to 1 here.
        assertEquals(1, reconnects.get());
        callback.onAvailable(ShadowNetwork.newInstance(7)); // Wi-Fi joins, then cellular goes
        callback.onLost(cm.getActiveNetwork());
        // A second network came up before the first was lost, so losing the first leaves the
        // handler connected. The number 7 only makes the second network distinct.
        assertTrue(handler.connectedStatus);
        // The receiver reads the status from the context, and the result must not be the
        // not-connected value.
        assertNotEquals(NetworkChangeHandler.NetworkChangeReceiver.NETWORK_STATUS_NOT_CONNECTED,
                new NetworkChangeHandler.NetworkChangeReceiver().getConnectivityStatusString(app));
    }
}
