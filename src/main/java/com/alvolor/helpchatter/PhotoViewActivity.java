/*
 * Shows one chat image full screen with pinch and double-tap zoom, and lets the user save it to
 * the device gallery. loadPhoto decodes the data URI of the static currentPhoto into the bitmap
 * field and takes imageType from it. savePhoto reuses both, so it only runs after a successful
 * load. A single tap flips controlsVisible to show or hide the close and save buttons, and the
 * save button is also gated by Helpchatter.canSavePhoto. Below Android 10 saving first obtains
 * storage permission and writes a file into DCIM, while newer versions insert the image into
 * MediaStore.
 */
package com.alvolor.helpchatter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoViewActivity extends AppCompatActivity {
    /**
     * Static handoff of the message to display. It must be set before this activity is created,
     * because loadPhoto reads it only once, from onCreate. A null value leaves the view empty and
     * makes savePhoto do nothing. onCloseClick clears it.
     */
    public static ChatMessage currentPhoto = null;

    public ImageButton closeButton;
    public ImageButton saveButton;
    /**
     * Image subtype taken from the data URI, such as png or jpg. It stays empty when nothing was
     * loaded, which blocks savePhoto.
     */
    public String imageType = "";
    /**
     * Decoded image, owned by this activity and recycled in onDestroy. It is null when no photo
     * was set or decoding failed.
     */
    public Bitmap bitmap;
    /**
     * Starts false, so both buttons begin hidden until the first single tap.
     */
    public boolean controlsVisible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        LocalizationManager.getInstance().applyDayNightMode(this);
        super.onCreate(savedInstanceState);

        // Called here before the layout is set, and again from toggleControls, because the system
        // can show the bars again after the user interacts.
        hideSystemUi();

        setContentView(LayoutIds.photoViewActivity);

        // Both buttons are bound before loadPhoto because the single-tap listener it installs
        // calls toggleControls, which touches both of them.
        setupCloseButton();
        setupSaveButton();

        loadPhoto();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a stop caused by leaving the screen calls HelpchatterActivity.resumeCurrent. A stop
        // caused by finishing or by a configuration change such as rotation does nothing here.
        if (isFinishing() || isChangingConfigurations()) {
            // Do nothing
        } else {
            HelpchatterActivity.resumeCurrent();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (bitmap != null) {
            // Frees the bitmap's pixel memory. The PhotoView must not draw it afterwards, which
            // holds because the activity is being torn down.
            bitmap.recycle();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 30 is the request code onSaveClick passes to PermissionHelper.requestPermission.
        if (requestCode == 30 && resultCode == RESULT_OK) {
            savePhoto();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A result for PermissionHelper.REQUEST_CODE resumes the save that onSaveClick deferred.
        if (requestCode == PermissionHelper.REQUEST_CODE) {
            savePhoto();
        }
    }

    private void onCloseClick(View v) {
        // Clearing the static handoff keeps the message from lingering after the viewer closes.
        currentPhoto = null;

        finish();
    }

    private void onSaveClick(View view) {
        // Below Android 10 the photo is written straight into the public DCIM folder, which needs
        // the storage permission. From Android 10 on, savePhoto goes through MediaStore and no
        // permission is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            PermissionType permission = PermissionType.SAVE_PHOTO;
            if(!PermissionHelper.hasPermission(Helpchatter.getContext(), permission)) {
                // The save is abandoned here and restarted by onActivityResult or
                // onRequestPermissionsResult once the request returns.
                PermissionHelper.requestPermission(this, permission, 30);
                return;
            }
        }

        savePhoto();
    }

    public final void savePhoto() {
        // All three must hold, so an unset message, a failed decode or an empty type silently does
        // nothing.
        if (currentPhoto != null && bitmap != null && !imageType.isEmpty()) {

            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                PermissionHelper.handleStorageUnavailable();
                return;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                FileOutputStream out=null;
                // The path ends with a separator so the file name can be appended later. For
                // message id 42 and type png this gives the DCIM folder followed by 42.png.
                String path  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separatorChar;

                File file = new File(path);

                if (!file.exists()) {
                    // mkdir creates only the last level of the path, so a missing parent folder
                    // also ends here with the failure toast.
                    if (!file.mkdir()) {
                        Helpchatter.getInstance().logError("PhotoViewActivity.onClickSaveButton: Error! Can't create directory: " + path);

                        Toast.makeText(this, StringIds.savePhotoFailed, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                path += currentPhoto.getId() + "." + imageType;

                try {
                    out = new FileOutputStream (path);

                    // Only jpg and jpeg produce JPEG data. Every other type, gif or webp for
                    // example, is written as PNG data while the file name keeps imageType as its
                    // extension.
                    if (imageType.equals("jpg") || imageType.equals("jpeg")) {
                        // Quality 100 keeps the highest JPEG quality. The PNG format ignores the
                        // quality value.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }

                    out.close();

                    // Registers the new file with the media scanner so that gallery apps can list
                    // it.
                    scanMediaFile(path);

                    Toast.makeText(this, StringIds.savePhotoSuccess, Toast.LENGTH_LONG).show();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    Toast.makeText(this, StringIds.savePhotoFailed, Toast.LENGTH_LONG).show();
                }
            } else {
                String filename = String.valueOf(currentPhoto.getId());
                ContentResolver resolver = getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                // The MIME type is built from the URI subtype, giving image/png or image/jpg.
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/" + imageType);
                // Places the entry under DCIM, the same folder the older branch writes to.
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);

                // insert returns null when the provider does not create the row. In that case
                // MediaStore.Images.Media.insertImage is tried instead and stores the bitmap
                // itself.
                Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                if (imageUri == null) {
                    String strUrl = MediaStore.Images.Media.insertImage(resolver, bitmap, filename, "Helpchatter Image");

                    if (strUrl == null || strUrl.isEmpty()) {
                        Toast.makeText(this, StringIds.savePhotoFailed, Toast.LENGTH_LONG).show();
                    } else {
                        scanMediaFile(filename);
                        Toast.makeText(this, StringIds.savePhotoSuccess, Toast.LENGTH_LONG).show();
                    }
                } else {
                    try {
                        FileOutputStream out = (FileOutputStream) resolver.openOutputStream(imageUri);

                        if (out != null) {
                            if (imageType.equals("jpg") || imageType.equals("jpeg")) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            } else {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            }

                            out.close();
                        }

                        scanMediaFile(filename);

                        Toast.makeText(this, StringIds.savePhotoSuccess, Toast.LENGTH_LONG).show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(this, StringIds.savePhotoFailed, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    public final void scanMediaFile(String path) {
        // Requests a scan with no MIME types and no completion callback, so the result is never
        // checked.
        MediaScannerConnection.scanFile(this, new String[]{path}, null, null);
    }

    public final void toggleControls()
    {
        controlsVisible = !controlsVisible;

        // The save button needs both the canSavePhoto setting and visible controls, which matches
        // setupSaveButton.
        closeButton.setVisibility(controlsVisible ? View.VISIBLE: View.GONE);
        saveButton.setVisibility((Helpchatter.getInstance().canSavePhoto() && controlsVisible) ? View.VISIBLE: View.GONE);

        hideSystemUi();
    }

    public final void setupCloseButton() {
        closeButton = findViewById(ViewIds.closeButton);
        closeButton.setOnClickListener(this::onCloseClick);
        closeButton.setVisibility(controlsVisible ? View.VISIBLE: View.GONE);
    }

    public final void hideSystemUi() {
        View decorView = getWindow().getDecorView();

        if (decorView != null) {
            // Hides the status bar and lets the content lay out beneath it. The navigation bar is
            // left as it is.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;

            decorView.setSystemUiVisibility(uiOptions);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    public final void loadPhoto() {

        if (currentPhoto != null) {
            final PhotoView photoView = findViewById(ViewIds.photoView);
            // The allowed zoom range is 0.1 to 6. A double tap goes to medium scale first and then
            // to this maximum.
            photoView.setMaximumScale(6);
            photoView.setMinimumScale(0.1f);

            String link = currentPhoto.getImageData();
            // Expects a data URI such as data:image/png;base64,AAAA. Splitting on colon, slash or
            // semicolon gives data, image, png and base64,AAAA, so index 2 is the subtype png.
            String[] parts = link.split(":|/|;");
            imageType = parts[2];

            // Everything after the first comma is the Base64 payload. With no comma, indexOf
            // returns -1 and the whole string is decoded.
            int commaIndex = link.indexOf(",");
            String imagePartStr = link.substring(commaIndex + 1);

            byte[] imageBytes = Base64.decode(imagePartStr, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

            // decodeByteArray returns null for bytes that are not an image. The view then stays
            // empty and savePhoto refuses to run.
            if (bitmap != null) {
                photoView.setImageBitmap(bitmap);
            }

            photoView.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    try
                    {
                        float scale = photoView.getScale();
                        float x = e.getX();
                        float y = e.getY();

                        // Below medium zoom a double tap animates to medium scale, otherwise to
                        // maximum scale, both centred on the tap point. At maximum scale it
                        // therefore stays at maximum.
                        if (scale < photoView.getMediumScale()) {
                            photoView.setScale(photoView.getMediumScale(), x, y, true);
                        } else {
                            photoView.setScale(photoView.getMaximumScale(), x, y, true);
                        }
                    }
                    catch (ArrayIndexOutOfBoundsException exception)
                    {
                        // Ignored; the zoom stays as it is.
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    // Returning false leaves the down, move and up events within the double tap to
                    // default handling.
                    return false;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    toggleControls();
                    return true;
                }
            });
        }
    }

    public final void setupSaveButton() {
        saveButton = findViewById(ViewIds.saveButton);
        // When saving is disabled the button gets no click listener and stays hidden, and
        // toggleControls keeps it hidden too.
        if(Helpchatter.getInstance().canSavePhoto()) {
            saveButton.setOnClickListener(this::onSaveClick);
            saveButton.setVisibility(controlsVisible ? View.VISIBLE: View.GONE);
        } else {
            saveButton.setVisibility(View.GONE);
        }
    }
}
