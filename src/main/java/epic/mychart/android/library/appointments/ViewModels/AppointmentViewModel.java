/*
 * Turns one Appointment into the texts, flags and buttons that a list row shows, and forwards user
 * actions on that row to an AppointmentListener. The constructor runs bindDateState for every
 * appointment, then bindLocationState for admissions or bindNonLocationState for all others, and
 * the later step may overwrite or add to fields the first one set. Many texts are LocalizedText
 * objects whose StringSource resolve callbacks read the appointment only when a Context is
 * supplied, so the getters that take a Context produce the final strings. The arrival banner is
 * published through the changes observable, and each action method returns without effect when no
 * listener was given.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayUtils;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AppointmentLocation;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.images.ImageSource2;
import epic.mychart.android.library.shared.ViewModels.ButtonViewModel;
import epic.mychart.android.library.shared.ViewModels.DateViewModel;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocationUtil;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.Date;
import java.util.TimeZone;

/**
    * Represents the data to be displayed for an Upcoming appointment
    */
public class AppointmentViewModel implements ListItemViewModel, ArrivalBannerViewModel.ArrivalListener {
    /**
     * Kept so that canShowDirections, cancelAppointment and the click handlers can pass it on
     * after construction; the resolve callbacks capture the same object through the bind methods'
     * parameter.
     */
    private final Appointment appointment;

    /**
     * Holds the arrival banner for non-admission appointments that pass
     * ArrivalBannerViewModel.isArrivalEligible, and null otherwise; the admission path never sets
     * it, so it keeps its initial null.
     */
    public final PEChangeObservable<ArrivalBannerViewModel> changes = new PEChangeObservable<>(null);

    private boolean cancellable = false;
    private boolean checkInEnabled = false;
    private boolean detailsVisible = false;
    private boolean hasLocation = false;
    private boolean canJoinVideo = false;
    private boolean videoVisitFuture = false;
    private boolean detailsLinkShown = false;
    private boolean questionnaireShown = false;
    /**
     * Receives the row's actions; it may be null, in which case each callback method below returns
     * early.
     */
    private AppointmentListener listener;

    // Header:
    private ButtonViewModel primaryButton;
    // Main Body:
    private DateViewModel dateInfo;
    private LocalizedText dateText;
    private LocalizedText visitTypeText;
    private LocalizedText instructionsText;
    private LocalizedText subtitleText;
    private LocalizedText linkText;
    private ImageSource2 providerImage;
    private LocalizedText providerName;
    private LocalizedText locationText;
    private LocalizedText departmentText;
    private LocalizedText contactText;

    /**
     * Filled from the inpatient unit name for admissions or the provider-or-department name
     * otherwise, and read through getSecondaryText; setSecondaryText writes departmentText, not
     * this field.
     */
    private LocalizedText secondaryText;
    // Footer:
    private ButtonViewModel checkInButton;
    /**
     * Set only for admissions with a surgical procedure count above zero; left null otherwise,
     * which makes getUpcomingProceduresText return null.
     */
    private Integer upcomingProcedureCount;

    public AppointmentViewModel(Appointment appointment, AppointmentListener listener) {
        this.appointment = appointment;
        this.listener = listener;

        // Date, provider, button and flag fields come from this call for every appointment; the
        // branch below then adds the visit type, location, contact and secondary texts.
        bindDateState(appointment);

        // Admissions take the location path; every other appointment, including telemedicine and
        // ED visits, goes through bindNonLocationState.
        if (appointment.isAdmission()) {
            bindLocationState(appointment);
        } else {
            bindNonLocationState(appointment);
        }
    }

