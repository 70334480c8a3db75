/*
 * Tests screen recording end to end through the Unity-facing static interface, under Robolectric.
 * A real ScreenRecordingService is built in-process and registered for bindService, so the
 * framework binds to it. Each test launches the game activity and enables recording. It then uses
 * startAndAnswer to start a recording, let the main looper launch the capture prompt, answer the
 * prompt with a chosen result code and read the service's mCurrentVideoFile field. The tests check
 * the messages sent back to Unity and the files on disk after a save, a failed save, a stop
 * followed by a share, and a delete.
 */
package com.alvolor.hcframework.screenrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.alvolor.hcframework.HCFramework;
import com.alvolor.hcframework.HcTestBase;
import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordingTest extends HcTestBase {

    /** The host binds the game to the recording service it starts. */
    private ScreenRecordingService hostService() {
        // The service is only created, never started by its controller. Registering its onBind
        // binder under its component name hands this same instance to any bindService call for
        // ScreenRecordingService, so the test can inspect the state that the interface changes.
        ScreenRecordingService service = Robolectric.buildService(ScreenRecordingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ScreenRecordingService.class), service.onBind(null));
        return service;
    }

    /** Start, answer the capture prompt with resultCode; returns the service's video file. */
    private File startAndAnswer(ScreenRecordingService service, int resultCode) throws Exception {
        // Starting only queues work on the main thread. Idling the looper makes the prompt
        // activity-for-result start before it is read.
        ScreenRecordingUnityInterface.startRecording();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 1 is checked so that the answer sent back through receiveResult goes to the
        // handler that started the prompt.
        assertEquals(1, prompt.requestCode);
        // The answer carries an empty data Intent. The second idle runs whatever the result posts,
        // so the video file field is set, or left null, before it is read.
        shadowOf(activity).receiveResult(prompt.intent, resultCode, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        return (File) get(service, "mCurrentVideoFile");
    }

    @Test
    public void recordingIsPromptedAndSavedUnderTheGivenName() throws Exception {
        launch();
        HCFramework.enableScreenRecording(true);
        assertTrue(ScreenRecordingUnityInterface.isDeviceCapableOfRecordingVideo());
        ScreenRecordingService service = hostService();

        // A cancelled prompt creates no video file and reports the prompt as disabled. The service
        // is still started, as the next assertion shows.
        assertNull(startAndAnswer(service, Activity.RESULT_CANCELED));
        assertEquals(ScreenRecordingService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("HCFrameworkReceiver.OnScreenStartRecordingPromptEnabled(false)", lastMessage());

        File temp = startAndAnswer(service, Activity.RESULT_OK);
        assertEquals("HCFrameworkReceiver.OnScreenStartRecordingPromptEnabled(true)", lastMessage());
        // The host's screen capture ends here: Robolectric has no media projection, so nothing
        // records; the recorder and its file are ready.
        assertTrue(temp.exists());
        assertFalse(ScreenRecordingUnityInterface.isRecording());

        ScreenRecordingUnityInterface.saveRecording("my run");
        // The save renames the temp file within its own folder, adding .mp4 to the given name: "my
        // run" becomes <dir>/my run.mp4.
        File saved = new File(temp.getParentFile(), "my run.mp4");
        String expected = "HCFrameworkReceiver.OnScreenRecordingVideoSaved(" + saved.getAbsolutePath() + ")";
        // Saving completes off the test thread. This loop polls up to 100 times, 20 ms apart
        // (about 2 s), for the saved message before asserting.
        for (int i = 0; i < 100 && !expected.equals(lastMessage()); i++) Thread.sleep(20);
        assertEquals(expected, lastMessage());
        assertTrue(saved.exists());
        assertFalse(temp.exists());
    }

    @Test
    public void aFailedSaveKeepsTheRecordingAndReportsNoSave() throws Exception {
        launch();
        HCFramework.enableScreenRecording(true);
        File temp = startAndAnswer(hostService(), Activity.RESULT_OK);
        ScreenRecordingUnityInterface.saveRecording("no such folder/my run"); // the rename fails
        // The error text carries the name exactly as it was passed, with no extension added.
        String expected = "HCFrameworkReceiver.OnScreenRecordingError(Failed to save file: no such folder/my run)";
        for (int i = 0; i < 100 && !expected.equals(lastMessage()); i++) Thread.sleep(20);
        assertEquals(expected, lastMessage());
        // This searches every sent message, not only the last one, so a saved report sent before
        // the error would still fail the test.
        assertFalse(UnityPlayer.sentMessages.toString().contains("OnScreenRecordingVideoSaved"));
        // Because the temp file is kept, the recording can still be saved under a working name.
        assertTrue(temp.exists());
    }

    @Test
    public void shareScreenAfterStopDoesNotCrash() throws Exception {
        launch();
        HCFramework.enableScreenRecording(true);
        ScreenRecordingService service = hostService();
        startAndAnswer(service, Activity.RESULT_OK);
        ScreenRecordingUnityInterface.stopRecording();
        service.shareScreen(); // no projection is left to reuse
        // Anything shareScreen posts runs here, so a crash on the main thread would surface inside
        // the test.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isRecording());
    }

    @Test
    public void deleteDropsTheVideoAndEndsTheSession() throws Exception {
        launch();
        HCFramework.enableScreenRecording(true);
        File temp = startAndAnswer(hostService(), Activity.RESULT_OK);
        // canUseRecording is true once a recording has been prepared. Deleting must both remove
        // the file and end that session.
        assertTrue(ScreenRecordingHandler.getInstance().canUseRecording());
        ScreenRecordingUnityInterface.deleteCurrentVideo();
        assertFalse(temp.exists());
        assertFalse(ScreenRecordingHandler.getInstance().canUseRecording());
        game.pause().stop().destroy();
    }
}
