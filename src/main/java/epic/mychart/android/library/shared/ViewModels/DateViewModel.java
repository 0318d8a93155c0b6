/*
 * Formats one date into the month, day and year strings a date card shows, plus a full month name
 * for accessibility. All formatting happens once, in the constructor, and a null date gives empty
 * strings for all four.
 */
package epic.mychart.android.library.shared.ViewModels;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import epic.mychart.android.library.utilities.LocaleUtil;

/**
 * The parts of a date shown on a date card: month, day and year.
 */
public class DateViewModel {

    private final String mMonthText;
    private final String mMonthContentDescription;
    private final String mDayText;
    private final String mYearText;

    /**
     * @param timeZone the time zone to show the date in, or null for the device's
     */
    public DateViewModel(Date date, TimeZone timeZone) {
        Locale locale = LocaleUtil.getFormatterLocale();
        // The short month is upper-cased with the formatter locale so letters change case the way
        // that language expects; in English a March date gives "MAR" here and "March" for the
        // description.
        mMonthText = format("MMM", date, timeZone, locale).toUpperCase(locale);
        mMonthContentDescription = format("MMMM", date, timeZone, locale);
        mDayText = format("d", date, timeZone, locale);
        mYearText = format("yyyy", date, timeZone, locale);
    }

    private static String format(String pattern, Date date, TimeZone timeZone, Locale locale) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        // With no zone given, the formatter keeps its default, the device's zone.
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        return format.format(date);
    }

    public String getMonthText() {
        return mMonthText;
    }

    public String getMonthContentDescription() {
        return mMonthContentDescription;
    }

    public String getDayText() {
        return mDayText;
    }

    public String getYearText() {
        return mYearText;
    }
}
