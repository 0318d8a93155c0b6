package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.permissions.PermissionGroup;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.FileLoadListener;
import epic.mychart.android.library.custominterfaces.FileRetrievalListener;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.customobjects.AttachmentFile;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.StoredFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static helpers for saving files through the system document picker, checking device hardware,
 * and reading storage, rotation and tablet settings.
 */
public final class DeviceUtil {

    /**
     * Result of getVideoMissingHardware. The camera checked there is the front camera only.
     */
    public enum VideoMissingHardware {
        ALL_HARDWARE_PRESENT,
        NO_CAMERA_OR_MICROPHONE,
        NO_CAMERA,
        NO_MICROPHONE
    }

    /**
     * In the save flow, onCancel means the warning dialog was refused or dismissed. onFailure
     * means there were no bytes or no extension, or the file could not be read. onSuccess means
     * the picker was launched.
     */
    public interface FileActionCallback {
        void onSuccess();
        void onFailure();
        void onCancel();
    }

    /**
     * Reads the whole file into memory before asking for permission, so a read error reports
     * onFailure without any prompt.
     */
    public static void saveFileFromPath(final MyChartActivity activity, final String fileName, final String fileExtension, final File file, final FileActionCallback callback) {

        byte[] fileBytes = null;
        try {
            // On IOException fileBytes stays null, which skips the save below; the callback is
            // called only once.
            fileBytes = readFileBytes(file);
        } catch (IOException e) {
            callback.onFailure();
        }

        if (fileBytes != null) {
            saveWithStoragePermission(activity, fileName, fileExtension, fileBytes, callback);
        }
    }

    /**
     * Only onGranted acts. Declining or dismissing the permission prompt calls no
     * FileActionCallback method.
     */
    public static void saveWithStoragePermission(final MyChartActivity activity, final String fileName, final String fileExtension, final byte[] bytes, final FileActionCallback callback) {
        PermissionUtil.requestPermissionsWithDialog(activity,
                                                    PermissionGroup.STORAGE,
                                                    PermissionUtil.DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN,
                                                    R.string.wp_storage_permission_error_title,
                                                    R.string.wp_storage_permission_error_message,
                                                    new PermissionUtil.PermissionDeniedListener() {
                                                        @Override
                                                        public void onGranted() {
                                                            // Showing the warning dialog fragment can throw
                                                            // IllegalStateException once the activity state is
                                                            // saved. It is swallowed here, and the callback then
                                                            // gets no result.
                                                            try {
                                                                saveFile(activity, fileName, fileExtension, bytes, callback);
                                                            } catch (IllegalStateException ignored) {
                                                            }
                                                        }

                                                        @Override
                                                        public void onDeclined() {

                                                        }

                                                        @Override
                                                        public void onAccepted() {

                                                        }

                                                        @Override
                                                        public void onDismissed() {

                                                        }
                                                    });
    }

    /**
     * Writes the whole array to an already open descriptor. A null writer, null data or an empty
     * array writes nothing. Write errors are swallowed, so the caller cannot tell a failed write.
     */
    public static void writeToDescriptor(ParcelFileDescriptor writer, byte[] data) {
        if (writer == null || data == null || data.length == 0) {
            return;
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(writer.getFileDescriptor());
            fileOutputStream.write(data);
            fileOutputStream.flush();
        } catch (IOException e) {
            // Do nothing
        } finally {
            // Closing a FileOutputStream built from a FileDescriptor also closes that descriptor.
            SessionUtil.closeQuietly(fileOutputStream);
        }
    }

    /**
     * Only the front camera counts, so a device with just a rear camera reports NO_CAMERA or
     * NO_CAMERA_OR_MICROPHONE.
     */
    public static VideoMissingHardware getVideoMissingHardware(Context context) {
        boolean hasCamera = hasFrontCamera(context);
        boolean hasMicrophone = hasMicrophone(context);
        if (hasCamera && hasMicrophone) {
            return VideoMissingHardware.ALL_HARDWARE_PRESENT;
        } else if (hasCamera) {
            return VideoMissingHardware.NO_MICROPHONE;
        } else if (hasMicrophone) {
            return VideoMissingHardware.NO_CAMERA;
        } else {
            return VideoMissingHardware.NO_CAMERA_OR_MICROPHONE;
        }
    }

