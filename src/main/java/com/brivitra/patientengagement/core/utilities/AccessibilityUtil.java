package com.brivitra.patientengagement.core.utilities;

import android.content.Context;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

/**
 * Static methods for accessibility
 */
public final class AccessibilityUtil {

    private AccessibilityUtil() {
    }

    /**
     * Announces text to the user using Talkback, if Talkback is enabled.
     *
     * @param context The context of the current activity, from which an AccessibilityManager can be obtained
     * @param text    The text to announce
     */
    public static void announceText(Context context, String text) {
        // Announcements are sent only when touch exploration is on, so plain accessibility
        // services without it get nothing.
        if (isTouchExplorationEnabled(context)) {
            // A null text is dropped quietly rather than added to the event.
            if (text != null) {
                AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                event.getText().add(text);
                AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                manager.sendAccessibilityEvent(event);
            }
        }
    }

    /**
     * Retrieves a string from resources and announces to the user using Talkback, if Talkback is enabled.
     *
     * @param context    The context of the current activity, from which an AccessibilityManager can be obtained
     * @param stringRsId Resource id which contains the string
     *
     * @see #announceText(Context, String)
     */
    public static void announceResource(Context context, int stringRsId) {
        // getString throws if the resource id does not exist, even when touch exploration is off.
        announceText(context, context.getString(stringRsId));
    }

    /**
     * Whether the user turned animations off in the device settings.
     */
    public static boolean prefersReducedMotion(Context context) {
        if (context == null) {
            return false;
        }
        return Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f) == 0f;
    }

    /**
     * Use this method to determine if accessibility services are enabled on the device
     * Will return true if services are enabled in settings, such as TalkBack
     */
    public static boolean isAccessibilityEnabled(Context context) {

        boolean retval = false;
        // A null context counts as "not enabled" rather than throwing.
        if(context == null) {
            return retval;
        }

        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // getSystemService may return null, which is also treated as disabled.
        if(am != null && am.isEnabled()) {
            retval = true;
        }
        return retval;
    }

    /**
     * Use this method to determine if exploration services are enabled on the device
     * Will return true if exploration is enabled in settings, such as TalkBack
     */
    public static boolean isTouchExplorationEnabled(Context context) {

        boolean retval = false;
        if(context == null) {
            return retval;
        }

        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Touch exploration is narrower than isEnabled: a service can be enabled without it.
        if(am != null && am.isTouchExplorationEnabled()) {
            retval = true;
        }
        return retval;
    }
}
