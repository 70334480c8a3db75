package com.alvolor.helpchatter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.helpchatter.faq.FaqContentActivity;

import java.util.UUID;

import org.json.JSONObject;

/**
 * The support kit's entry object: set up once from the settings shipped in res/values/hc_settings.xml
 * (app key, private key, user name, optional service URLs; the bundle id is the app's package), it holds the device id, the
 * app info the service sends and opens the kit's screens.
 */
public class Helpchatter {
    private static final String TAG = "Helpchatter";
    private static final String UDID_KEY = "hcUDID";
    private static final Helpchatter INSTANCE = new Helpchatter();

    private Context context;
    private boolean init;
    private String appKey;
    private String bundleId;
    private String udid;
    private String chatInputText = "";
    private DayNightMode dayNightMode = DayNightMode.SYSTEM;
    /** Title bar look for the kit's screens; null keeps the layouts' own. */
    private CustomActionBarInfo customActionBarInfo;

    private String appName = "";
    private String companyName = "";
    private String appStoreLink = "";
    private boolean canSendingImage;
    private boolean canSendingVideo;
    private boolean canSavePhoto;

    public static Helpchatter getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the kit up once per application: shared helpers first (they give the language), then the
     * API and socket clients, then asks the service for its app info.
     */
    public synchronized void init(Context context) {
        if (init) return;
        this.context = context.getApplicationContext();
        bundleId = this.context.getPackageName();
        appKey = this.context.getString(R.string.hc_app_key);
        String userName = this.context.getString(R.string.hc_user_name);

        UserDefaults.init(this.context);
        udid = UserDefaults.getString(UDID_KEY, "");
        if (udid.isEmpty()) {
            udid = UUID.randomUUID().toString();
            UserDefaults.putString(UDID_KEY, udid);
            UserDefaults.synchronize();
        }

        // Optional service addresses from the settings; empty keeps what the setters were given.
        String apiUrl = this.context.getString(R.string.hc_server_url);
        if (!apiUrl.isEmpty()) ServerApiHelper.getInstance().setCustomServerUrl(apiUrl);
        String socketUrl = this.context.getString(R.string.hc_socket_url);
        if (!socketUrl.isEmpty()) SocketClient.getInstance().setServerUrl(socketUrl);

        LocalizationManager.getInstance().init(this.context, "hc", true);
        ServerApiHelper.getInstance().init(this.context, bundleId, this.context.getString(R.string.hc_private_key), userName);
        SocketClient.getInstance().init(bundleId, userName);
        // The chat screen reads the attachment flags when it opens, so they are learnt here.
        ServerApiHelper.getInstance().getAppInfo((isSuccess, data) -> {
            if (isSuccess && data != null && !data.isEmpty()) setAppInfo(data);
        });
        init = true;
    }

    public boolean isInit() {
        return init;
    }

    public static Context getContext() {
        return INSTANCE.context;
    }

    public static String getUDID() {
        return INSTANCE.udid;
    }

    public static String getAppKey() {
        return INSTANCE.appKey;
    }

    public String getBundleId() {
        return bundleId;
    }

    public static DayNightMode getDayNightMode() {
        return INSTANCE.dayNightMode;
    }

    public CustomActionBarInfo getCustomActionBarInfo() {
        return customActionBarInfo;
    }

    /** Reads the service's app info answer; a field it lacks keeps its value. */
    public void setAppInfo(String data) {
        try {
            JSONObject info = new JSONObject(data);
            appName = info.optString("appName", appName);
            companyName = info.optString("companyName", companyName);
            appStoreLink = info.optString("appStoreLink", appStoreLink);
            canSendingImage = info.optBoolean("canSendingImage", canSendingImage);
            canSendingVideo = info.optBoolean("canSendingVideo", canSendingVideo);
            canSavePhoto = info.optBoolean("canSavePhoto", canSavePhoto);
        } catch (Exception e) {
            logError("Helpchatter.setAppInfo: error=" + e);
        }
    }

    public String getAppName() {
        return appName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getAppStoreLink() {
        return appStoreLink;
    }

    public boolean canSendingImage() {
        return canSendingImage;
    }

    public boolean canSendingVideo() {
        return canSendingVideo;
    }

    public boolean canSavePhoto() {
        return canSavePhoto;
    }

    public String getChatInputText() {
        return chatInputText;
    }

    public static void setChatInputText(String text) {
        INSTANCE.chatInputText = text;
    }

    /** A push click (the "hcClick" bundle) is accepted once the kit is set up and when it names no other app. */
    public boolean initWithClickData(Context context, Bundle clickData) {
        String clickBundleId = clickData.getString("bundleId");
        return isInit() && (clickBundleId == null || clickBundleId.equals(bundleId));
    }

    public static void openConversation() {
        INSTANCE.startScreen(new Intent(INSTANCE.context, HelpchatterActivity.class));
    }

    public static void openFaqContent(int index) {
        INSTANCE.startScreen(new Intent(INSTANCE.context, FaqContentActivity.class).putExtra("faqIndex", index));
    }

    private void startScreen(Intent intent) {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void logError(String message) {
        Log.e(TAG, message);
    }

    public void debugLog(String message) {
        Log.d(TAG, message);
    }
}