    /**
     * Loads a {@link StoredFile} given a {@link AttachmentFile} in the background
     *
     * @param activity The activity used to load the file and to post results on the UI thread.
     * @param attachmentFileToSave The AttachmentFile to load.
     * @param fileType {@link FileUtil.FileType} of the attachment file.
     * @param listener A listener to be notified when done loading. May be null.
     */
    public static void loadStoredFile(final Activity activity, AttachmentFile attachmentFileToSave, final FileUtil.FileType fileType, final FileLoadListener listener) {
        // doInBackground posts onFileLoaded or onFileLoadFailed to the UI thread. onLoadFinished
        // follows from onPostExecute, and only on success.
        AsyncTask<AttachmentFile, Integer, AttachmentFile> task = new AsyncTask<AttachmentFile, Integer, AttachmentFile>() {
            @Override
            protected AttachmentFile doInBackground(AttachmentFile... params) {

                // Only the first parameter is read; execute below always passes exactly one.
                AttachmentFile attachmentFile = params[0];
                Uri documentUri = attachmentFile.getUri();
                StoredFile storedFile = StoredFile.fromUri(activity, fileType, documentUri);

                // A null or invalid StoredFile counts as a failure, and onLoadFinished is then
                // never called.
                if (storedFile == null || !storedFile.isValid()) {
                    if (listener != null) {
                        activity.runOnUiThread(() -> notifyFailure(listener));
                    }
                    return null;
                } else {
                    final AttachmentFile attachment = new AttachmentFile(activity, storedFile);
                    if (listener != null) {
                        activity.runOnUiThread(() -> notifySuccess(listener, attachment));
                    }
                    return attachment;
                }
            }

            private static void notifyFailure(FileLoadListener listener) {
                listener.onFileLoadFailed(null);
            }

            private static void notifySuccess(FileLoadListener listener, AttachmentFile attachment) {
                listener.onFileLoaded(attachment);
            }

            @Override
            protected void onPostExecute(AttachmentFile attachmentFile) {
                // Both the runOnUiThread post and onPostExecute go through the main thread queue
                // in order, so onFileLoaded arrives before onLoadFinished.
                if (attachmentFile != null && listener != null) {
                    listener.onLoadFinished(attachmentFile);
                }
            }
        };
        // AsyncTask.execute has to be called from the main thread.
        task.execute(attachmentFileToSave);

    }

    /**
     * Clears the cached files through {@link FileUtil}
     *
     * @param context Context passed on to {@link FileUtil}
     */
    public static void clearFileCache(Context context) {
        FileUtil.clearTemporaryFiles(context);
    }

