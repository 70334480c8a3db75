/*
 * Checks that crash logs survive a restart and reach Unity one per call. Each test queues logs,
 * then restart() empties the in-memory queue and runs init, so anything sent afterwards must have
 * been read back from storage. sendQueuedLogs sends one log, and onSendCrashLogFinished sends the
 * next. A stored version that differs from the build's makes the queue disappear on restart.
 */
package com.alvolor.hcframework.crashlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.alvolor.hcframework.HcTestBase;
import com.alvolor.hcframework.core.UserDefaults;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class KaCrashLoggerTest extends HcTestBase {

    /**
     * Preferences key for the stored app version; writing an older value to it stands for an app
     * update.
     */
    private static final String VERSION_KEY = "com.kooapp.app.versionkey";

    /** A new process: empty queue in memory, then the framework's start-up init. */
    private void restart() throws Exception {
        set(KaCrashLogger.getInstance(), "queuedLogs", new ArrayList<String>());
        // init must reload the persisted queue, because the in-memory list was just emptied.
        KaCrashLogger.getInstance().init(app);
    }

    @Test
    public void uncaughtCrashIsQueuedAndSentToUnity() throws Exception {
        launch();
        // Throws uncaught on a separate thread; join() waits until the thread has died, so the
        // crash is recorded before restart.
        Thread t = new Thread(() -> { throw new IllegalStateException("boom"); }, "game-thread");
        t.start();
        t.join();
        restart();
        KaCrashLogger.sendQueuedLogs();

        String sent = lastMessage();
        // The first queued crash gets logId 1, and each field is written as name = value; on its
        // own line.
        assertTrue(sent, sent.startsWith("HCFrameworkReceiver.OnSendCrashLog(logId = 1;"));
        assertTrue(sent, sent.contains("\nsystemName = Android;"));
        assertTrue(sent, sent.contains("\nbuildVersion = 1.0;"));
        assertTrue(sent, sent.contains("\nreason = java.lang.IllegalStateException: boom;"));
        // The stack trace includes a frame from this test class, where the throwing lambda lives.
        assertTrue(sent, sent.contains("at com.alvolor.hcframework.crashlogger.KaCrashLoggerTest"));
    }

    @Test
    public void logIdIsInAsciiDigitsOnAnArabicDevice() throws Exception {
        Locale deviceLocale = Locale.getDefault();
        // Under an Arabic default locale, number formatting may produce non-ASCII digits, yet the
        // reused test asserts "logId = 1;". The device locale is restored in finally so later
        // tests are unaffected.
        Locale.setDefault(new Locale("ar"));
        try {
            uncaughtCrashIsQueuedAndSentToUnity(); // the receiver reads "logId = 1;"
        } finally {
            Locale.setDefault(deviceLocale);
        }
    }

    @Test
    public void logsGoOneByOneAndANewVersionDropsThem() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        launch();
        KaCrashLogger.addTestCrashLog("first");
        KaCrashLogger.addTestCrashLog("second");
        restart();
        KaCrashLogger.sendQueuedLogs();
        assertEquals("HCFrameworkReceiver.OnSendCrashLog(first)", lastMessage());
        // Confirms the first log was handled, which sends the second.
        KaCrashLogger.onSendCrashLogFinished();
        assertEquals("HCFrameworkReceiver.OnSendCrashLog(second)", lastMessage());
        KaCrashLogger.onSendCrashLogFinished();
        // After the last confirmation nothing else goes out.
        assertEquals(2, UnityPlayer.sentMessages.size()); // nothing more to send

        KaCrashLogger.addTestCrashLog("old version");
        // synchronize() flushes the older version 41 so that init reads it on restart.
        UserDefaults.putInt(VERSION_KEY, 41);
        UserDefaults.synchronize();
        restart(); // the app was updated (41 -> this build's version code): the queue is dropped
        KaCrashLogger.sendQueuedLogs();
        // Still 2 messages: the old-version log was dropped, not sent.
        assertEquals(2, UnityPlayer.sentMessages.size());

        KaCrashLogger.addTestCrashLog("kept");
        set(UserDefaults.class, "PREFERENCES", null); // the stored version must be on disk
        // Re-reads preferences from disk, where the previous restart left this build's version, so
        // the next restart keeps the queue.
        UserDefaults.init(app);
        restart();
        KaCrashLogger.sendQueuedLogs();
        assertEquals("HCFrameworkReceiver.OnSendCrashLog(kept)", lastMessage());
    }
}
