/*
 * Turns an Appointment into the observable title text, detail text, button and display state held
 * by FutureDetailItemViewModel. onVisitStatus sends each appointment to one of three loaders:
 * composite (has component appointments), eVisit, or simple. Each loader stores the appointment,
 * calls reset and then restoreState, which leaves the state at DISPLAYING_BUTTON with title and
 * detail cleared, and returns early when eCheckin is not allowed. applyButtonStatus turns an
 * internal status into a button label and icon, or into the action-complete state. performAction
 * later reads the stored appointment and the listener received through onUpdate to choose an
 * EcheckinActions callback.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.models.EVisit;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayUtils;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText.FormattedResourceText;
import epic.mychart.android.library.customobjects.LocalizedText.StringText;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.CustomStrings.StringType;
import epic.mychart.android.library.shared.ViewModels.ButtonViewModel;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  This class is used to display a view with information about the eCheckin process.
 */
public class EcheckinDetailViewModel extends FutureDetailItemViewModel implements VisitStateListener {

    /**
     * Last appointment passed to a loader, read by performAction; null until a loader runs, and
     * replaced by a component appointment when a composite has only one eCheckin component.
     */
    private Appointment appointment;
    /**
     * Set only through onUpdate; while it is null, performAction does nothing.
     */
    private EcheckinActions actionListener;

    /**
     * Display choices used only inside applyButtonStatus; IN_PROGRESS and IN_PROGRESS_EVISIT share
     * the continue label but use different icons.
     */
    private enum EcheckinButtonStatus {
        BEGIN, IN_PROGRESS, ADDITIONAL_STEPS, COMPLETE, NEW_EVISIT_MESSAGE, IN_PROGRESS_EVISIT
    }

    /**
     * Apply a particular display to the eCheckin detail view model.
     */
    private void applyButtonStatus(EcheckinButtonStatus buttonStatus){
        // Every case except COMPLETE calls showButtonState before setting a new button. Because
        // the loaders call restoreState first, loading is false, so the state becomes
        // DISPLAYING_BUTTON. COMPLETE only switches to ACTION_COMPLETE and leaves the button
        // observable as it was.
        switch(buttonStatus){
            case NEW_EVISIT_MESSAGE:
                showButtonState();
                setButton(new ButtonViewModel(new FormattedResourceText(R.string.wp_future_appointment_evisit_new_message_button_title),
                        R.drawable.wp_inbox_messages));
                break;
            case IN_PROGRESS_EVISIT:
                showButtonState();
                setButton(new ButtonViewModel(new FormattedResourceText(R.string.wp_future_appointment_echeckin_continue_button_title),
                        R.drawable.wp_icon_questionnaire));
                break;
            case BEGIN:
                showButtonState();
                setButton(new ButtonViewModel(new FormattedResourceText(R.string.wp_future_appointment_start_echeckin_button_title),
                        R.drawable.wp_icon_check_in_online));
                break;
            case COMPLETE:
                markActionComplete();
                break;
            case ADDITIONAL_STEPS:
                showButtonState();
                setButton(new ButtonViewModel(new FormattedResourceText(R.string.wp_future_appointment_echeckin_additional_steps_required_button_title),
                        R.drawable.wp_icon_more_info));
                break;
            case IN_PROGRESS:
                showButtonState();
                setButton(new ButtonViewModel(new FormattedResourceText(R.string.wp_future_appointment_echeckin_continue_button_title),
                        R.drawable.wp_icon_check_in_online));
                break;
            default:
                break;
        }
    }

    /**
     * Returns a boolean indicating whether eCheckin is allowed for this appointment.
     */
    public static boolean isEcheckinEnabled(Appointment appt){
        // Checks the appointment as a whole with isECheckInAllowed, while composite loading
        // filters components with isECheckInEnabled.
        return AppointmentDisplayUtils.isECheckInAllowed(appt);
    }

    @Override
    public void onVisitStatus(AppointmentData apptData) {
        // Order matters: an appointment that has both components and an eVisit is loaded as a
        // composite. apptData.appointment is dereferenced directly, so it must be non-null.
        if (apptData.appointment.hasComponentAppointments()) {
            loadCompositeAppointment(apptData.appointment);
        } else if (apptData.appointment.hasEVisit()) {
            loadEVisitAppointment(apptData.appointment);
        } else {
            loadSimpleAppointment(apptData.appointment);
        }
    }

