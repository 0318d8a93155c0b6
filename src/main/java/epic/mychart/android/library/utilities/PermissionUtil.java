/*
 * Requests Android runtime permissions for a PermissionGroup or for WebView media resources and
 * reports the result through a PermissionDeniedListener. The public request methods fill in
 * defaults and funnel into requestPermissionsInternal, which drops already-granted permissions,
 * records the rest under a preference key, and hands them to the core library's
 * prominent-disclosure step with a DisclosureFlow as its callback. DisclosureFlow,
 * DisclosureDialogListener and PermissionRequestCallback then drive the rationale, system prompt
 * and denied-dialog steps, calling back into showPermissionDialog and hasPermissionRationale. The
 * other static methods are checks against granted permissions and rationale flags.
 */
package epic.mychart.android.library.utilities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.PermissionRequest;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.permissions.PermissionGroup;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.dialogs.AlertDialogs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for handling permission requests.
 */
public final class PermissionUtil {
    /**
     * Package-level entry for the flow classes; withSetting selects whether the positive button
     * opens the app settings screen or just reports onAccepted.
     */
    static void showPermissionDialog(Context context, int titleId, int messageId, int positiveId, int negativeId,
                                     boolean withSetting, final PermissionDeniedListener listener) {
        showDeniedPermissionDialog(context, titleId, messageId, positiveId, negativeId, withSetting, listener);
    }

    /**
     * True when the system reports a rationale should be shown for at least one of perms; an empty
     * array gives false.
     */
    static boolean hasPermissionRationale(MyChartActivity activity, String[] perms) {
        return shouldShowAnyRationale(activity, perms);
    }

    /**
     * Listener interface for permission denied callbacks.
     */
    public interface PermissionDeniedListener {
        void onGranted();

        /**
         * Called from a denied dialog shown without the settings option when its positive button
         * is tapped.
         */
        void onAccepted();

        void onDeclined();

        /**
         * Called when a dialog is dismissed, when the disclosures are declined, and just before
         * the app settings screen is opened.
         */
        void onDismissed();
    }

    /**
     * Extended listener that also notifies when rationale is about to be shown.
     */
    public interface PermissionResultListener extends PermissionDeniedListener {
        /**
         * PermissionRequestCallback answers this with a denied dialog that offers the app settings
         * screen, or with onDeclined.
         */
        void onRationaleShown();
    }

    /**
     * Enumeration defining behaviors for denied permission dialogs.
     */
    @SuppressWarnings("JavaDoc")
    public enum DeniedPermissionBehaviorEnum {
        /**
         * No denied dialog; denials go straight to onDeclined.
         */
        NEVER_SHOW_ERROR,
        /**
         * Denied dialog only on the rationale path, where it offers the app settings screen.
         */
        SHOW_IF_NEVER_ASK_AGAIN,
        /**
         * Denied dialog on both paths, whenever a denied title or message is set.
         */
        ALWAYS_SHOW_ERROR
    }

    /**
     * Maps WebView resource IDs to Android permissions; the protected-media and MIDI entries map
     * to themselves.
     */
    private static final Map<String, String> WEB_TO_ANDROID_PERMISSIONS = createWebPermissionMap();

    /**
     * Preference key of the string set holding every permission ever passed to the disclosure
     * step.
     */
    private static final String REQUESTED_PERMISSIONS_KEY = "PermissionUtil.RequestedPermissions";

    /**
     * Uses the group's full permission list, which requestPermissionsInternal later narrows to the
     * ungranted ones; passes false for the settings-handling flag.
     */
    public static void requestPermissionsWithCodes(MyChartActivity activity, PermissionGroup permissionGroup,
                                                   int rationaleTitle, int rationaleMessage, DeniedPermissionBehaviorEnum denyBehavior,
                                                   int denyTitle, int denyMessage, int positiveButton, int negativeButton, PermissionDeniedListener listener) {
        requestPermissionsInternal(activity, permissionGroup.getPermissions(), rationaleTitle, rationaleMessage,
                denyBehavior, denyTitle, denyMessage, positiveButton, negativeButton, false, listener);
    }

