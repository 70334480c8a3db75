/*
 * Gathers chat-screen helpers under one lazily created singleton: locale and device queries,
 * storage and heap checks, time formatting, URL extraction and linkifying, parameter signing,
 * keyboard and dialog handling, and calls into UnityPlayer by reflection. init must run first,
 * because it stores the Context, key prefix and enabled flag and builds the formatter that
 * formatTime and formatDate read. Most Context-based methods give an empty or false result before
 * then. showAlert, showSupportDialogOnUi and checkStorageAndProceed check canShowDialog and post
 * dialogs to the UI thread. Touch coordinates, the Activity reference and the HTTP probe flag are
 * fields shared by the single instance.
 */
package com.alvolor.helpchatter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.StorageStatsManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.alvolor.hcframework.core.UserDefaults;

import com.unity3d.player.UnityPlayer;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalizationManager {

    /**
     * Held weakly so this long-lived singleton does not keep the Unity Activity from being
     * collected; fetchUnityActivity fills it on demand.
     */
    public WeakReference<Activity> activityRef;
    public boolean enabled;
    public String keyPrefix;
    /**
     * Set only by init; most methods that need it check for null and fall back to an empty or
     * false result, or do nothing.
     */
    public Context context;

    /**
     * touchDownX and touchDownY keep the ACTION_DOWN position until the matching ACTION_UP, and
     * every view wired through setTouchListener shares them.
     */
    public float touchDownX;
    public float touchDownY;

    /**
     * Built in init with the pattern h:mm a in US English, for example 3:05 PM; formatTime and
     * formatDate dereference it, so init must have run.
     */
    public SimpleDateFormat timeFormat;

    /**
     * False by default and set true only when init's probe class loads.
     */
    public boolean httpReady;

    // Static holder for lazy-loading the singleton
    public static class InstanceHolder {
        public static final LocalizationManager INSTANCE = new LocalizationManager();
    }

    public final int maxRetries = 10;

    public LocalizationManager() {
    }

    /**
     * InstanceHolder loads on the first call, and the JVM runs class initialization once, so every
     * caller shares one object without locking.
     */
    public static LocalizationManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Only an Activity that is neither finishing nor destroyed passes. A null gives false, and any
     * other Context gives false after an error is logged.
     */
    public final boolean canShowDialog(Context context) {
        if (context == null) return false;

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }

        Helpchatter.getInstance().logError("Utilities.checkDialogContext: Cannot show dialog using a non-Activity Context.");
        return false;
    }

    /**
     * Scans the running processes for one with exactly this name at foreground importance; a null
     * list gives false.
     */
    public boolean isProcessForeground(Context context, String namePackage) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo process : processes) {

            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (process.processName.equals(namePackage)) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isViewIntent(Intent intent) {
        return Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null;
    }

    /**
     * A press counts as a tap when the finger moved at most 10 pixels on each axis between down
     * and up. For example, down at (100, 200) and up at (108, 195) gives deltas of 8 and 5, so the
     * callback runs, while an up at (115, 200) gives 15 and does not. performClick runs on every
     * up either way, other actions are ignored, and returning false leaves the event unconsumed.
     */
    public final boolean handleTouch(Callback onClickCallback, View view, MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                touchDownX = event.getX();
                touchDownY = event.getY();
                break;
            }

            case MotionEvent.ACTION_UP: {
                float maxMove = 10.0f;
                float upX = event.getX();
                float upY = event.getY();
                float deltaX = Math.abs(upX - touchDownX);
                float deltaY = Math.abs(upY - touchDownY);
                if (deltaX <= maxMove && deltaY <= maxMove) {
                    onClickCallback.call();
                }
                view.performClick();
                break;
            }
        }

        return false;
    }

    /**
     * Calling this again overwrites the stored settings and rebuilds timeFormat, while httpReady
     * stays true once set.
     */
    public void init(
            Context context,
            String keyPrefix,
            boolean enabled
    ) {
        this.context = context;
        this.keyPrefix = keyPrefix;
        this.enabled = enabled;

        timeFormat = new SimpleDateFormat("h:mm a", Locale.US);

        // httpReady stays false when the probe throws, and callers check isHttpReady before using
        // the HTTP client. A missing library shows as NoClassDefFoundError when the class loads.
        try {
            // Probe for the AsyncHttpClient library
            String tls = SSLSocketFactory.class.getName();

            this.httpReady = true;
        } catch (Exception | LinkageError e) {
            Helpchatter.getInstance().debugLog("Not support AsyncHttpClient: " + e);
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isHttpReady() {
        return this.httpReady;
    }

    /**
     * Looks the name up as a drawable first and then as a mipmap, using Helpchatter's Context
     * rather than the one from init; 0 means neither exists.
     */
    public int getImageResId(String name) {
        Context context = Helpchatter.getContext();
        Resources resources = context.getResources();
        String packageName = context.getPackageName();

        int resId = resources.getIdentifier(name, "drawable", packageName);
        if (resId == 0) {
            resId = resources.getIdentifier(name, "mipmap", packageName);
        }

        return resId;
    }

    /**
     * Returns the resource text for id, or an empty string before init.
     */
    public String getString(int id) {
        if (this.context != null) {
            return this.context.getResources().getString(id);
        } else {
            return "";
        }
    }

    /**
     * Slot 0 holds free space and slot 1 total space, each formatted by formatBytes; a slot stays
     * empty when its step throws or a service is missing. On API 26 and later free space still
     * comes from the data directory, while the total comes from StorageStatsManager for the
     * primary volume.
     */
    public String[] getStorageInfo(boolean realFree) {
        String[] result = {"", ""};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && this.context != null) {
            // Note: >= v26
            StorageStatsManager manager = (StorageStatsManager) this.context.getSystemService(Context.STORAGE_STATS_SERVICE);
            StorageManager storageManager = (StorageManager) this.context.getSystemService(Context.STORAGE_SERVICE);
            if (storageManager == null || manager == null) {
                return result;
            }
            try {
                UUID uuid;
                long totalSize;
                long freeSize = Environment.getDataDirectory().getFreeSpace();
                result[0] = this.formatBytes(freeSize);
                StorageVolume vol = storageManager.getPrimaryStorageVolume();
                String strUuid = vol.getUuid();
                // A null UUID string is mapped to StorageManager.UUID_DEFAULT, the value
                // getTotalBytes accepts for internal storage.
                if (strUuid == null) {
                    uuid = StorageManager.UUID_DEFAULT;
                } else {
                    uuid = UUID.fromString(strUuid);
                }
                totalSize = manager.getTotalBytes(uuid);
                result[1] = this.formatBytes(totalSize);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Note: < v26
            try {
                long freeSize = Environment.getDataDirectory().getFreeSpace();
                long totalSize = Environment.getDataDirectory().getTotalSpace();
                result[0] = formatBytes(freeSize);
                result[1] = formatBytes(totalSize);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Picks the largest unit the value reaches and divides with integer division, so the result
     * truncates: 1536 gives 1 KB and 5,000,000 gives 4 MB. Values below 1024, negatives included,
     * print as bytes.
     */
    public final String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return (bytes / 1024) + " KB";
        } else if (bytes < 1024 * 1024 * 1024) {
            return (bytes / (1024 * 1024)) + " MB";
        } else {
            return (bytes / (1024 * 1024 * 1024)) + " GB";
        }
    }

    /**
     * Uses the first locale of the configuration's list on API 24 and later, or the single legacy
     * locale before that. It returns the language code, such as en, or an empty string before
     * init.
     */
    public String getLanguageCode() {
        if (this.context == null) {
            return "";
        }

        Configuration config = this.context.getResources().getConfiguration();
        int sdkVersion = Build.VERSION.SDK_INT;
        Locale locale;
        if (sdkVersion >= Build.VERSION_CODES.N) {
            locale = config.getLocales().get(0);
        } else {
            locale = config.locale;
        }
        return locale.getLanguage();
    }

    /**
     * Chooses the locale the same way as getLanguageCode but returns the country name in English,
     * such as United States. It is empty when the locale has no country or before init.
     */
    public String getCountryName() {
        if (this.context == null) {
            return "";
        }

        Configuration config = this.context.getResources().getConfiguration();
        int sdkVersion = Build.VERSION.SDK_INT;
        Locale locale;
        if (sdkVersion >= Build.VERSION_CODES.N) {
            locale = config.getLocales().get(0);
        } else {
            locale = config.locale;
        }
        return locale.getDisplayCountry(Locale.US);
    }

    /**
     * Returns how much more the heap can grow: the maximum heap minus the bytes in use. With a 256
     * MB maximum, 100 MB allocated and 40 MB of that free, 60 MB is in use and 196 MB is returned.
     */
    public long getFreeMemory() {
        final Runtime runtime = Runtime.getRuntime();
        final long usedMemInByte = (runtime.totalMemory() - runtime.freeMemory());
        return runtime.maxMemory() - usedMemInByte;
    }

    /**
     * Fetches the Activity only while no reference is held; returns null if the lookup failed or
     * the Activity was collected.
     */
    public Activity getUnityActivity() {
        if (this.activityRef == null) {
            this.fetchUnityActivity();
        }
        if (this.activityRef != null) {
            return this.activityRef.get();
        }
        return null;
    }

    /**
     * Reads UnityPlayer's static currentActivity field by reflection. On any failure the error is
     * logged and activityRef stays null, so the next getUnityActivity call tries again.
     */
    public final void fetchUnityActivity() {
        if (this.activityRef == null) {
            try {
                this.activityRef = new WeakReference<>((Activity) UnityPlayer.class.getDeclaredField("currentActivity")
                        .get(UnityPlayer.class));
            } catch (Exception e) {
                Helpchatter.getInstance().logError("Utilities.getUnityActivity: error=" + e);
            }
        }
    }

    public boolean isNetworkAvailable() {
        if (this.context != null) {
            return NetworkStatus.getInstance(this.context).isConnected();
        } else {
            return false;
        }
    }

    public String formatTime(long time) {
        return this.timeFormat.format(new Date(time));
    }

    /**
     * Chooses the label by calendar day in the default time zone. Today and yesterday give the
     * localized word, a separator and the clock time. Any other day gives the weekday, month name,
     * day and year, with no time.
     */
    public String formatDate(long time) {
        Calendar now = Calendar.getInstance();
        Calendar yesterday = (Calendar) now.clone();
        // Calendar.add rolls back across month and year boundaries, so yesterday is still correct
        // on the first day of a month or year.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        Calendar sendCalendar = Calendar.getInstance();
        Date sendDate = new Date(time);
        sendCalendar.setTime(sendDate);
        if (this.isSameDay(time, now.getTimeInMillis())) {
            return this.getString(StringIds.today) + " | " + this.timeFormat.format(sendDate);

        } else if (this.isSameDay(time, yesterday.getTimeInMillis())) {
            return this.getString(StringIds.yesterday) + " | " + this.timeFormat.format(sendDate);

        } else {
            return DateFormat.format("EEEE MMMM dd, yyyy", sendCalendar).toString();
        }
    }

    /**
     * Puts the text on the system clipboard as plain text; does nothing before init.
     */
    public void copyToClipboard(String copyText) {
        if (this.context != null) {
            ClipboardManager clipboard = (ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", copyText);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Takes the major version from the first user-agent token that starts with Chrome/, so
     * Chrome/74.0.3729.136 gives 74 and returns true, while 60 would return false. No such token,
     * an unparsable version or any exception gives false.
     */
    public boolean isEs6Supported() {
        if (this.context == null) {
            return false;
        }
        try {
            String defaultUserAgentString = WebSettings.getDefaultUserAgent(this.context);
            Helpchatter.getInstance().debugLog("Default User Agent: " + defaultUserAgentString);

            String[] tokens = defaultUserAgentString.split(" ");
            for (String item : tokens) {
                if (item.startsWith("Chrome/")) {
                    String[] nameAndVersion = item.split("/");
                    String[] versionParts = nameAndVersion[1].split("\\.");
                    int majorVersion = Integer.parseInt(versionParts[0]);
                    return majorVersion >= 61;
                }
            }
        } catch (Exception e) {
            Helpchatter.getInstance().debugLog("Utilities.isSupportES6: Error! " + e);
        }

        return false;
    }

    /**
     * Pairs follow HashMap iteration order, which is unspecified. An empty map returns baseUrl
     * unchanged; {a=1, b=2} gives base?a=1&b=2 or base?b=2&a=1. Values are URL-encoded, so
     * {q=a&b} gives base?q=a%26b.
     */
    public String buildUrl(HashMap<String, String> params, String baseUrl) {
        String query = "";
        if (params.size() > 0) {
            query += "?";
        }

        for (String key : params.keySet()) {
            String value = params.get(key);
            // query equals ? only before the first pair is added, which keeps that pair from
            // getting a leading &.
            if (!query.equals("?")) {
                query += "&";
            }
            query += key + "=" + Uri.encode(value);
        }

        return baseUrl + query;
    }

    /**
     * Every value is read as a string before signing. A JSONException stops the loop, so only the
     * pairs gathered so far are signed. An empty object has no names and signs no pairs.
     */
    public String signParams(JSONObject parameters) {
        HashMap<String, String> params = new HashMap<>();
        JSONArray names = parameters.names();
        try {
            for (int i = 0; names != null && i < names.length(); i++) {
                String key = names.getString(i);
                String value = parameters.getString(key);
                params.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The flattened map and Helpchatter's app key go to HashUtils.createHash, whose result is
        // returned.
        return HashUtils.createHash(params, Helpchatter.getAppKey());
    }

    /**
     * The keyboard is closed through the focused view's window token, so nothing happens when no
     * view in the Activity has focus.
     */
    public void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // toggleSoftInput toggles, so calling this while the keyboard is already open hides
            // it.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    // Note: Can use in main Thread
    public void showAlert(Activity activity, int title, int message) {
        // The check runs here and again on the UI thread, because the Activity can finish between
        // posting and running.
        if (!canShowDialog(activity)) return;

        activity.runOnUiThread(() -> showAlertOnUiThread(activity, title, message));
    }

    /**
     * Builds and shows a dialog with one button, whose handler posts dismiss to the UI thread.
     */
    public final void showAlertOnUiThread(Activity activity, int title, int message) {
        if (!canShowDialog(activity)) return;

        DialogBuilder dialogBuilder = new DialogBuilder(activity);

        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);

        dialogBuilder.setPositiveButton(StringIds.ok, (dialogInterface, i) ->
                activity.runOnUiThread(() -> dialogBuilder.dismiss()));

        dialogBuilder.show();
    }

    /**
     * Only an Activity can host the dialog, so any other Context is logged and ignored.
     */
    public void showSingleButtonAlert(Context context, int title, int message) {
        if (!(context instanceof Activity)) {
            Helpchatter.getInstance().logError("Utilities.showSingleButtonAlert: context is not Activity.");
            return;
        }
        this.showAlert((Activity) context, title, message);
    }

    // Note: Can use in main Thread
    public void checkStorageAndProceed(
            Context context,
            long checkSize,
            Callback doneSendCallback,
            Callback cancelSendCallback) {

        // Before init the send is cancelled outright, calling cancelSendCallback if one was given.
        if (this.context == null) {
            if (cancelSendCallback != null) {
                cancelSendCallback.call();
            }
            return;
        }

        // The size is compared with the heap still available, not with disk space. For example,
        // checking 50 MB against 20 MB available with a live Activity shows the confirm dialog;
        // the same check with a non-Activity Context skips the dialog and proceeds.
        final long availableHeapSizeInByte = this.getFreeMemory();

        Activity activity = null;
        if(context instanceof Activity) {
            activity = (Activity) context;
        }

        // canShowDialog(null) is false, so activity is non-null whenever this branch runs.
        if (checkSize > availableHeapSizeInByte && this.canShowDialog(activity)) {
            Helpchatter.getInstance().debugLog("checkSize=" + checkSize + ",availableMemory=" + availableHeapSizeInByte);

            Activity finalActivity = activity;
            activity.runOnUiThread(() -> showConfirmDialog(finalActivity, doneSendCallback, cancelSendCallback));

        } else {
            // doneSendCallback is invoked here without a null check, so it must be non-null
            // whenever the dialog is not shown.
            doneSendCallback.call();
        }
    }

    /**
     * Builds the dialog directly, and showSupportDialogOnUi posts it to the UI thread. OK starts
     * the support email and Cancel only closes.
     */
    public final void showSupportDialog(Activity activity) {
        if (!canShowDialog(activity)) return;

        DialogBuilder dialogBuilder = new DialogBuilder(activity);

        dialogBuilder.setTitle(StringIds.supportTitle);
        dialogBuilder.setMessage(StringIds.supportMessage);
        dialogBuilder.setPositiveButton(StringIds.ok, (dialogInterface, i) -> {
            sendSupportEmail(activity, dialogInterface, i);
        });
        dialogBuilder.setNegativeButton(StringIds.cancel, null);
        dialogBuilder.show();
    }

    /**
     * Requires init and a live Activity before posting the dialog to the UI thread.
     */
    public void showSupportDialogOnUi(Activity activity) {
        if (this.context == null) return;
        if (!canShowDialog(activity)) return;

        activity.runOnUiThread(() -> this.showSupportDialog(activity));
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setTouchListener(View view, Callback callback) {
        // The listener returns handleTouch's false, so the view still handles every touch event
        // itself.
        view.setOnTouchListener((v, event) -> this.handleTouch(callback, v, event));
    }

    /**
     * Multiplies the icon's pixels by the resolved color; does nothing before init.
     */
    public void tintButton(ImageButton button, int colorResId) {
        if (this.context != null) {
            button.setColorFilter(ContextCompat.getColor(this.context, colorResId), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * External URLs show their own text. Internal and app links show the localized link title.
     * Pattern.quote and quoteReplacement make dots, "?" and "$" in URLs match and insert
     * literally. A URL is replaced only where no URL character follows it, so a URL that begins
     * another one, or one already inside an inserted link, is left alone there.
     */
    public Spanned linkify(String message) {
        List<String> urls = this.extractUrls(message);
        String wholeUrl = "(?!" + URL_CHAR + ")";

        for (String url : urls) {
            if (!UrlChecker.getInstance().isInternalLink(url) && !UrlChecker.getInstance().isAppLink(url)) {
                message = message.replaceAll(Pattern.quote(url) + wholeUrl,
                        Matcher.quoteReplacement("<a href=\"" + url + "\">" + url + "</a>"));
            } else {
                String title = this.getString(StringIds.linkTitle);
                message = message.replaceAll(Pattern.quote(url) + wholeUrl,
                        Matcher.quoteReplacement("<a href=\"" + url + "\">" + title + "</a>"));
            }
        }

        // Note: replace all \n -> <br/>
        String formattedMessage = message.replaceAll("\n", "<br />");
        Spanned result;
        // HTML parsing treats a raw newline as whitespace, so the <br /> tags above are what keep
        // the line breaks. API 24 and later use compact mode, and older versions use the legacy
        // parser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(formattedMessage, Html.FROM_HTML_MODE_COMPACT);
        } else {
            result = Html.fromHtml(formattedMessage);
        }

        return result;
    }

    /**
     * Compares year and day of year in the default time zone and ignores the time within the day.
     * So 00:01 and 23:59 of one day match, while 23:59 and 00:01 of the next day do not.
     */
    public boolean isSameDay(long previousMilis, long currentMilis) {
        Calendar first = Calendar.getInstance();
        Date d = new Date(previousMilis);
        first.setTime(d);

        Calendar second = Calendar.getInstance();
        d = new Date(currentMilis);
        second.setTime(d);

        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
    }

    /** One character of a URL, as extractUrls reads it and linkify checks a URL's end. */
    private static final String URL_CHAR = "[\\w\\d:#@%/;$()~_?\\+\\-=\\\\\\.&]";

    /**
     * A match is a scheme such as http or ftp, a colon, one or more // or \\ runs, then any run of
     * URL characters, ignoring case. Each distinct URL is kept once, in order of first appearance,
     * so two identical URLs yield one entry.
     */
    public List<String> extractUrls(String message) {
        List<String> containedUrls = new ArrayList<>();
        String urlRegex = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+" + URL_CHAR + "*)";
        Pattern pattern = Pattern.compile(urlRegex, Pattern.CASE_INSENSITIVE);
        Matcher urlMatcher = pattern.matcher(message);

        while (urlMatcher.find()) {
            String url = message.substring(urlMatcher.start(0), urlMatcher.end(0));
            if (containedUrls.contains(url)) {
                continue;
            }
            containedUrls.add(url);
        }

        return containedUrls;
    }

    /**
     * Starts a plain-text ACTION_SEND to a fixed address with a localized subject. The body holds
     * the app name and package, the UDID, and a Technical line of version name, kit version,
     * device model and SDK level. The fields stay as the text null when package info is missing.
     * If the package lookup throws, the stack trace is printed and no email starts. It reads
     * this.context, so init must have run.
     */
    public final void sendSupportEmail(Activity activity, DialogInterface dialogInterface, int i) {
        String supportEmailAddress = "support@helpdesk.example";
        String supportEmailSubject = this.getString(StringIds.supportEmailSubject);

        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");

            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmailAddress});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, supportEmailSubject);

            String udid = Helpchatter.getUDID();
            String model = Build.MODEL;
            String sdkVersion = "" + Build.VERSION.SDK_INT;
            String packageVersion = "null";
            String packageName = "null";
            String appName = "null";

            PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);
            if (packageInfo != null) {
                ApplicationInfo applicationInfo = packageInfo.applicationInfo;

                appName = applicationInfo.loadLabel(this.context.getPackageManager()).toString();
                packageName = packageInfo.packageName;

                packageVersion = packageInfo.versionName;
            }

            String kitVersion = "22.0.7.11";

            String text = "App Name: " + appName + "(" + packageName + ")\nUDID: " + udid + "\n" +
                    "Technical: " + packageVersion + "/" + kitVersion + "/" +
                    model + "/" + sdkVersion + "\n\n(" +
                    this.getString(StringIds.supportEmailFooter) + ")";

            emailIntent.putExtra(Intent.EXTRA_TEXT, text);

            activity.startActivity(emailIntent);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * OK runs doneCallback and Cancel runs cancelCallback, each skipped when null;
     * checkStorageAndProceed posts this to the UI thread.
     */
    public final void showConfirmDialog(
            Activity activity,
            Callback doneCallback,
            Callback cancelCallback
    ) {
        if (!canShowDialog(activity)) return;

        DialogBuilder dialogBuilder = new DialogBuilder(activity);

        dialogBuilder.setTitle(StringIds.lowMemoryTitle);
        dialogBuilder.setMessage(StringIds.lowMemoryMessage);

        dialogBuilder.setPositiveButton(StringIds.ok, (dialogInterface, i) -> {
            if (doneCallback != null) {
                doneCallback.call();
            }
        });
        dialogBuilder.setNegativeButton(StringIds.cancel, (dialogInterface, i) -> {
            if (cancelCallback != null) {
                cancelCallback.call();
            }
        });

        dialogBuilder.show();
    }

    /**
     * LIGHT turns night mode off, DARK turns it on, and any other mode follows the system setting;
     * only this Activity's delegate is changed.
     */
    public void applyDayNightMode(AppCompatActivity activity) {
        if (activity == null) return;

        int nightMode;
        DayNightMode mode = Helpchatter.getDayNightMode();
        switch (mode) {
            case LIGHT: {
                nightMode = AppCompatDelegate.MODE_NIGHT_NO;
                break;
            }
            case DARK: {
                nightMode = AppCompatDelegate.MODE_NIGHT_YES;
                break;
            }
            default: {
                nightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
            }
        }

        activity.getDelegate().setLocalNightMode(nightMode);
    }

    /**
     * The key is stored as keyPrefix, a semicolon and key, so prefix app and key theme give
     * app;theme. The write is dropped while Helpchatter is not initialized.
     */
    public void saveData(String key, String value) {
        if (Helpchatter.getInstance().isInit()) {
            UserDefaults.putString(this.keyPrefix + ";" + key, value);
        }
    }

    /**
     * Finds UnitySendMessage by reflection and invokes it with the Unity Activity as receiver,
     * only when that Activity is available; failures are logged, not thrown.
     */
    public void sendUnityMessage(String gameObject, String methodName, String value) {
        try {
            Activity unityActivity = this.getUnityActivity();
            if (unityActivity != null) {
                Method method = UnityPlayer.class.getMethod("UnitySendMessage", String.class, String.class, String.class);
                method.invoke(unityActivity, gameObject, methodName, value);
            }
        } catch(Exception e) {
            Helpchatter.getInstance().logError("UnitySendMessage error! error=" + e.getMessage());
        }
    }
}
