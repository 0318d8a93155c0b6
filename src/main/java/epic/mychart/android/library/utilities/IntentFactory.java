/*
 * Static builders for the library's outgoing intents. They build ACTION_VIEW intents for content,
 * NotificationActivity launches carrying an organization and person ID or a push message under
 * fixed extra names, and an image crop request. createCropIntent also creates the output file and
 * records it in the caller's map, keyed so that the result URI leads back to it.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

import epic.mychart.android.library.customobjects.AttachmentFile;
import epic.mychart.android.library.customobjects.StoredFile;
import epic.mychart.android.library.pushnotifications.NotificationActivity;

/**
 * Builds the intents the library starts.
 */
public final class IntentFactory {

    /**
     * These extra names are only written here, so any reader in NotificationActivity has to use
     * the same strings.
     */
    private static final String EXTRA_ORG_ID = "epic.mychart.android.library.utilities.NotificationUtil#orgid";
    private static final String EXTRA_WPR_ID = "epic.mychart.android.library.utilities.NotificationUtil#wprid";
    private static final String EXTRA_REMOTE_MESSAGE = "epic.mychart.android.library.utilities.NotificationUtil#remotemessage";

    private IntentFactory() {
    }

    /**
     * @return an intent that opens the URI, with the MIME type if one is given
     */
    public static Intent createIntent(Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A null type leaves the type unset, so activity resolution goes by the URI alone.
        if (mimeType != null) {
            intent.setDataAndType(uri, mimeType);
        } else {
            intent.setData(uri);
        }
        return intent;
    }

    public static Intent createViewIntent(Uri uri, String mimeType) {
        Intent intent = createIntent(uri, mimeType);
        // The read grant lets the app that handles the view read a content URI that this app owns.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * @return an intent that opens the app on the notification screen for the organization and person
     */
    public static Intent createLaunchIntent(Context context, String orgId, String wprId) {
        Intent intent = new Intent(context, NotificationActivity.class);
        // NEW_TASK allows starting from a context that is not an activity. CLEAR_TOP reuses a
        // NotificationActivity already in the task and finishes the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_ORG_ID, orgId);
        intent.putExtra(EXTRA_WPR_ID, wprId);
        return intent;
    }

    /**
     * @return an intent that opens the notification screen for the push message
     */
    public static Intent createNotificationIntent(Context context, RemoteMessage message) {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // RemoteMessage is Parcelable, so the whole push message travels in the extra.
        intent.putExtra(EXTRA_REMOTE_MESSAGE, message);
        return intent;
    }

    /**
     * Builds an intent that crops the image to the given size, written into a new temporary file
     * that is added to the map of files the screen keeps.
     *
     * @param returnData true to have the cropped image returned in the result rather than written
     * @return the intent, or null when no app on the device can crop
     */
    public static Intent createCropIntent(Context context, AttachmentFile file, int width, int height,
                                          HashMap<String, StoredFile> outputFiles, boolean returnData) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(file.getUri(), "image/*");
        intent.putExtra("crop", "true");
        // Aspect ratio and output size both come from width and height. For 300 by 200, the crop
        // frame is held at 3:2 and the result is scaled to 300 by 200 pixels.
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", returnData);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // A file output is prepared only when the image is not returned in the result and a map
        // was given. The map key is the output URI's string, so the caller can match the result
        // URI back to its StoredFile.
        if (!returnData && outputFiles != null) {
            StoredFile output = new StoredFile(context, com.brivitra.patientengagement.core.utilities.file.FileUtil.FileType.MYCHART_EXTERNAL_TEMPORARY, "jpg");
            Uri outputUri = output.getUri(context);
            outputFiles.put(outputUri.toString(), output);
            intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputUri);
        }
        // resolveActivity returns null when no installed activity handles the crop action, so
        // callers must handle a null return.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }
        return intent;
    }
}
