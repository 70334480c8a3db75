/*
 * Binds a chat message's picture to an ImageView. A picture already held as a data URI is decoded
 * at once. Otherwise a placeholder is shown, the URL is downloaded on one background thread,
 * stored back into the message as a data URI and saved through ChatManager, and then shown if the
 * view still belongs to that message.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a photo message's picture. A photo the device does not hold yet (a server photo, known by
 * its URL) is downloaded once in the background and kept in the message as a data URI, the form
 * the photo viewer reads.
 */
public class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();
    /**
     * One worker thread, so downloads run one after another.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    public static ImageLoader getInstance() { return INSTANCE; }

    /** sampleSize is BitmapFactory's inSampleSize (1 = full size). */
    public void display(Context context, ChatMessage message, ImageView view, int sampleSize) {
        view.setTag(message);
        if (!message.getImageData().isEmpty()) {
            show(view, message.getImageData(), sampleSize);
            return;
        }
        view.setImageResource(android.R.drawable.ic_menu_gallery);
        // With neither data nor a URL, the placeholder stays.
        if (message.imageUrl.isEmpty()) return;
        pool.execute(() -> {
            try (InputStream in = new URL(message.imageUrl).openStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // Copies the stream in 8 KB pieces until read reports end of stream.
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                // A message without a media type is labelled image/png.
                String type = message.mediaType.isEmpty() ? "image/png" : message.mediaType;
                message.imageData = "data:" + type + ";base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                // Saving the data URI means later displays of this message skip the download.
                ChatManager.getInstance().saveMessage(message);
                view.post(() -> {
                    // The comparison is by identity. If the row was rebound to another message
                    // meanwhile, the picture is only stored, not shown.
                    if (view.getTag() == message) show(view, message.imageData, sampleSize);
                });
            } catch (Exception e) {
                Helpchatter.getInstance().logError("ImageLoader.display: error=" + e);
            }
        });
    }

    private static void show(ImageView view, String dataUri, int sampleSize) {
        // Decodes only the part after the first comma. Example: "data:image/png;base64,AAAA" gives
        // "AAAA". Without a comma, indexOf returns -1, so the whole string is decoded.
        byte[] bytes = Base64.decode(dataUri.substring(dataUri.indexOf(',') + 1), Base64.DEFAULT);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        // Bytes that do not decode leave whatever image the view already had.
        if (bitmap != null) view.setImageBitmap(bitmap);
    }
}
