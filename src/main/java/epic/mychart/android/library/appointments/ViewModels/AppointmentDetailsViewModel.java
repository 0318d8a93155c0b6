/*
 * Turns each appointment event into values on five observables that a details view can bind to.
 * The date text is a LocalizedText whose resolver builds the string only when read with a Context,
 * using ED, admission, surgery-time and time-zone rules. The organization name and the
 * organization info are always set together or cleared together. setListener keeps nothing, and
 * isValid accepts every event.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;
import android.text.format.DateFormat;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.Date;
import java.util.TimeZone;

/**
 * Appointment view model object for the AppointmentDetails view.
 */
public class AppointmentDetailsViewModel implements ViewModelBinder {
    //---- Observables ----
    //Header text observable
    public final PEChangeObservable<LocalizedText> headerText = new PEChangeObservable<LocalizedText>(null);
    //Date text observable
    public final PEChangeObservable<LocalizedText> dateText = new PEChangeObservable<LocalizedText>(null);
    //Organization name text observable
    public final PEChangeObservable<LocalizedText> organizationText = new PEChangeObservable<LocalizedText>(null);
    //The organization info observable, if any
    public final PEChangeObservable<OrganizationInfo> organizationInfo = new PEChangeObservable<>(null);
    //The boolean of whether or not this appointment has new activity
    public final PEChangeObservable<Boolean> hasNewActivity = new PEChangeObservable<Boolean>(false);

    /**
     * Ignores its argument, so no listener is held.
     */
    @Override
    public void setListener(Object obj) {

    }

    /**
     * Every event overwrites each observable, so no value from a previous appointment remains.
     */
    @Override
    public void onAppointmentEvent(AppointmentBinding eventInfo) {
        // Captured as final for the anonymous resolver, which runs later and reads the
        // appointment's state at that time.
        final Appointment appointment = eventInfo.appointment;
        //Visit Type text
        headerText.setValue(appointment.getVisitTypeDisplay());

        dateText.setValue(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
            @Override
            public String resolve(Context context) {
                String dateString = null;

                // On-demand visits and e-visits get null date text.
                if (appointment.isOnDemand() || appointment.hasEVisit()) {
                    dateString = null;
                } else {
                    Date date = appointment.getAdjustedDateTime();
                    if (date == null) {
                        return null;
                    }

                    TimeZone displayTimezone = appointment.getDisplayTimeZone();
                    // An upcoming ED visit not yet in progress gets the "expected" wording; once
                    // it is in progress, only the bare date is shown.
                    if (appointment.isUpcomingED() && !appointment.isInProgress()) {
                        dateString = context.getString(R.string.wp_ed_visit_expected_date, DateUtil.formatDate(context, date, DateUtil.DateFormatType.DAY_IN_WEEK_AND_FULL_MONTH, displayTimezone));
                    } else if (appointment.isUpcomingED() && appointment.isInProgress()) {
                        //If the visit is in an inprogress ED appointment, we will only show the date.
                        dateString = DateUtil.formatDate(context, date, DateUtil.DateFormatType.DAY_IN_WEEK_AND_FULL_MONTH, displayTimezone);
                    } else {
                        // A time is shown only for admissions with a known time. When a surgery
                        // time of day exists, the FULL date is used instead and a fuzzy AM/PM
                        // label is added. Example: an admission with a known time and no surgery
                        // time gives the full date and time.
                        boolean showTime = !appointment.isTimeTbd() && appointment.isAdmission();
                        dateString = DateUtil.formatDate(context, date, showTime && !appointment.hasSurgeryTimeOfDay() ? DateUtil.DateFormatType.FULL_DATE_AND_TIME : DateUtil.DateFormatType.FULL, displayTimezone);
                        // Lowercased so that either case of the am/pm marker matches.
                        String surgeryTime = appointment.getSurgeryTimeOfDay().toLowerCase();

                        // The label variant follows the device's 24-hour setting; a value with
                        // neither "am" nor "pm" leaves the date unchanged.
                        if (DateFormat.is24HourFormat(context)) {
                            if (surgeryTime.contains("am")) {
                                dateString = context.getString(R.string.wp_appointment_date_label_fuzzy_24Hour_AM, dateString);
                            } else if (surgeryTime.contains("pm")) {
                                dateString = context.getString(R.string.wp_appointment_date_label_fuzzy_24Hour_PM, dateString);
                            }
                        } else {
                            if (surgeryTime.contains("am")) {
                                dateString = context.getString(R.string.wp_appointment_date_label_fuzzy_12Hour_AM, dateString);
                            } else if (surgeryTime.contains("pm")) {
                                dateString = context.getString(R.string.wp_appointment_date_label_fuzzy_12Hour_PM, dateString);
                            }
                        }

                        //Show timezone if needed
                        if (showTime) {
                            TimeZone appointmentTimezone = appointment.getDisplayTimeZone();
                            // A zone name is appended only when the appointment's zone differs
                            // from the device default and a non-empty display name is found.
                            if (!TimeZone.getDefault().equals(appointmentTimezone)) {
                                String tzName = AppointmentService.getTimeZoneDisplayName(appointmentTimezone, date);
                                if (!StringUtil.isNullOrEmpty(tzName)) {
                                    dateString = context.getString(R.string.wp_futureappointmenttime_timetimezone, dateString, tzName);
                                }
                            }
                        }
                    }
                }
                return dateString;
            }
        }));

        // hasNewActivity mirrors isOrganizationInfoEnabled.
        hasNewActivity.setValue(appointment.isOrganizationInfoEnabled());
        OrganizationInfo organizationInfo = appointment.getOrganizationInfo();
        if (organizationInfo != null) {
            organizationText.setValue(new LocalizedText.PlainText(organizationInfo.getOrganizationName()));
            this.organizationInfo.setValue(organizationInfo);
        } else {
            organizationText.setValue(null);
            this.organizationInfo.setValue(null);
        }
    }

    /**
     * This method determines whether this view model is valid or not
     *
     * @param eventInfo The info passed in from the event that triggered this call
     * @return true if this view model is valid
     */
    public static boolean isValid(AppointmentBinding eventInfo) {
        // Returns true for any input.
        return true;
    }
}
