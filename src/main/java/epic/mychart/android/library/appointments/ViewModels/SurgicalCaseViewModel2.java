/*
 * Builds the display data for one surgical case: a title section whose text is computed when
 * resolved with a Context, one CaseProcedureViewModel per procedure, and patient instructions when
 * the case has any. The title combines the case date with either a fuzzy AM/PM part of day or an
 * exact surgery time, picks a plural string by procedure count, and appends a time zone name when
 * the case zone differs from the device default. The accessors return what the constructor stored.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;
import android.text.format.DateFormat;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.SurgicalCase;
import epic.mychart.android.library.appointments.Models.SurgicalProcedure;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.shared.ViewModels.OrganizationSectionViewModel;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
    * Represents the data for a surgical case.
    */
public class SurgicalCaseViewModel2 {
    private OrganizationSectionViewModel titleModel;
    private PatientInstructionViewModel caseDetails;
    private List<CaseProcedureViewModel> procedureRows;

    /**
     * Initializes a new view model with the given surgical case info.
     *
     * @param surgicalCase The surgical case data
     * @param timeZone The timezone that the surgical case is scheduled in
     */
    public SurgicalCaseViewModel2(final SurgicalCase surgicalCase, final TimeZone timeZone) {
        setTitleModel(new OrganizationSectionViewModel(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
            @Override
            public String resolve(Context context) {
                // Must be non-null, since isEmpty is called on it below.
                String timeOfDayString = surgicalCase.getTimeOfDay();
                String startTimeOfDay = "";
                Date caseDate = surgicalCase.getDate();
                //Default placeholders
                String timeFormatted = "";
                String timeOfDay = "";

                // Without a case date the title resolves to an empty string.
                if (caseDate != null) {
                    //<Date, without time or year>
                    timeFormatted = DateUtil.formatDate(context, caseDate, DateUtil.DateFormatType.FULL_WITHOUT_TIME_OR_YEAR);
                    //<time, either a fuzzy AM/PM or the exact surgery time>
                    if (!timeOfDayString.isEmpty()) {
                        timeOfDayString = timeOfDayString.toUpperCase();
                        if (timeOfDayString.contains("AM")) {
                            startTimeOfDay = "AM";
                        } else if (timeOfDayString.contains("PM")) {
                            startTimeOfDay = "PM";
                        }
                    } else if (!StringUtil.isNullOrEmpty(surgicalCase.getSurgeryTime())) {
                        // The exact time is formatted from caseDate in the case's time zone, in
                        // 24-hour or 12-hour form to match the device setting.
                        timeOfDay = DateUtil.formatDateInTimeZone(context, caseDate,
                                DateFormat.is24HourFormat(context) ? DateUtil.DateFormatType.TIME_24 : DateUtil.DateFormatType.TIME,
                                timeZone);
                        startTimeOfDay = timeOfDay;
                    }

                    // A null procedure list counts as 0 here; the count only selects the plural
                    // form.
                    final int procedureCount = surgicalCase.getProcedures() == null ? 0 : surgicalCase.getProcedures().size();
                    // With no AM, PM or exact time the title shows just the date; for example a
                    // time of day of "Morning" becomes "MORNING", matches neither, and ends here.
                    if (startTimeOfDay.isEmpty()) {
                        timeFormatted = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_none, procedureCount, timeFormatted);
                    } else {
                        // A fuzzy time of day uses the AM/PM wording that fits the device's 24-hour setting.
                        if (!timeOfDayString.isEmpty()) {
                            // On a 24-hour device a time of day of "am" becomes "AM" and selects
                            // the 24-hour AM plural with the date as its argument.
                            if (DateFormat.is24HourFormat(context)) {
                                if (startTimeOfDay.equals("AM")) {
                                    timeFormatted = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_fuzzy_24Hour_AM, procedureCount, timeFormatted);
                                } else if (startTimeOfDay.equals("PM")) {
                                    timeFormatted = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_fuzzy_24Hour_PM, procedureCount, timeFormatted);
                                } else
                                    timeFormatted = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_none, procedureCount, timeFormatted);
                            } else {
                                if (startTimeOfDay.equals("AM")) {
                                    timeFormatted = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_fuzzy_12Hour_AM, procedureCount, timeFormatted);
                                } else if (startTimeOfDay.equals("PM")) {
                                    timeFormatted = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_fuzzy_12Hour_PM, procedureCount, timeFormatted);
                                } else
                                    timeFormatted = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_none, procedureCount, timeFormatted);
                            }
                        } else {
                            // An exact time fills the second format argument after the date, as
                            // produced by the formatting step above.
                            timeFormatted = context.getResources().getQuantityString(R.plurals.wp_appointment_surgical_details_title_time_full, procedureCount, timeFormatted, startTimeOfDay);
                        }
                    }


                    // <timezone, if needed>
                    if (!startTimeOfDay.isEmpty() && !TimeZone.getDefault().equals(timeZone)) {
                        String timezone = AppointmentService.getTimeZoneDisplayName(timeZone, caseDate);
                        if (!StringUtil.isNullOrEmpty(timezone)) {
                            timeFormatted = context.getString(R.string.wp_futureappointmenttime_timetimezone, timeFormatted, timezone);
                        }
                    }
                    return timeFormatted;
                }
                return "";
            }
        })));
        List<CaseProcedureViewModel> procedureViewModels = new ArrayList<>();
        // Unlike the count in the title, this loop requires getProcedures to be non-null.
        for (SurgicalProcedure procedure : surgicalCase.getProcedures()) {
            procedureViewModels.add(new CaseProcedureViewModel(procedure));
        }
        setProcedureRows(procedureViewModels);
        // Adapt the case details:
        if (PatientInstructionViewModel.hasInstructions(surgicalCase)) {
            setCaseDetails(new PatientInstructionViewModel(surgicalCase));
        }
    }

    public OrganizationSectionViewModel getTitleModel() {
        return titleModel;
    }

    public PatientInstructionViewModel getCaseDetails() {
        return caseDetails;
    }

    public List<CaseProcedureViewModel> getProcedureRows() {
        return procedureRows;
    }

    public void setTitleModel(OrganizationSectionViewModel titleModel) {
        this.titleModel = titleModel;
    }

    public void setCaseDetails(PatientInstructionViewModel caseDetails) {
        this.caseDetails = caseDetails;
    }

    public void setProcedureRows(List<CaseProcedureViewModel> procedureRows) {
        this.procedureRows = procedureRows;
    }
}
