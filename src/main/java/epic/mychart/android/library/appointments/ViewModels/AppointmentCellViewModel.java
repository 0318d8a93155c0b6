/*
 * Builds the display state for one appointment list cell from an Appointment and forwards the
 * cell's taps to an AppointmentCellListener. Nearly all state is computed once in the constructor,
 * where order matters: the panel flag reads the cancelable flag, the AVS button reads the panel
 * flag, canUpdate reads canCheckIn, and the note button reads canUpdate. Text fields hold
 * LocalizedText values that resolve against a Context only when read. The accessibility summary
 * uses one of four formats, chosen by whether provider and department names are present. The
 * loading observable is the one piece of state that changes after construction; the note and
 * cancel handlers clear it.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.ui.UnreadIndicatorView;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayUtils;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.shared.ViewModels.ButtonViewModel;
import epic.mychart.android.library.shared.ViewModels.DateViewModel;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.Date;

/**
 * The view model for the custom appointment cell content.
 */
public class AppointmentCellViewModel implements ListItemViewModel {
    private Appointment appointment;
    private boolean isVirtual = false;
    private boolean isPanelEnabled;
    private boolean isCancelable = false;
    private DateViewModel dischargedDate;
    private ButtonViewModel avsButton;
    private ButtonViewModel noteButton;
    private boolean canCheckIn = false;
    private boolean canUpdate;

    /**
     * Starts false, is seeded in the constructor from the pre-check-in rule, and is set back to
     * false by onVisitNote and onCancel.
     */
    private final PEChangeObservable<Boolean> loading = new PEChangeObservable<Boolean>(false);
    private LocalizedText departmentText;
    private LocalizedText dischargedText;
    private LocalizedText providerName;
    private LocalizedText title;
    private LocalizedText dateText;
    private LocalizedText summary;
    private AppointmentCellListener listener;

    /**
     * onVisitNoteOpened fires only when the appointment was still unviewed at the moment a note or
     * cancel tap was handled.
     */
    public interface AppointmentCellListener {
        void onCancel(Appointment appointment);
        void onVisitNoteOpened();
        void onVisitNote(Appointment appointment);
        void onCheckIn(Appointment appointment);
    }

    /**
     * The listener may be null because every callback site checks it, but the appointment is
     * dereferenced at once and must be non-null.
     */
    public AppointmentCellViewModel(Appointment appointment, AppointmentCellListener listener) {
        this.appointment = appointment;
        this.listener = listener;

        // title holds the visit type and dateText holds the status; getHeaderText later joins them
        // in that order.
        setTitle(appointment.getVisitTypeDisplay());
        setDateText(appointment.getStatusDisplay());

        // Only past admissions get discharged text, and its lambda returns null when the
        // appointment has no discharge date.
        if (appointment.getVisitCategory() == Appointment.VisitCategory.PastAdmission) {
            setDischargedText(new LocalizedText.StringText(context -> buildDischargedDate(appointment, context)));
        } else {
            setDischargedText(null);
        }

        // When the provider or department is absent, its text stays null, so its getter returns
        // null.
        Provider provider = appointment.getPrimaryProvider();
        if (provider != null) {
            setProviderName(new LocalizedText.PlainText(provider.getName()));
        }

        Department department = appointment.getDepartment();
        if (department != null) {
            setDepartmentText(new LocalizedText.PlainText(department.getName()));
        }

        setVirtual(appointment.isOrganizationInfoEnabled());

        // Holds the adjusted date/time in the appointment's display time zone; it stays null when
        // there is no adjusted date.
        Date adjustedDate = appointment.getAdjustedDateTime();
        if (adjustedDate != null) {
            setDischargedDate(new DateViewModel(adjustedDate, appointment.getDisplayTimeZone()));
        }

        setLoading(AppointmentDisplayUtils.shouldShowPreCheckInButton(appointment));

        // This is the same condition onCancel uses as its guard, so the flag and the handler
        // agree.
        setCancelable(appointment.isOrganizationInfoEnabled() || AppointmentDisplayUtils.shouldShowDetailsLink(appointment));

        // The feature flag is read once from SessionStore; later session changes do not update an
        // existing cell.
        boolean isPanelAppointmentsEnabled = SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.PANEL_APPOINTMENTS);
        setPanelEnabled(isPanelAppointmentsEnabled && isVisitPanel());
        if (isAvsVisible()) {
            // Dxr appointments get the alternative AVS button wording.
            int buttonTextResId = appointment.isDxrAppointment() ? R.string.wp_past_appointment_avs_button_text_non_epic :
                    R.string.wp_past_appointment_avs_button_text;
            LocalizedText.FormattedResourceText buttonText = new LocalizedText.FormattedResourceText(buttonTextResId);
            setAvsButton(new ButtonViewModel(buttonText, UnreadIndicatorView.UnreadIndicatorStyle.VISIT_AVS));
        }

