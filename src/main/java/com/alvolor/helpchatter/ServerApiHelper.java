/*
 * Builds signed requests for a remote service's FAQ, app, event, chat, user and push endpoints,
 * and routes their results to callbacks. The single instance from getInstance must receive init
 * before any request, because init supplies the server URL, ids, private key and context that
 * every call reads. Each call fills a parameter map, hashes it with the private key, adds the hash
 * and hands the map to sendRequest, which uses HttpClient or a Volley GET. logMetaData assembles
 * device and user metadata, and after its first upload the setters resend it on change.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.alvolor.hcframework.core.UserDefaults;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerApiHelper  implements HttpClient.HttpResponseListener
{
    private static final String TAG = "Helpchatter";

    private String serverUrl;
    /**
     * Overrides the built-in server URL, but only if it is set through setCustomServerUrl before
     * init runs.
     */
    private String customServerUrl = "";
    private String bundleId;
    private String deviceId;
    private String privateKey;
    private String languageCode;
    private String username;
    private String vipStatus;

    private Context applicationContext;
    private Map<String, String> customMetaData;
    /**
     * Becomes true after the first logMetaData call. From then on the metadata setters upload
     * again right away.
     */
    private boolean hasUploadMetaData;

    // FAQ API
    private static final String ADD_HELPFUL_VOTE_API = "deviceFaq/addHelpfulVote";
    private static final String CHECK_FAQ_DATA_API = "deviceFaq/checkFaqData";
    private static final String GET_FAQ_INFO_API = "deviceFaq/getFaqDeviceInfo";

    // APP API
    private static final String GET_APP_INFO_API = "deviceApp/getAppInfo";

    // EVENT API
    private static final String ADD_EVENT_API = "deviceEvent/addEvent";

    // CHAT API
    private static final String GET_NEW_MESSAGES_API = "deviceChat/getNewMessages";
    private static final String GET_OLD_MESSAGES_API = "deviceChat/getOldMessages";
    private static final String RATING_CONVERSATION_API = "deviceChat/ratingConversation";

    // USER API
    private static final String UPDATE_USER_API = "user/updateUser";

    // PUSH API
    private static final String LINK_DEVICE_API = "devicePush/linkDevice";
    private static final String OPEN_PUSH_API = "devicePush/openPush";

    /**
     * May be set before init, which then persists it. logMetaData falls back to the persisted copy
     * when this field is empty.
     */
    private String firebaseToken;
    /**
     * Set true by any success and false only by a failure that matches noInternetErrorList. Other
     * failures leave it unchanged.
     */
    private boolean isConnected;
    /**
     * Substrings of error text that mark a failure as lost connectivity. The list is filled by
     * init.
     */
    private List<String>noInternetErrorList = new ArrayList<>();
    /**
     * Full URL with parameters of the most recent request, used in failure logs.
     */
    private String lastReproUrl = "";

    public static ServerApiHelper getInstance() {
        // The holder class is loaded, and the one instance created, on first access.
        return SingletonHolder.instance;
    }

    public interface ResponseCallback {
        void onResult(boolean success, String data);
    }

    public void checkFaqData(ResponseCallback callback) {
        HashMap<String, String> requestParams = new HashMap<>();

        requestParams.put("bundleId", bundleId);
        requestParams.put("languageCode", languageCode);

        // The hash covers only the parameters above and is added afterwards, so it never signs
        // itself. Every request method follows this order.
        String hash = HashUtils.createHash(requestParams, privateKey);

        requestParams.put("hash", hash);

        sendRequest(requestParams, CHECK_FAQ_DATA_API, callback);
    }

    public void getFaqInfo(ResponseCallback callback) {
        HashMap<String, String> requestParams = new HashMap<>();

        requestParams.put("bundleId", bundleId);
        requestParams.put("deviceId", deviceId);
        requestParams.put("languageCode", languageCode);

        String hash = HashUtils.createHash(requestParams, privateKey);

        requestParams.put("hash", hash);

        sendRequest(requestParams, GET_FAQ_INFO_API, callback);
    }

    public void addHelpfulVote(int id, boolean vote, ResponseCallback callback) {
        HashMap<String, String> requestParams = new HashMap<>();

        requestParams.put("bundleId", bundleId);
        requestParams.put("appFaqId", String.valueOf(id));
        // The vote is sent as 1 for helpful and 0 otherwise.
        requestParams.put("state", vote? "1": "0");

        String hash = HashUtils.createHash(requestParams, privateKey);

        requestParams.put("hash", hash);

        sendRequest(requestParams, ADD_HELPFUL_VOTE_API, callback);
    }

    public void getAppInfo(ResponseCallback callback) {
        HashMap<String, String> requestParams = new HashMap<>();

        requestParams.put("bundleId", bundleId);

        String hash = HashUtils.createHash(requestParams, privateKey);

        requestParams.put("hash", hash);

        sendRequest(requestParams, GET_APP_INFO_API, callback);
    }

    public void tagEvent(String eventName, String metaData) {
        HashMap<String, String> requestParams = new HashMap<>();

        requestParams.put("bundleId", bundleId);
        requestParams.put("deviceId", deviceId);
        requestParams.put("eventName", eventName);
        // The metadata must parse as a JSON object, otherwise the event is dropped without any
        // request.
        try {
            new JSONObject(metaData);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        requestParams.put("metaData", metaData);

        String hash = HashUtils.createHash(requestParams, privateKey);

        requestParams.put("hash", hash);

        // Events pass no callback, so their failures show only in handleRequestFailure's logging.
        sendRequest(requestParams, ADD_EVENT_API, null);
    }

    public void tagEvent(String eventName, Map<String, String> metaData) {
        HashMap<String, String> requestParams = new HashMap<>();

        requestParams.put("bundleId", bundleId);
        requestParams.put("deviceId", deviceId);
        requestParams.put("eventName", eventName);
        try {
            JSONObject meta = new JSONObject();
            // A null map sends an empty JSON object.
            if (metaData != null) {
                for (Map.Entry<String, String> entry : metaData.entrySet()) {
                    meta.put(entry.getKey(), entry.getValue());
                }
            }
            requestParams.put("metaData", meta.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        String hash = HashUtils.createHash(requestParams, privateKey);
        requestParams.put("hash", hash);
        sendRequest(requestParams, ADD_EVENT_API, null);
    }

    public void getNewMessages(long timestamp, ResponseCallback callback) {
        HashMap<String, String> requestParams = new HashMap<>();

        requestParams.put("bundleId", bundleId);
        requestParams.put("deviceId", deviceId);
        // New messages use the key startTimestamp, while getOldMessages uses timestamp.
        requestParams.put("startTimestamp", String.valueOf(timestamp));

        String hash = HashUtils.createHash(requestParams, privateKey);

        requestParams.put("hash", hash);

        sendRequest(requestParams, GET_NEW_MESSAGES_API, callback);
    }

    public void getOldMessages(long timestamp, ResponseCallback callback) {
        HashMap<String, String> requestParams = new HashMap<>();

        requestParams.put("bundleId", bundleId);
        requestParams.put("deviceId", deviceId);
        requestParams.put("timestamp", String.valueOf(timestamp));

        String hash = HashUtils.createHash(requestParams, privateKey);

        requestParams.put("hash", hash);

        sendRequest(requestParams, GET_OLD_MESSAGES_API, callback);
    }

    public void ratingConversation(int rating, long timestamp, ResponseCallback callback) {
        HashMap<String, String> requestParams = new HashMap<>();

        requestParams.put("bundleId", bundleId);
        requestParams.put("deviceId", deviceId);
        requestParams.put("messageTime", String.valueOf(timestamp));
        requestParams.put("chatSurvey", String.valueOf(rating));

        String hash = HashUtils.createHash(requestParams, privateKey);

        requestParams.put("hash", hash);

        sendRequest(requestParams, RATING_CONVERSATION_API, callback);
    }

    public void linkDevice() {
        HashMap<String, String> requestParams = new HashMap<>();

        requestParams.put("bundleId", bundleId);
        requestParams.put("deviceId", deviceId);
        // Sends 1 only when a context exists and notifications are enabled for the app.
        requestParams.put("isPushEnabled", applicationContext != null && NotificationManagerCompat.from(applicationContext).areNotificationsEnabled() ? "1": "0");

        String hash = HashUtils.createHash(requestParams, privateKey);

        requestParams.put("hash", hash);

        sendRequest(requestParams, LINK_DEVICE_API, null);
    }

    public void openPush() {
        HashMap<String, String> requestParams = new HashMap<>();

        requestParams.put("bundleId", bundleId);
        requestParams.put("deviceId", deviceId);

        String hash = HashUtils.createHash(requestParams, privateKey);

        requestParams.put("hash", hash);

        sendRequest(requestParams, OPEN_PUSH_API, null);
    }

    private void sendRequest(HashMap<String, String> requestParams, String path, ResponseCallback callback) {
        // Joins base and path with a slash, for example the server URL followed by
        // /deviceChat/getNewMessages.
        String url = serverUrl + "/" + path;

        // Full URL with the parameters appended. It is kept for failure logs and used as the
        // Volley GET URL.
        String reproUrl = LocalizationManager.getInstance().buildUrl(requestParams, url);

        lastReproUrl = reproUrl;

        Helpchatter.getInstance().debugLog("reproUrl = " + reproUrl);

        // On the HttpClient path the callback travels as the token that onHttpRequestComplete
        // casts back. The Volley path needs the context, and without one the request is dropped
        // and the callback never runs.
        if (LocalizationManager.getInstance().isHttpReady()) {
            HttpClient.sendRequest(url, false, requestParams, callback, this);
        } else {
            if (applicationContext == null) {
                Helpchatter.getInstance().logError("context = null!");
                return;
            }

            StringRequest stringRequest = new StringRequest(Request.Method.GET, reproUrl,
                    response -> handleRequestSuccess(callback, response),
                    error -> handleRequestFailure(callback, error.toString()));

            // A new Volley request queue is created for each request.
            Volley.newRequestQueue(applicationContext).add(stringRequest);
        }
    }

    @Override
    public void onHttpRequestComplete(boolean isError, int resultcode, String result, Object token, Throwable error) {
        ResponseCallback callback = (ResponseCallback)token;
        // Only status 200 counts as success. Any other code, including other 2xx codes, goes to
        // handleRequestFailure with the Throwable's text.
        if (resultcode == 200) {
            handleRequestSuccess(callback, result);
        } else {
            handleRequestFailure(callback, error.toString());
        }

    }

    private void handleRequestSuccess(ResponseCallback callback, String response) {
        isConnected = true;
        if (callback != null) {
            callback.onResult(true, response);
        }
    }

    private void handleRequestFailure(ResponseCallback callback, String error) {
        Helpchatter.getInstance().logError("Request failed: error=" + error);

        // The first matching substring treats the failure as lost connectivity: the callback is
        // told and the method returns before the error is saved.
        for (int i = 0; i < noInternetErrorList.size(); i++) {
            if (error.contains(noInternetErrorList.get(i))) {
                isConnected = false;

                if (callback != null) {
                    callback.onResult(false, error);
                }

                return;
            }
        }

        Helpchatter.getInstance().logError("ServerApiHelper.handleRequestFailure: URL=" + lastReproUrl + ",error=" + error);

        // Only failures not recognised as connectivity problems are stored through saveData.
        LocalizationManager.getInstance().saveData(error, "ServerApiHelper.handleRequestFailure: URL=" + lastReproUrl);

        if (callback != null) {
            callback.onResult(false, error);
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    public static class SingletonHolder {
        public static final ServerApiHelper instance = new ServerApiHelper();
    }

    public void httpGet(String url, HashMap<String, String> requestParams, ResponseCallback callback) {
        if (applicationContext == null) {
            return;
        }

        if (LocalizationManager.getInstance().isHttpReady()) {
            HttpClient.sendRequest(url, false, requestParams, callback, this);
        } else {
            // On this path the request goes to url exactly as given. requestParams are used only
            // by HttpClient.
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    response -> callback.onResult(true, response),
                    error -> callback.onResult(false, error.getMessage()));

            Volley.newRequestQueue(applicationContext).add(stringRequest);
        }
    }

    public void init(Context context, String bundleId, String privateKey, String username) {
        // Built-in default, replaced by customServerUrl when one was set beforehand.
        this.serverUrl = "https://www.chat-service.example/api";
        if (!customServerUrl.isEmpty()) {
            this.serverUrl = customServerUrl;
        }

        applicationContext = context;
        this.bundleId = bundleId;
        // The device id is captured once here, and onUpdateProfileId reads it again later.
        this.deviceId = Helpchatter.getUDID();
        this.privateKey = privateKey;
        this.username = username;

        // VIP status resets to Non-VIP on each init until setVipStatus changes it.
        this.vipStatus = "Non-VIP";

        this.languageCode = LocalizationManager.getInstance().getLanguageCode();

        // Persists a token that arrived before init, since setFirebaseToken persists only once
        // Helpchatter is initialised.
        if (firebaseToken != null && !firebaseToken.isEmpty()) {
            UserDefaults.putString("hcFirebaseToken", firebaseToken);
            UserDefaults.synchronize();
        }

        // HttpClient is configured only when isHttpReady holds, the same check sendRequest uses to
        // choose it.
        if (LocalizationManager.getInstance().isHttpReady()) {
            HttpClient.init();
            HttpClient.setTimeout(10);
            HttpClient.setRetryPolicy(2, 10);
        }

        // Each init call appends these entries again. Duplicates do not change the substring
        // matching.
        noInternetErrorList.add("Unable to resolve host");
        noInternetErrorList.add("Failed to connect to www.chat-service.example");
        noInternetErrorList.add("Connection timed out");
        noInternetErrorList.add("Software caused connection abort");
        noInternetErrorList.add("Connection closed by peer");
        noInternetErrorList.add("Connection reset by peer");
        noInternetErrorList.add("Connection refused");
        noInternetErrorList.add("Network is unreachable");
        noInternetErrorList.add("Cannot retry due to connection time");
        noInternetErrorList.add("No route to host");

        noInternetErrorList.add("com.android.volley.TimeoutError");
        noInternetErrorList.add("SocketTimeoutException");
        noInternetErrorList.add("UnknownHostException");
        noInternetErrorList.add("NoConnectionError");

        noInternetErrorList.add("ConnectTimeoutException");
        noInternetErrorList.add("SSLHandshakeException");
        noInternetErrorList.add("reason phrase: Certificate Error");
        noInternetErrorList.add("java.net.SocketException: Connection reset");
    }

    public void onUpdateProfileId() {
        deviceId = Helpchatter.getUDID();
    }

    public void setCustomMetaData(String customMetaData) {
        try {
            // The old map is replaced before parsing, so invalid JSON leaves an empty map and
            // returns without uploading.
            this.customMetaData = new HashMap<>();

            JSONObject customMetaDataObj = new JSONObject(customMetaData);

            Iterator<String> keys= customMetaDataObj.keys();

            while(keys.hasNext()) {
                String key = keys.next();

                // getString turns numbers and booleans into strings.
                this.customMetaData.put(key, customMetaDataObj.getString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (hasUploadMetaData) {
            logMetaData(false, null);
        }
    }

    public void setCustomMetaData(Map<String, String> customMetaData) {
        // The caller's map is kept as the same object, so later changes to it reach the next
        // upload.
        this.customMetaData = customMetaData;

        if (hasUploadMetaData) {
            logMetaData(false, null);
        }
    }

    public void logMetaData(boolean isPushEnabled, ResponseCallback callback) {
        // Before init there is no context, so nothing is sent and hasUploadMetaData stays false.
        if (applicationContext == null) {
            return;
        }

        String deviceModel = Build.MODEL;
        // Joins the release and the API level, so release 13 with API 33 gives 13_33.
        String os = Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT;
        String appVersion = "";

        try {
            appVersion = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        JSONObject meta = new JSONObject();
        try {
            meta.put("deviceModel", deviceModel);
            meta.put("os", os);
            meta.put("appVersion", appVersion);
            meta.put("hv", "22.0.7.11");
            meta.put("name", username);
            meta.put("vip", vipStatus);
            // Falls back to the token persisted by init or setFirebaseToken.
            if (firebaseToken == null || firebaseToken.isEmpty()) {
                firebaseToken = UserDefaults.getString("hcFirebaseToken", "");
            }
            if (!firebaseToken.isEmpty()) {
                meta.put("firebaseId", firebaseToken);
            }
            meta.put("country", LocalizationManager.getInstance().getCountryName());
            meta.put("languageCode", languageCode);

            // Index 0 holds the free space and index 1 the total space.
            String[] storageInfo = LocalizationManager.getInstance().getStorageInfo(isPushEnabled);
            meta.put("freeSpace", storageInfo[0]);
            meta.put("totalSpace", storageInfo[1]);

            meta.put("debug", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Custom entries go in last, so a custom key such as name replaces the built-in value.
        if (customMetaData != null) {
            for (String key : customMetaData.keySet()) {
                try {
                    meta.put(key, customMetaData.get(key));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        updateUser(meta.toString(), callback);

        // Set after sending, whatever the outcome, so later setter calls resend the metadata.
        hasUploadMetaData = true;
    }

    public void updateUser(String metaData, ResponseCallback callback) {

        HashMap<String, String> requestParams = new HashMap<>();

        requestParams.put("bundleId", bundleId);
        requestParams.put("deviceId", deviceId);
        requestParams.put("metaData", metaData);

        String hash = HashUtils.createHash(requestParams, privateKey);

        requestParams.put("hash", hash);

        sendRequest(requestParams, UPDATE_USER_API, callback);
    }

    public void setFirebaseToken(String firebaseToken) {
        this.firebaseToken = firebaseToken;

        // Before initialisation the token is kept only in memory, and init persists it.
        if (Helpchatter.getInstance().isInit()) {
            UserDefaults.putString("hcFirebaseToken", firebaseToken);
            UserDefaults.synchronize();
        }

        // update metadata
        if (hasUploadMetaData) {
            logMetaData(false, null);
        }
    }

    public void setUsername(String username) {
        // Unlike setVipStatus, this does not resend metadata. The new name goes out with the next
        // logMetaData call.
        this.username = username;
    }

    public void setVipStatus(@NonNull String vipStatus) {
        this.vipStatus = vipStatus;

        // update metadata
        if (hasUploadMetaData) {
            logMetaData(false, null);
        }
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Takes effect only if called before init, which reads it once.
     */
    public void setCustomServerUrl(String customServerUrl) {
        this.customServerUrl = customServerUrl;
    }
}
