/*
 * Gives each chat row a video button that shows the video's first frame. load hides the button for
 * non-video messages. For a video it shows a play icon, then reads a frame on a single thread
 * shared by all loaders and posts it to the view. cancel marks the loader so that a frame arriving
 * later is dropped.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Puts the first frame of a video message on its button, read in the background from the local
 * upload file or the video's URL. Rows that are not videos get no button.
 */
public class VideoThumbnailLoader {
    /**
     * Static, so all loaders share one worker and frames are read one at a time.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();
    private final ImageView view;
    /**
     * Set on the main thread and read on the worker, so it is volatile to keep both threads in
     * step.
     */
    private volatile boolean cancelled;
    private Future<?> task;

    public VideoThumbnailLoader(Context context, ImageView view) {
        this.view = view;
    }

    public void load(ChatMessage message) {
        if (!message.isVideo()) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.setImageResource(android.R.drawable.ic_media_play);
        AttachmentHelper attachment = message.getAttachment();
        // A local upload file wins over the URL. With no attachment or file, the video URL is
        // used.
        String source = attachment != null && attachment.file != null ? attachment.file.getPath() : message.getVideoUrl();
        if (source.isEmpty()) return;
        task = POOL.submit(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // A source that starts with "http" goes through the URL overload with no extra
                // headers; anything else is treated as a file path.
                if (source.startsWith("http")) retriever.setDataSource(source, new HashMap<>());
                else retriever.setDataSource(source);
                Bitmap frame = retriever.getFrameAtTime();
                // Cancellation is checked before posting and again on the main thread, because
                // cancel may come in between.
                if (frame != null && !cancelled) view.post(() -> {
                    if (!cancelled) view.setImageBitmap(frame);
                });
            } catch (Exception e) {
                Helpchatter.getInstance().debugLog("VideoThumbnailLoader: no frame for " + source + ": " + e);
            } finally {
                try {
                    // The retriever is always released, even after a failure, and any error from
                    // the release is ignored.
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        });
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        // Reports true when no task was ever started, for example for a non-video row.
        return task == null || task.cancel(mayInterruptIfRunning);
    }
}
