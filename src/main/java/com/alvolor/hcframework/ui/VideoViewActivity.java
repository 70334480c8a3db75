/*
 * Plays one video full screen from the source most recently given to openFile or openURL, which
 * pass it through static fields. onCreate reads those fields. A URL that VideoUtilities recognises
 * as YouTube is loaded as an embed page in a WebView driven by VideoWebChrome. Any other non-empty
 * URL, or else the file URI, goes to a VideoView with a MediaController. A loading ProgressBar
 * shows at start and is hidden by the player's prepared and seek callbacks, or when the web page
 * reports full progress; onPause and onResume pause and resume whichever view was built.
 */
package com.alvolor.hcframework.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import com.alvolor.hcframework.R;
import com.alvolor.hcframework.utils.VideoUtilities;

public class VideoViewActivity extends Activity
{
    //Video file
    public static String videoUrl;
    /**
     * Both source fields are static and shared by every instance. Each open method sets one and
     * clears the other, and onCreate and onConfigurationChanged read them, so they must be set
     * before the activity is created.
     */
    public static Uri videoFileUri;

    private VideoView videoView;
    private WebView videoWebView;
    /**
     * Playback position in milliseconds saved by onPause; zero means onResume does no seek.
     */
    private int playingPos;

    private ProgressBar loadingProgressBar;

    /**
     * Stores the file URI and clears any URL so that onCreate picks the URI, then starts the
     * caller's intent as given.
     */
    public static void openFile(Context currentContext, Intent intent, Uri fileUri)
    {
        videoFileUri = fileUri;
        videoUrl = null;

        currentContext.startActivity(intent);
    }

    /**
     * Mirror of openFile: stores the URL and clears the URI before starting the intent.
     */
    public static void openURL(Context currentContext, Intent intent, String url)
    {
        videoUrl = url;
        videoFileUri = null;

        currentContext.startActivity(intent);
    }

    /**
     * Hides the status bar and lets the layout extend under it, and hides the action bar only when
     * the window has one; runs on create and on every configuration change.
     */
    private void setFullscreen()
    {
        final View decorView = getWindow().getDecorView();

        if (decorView != null)
        {
            final int flags =
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decorView.setSystemUiVisibility(flags);
        }

        if (getActionBar() != null) {
            getActionBar().hide();
        }
    }

    /**
     * The loading bar stays visible until the player is prepared; the prepared listener then hides
     * it and starts playback, and a completed seek hides it again. A non-empty URL takes priority
     * over the file URI.
     */
    private void setVideoView()
    {
        videoView = findViewById(R.id.video_view);
        videoView.setVisibility(View.VISIBLE);
        MediaController mc = new MediaController(VideoViewActivity.this);
        mc.setAnchorView(videoView);
        videoView.setMediaController(mc);
        videoView.setOnPreparedListener((mp) ->
        {
            loadingProgressBar.setVisibility(View.GONE);
            // onResume's seek on a player that stayed prepared does not come back here, so its
            // end hides the bar too.
            mp.setOnSeekCompleteListener((player) -> loadingProgressBar.setVisibility(View.GONE));
            mp.start();
        });
        if(videoUrl!=null && !videoUrl.isEmpty()){
            videoView.setVideoPath(videoUrl);
        }else if(videoFileUri!=null){
            videoView.setVideoURI(videoFileUri);
        }

        videoView.requestFocus();
        videoView.start();
    }

