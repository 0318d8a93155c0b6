/*
 * Builds the display state for one appointment row when it is constructed. populate fills in the
 * date, visit type, header, detail and phone text and most flags. The constructor then adds
 * provider or location text, depending on whether the appointment is an admission, and sets the
 * icon flag. Text values are kept as LocalizedText; the getters take a Context and return null for
 * any text that was never set. Row taps go to an optional AppointmentItemListener together with
 * the stored appointment.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import androidx.annotation.NonNull;

import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayUtils;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.shared.ViewModels.DateViewModel;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.TimeZone;

public class AppointmentItemViewModel implements ListItemViewModel {
    /**
     * Set from the appointment's organization-info flag at the end of the constructor; populate
     * never sets it.
     */
    private boolean showIcon = false;
    /**
     * Changes only for telemedicine appointments, where it is true exactly when the video visit
     * cannot be joined; all other appointments keep false.
     */
    private boolean showDetails = false;

    /**
     * True only for a telemedicine appointment whose video visit can be joined, as decided in
     * populate.
     */
    private boolean checkedIn = false;
    private boolean showCancel = false;
    private boolean showLinkButton = false;

    /**
     * Any of these may stay null, and the matching Context getter then returns null rather than a
     * string.
     */
    private LocalizedText headerText;
    private DateViewModel dateTimeInfo;
    private LocalizedText locationText;
    private LocalizedText detailText;
    private LocalizedText providerText;
    private LocalizedText phoneText;
    private LocalizedText extraText;

    private Appointment appointment;

    private AppointmentItemListener listener;

    /**
     * The field must be assigned before populate runs, because populate reads this.appointment for
     * the arrival-time and detail-text checks. Provider and extra text are set after populate,
     * which never touches them.
     */
    public AppointmentItemViewModel(Appointment appointment, AppointmentItemListener listener) {
        this.appointment = appointment;
        this.listener = listener;
        populate(appointment);
        if (appointment.isAdmission()) {
            setVisitLocation(appointment);
        } else {
            setClinicLocation(appointment);
        }
        setShowIcon(appointment.isOrganizationInfoEnabled());
    }

    /**
     * For admissions the primary provider's name wins. The location name goes into extra text only
     * when there is no provider, and with neither, both stay null.
     */
    private void setVisitLocation(@NonNull Appointment appointment) {
        if (appointment.getPrimaryProvider() != null) {
            setProviderText(new LocalizedText.PlainText(appointment.getPrimaryProvider().getName()));
        } else if (appointment.getLocation() != null) {
            setExtraText(new LocalizedText.PlainText(appointment.getLocation().getName()));
        }
    }
    /**
     * Non-admissions never get extra text; the provider name is shown only when a primary provider
     * exists.
     */
    private void setClinicLocation(@NonNull Appointment appointment) {
        if (appointment.getPrimaryProvider() != null) {
            setProviderText(new LocalizedText.PlainText(appointment.getPrimaryProvider().getName()));
        }
    }

    private void populate(Appointment appointment) {

        final TimeZone tz;
        // Telemedicine times use the device's default zone and other visits use the zone the
        // appointment resolves, so the same instant can display differently for the two kinds.
        if (appointment.isTelemedicine()) {
            tz = TimeZone.getDefault();
        } else {
            tz = appointment.resolveTimeZone();
        }

        setDateTimeInfo(new DateViewModel(
                appointment.getAdjustedDateTime(), tz));

        setLocationText(appointment.getVisitTypeDisplay());

        // Joinable video visits are marked checked in and hide details, while telemedicine visits
        // that cannot yet be joined show details.
        if (appointment.isTelemedicine()) {
            boolean videoVisit = AppointmentDisplayUtils.canJoinTelemedicineVisit(appointment);

            setCheckedIn(videoVisit);

            setShowDetails(!videoVisit);
        } else if (!appointment.hasEVisit()) {
            setPhoneText(new LocalizedText.PlainText(appointment.getDepartment().getName()));
        }

        setShowCancel(AppointmentDisplayUtils.isContactInfoAvailable(appointment));

        if (AppointmentDisplayUtils.shouldShowArrivalTime(this.appointment)) {
            // The string source captures the appointment and waits until a Context is passed to
            // resolve before building the text, since the display helper needs one.
            setHeaderText(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                @Override
                public String resolve(Context context) {
                    return AppointmentDisplayUtils.getFutureAppointmentTime(
                            context, appointment);
                }
            }));
        } else {
            setHeaderText(null);
        }

        // There is no detail text for appointments whose time is to be decided or for upcoming ED
        // visits; the getter then returns null.
        if (this.appointment.isTimeTbd() || this.appointment.isUpcomingED()) {
            setDetailText(null);
        } else {
            setDetailText(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                @Override
                public String resolve(Context context) {
                    return AppointmentDisplayUtils.getExpectedTimeText(
                            context, appointment);
                }}));
        }

        // For example, an UpcomingLD visit with zero surgical procedures makes this true, so the
        // link button shows even without the APPTDETAILS access key or organization info.
        boolean isAdmissionWithNoProcedure = (appointment.getVisitCategory() == Appointment.VisitCategory.UpcomingAdmission ||
                appointment.getVisitCategory() == Appointment.VisitCategory.UpcomingLD) &&
                appointment.getSurgicalProcedureCount() == 0;
        setShowLinkButton(
                SessionStore.hasAccessKey("APPTDETAILS") ||
                        appointment.isOrganizationInfoEnabled() ||
                        isAdmissionWithNoProcedure);
    }

    public boolean isShowIcon() {
        return showIcon;
    }

    public boolean isShowDetails() {
        return showDetails;
    }

    public void onDetailsClicked() {
        // With no listener, the tap is ignored.
        if (listener == null) { return; }

        listener.onDetailsAction(appointment);
    }

    public void onPrimaryClicked() {
        if (listener == null) { return; }

        // Sends this item along with the appointment so the receiver gets both the row and its
        // data.
        listener.onPrimaryAction(this, appointment);
    }

    public String getHeaderText(Context context) {
        return headerText == null ? null : headerText.getString(context);
    }

    public DateViewModel getDateTimeInfo() {
        return dateTimeInfo;
    }

    public String getPhoneText(Context context) {
        return phoneText == null ? null : phoneText.getString(context);
    }

    public String getExtraText(Context context) {
        return extraText == null ? null : extraText.getString(context);
    }

    public String getProviderText(Context context) {
        return providerText == null ? null : providerText.getString(context);
    }

    public String getDetailText(Context context) {
        return detailText == null ? null : detailText.getString(context);
    }

    public String getLocationText(Context context) {
        return locationText == null ? null : locationText.getString(context);
    }

    public boolean isShowLinkButton() {
        return showLinkButton;
    }

    public void setHeaderText(LocalizedText headerText) {
        this.headerText = headerText;
    }

    public void setDateTimeInfo(DateViewModel dateTimeInfo) {
        this.dateTimeInfo = dateTimeInfo;
    }

    public void setPhoneText(LocalizedText phoneText) {
        this.phoneText = phoneText;
    }

    public void setShowLinkButton(boolean showLinkButton) {
        this.showLinkButton = showLinkButton;
    }

    public void setExtraText(LocalizedText extraText) {
        this.extraText = extraText;
    }

    public void setProviderText(LocalizedText providerText) {
        this.providerText = providerText;
    }

    public void setCheckedIn(boolean checkedIn) {
        this.checkedIn = checkedIn;
    }

    public void setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    public void setShowDetails(boolean showDetails) {
        this.showDetails = showDetails;
    }

    public void setDetailText(LocalizedText detailText) {
        this.detailText = detailText;
    }

    public void setLocationText(LocalizedText locationText) {
        this.locationText = locationText;
    }

    public boolean isCheckedIn() {
        return checkedIn;
    }

    public boolean isShowCancel() {
        return showCancel;
    }

    /**
     * The appointment passed to both callbacks is the one given to the constructor.
     */
    public interface AppointmentItemListener {
        void onDetailsAction(Appointment appointment);
        void onPrimaryAction(ListItemViewModel itemViewModel, Appointment appointment);
    }
}
