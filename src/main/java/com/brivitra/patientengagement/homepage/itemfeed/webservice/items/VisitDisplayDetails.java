/*
 * Holds a visit's date and preformatted display strings, filled by Gson from the JSON keys. Most
 * getters return the server text unchanged. getDate parses the ISO date string through the
 * MyChartRef component API, which is looked up on each call. getYear prefers the year of that
 * parsed date and falls back to the serialized Year field when no date can be produced.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;

public class VisitDisplayDetails {

    @SerializedName("Year")
    private int _year;

    @SerializedName("YearDisplayText")
    private String _yearDisplayText;

    @SerializedName("MonthDisplayText")
    private String _monthDisplayText;

    @SerializedName("WeekdayDisplayText")
    private String _weekdayDisplayText;

    @SerializedName("DayDisplayText")
    private String _dayDisplayText;

    @SerializedName("DateIso")
    private String _dateIso;

    @SerializedName("TimeDisplayText")
    private String _timeDisplayText;

    @SerializedName("ProviderDisplayText")
    private String _providerDisplayText;

    @SerializedName("DepartmentDisplayText")
    private String _departmentDisplayText;

    @SerializedName("ArrivalLocationDisplayText")
    private String _arrivalLocationDisplayText;

    public String getArrivalLocationDisplayText() {
        return _arrivalLocationDisplayText;
    }

    public Date getDate() {
        // The component API may not be registered, so the lookup result is checked before use.
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        // Returns null when the API is missing or the ISO string is blank, and skips parsing in
        // both cases.
        return myChartRefComponentAPI != null && !StringUtils.isBlank(_dateIso) ? myChartRefComponentAPI.parseDate(_dateIso) : null;
    }

    public String getDayDisplayText() {
        return _dayDisplayText;
    }

    public String getDepartmentDisplayText() {
        return _departmentDisplayText;
    }

    public String getMonthDisplayText() {
        return _monthDisplayText;
    }

    public String getProviderDisplayText() {
        return _providerDisplayText;
    }

    public String getTimeDisplayText() {
        return _timeDisplayText;
    }

    public String getWeekdayDisplayText() {
        return _weekdayDisplayText;
    }

    public int getYear() {
        // If Year is 2023 but DateIso parses to a day in 2024, this returns 2024, because the
        // parsed date wins.
        Date date = getDate();
        if (date == null) {
            // Gson leaves an int at 0 when its key is absent, so with no Year and no date this
            // returns 0.
            return _year;
        }
        // The year is read from a Calendar in the device's default time zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    public String getYearDisplayText() {
        return _yearDisplayText;
    }
}