    /**
     * Shows a download warning dialog if needed, then lets the user save the file
     *
     * @param activity      Activity that started this call and also facilities visual cues ie. dialog box.
     * @param fileName      Name to be saved to storage without file extension
     * @param fileExtension Extension of the file
     * @param bytes         Contents of the file
     * @param listener      Callback after successful, failed or cancelled save
     */
    private static void saveFileWithWarning(final Activity activity, final String fileName, final String fileExtension, final byte[] bytes, final FileActionCallback listener) throws IllegalStateException {
        // When the warning is turned off, or the activity cannot host a DialogFragment, the picker
        // opens straight away without a prompt.
        if (!DeviceUtil2.isDownloadWarningDisabled()) {
            if (activity instanceof androidx.fragment.app.FragmentActivity) {
                final String message = activity.getString(R.string.wp_file_download_warning_message, MyChartManager.getApplicationName(activity));
                final AlertUtil.AlertDialogFragment alertDialog = AlertUtil.newAlertDialog(activity, SessionStore.getServer(), "", message, true);

                // Show warning dialog before downloading file and give dialog callbacks to proceed with save
                alertDialog.setPositiveButton(activity.getString(R.string.wp_generic_yes), (dialog, which) -> proceedWithSave(activity, fileName, fileExtension, bytes, listener, dialog, which));
                // The No button and a cancel by back or outside tap both report onCancel, and
                // nothing is saved.
                alertDialog.setNegativeButton(activity.getString(R.string.wp_generic_no), (dialog, which) -> onWarningCancel(listener, dialog, which));
                // Don't warn again stores the flag before saving, so later saves skip this dialog.
                alertDialog.setNeutralButton(activity.getString(R.string.wp_file_download_warning_dont_warn_again), (dialog, which) -> onWarningDontWarnAgain(activity, fileName, fileExtension, bytes,listener, dialog, which));

                alertDialog.setCancelListener(dialog -> onWarningDismiss(listener, dialog));
                alertDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), null);
            } else {
                createDocument(activity, fileName, fileExtension, bytes, listener);
            }
        } else {
            createDocument(activity, fileName, fileExtension, bytes, listener);
        }
    }

    /**
     * Package-private entry used by the permission callback, so every permitted save goes through
     * the warning check.
     */
    static void saveFile(Activity activity, String fileName, String fileExtension, byte[] bytes, FileActionCallback listener) {
        saveFileWithWarning(activity, fileName, fileExtension, bytes, listener);
    }

    // Callback for when the Yes button is clicked
    private static void proceedWithSave(Activity activity, String fileName, String fileExtension, byte[] bytes, FileActionCallback listener, DialogInterface dialog, int which) {
        // Continue with saving file
        createDocument(activity, fileName, fileExtension, bytes, listener);
    }

    // Callback for when the No button is clicked
    private static void onWarningCancel(FileActionCallback listener, DialogInterface dialog, int which) {
        listener.onCancel();
    }

    // Callback for when the warning dialog is cancelled
    private static void onWarningDismiss(FileActionCallback listener, DialogInterface dialog) {
        listener.onCancel();
    }

    // Listener for the Dont Warn Again button on the warning dialog
    private static void onWarningDontWarnAgain(Activity activity, String fileName, String fileExtension, byte[] data, final FileActionCallback listener, DialogInterface dialog, int which) {
        // The flag is set before the picker opens, so it stays off even if the launch fails.
        DeviceUtil2.setDownloadWarningDisabled(true);
        createDocument(activity, fileName, fileExtension, data, listener);
    }

    /**
     * Provides the system file chooser with the artifact
     *
     * @param activity The context to retrieve application context information.
     * @param fileName Name to be saved to storage without file extension
     * @param fileExtension Extension of the file; accepts with or without period
     * @param bytes The contents of the document to be saved
     * @param listener    Callback after successful or failed download/save
     */
    public static void createDocument(Activity activity, String fileName, String fileExtension, byte[] bytes,
                                       FileActionCallback listener) {

        // A blank extension fails because both the MIME type and the suggested name depend on it.
        // A blank fileName is allowed and gives an empty suggested title.
        if (bytes == null || StringUtils.isBlank(fileExtension)) {
            listener.onFailure();
            return;
        }

        // For example, "report" with ".PDF" becomes "report.PDF", and "report.pdf" with "PDF"
        // stays "report.pdf".
        String editedFileName = buildFileName(fileName, fileExtension);
        String fileMimeType = getMimeType(fileExtension);

        // Create suggested document name for user
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        // CATEGORY_OPENABLE limits the picker to locations that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(fileMimeType);
        intent.putExtra(Intent.EXTRA_TITLE, editedFileName);

        // This method does not write the bytes. The chosen location comes back to this activity's
        // onActivityResult with request code 733.
        activity.startActivityForResult(intent, 733);

        // onSuccess fires once the picker is launched, before the user picks a location or
        // cancels.
        listener.onSuccess();
    }

    /**
     * Reads the bytes of a file into a byte array and returns it.
     *
     * @param file The file to read the bytes from.
     * @return The byte array containing all the bytes from the file.
     * @throws IOException If there is an error reading the file (likely caused by not finding it, not having permissions, etc.)
     */
    public static byte[] readFileBytes(File file) throws IOException {
        // The array is sized from file.length() cast to int. A missing file has length 0, and the
        // FileInputStream constructor then throws FileNotFoundException, which is an IOException.
        byte[] fileBytes = new byte[(int) file.length()];
        FileInputStream input = null;
        try {
            input = new FileInputStream(file);
            input.read(fileBytes);
        } catch (IOException e) {
            throw e;
        } finally {
            SessionUtil.closeQuietly(input);
        }
        return fileBytes;
    }

    /**
     * Ensures all file names have the correct file extension. If the file name already has the
     * correct file extension then just return the file name. Otherwise strip a leading period
     * from the extension and append the extension to the name.
     *
     * @param fileName    The name of the file to be edited
     * @param fileExtension The file extension; accepts with or without period
     * @return The fixed file name
     */
    private static String buildFileName(String fileName, String fileExtension) {
        // A blank name returns "" even when an extension is given.
        if (StringUtils.isBlank(fileName)) {
            return "";
        }

        if (StringUtils.isBlank(fileExtension)) {
            return fileName;
        }

        // charAt(0) cannot fail here because blank extensions have already returned.
        if (fileExtension.charAt(0) == '.') {
            // Remove the period in the extension
            fileExtension = fileExtension.substring(1);
        }

        // The match ignores case and keeps the name's own casing.
        if (fileName.toLowerCase().endsWith("." + fileExtension.toLowerCase())) {
            return fileName;
        }

        return fileName + "." + fileExtension;
    }

    /**
     * Get a Cursor from the ContentProvider with the provided Uri
     *
     * @param uri The resource identifier
     * @param context The Context used to query the desired Uri
     * @return A cursor with the document details related to the provided Uri
     */
    public static Cursor queryFileMetadata(Uri uri, Context context) {
        // If the provider throws IllegalArgumentException, for example on a column it lacks, null
        // is returned instead of a cursor.
        String[] filePathColumns = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.TITLE
        };

        Cursor cursor = null;
        try {
            // Query for the desired uri
            cursor = context.getContentResolver()
                    .query(uri, filePathColumns, null, null, null);
        } catch (IllegalArgumentException ignored) {

        }
        // On an empty result moveToFirst returns false but the cursor is still returned. The
        // caller must check the position and close the cursor.
        if (cursor != null) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Get the MIME type using the file extension
     *
     * @param fileExtension The desired file extension; accepts with or without period
     * @return The MIME type of the provided file extension
     */
    private static String getMimeType(String fileExtension) {
        if (StringUtils.isBlank(fileExtension)) {
            return "*/*";
        }

        if (fileExtension.charAt(0) == '.') {
            // Remove the period in the extension
            fileExtension = fileExtension.substring(1);
        }

        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // Lowercased before the lookup so "PDF" and "pdf" resolve alike.
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension.toLowerCase());
        if (mimeType != null) {
            return mimeType;
        }

        return "*/*";
    }

    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public static boolean hasFrontCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    public static boolean hasMicrophone(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    public static boolean isAutoRotateOff(Context context) {
        // A missing setting defaults to 0, which reads as auto-rotate off.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        // True only for MEDIA_MOUNTED; MEDIA_MOUNTED_READ_ONLY and every other state give false.
        String state = Environment.getExternalStorageState();
        boolean writable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            writable = true;
        } else {
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        }
        return writable;
    }

    /**
     * Determines if the device is a phone or a tablet based on the resource config setting,
     * wp_is_tablet.
     *
     * @param context The context to retrieve resources from.
     * @return True if this is a phone, false if it's a tablet.
     */
    public static boolean isPhone(Context context) {
        return !isTablet(context);
    }

    /**
     * Determines if the device is a phone or a tablet based on the resource config setting,
     * wp_is_tablet.
     *
     * @param context The context to retrieve resources from.
     * @return True if this is a tablet, false if it's a phone.
     */
    public static boolean isTablet(Context context) {
        // Read from a boolean resource, so the answer follows whichever resource qualifier the
        // configuration selects.
        return context.getResources().getBoolean(R.bool.wp_is_tablet);
    }


    public static VideoMissingHardware getDeviceHardwareStatus(Context context) {
        return getVideoMissingHardware(context);
    }

    public static void writeBytes(ParcelFileDescriptor writer, byte[] data) {
        writeToDescriptor(writer, data);
    }

    public static void writeToFileDescriptor(ParcelFileDescriptor writer, byte[] data) {
        writeToDescriptor(writer, data);
    }

    public static boolean isExternalStorageAvailable() {
        return isExternalStorageWritable();
    }

    public static boolean shouldLockPortrait(Context context) {
        return isPhone(context);
    }

    public static boolean supportsOrientationLock(Context context) {
        return isPhone(context);
    }

    /**
     * @return true when the app declares the permission to take photos
     */
    public static boolean canAccessCamera() {
        return declaresPermission(android.Manifest.permission.CAMERA);
    }

    /**
     * @return true when the app declares a permission to read the user's photos
     */
    public static boolean canAccessPhotos() {
        return declaresPermission(android.Manifest.permission.READ_MEDIA_IMAGES)
                || declaresPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static boolean declaresPermission(String permission) {
        Context context = ApplicationUtil.getContext();
        if (context == null) {
            return false;
        }
        try {
            String[] requested = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (requested != null) {
                for (String declared : requested) {
                    if (permission.equals(declared)) {
                        return true;
                    }
                }
            }
        } catch (android.content.pm.PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    /**
     * Copies the attachment into a stored file in the background and hands the result to the listener.
     */
    public static void loadAttachmentFile(Activity activity, AttachmentFile attachmentFile, FileUtil.FileType fileType, final FileRetrievalListener listener) {
        loadStoredFile(activity, attachmentFile, fileType, new FileLoadListener() {
            @Override
            public void onFileLoaded(AttachmentFile file) {
                listener.onFileRetrieved(file);
            }

            @Override
            public void onFileLoadFailed(Exception e) {
                listener.onRetrievalFailed(new IOException("The file could not be read", e));
            }

            @Override
            public void onLoadFinished(AttachmentFile file) {
            }
        });
    }
}
