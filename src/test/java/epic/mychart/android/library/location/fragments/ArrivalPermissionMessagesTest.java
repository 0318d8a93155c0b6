/*
 * Checks that the accessibility text for the arrival enable button is the enable label followed by
 * a phrase naming whichever prerequisites the flag bits leave unmet.
 */
package epic.mychart.android.library.location.fragments;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import epic.mychart.android.library.R;

@RunWith(RobolectricTestRunner.class)
public class ArrivalPermissionMessagesTest {

    @Test
    public void enableMessageNamesWhatTheMetFlagsLeaveMissing() {
        Context context = RuntimeEnvironment.getApplication();
        String enable = context.getString(R.string.wp_appointment_arrival_enable_button);
        // Met prerequisites: Bluetooth 1, location 2, exact alarm 4.
        int[] missingByFlags = {
                R.string.wp_appointment_arrival_accessibility_enable_button_location_bluetooth_alarm_missing,
                R.string.wp_appointment_arrival_accessibility_enable_button_location_alarm_missing,
                R.string.wp_appointment_arrival_accessibility_enable_button_alarm_bluetooth_missing,
                R.string.wp_appointment_arrival_accessibility_enable_button_alarm_missing,
                R.string.wp_appointment_arrival_accessibility_enable_button_location_bluetooth_missing,
                R.string.wp_appointment_arrival_accessibility_enable_button_location_missing,
                R.string.wp_appointment_arrival_accessibility_enable_button_bluetooth_missing,
        };
        // The array index is the flags value itself; for example, 3 means Bluetooth and location
        // are met, so index 3 names only the alarm, and 6 leaves only Bluetooth missing.
        for (int flags = 0; flags < missingByFlags.length; flags++) {
            // The phrase is expected to follow the label directly, with no separator added.
            assertEquals("flags " + flags, enable + context.getString(missingByFlags[flags]),
                    ArrivalPermissionMessages.INSTANCE.getAccessibilityEnableMessage(context, flags));
        }
        // With all three bits set, giving 7, nothing is missing and only the label is expected.
        assertEquals(enable, ArrivalPermissionMessages.INSTANCE.getAccessibilityEnableMessage(context, 7));
    }
}
