/*
 * Checks that saveLoginPreference keeps a chosen identifier per username, and that formatUsername
 * returns it, or the username when none is kept.
 */
package epic.mychart.android.library.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyChartRefComponentAPITest {

    @Test
    public void theChosenPersonIsKeptPerUserUntilItIsCleared() {
        MyChartRefComponentAPI api = new MyChartRefComponentAPI();
        api.saveLoginPreference("JDoe ", "A1002");

        // The saved "JDoe " matches both "jdoe" and "JDOE", so usernames are trimmed and compared
        // without case; the boolean does not change the result.
        assertEquals("A1002", api.formatUsername("jdoe", false));
        assertEquals("A1002", api.formatUsername("JDOE", true));
        // Another user has chosen no one, so the lookup gives that user's own identifier back.
        assertEquals("tfauser", api.formatUsername("TFAUser", false));

        api.saveLoginPreference("jdoe", null);
        // Saving null clears the choice, and the username comes back lower-cased.
        assertEquals("jdoe", api.formatUsername("JDoe", false));
    }
}