    /**
     * shouldShowDialog is forwarded as the settings-handling flag of the prominent-disclosure
     * call.
     */
    public static void requestPermissionsWithCodesAndFlag(MyChartActivity activity, PermissionGroup permissionGroup,
                                                          int rationaleTitle, int rationaleMessage, DeniedPermissionBehaviorEnum denyBehavior,
                                                          int denyTitle, int denyMessage, int positiveButton, int negativeButton, boolean shouldShowDialog,
                                                          PermissionDeniedListener listener) {
        requestPermissionsInternal(activity, permissionGroup.getPermissions(), rationaleTitle, rationaleMessage,
                denyBehavior, denyTitle, denyMessage, positiveButton, negativeButton, shouldShowDialog, listener);
    }

    /**
     * Fills the dialog buttons with the default set-permissions and nevermind strings.
     */
    public static void requestPermissionsDefaultStrings(MyChartActivity activity, PermissionGroup permissionGroup,
                                                        int rationaleTitle, int rationaleMessage, DeniedPermissionBehaviorEnum denyBehavior,
                                                        int denyTitle, int denyMessage, PermissionDeniedListener listener) {
        requestPermissionsWithCodes(activity, permissionGroup, rationaleTitle, rationaleMessage, denyBehavior,
                denyTitle, denyMessage, R.string.wp_utils_permission_set_permissions, R.string.wp_utils_permission_nevermind,
                listener);
    }

    public static void requestPermissionsDefaultStringsAndFlag(MyChartActivity activity, PermissionGroup permissionGroup,
                                                               int rationaleTitle, int rationaleMessage, DeniedPermissionBehaviorEnum denyBehavior,
                                                               int denyTitle, int denyMessage, boolean shouldShowDialog, PermissionDeniedListener listener) {
        requestPermissionsWithCodesAndFlag(activity, permissionGroup, rationaleTitle, rationaleMessage,
                denyBehavior, denyTitle, denyMessage, R.string.wp_utils_permission_set_permissions,
                R.string.wp_utils_permission_nevermind, shouldShowDialog, listener);
    }

    /**
     * Rationale IDs of 0 suppress the rationale dialog, so only the denied dialog can appear, as
     * chosen by denyBehavior.
     */
    public static void requestPermissionsWithDialog(MyChartActivity activity, PermissionGroup permissionGroup,
                                                    DeniedPermissionBehaviorEnum denyBehavior, int denyTitle, int denyMessage, PermissionDeniedListener listener) {
        requestPermissionsDefaultStrings(activity, permissionGroup, 0, 0, denyBehavior, denyTitle, denyMessage, listener);
    }

    public static void requestPermissionsWithDialogAndFlag(MyChartActivity activity, PermissionGroup permissionGroup,
                                                           DeniedPermissionBehaviorEnum denyBehavior, int denyTitle, int denyMessage, boolean shouldShowDialog,
                                                           PermissionDeniedListener listener) {
        requestPermissionsDefaultStringsAndFlag(activity, permissionGroup, 0, 0,
                denyBehavior, denyTitle, denyMessage, shouldShowDialog, listener);
    }

    /**
     * All dialog text IDs 0 and NEVER_SHOW_ERROR: only the disclosures and the system prompt
     * remain, and denials reach onDeclined directly.
     */
    public static void requestPermissionsSimple(MyChartActivity activity, PermissionGroup permissionGroup,
                                                PermissionDeniedListener listener) {
        requestPermissionsDefaultStrings(activity, permissionGroup, 0, 0, DeniedPermissionBehaviorEnum.NEVER_SHOW_ERROR,
                0, 0, listener);
    }

    /**
     * requestedPermissions is kept whole for the rationale check in DisclosureFlow, while only the
     * ungranted entries are recorded and requested.
     */
    private static void requestPermissionsInternal(MyChartActivity activity, String[] requestedPermissions,
                                                   final int rationaleTitle, final int rationaleMessage,
                                                   final DeniedPermissionBehaviorEnum denyBehavior,
                                                   final int denyTitle, final int denyMessage,
                                                   final int positiveButton, final int negativeButton,
                                                   boolean shouldHandleSettings,
                                                   PermissionDeniedListener listener) {

        ArrayList<String> permsToRequest = new ArrayList<>();
        for (String permission : requestedPermissions) {
            // Blank entries count as ungranted through isPermissionGranted and so stay in the
            // request list.
            if (!isPermissionGranted(activity, permission)) {
                permsToRequest.add(permission);
            }
        }

        // E.g. a group of two permissions that are both granted leaves the list empty and ends
        // here with onGranted, showing no disclosure or prompt; an empty requestedPermissions does
        // the same.
        if (permsToRequest.size() == 0) {
            // The user has allowed permission
            listener.onGranted();
            return;
        }

        String[] permsArray = permsToRequest.toArray(new String[]{});
        // Recording happens before any dialog, so these permissions are stored as requested even
        // if the user backs out of the disclosures.
        markPermissionsRequested(permsArray);

        // The DisclosureFlow carries every setting forward; its onAccepted or onDeclined continues
        // the flow once the disclosures finish.
        com.brivitra.patientengagement.core.permissions.PermissionUtil.Companion.showProminentDisclosures(
                activity, permsArray, shouldHandleSettings, new DisclosureFlow(
                        listener, denyTitle, denyMessage, denyBehavior, activity,
                        positiveButton, negativeButton, rationaleTitle,
                        rationaleMessage, requestedPermissions, permsArray));
    }

