/*
 * Checks tryPasscodeLogin against a passcode set through DeviceUtil2 under the key NWH, reading
 * each return as the attempts left, with -1 for a match.
 */
package epic.mychart.android.library.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The passcode login rule: each wrong passcode counts down the attempts left; the fifth removes the passcode; a right one resets the count. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeAttemptsTest {

    @Test
    public void wrongPasscodesCountDownAndTheFifthRemovesThePasscode() {
        Context context = RuntimeEnvironment.getApplication();
        MyChartRefComponentAPI api = new MyChartRefComponentAPI();
        DeviceUtil2.setPasscode("1357", "NWH");

        assertEquals(4, api.tryPasscodeLogin(context, "2468", "NWH"));
        // A match returns -1 and resets the count, as the following loop starting again at 4
        // shows.
        assertEquals(-1, api.tryPasscodeLogin(context, "1357", "NWH"));
        for (int left = 4; left > 0; left--) {
            assertEquals(left, api.tryPasscodeLogin(context, "0000", "NWH"));
        }
        assertTrue(DeviceUtil2.isPasscodeEnabled("NWH"));
        // Five wrong passcodes in a row return 0 and disable the passcode.
        assertEquals(0, api.tryPasscodeLogin(context, "0000", "NWH"));
        assertFalse(DeviceUtil2.isPasscodeEnabled("NWH"));
        // With the passcode gone, the old one no longer matches, and counting starts again from 4.
        assertEquals(4, api.tryPasscodeLogin(context, "1357", "NWH"));
    }
}