        // canCheckIn comes from the visit-note rule, the same rule onVisitNote checks before
        // acting.
        setCanCheckIn(AppointmentDisplayUtils.canViewVisitNote(appointment));

        setCanUpdate(isPanelAppointmentsEnabled && isPanelEnabledState());
        if (isNoteVisible()) {
            LocalizedText.FormattedResourceText buttonText = new LocalizedText.FormattedResourceText(R.string.wp_past_appointment_notes_button_text);
            setNoteButton(new ButtonViewModel(buttonText, UnreadIndicatorView.UnreadIndicatorStyle.VISIT_NOTE));
        }

        // A blank name counts as absent even when the object exists, so the summary never gets an
        // empty provider or department slot.
        boolean providerIsPresent = provider != null && !StringUtils.isBlank(provider.getName()),
                departmentIsPresent = department != null && !StringUtils.isBlank(department.getName());
        // Both texts resolve on every getString call; summaryText goes through getHeaderText, so
        // later setTitle or setDateText calls change the summary.
        LocalizedText adjustedDateText = new LocalizedText.StringText(context -> buildVisitDate(appointment, context));
        LocalizedText summaryText = new LocalizedText.StringText(context -> buildSummaryText(context));

        // The four branches cover every combination. For example, a provider named and a
        // department missing or blank selects the provider-only format.
        if (providerIsPresent && !departmentIsPresent) {
            summary = new LocalizedText.StringText(context -> buildProviderSummary(summaryText, adjustedDateText, context));
        } else if (!providerIsPresent && departmentIsPresent) {
            summary = new LocalizedText.StringText(context -> buildDepartmentSummary(summaryText, adjustedDateText, context));
        } else if (providerIsPresent && departmentIsPresent) {
            summary = new LocalizedText.StringText(context -> buildProviderDepartmentSummary(summaryText, adjustedDateText, context));
        } else {
            summary = new LocalizedText.StringText(context -> buildDefaultSummary(summaryText, adjustedDateText, context));
        }
    }

    /**
     * Fills the brief format with just the header and the accessible visit date.
     */
    private static String buildDefaultSummary(LocalizedText summaryText, LocalizedText adjustedDateText, Context context) {
        return context.getString(R.string.wp_appointments_acc_appointment_cell_summary_brief, summaryText.getString(context), adjustedDateText.getString(context));
    }

    /**
     * Formats in the LONG style using the appointment's display time zone, not the device zone.
     */
    private static String buildDischargedDate(Appointment appointment, Context context) {
        Date dischargeDate = appointment.getDischargeDate();
        if (dischargeDate == null) {
            return null;
        }

        String formattedDate = DateUtil.formatDate(context, dischargeDate, DateUtil.DateFormatType.LONG, appointment.getDisplayTimeZone());
        return context.getString(R.string.wp_appointment_discharged_date_string, formattedDate);
    }

    private static String buildVisitDate(Appointment appointment, Context context) {
        return DateUtil.formatAccessibleDate(context, appointment.getAdjustedDateTime());
    }

    private String buildSummaryText(Context context) {
        return getHeaderText(context);
    }

    private String buildProviderSummary(LocalizedText summaryText, LocalizedText adjustedDateText, Context context) {
        return context.getString(R.string.wp_appointments_acc_appointment_cell_summary, summaryText.getString(context), getProviderName(context), adjustedDateText.getString(context));
    }

    private String buildDepartmentSummary(LocalizedText summaryText, LocalizedText adjustedDateText, Context context) {
        return context.getString(R.string.wp_appointments_acc_appointment_cell_summary_department, summaryText.getString(context), getDepartmentText(context), adjustedDateText.getString(context));
    }

    private String buildProviderDepartmentSummary(LocalizedText summaryText, LocalizedText adjustedDateText, Context context) {
        // Argument order is header, provider, department, date, and it must match the placeholders
        // of the resource string.
        return context.getString(R.string.wp_appointments_acc_appointment_cell_summary_provider_and_department, summaryText.getString(context), getProviderName(context), getDepartmentText(context), adjustedDateText.getString(context));
    }

    public void setAvsButton(ButtonViewModel avsButton) {
        this.avsButton = avsButton;
    }

    public void setCanCheckIn(boolean canCheckIn) {
        this.canCheckIn = canCheckIn;
    }

    public void setDischargedDate(DateViewModel date) {
        this.dischargedDate = date;
    }

    public void setDepartmentText(LocalizedText departmentText) {
        this.departmentText = departmentText;
    }

    public void setDischargedText(LocalizedText dischargedText) {
        this.dischargedText = dischargedText;
    }

    public void setNoteButton(ButtonViewModel noteButton) {
        this.noteButton = noteButton;
    }

    public void setCancelable(boolean cancelable) {
        isCancelable = cancelable;
    }

    public void setProviderName(LocalizedText providerName) {
        this.providerName = providerName;
    }

    public void setPanelEnabled(boolean panelEnabled) {
        isPanelEnabled = panelEnabled;
    }

    public void setVirtual(boolean virtual) {
        isVirtual = virtual;
    }

    public void setCanUpdate(boolean canUpdate) {
        this.canUpdate = canUpdate;
    }

    /**
     * Writes through the final observable rather than replacing it, so anything already holding
     * getLoading() sees the new value.
     */
    public void setLoading(boolean loading) {
        this.loading.setValue(loading);
    }

    public void setTitle(LocalizedText title) {
        this.title = title;
    }

    public void setDateText(LocalizedText dateText) {
        this.dateText = dateText;
    }

    /**
     * True only when the panel feature is on and the cell is cancelable.
     */
    public boolean isAvsVisible() {
        return isPanelEnabled;
    }

    public boolean isVirtualVisit() {
        return isVirtual;
    }

    /**
     * True only when the panel feature is on and the visit note is viewable.
     */
    public boolean isNoteVisible() {
        return canUpdate;
    }

    /**
     * Does nothing unless organization info is enabled, and it tolerates a null listener.
     */
    public void onCheckIn() {
        if (!appointment.isOrganizationInfoEnabled()) {
            return;
        }

        if (listener != null) {
            listener.onCheckIn(appointment);
        }
    }

    public void onVisitNote() {
        if (!AppointmentDisplayUtils.canViewVisitNote(appointment)) {
            return;
        }

        if (appointment.isNotViewed()) {
            if (listener != null) {
                listener.onVisitNoteOpened();
            }
        }
        appointment.setIsNotViewed(false);

        setLoading(false);

        if (listener != null) {
            listener.onVisitNote(appointment);
        }
    }

    public void onCancel() {
        // Mirrors the condition behind the cancelable flag set in the constructor.
        if (!appointment.isOrganizationInfoEnabled() && !AppointmentDisplayUtils.shouldShowDetailsLink(appointment)) {
            return;
        }
        if (appointment.isNotViewed()) {
            if (listener != null) {
                listener.onVisitNoteOpened();
            }
        }
        appointment.setIsNotViewed(false);

        setLoading(false);

        if (listener != null) {
            listener.onCancel(appointment);
        }
    }

    /**
     * Never null once construction finishes, because every branch assigns it.
     */
    public LocalizedText getSummaryText() {
        return summary;
    }

    public ButtonViewModel getAvsButton() {
        return avsButton;
    }

    public DateViewModel getDischargedDate() {
        return dischargedDate;
    }

    public String getDepartmentText(Context context) {
        return departmentText == null ? null : departmentText.getString(context);
    }

    public String getDischargedText(Context context) {
        return dischargedText == null ? null : dischargedText.getString(context);
    }

    public PEChangeObservable<Boolean> getLoading() {
        return loading;
    }

    public ButtonViewModel getNoteButton() {
        return noteButton;
    }

    public String getProviderName(Context context) {
        return providerName == null ? null : providerName.getString(context);
    }

    /**
     * Example: a title of "Follow Up" and a status of "Completed" give "Follow Up Completed"; a
     * blank status gives just "Follow Up". The description is resolved twice.
     */
    public String getHeaderText(Context context) {
        if (!StringUtils.isBlank(getDescription(context))) {
            return getDateText(context) + " " + getDescription(context);
        } else {
            return getDateText(context);
        }
    }

    public String getDateText(Context context) {
        return title == null ? null : title.getString(context);
    }

    public String getDescription(Context context) {
        return dateText == null ? null : dateText.getString(context);
    }

    /**
     * Returns the canCheckIn field, which was set from the visit-note rule.
     */
    public boolean isPanelEnabledState() {
        return canCheckIn;
    }

    /**
     * Returns the isCancelable field.
     */
    public boolean isVisitPanel() {
        return isCancelable;
    }
}