    /**
     * The first ungranted permission gives false, and an empty group gives true.
     */
    public static boolean hasAllPermissions(Context context, PermissionGroup permissionGroup) {
        String[] perms = permissionGroup.getPermissions();
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                //Don't have permission
                return false;
            }
        }
        //Already have permission
        return true;
    }

    /**
     * True when every permission of the group has been asked for before.
     */
    public static boolean hasRequestedPermission(Context context, PermissionGroup permissionGroup) {
        // An uninitialized store gives false, matching markPermissionsRequested, which records
        // nothing in that state.
        if (!PreferenceStore.isInitialized()) {
            return false;
        }
        Set<String> requested = PreferenceStore.getStringSet(REQUESTED_PERMISSIONS_KEY);
        // Every group permission must be in the stored set; e.g. a group of two with one recorded
        // gives false, and an empty group gives true.
        for (String perm : permissionGroup.getPermissions()) {
            if (!requested.contains(perm)) {
                return false;
            }
        }
        return true;
    }

    private static void markPermissionsRequested(String[] permissions) {
        if (!PreferenceStore.isInitialized()) {
            return;
        }
        // Merges into the existing set rather than replacing it, so earlier requests stay
        // recorded.
        Set<String> requested = PreferenceStore.getStringSet(REQUESTED_PERMISSIONS_KEY);
        for (String perm : permissions) {
            // Blank names are skipped so they never enter the stored set.
            if (!StringUtils.isBlank(perm)) {
                requested.add(perm);
            }
        }
        PreferenceStore.putStringSet(REQUESTED_PERMISSIONS_KEY, requested);
    }

    private static boolean isPermissionGranted(Context context, String permission) {
        return !StringUtils.isBlank(permission) && ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Mirror of hasAllPermissions: the first granted permission gives true, and an empty group
     * gives false.
     */
    public static boolean hasAnyPermission(Context context, PermissionGroup permissionGroup) {
        String[] perms = permissionGroup.getPermissions();
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED) {
                //Have at least one permission
                return true;
            }
        }
        //Don't have any permissions
        return false;
    }

    /**
     * Built once into a static field; used by requestNeverRequestedPermissions and
     * filterGrantedWebPermissions to translate request resources.
     */
    private static Map<String, String> createWebPermissionMap() {
        Map<String, String> map = new HashMap<>();
        map.put(PermissionRequest.RESOURCE_AUDIO_CAPTURE, Manifest.permission.RECORD_AUDIO);

        map.put(PermissionRequest.RESOURCE_VIDEO_CAPTURE, Manifest.permission.CAMERA);

        // These two map to their own resource IDs, so the grant check passes those IDs to
        // checkSelfPermission unchanged.
        map.put(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        map.put(PermissionRequest.RESOURCE_MIDI_SYSEX, PermissionRequest.RESOURCE_MIDI_SYSEX);
        return map;
    }

    /**
     * Shows the yes/no denied dialog; isFromRationale picks what the positive button does, while
     * negative and dismiss map straight to onDeclined and onDismissed.
     */
    private static void showDeniedPermissionDialog(Context context, int titleId, int messageId, int positiveBtnId, int negativeBtnId, final boolean isFromRationale,
                                                   final PermissionDeniedListener permDeniedListener) {
        AlertDialogs.showYesNoFromResources(context, titleId, messageId, positiveBtnId, negativeBtnId, new AlertDialogs.YesNoListener() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                // Rationale path: the listener gets onDismissed before the app settings screen is
                // launched.
                if (isFromRationale) {
                    // Send the user to the app settings to grant the permission
                    permDeniedListener.onDismissed();
                    Intent intent = createAppSettingsIntent(context);

                    // An Activity context launches settings with startActivityForResult and
                    // request code 3101, so its onActivityResult fires on return; any other
                    // context uses startActivity.
                    if (context instanceof Activity) {
                        ((Activity)context).startActivityForResult(intent, 3101);
                    } else {
                        context.startActivity(intent);
                    }
                } else {
                    // Without the settings option the positive button only reports onAccepted; no
                    // new system prompt is made here.
                    permDeniedListener.onAccepted();
                }
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
                permDeniedListener.onDeclined();
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                permDeniedListener.onDismissed();
            }
        });
    }

    /**
     * Builds an intent for this app's details page in the system settings, using a package URI of
     * the context's package name.
     */
    public static Intent createAppSettingsIntent(Context context) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        return intent;
    }

    /**
     * Requires every permission to show a rationale; context must be an Activity because of the
     * cast, and an empty group gives true.
     */
    public static boolean shouldShowAllRationale(Context context, PermissionGroup permissionGroup) {
        String[] perms = permissionGroup.getPermissions();
        for (String perm : perms) {
            if (!((Activity)context).shouldShowRequestPermissionRationale(perm)) {
                // Don't show rationale for this permission
                return false;
            }
        }
        return true;
    }

    private static boolean shouldShowAnyRationale(MyChartActivity activity, String[] perms) {
        for (String perm : perms) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                // Show rationale for this permission
                return true;
            }
        }
        return false;
    }

    /**
     * Translates WebView resource IDs to Android permissions and requests them with denied text
     * chosen by which of microphone and camera are present; SHOW_IF_NEVER_ASK_AGAIN means that
     * text appears only on the rationale path, with a settings button.
     */
    public static void requestNeverRequestedPermissions(MyChartActivity activity, String[] permissions,
                                                        PermissionDeniedListener listener) {
        List<String> androidPerms = new ArrayList<>();
        for (String perm : permissions) {
            androidPerms.add(WEB_TO_ANDROID_PERMISSIONS.get(perm));
        }

        int titleId = R.string.wp_permissions_never_requested_error_title;
        int messageId;

        // E.g. audio and video capture map to RECORD_AUDIO and CAMERA and select the combined
        // camera-and-microphone message; audio alone selects the microphone message.
        if (androidPerms.contains(Manifest.permission.RECORD_AUDIO) && androidPerms.contains(Manifest.permission.CAMERA)) {
            messageId = R.string.wp_permissions_never_requested_camera_and_microphone_message;
        } else if (androidPerms.contains(Manifest.permission.RECORD_AUDIO)) {
            messageId = R.string.wp_permissions_never_requested_microphone_message;
        } else if (androidPerms.contains(Manifest.permission.CAMERA)) {
            messageId = R.string.wp_permissions_never_requested_camera_message;
        } else {
            // Neither camera nor microphone: both IDs 0, which PermissionRequestCallback reads as
            // no denied dialog, so denials go to onDeclined.
            titleId = 0;
            messageId = 0;
        }

        String[] permsArray = androidPerms.toArray(new String[]{});

        // No rationale text and no settings handling; the default button strings are used for the
        // denied dialog.
        requestPermissionsInternal(activity, permsArray, 0, 0,
                DeniedPermissionBehaviorEnum.SHOW_IF_NEVER_ASK_AGAIN,
                titleId, messageId, R.string.wp_utils_permission_set_permissions,
                R.string.wp_utils_permission_nevermind, false, listener);
    }

    /**
     * Keeps the original WebView resource IDs, not the Android names, for resources whose mapped
     * permission is already granted.
     */
    private static String[] filterGrantedWebPermissions(MyChartActivity activity, String[] permissions) {
        List<String> resources = new ArrayList<>();
        for (String perm : permissions) {
            if (isPermissionGranted(activity, WEB_TO_ANDROID_PERMISSIONS.get(perm))) {
                resources.add(perm);
            }
        }

        return resources.toArray(new String[]{});
    }

    /**
     * Never prompts the user: grants the subset whose Android permission is already held, else
     * denies; e.g. audio and video requested with only CAMERA granted grants just video capture.
     */
    public static void handleWebPermissionRequest(MyChartActivity activity, final PermissionRequest request) {
        String[] resources = filterGrantedWebPermissions(activity, request.getResources());

        if (resources.length > 0) {
            request.grant(resources);
        } else {
            request.deny();
        }
    }
}
