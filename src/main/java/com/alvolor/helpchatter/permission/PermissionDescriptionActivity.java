/*
 * Shows an explanation screen for one permission type, then asks the system for that permission
 * when the user taps the settings button. The type comes from a static field that must be set
 * before the activity starts, because each setup step calls requireNonNull on it. onCreate applies
 * the day/night mode, inflates the layout, fills the header icons, title and description for that
 * type, and then wires both buttons. A grant returns RESULT_OK with the type as an extra and
 * closes the screen. Each refusal shows a toast and is counted.
 */
package com.alvolor.helpchatter.permission;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.alvolor.helpchatter.DrawableIds;
import com.alvolor.helpchatter.LayoutIds;
import com.alvolor.helpchatter.LocalizationManager;
import com.alvolor.helpchatter.PermissionHelper;
import com.alvolor.helpchatter.PermissionType;
import com.alvolor.helpchatter.StringIds;
import com.alvolor.helpchatter.ViewIds;

import java.util.Objects;

public class PermissionDescriptionActivity extends AppCompatActivity {
    /**
     * Static, so every instance shares it and it outlives any one screen. A null value makes each
     * setup method throw NullPointerException during onCreate.
     */
    public static PermissionType permissionType;
    /**
     * Held per instance, so a recreated activity starts counting again from 0.
     */
    public int denialCount = 0;

    private void onSettingsClick(View view) {
        PermissionHelper.requestPermission(this, permissionType);
    }

    private void onCancelClick(View view) {
        // Cancel goes through the normal back handling, so it does not call setResult.
        onBackPressed();
    }

    public final void setHeaderIcons() {
        ImageView headerIcon = findViewById(ViewIds.headerIcon);
        ImageView headerSecondaryIcon = findViewById(ViewIds.headerSecondaryIcon);
        Objects.requireNonNull(permissionType);
        // Only SAVE_PHOTO sets icons. Other types keep whatever the layout declares.
        switch (permissionType) {
            case SAVE_PHOTO:
                headerIcon.setImageDrawable(ContextCompat.getDrawable(this, DrawableIds.savePhotoHeaderIcon));
                headerSecondaryIcon.setImageDrawable(ContextCompat.getDrawable(this, DrawableIds.savePhotoHeaderSecondaryIcon));
                break;
            default:
                break;
        }
    }

    public final void bindClickListeners() {
        Button cancelButton = this.findViewById(ViewIds.cancelButton);
        cancelButton.setOnClickListener(view -> onCancelClick(view));

        Button settingsButton = this.findViewById(ViewIds.settingsButton);
        settingsButton.setOnClickListener(view -> onSettingsClick(view));
    }

    public final void setDescription() {
        ImageView descriptionIcon = findViewById(ViewIds.descriptionIcon);
        ImageView secondaryDescriptionIcon = findViewById(ViewIds.secondaryDescriptionIcon);
        TextView descriptionText = findViewById(ViewIds.descriptionText);
        TextView secondaryDescriptionText = findViewById(ViewIds.secondaryDescriptionText);
        Objects.requireNonNull(permissionType);
        switch (permissionType) {
            case SAVE_PHOTO:
                descriptionText.setText(LocalizationManager.getInstance().getString(StringIds.savePhotoDescription));
                descriptionIcon.setImageDrawable(ContextCompat.getDrawable(this, DrawableIds.savePhotoDescriptionIcon));
                // SAVE_PHOTO has a single description line, so the second text and icon are hidden
                // instead of left blank.
                secondaryDescriptionText.setVisibility(View.GONE);
                secondaryDescriptionIcon.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    public final void setTitleText() {
        TextView textView = findViewById(ViewIds.titleText);
        Objects.requireNonNull(permissionType);
        switch (permissionType) {
            case SAVE_PHOTO:
                textView.setText(LocalizationManager.getInstance().getString(StringIds.savePhotoTitle));
                break;
            default:
                // Types without a title get an empty title rather than the layout's placeholder
                // text.
                textView.setText("");
                break;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {

        // Runs ahead of super.onCreate and setContentView, so the layout is inflated under the
        // chosen mode.
        LocalizationManager.getInstance().applyDayNightMode(this);
        super.onCreate(bundle);
        this.setContentView(LayoutIds.activityPermissionDescription);
        // The setters look up views with findViewById, so they only work after setContentView.
        this.setHeaderIcons();
        this.setTitleText();
        this.setDescription();
        this.bindClickListeners();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results with other request codes are left to the super call.
        if (requestCode == PermissionHelper.REQUEST_CODE) {
            Intent result = new Intent();
            // An empty grantResults array, as delivered for an interrupted request, counts as a
            // refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                result.putExtra("PermissionType", permissionType);
                setResult(RESULT_OK, result);
                finish();
            } else {
                // Alternate between the two denial messages
                Toast.makeText(this, denialCount % 2 == 0 ? StringIds.permissionDeniedMessage : StringIds.permissionDeniedAgainMessage, Toast.LENGTH_SHORT).show();
                // The toast picks its message by parity: count 0 gives the first message, 1 the
                // second, and 2 the first again. The pre-increment makes onPermissionDenied run
                // only on the second refusal. A third refusal makes the count 3 and does not call
                // it again.
                if (++denialCount == 2) {
                    PermissionHelper.onPermissionDenied(permissionType);
                }
            }
        }
    }
}
