/*
 * Builds the localized strings for the appointment arrival permission screen, and answers yes/no
 * questions about which location, background location and alarm rationales to show and which are
 * satisfied or required. Each text method reads the Context's string resources, often formatting
 * in the shared "always" label or the app name. Many methods branch on Build.VERSION.SDK_INT, so
 * the same call gives different text or answers on different releases. The status methods combine
 * a LocationPermissionStatus and an isAlarmGranted flag from the caller with live PermissionUtil
 * checks, so repeated calls can change as the user grants permissions. The object keeps no state
 * of its own, so its methods can be called in any order.
 */
package epic.mychart.android.library.location.fragments

import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.brivitra.patientengagement.core.permissions.PermissionGroup
import epic.mychart.android.library.R
import epic.mychart.android.library.utilities.LocationUtil
import epic.mychart.android.library.utilities.LocationUtil.LocationPermissionStatus
import epic.mychart.android.library.utilities.PermissionUtil

// Groups the logic for choosing the titles, button texts and other strings shown for the appointment arrival permissions.
internal object ArrivalPermissionMessages {

    fun getLocationErrorText(context: Context): String {
        // The "always" label is fetched on its own and passed as a format argument, the same way
        // the button, learn-more, confirmation and instructions texts below insert it.
        val always = context.getString(R.string.wp_permissions_location_Android_always)
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_location_error_android_always, always)
    }

    fun getLocationPreciseErrorText(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_location_confirmation_error_android_precise)
    }

    fun getBluetoothConfirmationText(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_bluetooth_confirmation_android)
    }

    fun getExactAlarmConfirmationText(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_exact_alarm_confirmation_android)
    }

    // ----------------------------------------------------------------------------------------------------------------
    // Button texts depend on the state of the permissions and on the Android version.
    // ----------------------------------------------------------------------------------------------------------------
    fun getBluetoothButtonText(context: Context): String {
        // The order of checks matters. When LocationUtil reports the Bluetooth permission as
        // required, the "_permissions" variant wins whatever PermissionUtil says. Otherwise the
        // plain text is used if the BLUETOOTH group is fully granted or was requested before. The
        // "_permissions" variant is used only when it was never requested.
        return if (LocationUtil.isBluetoothPermissionRequired()) {
            context.getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_bluetooth_button_android_permissions)
        } else if (PermissionUtil.hasAllPermissions(context, PermissionGroup.BLUETOOTH)) {
            context.getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_bluetooth_button_android)
        } else if (PermissionUtil.hasRequestedPermission(context, PermissionGroup.BLUETOOTH)) {
            context.getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_bluetooth_button_android)
        } else {
            context.getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_bluetooth_button_android_permissions)
        }
    }

    fun getExactAlarmButtonText(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_exact_alarm_button_android)
    }

    fun getLocationButtonText(context: Context, status: LocationPermissionStatus): String {
        val always = context.getString(R.string.wp_permissions_location_Android_always)
        // Both missing-background and missing-multiple statuses share one text. Below API 31 (S)
        // the "always" label is formatted in, while on API 31 and up a separate string without a
        // format argument is used. Any status not listed, including ALL_PREREQUISITE_MET, falls
        // through to the generic location button text.
        return when (status) {
            LocationPermissionStatus.MISSING_BACKGROUND_LOCATION_PERMISSION,
            LocationPermissionStatus.MISSING_MULTIPLE_LOCATION_PERMISSIONS -> if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                // Android 11 and below.
                context.getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_location_button_android_always, always)
            } else {
                // Android 12+.
                context.getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_location_all_button_android)
            }
            LocationPermissionStatus.MISSING_PRECISE_LOCATION_PERMISSION -> context.getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_location_precise_button_android)
            LocationPermissionStatus.MISSING_LOCATION_SERVICE -> context.getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_location_service_button_android)
            else -> context.getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_location_button_android)
        }
    }

    fun getArrivalEnableButtonText(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_enable_button)
    }

    fun getArrivalDeclineButtonText(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_decline_button)
    }

    // ----------------------------------------------------------------------------------------------------------
    // "Learn More" texts describing why each feature is needed.
    // ----------------------------------------------------------------------------------------------------------
    fun getLocationLearnMoreText(context: Context): String {
        val appName = context.getString(R.string.app_name)
        val always = context.getString(R.string.wp_permissions_location_Android_always)
        // This default paragraph, which takes only the app name, is kept only below API 29 (Q). S
        // is tested before Q, so an API 31 device gets the precise variant and not the "always"
        // one. Both later variants take "always" first and the app name second.
        var locationPermissionsRequired = context.getString(R.string.wp_appointment_arrival_permissions_activity_location_learnmore_android_p1, appName)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+
            locationPermissionsRequired = context.getString(R.string.wp_appointment_arrival_permissions_activity_location_learnmore_android_p1_precise, always, appName)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10 / 11
            locationPermissionsRequired = context.getString(R.string.wp_appointment_arrival_permissions_activity_location_learnmore_android_p1_always, always, appName)
        }

        val locationBackgroundAccessRequired = context.getString(R.string.wp_appointment_arrival_permissions_activity_location_learnmore_p2, appName)
        // The paragraphs are joined with a blank line between them, so paragraphs A and B give
        // "A\n\nB".
        return TextUtils.join("\n\n", arrayOf<String>(locationPermissionsRequired, locationBackgroundAccessRequired))
    }

    fun getLocationWarningText(context: Context, status: LocationPermissionStatus): String {
        val while_using = context.getString(R.string.wp_permissions_location_Android_while_using)
        // On API 31 and up the status is ignored. Below that, only
        // MISSING_BACKGROUND_LOCATION_PERMISSION gets the "while using" warning. Every other
        // status, ALL_PREREQUISITE_MET included, gets the permission-denied warning.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+
            context.getString(R.string.wp_appointment_arrival_permissions_activity_location_warning_android_all)
        } else if (status == LocationPermissionStatus.MISSING_BACKGROUND_LOCATION_PERMISSION) {
            // Only background location is missing.
            context.getString(R.string.wp_appointment_arrival_permissions_activity_location_warning_android, while_using)
        } else {
            context.getString(R.string.wp_appointment_arrival_permissions_activity_location_permission_denied_warning_android)
        }
    }

    fun getLocationConfirmationText(context: Context): String {
        val always = context.getString(R.string.wp_permissions_location_Android_always)
        // From API 29 (Q) the confirmation names the "always" option. Older releases use the plain
        // confirmation with no format argument.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.getString(R.string.wp_appointment_arrival_permissions_activity_location_confirmation_android_always, always)
        } else {
            context.getString(R.string.wp_appointment_arrival_permissions_activity_location_confirmation_android)
        }
    }

    fun getLocationPreciseInstructions(context: Context): String {
        val always = context.getString(R.string.wp_permissions_location_Android_always)
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_location_instructions_android_precise, always)
    }

    fun getLocationTitle(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_location_title_android)
    }

    fun getBluetoothLearnMoreText(context: Context): String {
        val appName = context.getString(R.string.app_name)
        val bluetoothEnabled = context.getString(R.string.wp_appointment_arrival_permissions_activity_bluetooth_learnmore_p1, appName)
        val bluetoothScanPermission = context.getString(R.string.wp_appointment_arrival_permissions_activity_bluetooth_learnmore_p2)
        val bluetoothConnectPermission = context.getString(R.string.wp_appointment_arrival_permissions_activity_bluetooth_learnmore_p3, appName)
        // Three paragraphs separated by blank lines. The first and third take the app name and the
        // middle one takes none.
        return TextUtils.join("\n\n", arrayOf<String>(bluetoothEnabled, bluetoothScanPermission, bluetoothConnectPermission))
    }

    fun getExactAlarmLearnMoreText(context: Context): String {
        val appName = context.getString(R.string.app_name)
        val alarmDescription1 = context.getString(R.string.wp_appointment_arrival_permissions_activity_exact_alarm_learnmore_p1, appName)
        val alarmDescription2 = context.getString(R.string.wp_appointment_arrival_permissions_activity_exact_alarm_learnmore_p2)
        // Two paragraphs separated by a blank line, and only the first takes the app name.
        return TextUtils.join("\n\n", arrayOf<String>(alarmDescription1, alarmDescription2))
    }

    fun getBluetoothAccessibilityTitle(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_bluetooth_title_accessibility)
    }

    fun getLearnMoreButtonText(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_learnmore_button)
    }

    fun getLocationPreciseConfirmationText(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_location_confirmation_android_precise)
    }

    fun getBluetoothTitle(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_bluetooth_title)
    }

    fun getExactAlarmTitle(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_exact_alarm_title)
    }

    fun getInstructionsText(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_instructions)
    }

    fun getPermissionsActivityTitle(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_title)
    }

    /**
     * Returns a string for the accessibility label for the 'Enable Arrival' button.
     * @param context The context to pull strings from resources.
     * @param missingFlags The flags indicating which missing permissions exist
     */
    fun getAccessibilityEnableMessage(context: Context, missingFlags: Int): String {
        // The result starts with the same text as getArrivalEnableButtonText, and the case string
        // is appended with no separator, so any spacing has to come from the resources. A value
        // outside 0 to 6 matches no case, and the plain enable button text is returned.
        val enableMessage = StringBuilder(context.getString(R.string.wp_appointment_arrival_enable_button))
        // The cases pair each value with a string, e.g. 3 names only the alarm, 5 only location
        // and 6 only Bluetooth, while 0 names all three. The meaning of the individual bits is set
        // by the caller.
        when (missingFlags) {
            0 -> enableMessage.append(context.getString(R.string.wp_appointment_arrival_accessibility_enable_button_location_bluetooth_alarm_missing))
            1 -> enableMessage.append(context.getString(R.string.wp_appointment_arrival_accessibility_enable_button_location_alarm_missing))
            2 -> enableMessage.append(context.getString(R.string.wp_appointment_arrival_accessibility_enable_button_alarm_bluetooth_missing))
            3 -> enableMessage.append(context.getString(R.string.wp_appointment_arrival_accessibility_enable_button_alarm_missing))
            4 -> enableMessage.append(context.getString(R.string.wp_appointment_arrival_accessibility_enable_button_location_bluetooth_missing))
            5 -> enableMessage.append(context.getString(R.string.wp_appointment_arrival_accessibility_enable_button_location_missing))
            6 -> enableMessage.append(context.getString(R.string.wp_appointment_arrival_accessibility_enable_button_bluetooth_missing))
        }
        return enableMessage.toString()
    }

    fun isPrerequisiteMissing(status: LocationPermissionStatus): Boolean {
        // True for every status except ALL_PREREQUISITE_MET, MISSING_LOCATION_SERVICE included.
        return status != LocationPermissionStatus.ALL_PREREQUISITE_MET
    }

    fun isLocationSatisfied(context: Context, isAlarmGranted: Boolean, status: LocationPermissionStatus): Boolean {
        // Always false below API 31. From API 31, && binds tighter than ||, so the result is true
        // when all prerequisites are met, or when the alarm is not granted and the whole LOCATION
        // group is held. For example, on API 33 with MISSING_PRECISE_LOCATION_PERMISSION and
        // location granted, an isAlarmGranted of false gives true, while true gives false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (status == LocationPermissionStatus.ALL_PREREQUISITE_MET || !isAlarmGranted && PermissionUtil.hasAllPermissions(context, PermissionGroup.LOCATION))
    }

    fun shouldShowLocationRationale(context: Context, isAlarmGranted: Boolean, status: LocationPermissionStatus): Boolean {
        // On API 31 and up, with the alarm not granted and prerequisites unmet, this is exactly
        // the negation of isLocationSatisfied, since it turns only on the LOCATION group check.
        // With the alarm granted, or below API 31, both methods return false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && status != LocationPermissionStatus.ALL_PREREQUISITE_MET && !isAlarmGranted && !PermissionUtil.hasAllPermissions(context, PermissionGroup.LOCATION)
    }

    fun isBackgroundLocationSatisfied(context: Context, isAlarmGranted: Boolean, status: LocationPermissionStatus): Boolean {
        // Unlike isLocationSatisfied, the ALL_PREREQUISITE_MET test sits outside the version
        // check, so it returns true on any release once prerequisites are met. The
        // BACKGROUND_LOCATION group check counts only on API 31 and up with the alarm not granted.
        return status == LocationPermissionStatus.ALL_PREREQUISITE_MET || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !isAlarmGranted && PermissionUtil.hasAllPermissions(context, PermissionGroup.BACKGROUND_LOCATION)
    }

    fun shouldShowBackgroundLocationRationale(context: Context, isAlarmGranted: Boolean, status: LocationPermissionStatus): Boolean {
        // This mirrors shouldShowLocationRationale but checks the BACKGROUND_LOCATION group. On
        // API 31 and up, with the alarm not granted and prerequisites unmet, it is the negation of
        // isBackgroundLocationSatisfied.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && status != LocationPermissionStatus.ALL_PREREQUISITE_MET && !isAlarmGranted && !PermissionUtil.hasAllPermissions(context, PermissionGroup.BACKGROUND_LOCATION)
    }

    fun shouldShowAlarmRationale(isAlarmGranted: Boolean, status: LocationPermissionStatus): Boolean {
        // The threshold here is API 30 (R), not S, so this can be true on API 30 where the
        // location rationales cannot. For example, API 30 with the alarm not granted and
        // MISSING_BACKGROUND_LOCATION_PERMISSION gives true. A missing location service suppresses
        // it.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && !isAlarmGranted && status != LocationPermissionStatus.ALL_PREREQUISITE_MET
                && status != LocationPermissionStatus.MISSING_LOCATION_SERVICE)
    }

    /**
     * Indicates whether or not Background Location needs to be displayed as required.
     * @return `true` if background location permissions -must- be granted
     */
    fun isBackgroundLocationRequired(isAlarmGranted: Boolean, status: LocationPermissionStatus): Boolean {
        // Unlike the rationale methods, this needs isAlarmGranted to be true. On API 31 and up
        // with the alarm granted, MISSING_BACKGROUND_LOCATION_PERMISSION gives true, while
        // MISSING_LOCATION_SERVICE or ALL_PREREQUISITE_MET give false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && isAlarmGranted
                && status != LocationPermissionStatus.ALL_PREREQUISITE_MET
                && status != LocationPermissionStatus.MISSING_LOCATION_SERVICE
    }
}
