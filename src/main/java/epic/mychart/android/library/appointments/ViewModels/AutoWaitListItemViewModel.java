/*
 * Builds the display text for one auto wait list offer from an AutoWaitListAppointment. The
 * constructor works out the title, date view model, subtitle, provider and department text once.
 * The getters resolve that LocalizedText against a Context and return null for any part the
 * appointment lacked. The date-time text is not cached: it is recomputed from the appointment on
 * each call, which picks the time zone and decides whether to append a zone name.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.shared.ViewModels.DateViewModel;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.Date;
import java.util.TimeZone;

public class AutoWaitListItemViewModel {

    private AutoWaitListAppointment appointment;
    private LocalizedText titleText;
    private DateViewModel dateTime;
    private LocalizedText subtitle;
    private LocalizedText providerName;
    private LocalizedText departmentName;
    private LocalizedText departmentAddress;

    public AutoWaitListItemViewModel(AutoWaitListAppointment appointment, boolean hasScheduledAppointments) {
        this.appointment = appointment;
        // The title resource depends only on the hasScheduledAppointments flag passed in by the
        // caller.
        int resourceId = hasScheduledAppointments ? R.string.wp_wait_list_offer_scheduled_appointment_title : R.string.wp_wait_list_offer_new_appointment_title;
        titleText = new LocalizedText.FormattedResourceText(resourceId);

        Date date = appointment.getDateTime();
        TimeZone timeZone = appointment.getDisplayTimeZone();
        // The display time zone is preferred, and getTimeZoneOrFallback is used when it is null,
        // so the DateViewModel is always built with the zone returned by one of these two calls.
        if (timeZone == null) {
            timeZone = appointment.getTimeZoneOrFallback();
        }

        // With no appointment date, dateTime stays null and getDateTime returns null.
        if (date != null) {
            dateTime = new DateViewModel(date, timeZone);
        }

        subtitle = new LocalizedText.PlainText(appointment.getVisitTypeName());

        Provider provider = appointment.getFirstProvider();

        // Provider and department text are set only when a first provider exists, and department
        // name and address also need that provider's department; otherwise their getters return
        // null.
        if (provider != null) {
            providerName = new LocalizedText.PlainText(provider.getName());
            Department department = provider.getDepartment();

            if (department != null) {
                departmentName = new LocalizedText.PlainText(department.getName());
                departmentAddress = new LocalizedText.PlainText(department.getDisplayAddress());
            }
        }
    }

    public DateViewModel getDateTime() {
        return dateTime;
    }

    public String getDepartmentAddress(Context context) {
        return departmentAddress == null ? null : departmentAddress.getString(context);
    }

    public String getDepartmentName(Context context) {
        return departmentName == null ? null : departmentName.getString(context);
    }

    public String getTitle(Context context) { return titleText == null ? null : titleText.getString(context); }

    public String getProviderName(Context context) {
        return providerName == null ? null : providerName.getString(context);
    }

    /**
     * Returns null when there is no date. With no display time zone, it formats the time in the
     * getTimeZoneOrFallback zone with no zone label. Otherwise it formats the time in the display
     * zone, and appends that zone's display name through the time-and-zone resource only when the
     * device default zone differs from the getTimeZoneOrFallback zone. For example, if the device
     * zone differs, the result is the formatted time plus the zone name; if it matches, only the
     * time is returned.
     */
    public String getDateTimeText(Context context) {
        Date date = appointment.getDateTime();

        if (date == null) {
            return null;
        }

        String timeString;
        TimeZone appointmentTimeZone = appointment.getTimeZoneOrFallback();
        TimeZone zoneIdTimeZone = appointment.getDisplayTimeZone();

        if (zoneIdTimeZone == null) {
            timeString = DateUtil.formatDate(context, date, DateUtil.DateFormatType.TIME,   appointmentTimeZone);
        } else {
            String timeStringZoneFromBackend =  DateUtil.formatDate(context, date, DateUtil.DateFormatType.TIME, zoneIdTimeZone);

            // If the user's device time zone already matches the appointment's time zone, don't bother adding it
            if (TimeZone.getDefault().equals(appointmentTimeZone)) {
                timeString = timeStringZoneFromBackend;
            } else {
                final String formattedTimeZone = AppointmentService.getTimeZoneDisplayName(zoneIdTimeZone, date);
                timeString = context.getString(R.string.wp_futureappointmenttime_timetimezone, timeStringZoneFromBackend, formattedTimeZone);
            }
        }
        return timeString;
    }

    public String getSubtitle(Context context) { return subtitle == null ? null : subtitle.getString(context); }
}
