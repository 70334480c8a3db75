package com.alvolor.helpchatter;

import android.Manifest;

/** What the support kit asks permission for, with the Android permissions behind it. */
public enum PermissionType {
    SAVE_PHOTO(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    public final String[] permissions;

    PermissionType(String... permissions) { this.permissions = permissions; }
}
