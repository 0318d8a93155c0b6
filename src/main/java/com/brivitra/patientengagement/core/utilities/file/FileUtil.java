package com.brivitra.patientengagement.core.utilities.file;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.permissions.PermissionUtil;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Utility class that handles picking and saving files
 */
public class FileUtil {
    //region File Types

    /**
     * An interface which should be used on any fragment or activity which will obtain a file type from
     * the user using the FileChooser system.
     */
    public interface FileChooserTypeSelectionListener {
        /**
         * Handle a file type being chosen by the user.
         *
         * @param type The type that the user selected.
         */
        void onUserChoseType(@NonNull FileChooserType type);

        /**
         * Handle when the user decides not to choose a file type.
         */
        void onUserCanceledTypeSelection();
    }

    /**
     * Represents a folder on the device that we can save pictures locally.  For all paths,
     * it is required to not modify anything outside of the application's assigned folder.
     */
    public enum FileType {
        /**
         * A permanent location for files stored primarily for external use.
         *
         * This path will delete when the application is uninstalled, or if the subfolder
         * is forcibly cleared by the user.
         */
        MYCHART_EXTERNAL_PERMANENT {
            @Override
            public File getPath(@NonNull Context context) {
                return new File(context.getExternalFilesDir(null), "mychartperm");
            }
        },
        /**
         * A general temporary file - one which will not be saved to permanent storage, but is
         * too large to fit in memory.  This is a folder in the application's external files
         * areas: it will delete when the application is uninstalled, or the subfolder is
         * manually cleared.
         */
        MYCHART_EXTERNAL_TEMPORARY {
            @Override
            public File getPath(@NonNull Context context) {
                return new File(context.getExternalFilesDir(null), "mycharttemp");
            }
        },
        /**
         * A permanent location for files stored primarily for internal use.
         *
         * This path will delete when the application is uninstalled, or if the application
         * is forcibly cleared by the user.
         */
        MYCHART_INTERNAL_PERMANENT {
            @Override
            public File getPath(@NonNull Context context) {
                return context.getFilesDir();
            }
        },
        /**
         * A temporary image for in-memory use, but which will not be saved elsewhere.
         *
         * This path will delete automatically, but only if the user manually clears the
         * application's cache, or uninstalls the application.
         */
        MYCHART_INTERNAL_CACHE {
            @Override
            public File getPath(@NonNull Context context) {
                return context.getCacheDir();
            }
        };

        /**
         * abstract method to get the appropriate file location on the device.
         *
         * @param context Context used to get the folder, either the base Context
         *                or one from within an {@link Activity}.
         * @return Directory to save the file in.
         */
        public abstract File getPath(@NonNull Context context);
    }
    //endregion

