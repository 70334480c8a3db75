package com.alvolor.helpchatter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

/**
 * A picked image or video (or a screenshot) on its way to the chat server: its type and size are
 * read and checked, its bytes copied to a temporary file, then read back one chunk at a time.
 * progress is the fraction sent so far; progressState is 1 for the first chunk, 2 for the ones in
 * between and 3 for the last (after which the server processes the upload).
 */
public class AttachmentHelper {
    private static final long MAX_IMAGE_SIZE = 10L * 1024 * 1024, MAX_VIDEO_SIZE = 50L * 1024 * 1024;
    private static final List<String> IMAGE_TYPES = Arrays.asList("png", "jpg", "jpeg", "gif", "webp", "bmp");
    private static final List<String> VIDEO_TYPES = Arrays.asList("mp4", "3gp", "webm", "mkv", "mov", "quicktime");

    public final boolean video;
    /** MIME type, e.g. "image/jpeg" or "video/mp4". */
    public String mediaType = "";
    public long totalSize;
    /** Heap the send will need (the bytes plus their Base64 copy), checked before it starts. */
    public long memoryNeeded;
    public float progress;
    public int progressState;
    public File file;
    private int chunkSize = 32 * 1024;
    private long sent;

    private AttachmentHelper(boolean video) { this.video = video; }

    public static AttachmentHelper forImage() { return new AttachmentHelper(false); }

    public static AttachmentHelper forVideo() { return new AttachmentHelper(true); }

    /** A PNG of a screenshot. */
    public static AttachmentHelper fromScreenshot(Bitmap screenshot) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        return fromBytes("image/png", out.toByteArray());
    }

    /** The photo a kept message holds ("data:image/<type>;base64,..."), for a resend. */
    public static AttachmentHelper fromMessage(ChatMessage message) {
        String data = message.getImageData();
        if (data == null || !data.startsWith("data:image/")) return null;
        String type = data.substring(5, Math.max(5, data.indexOf(';')));
        return fromBytes(type, Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT));
    }

    private static AttachmentHelper fromBytes(String type, byte[] bytes) {
        AttachmentHelper helper = forImage();
        helper.mediaType = type;
        try {
            helper.file = tempFile(type);
            try (OutputStream out = new FileOutputStream(helper.file)) {
                out.write(bytes);
            }
        } catch (IOException e) {
            Helpchatter.getInstance().logError("AttachmentHelper.fromBytes: error=" + e);
            return null;
        }
        helper.totalSize = bytes.length;
        return helper;
    }

    private static File tempFile(String type) throws IOException {
        return File.createTempFile("hc_upload_", "." + type.substring(type.indexOf('/') + 1), Helpchatter.getContext().getCacheDir());
    }

    /** Reads the type and size of the picked content. False when either is unknown. */
    public boolean readInfo(Uri uri, ContentResolver resolver) {
        String name = uri.getLastPathSegment();
        totalSize = -1;
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int sizeColumn = c.getColumnIndex(OpenableColumns.SIZE), nameColumn = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (sizeColumn >= 0 && !c.isNull(sizeColumn)) totalSize = c.getLong(sizeColumn);
                if (nameColumn >= 0 && c.getString(nameColumn) != null) name = c.getString(nameColumn);
            }
        } catch (Exception e) {
            Helpchatter.getInstance().debugLog("AttachmentHelper.readInfo: query error=" + e);
        }
        if (totalSize < 0 && "file".equals(uri.getScheme()) && uri.getPath() != null) {
            totalSize = new File(uri.getPath()).length();
        }
        String mime = resolver.getType(uri);
        if (mime != null && mime.contains("/")) {
            mediaType = mime.toLowerCase();
        } else if (name != null && name.contains(".")) {
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            mediaType = (video ? "video/" : "image/") + ("jpg".equals(ext) ? "jpeg" : ext);
        }
        memoryNeeded = totalSize * 7 / 3;
        return totalSize > 0 && !mediaType.isEmpty();
    }

    /** Checks kind and size; says why with a toast when the file can't be sent. */
    public boolean validate(Context context) {
        boolean ok = mediaType.startsWith(video ? "video/" : "image/")
                && (video ? VIDEO_TYPES : IMAGE_TYPES).contains(mediaType.substring(6))
                && totalSize <= (video ? MAX_VIDEO_SIZE : MAX_IMAGE_SIZE);
        if (!ok) Toast.makeText(context, StringIds.pickerError, Toast.LENGTH_SHORT).show();
        return ok;
    }

    public boolean prepareImage(Uri uri, ContentResolver resolver) { return copy(uri, resolver); }

    public boolean prepareVideo(Uri uri, ContentResolver resolver) { return copy(uri, resolver); }

    /** Copies the picked content into a temporary file, the one the chunks are read from. */
    private boolean copy(Uri uri, ContentResolver resolver) {
        try (InputStream in = resolver.openInputStream(uri)) {
            file = tempFile(mediaType);
            long total = 0;
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; total += n) out.write(buf, 0, n);
            }
            totalSize = total;
            sent = 0;
            return total > 0;
        } catch (Exception e) {
            Helpchatter.getInstance().logError("AttachmentHelper.prepare: error=" + e);
            deleteTempFile();
            return false;
        }
    }

    /** Set at the start of each send (or resend), which starts again from the first byte. */
    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
        sent = 0;
    }

    /** The next chunk (the whole file when it is smaller than a chunk), or null when all is sent. */
    public byte[] readNextChunk() throws IOException {
        if (file == null || sent >= totalSize) return null;
        byte[] chunk = new byte[(int) Math.min(chunkSize, totalSize - sent)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(sent);
            in.readFully(chunk);
        }
        progressState = sent == 0 ? 1 : 2;
        sent += chunk.length;
        if (sent >= totalSize) progressState = 3;
        progress = (float) sent / totalSize;
        return chunk;
    }

    /** The image as a data URI, the form photo messages keep ("data:image/png;base64,..."). */
    public String toDataUri() {
        try {
            byte[] bytes = new byte[(int) totalSize];
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.readFully(bytes);
            }
            return "data:" + mediaType + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            Helpchatter.getInstance().logError("AttachmentHelper.toDataUri: error=" + e);
            return "";
        }
    }

    public void deleteTempFile() {
        if (file != null && file.delete()) file = null;
    }
}
