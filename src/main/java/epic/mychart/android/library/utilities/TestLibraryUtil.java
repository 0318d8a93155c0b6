/*
 * Reads a test build's expiration date from a string resource through the shared application
 * context, and answers whether that date is set or has passed. It also builds the user-facing
 * messages that show the date in long form. Every method reads the date again on each call.
 */
package epic.mychart.android.library.utilities;

import java.util.Date;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * The expiration of a test build of the library. A test build carries its expiration date (as
 * yyyy-MM-dd in the string resource wp_test_library_expiration_date); past that date the library
 * goes into offline mode and refuses to log in.
 */
public final class TestLibraryUtil {

    private TestLibraryUtil() {
    }

    private static Date getExpirationDate() {
        // With no application context yet, the build is treated as having no expiration.
        if (MyChartManager.applicationContext == null) {
            return null;
        }
        String value = MyChartManager.applicationContext.getString(R.string.wp_test_library_expiration_date);
        return DateUtil.parseDate(value, DateUtil.DateFormatType.SERVER_DATE);
    }

    public static boolean isExpirationSet() {
        // True only when the resource parses to a date.
        return getExpirationDate() != null;
    }

    /**
     * @return true when the build has an expiration date and it has passed
     */
    public static boolean isExpired() {
        Date expiration = getExpirationDate();
        // Compared with the end of the expiration day, so the build stays usable through that
        // whole day and counts as expired from the first moment after it.
        return expiration != null && !new Date().before(DateUtil.getEndOfDay(expiration));
    }

    public static String getExpiredMessage() {
        // Dereferences the application context directly, so it needs that context to be set.
        return MyChartManager.applicationContext.getString(R.string.wp_test_library_expired_message,
                DateUtil.formatDate(MyChartManager.applicationContext, getExpirationDate(), DateUtil.DateFormatType.LONG));
    }

    public static String getWillExpireMessage() {
        return MyChartManager.applicationContext.getString(R.string.wp_test_library_will_expire_message,
                DateUtil.formatDate(MyChartManager.applicationContext, getExpirationDate(), DateUtil.DateFormatType.LONG));
    }
}