    /**
     * File extensions for images that we might want to support for selection.
     */
    private static Set<String> imageExtensions = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "bmp", "tif", "tiff"));

    /**
     * File extensions for videos that we might want to support for selection.
     */
    private static Set<String> videoExtensions = new HashSet<>(Arrays.asList("mov", "mp4", "3gp", "3gpp"));

    /**
     * File extensions supported for a general file upload.
     */
    private static Set<String> documentExtensions = new HashSet<>(Arrays.asList("doc", "docx", "pdf"));

    /**
     * Stores a flag indicating whether the orphaned files folder has been cleared.
     */
    private static String orphanedFilesClearedKey = "HAS_CLEARED_ORPHANED_FILES";

    //region Legacy File Clearing

    /**
     * Delete a folder's contents recursively.
     *
     * @param fileOrDirectory The root of the tree to delete.
     * @param shouldDelete    Whether this folder should also be deleted.  If false, the folder and
     *                        its contents will be cleared, but the folder itself will not be deleted.
     */
    private static void deleteRecursively(@Nullable File fileOrDirectory, boolean shouldDelete) {
        if (fileOrDirectory == null) {
            return;
        }
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            // listFiles can return null, for example on an I/O error; then the children are
            // skipped, and deleting the folder itself then fails.
            if (files != null) {
                for (File child : files) {
                    FileUtil.deleteRecursively(child, true);
                }
            }
        }
        if (shouldDelete) {
            fileOrDirectory.delete();
        }
    }

    /**
     * Clear all contents of the passed folder without deleting it.
     *
     * @param directory The folder inside of which all contents will be deleted.
     */
    private static void clearDirectoryContents(@Nullable File directory) {
        FileUtil.deleteRecursively(directory, false);
    }
    //endregion

    //region Main Activity Cleanup

    /**
     * Clear all files from the legacy image directory.  Since this folder only needs to be deleted once,
     * this function stores a flag so that it is not deleted again.
     *
     * @param context The context to use to get the file locations and shared preferences.
     */
    public static void clearOrphanedFiles(@NonNull Context context) {
        SharedPreferences preferences = context.getSharedPreferences("_sys", Activity.MODE_PRIVATE);
        // Only clean up the files if we haven't see the key.
        if (!preferences.getBoolean(orphanedFilesClearedKey, false)) {
            // getDir creates the folder if it is missing, so the delete can run even when nothing
            // was ever stored there.
            File imageDir = context.getDir("imageDir", Context.MODE_PRIVATE);
            deleteRecursively(imageDir, true);
            imageDir.delete();
            SharedPreferences.Editor prefEditor = preferences.edit();
            // The flag is written after the delete whether or not the delete worked, so the
            // clearing is tried only once per install.
            prefEditor.putBoolean(orphanedFilesClearedKey, true);
            prefEditor.apply();
        }
    }

    /**
     * Empty any temporary MyChart folders.  Note that we do not clear permanent files, as future requests may still use them.
     *
     * @param context The context to use to get the file locations.
     */
    public static void clearTemporaryFiles(@NonNull Context context) {
        FileUtil.clearDirectoryContents(FileUtil.getOrCreateDir(context, FileType.MYCHART_EXTERNAL_TEMPORARY));
        FileUtil.clearDirectoryContents(FileUtil.getOrCreateDir(context, FileType.MYCHART_INTERNAL_CACHE));
    }
    //endregion

    //region File Type System
    //region MIME Types

    /**
     * Determine if this set of mimetypes contains a microsoft document, or a PDF.
     *
     * @param types All of the mimetypes to check.
     * @return Whether one of the supported document mimetypes has been found.
     */
    private static boolean hasDocumentExtension(String[] types) {
        for (String type : types) {
            // Dots are removed before splitting, so ".pdf, .DOC" becomes "pdf" and "doc", which
            // are lowercased and trimmed before the lookup.
            String[] rawExtensions = type.replaceAll("\\.", "").split(",");
            for (String rawExtension : rawExtensions) {

                String currExtension = rawExtension.toLowerCase().trim();
                if (FileUtil.documentExtensions.contains(currExtension)) {
                    return true;
                }
            }
        }
        return false;
    }
    //endregion

    //region File Chooser Types

    /**
     * Handle the result of a permission request when opening a dialog containing a single fragment setup.
     * <ul>
     * <li>If the user granted permission, choose type exactly as if the button had been pressed.</li>
     * <li>If the user denied permission without asking to not be asked AGAIN, provide a generic cancellation notice.</li>
     * <li>If the user denied permission and asked to not be asked AGAIN, allow the user to open settings to change their permission.</li>
     * </ul>
     *
     * @param requestCode  Result code passed in at the request.
     * @param permissions  Permissions that were requested.
     * @param grantResults Results of the permission request.  These should line up with the permissions array.
     * @param fragment     The fragment that contained the dialog.
     * @param userContext  The context containing the organization of the current user or session.
     * @param <T>          A {@link Fragment} which implements the type chooser listener.
     */
    public static <T extends Fragment & FileUtil.FileChooserTypeSelectionListener> void handleFragmentPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults, @NonNull T fragment, @NonNull UserContext userContext) {
        // The request code is the type's value from requestTypePermissionsForFragment; a code that
        // maps to no type belongs to another request and is ignored with no callback.
        FileChooserType sourceType = FileChooserType.fromValue(requestCode);
        if (sourceType == null) {
            return;
        }

        if (grantResults.length > 0) {
            boolean userGrantedPermission = true;
            boolean userDeniedNotAskAgain = false;

            // Any single denial fails the whole type. One denied permission with no rationale to
            // show is enough to send the user to settings.
            for (int i = 0; i < grantResults.length; i++) {
                int result = grantResults[i];
                if (result != PackageManager.PERMISSION_GRANTED) {
                    userGrantedPermission = false;
                    // A false rationale after a denial is taken to mean the user chose "don't ask
                    // again", so the system prompt would not appear again.
                    if (!fragment.shouldShowRequestPermissionRationale(permissions[i])) {
                        userDeniedNotAskAgain = true;
                    }
                }
            }

            // If the user accepted the permission, we want to go on with the chosen type's flow.
            if (userGrantedPermission) {
                fragment.onUserChoseType(sourceType);
            }

            // If the user denied the permission and asked not to be asked again, have them open settings to change the permission.
            else if (userDeniedNotAskAgain) {
                Context fragmentContext = fragment.getContext();
                FragmentManager fragmentManager = fragment.getFragmentManager();
                // If the fragment has been detached, the settings prompt is skipped, but the
                // cancel below is still sent.
                if (fragmentContext != null && fragmentManager != null) {
                    DialogFragment permissionAlert = createPermissionRationaleDialog(fragmentContext, userContext, sourceType);
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(permissionAlert, null);
                    fragmentTransaction.commitAllowingStateLoss();
                }

                // The listener is told the selection was canceled even while the settings prompt
                // is shown; nothing resumes the flow after the user returns from settings.
                fragment.onUserCanceledTypeSelection();
            }

            // Otherwise we cancel the type selection, but allow the user to try again.
            else {
                fragment.onUserCanceledTypeSelection();
            }
        }

        // If the user has neither accepted nor denied, we cancel the type selection, but allow the user to try again.
        else {
            fragment.onUserCanceledTypeSelection();
        }
    }

    /**
     * @return A dialog that explains why permission should be granted.  When the user confirms this dialog, the user will be shown the app's settings page, from which they can change permissions.
     */
    private static DialogFragment createPermissionRationaleDialog(Context context, UserContext userContext, FileChooserType type) {
        String title = context.getString(type.getPermissionErrorTitle());
        String message = context.getString(type.getPermissionErrorMessage());
        String setPermissions = context.getString(R.string.wp_core_permissions_set_permissions_button);
        String nevermind = context.getString(R.string.wp_core_permissions_nevermind_button);

        AlertUtil.AlertDialogFragment permissionAlert = AlertUtil.newAlertDialogForOrganization(context, userContext, title, message, Boolean.TRUE);
        permissionAlert.setPositiveButton(setPermissions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The click listener captures the context that built the dialog, so that context
                // has to still be usable when the button is pressed.
                FileUtil.openAppSettings(context);
            }
        });
        permissionAlert.setNegativeButton(nevermind, null);

        return permissionAlert;
    }

    /**
     * Handle the result of a permission request when opening a dialog from an activity.
     * <ul>
     * <li>If the user granted permission, choose type exactly as if the button had been pressed.</li>
     * <li>If the user denied permission without asking to not be asked AGAIN, provide a generic cancellation notice.</li>
     * <li>If the user denied permission and asked to not be asked AGAIN, allow the user to open settings to change their permission.</li>
     * </ul>
     *
     * @param requestCode  Result code passed in at the request.
     * @param permissions  Permissions that were requested.
     * @param grantResults Results of the permission request.  These should line up with the permissions array.
     * @param activity     The parent activity for the fragment that contained the dialog.
     * @param userContext  The context containing the organization of the current user or session.
     * @param <T>          A {@link FragmentActivity} which implements the type chooser listener.
     */
    public static <T extends FragmentActivity & FileUtil.FileChooserTypeSelectionListener> void handleActivityPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults, @NonNull T activity, @NonNull UserContext userContext) {
        // This must match the value passed as the request code in requestTypePermissions, or the
        // result is ignored.
        FileChooserType sourceType = FileChooserType.fromValue(requestCode);
        if (sourceType == null) {
            return;
        }

        if (grantResults.length > 0) {
            boolean userGrantedPermission = true;
            boolean userDeniedNotAskAgain = false;

            for (int i = 0; i < grantResults.length; i++) {
                int result = grantResults[i];
                if (result != PackageManager.PERMISSION_GRANTED) {
                    userGrantedPermission = false;
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                        userDeniedNotAskAgain = true;
                    }
                }
            }

            // If the user accepted the permission, we want to go on with the chosen type's flow.
            if (userGrantedPermission) {
                activity.onUserChoseType(sourceType);
            }

            // If the user denied the permission and asked not to be asked again, have them open settings to change the permission.
            else if (userDeniedNotAskAgain) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                DialogFragment permissionAlert = createPermissionRationaleDialog(activity, userContext, sourceType);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(permissionAlert, null);
                fragmentTransaction.commitAllowingStateLoss();

                activity.onUserCanceledTypeSelection();
            }

            // Otherwise we cancel the type selection, but allow the user to try again.
            else {
                activity.onUserCanceledTypeSelection();
            }
        }

        // If the user has neither accepted nor denied, we cancel the type selection, but allow the user to try again.
        else {
            activity.onUserCanceledTypeSelection();
        }
    }

    /**
     * Open the android app details settings page (for permissions) for this activity.
     */
    @VisibleForTesting()
    static void openAppSettings(@NonNull Context context) {
        startAppSettings(context);
    }

    /**
     * Create a new activity which lets the user change this applications settings.
     *
     * @param callerActivity The activity that requested to open the settings.
     */
    private static void startAppSettings(@NonNull Context callerActivity) {
        Intent settingsIntent = new Intent();
        settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settingsIntent.setData(Uri.fromParts("package", callerActivity.getPackageName(), null));
        callerActivity.startActivity(settingsIntent);
    }

    /**
     * If the user selected a type and that type has all of its required permissions, tell the listener that the user selected the type.
     * If it does not have all permissions, request the missing permissions, and continue the flow when the user responds.
     *
     * @param activity       The activity which handles this picker.
     * @param selectedFileChooserType The file chooser type which the user selected.
     * @param <T>            A {@link FragmentActivity} which implements the type chooser listener.
     */
    @VisibleForTesting
    static <T extends FragmentActivity & FileUtil.FileChooserTypeSelectionListener> void requestTypePermissions(@NonNull T activity, @NonNull FileChooserType selectedFileChooserType) {
        String[] permissions = selectedFileChooserType.getMissingPermissions(activity);

        // When nothing is missing, the flow goes straight on with no permission round trip, just
        // as a grant would.
        if (permissions.length == 0) {
            activity.onUserChoseType(selectedFileChooserType);
        } else {
            // The type's value is used as the request code so handleActivityPermissionResult can
            // recover which type started the request.
            PermissionUtil.Companion.requestPermissionForActivity(activity,
                    permissions,
                    selectedFileChooserType.getValue());
        }
    }

    /**
     * If the user selected a type and that type has all of its required permissions, tell the listener that the user selected the type.
     * If it does not have all permissions, request the missing permissions, and continue the flow when the user responds.
     *
     * @param fragment       The fragment which handles this picker.
     * @param selectedFileChooserType The file chooser type which the user selected.
     * @param <T>            A {@link Fragment} which implements the type chooser listener.
     */
    @VisibleForTesting
    static <T extends Fragment & FileUtil.FileChooserTypeSelectionListener> void requestTypePermissionsForFragment(@NonNull T fragment, @NonNull FileChooserType selectedFileChooserType) {
        // The fragment's context may be null when it is detached; this path assumes the caller
        // still holds an attached fragment.
        String[] permissions = selectedFileChooserType.getMissingPermissions(fragment.getContext());

        if (permissions.length == 0) {
            fragment.onUserChoseType(selectedFileChooserType);
        } else {
            PermissionUtil.Companion.requestPermissionForFragment(fragment,
                    permissions,
                    selectedFileChooserType.getValue());
        }
    }
    //endregion

    //region Type Selection

    /**
     * Display a list of file chooser types in a dialog, and tell the listener when the user has selected one of them.
     * <ul>
     * <li>If the user cancels this dialog or does not choose a type, notify the listener that the user canceled.</li>
     * <li>If the user chooses a type, and that type has permissions which the user has not granted, request those permissions.  When the
     * results of the permission are processed, continue with the flow as if the user had selected the type.</li>
     * <li>If the user selects a type which has all of its required permissions, notify the listener that the user selected the type.</li>
     * </ul>
     *
     * @param activity         The activity for which the type-selection dialog will be hosted.
     * @param allowedFileChooserTypes The FileChooserTypes supported by the file chooser.
     * @param <T>              A {@link FragmentActivity} which implements the type chooser listener.
     */
    public static <T extends FragmentActivity & FileUtil.FileChooserTypeSelectionListener> void showTypeSelection(@NonNull T activity, @NonNull Set<FileChooserType> allowedFileChooserTypes) {
        // This removes entries from the caller's set in place, so the set passed in must be
        // mutable, and afterwards it no longer holds the types without the needed hardware.
        Iterator<FileChooserType> it = allowedFileChooserTypes.iterator();
        while (it.hasNext()) {
            FileChooserType type = it.next();
            if (!type.hasNecessaryHardware(activity)) {
                it.remove();
            }
        }

        // If there is only one type, skip the dialog and go straight to requesting permission.
        if (allowedFileChooserTypes.size() < 1) {
            return;
        }
        if (allowedFileChooserTypes.size() == 1) {
            // A single remaining type skips the dialog and goes straight to its permission check.
            FileChooserType type = allowedFileChooserTypes.toArray(new FileChooserType[0])[0];
            requestTypePermissions(activity, type);
            return;
        }

        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm != null) {
            FileChooserTypeSelectionDialogFragment fileChooserTypeSelectionDialog = FileChooserTypeSelectionDialogFragment.newInstance(allowedFileChooserTypes);
            fileChooserTypeSelectionDialog.show(fm, null);
        }
    }

    /**
     * Display a list of file chooser types in a dialog, and tell the listener when the user has selected one of them.
     * <ul>
     * <li>If the user cancels this dialog or does not choose a type, notify the listener that the user canceled.</li>
     * <li>If the user chooses a type, and that type has permissions which the user has not granted, request those permissions.  When the
     * results of the permission are processed, continue with the flow as if the user had selected the type.</li>
     * <li>If the user selects a type which has all of its required permissions, notify the listener that the user selected the type.</li>
     * </ul>
     *
     * @param fragment         The fragment for which the type-selection dialog will be hosted.  This should be prepared to handle the FileChooserType listener.
     * @param allowedFileChooserTypes The FileChooserTypes supported by the file chooser.
     * @param <T>              A {@link Fragment} which implements the type chooser listener.
     */
    public static <T extends Fragment & FileUtil.FileChooserTypeSelectionListener> void showTypeSelectionForFragment(@NonNull T fragment, @NonNull Set<FileChooserType> allowedFileChooserTypes) {
        Context context = fragment.getContext();
        // Without a context the hardware checks cannot run, so the method returns with no
        // callback.
        if (context == null) {
            return;
        }

        Iterator<FileChooserType> it = allowedFileChooserTypes.iterator();
        while (it.hasNext()) {
            FileChooserType type = it.next();
            if (!type.hasNecessaryHardware(context)) {
                it.remove();
            }
        }

        // If a single type exists, skip the dialog and instead go straight to requesting permission.
        if (allowedFileChooserTypes.size() < 1) {
            return;
        }
        if (allowedFileChooserTypes.size() == 1) {
            FileChooserType type = allowedFileChooserTypes.toArray(new FileChooserType[0])[0];
            requestTypePermissionsForFragment(fragment, type);
            return;
        }

        FragmentManager fm = fragment.getFragmentManager();
        if (fm != null) {
            FileChooserTypeSelectionDialogFragment fileChooserTypeSelectionDialog = FileChooserTypeSelectionDialogFragment.newInstanceWithTarget(allowedFileChooserTypes, fragment);
            fileChooserTypeSelectionDialog.show(fm, null);
        }
    }

    //endregion
    //endregion

    /**
     * Create a Uri for a new file in the temporary internal cache.
     *
     * @param context   Context used to get access to the folder.
     * @param extension The file extension for the new file.
     * @return A Uri that can be used for a new file, or null if the file could not be created.
     */
    @Nullable
    public static Uri createTempFileUri(@NonNull Context context, @NonNull String extension) {
        String timeStamp = String.valueOf(System.currentTimeMillis());

        File targetDir = FileUtil.getOrCreateDir(context, FileType.MYCHART_INTERNAL_CACHE);
        // getOrCreateDir only creates the last path segment; mkdirs here covers a missing parent,
        // and if the folder still cannot be created, null is returned.
        if (!targetDir.exists() && !targetDir.mkdirs()) {
            return null;
        }

        File outputFile;

        try {
            // The timestamp is only a prefix; createTempFile adds its own unique part, so two
            // calls in the same millisecond still get different files.
            outputFile = File.createTempFile(timeStamp, extension, targetDir);
            outputFile.deleteOnExit();
        } catch (IOException e) {
            return null;
        }

        // The authority has to match the FileProvider declared for this package, or getUriForFile
        // throws instead of returning null.
        return FileProvider.getUriForFile(context, getFileProviderAuthority(context), outputFile);
    }

    /**
     * Create a Uri for a new photo in the internal temporary cache.
     *
     * @param context Context used to get access to the folder.
     * @return An Uri that can be sent to the media-taker.
     */
    @Nullable
    public static Uri createTempImageUri(@NonNull Context context) {
        return FileUtil.createTempFileUri(context, ".jpg");
    }

    /**
     * Create a Uri for a new video in the internal temporary cache.
     *
     * @param context Context used to get access to the folder.
     * @return An Uri that can be sent to the media-taker.
     */
    @Nullable
    public static Uri createTempVideoUri(@NonNull Context context) {
        return FileUtil.createTempFileUri(context, ".mp4");
    }

    /**
     * Return a File object in the given FileType's folder with the given file name.
     * The same file name will point to the same file.
     * <p>
     * Note that if the directory does not exist, it will be created.
     *
     * @param context  Context used to get access to the folder.
     * @param fileType The folder the file lives in.
     * @param name     The name of the file.
     * @return the file with the given properties.
     */
    @Nullable
    public static File getFileInDir(@NonNull Context context, @NonNull FileType fileType, @NonNull String name) {
        File dir = getOrCreateDir(context, fileType);
        return new File(dir, name);
    }

    /**
     * Return a directory where the files of the given FileType will be saved.  Create the directory if it does not exist.
     *
     * @param context  Context used to get access to the folder.
     * @param fileType The folder to create.
     * @return The directory for the given FileType.
     */
    @NonNull
    public static File getOrCreateDir(@NonNull Context context, @NonNull FileType fileType) {
        File dir = fileType.getPath(context);
        // The mkdir result is ignored; callers that need the folder to exist must check it
        // themselves, as createTempFileUri does.
        dir.mkdir();
        return dir;
    }

    /**
     * Determine which file chooser types the application should support based on the passed
     * list of acceptable mimetypes.
     *
     * @param mimeTypes The mimetypes which should be supported.
     * @return A set containing the FileChooserTypes which should be supported.
     */
    @NonNull
    public static Set<FileChooserType> getAllowedTypes(@NonNull String[] mimeTypes) {
        Set<FileChooserType> allowedFileChooserTypes = new HashSet<>();

        // Only the first entry is checked for being blank: an empty array, or one whose first
        // entry is blank, allows every type whatever follows.
        Boolean allowAll = mimeTypes.length == 0 || StringUtils.isBlank(mimeTypes[0]);

        if (allowAll || getImageMimeTypes(mimeTypes).length > 0) {
            allowedFileChooserTypes.add(FileChooserType.ImageTaker);
            allowedFileChooserTypes.add(FileChooserType.ImageChooser);
        }

        if (allowAll || getVideoMimeTypes(mimeTypes).length > 0) {
            allowedFileChooserTypes.add(FileChooserType.VideoTaker);
            allowedFileChooserTypes.add(FileChooserType.VideoChooser);
        }

        if (allowAll || FileUtil.hasDocumentExtension(mimeTypes)) {
            allowedFileChooserTypes.add(FileChooserType.FileChooser);
        }
        return allowedFileChooserTypes;
    }

    //region Intent Factories

    /**
     * Create an intent to open up the Android file chooser intent.
     *
     * @return The Intent to send to the startActivityForResult method.
     */
    @NonNull
    public static Intent createGetContentIntent() {
        Intent getContentIntent;
        getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        getContentIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getContentIntent.setType("*/*");
        // This second setFlags call replaces the earlier one, so only the URI grant flags stay set
        // on the intent.
        getContentIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return getContentIntent;
    }

    /**
     * Create an intent to open up a camera device, taking an image.  If the provided uri is not null, it will be used as the file output.
     *
     * @param output The file uri to store the new image.
     * @return An intent which can be started by startActivityForResult.
     */
    @NonNull
    public static Intent createImageCaptureIntent(@Nullable Uri output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        return intent;
    }

    /**
     * Create an intent to show the Android Image Chooser intent.
     *
     * @param mimeTypes The mime types to allow for the selected photo.
     * @return The Intent to send to the startActivityForResult method.
     */
    @NonNull
    public static Intent createImageChooserIntent(String[] mimeTypes) {
        String[] acceptedMimetypes = getImageMimeTypes(mimeTypes);
        // If mime types were given but none is an image, the list falls back to the mime types
        // of the image extensions rather than sending no filter.
        if (mimeTypes.length > 0 && acceptedMimetypes.length == 0) {
            acceptedMimetypes = getImageMimeTypes(imageExtensions.toArray(new String[0]));
        }

        Intent chooseImageIntent;
        chooseImageIntent = new Intent(Intent.ACTION_GET_CONTENT);
        chooseImageIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        chooseImageIntent.addCategory(Intent.CATEGORY_OPENABLE);
        if (acceptedMimetypes.length > 0) {
            chooseImageIntent.putExtra(Intent.EXTRA_MIME_TYPES, acceptedMimetypes);
        }
        chooseImageIntent.setType("image/*");
        // Unlike the document and video pickers, the image picker allows remote content.
        chooseImageIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, false);
        chooseImageIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return chooseImageIntent;
    }

    /**
     * Create an intent to open the video capture interface, capturing a video.  If the provided uri is not null, the video will be saved to that location as well.
     *
     * @param output The output uri to save the video to.
     * @return An intent which can be started by startActivityForResult.
     */
    @NonNull
    public static Intent createVideoCaptureIntent(@NonNull Uri output) {
        Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // A quality of 0 asks the camera for low-quality video.
        videoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
        videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        videoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // This replaces the clear-when-task-reset flag set just above; only the URI grant flags
        // are kept.
        videoIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return videoIntent;
    }

    /**
     * Create an intent to show the Android Video Chooser interface.
     *
     * @param mimeTypes The mime types to allow for the selected video.
     * @return The Intent to send to the startActivityForResult method.
     */
    @NonNull
    public static Intent createVideoChooserIntent(String[] mimeTypes) {
        String[] acceptedMimetypes = getVideoMimeTypes(mimeTypes);
        if (mimeTypes.length > 0 && acceptedMimetypes.length == 0) {
            acceptedMimetypes = getVideoMimeTypes(videoExtensions.toArray(new String[0]));
        }

        Intent chooseVideoIntent;
        chooseVideoIntent = new Intent(Intent.ACTION_GET_CONTENT);
        chooseVideoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        chooseVideoIntent.addCategory(Intent.CATEGORY_OPENABLE);
        if (acceptedMimetypes.length > 0) {
            chooseVideoIntent.putExtra(Intent.EXTRA_MIME_TYPES, acceptedMimetypes);
        }
        chooseVideoIntent.setType("video/*");
        chooseVideoIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        chooseVideoIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return chooseVideoIntent;
    }
    //endregion

    //region Mimetypes

    /**
     * Determine which mimetypes represent an image which the application is capable of handling.
     *
     * @param acceptableTypes All of the mimetypes shared by other apps.
     * @return All of the mimetypes that our application is able to handle, or an empty array if none are supported.
     */
    @NonNull
    private static String[] getImageMimeTypes(@NonNull String[] acceptableTypes) {
        List<String> imageTypes = new ArrayList<>();

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

        for (String acceptableType : acceptableTypes) {
            String[] dotlessTypes = acceptableType.replaceAll("\\.", "").split(",");

            for (String type : dotlessTypes) {
                String extension = type.trim();
                // Real mime types such as "image/png" are turned into their extension, while bare
                // extensions such as "png" pass through unchanged, so both forms match
                // imageExtensions.
                if (mimeTypeMap.hasMimeType(extension)) {
                    extension = mimeTypeMap.getExtensionFromMimeType(extension);
                }

                if (extension != null) {
                    extension = extension.toLowerCase().trim();
                }

                if (imageExtensions.contains(extension)) {
                    // The mime type is rebuilt from the extension, so "jpg" and "jpeg" both give
                    // the same mime type, and it can be added more than once.
                    imageTypes.add(mimeTypeMap.getMimeTypeFromExtension(extension));
                }
            }
        }

        return imageTypes.toArray(new String[0]);
    }

    /**
     * Determine which mimetypes represent a video which the application is capable of handling.
     *
     * @param acceptableTypes All of the mimetypes that other apps can handle.
     * @return All of the mimetypes that our application is able to handle, or an empty array if none are supported.
     */
    @NonNull
    private static String[] getVideoMimeTypes(@NonNull String[] acceptableTypes) {
        List<String> videoTypes = new ArrayList<>();
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

        for (String acceptableType : acceptableTypes) {
            String[] dotlessTypes = acceptableType.replaceAll("\\.", "").split(",");

            for (String type : dotlessTypes) {
                String extension = type.trim();
                // This works the same way as the image lookup: mime types become extensions, and
                // bare extensions are kept as they are.
                if (mimeTypeMap.hasMimeType(extension)) {
                    extension = mimeTypeMap.getExtensionFromMimeType(extension);
                }

                if (extension != null) {
                    extension = extension.toLowerCase().trim();
                }

                if (videoExtensions.contains(extension)) {
                    videoTypes.add(mimeTypeMap.getMimeTypeFromExtension(extension));
                }
            }
        }
        return videoTypes.toArray(new String[0]);
    }
    //endregion

    //region Others
    /**
     * Return the identifier where MyChart provides access to files shared with external apps.
     *
     * @param context Context used to get this file provider's ID.
     * @return the identifier where MyChart provides access to files shared with external apps.
     */
    @NonNull
    public static String getFileProviderAuthority(@NonNull Context context) {
        // This must match the authority of the FileProvider declared for this package, or URIs
        // from createTempFileUri cannot be built.
        return context.getPackageName() + ".epic.mychart.android.library.fileprovider";
    }
    //endregion
}
