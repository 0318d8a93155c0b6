package com.brivitra.patientengagement.core.utilities.file;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.permissions.PermissionGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The ways a user can pick a file to upload. The value is also the request code of the permission request
 * and of the activity started for the type.
 */
public enum FileChooserType {
    ImageTaker(7101, R.string.wp_file_chooser_take_photo, PermissionGroup.CAMERA, true),
    ImageChooser(7102, R.string.wp_file_chooser_choose_photo, PermissionGroup.STORAGE, false),
    VideoTaker(7103, R.string.wp_file_chooser_take_video, PermissionGroup.CAMERA, true),
    VideoChooser(7104, R.string.wp_file_chooser_choose_video, PermissionGroup.STORAGE, false),
    FileChooser(7105, R.string.wp_file_chooser_choose_file, PermissionGroup.STORAGE, false);

    private final int value;
    @StringRes
    private final int buttonText;
    private final PermissionGroup permissionGroup;
    private final boolean needsCamera;

    FileChooserType(int value, @StringRes int buttonText, PermissionGroup permissionGroup, boolean needsCamera) {
        this.value = value;
        this.buttonText = buttonText;
        this.permissionGroup = permissionGroup;
        this.needsCamera = needsCamera;
    }

    @Nullable
    public static FileChooserType fromValue(int value) {
        for (FileChooserType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }

    public int getValue() {
        return value;
    }

    @StringRes
    public int getButtonText() {
        return buttonText;
    }

    @StringRes
    public int getPermissionErrorTitle() {
        return needsCamera ? R.string.wp_file_chooser_camera_permission_title : R.string.wp_file_chooser_storage_permission_title;
    }

    @StringRes
    public int getPermissionErrorMessage() {
        return needsCamera ? R.string.wp_file_chooser_camera_permission_message : R.string.wp_file_chooser_storage_permission_message;
    }

    public boolean hasNecessaryHardware(Context context) {
        return !needsCamera || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * The permissions of this type that the user has not granted yet.
     */
    public String[] getMissingPermissions(Context context) {
        List<String> missing = new ArrayList<>();
        if (context != null) {
            for (String permission : permissionGroup.getPermissions()) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        return missing.toArray(new String[0]);
    }
}
