/*
 * Binds a visit's weekday, month, day and year labels to four stacked text views, hiding any label
 * whose text is blank. bind and bindDates take the display strings ready-made from
 * VisitDisplayDetails and decide only whether the year appears. shouldShowYear works that out by
 * comparing the visit's Date with the device clock. clear blanks all four labels but, unlike a
 * bind, leaves the view's own visibility as it was.
 */
package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.VisitDisplayDetails;

import java.util.Calendar;
import java.util.Date;

/**
 * Shows a visit date as a vertical stack: weekday, month, day and, when needed, the year.
 */
public class StackedDateView extends LinearLayout {

    private TextView weekdayText;
    private TextView monthText;
    private TextView dayText;
    private TextView yearText;

    public StackedDateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public StackedDateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * A date needs its year shown when it does not fall in the current year, or always when forced.
     */
    public static boolean shouldShowYear(@Nullable Date date, boolean forceYear) {
        if (forceYear) {
            return true;
        }
        if (date == null) {
            return false;
        }
        // Both Calendars use the default time zone, so the comparison uses local years: a visit on
        // 31 December of last year shows its year even when only a day has passed.
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        return now.get(Calendar.YEAR) != then.get(Calendar.YEAR);
    }

    private void initViews() {
        // Set before inflating, so the children stack vertically even if the constructor's
        // attributes chose another orientation.
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.wp_hmp_stacked_date, this, true);
        weekdayText = findViewById(R.id.wp_weekday_text);
        monthText = findViewById(R.id.wp_month_text);
        dayText = findViewById(R.id.wp_day_text);
        yearText = findViewById(R.id.wp_year_text);
    }

    private static void setText(TextView view, String text) {
        if (StringUtils.isBlank(text)) {
            // The text is cleared as well as hidden, so a hidden label never keeps an old date.
            view.setText("");
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    public void bind(@Nullable VisitDisplayDetails details) {
        bindDates(details, false);
    }

    public void bindDates(@Nullable VisitDisplayDetails details, boolean forceYear) {
        if (details == null) {
            clear();
            return;
        }
        setText(weekdayText, details.getWeekdayDisplayText());
        setText(monthText, details.getMonthDisplayText());
        setText(dayText, details.getDayDisplayText());
        if (shouldShowYear(details.getDate(), forceYear)) {
            setText(yearText, details.getYearDisplayText());
        } else {
            // Passing null goes through setText's blank branch and hides the year label.
            setText(yearText, null);
        }
        // Undoes any GONE or INVISIBLE the owner set on the whole view, so a bind always shows it;
        // a null details only clears the labels and leaves visibility as it was.
        setVisibility(View.VISIBLE);
    }

    public void clear() {
        setText(weekdayText, null);
        setText(monthText, null);
        setText(dayText, null);
        setText(yearText, null);
    }

    public void setTextColor(int color) {
        weekdayText.setTextColor(color);
        monthText.setTextColor(color);
        dayText.setTextColor(color);
        yearText.setTextColor(color);
    }
}