    @Override
    public void onUpdate(final Object value) {
        // Any other value type is ignored and the current listener is kept.
        if (value instanceof EcheckinActions) {
            actionListener = (EcheckinActions) value;
        }
    }

    /**
     * Checks the appointment type and calls the appropriate action (via actionListener) when user clicks on the appropriate button.
     */
    public void performAction() {
        // Uses the same priority as the loaders: composite first, then eVisit. For example, a
        // non-composite appointment with an eVisit that has no response and a Completed status
        // goes to viewCompletedEcheckin. getEVisit is only called after hasEVisit returns true.
        if(appointment != null && actionListener != null) {
            if(appointment.hasComponentAppointments()) {
                actionListener.openEcheckin(appointment);
            } else if (appointment.hasEVisit() && appointment.getEVisit().hasAnyResponse()) {
                actionListener.openEvisitResponse(appointment);
            } else if (appointment.getECheckInStatus() == Appointment.ECheckInStatus.Completed) {
                actionListener.viewCompletedEcheckin(appointment);
            } else {
                actionListener.openAppointmentDetails(appointment);
            }
        }
    }

    /**
     * a static method that checks if an appointment is eligible for eCheckin.
     * @param appointmentData - appointment data to check
     * @return a boolean, true if echeckin is eligible.
     */
    public static boolean canCheckIn(AppointmentData appointmentData){
        // appointmentData is dereferenced without a null check.
        return EcheckinDetailViewModel.isEcheckinEnabled(appointmentData.appointment);
    }

    /**
     * Loads the display for an appointment based on its eCheckin status.
     * @param appt appointment to load
     */
    public void loadAppointment(Appointment appt){
        // Unlike loadSimpleAppointment, this sets only the title, from getVisitTypeDisplay, and no
        // detail text.
        appointment = appt;
        reset();
        restoreState();

        if(!isEcheckinEnabled(appt)){
            return;
        }

        setTitleText(appt.getVisitTypeDisplay());

        // Statuses other than these three set no button, so the previous button value and the
        // DISPLAYING_BUTTON state from restoreState stay in place.
        switch(appt.getECheckInStatus()){
            case Completed:
                applyButtonStatus(EcheckinButtonStatus.COMPLETE);
                break;
            case NotStarted:
                applyButtonStatus(EcheckinButtonStatus.BEGIN);
                break;
            case InProgress:
                applyButtonStatus(EcheckinButtonStatus.IN_PROGRESS);
                break;
            default:
                break;
        }
    }

