/*
 * Turns server date text into Date values, and Date values into server or screen text. It also
 * does calendar arithmetic and comparisons in the device's default time zone. Parsing tries a
 * requested type's pattern on the whole text first, then falls back to SERVER_PATTERNS in order.
 * Formatting uses the US locale for server patterns and the device locale for display patterns.
 * Every method is static, and each call builds its own SimpleDateFormat, since that class is not
 * safe to share between threads. Most methods map a null date to null, false, "" or -1, while the
 * calendar helpers treat null as now.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date parsing (server formats) and formatting (display formats) for the library.
 */
public final class DateUtil {

    /**
     * How a date is written: server formats for reading and writing the web services, display
     * formats for the screen.
     */
    public enum DateFormatType {
        /**
         * The display flag picks the locale in formatDate, and the pattern is also the first one
         * parseDate(value, type) tries against the whole text.
         */
        SERVER("yyyy-MM-dd'T'HH:mm:ss", false),
        SERVER_DATE("yyyy-MM-dd", false),
        SERVER_TIME("yyyy-MM-dd'T'HH:mm:ss", false),
        SERVER_WITH_TIMEZONE("yyyy-MM-dd'T'HH:mm:ssXXX", false),
        /**
         * XXX reads either Z or an offset such as +05:30 when parsing, and writes Z for a zero
         * offset when formatting.
         */
        ISO_8601("yyyy-MM-dd'T'HH:mm:ssXXX", false),
        DATE("EEE, MMM d", true),
        DATETIME("MMM d, yyyy h:mm a", true),
        DAY_IN_WEEK_AND_FULL_MONTH("EEEE, MMMM d", true),
        DAY_IN_WEEK_AND_MONTH("EEE, MMM d", true),
        FULL("EEEE, MMMM d, yyyy", true),
        FULL_DATE_AND_TIME("EEEE, MMMM d, yyyy h:mm a", true),
        FULL_WITHOUT_TIME_OR_YEAR("EEEE, MMMM d", true),
        LONG("MMMM d, yyyy", true),
        LONG_WITHOUT_YEAR("MMMM d", true),
        MEDIUM("MMM d, yyyy", true),
        MEDIUM_DATE_AND_TIME("MMM d, yyyy h:mm a", true),
        MONTH_YEAR("MMMM yyyy", true),
        /**
         * This pattern is used only when formatDate gets no context; with a context, RELATIVE text
         * is built another way.
         */
        RELATIVE("MMM d, yyyy", true),
        TIME("h:mm a", true),
        TIME_24("HH:mm", true);

        private final String mPattern;
        private final boolean mDisplay;

        DateFormatType(String pattern, boolean display) {
            mPattern = pattern;
            mDisplay = display;
        }

        public String getPattern() {
            return mPattern;
        }

        public boolean isDisplay() {
            return mDisplay;
        }
    }

    /**
     * formatDate(Date, DateFormatStyle, TimeZone) reads these private fields directly; the flag
     * chooses device or US locale there too.
     */
    public enum DateFormatStyle {
        SERVER_DATE("yyyy-MM-dd", false),
        SHORT_HOURS_MINUTES("h:mm a", true),
        SHORT_MONTH_DATE_YEAR("M/d/yyyy", true),
        LONG_MONTH_DATE("MMMM d", true),
        LONG_MONTH_DATE_YEAR("MMMM d, yyyy", true),
        MEDIUM_MONTH_DATE_YEAR("MMM d, yyyy", true),
        MEDIUM_MONTH_DATE_YEAR_HOURS_MINUTES("MMM d, yyyy h:mm a", true),
        MEDIUM_MONTH_DATE_YEAR_HOURS_MINUTES_SECONDS("MMM d, yyyy h:mm:ss a", true);

        private final String mPattern;
        private final boolean mDisplay;

        DateFormatStyle(String pattern, boolean display) {
            mPattern = pattern;
            mDisplay = display;
        }
    }

