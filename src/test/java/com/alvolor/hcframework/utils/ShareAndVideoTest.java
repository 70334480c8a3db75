/*
 * Tests ShareUtils' share flows and VideoUtilities' playback against the launched game activity.
 * Sharing starts a chooser for result around a SEND intent whose stream is a content URI under the
 * app's provider. The chooser's result IntentSender records the app the user picked. The
 * activity's result then reports that method and completion to Unity as JSON. Playing a file or a
 * URL starts VideoViewActivity, which the test builds from the started intent. It checks which of
 * the VideoView or WebView shows the media, and how each survives pause, resume and rotation.
 */
package com.alvolor.hcframework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import com.alvolor.hcframework.HcTestBase;
import com.alvolor.hcframework.R;
import com.alvolor.hcframework.ui.VideoViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ShareAndVideoTest extends HcTestBase {

    /**
     * Creates the folder if needed and an empty file in it. The share and play code only needs the
     * path to exist.
     */
    private static File file(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        new FileOutputStream(f).close();
        return f;
    }

    @Test
    public void shareScreenshotThroughChooserReportsTheChosenApp() throws Exception {
        launch();
        File shot = file(new File(ShareUtils.getInternalScreenshotDirectoryPath()), "shot.png");
        ShareUtils.shareImage("Look at my knight!", "My knight", shot.getPath());

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertEquals("My knight", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.parse("content://com.alvolor.bulletknight.provider/share/shot.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The chooser fills the picked app into its callback, then the activity gets its result.
        // (API 35 keeps createChooser's IntentSender under this key)
        IntentSender callback = chooser.intent.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        // Fills EXTRA_CHOSEN_COMPONENT with a component in the app's own package. The class name
        // "Any" does not matter; the package's label becomes the reported method.
        callback.sendIntent(app, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName(app.getPackageName(), "Any")), null, null);
        // Idling delivers that send, so the picked app is recorded before the activity result
        // arrives.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        String label = app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString();
        assertEquals("HCFrameworkReceiver.OnShareScreenComplete({\"Method\":\"" + label + "\",\"Completed\":true})",
                lastMessage());
        // The stored method is cleared after the report, so a later share with no app picked
        // reports an empty method.
        assertEquals("", ShareUtils.shareMethod);
    }

    @Test
    public void shareVideoFromExternalFiles() throws Exception {
        // Mounted external storage makes the external files path usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();
        File clip = file(new File(ShareUtils.getExternalFilesPath(), "Movies"), "clip.mp4");
        ShareUtils.shareVideo("", "", clip.getPath());
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/Movies/clip.mp4"));
        // With empty text and subject, EXTRA_TEXT is still added but no subject is set.
        assertTrue(send.getExtras().containsKey(Intent.EXTRA_TEXT) && !send.hasExtra(Intent.EXTRA_SUBJECT));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        // A cancelled chooser with no app picked still reports completion as true, with an empty
        // method.
        assertEquals("HCFrameworkReceiver.OnShareVideoComplete({\"Method\":\"\",\"Completed\":true})", lastMessage());

        ShareUtils.shareVideo("", "", clip.getPath()); // again, and this time an app is picked
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        ((IntentSender) chooser.intent.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER)).sendIntent(app, 0,
                new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName(app.getPackageName(), "Any")), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // The picked app's label, "Game", becomes the method this time.
        assertEquals("HCFrameworkReceiver.OnShareVideoComplete({\"Method\":\"Game\",\"Completed\":true})", lastMessage());
    }

    /**
     * Reads the next started intent, checks that it targets VideoViewActivity and builds that
     * activity from it. The controller is kept in player for later lifecycle calls.
     */
    private VideoViewActivity open() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), started.getComponent().getClassName());
        player = Robolectric.buildActivity(VideoViewActivity.class, started).setup();
        return player.get();
    }

    /**
     * Controller of the most recently opened video screen. Each call to open replaces it, so the
     * tests tear the previous one down first.
     */
    private ActivityController<VideoViewActivity> player;

    @Test
    public void videoFileAndYoutubeUrlPlay() throws Exception {
        launch();
        File clip = file(app.getFilesDir(), "intro.mp4");
        VideoUtilities.playVideoFile(clip.getPath());
        VideoViewActivity screen = open();
        VideoView video = screen.findViewById(R.id.video_view);
        assertEquals(View.VISIBLE, video.getVisibility());
        // A file in the app's files folder plays through a content URI under the provider's files
        // root.
        assertEquals("content://com.alvolor.bulletknight.provider/files/intro.mp4",
                shadowOf(video).getVideoURIString());
        // Registers a 60 s media entry for the data source "intro", so the shadow MediaPlayer can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("intro"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource("intro");
        mp.prepare();
        // Hands the prepared player to the view's listener, as starting playback would.
        shadowOf(video).getOnPreparedListener().onPrepared(mp);
        video.seekTo(3000); // played 3 s, then a dialog covers the player and goes
        player.pause().resume();
        shadowOf(mp).invokeSeekCompleteListener(); // the kept player is back at 3 s
        // Once the seek completes, the loading spinner is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.progressBar_loading).getVisibility());
        Configuration landscape = new Configuration(screen.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        player.configurationChange(landscape); // rotation of a file video
        // The web view stays hidden for a file video.
        assertEquals(View.GONE, screen.findViewById(R.id.video_web_view).getVisibility());
        player.pause().stop().destroy();

        VideoUtilities.playVideoURL("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=42");
        screen = open();
        WebView web = screen.findViewById(R.id.video_web_view);
        assertEquals(View.VISIBLE, web.getVisibility());
        // The watch URL becomes an embed URL for its video id with autoplay=1 and vq=auto. The t
        // start time is dropped, and the scheme becomes http.
        assertEquals("http://www.youtube.com/embed/dQw4w9WgXcQ?autoplay=1&vq=auto", shadowOf(web).getLastLoadedUrl());
        // Playing a URL clears the static file URI left from the file video.
        assertNull(VideoViewActivity.videoFileUri);
        player.configurationChange(landscape);
        player.pause().stop().destroy();

        VideoUtilities.playVideoURL("https://cdn.example.org/trailer.mp4");
        // A URL that is not a watch page goes straight to the VideoView as a path.
        assertEquals("https://cdn.example.org/trailer.mp4", shadowOf((VideoView) open().findViewById(R.id.video_view)).getVideoPath());
    }
}