    /**
     * Loads the display for a composite appointment.
     * @param compositeAppt a composite appointment
     */
    public void loadCompositeAppointment(final Appointment compositeAppt) {
        appointment = compositeAppt;
        reset();
        restoreState();

        if (!isEcheckinEnabled(compositeAppt)) {
            return;
        }

        // Only components that pass isECheckInEnabled count toward the total shown as "n of m" and
        // toward the single-component shortcut.
        final List<Appointment> eCheckinApps = ListUtil.filter(compositeAppt.getComponentAppointments(), new ListUtil.IConditionalPredicate<Appointment>() {
            @Override
            public boolean apply(Appointment itemToCheck) {
                return AppointmentDisplayUtils.isECheckInEnabled(itemToCheck);
            }
        });

        // A composite with no eCheckin-enabled components keeps the cleared title and detail left
        // by reset.
        if(eCheckinApps == null || eCheckinApps.size() <= 0) {
            return;
        }

        // loadSimpleAppointment overwrites the appointment field with the component, so
        // performAction afterwards acts on that component rather than the composite.
        if (eCheckinApps.size() == 1) {
            //Redirect to simple appt if there is only one eCheckin component appt and return.
            loadSimpleAppointment(eCheckinApps.get(0));
            return;
        }
        int numCompleted = 0;
        boolean hasAdditionalSteps = false;
        boolean hasContactInfo = false;

        // Additional steps and contact info are gathered from every component returned by
        // getComponentAppointments; only qualifying components count as completed.
        for(Appointment component: compositeAppt.getComponentAppointments()) {
            // Example: three components, two of them eCheckin-enabled, with one of those two
            // Completed. numCompleted is 1, which is less than 2, so the in-progress branch shows
            // 1 of 2 and the IN_PROGRESS button.
            if (component.getECheckInStatus() == Appointment.ECheckInStatus.Completed) {
                if (AppointmentDisplayUtils.isECheckInEnabled(component)) {
                    numCompleted++;
                }
                if (component.areAdditionalStepsRequired()) {
                    hasAdditionalSteps = true;
                }
                if (AppointmentDisplayUtils.hasContactInfo(component)) {
                    hasContactInfo = true;
                }
            }
        }
        // Only enabled components are counted, so numCompleted cannot exceed the filtered size,
        // and the else branch means every enabled component is Completed.
        if (numCompleted < eCheckinApps.size()) {    //Not all apps are completed
            setTitleText(new StringText(new StringText.StringSource() {
                @Override
                public String resolve(Context context) {
                    return AppointmentDisplayUtils.getECheckInTypeLabel(context, compositeAppt);
                }
            }));
            // numCompleted changes in the loop, so it cannot be captured by the anonymous class;
            // this final copy holds its value at this point.
            final int _numCompleted = numCompleted;
            // The text is resolved later with a Context, so labels are localized at display time
            // while the counts stay fixed from this load.
            setDetailText(new StringText(new StringText.StringSource() {
                @Override
                public String resolve(Context context) {
                    return context.getString(R.string.wp_appointment_echeckin_composite_number_completed_title,
                            AppointmentDisplayUtils.getECheckInTypeLabel(context, compositeAppt),
                            Integer.toString(_numCompleted),
                            Integer.toString(eCheckinApps.size()));
                }
            }));
            // No completed components shows the start button; any partial progress shows continue.
            if (numCompleted == 0) {
                applyButtonStatus(EcheckinButtonStatus.BEGIN);
            } else {
                applyButtonStatus(EcheckinButtonStatus.IN_PROGRESS);
            }
        } else {
            setTitleText(new StringText(new StringText.StringSource() {
                @Override
                public String resolve(Context context) {
                    return AppointmentDisplayUtils.getECheckInHeader(context, compositeAppt);
                }
            }));

            // Additional steps take priority over contact info. ADDITIONAL_STEPS keeps a button
            // visible, while the other paths end in ACTION_COMPLETE.
            if (hasAdditionalSteps) {
                setDetailText(new FormattedResourceText(R.string.wp_future_appointment_echeckin_additional_steps_required_message));
                applyButtonStatus(EcheckinButtonStatus.ADDITIONAL_STEPS);
            } else {
                if (hasContactInfo) {
                    setDetailText(new FormattedResourceText(R.string.wp_future_appointment_echeckin_complete_scan_barcode_message));
                } else {
                    setDetailText(new StringText(new StringText.StringSource() {
                        @Override
                        public String resolve(Context context) {
                            return AppointmentDisplayUtils.getECheckInCompleteDetails(context, compositeAppt);
                        }
                    }));
                }

                applyButtonStatus(EcheckinButtonStatus.COMPLETE);
            }
        }
    }