    /**
     * Chooses which DateFormat getDateFormat returns.
     */
    public enum DateFormatStringType {
        MEDIUM_DATE,
        MONTH_DATE_SHORT
    }

    /**
     * Order matters. parse(String) stops where the pattern ends and ignores any text after it, so
     * a shorter pattern placed earlier would accept a longer text and drop its seconds,
     * milliseconds or offset. The fullest ISO forms come first, and each date-only form comes
     * after the forms with a time.
     */
    private static final String[] SERVER_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd",
            "M/d/yyyy h:mm:ss a",
            "M/d/yyyy h:mm a",
            "M/d/yyyy HH:mm",
            "M/d/yyyy"
    };
    /**
     * Matches a trailing offset written as +hh:mm, +hhmm or the letter Z; group 1 is null only in
     * the Z case.
     */
    private static final Pattern OFFSET_PATTERN = Pattern.compile("([+-])(\\d{2}):?(\\d{2})$|Z$");
    /**
     * Months that getDefaultStartDate goes back from today.
     */
    private static final int DEFAULT_RANGE_MONTHS = 3;

    private DateUtil() {
    }

    //region Parsing
    private static Date tryParse(String value, String pattern, TimeZone timeZone) {
        // The US locale keeps month names, AM/PM markers and digits readable whatever the device
        // language; a new formatter is made per call because SimpleDateFormat holds mutable state.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // into the next year.
        format.setLenient(false);
        // parseDate always passes null, so text without an offset is read in the device's time
        // zone.
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        try {
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Unlike tryParse, this accepts a date only when the pattern consumes the entire text, so a
     * typed pattern cannot match just a prefix.
     */
    private static Date tryParseWhole(String value, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(value, position);
        // On failure parse leaves the index at 0, so non-empty text gets null. For example,
        // SERVER_DATE against text that also carries a time stops after the day, the index falls
        // short of the length, and parseDate then reads the full text from the fallback list.
        return position.getIndex() == value.length() ? date : null;
    }

    /**
     * Parses a date in any of the formats the web services use.
     *
     * @return the date, or null when the text is blank or in no known format
     */
    public static Date parseDate(String value) {
        // Blank or whitespace-only input returns null before any pattern is tried; otherwise
        // surrounding spaces are trimmed.
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        String text = value.trim();
        for (String pattern : SERVER_PATTERNS) {
            Date date = tryParse(text, pattern, null);
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    /**
     * Parses a date written in the given format, falling back to the other server formats.
     */
    public static Date parseDate(String value, DateFormatType type) {
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        // A null type goes straight to the fallback list.
        Date date = type == null ? null : tryParseWhole(value.trim(), type.getPattern());
        return date != null ? date : parseDate(value);
    }

    public static Date parseDateWithFormat(String value, DateFormatType type) {
        return parseDate(value, type);
    }

    public static Date parseFormattedDate(String value, DateFormatType type) {
        return parseDate(value, type);
    }

    /**
     * Text that carries a time fails the whole-text SERVER_DATE check and falls back to the list,
     * so its time is kept rather than cut off.
     */
    public static Date parseServerDate(String value) {
        return parseDate(value, DateFormatType.SERVER_DATE);
    }

    public static Date parseIsoDate(String value) {
        return parseDate(value, DateFormatType.ISO_8601);
    }

    public static Date parseInstant(String value) {
        return parseDate(value, DateFormatType.ISO_8601);
    }

    /**
     * @return the time zone of the UTC offset the ISO text ends with, or null if it has none
     */
    public static TimeZone getTimeZone(String isoValue) {
        if (isoValue == null) {
            return null;
        }
        // Trimmed so a trailing space does not hide the offset from the end-anchored pattern.
        Matcher matcher = OFFSET_PATTERN.matcher(isoValue.trim());
        if (!matcher.find()) {
            return null;
        }
        if (matcher.group(1) == null) {
            return TimeZone.getTimeZone("UTC");
        }
        // Builds a custom GMT ID that TimeZone understands, putting back a colon the text left
        // out, e.g. -0800 becomes GMT-08:00.
        return TimeZone.getTimeZone("GMT" + matcher.group(1) + matcher.group(2) + ":" + matcher.group(3));
    }

    public static TimeZone parseTimeZone(String isoValue) {
        return getTimeZone(isoValue);
    }
    //endregion

    //region Formatting
    /**
     * Formats the date in the given format, in the device's time zone.
     *
     * @return the text, or "" when there is no date
     */
    public static String formatDate(Context context, Date date, DateFormatType type) {
        return formatDate(context, date, type, null);
    }

    public static String formatDate(Context context, Date date, DateFormatType type, TimeZone timeZone) {
        if (date == null || type == null) {
            return "";
        }
        // Only RELATIVE with a context takes this branch. Today's dates show as TIME, and other
        // dates as a relative phrase at day resolution measured from now. Today is judged by
        // isToday in the device's zone, and only the TIME path uses timeZone.
        if (type == DateFormatType.RELATIVE && context != null) {
            if (isToday(date)) {
                return formatDate(context, date, DateFormatType.TIME, timeZone);
            }
            return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
        }
        // Display patterns follow the device locale; server patterns stay in the US locale so the
        // text stays machine-readable.
        Locale locale = type.isDisplay() ? Locale.getDefault() : Locale.US;
        SimpleDateFormat format = new SimpleDateFormat(type.getPattern(), locale);
        // Without a zone the formatter uses the device's default.
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        return format.format(date);
    }

    public static String formatDate(Context context, Date date) {
        return formatDate(context, date, DateFormatType.MEDIUM);
    }

    public static String format(Context context, Date date, DateFormatType type) {
        return formatDate(context, date, type);
    }

    public static String formatDateWithType(Context context, Date date, DateFormatType type) {
        return formatDate(context, date, type);
    }

    public static String formatDateInTimeZone(Context context, Date date, DateFormatType type, TimeZone timeZone) {
        return formatDate(context, date, type, timeZone);
    }

    public static String formatDateWithTimeZone(Context context, Date date, DateFormatType type, TimeZone timeZone) {
        return formatDate(context, date, type, timeZone);
    }

    public static String formatDisplayDate(Context context, Date date) {
        return formatDate(context, date, DateFormatType.MEDIUM);
    }

    public static String getDateString(Context context, Date date) {
        return formatDate(context, date, DateFormatType.LONG);
    }

    public static String formatAccessibleDate(Context context, Date date) {
        return formatDate(context, date, DateFormatType.FULL_DATE_AND_TIME);
    }

    public static String formatStyledDate(Date date, DateFormatStyle style) {
        return formatDate(date, style, null);
    }

    public static String formatDate(Date date, DateFormatStyle style) {
        return formatDate(date, style, null);
    }

    /**
     * Formats the date in the given style, in the given time zone or the device's when it is null.
     *
     * @return the text, or "" when there is no date
     */
    public static String formatDate(Date date, DateFormatStyle style, TimeZone timeZone) {
        if (date == null || style == null) {
            return "";
        }
        // Same locale rule as the DateFormatType overload, applied to the style's own pattern and
        // flag.
        SimpleDateFormat format = new SimpleDateFormat(style.mPattern, style.mDisplay ? Locale.getDefault() : Locale.US);
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        return format.format(date);
    }

    public static String formatDateInTimeZone(Date date, DateFormatStyle style, TimeZone timeZone) {
        return formatDate(date, style, timeZone);
    }

    public static String formatWithPattern(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // The pattern is used as given, in the device locale; an invalid pattern makes
        // SimpleDateFormat throw IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static DateFormat getDateFormat(DateFormatStringType type) {
        if (type == DateFormatStringType.MONTH_DATE_SHORT) {
            return new SimpleDateFormat("MMM d", Locale.getDefault());
        }
        // Every type except MONTH_DATE_SHORT, including null, gets the locale's medium date style.
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    }
    //endregion

    //region Calendar arithmetic
    public static Calendar toCalendar(Date date) {
        // A null date leaves the calendar at the current time, so helpers built on this treat null
        // as now.
        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);
        }
        return calendar;
    }

    public static void clearTime(Calendar calendar) {
        // HOUR_OF_DAY is the 24-hour field, so this lands on midnight whatever the AM/PM state.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public static Date getStartOfDay(Date date) {
        Calendar calendar = toCalendar(date);
        clearTime(calendar);
        return calendar.getTime();
    }

    public static Date getEndOfDay(Date date) {
        Calendar calendar = toCalendar(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    public static Date getStartOfWeek() {
        Calendar calendar = Calendar.getInstance();
        clearTime(calendar);
        // The first day of the week comes from the default locale; the date moves within the
        // current week to that day.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        return calendar.getTime();
    }

    public static Date getStartOfMonth() {
        Calendar calendar = Calendar.getInstance();
        clearTime(calendar);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    public static Date getStartOfYear() {
        Calendar calendar = Calendar.getInstance();
        clearTime(calendar);
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        return calendar.getTime();
    }

    public static Date getMinimumDate() {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field first, so no time of day or milliseconds from the current
        // moment remain.
        calendar.clear();
        calendar.set(1900, Calendar.JANUARY, 1);
        return calendar.getTime();
    }

    /**
     * @return the start of the default range of readings: the start of the day three months ago
     */
    public static Date getDefaultStartDate() {
        Calendar calendar = Calendar.getInstance();
        // The months are subtracted before the time is cleared; Calendar.add pins the day when the
        // target month is shorter, e.g. a 31st lands on the 30th of a 30-day month.
        calendar.add(Calendar.MONTH, -DEFAULT_RANGE_MONTHS);
        clearTime(calendar);
        return calendar.getTime();
    }

    public static Date getDefaultEndDate(Date date) {
        return getEndOfDay(date);
    }

    public static Date addDays(Date date, int days) {
        Calendar calendar = toCalendar(date);
        // Adding to DAY_OF_MONTH rolls over month and year ends, and a negative count goes
        // backwards.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * @return the date with the given calendar fields cleared to their lowest value
     */
    public static Date truncate(Date date, int... fields) {
        if (date == null) {
            return null;
        }
        Calendar calendar = toCalendar(date);
        for (int field : fields) {
            // getActualMinimum gives the lowest value of the field for this date, e.g. 0 for
            // SECOND and 1 for DAY_OF_MONTH.
            calendar.set(field, calendar.getActualMinimum(field));
        }
        return calendar.getTime();
    }

    /**
     * @return true when the two dates are equal once the given calendar fields are cleared
     */
    public static boolean areEqualInFields(Date first, Date second, int... fields) {
        if (first == null || second == null) {
            // Two nulls count as equal, and exactly one null as unequal.
            return first == second;
        }
        return truncate(first, fields).equals(truncate(second, fields));
    }

    public static Date combineDateAndTime(Date date, Date time) {
        Calendar dateCalendar = toCalendar(date);
        Calendar timeCalendar = toCalendar(time);
        dateCalendar.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY));
        dateCalendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));
        dateCalendar.set(Calendar.SECOND, timeCalendar.get(Calendar.SECOND));
        // Milliseconds are zeroed rather than copied from time; a null date or time stands for
        // now.
        dateCalendar.set(Calendar.MILLISECOND, 0);
        return dateCalendar.getTime();
    }

    /**
     * @return the number of whole calendar days from the first date to the second
     */
    public static int daysBetween(Date start, Date end) {
        long startMillis = getStartOfDay(start).getTime();
        long endMillis = getStartOfDay(end).getTime();
        // Rounding absorbs daylight-saving shifts: across a 23-hour day the difference is 23/24 ≈
        // 0.96, which rounds to 1. The result is negative when end is before start.
        return (int) Math.round((endMillis - startMillis) / (double) DateUtils.DAY_IN_MILLIS);
    }

    public static int daysBetween(Date start, Date end, int maximum) {
        // Only the upper end is capped; negative counts pass through.
        return Math.min(daysBetween(start, end), maximum);
    }

    public static int getDaysAgo(Date date) {
        // Positive for past dates, 0 for today and negative for future ones.
        return daysBetween(date, new Date());
    }

    public static int getDateKey(int year, int month, int day) {
        // Packs the parts into one decimal number that sorts like the date while month and day
        // stay below 100, e.g. (12, 3, 4) gives 120000 + 300 + 4 = 120304.
        return year * 10000 + month * 100 + day;
    }

    public static long getDateTimeKey(int year, int month, int day, int hour, int minute) {
        // The cast to long comes before the multiply, because an eight-digit date key times 10000
        // overflows int; hour and minute fill the last four digits.
        return (long) getDateKey(year, month, day) * 10000L + hour * 100L + minute;
    }

    public static Date convertToLocal(Date utcDate) {
        if (utcDate == null) {
            return null;
        }
        // Moves the instant back by the device zone's offset at that instant. For example, at
        // UTC+2 a value of 12:00 UTC becomes 10:00 UTC, which prints as 12:00 in the device's
        // zone.
        return new Date(utcDate.getTime() - TimeZone.getDefault().getOffset(utcDate.getTime()));
    }
    //endregion

    //region Comparisons
    public static boolean isSameDay(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        Calendar a = toCalendar(first);
        Calendar b = toCalendar(second);
        // Year and day-of-year are compared in the device's zone, so two instants on one local day
        // match even if they fall on different UTC days.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameMonth(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        Calendar a = toCalendar(first);
        Calendar b = toCalendar(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.MONTH) == b.get(Calendar.MONTH);
    }

    public static boolean isSameDateTime(Date first, Date second) {
        // Clearing seconds and milliseconds makes this equality to the minute, e.g. 10:15:59.999
        // and 10:15:00 count as the same.
        return areEqualInFields(first, second, Calendar.SECOND, Calendar.MILLISECOND);
    }

    public static boolean isSameTime(Date first, Date second) {
        return isSameDateTime(first, second);
    }

    public static boolean isSameInstant(Date first, Date second) {
        return first != null && second != null && first.getTime() == second.getTime();
    }

    public static boolean isToday(Date date) {
        return isSameDay(date, new Date());
    }

    public static boolean isToday(Date date, TimeZone timeZone) {
        if (date == null) {
            return false;
        }
        // Both calendars share one zone, so the date and now are compared as days in that zone; a
        // null zone means the device's.
        Calendar a = Calendar.getInstance(timeZone == null ? TimeZone.getDefault() : timeZone);
        a.setTime(date);
        Calendar b = Calendar.getInstance(a.getTimeZone());
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isTomorrow(Date date) {
        return isSameDay(date, addDays(new Date(), 1));
    }

    public static boolean isYesterday(Date date) {
        return isSameDay(date, addDays(new Date(), -1));
    }

    public static boolean isInCurrentYear(Date date) {
        // Compares the date's year in the device's zone with the current year.
        return date != null && toCalendar(date).get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * @return true when the date is before the start of today
     */
    public static boolean isInPast(Date date) {
        // Times earlier today do not count as past here, while isOverdue counts them as soon as
        // the instant has gone by.
        return date != null && date.before(getStartOfDay(new Date()));
    }

    public static boolean isOverdue(Date date) {
        return date != null && date.before(new Date());
    }
    //endregion

    //region Conversions
    public static long toMillis(Date date) {
        // -1 stands for a null date, and fromMillis turns -1 back into null.
        return date == null ? -1 : date.getTime();
    }

    public static long dateToLong(Date date) {
        return toMillis(date);
    }

    public static Date fromMillis(long millis) {
        return millis == -1 ? null : new Date(millis);
    }

    public static Date longToDate(long millis) {
        return fromMillis(millis);
    }
    //endregion
}
