/*
 * Holds the app context and a weak reference to Unity's current activity in one lazily created
 * singleton, and builds device, locale, storage and messaging helpers on them. init must run
 * first; until then, most static helpers return "", -1, "unknown" or false. UnitySendMessage and
 * the activity lookup use reflection on UnityPlayer, so a missing field or method is logged rather
 * than thrown. A few values are persisted through UserDefaults, and the elapsed-time helper needs
 * setAppCreateTime to have been called.
 */
package com.alvolor.hcframework.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.alvolor.hcframework.core.UserDefaults;
import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Utilities {
    private static final String TAG = "HCFramework";
    private static final String USER_UDID = "userUdid";

    /**
     * Weak, so this singleton does not keep a destroyed Unity activity alive; the lookup returns
     * null once the activity has been collected.
     */
    private WeakReference<Activity> unityActivityRef;

    private Context applicationContext;
    private long appCreateTime;

    /**
     * Stores the context as given and captures UnityPlayer.currentActivity once, so a later
     * activity is only seen if init is called again. On a reflection failure the reference stays
     * null.
     */
    public void init(Context context) {
        applicationContext = context;

        try {
            Field activityField = UnityPlayer.class.getDeclaredField("currentActivity");
            // currentActivity is a static field, so the argument passed to get is ignored.
            unityActivityRef = new WeakReference<>((Activity) activityField.get(UnityPlayer.class));

        } catch (Exception e) {
            Log.e(TAG, "Get UnityActivity error! error=" + e.getMessage());
        }
    }

    /**
     * Loads the generated BuildConfig class named after the package and reads its DEBUG flag. If
     * there is no context, no such class or no such field, the result is false.
     */
    public boolean isDebug() {
        try {
            if (applicationContext != null) {
                final Class<?> buildConfigClass = Class.forName(applicationContext.getPackageName() + ".BuildConfig");
                final Field debugField = buildConfigClass.getField("DEBUG");

                return (boolean) debugField.get(null);
            }
        } catch (Exception e) {
            Log.e(TAG, "Get BuildConfig.DEBUG error! error=" + e.getMessage());
        }

        return false;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Returns null when init never stored a reference or the activity has been garbage-collected.
     */
    public Activity getUnityActivity() {
        Activity activity = null;

        if (getInstance().unityActivityRef != null) {
            activity = getInstance().unityActivityRef.get();
        }

        return activity;
    }

    /**
     * Delivers a message only while a Unity activity is held; otherwise the call does nothing.
     * Reflection failures are logged, not thrown.
     */
    public void UnitySendMessage(String gameObject, String methodName, String parameter) {
        try {
            Activity unityActivity = getUnityActivity();

            if (unityActivity != null) {
                Method unitySendMessage = UnityPlayer.class.getMethod("UnitySendMessage", String.class, String.class, String.class);
                // UnitySendMessage is static, so the activity passed as the receiver is ignored by
                // invoke.
                unitySendMessage.invoke(unityActivity, gameObject, methodName, parameter);
            }
        } catch (Exception e) {
            Log.e(TAG, "UnitySendMessage error! error=" + e.getMessage());
        }
    }

    /**
     * Uses the legacy active NetworkInfo, so this reports "connected" only, not whether the
     * internet is reachable.
     */
    public boolean isNetworkConnected() {
        if (applicationContext != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns "" instead of throwing when no context is set, so a missing resource name shows up
     * as an empty label.
     */
    public String getString(int resId) {
        if (applicationContext != null) {
            return applicationContext.getResources().getString(resId);
        }
        return "";
    }

    public static Utilities getInstance() {
        return Utilities.SingletonHolder.getInstance();
    }

    /**
     * The instance is created when this holder class is first initialized, which the JVM does
     * once, on the first getInstance call.
     */
    public static class SingletonHolder {
        private final static Utilities s_Instance = new Utilities();

        public static Utilities getInstance() {
            return SingletonHolder.s_Instance;
        }

        private SingletonHolder() {}
    }

    /**
     * Asks Play services first, then the legacy "advertising_id" secure setting, and finally falls
     * back to "Not Supported". Returns "" when there is no context or when any step throws,
     * because the exception is caught before adId is changed.
     */
    public static String getAdvertisingId() {
        String adId = "";
        try {
            if (Utilities.getInstance().applicationContext != null) {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(Utilities.getInstance().applicationContext);
                adId = adInfo.getId();

                if (adId == null || adId.isEmpty()) {
                    @SuppressLint("HardwareIds") String advertisingId_Legacy = Settings.Secure.getString(Utilities.getInstance().applicationContext.getContentResolver(),
                            "advertising_id");

                    if (advertisingId_Legacy != null && !advertisingId_Legacy.isEmpty()) {
                        adId = advertisingId_Legacy;
                    } else {
                        adId = "Not Supported";
                    }
                }
            }

            Log.i(TAG, "Advertising ID: " + adId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return adId;
    }

    /**
     * Only NameNotFoundException is caught; getPackageInfo returning normally means the package is
     * visible to this app.
     */
    public static boolean isPackageInstalled(String packageName) {
        try {
            if (Utilities.getInstance().applicationContext != null) {
                Utilities.getInstance().applicationContext.getPackageManager().getPackageInfo(packageName, 0);
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "isPackageInstalled: error=" + e.getMessage());
        }
        return false;
    }

    /**
     * Resolves the default handler for an https VIEW intent and returns its label. When no single
     * default exists, resolveActivity may return the system resolver or null; a null result throws
     * here and is turned into "unknown".
     */
    public static String getAndroidBrowser() {
        try {
            Context context = Utilities.getInstance().applicationContext;
            if (context != null) {
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"));
                final ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(browserIntent, PackageManager.MATCH_DEFAULT_ONLY);

                return resolveInfo.loadLabel(context.getPackageManager()).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "unknown";
    }

    /**
     * The first successful call reads ANDROID_ID and persists it under "userUdid". Later calls
     * return the stored value even if the setting changes. Without a context it returns "" and
     * logs the call stack.
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidId() {
        String id = UserDefaults.getString(USER_UDID, "");
        if (id.isEmpty()) {
            Context context = Utilities.getInstance().applicationContext;
            if (context != null) {
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                UserDefaults.putString(USER_UDID, id);
                UserDefaults.synchronize();
            } else {
                Log.e(TAG, "getAndroidId: Error! unityActivity = null");
                Utilities.getInstance().printStacktrace();
            }
        }

        return id;
    }

    @SuppressLint("NewApi")
    public static String getDeviceSpace() {
        Context context = Utilities.getInstance().applicationContext;

        if (context == null) {
            return "";
        }

        String deviceSpace = "";

        // Check API
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

            if (storageManager == null || storageStatsManager == null) {
                return ",";
            }

            try {
                // Free space is always taken from the data directory; only the total comes from
                // StorageStatsManager.
                final long availableSize = Environment.getDataDirectory().getFreeSpace();
                deviceSpace = Formatter.formatFileSize(context, availableSize);

                String uuidStr = storageManager.getPrimaryStorageVolume().getUuid();
                // A null UUID marks the primary internal volume, which StorageManager identifies
                // as UUID_DEFAULT.
                UUID uuid = uuidStr == null ? StorageManager.UUID_DEFAULT : UUID.fromString(uuidStr);

                final long totalSize = storageStatsManager.getTotalBytes(uuid);
                deviceSpace += "," + Formatter.formatFileSize(context, totalSize);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                final long availableSize = Environment.getDataDirectory().getFreeSpace();
                final long totalSize = Environment.getDataDirectory().getTotalSpace();

                deviceSpace = Formatter.formatFileSize(context, availableSize);
                deviceSpace += "," + Formatter.formatFileSize(context, totalSize);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return deviceSpace;
    }

    /**
     * On API 24 and above, the first locale in the configured list wins. The country name is
     * rendered in English, for example "Germany" rather than "Deutschland".
     */
    public static String getDisplayCountry() {
        Context context = Utilities.getInstance().applicationContext;
        if (context == null) {
            return "";
        }

        Locale locale = context.getResources().getConfiguration().locale;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        }

        return locale.getDisplayCountry(Locale.US);
    }

    /**
     * Uses the same locale choice as getDisplayCountry but returns the language code, such as
     * "de".
     */
    public static String getLanguageCode() {
        Context context = Utilities.getInstance().applicationContext;
        if (context == null) {
            return "";
        }

        Locale locale = context.getResources().getConfiguration().locale;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        }

        return locale.getLanguage();
    }

    /**
     * Reads the JVM default locale, not the resource configuration, so it can differ from
     * getDisplayCountry. It may be "" when the locale has no country.
     */
    public static String getRegion() {
        try {
            return Locale.getDefault().getCountry();
        } catch (Exception e) {
            return "US";
        }
    }

    /**
     * Returns -1 when no context is set, in place of a rate in frames per second.
     */
    public static float getRefreshRate() {
        Context context = Utilities.getInstance().applicationContext;

        if (context != null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            return display.getRefreshRate();
        }

        return -1;
    }

    /**
     * Reports device-wide used RAM in MiB, not this process's usage. For example, 4294967296 total
     * minus 2147483648 available gives 2147483648 bytes; dividing by 1<<20 (1048576) gives 2048.
     * Returns 0 on any failure, including a missing context.
     */
    public static long getMemoryUsed() {
        try {
            final ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();

            ActivityManager activityManager = (ActivityManager) Utilities.getInstance().applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);

            final long totalSize = mi.totalMem;
            final long availableSize = mi.availMem;

            return (totalSize - availableSize) / (1<<20);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void printStacktrace() {
        Log.i(TAG, "Printing stack trace:");
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();

        for (int i = 2; i < elements.length; i++) { // Skip the first two frames
            StackTraceElement s = elements[i];
            Log.i(TAG, "\tat " + s.getClassName() + "." + s.getMethodName() + "(" + s.getFileName() + ":" + s.getLineNumber() + ")");
        }
    }

    /**
     * Must be called once at app start; getAppElapsedTime measures from this value.
     */
    public void setAppCreateTime() {
        appCreateTime = System.currentTimeMillis();
    }

    /**
     * Joins with commas and no escaping, so keys that contain a comma cannot be split back apart;
     * for example, ["a","b"] gives "a,b" and an empty list gives "".
     */
    public String listToString(List<String> keys) {
        StringBuilder csvString = new StringBuilder();

        for (int i = 0; i < keys.size(); i++) {
            if (i != 0) {
                csvString.append(",");
            }

            csvString.append(keys.get(i));
        }

        return csvString.toString();
    }

    public List<String> stringToList(String stringList) {
        List<String> keys = new ArrayList<>();

        if (stringList != null && !stringList.isEmpty()) {
            // The limit -1 keeps trailing empty fields, and the loop below drops every empty
            // field, so "a,,b," yields [a, b].
            String[] strings = stringList.split(",", -1);

            for (String key : strings) {
                if (!key.isEmpty()) {
                    keys.add(key);
                }
            }
        }

        return keys;
    }

    /**
     * If setAppCreateTime was never called, appCreateTime is 0 and this returns milliseconds since
     * the epoch.
     */
    public static long getAppElapsedTime() {
        //Current Time - App create time
        return System.currentTimeMillis() - Utilities.getInstance().appCreateTime;
    }

    /**
     * Multiplies with BigInteger so that the block count times the block size cannot overflow a
     * long; for example, 1000000 blocks of 4096 bytes is 4096000000 bytes, which becomes 3906 MB
     * after integer division by 1048576.
     */
    public static long getFreeSpaceMB(boolean externalStorage) {
        StatFs stat = getStats(externalStorage);
        long availableBlocks = stat.getAvailableBlocksLong();
        long blockSize = stat.getBlockSizeLong();
        return BigInteger.valueOf(availableBlocks)
                .multiply(BigInteger.valueOf(blockSize))
                .divide(BigInteger.valueOf(1048576L))
                .intValue();
    }

    private static StatFs getStats(boolean externalStorage){
        // false selects the root (system) directory, not the app data partition.
        String path = externalStorage ? Environment.getExternalStorageDirectory().getAbsolutePath() : Environment.getRootDirectory().getAbsolutePath();
        return new StatFs(path);
    }
}