    /**
     * Loads the display for an appointment with an eVisit.
     * @param eVisitAppointment an eVisit
     */
    public void loadEVisitAppointment(final Appointment eVisitAppointment) {
        appointment = eVisitAppointment;
        reset();
        restoreState();

        if (!isEcheckinEnabled(eVisitAppointment)) {
            return;
        }

        // Assumes getEVisit returns non-null. onVisitStatus only routes here when hasEVisit is
        // true, but this public method can be called directly.
        final EVisit eVisit = eVisitAppointment.getEVisit();
        int headerId;
        // -1 means no static text. Each case sets either staticTextId or customStringType, and the
        // detail text branches on which one was set.
        int staticTextId = -1;
        StringType customStringType = null;
        // The flag passed in says whether eCheckin is Completed, and the eVisit uses it to work
        // out its status. Unknown statuses fall into the NOT_YET_SUBMITTED handling through
        // default.
        switch(eVisit.getEVisitStatus(eVisitAppointment.getECheckInStatus() == Appointment.ECheckInStatus.Completed)) {
            case NEW_MESSAGE:
                headerId = R.string.wp_appointment_new_evisit_message_section_title;
                staticTextId = R.string.wp_appointment_new_evisit_message;
                applyButtonStatus(EcheckinButtonStatus.NEW_EVISIT_MESSAGE);
                break;
            case READ_MESSAGE:
                headerId = R.string.wp_appointment_evisit_under_review_section_title;
                staticTextId = R.string.wp_appointment_evisit_has_read_response;
                // A read response shows the same new-message button as an unread one, so the user
                // can reopen it.
                applyButtonStatus(EcheckinButtonStatus.NEW_EVISIT_MESSAGE);
                break;
            case UNDER_REVIEW:
                headerId = R.string.wp_appointment_evisit_under_review_section_title;
                customStringType = StringType.EVISIT_UNDER_REVIEW_MESSAGE;
                applyButtonStatus(EcheckinButtonStatus.COMPLETE);
                break;
            case DELETED_RESPONSE:
                headerId = R.string.wp_appointment_evisit_under_review_section_title;
                staticTextId = R.string.wp_appointment_evisit_has_deleted_response;
                applyButtonStatus(EcheckinButtonStatus.COMPLETE);
                break;
            case SUBMITTED:
                headerId = R.string.wp_appointment_evisit_submitted_section_title;
                customStringType = StringType.EVISIT_SUBMITTED_MESSAGE;
                applyButtonStatus(EcheckinButtonStatus.COMPLETE);
                break;
            case NOT_YET_SUBMITTED:
            default:
                headerId = R.string.wp_appointment_evisit_not_yet_submitted_section_title;
                customStringType = StringType.EVISIT_INSTRUCTION_MESSAGE;
                applyButtonStatus(EcheckinButtonStatus.IN_PROGRESS_EVISIT);
                break;
        }
        
        // Custom string types take priority. Each one has a built-in fallback in the resolver
        // below for when the configured custom string is empty.
        if (customStringType != null) {
            final StringType stringType = customStringType;
            setDetailText(new StringText(new StringText.StringSource() {
                @Override
                public String resolve(Context context) {
                    // Uses the session brand name when set, otherwise the app_name resource.
                    String myChartName = (!StringUtil.isNullOrEmpty(SessionStore.getBrandName()))
                            ? SessionStore.getBrandName() : context.getString(R.string.app_name);
                    String formatString = "";
                    Map<String, String> map = new HashMap<>();
                    StringType type = StringType.EVISIT_TITLE;
                    String stringVal = CustomStrings.getString(context, type);
                    // These two keys are the placeholders that getFormattedString can fill in the
                    // configured string.
                    map.put("eVisitName", stringVal);
                    map.put("myChartBrandName", myChartName);
                    String customString = CustomStrings.getFormattedString(context, stringType,  map);
                    if (StringUtils.isNullOrEmpty(customString)) {
                        // The status is computed again at resolve time, so it reflects the
                        // appointment as it is when the text is shown. Statuses not listed leave
                        // formatString as "".
                        switch(eVisit.getEVisitStatus(eVisitAppointment.getECheckInStatus() == Appointment.ECheckInStatus.Completed)) {
                            case UNDER_REVIEW:
                                formatString = context.getString(R.string.wp_appointment_evisit_is_under_review,
                                        CustomStrings.getString(context, type),
                                        myChartName);
                                break;
                            case SUBMITTED:
                                formatString = context.getString(R.string.wp_appointment_evisit_is_submitted,
                                        myChartName);
                                break;
                            case NOT_YET_SUBMITTED:
                                formatString = context.getString(R.string.wp_appointment_evisit_is_not_yet_submitted,
                                        CustomStrings.getString(context, type),
                                        myChartName);
                                break;
                            default:
                                break;
                        }
                    } else {
                        formatString = customString;
                    }
                    return formatString;
                }
            }));
        } else if (staticTextId > 0) {
            // Copied to a final local so the anonymous StringSource can capture it.
            final int _staticTextId = staticTextId;

            setDetailText(new StringText(new StringText.StringSource() {
                @Override
                public String resolve(Context context) {
                    // The eVisit title is passed as a format argument. String formatting ignores
                    // extra arguments, so resources without a placeholder still resolve.
                    return context.getString(_staticTextId, CustomStrings.getString(context, StringType.EVISIT_TITLE));
                }
            }));
        }

        // The header is set in every status path, after the detail text.
        final int _headerId = headerId;
        setTitleText(new StringText(new StringText.StringSource() {
            @Override
            public String resolve(Context context) {
                return context.getString(_headerId, CustomStrings.getString(context, StringType.EVISIT_TITLE));
            }
        }));
    }