    private void bindLocationState(Appointment appointment) {
        AppointmentLocation location = appointment.getLocation();
        String locationName = location == null ? null : location.getName();

        Department department = appointment.getDepartment();
        String departmentName = department == null ? null : department.getName();

        // The isTimeTbd check runs when the text is resolved, so an admission whose time is to be
        // determined yields null instead of an expected-time string.
        setVisitTypeText(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
            @Override
            public String resolve(Context context) {
                if (appointment.isTimeTbd()) {
                    return null;
                }
                return AppointmentDisplayUtils.getExpectedTimeText(context, appointment);
            }
        }));
        String inpatientUnitName = AppointmentDisplayUtils.getInpatientUnitName(appointment);
        // The inpatient unit name becomes the secondary text only when it is not blank; a blank
        // name leaves secondaryText null.
        secondaryText = !StringUtils.isBlank(inpatientUnitName) ? new LocalizedText.PlainText(inpatientUnitName) : null;

        // A non-blank location name goes to departmentText through setSecondaryText; only without
        // one does a non-telemedicine admission fall back to showing the department name as the
        // location text.
        if (!StringUtils.isBlank(locationName)) {
            setSecondaryText(new LocalizedText.PlainText(locationName));
        } else if (!appointment.isTelemedicine() && !StringUtils.isBlank(departmentName)) {
            setLocationText(new LocalizedText.PlainText(departmentName));
        }

        // Virtual visits and appointments without a department get no contact text; otherwise the
        // department's arrival location is used.
        if (!appointment.isVirtualVisit() && department != null) {
            setContactText(new LocalizedText.PlainText(department.getArrivalLocation()));
        }

        int surgicalProcedureCount = appointment.getSurgicalProcedureCount();
        // Only a positive count is stored; for zero the field stays null and no procedures text is
        // produced.
        if (surgicalProcedureCount > 0) {
            setUpcomingProcedureCount(surgicalProcedureCount);
        }
        setDetailsVisible(appointment.isOrganizationInfoEnabled());
    }

    private void bindNonLocationState(Appointment appointment) {
        // This object is passed to the banner as its listener, and publishing through changes lets
        // observers show or hide it; ineligible appointments publish null.
        if (ArrivalBannerViewModel.isArrivalEligible(appointment)) {
            ArrivalBannerViewModel arrivalBanner = new ArrivalBannerViewModel(appointment, this);
            changes.setValue(arrivalBanner);
        } else {
            changes.setValue(null);
        }

        // Upcoming ED visits get no visit type text; other non-admission visits get the
        // expected-time string when resolved.
        if (!appointment.isUpcomingED()) {
            setVisitTypeText(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                @Override
                public String resolve(Context context) {
                    return AppointmentDisplayUtils.getExpectedTimeText(context, appointment);
                }
            }));
        } else {
            setVisitTypeText(null);
        }

        Department department = appointment.getDepartment();
        // Without a department, the location, contact and secondary texts all stay null.
        if (department != null) {
            String name = department.getName();

            // Only in-person visits show the department name as location and its alternate name as
            // contact text.
            if (AppointmentDisplayUtils.isInPersonVisit(appointment)) {
                setLocationText(new LocalizedText.PlainText(name));
                setContactText(new LocalizedText.PlainText(AppointmentDisplayUtils.getDepartmentAlternateName(appointment)));
            }

            String providerOrDepartment = AppointmentDisplayUtils.getProviderOrDepartmentName(appointment);

            // Assigned directly rather than through setSecondaryText, which would write
            // departmentText instead.
            secondaryText = !StringUtils.isBlank(providerOrDepartment) ? new LocalizedText.PlainText(providerOrDepartment) : null;
        }

        // Both binding paths end by tying details visibility to whether organization info is
        // enabled.
        setDetailsVisible(appointment.isOrganizationInfoEnabled());
    }

    private void bindDateState(Appointment appointment) {
        final Date date = appointment.getAdjustedDateTime();
        Appointment.VisitCategory visitCategory = appointment.getVisitCategory();
        // Appointments without a scheduled time get null date info and date text, so getDateInfo
        // and getDateText return null unless an e-visit replaces the text below.
        if (!AppointmentDisplayUtils.hasScheduledTime(appointment)) {
            // Clear the date
            setDateInfo(null);
            setDateText(null);
        } else {
            // Get the date as a string
            final TimeZone timeZone = appointment.getDisplayTimeZone();
            // The date view model and the formatted text both use the appointment's display time
            // zone rather than the device's.
            DateViewModel dateModel = new DateViewModel(date, timeZone);
            setDateInfo(dateModel);
            setDateText(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                @Override
                public String resolve(Context context) {
                    // An upcoming ED visit that has not started shows only weekday and full month
                    // inside the expected-date string; every other case uses the FULL format.
                    if (appointment.isUpcomingED() && !appointment.isInProgress()) {
                        return context.getString(R.string.wp_ed_visit_expected_date,
                                DateUtil.formatDateInTimeZone(context, date, DateUtil.DateFormatType.DAY_IN_WEEK_AND_FULL_MONTH, timeZone));
                    }
                    return DateUtil.formatDateInTimeZone(context, date, DateUtil.DateFormatType.FULL, timeZone);
                }
            }));
        }

        // Has eVisit: eVisit status will be shown as the date text.
        if (appointment.hasEVisit()) {
            // Placed after the date branch so the e-visit status overwrites any formatted date,
            // including when no time is scheduled.
            setDateText(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                @Override
                public String resolve(Context context) {
                    return getEVisitStatusText(appointment, context);
                }
            }));
        }

        // Set Provider text and image
        Provider provider = appointment.getPrimaryProvider();
        if (provider != null) {
            String providerName = provider.getName();
            // The provider is used as the image source only when ProviderImageView.canLoad accepts
            // it; otherwise the image is set to null while the name is still shown.
            Provider imageProvider = ProviderImageView.canLoad(provider) ? provider : null;
            setProviderName(new LocalizedText.PlainText(providerName));
            setProviderImage(imageProvider);
        }

        // Resolves to the arrival time only while shouldShowArrivalTime holds at resolve time;
        // otherwise getInstructionsText returns null.
        setInstructionsText(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
            @Override
            public String resolve(Context context) {
                if (AppointmentDisplayUtils.shouldShowArrivalTime(appointment)) {
                    return AppointmentDisplayUtils.getFutureAppointmentTime(context, appointment);
                }

                return null;
            }
        }));

        subtitleText = AppointmentDisplayUtils.createDurationLabel(appointment);

        setLinkText(appointment.getVisitTypeDisplay());

        // In-progress appointments are never cancellable even when the service allows cancelling;
        // only cancellable ones get the cancel primary button, otherwise primaryButton stays null.
        if (AppointmentService.canCancel(appointment) && !appointment.isInProgress()) {
            setCancellable(true);
            setPrimaryButton(new ButtonViewModel(new LocalizedText.FormattedResourceText(R.string.wp_future_appointments_cancel_appointment_button_title),
                    R.drawable.wp_icon_cancel));
        } else {
            setCancellable(false);
        }

        // Compute whether or not to show the checkin button
        boolean showCheckIn;
        // An appointment with component appointments shows check-in if a linked e-check-in is
        // incomplete; a single appointment needs e-check-in enabled and a status other than
        // Completed.
        if (appointment.hasComponentAppointments()) {
            showCheckIn = AppointmentDisplayUtils.hasIncompleteLinkedECheckIn(appointment);
        } else {
            showCheckIn = AppointmentDisplayUtils.isECheckInEnabled(appointment) && appointment.getECheckInStatus() != Appointment.ECheckInStatus.Completed;
        }

        setCheckInEnabled(showCheckIn);

        if (showCheckIn) {
            ButtonViewModel checkInButton = new ButtonViewModel();
            checkInButton.setTextSource(new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                @Override
                public String resolve(Context context) {
                    return AppointmentDisplayUtils.getECheckInTypeLabel(context, appointment);
                }
            }));

            // E-visit appointments use the questionnaire icon; all others use the online check-in
            // icon.
            if (appointment.hasEVisit()) {
                checkInButton.setDrawableId(R.drawable.wp_icon_questionnaire);
            } else {
                checkInButton.setDrawableId(R.drawable.wp_icon_check_in_online);
            }

            setCheckInButton(checkInButton);
        }

        if (appointment.isTelemedicine()) {
            // The join result goes to videoVisitFuture and its negation to canJoinVideo; for
            // non-telemedicine visits both keep their false default.
            boolean canJoin = AppointmentDisplayUtils.canJoinTelemedicineVisit(appointment);
            setVideoVisitFuture(canJoin);
            setCanJoinVideo(!canJoin);
        }

        setHasLocation(AppointmentDisplayUtils.isContactInfoAvailable(appointment));

        // Admissions and labor and delivery visits count as having procedures to view only when
        // their surgical procedure count is above zero.
        boolean canViewProcedures = (appointment.getVisitCategory() == Appointment.VisitCategory.UpcomingAdmission
                || appointment.getVisitCategory() == Appointment.VisitCategory.UpcomingLD)
                && appointment.getSurgicalProcedureCount() > 0;
        // The details link shows when the session has the APPTDETAILS access key, organization
        // info is enabled, or the visit is an admission or labor and delivery visit with
        // procedures; for example an admission with 2 surgical procedures shows it even when
        // neither of the first two holds.
        boolean detailsLinkShown = SessionStore.hasAccessKey("APPTDETAILS")
                || appointment.isOrganizationInfoEnabled()
                || canViewProcedures;
        setDetailsLinkShown(detailsLinkShown);
        // The questionnaire flag follows hasEVisit, the same condition that switches the date text
        // to the e-visit status.
        setQuestionnaireShown(appointment.hasEVisit());
    }

    /**
     * Get the status text for the e-visit related to this appointment.
     *
     * @param appointment The appointment containing the e-visit
     * @param context A context for looking up strings
     * @return A user-visible status based on the state of the e-visit.
     */
    private String getEVisitStatusText(Appointment appointment, Context context) {
        // Figure out the eVisit status to display
        String statusText;
        // Reached only from the resolve callback set when hasEVisit is true, so getEVisit is
        // expected to be non-null; the status depends on whether e-check-in is Completed, three
        // statuses share the under-review text, and any status not listed gets the
        // not-yet-submitted text.
        switch (appointment.getEVisit().getEVisitStatus(appointment.getECheckInStatus() == Appointment.ECheckInStatus.Completed)) {
            case SUBMITTED:
                statusText = context.getString(R.string.wp_futureappointment_evisit_status_submitted);
                break;
            case UNDER_REVIEW:
            case READ_MESSAGE:
            case DELETED_RESPONSE:
                statusText = context.getString(R.string.wp_futureappointment_evisit_status_under_review);
                break;
            case NEW_MESSAGE:
                statusText = context.getString(R.string.wp_futureappointment_evisit_status_new_message);
                break;
            default:
                statusText = context.getString(R.string.wp_futureappointment_evisit_status_not_yet_submitted);
                break;
        }
        return statusText;
    }

    public void setDateInfo(DateViewModel dateInfo) {
        this.dateInfo = dateInfo;
    }

    public void setLocationText(LocalizedText locationText) {
        this.locationText = locationText;
    }

    public void setCheckInButton(ButtonViewModel checkInButton) {
        this.checkInButton = checkInButton;
    }

    public void setDetailsLinkShown(boolean detailsLinkShown) {
        this.detailsLinkShown = detailsLinkShown;
    }

    public void setQuestionnaireShown(boolean questionnaireShown) {
        this.questionnaireShown = questionnaireShown;
    }

    /**
     * Stores into departmentText, which getDepartmentText reads; secondaryText, read by
     * getSecondaryText, is assigned only directly in the bind methods.
     */
    public void setSecondaryText(LocalizedText departmentText) {
        this.departmentText = departmentText;
    }

    public void setUpcomingProcedureCount(Integer upcomingProcedureCount) {
        this.upcomingProcedureCount = upcomingProcedureCount;
    }

    public void setProviderImage(ImageSource2 providerImage) {
        this.providerImage = providerImage;
    }

    public void setProviderName(LocalizedText providerName) {
        this.providerName = providerName;
    }

    public boolean isVideoVisitFuture() {
        return videoVisitFuture;
    }

    public void setVideoVisitFuture(boolean videoVisitFuture) {
        this.videoVisitFuture = videoVisitFuture;
    }

    public void setHasLocation(boolean hasLocation) {
        this.hasLocation = hasLocation;
    }

    public boolean hasLocation() {
        return hasLocation;
    }

    public boolean isCancellable() {
        return cancellable;
    }

    public void setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
    }

    public boolean isCheckInEnabled() {
        return checkInEnabled;
    }

    public void setCheckInEnabled(boolean checkInEnabled) {
        this.checkInEnabled = checkInEnabled;
    }

    public boolean isDetailsVisible() {
        return detailsVisible;
    }

    public void setDetailsVisible(boolean detailsVisible) {
        this.detailsVisible = detailsVisible;
    }

    /**
     * Called when the presented appointment details were requested
     *
     * @param appointment The appointment presented to the appointment details
     */
    @Override
    public void onArrivalStatusChanged(Appointment appointment) {
        // An arrival status change is forwarded as onDetailsRequested with the appointment the
        // banner passes in, not the stored field.
        if (listener == null) return;
        listener.onDetailsRequested(appointment);
    }

    public boolean canJoinVideo() {
        return canJoinVideo;
    }

    public void setCanJoinVideo(boolean canJoinVideo) {
        this.canJoinVideo = canJoinVideo;
    }

    public void setDateText(LocalizedText dateText) {
        this.dateText = dateText;
    }

    public void setVisitTypeText(LocalizedText visitTypeText) {
        this.visitTypeText = visitTypeText;
    }

    public void setLinkText(LocalizedText linkText) {
        this.linkText = linkText;
    }

    public boolean canShowDirections(Context context) {
        // Checks run in order and the first failure returns false: the user's directions setting,
        // then coordinates or address, then an app that can show directions.
        if (!LocationUtil.areDirectionsEnabled(context)) { // Check if the user has chosen to hide directions
            return false;
        }

        boolean hasCoordinates = LocationUtil.hasCoordinates(appointment); // Check for latitude/longitude
        boolean hasAddressInfo = LocationUtil.hasAddressInfo(appointment); // Check for address/city/state/zip

        // Either coordinates or address info is enough; only when both are missing does this
        // return false.
        if (!hasCoordinates && !hasAddressInfo) {
            return false; // If we don't have either, we can't show directions.
        }

        // Verify there is an application that can show directions
        return LocationUtil.hasDirectionsApp(appointment, context);
    }

    public String getSecondaryText(Context context) {
        return secondaryText == null ? null : secondaryText.getString(context);
    }

    @Override
    public void onCheckIn(Appointment appointment) {
        // Tell our listener about it:
        if (listener == null) return;
        // A check-in reported back through this callback reaches the listener as an update.
        listener.onUpdated(appointment);
    }

    public void onQuestionnaireClicked() {
        // Inform our parent so they can handle us
        if (listener == null) return;
        listener.onQuestionnaireRequested(appointment);
    }

    public String getContactText(Context context) {
        return contactText == null ? null : contactText.getString(context);
    }

    public void onDetailsClicked() {
        // Inform our parent so they can handle us
        if (listener == null) return;
        listener.onDetailsRequested(appointment);
    }

    public void onCheckInClicked() {
        // Inform our parent so they can handle us
        if (listener == null) return;
        listener.onCheckInRequested(appointment);
    }

    public String getInstructionsText(Context context) {
        return instructionsText == null ? null : instructionsText.getString(context);
    }

    public void cancelAppointment() {
        if (listener == null) return;
        // The cancellation type is worked out when the action happens and passed along with the
        // appointment.
        AppointmentService.AppointmentCancellationType cancellationType =
                AppointmentService.getCancellationType(appointment);
        listener.onCancelRequested(appointment, cancellationType);
    }

    public void setContactText(LocalizedText contactText) {
        this.contactText = contactText;
    }

    public void setInstructionsText(LocalizedText instructionsText) {
        this.instructionsText = instructionsText;
    }

    public ButtonViewModel getPrimaryButton() {
        return primaryButton;
    }

    public void setPrimaryButton(ButtonViewModel primaryButton) {
        this.primaryButton = primaryButton;
    }

    public DateViewModel getDateInfo() {
        return dateInfo;
    }

    public String getLocationText(Context context) {
        return locationText == null ? null : locationText.getString(context);
    }

    public String getSubtitleText(Context context) {
        return subtitleText == null ? null : subtitleText.getString(context);
    }

    public ButtonViewModel getCheckInButton() {
        return checkInButton;
    }

    public String getDepartmentText(Context context) {
        return departmentText == null ? null : departmentText.getString(context);
    }

    public String getUpcomingProceduresText(Context context) {
        String text = null;
        // Only counts above zero produce text; no count returns null.
        if (upcomingProcedureCount != null && upcomingProcedureCount > 0) {
            // The count picks the plural form and also fills the format argument, so a count of 3
            // gives the plural text for three with 3 inserted.
            text = context.getResources().getQuantityString(R.plurals.wp_appointment_number_upcoming_procedures,
                    upcomingProcedureCount, upcomingProcedureCount);
        }
        return text;
    }

    public ImageSource2 getProviderImage() {
        return providerImage;
    }

    public String getProviderName(Context context) {
        return providerName == null ? null : providerName.getString(context);
    }

    public String getDateText(Context context) {
        return dateText == null ? null : dateText.getString(context);
    }

    public String getVisitTypeText(Context context) {
        return visitTypeText == null ? null : visitTypeText.getString(context);
    }

    public String getLinkText(Context context) {
        return linkText == null ? null : linkText.getString(context);
    }

    public boolean isQuestionnaireShown() {
        return questionnaireShown;
    }

    public boolean isDetailsLinkShown() {
        return detailsLinkShown;
    }


    /**
     * Callback for appointment events
     */
    public interface AppointmentListener {
        /**
         * Called when cancelling an appointment was requested
         */
        void onCancelRequested(Appointment appointment, AppointmentService.AppointmentCancellationType cancellationType);

        /**
         * Called when an appointment was updated
         *
         * @param appointment The appointment that was updated
         */
        void onUpdated(Appointment appointment);

        /**
         * Called when details to an appointment were requested
         *
         * @param appointment The appointment that details were requested for
         */
        void onDetailsRequested(Appointment appointment);

        /**
         * Called when an e-check in was requested for the given appointment
         *
         * @param appointment The appointment to check in
         */
        void onCheckInRequested(Appointment appointment);

        /**
         * Called when a questionnaire was requested for an appointment
         * @param appointment The appointment to fill out the q'naire for
         */
        void onQuestionnaireRequested(Appointment appointment);
    }
}
