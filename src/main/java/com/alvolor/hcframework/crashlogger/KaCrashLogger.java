/*
 * Records uncaught exceptions as text crash reports, keeps them in a queue file, and hands them
 * one at a time to a Unity receiver object for sending. The singleton's constructor captures the
 * session start time, OS level and device model, and installs itself as the default uncaught
 * exception handler while keeping the previous one to chain to. init must run before anything is
 * saved: it sets the context and preferences, reads the next log id, deletes the queue file when
 * the app version code has changed, then loads the saved queue. sendQueuedLogs sends the head of
 * the queue, and each onSendCrashLogFinished callback drops that head, saves, and sends the next,
 * so logs go out strictly in order.
 */
package com.alvolor.hcframework.crashlogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.alvolor.hcframework.core.UserDefaults;
import com.alvolor.hcframework.utils.DebugLog;
import com.alvolor.hcframework.utils.KaObjectSerializer;
import com.alvolor.hcframework.utils.ObjectSerializer;
import com.alvolor.hcframework.utils.Utilities;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class KaCrashLogger
{
    private static final String CRASH_LOGGER_QUEUED_LOGS_FILENAME = "kaCrashLogQueued.sav";
    private static final int MAX_LOGGED_CRASH_COUNT = 1;
    private static final String PREFERENCE_FILE_NAME = "com.alvolor.hcframework.crashlogger.KaCrashLogger.pref";
    private static final String PREFERENCE_NEXT_LOG_ID_KEY = "NEXT_LOG_ID";
    private static final String SYSTEM_NAME = "Android";
    private static final String TAG = "HCFramework";
    private static final String UNITY_ON_SEND_LOG_FUNCTION = "OnSendCrashLog";
    private static final String UNITY_RECEIVER_OBJECT_NAME = "HCFrameworkReceiver";

    /**
     * Flat record of one crash; its toString text, as semicolon-terminated "key = value;" lines,
     * is what actually gets queued and sent.
     */
    public static class KaCrashLog
    {
        String appVersionName = "";
        String date = "";
        String deviceId = "";
        String deviceModel = "";
        String errorDescription = "";
        int logId = 0;
        String stackTrace = "";
        String systemName = "";
        String systemVersion = "";
        long timeSinceSessionStart = 0;

        private KaCrashLog()
        {
        }

        @Override
        public String toString()
        {
            // Only this format passes Locale.US because %d is the one conversion whose digits
            // could be localized; the rest insert ready-made strings.
            String returnString = String.format(Locale.US, "logId = %d;", logId);
            returnString += String.format("\ndate = %s;", date);
            returnString += String.format("\nbuildVersion = %s;", appVersionName);
            returnString += String.format("\nmodel = %s;", deviceModel);
            returnString += String.format("\nsystemName = %s;", systemName);
            returnString += String.format("\nsystemVersion = %s;", systemVersion);
            // Whole seconds since the logger was constructed, e.g. 125 for a crash 125.9 s in.
            returnString += String.format("\ntimeSpent = %s;", Long.toString(timeSinceSessionStart, 10));
            returnString += String.format("\nuid = %s;", deviceId);
            returnString += String.format("\nreason = %s;", errorDescription);
            returnString += String.format("\nstackTrace = \n%s;", stackTrace);
            return returnString;
        }
    }

    /**
     * Queues the given text verbatim, skipping KaCrashLog formatting and the per-session crash
     * limit, so the send path can be exercised without a real crash.
     */
    public static void addTestCrashLog(String log)
    {
        Log.d(TAG, "addTestCrashLog: deviceId=" + Utilities.getAndroidId() + ",description=" + log);
        KaCrashLogger.getInstance().logCrash(log);
    }

    /**
     * Returns true when the version code stored under the shared key differs from the installed
     * one, and stores the new code so later calls on the same install return false. If the package
     * lookup fails, currentVersion stays 0 and is compared and stored as 0. Without a context
     * nothing is read or stored.
     */
    private boolean analyzeVersionCode()
    {
        if (applicationContext != null)
        {
            int appDetectedVersion = UserDefaults.getInt("com.kooapp.app.versionkey");
            int currentVersion = 0;
            try
            {
                PackageInfo info = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
                currentVersion = info.versionCode;
            } catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }

            if (appDetectedVersion == -1 || appDetectedVersion != currentVersion)
            {
                UserDefaults.putInt("com.kooapp.app.versionkey", currentVersion);
                UserDefaults.synchronize();
                return true;
            }
        }
        return false;
    }

    private long calculateSecondsSinceSessionStart()
    {
        long currentTime = System.currentTimeMillis();
        // Integer division truncates: a start at 10,000 ms and a crash at 12,999 ms gives 2.
        return (currentTime - sessionStartTime) / 1000;
    }

    private Context applicationContext = null;
    private String appPackageName = null;
    private String appVersionName = null;

    /**
     * Runs inside setContext, before init calls loadLogs, so after an update the queue starts
     * empty instead of resending the old build's crashes.
     */
    private void deletePreviousLogs()
    {
        if (applicationContext == null)
        {
            return;
        }

        // Check if new version, delete the file of the old version so it doesn't send previous version's crashes
        if (analyzeVersionCode())
        {
            boolean logsDeleted = applicationContext.deleteFile(CRASH_LOGGER_QUEUED_LOGS_FILENAME);
            DebugLog.d(TAG, "KaCrashLogger: Old logs deleted : " + logsDeleted);
        }
    }

    /**
     * printStackTrace renders the whole chain, including causes, before repeated entries are
     * stripped.
     */
    private static String generateExceptionStackTraceString(Throwable throwable)
    {
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        throwable.printStackTrace(printWriter);

        return removeDuplicateStackTraceEntries(result.toString());
    }

    private String generateFormattedDate()
    {
        // Z prints a numeric zone offset such as +0000; the US locale keeps the digits ASCII.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
        return simpleDateFormat.format(new Date());
    }

    /**
     * Each id is the stored value plus one, saved with apply() so the count carries over to the
     * next session, e.g. stored 4 gives id 5 and stores 5. Before setContext, nextLogId still
     * holds the -10 sentinel and preferences is null, so such logs get id 0.
     */
    private int generateLogId()
    {
        if (preferences == null || nextLogId < 0)
        {
            return 0;
        }

        nextLogId++;
        preferences.edit().putInt(PREFERENCE_NEXT_LOG_ID_KEY, nextLogId).apply();
        return nextLogId;
    }

    public static KaCrashLogger getInstance()
    {
        return KaCrashLogger.SingletonHolder.getInstance();
    }

    /**
     * setContext must come first: it supplies the context and may delete the old version's file,
     * and loadLogs needs both the context and the serializer set here.
     */
    public void init(Context context)
    {
        setContext(context);
        serializer = KaObjectSerializer.getSharedInstance();
        loadLogs();
    }

    /**
     * The instance is built when this holder class is first initialized, which also runs the
     * constructor that installs the crash handler.
     */
    public static class SingletonHolder
    {
        private static final KaCrashLogger s_Instance = new KaCrashLogger();

        public static KaCrashLogger getInstance()
        {
            return s_Instance;
        }

        private SingletonHolder()
        {
        }
    }

    /**
     * Only the first crash of a session is recorded and passed to the previous handler; later
     * calls do neither. The log is saved before chaining because the chained handler may end the
     * process.
     */
    private void handleUncaughtException(Thread thread, Throwable throwable)
    {
        //  Limit number of crashes handled per session
        if (loggedCrashCount < MAX_LOGGED_CRASH_COUNT)
        {
            loggedCrashCount += 1;
            logCrash(throwable);
            defaultUncaughtExceptionHandler.uncaughtException(thread, throwable);
        }
    }

    /**
     * A negative value marks ids as not yet loaded from preferences; generateLogId returns 0 while
     * it is negative.
     */
    private int nextLogId = -10;
    private ObjectSerializer serializer = null;
    private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = null;
    private String deviceModel = null;
    private SharedPreferences preferences = null;
    /**
     * Index 0 is the log currently being sent; each entry is a complete toString text.
     */
    private ArrayList<String> queuedLogs = new ArrayList<String>();
    private long sessionStartTime = 0;
    private String systemVersion = null;
    private int loggedCrashCount = 0;

    /**
     * Replaces the in-memory queue only with a non-empty list whose first element is a String;
     * otherwise the current queue is kept, including anything added before init.
     */
    private void loadLogs()
    {
        if (applicationContext == null)
        {
            Log.e(TAG, "Unable to setContext crash log data. context not set.");
            return;
        }

        if (serializer == null)
        {
            Log.e(TAG, "Unable to setContext crash log data. serializer not set.");
            return;
        }

        Object logArray = serializer.deserialize(applicationContext, KaCrashLogger.CRASH_LOGGER_QUEUED_LOGS_FILENAME);
        if (logArray != null && logArray instanceof ArrayList<?>)
        {
            ArrayList<String> savedLogs = (ArrayList<String>) logArray;
            //  only use the data if it is a list of Strings
            if (!savedLogs.isEmpty() && savedLogs.get(0) instanceof String)
            {
                queuedLogs = savedLogs;
            }
        }
    }

    private void logCrash(String log)
    {
        // Each log is written to disk at once so it survives the crash that produced it.
        queuedLogs.add(log);
        saveLogs();
    }

    private void logCrash(KaCrashLog log)
    {
        logCrash(log.toString());
    }

    private void logCrash(Throwable throwable)
    {
        // Version, model and OS level come from values captured at construction and in setContext;
        // before init, appVersionName is still null.
        KaCrashLog crashLog = new KaCrashLog();
        crashLog.appVersionName = appVersionName;
        crashLog.date = generateFormattedDate();
        crashLog.deviceId = Utilities.getAndroidId();
        crashLog.deviceModel = deviceModel;
        crashLog.errorDescription = throwable.toString();
        crashLog.logId = generateLogId();
        crashLog.stackTrace = generateExceptionStackTraceString(throwable);
        crashLog.systemName = SYSTEM_NAME;
        crashLog.systemVersion = systemVersion;
        crashLog.timeSinceSessionStart = calculateSecondsSinceSessionStart();

        logCrash(crashLog);
    }

    /**
     * Called back once a send completes. The head is removed and the queue saved before the next
     * send, so a restart resumes at the following log.
     */
    public static void onSendCrashLogFinished()
    {
        //  Remove the finished log
        KaCrashLogger.getInstance().queuedLogs.remove(0);
        KaCrashLogger.getInstance().saveLogs();

        // Send the next log, if it exists
        ArrayList<String> logs = KaCrashLogger.getInstance().queuedLogs;
        if (!logs.isEmpty())
        {
            // The count is the number of logs still queued, including the one about to be sent.
            DebugLog.i(TAG, "Sending the next " + logs.size() + " crash log");
            String nextLog = logs.get(0);
            Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, UNITY_ON_SEND_LOG_FUNCTION, nextLog);
        }
        else
        {
            DebugLog.i(TAG, "No crash logs to send.");
        }
    }

    /**
     * Splits on newline-tab, which printStackTrace puts before each frame, and keeps the first
     * occurrence of each piece in order, so even non-adjacent repeats go. E.g. "E\n\tat a\n\tat
     * b\n\tat a" becomes "E\n\tat a\n\tat b".
     */
    private static String removeDuplicateStackTraceEntries(String stackTraceString)
    {
        String[] elements = stackTraceString.split("\n\t");
        Set<String> uniqueElements = new LinkedHashSet<String>(Arrays.asList(elements));

        StringBuilder uniqueStackTrace = new StringBuilder();
        boolean first = true;
        for (String element : uniqueElements)
        {
            if (first)
                first = false;
            else
                uniqueStackTrace.append("\n\t");

            uniqueStackTrace.append(element);
        }
        return uniqueStackTrace.toString();
    }

    /**
     * Rewrites the whole queue each time; before init it only logs an error and saves nothing.
     */
    private void saveLogs()
    {
        if (applicationContext == null)
        {
            Log.e(TAG, "Unable to save crash log data. context not set.");
            return;
        }

        if (serializer == null)
        {
            Log.e(TAG, "Unable to save crash log data. serializer not set.");
            return;
        }

        serializer.serialize(applicationContext, KaCrashLogger.CRASH_LOGGER_QUEUED_LOGS_FILENAME, queuedLogs);
    }

    /**
     * Only the head log is handed to Unity; the rest follow one by one through
     * onSendCrashLogFinished.
     */
    public static void sendQueuedLogs()
    {
        ArrayList<String> logs = KaCrashLogger.getInstance().queuedLogs;
        if (!logs.isEmpty())
        {
            DebugLog.i(TAG, String.format("Sending %d crash logs to the server...", logs.size()));
            String nextLog = logs.get(0);
            Utilities.getInstance().UnitySendMessage(UNITY_RECEIVER_OBJECT_NAME, UNITY_ON_SEND_LOG_FUNCTION, nextLog);
        }
        else
        {
            DebugLog.i(TAG, "No crash logs to send.");
        }
    }

    private void setContext(Context context)
    {
        applicationContext = context;
        preferences = applicationContext.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to 0 when nothing is stored, so the first generated id is 1.
        nextLogId = preferences.getInt(PREFERENCE_NEXT_LOG_ID_KEY, 0);

        // Package details are read only once; later setContext calls keep the first values.
        if (appPackageName == null || appVersionName == null)
        {
            PackageInfo packageInfo = null;
            try {
                packageInfo = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "KaCrashLogger: Name not found exception on context package", e);
            }

            if (appPackageName == null)
                appPackageName = packageInfo != null ? packageInfo.packageName : "";
            if (appVersionName == null)
            {
                appVersionName = packageInfo != null ? packageInfo.versionName : "";
                // Debug builds get a "d" suffix, e.g. "1.2" becomes "1.2d".
                if (Utilities.getInstance().isDebug()) {
                    appVersionName += "d";
                }
            }
        }

        // Must follow the assignment of applicationContext, which deletePreviousLogs needs.
        deletePreviousLogs();
    }

    public KaCrashLogger()
    {
        super();
        // The session clock starts when the singleton is first created.
        sessionStartTime = System.currentTimeMillis();

        systemVersion = Integer.toString(Build.VERSION.SDK_INT, 10);

        String model = Build.MODEL;
        final String manufacturer = Build.MANUFACTURER;
        // Prefixes the manufacturer unless the model already starts with it (case-sensitive), e.g.
        // manufacturer "Maker" and model "M1" give "Maker M1".
        if (!model.startsWith(manufacturer))
            model = manufacturer + " " + model;
        deviceModel = model;

        // Captured before replacing it so handleUncaughtException can chain to it.
        defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        // setup handler for uncaught exception
        Thread.setDefaultUncaughtExceptionHandler(this::handleUncaughtException);
    }
}