    /**
     * Loads the display for an appointment that is neither a composite appt nor an eVisit.
     */
    public void loadSimpleAppointment(final Appointment appointment){
        // The parameter shadows the field, so this.appointment is needed to store it. Both names
        // refer to the same object in the rest of the method.
        this.appointment = appointment;
        reset();
        restoreState();

        if (!isEcheckinEnabled(appointment)) {
            return;
        }

        switch(appointment.getECheckInStatus()) {
            case NotStarted:
                setTitleText(new StringText(new StringText.StringSource() {
                    @Override
                    public String resolve(Context context) {
                        return AppointmentDisplayUtils.getECheckInTypeLabel(context, appointment);
                    }
                }));

                // Upcoming ED visits that are already in progress use eRegistration wording
                // instead of eCheckin wording.
                if (this.appointment.isUpcomingED() && this.appointment.isInProgress()) {
                    setDetailText(new FormattedResourceText(R.string.wp_future_appointment_eregistration_not_started_details_message));
                } else {
                    setDetailText(new FormattedResourceText(R.string.wp_future_appointment_echeckin_not_started_details_message));
                }

                // Sets the same label and icon as BEGIN directly. No showButtonState call is
                // needed because restoreState already left the state at DISPLAYING_BUTTON.
                setButton(new ButtonViewModel(new FormattedResourceText(R.string.wp_future_appointment_start_echeckin_button_title),
                        R.drawable.wp_icon_check_in_online));
                break;
            case InProgress:
                setTitleText(new StringText(new StringText.StringSource() {
                    @Override
                    public String resolve(Context context) {
                        return AppointmentDisplayUtils.getECheckInTypeLabel(context, appointment);
                    }
                }));

                // The same ED check as the NotStarted case; both messages insert the eCheckin type
                // label at resolve time.
                if (this.appointment.isUpcomingED() && this.appointment.isInProgress()) {
                    setDetailText(new StringText(new StringText.StringSource() {
                        @Override
                        public String resolve(Context context) {
                            return context.getString(R.string.wp_future_appointment_eregistration_in_progress_details_message,
                                    AppointmentDisplayUtils.getECheckInTypeLabel(context, appointment));
                        }
                    }));
                } else {
                    setDetailText(new StringText(new StringText.StringSource() {
                        @Override
                        public String resolve(Context context) {
                            return context.getString(R.string.wp_future_appointment_echeckin_in_progress_details_message,
                                    AppointmentDisplayUtils.getECheckInTypeLabel(context, appointment));
                        }
                    }));
                }

                applyButtonStatus(EcheckinButtonStatus.IN_PROGRESS);
                break;
            case Completed:
                setTitleText(new StringText(new StringText.StringSource() {
                    @Override
                    public String resolve(Context context) {
                        return AppointmentDisplayUtils.getECheckInHeader(context, appointment);
                    }
                }));

                // As in the composite path, additional steps come before contact info, and the
                // completed state is only shown when no steps remain.
                if (appointment.areAdditionalStepsRequired()) {
                    setDetailText(new FormattedResourceText(R.string.wp_future_appointment_echeckin_additional_steps_required_message));
                    applyButtonStatus(EcheckinButtonStatus.ADDITIONAL_STEPS);
                } else {
                    if (AppointmentDisplayUtils.hasContactInfo(appointment)) {
                        setDetailText(new FormattedResourceText(R.string.wp_future_appointment_echeckin_complete_scan_barcode_message));
                    } else {
                        setDetailText(new StringText(new StringText.StringSource() {
                            @Override
                            public String resolve(Context context) {
                                return AppointmentDisplayUtils.getECheckInCompleteDetails(context, appointment);
                            }
                        }));
                    }

                    applyButtonStatus(EcheckinButtonStatus.COMPLETE);
                }
                break;
            // Any other status leaves the title and detail cleared by reset.
            default:
                break;
        }
    }

    /**
     *
     * interface for the actions performed when the eCheckin detail button is clicked.
     */
    public interface EcheckinActions {
        /**
         * Called by performAction for any appointment with component appointments.
         */
        void openEcheckin(Appointment appointment);
        /**
         * Called for a non-composite appointment whose eCheckin status is Completed and which has
         * no eVisit response.
         */
        void viewCompletedEcheckin(Appointment appointment);
        /**
         * Fallback when no other condition in performAction matches.
         */
        void openAppointmentDetails(Appointment appointment);
        /**
         * Called when the appointment's eVisit has any response, checked before the Completed
         * status.
         */
        void openEvisitResponse(Appointment appointment);
    }
}