    private void setWebView(String videoEmbedUrl)
    {
        videoWebView = findViewById(R.id.video_web_view);
        videoWebView.setVisibility(View.VISIBLE);
        WebSettings webSettings = videoWebView.getSettings();

        // turn on JavaScript
        webSettings.setJavaScriptEnabled(true);

        // turn on DOM storage
        webSettings.setDomStorageEnabled(true);

        // enable plugins
        webSettings.setPluginState(WebSettings.PluginState.ON);

        // Supplies the poster, the loading progress and the full-screen view that the embedded
        // player asks for.
        videoWebView.setWebChromeClient(new VideoWebChrome());

        // A plain WebViewClient keeps page navigation inside this WebView instead of handing it to
        // another app.
        videoWebView.setWebViewClient(new WebViewClient());
        videoWebView.loadUrl(videoEmbedUrl);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A YouTube source re-applies full screen only once its WebView exists, and any other
        // source only once the VideoView exists; with no view built, the window is left as is.
        if (videoUrl != null && VideoUtilities.getInstance().isYoutubeUrl(videoUrl)){
            if (videoWebView!=null){
                setFullscreen();
            }
        }else if(videoView!=null){
            setFullscreen();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setFullscreen();
        setContentView(R.layout.activity_video_view);

        loadingProgressBar = findViewById(R.id.progressBar_loading);
        loadingProgressBar.setVisibility(View.VISIBLE);

        // Example: a YouTube watch URL goes through getYoutubeEmbedUrl to the WebView, and a
        // direct video file link goes to setVideoView. A null or empty URL falls back to the file
        // URI; with neither, no player is built and the bar stays visible.
        if (videoUrl!=null && !videoUrl.isEmpty()){
            if (VideoUtilities.getInstance().isYoutubeUrl(videoUrl)){
                setWebView(VideoUtilities.getInstance().getYoutubeEmbedUrl(videoUrl));
            }else{
                setVideoView();
            }
        }else if(videoFileUri!=null){
            setVideoView();
        }
    }

    @Override
    public void onDestroy()
    {
        // videoView is non-null only after setVideoView ran, and videoWebView only after
        // setWebView ran, so each check releases just the player in use.
        if (null != videoView)
        {
            videoView.stopPlayback();
        }
        loadingProgressBar.setVisibility(View.GONE);
        if (videoWebView!=null){
            videoWebView.destroy();
            videoWebView=null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (videoWebView!=null){
            // pauseTimers pauses JavaScript timers and layout for every WebView in the process,
            // not only this one; onResume undoes it with resumeTimers.
            videoWebView.pauseTimers();
        }
        if(null != videoView) {
            // The position is read before pausing so that onResume can seek back; leaving at 42000
            // ms stores 42000.
            playingPos = videoView.getCurrentPosition();
            videoView.pause();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (null != videoWebView)
        {
            videoWebView.resumeTimers();
        }

        // With 42000 saved, the bar is shown, the player seeks to 42000 and the field resets to 0.
        // A pause at the very start stores 0 and skips the seek.
        if(null != videoView && playingPos > 0) {
            loadingProgressBar.setVisibility(View.VISIBLE);
            videoView.seekTo(playingPos);
            playingPos = 0;
        }
    }

    /**
     * Handles the embedded player's full-screen requests by laying its view over the whole decor
     * view, and feeds page load progress into the activity's loading bar.
     */
    public class VideoWebChrome extends WebChromeClient
    {
        /**
         * The full-screen view now shown, or null; it decides both the poster returned and whether
         * onShowCustomView shows or hides.
         */
        private View customView;
        private CustomViewCallback customViewCallback;
        private int originalOrientation;
        private int originalSystemUiVisibility;

        @Override
        public Bitmap getDefaultVideoPoster()
        {
            // With no full-screen view, null is returned and nothing is decoded; otherwise the
            // play button drawable is decoded again on each call.
            if (customView == null)
            {
                return null;
            }
            return BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.hc_ui_play_button);
        }

        /**
         * Undoes onShowCustomView: it removes the view, restores the saved UI flags and
         * orientation, then notifies the WebView through its callback. It needs a prior
         * onShowCustomView, because customViewCallback is null until then.
         */
        @Override
        public void onHideCustomView()
        {
            ((FrameLayout)getWindow().getDecorView()).removeView(this.customView);
            this.customView = null;
            getWindow().getDecorView().setSystemUiVisibility(this.originalSystemUiVisibility);
            setRequestedOrientation(this.originalOrientation);
            this.customViewCallback.onCustomViewHidden();
            this.customViewCallback = null;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs from 0 to 100, and the bar is hidden only once the page reports
            // 100.
            getLoadingProgressBar(VideoViewActivity.this).setProgress(newProgress);
            if (newProgress == 100) {
                getLoadingProgressBar(VideoViewActivity.this).setVisibility(View.GONE);
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            // A show request while a view is already up hides the current one and returns, so the
            // new view is not added.
            if (this.customView != null)
            {
                onHideCustomView();
                return;
            }
            this.customView = view;
            // The flags and orientation are saved before the view is added, so onHideCustomView
            // can put the window back as it was.
            this.originalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.originalOrientation = getRequestedOrientation();
            this.customViewCallback = callback;
            ((FrameLayout)getWindow().getDecorView()).addView(this.customView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Immersive flags hide both the status bar and the navigation bar while the embedded
            // player is full screen.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Lets code outside the activity reach its loading bar. activity must not be null.
     */
    public static ProgressBar getLoadingProgressBar(VideoViewActivity activity) {
        return activity.loadingProgressBar;
    }
}
