/*
 * Helpers for YouTube links and local video playback, held in a lazily created singleton.
 * getYoutubeVideoId pulls the id from watch, embed and short-link URLs, and getYoutubeEmbedUrl
 * rebuilds an autoplay embed URL from that id. playVideoFile and playVideoURL start
 * VideoViewActivity from the application context, after turning a file path into a FileProvider
 * URI where needed. isSupportedVideoFormat checks the file extension against five container types.
 */
package com.alvolor.hcframework.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.alvolor.hcframework.ui.VideoViewActivity;

import java.io.File;

public class VideoUtilities {
    private final static String TAG = "Helpchatter";

    public String getYoutubeVideoId(String videoUrl) {
        int videoIdIndex = -1;

        if (videoUrl.contains("watch?") && videoUrl.contains("v=")) {
            videoIdIndex = videoUrl.indexOf("v=") + 2;
        } else if (videoUrl.contains("/embed/")) {
            videoIdIndex = videoUrl.indexOf("/embed/") + 7;
        } else if (videoUrl.contains("youtu.be/")) {
            videoIdIndex = videoUrl.indexOf("youtu.be/") + 9;
        }

        String videoId = "";
        if (videoIdIndex != -1) {
            try {
                int lastPos = videoUrl.indexOf("&", videoIdIndex);
                if (lastPos == -1) {
                    lastPos = videoUrl.indexOf("#", videoIdIndex);
                    if (lastPos == -1) {
                        lastPos = videoUrl.length();
                    }
                }

                videoId = videoUrl.substring(videoIdIndex, lastPos);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return videoId;
    }
    /**
     * URLs without an id come back unchanged, so callers get either an embed URL or the original
     * input.
     */
    public String getYoutubeEmbedUrl(String videoUrl) {
        String videoId = getYoutubeVideoId(videoUrl);

        if (!videoId.isEmpty()) {
            return "http://www.youtube.com/embed/" + videoId + "?autoplay=1&vq=auto";
        }

        return videoUrl;
    }

    public boolean isYoutubeUrl(String url) {
        if (url.contains("youtube.com/watch?") ||
                url.contains("youtube.com/embed/") ||
                url.contains("youtu.be/") ||
                url.contains("youtube-nocookie.com/embed/")) {
            return true;
        }

        return false;
    }

    /**
     * Any failure, including a file outside the FileProvider's configured paths, is only printed,
     * so the caller gets no signal.
     */
    public static void playVideoFile(String filePath) {
        try {
            Context context = Utilities.getInstance().getApplicationContext();
            if (context == null) {
                return;
            }

            File videoFile = new File(filePath);
            Uri videoUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", videoFile);

            Intent intent = new Intent(context, VideoViewActivity.class);
            // Required because the activity is started from the application context, not from an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            VideoViewActivity.openFile(context, intent, videoUri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike playVideoFile, exceptions here are not caught.
     */
    public static void playVideoURL(String url) {
        Context context = Utilities.getInstance().getApplicationContext();
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, VideoViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        VideoViewActivity.openURL(context, intent, url);
    }

    /**
     * Takes the text after the last dot and compares it case-insensitively; "clip.MP4" passes,
     * while "mp4" (no dot) or "clip.avi" fails.
     */
    public boolean isSupportedVideoFormat(String fileName){
        String[] split = fileName.split("\\.");

        if (split.length <= 1) {
            return false;
        }

        String format = split[split.length - 1].toLowerCase();

        if (format.equals("mp4") || format.equals("3gp") || format.equals("ogg") || format.equals("webm") || format.equals("mkv")) {
            return true;
        }

        return false;
    }

    public static VideoUtilities getInstance() {
        return VideoUtilities.SingletonHolder.getInstance();
    }

    public static class SingletonHolder {
        private final static VideoUtilities s_Instance = new VideoUtilities();

        public static VideoUtilities getInstance() {
            return VideoUtilities.SingletonHolder.s_Instance;
        }

        private SingletonHolder() {}
    }
}
