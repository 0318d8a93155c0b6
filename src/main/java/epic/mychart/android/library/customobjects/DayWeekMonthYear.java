package epic.mychart.android.library.customobjects;

import java.util.Calendar;
import java.util.Date;

import epic.mychart.android.library.utilities.DateUtil;

/**
 * The period a chart of readings covers, ending today. Tabs show the periods from day to year,
 * or from year to day in right-to-left layouts.
 */
public enum DayWeekMonthYear {
    DAY(Calendar.DAY_OF_MONTH, 0),
    WEEK(Calendar.DAY_OF_MONTH, -6),
    MONTH(Calendar.MONTH, -1),
    YEAR(Calendar.YEAR, -1);

    private final int mCalendarField;
    private final int mAmount;

    DayWeekMonthYear(int calendarField, int amount) {
        mCalendarField = calendarField;
        mAmount = amount;
    }

    /**
     * @return the period shown at the tab position
     */
    public static DayWeekMonthYear get(int position, boolean isRightToLeft) {
        DayWeekMonthYear[] periods = values();
        int index = isRightToLeft ? periods.length - 1 - position : position;
        if (index < 0 || index >= periods.length) {
            return DAY;
        }
        return periods[index];
    }

    /**
     * @return the tab position of the period
     */
    public int getPosition(boolean isRightToLeft) {
        return isRightToLeft ? values().length - 1 - ordinal() : ordinal();
    }

    /**
     * @return the start of the first day of the period
     */
    public Date getStartDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(mCalendarField, mAmount);
        DateUtil.clearTime(calendar);
        return calendar.getTime();
    }

    /**
     * @return the end of today, where every period ends
     */
    public Date getEndDate() {
        return DateUtil.getEndOfDay(new Date());
    }
}
