package epic.mychart.android.library.appointments.DisplayManagers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Pair;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.appointments.Models.ECheckInStep;
import epic.mychart.android.library.appointments.Models.JustScheduledDetails;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.RespondingMyChartUser;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.customobjects.AlertDialogData;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.sharedmodel.Department;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.utilities.ColorUtil2;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.webapp.LoginTokenManager;

import java.util.Date;
import java.util.TimeZone;

/**
 * Contains static methods for displaying information about appointments.
 */
public final class AppointmentDisplayUtils {
    /**
     * Gets the text describing the expiration date of an offer.
     *
     * @param context The context for resources.
     * @param date The date of expiration.
     * @return A formatted string describing the expiration date of an offer.
     */
    public static String getOfferExpiryText(Context context, Date date) {
        String time = DateUtil.formatDate(context, date, DateUtil.DateFormatType.TIME);
        String str = null;
        if (DateUtil.isToday(date)) {
            //If the offer expires today
            str = context.getString(R.string.wp_appointment_offer_expire_today, time);
        } else if (DateUtil.isTomorrow(date)) {
            //If the offer expires tomorrow
            str = context.getString(R.string.wp_appointment_offer_expire_tomorrow, time);
        }
        //Remove the carets if we have a relative time
        if (str != null) {
            // The today and tomorrow strings carry caret markers that only the styled fast pass
            // prompt uses, so they are removed for this plain-text version.
            return str.replace("^", "");
        }
        //Otherwise we have an absolute date so we show everything
        String fullDate = DateUtil.formatDate(context, date, DateUtil.DateFormatType.FULL);
        // Only reached when the expiry is neither today nor tomorrow, so the full date is shown
        // along with the time.
        return context.getString(R.string.wp_appointment_offer_expire, fullDate, time);
    }

    public static RemoveWaitListAlert buildWaitListRemovalConfirmAlert(Context context) {
        RemoveWaitListAlert alert = new RemoveWaitListAlert();
        alert.title = context.getString(R.string.wp_appointment_wait_list_confirm_removal_alert_title);
        alert.message = context.getString(R.string.wp_appointment_wait_list_confirm_removal_alert_message);
        alert.getOffAction = context.getString(R.string.wp_appointment_wait_list_confirm_removal_get_off_action_title);
        alert.stayOnAction = context.getString(R.string.wp_appointment_wait_list_confirm_removal_stay_on_action_title);
        return alert;
    }

    /**
     * Class holding data necessary to build an alert for removing wait list connections.
     */
    public static class RemoveWaitListAlert {
        public String title;
        public String message;
        public String getOffAction;
        public String stayOnAction;
    }

    public static AlertDialogData buildWaitListRemovalErrorAlert(Context context) {
        return new AlertDialogData(
                context.getString(R.string.wp_generic_failure_title),
                context.getString(R.string.wp_appointments_error_removing_wait_list_alert_message)
        );
    }

    public static AlertDialogData buildWaitListAddErrorAlert(Context context) {
        return new AlertDialogData(
                context.getString(R.string.wp_generic_failure_title),
                context.getString(R.string.wp_appointments_error_adding_wait_list_alert_message)
        );
    }

    public static AlertDialogData buildConfirmingErrorAlert(Context context) {
        return new AlertDialogData(
                context.getString(R.string.wp_generic_failure_title),
                context.getString(R.string.wp_appointment_error_confirming_message)
        );
    }

    public static CharSequence getFastPassOfferPrompt(Context context, Date offerExpiry, boolean isLinkedVisit) {
        //Get the time the offer expires
        String offerExpiryTime = DateUtil.formatDate(context, offerExpiry, DateUtil.DateFormatType.TIME);

        //Find out if the date of the offer expiration is either Today or Tomorrow
        int expiresPattern = 0;
        String expiresPromptFormat = null;
        if (DateUtil.isToday(offerExpiry)) {
            //If the offer expires today
            expiresPattern = R.string.wp_appointment_offer_expire_today;
        } else if (DateUtil.isTomorrow(offerExpiry)) {
            //If the offer expires tomorrow
            expiresPattern = R.string.wp_appointment_offer_expire_tomorrow;
        }

        //Determine if we are linked or standalone
        if (isLinkedVisit) {
            //Linked Appointment
            expiresPromptFormat = context.getString(R.string.wp_appointment_linked_fast_pass_offer_prompt);
        } else {
            //Standalone appointment
            expiresPromptFormat = context.getString(R.string.wp_appointment_standalone_fast_pass_offer_prompt);
        }

        //Create our fast pass offer prompt
        SpannableStringBuilder fastPassPromptBuilder = new SpannableStringBuilder(expiresPromptFormat);

        //Build up the color and bold spans
        CharacterStyle boldSpan = new StyleSpan(Typeface.BOLD);
        CharacterStyle colorSpan = new ForegroundColorSpan(ColorUtil2.getColor(context, R.color.wp_ErrorTextColor));
        CharacterStyle[] fullSpans = new CharacterStyle[]{boldSpan, colorSpan};
        // The inner spans are wrapped copies because one span instance can only be attached once
        // per spannable; reusing the same objects here and in the full-prompt pass would move them
        // instead of styling both ranges.
        CharacterStyle[] innerSpans = new CharacterStyle[]{CharacterStyle.wrap(boldSpan), CharacterStyle.wrap(colorSpan)};

        // Zero means neither today nor tomorrow matched, so the absolute-date pattern below is
        // used instead.
        if (expiresPattern != 0) {
            //We have a relative date so we show the appropriate portions in the right color
            CharSequence styledExpiryDate = UiUtil.formatStyledString(context, new String[] {offerExpiryTime},
                    expiresPattern, new CharacterStyle[][] {innerSpans});

            //And now bold the entire prompt
            CharSequence boldedPrompt = UiUtil.applySpans(new char[] {'^'}, styledExpiryDate, new CharacterStyle[][] {fullSpans});

            //Append our text
            fastPassPromptBuilder.append(boldedPrompt);
        } else {
            //We have an absolute date so go with the full date and style everything.
            String expiresDate = DateUtil.formatDate(context, offerExpiry, DateUtil.DateFormatType.FULL);
            // The absolute pattern takes the full date first and the time second, and the span
            // groups follow that same order.
            CharSequence styledExpiryDate = UiUtil.formatStyledString(context, new String[] {expiresDate, offerExpiryTime},
                    R.string.wp_appointment_offer_expire, new CharacterStyle[][] {fullSpans, innerSpans});

            //Append our text
            fastPassPromptBuilder.append(styledExpiryDate);
        }

        // The result is the chosen linked or standalone prompt followed by the styled expiry text,
        // so the expiry always comes after the prompt text.
        return fastPassPromptBuilder;
    }

    /**
     * Checks if e-check in is available for the provided appointment based on the steps that the appointment needs to complete.
     *
     * @param appointment The appointment to check if e-check in is allowed.
     * @return {@code true} if e-check in is allowed for this appointment's steps; {@code false} otherwise.
     */
    public static boolean isECheckInAvailableForSteps(Appointment appointment) {
        // A missing list and an empty list are treated alike: with no steps there is nothing to
        // check in with.
        if (appointment.getECheckInSteps() == null || appointment.getECheckInSteps().isEmpty()) {
            //We don't have any steps so e-check in is not allowed.
            return false;
        }

        //We have steps so we loop over them to see if we are allowed
        for (ECheckInStep step : appointment.getECheckInSteps()) {
            //We are not allowed if any step is of type "7"
            if (step.getStepType().equalsIgnoreCase("7")) {
                // One step of this type is enough to block e-check in for the whole appointment,
                // whatever the other steps are.
                return false;
            }
        }

        //We are allowed since we didn't return false while looping
        return true;
    }

    /**
     * Checks if an appointment has any linked appointments that need to complete their e-checkin.
     *
     * @param appointment The appointment to check linked visits of.
     * @return {@code true} if there are any linked appointments left to complete their e-checkin; {@code false} otherwise.
     */
    public static boolean hasIncompleteLinkedECheckIn(Appointment appointment) {
        // Only linked appointments that have e-check in enabled count; a disabled linked
        // appointment never holds up the others.
        for (Appointment linkedAppointment : appointment.getLinkedAppointments()) {
            //Check if this linked appointment is enabled and is incomplete
            if (isECheckInEnabled(linkedAppointment) && linkedAppointment.getECheckInStatus() != Appointment.ECheckInStatus.Completed) {
                // Stops at the first enabled linked appointment that is not Completed.
                return true;
            }
        }

        //If we reach here we have no incomplete linked appointments so just return false
        return false;
    }


    /**
     * Checks if e-check in is enabled for the given appointment.
     * Only checks the status of e-check in. Does not take into account any linked appointments,
     * so the appointment may still need to wait.
     *
     * @param appointment The appointment to check e-check in status of.
     * @return {@code true} if there is any version of e-check in available for this appointment; {@code false} otherwise.
     */
    public static boolean isECheckInEnabled(Appointment appointment) {
        // The checks run in order: the feature gate for telemedicine, then a valid login token,
        // then the security point for non-telemedicine visits. Only once all pass does the status
        // decide.
        if (appointment.isTelemedicine() && !SessionStore.isFeatureAvailable(AuthenticateResponse.Available2018Features.MO_HAPPYTOGETHER)) {
            //We have telemedicine appointments but we are not on a supported version
            return false;
        } else if(!LoginTokenManager.isMobileOptimizedWebAvailable()) {
            // Without a valid login token e-check in is off for every appointment type.
            return false;
        } else if ((!appointment.isTelemedicine()) && !SessionStore.hasSecurityPoint("ECHECKIN")) {
            //We are not a telemedicine appointment but e-check in isn't allowed
            return false;
        }

        //Return enabled if we are either NotStarted, InProgress or Completed.
        //Otherwise we will return false which represents not being enabled.
        switch (appointment.getECheckInStatus()) {
            // Completed still counts as enabled, so callers can tell a finished e-check in apart
            // from one that was never available.
            case NotStarted:
            case InProgress:
            case Completed:
                return true;
            // Any other status, such as a disabled one, means e-check in is not enabled.
            default:
                return false;
        }
    }

    /**
     * Checks if e-checkin is allowed for the appointment. For a linked appointment any linked appointment
     * with e-checkin enabled is enough; otherwise only the appointment itself is checked.
     *
     * @param appointment The appointment to check linked visits of.
     * @return {@code true} if e-checkin is available for this appointment or any of its linked appointments. {@code false} otherwise.
     */
    public static boolean isECheckInAllowed(Appointment appointment) {
        //Check if we have a linked appointment
        if (appointment.isLinked()) {
            //Check if we have any echeck in done or allowed
            return hasAnyLinkedECheckIn(appointment);
        }
        //Otherwise just the echeckin status. This will include if it is disabled, not started, etc...
        return isECheckInEnabled(appointment);
    }

    /**
     * Checks if any linked appointment has e-checkin enabled.
     *
     * @param appointment The appointment to check linked visits of.
     * @return {@code true} if any linked appointment has e-checkin available. {@code false} otherwise.
     */
    public static boolean hasAnyLinkedECheckIn(Appointment appointment) {
        // An empty linked list yields false, so a linked appointment with no linked entries has no
        // e-check in.
        for (Appointment linkedAppt : appointment.getLinkedAppointments()) {
            //We have e-check in if any linked appointment has e-check in enabled
            if (isECheckInEnabled(linkedAppt)) {
                //Theres at least one
                return true;
            }
        }
        //If we reach here there aren't any linked appointments with e-check in enabled
        return false;
    }


    /**
     * Returns whether the details link for the given appointment should be shown.
     */
    public static boolean hasLinkedAppointments(Appointment appointment) {
        return appointment != null && appointment.getLinkedAppointments() != null && !appointment.getLinkedAppointments().isEmpty();
    }

    public static boolean canViewVisitNote(Appointment appointment) {
        return appointment != null && appointment.isClinicalNoteAvailable();
    }

    public static boolean shouldShowDetailsLink(Appointment appointment) {
        // Passes the appointment's own flags through so the same rule can also be used where only
        // those flags are at hand.
        return shouldShowDetailsSection(appointment.isInpatient(), appointment.areDetailsAvailable(), appointment.isTelemedicine());
    }

    public static boolean shouldShowDetailsSection(boolean isInpatient, boolean areDetailsAvailable, boolean isTelemedicine) {
        // Inpatient visits depend only on the admissions security point; visit summary and
        // appointment details rights are ignored for them.
        if (isInpatient) {
            return SessionStore.hasSecurityPoint("ADMISSIONS");
        }
        return shouldShowVisitSummary(areDetailsAvailable, isTelemedicine)
                || SessionStore.hasSecurityPoint("APPTDETAILS");
    }

    public static boolean shouldShowVisitSummary(boolean areDetailsAvailable, boolean isTelemedicine) {
        // Telemedicine visits always show the summary, even when details are not available.
        return isTelemedicine || (areDetailsAvailable && SessionStore.hasSecurityPoint("VISITSUMMARY"));
    }

    public static boolean isStandardVisit(Appointment appt) {
        return appt != null && !appt.isOnDemand() && !appt.isLinked() &&
                appt.getVisitCategory() != Appointment.VisitCategory.UpcomingED && !appt.isEVisit();
    }

    public static boolean shouldShowArrivalTime(Appointment appt) {
        // Any of these cases means there is no meaningful separate arrival time to show, so they
        // short-circuit before the dates are compared.
        if (appt == null || appt.getArrivalTime() == null || appt.isAmPmAppointment() || appt.isTimeTbd() || appt.isOnDemand() ||
                appt.isEVisit() || appt.isInpatient() || appt.isEDVisit() || appt.isSelfRegistration() || appt.isTimeHidden()) {
            return false;
        }

        Date scheduleDate = appt.getScheduledDate();
        Date arrivalDate = appt.getArrivalTime();
        // Arrival time is shown for multi-day visits, or when it differs from the scheduled start;
        // if the two are equal the start time already covers it.
        return appt.isMultiDay() || !arrivalDate.equals(scheduleDate);
    }

    public static boolean hasScheduledTime(Appointment appt) {
        return appt != null && !appt.isOnDemand() && !appt.isEVisit() && appt.getScheduledDate() != null;
    }

    public static boolean isAppointmentActive(Appointment appt) {
        return appt != null && !appt.isPhoneVisit() && !appt.isVideoVisit() && !appt.isEVisit();
    }

    public static boolean isInPersonVisit(Appointment appt) {
        // Unlike the other checks, null alone returns false here; otherwise the visit must be
        // neither on-demand nor an e-visit.
        return appt != null && !appt.isOnDemand() & !appt.isEVisit();
    }

    /* Test Appointment for properties that need us to not calculate the duration */
    public static boolean hasDuration(Appointment appt) {
        // Each of these visit kinds has no single bounded duration, so no duration label is built
        // for them.
        if (appt.isInpatient()) {
            return false;
        } else if (appt.isEDVisit()) {
            return false;
        } else if (!appt.isDurationAvailable()) {
            return false;
        } else if (appt.isOnDemand()) {
            return false;
        } else if (appt.isEVisit()) {
            return false;
        } else if (appt.isAmPmAppointment()) {
            return false;
        } else if (appt.isMultiDay()) {
            return false;
        } else if (appt.isTimeHidden()) {
            return false;
        }

        // A zero or negative duration also counts as having no duration.
        return appt.getDuration() > 0;
    }

    public static boolean shouldShowClinicalSection(Appointment appointment) {
        return appointment.areDetailsAvailable() && appointment.hasClinicalInfo() && SessionStore.canViewClinicalInfo()
                && (shouldShowDetailsLink(appointment) || appointment.isTelemedicine());
    }

    public static boolean isOfferFinished(Offer offer) {
        // Accepted counts as finished only once the wait list entry has a new appointment
        // attached; before that the offer is still being processed.
        switch (offer.getStatus()) {
            case Accepted:
                WaitListEntry entry = offer.getWaitListEntry();
                return entry != null && entry.getNewAppointment() != null;
            case Active:
            case Declined:
            case Deleted:
            case Expired:
            case Unavailable:
                return true;
            // Any status not listed above is treated as not finished.
            default:
                return false;
        }
    }

    public static class ChangeTypeAlert {
        public String title;
        public String rescheduleAction;
        public String cancelAction;
    }

    public static ChangeTypeAlert buildChangeAppointmentAlert(Context context) {
        ChangeTypeAlert alert = new ChangeTypeAlert();
        alert.title = context.getString(R.string.wp_appointments_change_appointment_type_alert_title);
        alert.rescheduleAction = context.getString(R.string.wp_appointment_change_appointment_reschedule_alert_action_title);
        alert.cancelAction = context.getString(R.string.wp_appointment_change_appointment_cancel_alert_action_title);
        String goBackAction = context.getString(R.string.wp_generic_go_back);
        return alert;
    }

    public static boolean hasDisplayableLocation(Appointment appt) {
        return appt != null && !appt.isVideoVisit() && !appt.isEVisit() && !StringUtils.isBlank(appt.getLocationText());
    }

    public static boolean shouldShowPreCheckInButton(Appointment appt) {
        if (!appt.isPreCheckInAvailable()) {
            return false;
        } else if (!appt.areDetailsAvailable()) {
            return false;
        } else if (appt.isArrived() || appt.isCheckInClosed()|| appt.isCheckedIn()) {
            return false;
        } else return shouldShowDetailsLink(appt);
    }

    public static boolean isContactInfoAvailable(Appointment appointment) {
        if (appointment.isVideoVisit() || appointment.isEVisit()) {
            return false;
        } else if (appointment.isLinked()) {
            for (Appointment appt : appointment.getLinkedAppointments()) {
                if (hasContactInfo(appt)) {
                    return true;
                }
            }
            return false;
        }
        return hasContactInfo(appointment);
    }

    public static boolean hasContactInfo(Appointment appointment) {
        return !appointment.isVideoVisit() && !appointment.isEVisit() && !StringUtils.isBlank(appointment.getContactInfo());
    }

    public static boolean shouldShowArrivalStatus(Appointment appt) {
        if (appt.isTelemedicine()) {
            return false;
        } else if (appt.isEVisit()) {
            return false;
        }
        // An arrival status code of zero or the DEFAULT status means there is nothing to show,
        // unless the appointment asks to always show it.
        return appt.alwaysShowArrivalStatus() || (appt.getArrivalStatusCode() != 0 && appt.getArrivalStatus() != Appointment.ArrivalStatus.DEFAULT);
    }

    /**
     * Determines if the appointment is able to be joined as a telemedicine visit.
     *
     * @param appt The appointment to check if it can be joined.
     * @return {@code true} if the telemedicine visit can be joined; {@code false} otherwise
     */
    public static boolean canJoinTelemedicineVisit(Appointment appt) {
        // Check if the appointment can even be joined
        if (!isVideoVisitJoinable(appt)) {
            return false;
        }
        // Joinability is checked first; the join-allowed flag alone is not enough.
        return appt.isJoinAllowed();
    }


    /**
     * Determines if the appointment is able to be joined as a video visit.
     *
     * @param appointment The appointment to check if it can be joined.
     * @return {@code true} if the video visit can be joined; {@code false} otherwise
     */
    public static boolean isVideoVisitJoinable(Appointment appointment) {
        // Bail if the appointment is not a video visit.
        if (!appointment.isVideoVisit()) {
            return false;
        } else if (appointment.isTelemedicine() && !TelemedicineUtil.isTelehealthEnabled()) {
            // Bail if telemedicine is not available for a telemedicine appointment.
            return false;
        }
        // Only reached for video visits that, if telemedicine, have telemedicine available.
        return appointment.isJoinable();
    }

    /**
     * A localized display text for duration of an appointment.
     *
     * @return A label showing the duration of the visit. Returns null if duration should not be shown.
     */
    public static LocalizedText createDurationLabel(Appointment appt) {
        // Returns null instead of an empty label, so callers must check before showing it.
        if (!AppointmentDisplayUtils.hasDuration(appt)) {
            return null;
        }

        int totalMinutes = appt.getDuration();

        // The duration is split into whole hours and leftover minutes, for example 95 minutes
        // gives 1 hour and 35 minutes.
        final int hours = totalMinutes / 60;
        final int minutes = totalMinutes % 60;

        // Both parts are non-zero, such as 95 minutes, so the combined plural is used, with the
        // hour count choosing the plural form.
        if (hours > 0 && minutes > 0) {
            // Strings resolve later against the supplied context, so the label follows the locale
            // in use when it is shown.
            return new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                @Override
                public String resolve(Context context) {
                    Resources res = context.getResources();
                    return res.getQuantityString(
                            R.plurals.wp_appointment_duration_minutes_hours,
                            hours,
                            Integer.toString(hours),
                            Integer.toString(minutes));
                }
            });

        } else if (hours > 0) {
            // Whole hours only, such as 120 minutes giving 2 hours.
            return new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                @Override
                public String resolve(Context context) {
                    Resources res = context.getResources();
                    return res.getQuantityString(
                            R.plurals.wp_appointment_duration_hours,
                            hours,
                            Integer.toString(hours));
                }
            });

        } else /* minutes */ {
            // Under an hour, such as 45 minutes. hasDuration ensures the total is positive, so
            // minutes is never zero here.
            return new LocalizedText.FormattedResourceText(R.string.wp_appointment_duration_minutes, Integer.toString(minutes));
        }
    }

    public static String getFutureAppointmentTime(Context context, Appointment appt) {
        if (!shouldShowArrivalTime(appt)) {
            return null;
        }
        Date scheduleDate = appt.getArrivalTime();
        TimeZone timezone = appt.getSubjectTimeZone();
        // Follows the device's 12 or 24 hour setting.
        DateUtil.DateFormatType formatType = android.text.format.DateFormat.is24HourFormat(context) ? DateUtil.DateFormatType.TIME_24 : DateUtil.DateFormatType.TIME;
        String time = DateUtil.formatDateInTimeZone(context, scheduleDate, formatType, timezone);
        // A time zone suffix is only added when the device zone differs and a display name can be
        // found; otherwise only the time is shown.
        if (!TimeZone.getDefault().equals(appt.getScheduleTimeZone())) {
            // If we are viewing the appointment in another timezone, show it in that timezone.
            String displayName = AppointmentService.getTimeZoneDisplayName(timezone, scheduleDate);
            if (!StringUtil.isNullOrEmpty(displayName)) {
                time = context.getString(R.string.wp_futureappointmenttime_timetimezone,
                        time,
                        displayName);

            }
        }
        // Video visits show a join time and all others an arrival time, built from the same
        // formatted time.
        return context.getString(appt.isVideoVisit() ? R.string.wp_futureappointment_jointime : R.string.wp_futureappointment_arrivaltime, time);
    }

    public static String getDepartmentName(Appointment appt) {
        if (appt.isPhoneVisit() || appt.isVideoVisit()) {
            return null;
        }
        Department department = appt.getDepartment();
        return department == null ? null : department.getName();
    }

    public static String getDepartmentAlternateName(Appointment appt) {
        if (appt.isPhoneVisit() || appt.isVideoVisit()) {
            return null;
        }
        Department department = appt.getDepartment();
        return department == null ? null : department.getArrivalLocation();
    }

    public static class ScheduleSuccessAlert {
        public LocalizedText title;
        public LocalizedText message;
    }

    public static ScheduleSuccessAlert buildDirectScheduledSuccessAlert(JustScheduledDetails justScheduledDetails, boolean firstAlertForSession) {
        int numAppts = justScheduledDetails.getNumAppts();
        // Uses the application context rather than a caller's context, so the strings come from
        // the app-wide resources.
        Context appContext = MyChartManager.applicationContext;
        ScheduleSuccessAlert alert = new ScheduleSuccessAlert();
        switch (justScheduledDetails.getMode()) {
            // Unknown schedule types are treated as a plain schedule.
            case Unknown:
            case Schedule:
                alert.title = new LocalizedText.PlainText(
                        appContext.getResources().getQuantityString(
                                R.plurals.wp_appointment_direct_scheduled_success_title,
                                numAppts));

                // The first alert in a session uses the fuller message; later alerts use the
                // shorter alert text.
                alert.message = firstAlertForSession
                        ? new LocalizedText.PlainText(
                        appContext.getResources().getQuantityString(
                                R.plurals.wp_appointment_direct_scheduled_success_message,
                                numAppts))
                        : new LocalizedText.PlainText(
                                appContext.getResources().getQuantityString(
                                        R.plurals.wp_appointment_direct_scheduled_success_alert_message,
                                        numAppts));
                break;
            case Reschedule:
                alert.title = new LocalizedText.PlainText(
                        appContext.getResources().getQuantityString(
                                R.plurals.wp_appointment_direct_scheduled_success_title,
                                numAppts));
                // Same strings as a plain schedule, with any custom reschedule instructions added
                // on a new line.
                alert.message = firstAlertForSession
                        ? new LocalizedText.PlainText(
                        appContext.getResources().getQuantityString(
                                R.plurals.wp_appointment_direct_scheduled_success_message,
                                numAppts) + getRescheduleInstructionsSuffix())
                        :  new LocalizedText.PlainText(
                                appContext.getResources().getQuantityString(
                                        R.plurals.wp_appointment_direct_scheduled_success_alert_message,
                                        numAppts) + getRescheduleInstructionsSuffix()
                        );
                break;
            case ApptRequest:
                alert.title = new LocalizedText.PlainText(
                        appContext.getResources().getQuantityString(
                                R.plurals.wp_appointment_request_scheduled_success_title,
                                numAppts));
                alert.message = new LocalizedText.PlainText(
                        appContext.getResources().getQuantityString(
                                R.plurals.wp_appointment_request_scheduled_success_message,
                                numAppts));
                break;
            // Other types leave title and message null, so callers must handle an alert with no
            // text.
            default:
                break;
        }
        return alert;
    }

    private static String getRescheduleInstructionsSuffix() {
        Context appContext = MyChartManager.applicationContext;
        // Without an application context there is nothing to look up, so no suffix is added.
        if (appContext == null) {
            return "";
        }
        String rescheduleInstructions = CustomStrings.getCustomString(appContext, CustomStrings.StringType.RESCHEDULE_INSTRUCTIONS);
        if (StringUtil.isNullOrEmpty(rescheduleInstructions)) {
            return "";
        }
        // The newline puts the instructions on their own line below the success message.
        return "\n" + rescheduleInstructions;
    }

    public static AlertDialogData buildCannotJoinVideoAlert(Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = CustomStrings.getCustomString(context, CustomStrings.StringType.CANNOT_JOIN_VIDEO_VISIT_MESSAGE);
        return new AlertDialogData(title, message);
    }

    public static AlertDialogData buildNotAllowedToJoinVideoAlert(Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = CustomStrings.getCustomString(context, CustomStrings.StringType.NOT_ALLOWED_TO_JOIN_VIDEO_VISIT_MESSAGE);
        return new AlertDialogData(title, message);
    }

    public static AlertDialogData buildVideoTooEarlyAlert(Context context, int minutesBefore) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message =context.getString(R.string.wp_appointment_video_too_early, Integer.toString(minutesBefore));
        return new AlertDialogData(title, message);
    }

    public static AlertDialogData buildVideoConferenceFullAlert(Context context) {
        String title = context.getString(R.string.wp_appointment_video_conference_full_title);
        String message = context.getString(R.string.wp_appointment_video_conference_full_message);
        return new AlertDialogData(title, message);
    }

    public static AlertDialogData buildVideoInitFailedAlert(Context context) {
        String title = context.getString(R.string.wp_generic_failure_title);
        String message = context.getString(R.string.wp_appointment_video_initialization_failed_generic_message);
        return new AlertDialogData(title, message);
    }

    public static AlertDialogData buildVideoTestSucceededAlert(Context context) {
        String title = context.getString(R.string.wp_appointment_video_test_succeeded_title);
        String message = context.getString(R.string.wp_appointment_video_test_succeeded_message);
        return new AlertDialogData(title, message);
    }

    public static String getProviderOrDepartmentName(Appointment appt) {
        if (appt.isPhoneVisit() || appt.isVideoVisit()) {
            return null;
        }

        Department department = appt.getDepartment();
        String departmentName = department == null ? null : department.getName();

        // The department display name wins when it is not blank; the provider name is only a
        // fallback.
        if (!StringUtils.isBlank(departmentName)) {
            return departmentName;
        }

        Provider provider = appt.getProvider();
        String providerName = provider == null ? null : provider.getName();

        if (!StringUtils.isBlank(providerName)) {
            return providerName;
        }

        // Returns null when neither name is usable, the same as for phone and video visits.
        return null;
    }

    public static Pair<String, String> getAppointmentTimeAndZone(Context context, Appointment appt) {
        String dateText;
        // Starts empty so the display code can test the zone text by length without a null check.
        String timeZoneText = "";
        if (appt.isOnDemand()) {
            dateText = context.getString(R.string.wp_futureappointment_time_ondemand);
        } else if (appt.isEVisit()) {
            dateText = context.getString(
                    R.string.wp_futureappointment_time_evisit,
                    CustomStrings.getCustomString(context, CustomStrings.StringType.EVISIT_TITLE));
        } else if (appt.isTimeTbd()) {
            dateText = context.getString(R.string.wp_futureappointment_time_tbd);
        } else if (appt.isAmPmAppointment()) {
            dateText = appt.getTimeOfDay();
            if (!StringUtil.isNullOrEmpty(dateText)) {
                // The time-of-day text is matched by lowercase substring; text with neither marker
                // shows as empty.
                if (dateText.contains("am")) {
                    dateText = context.getString(R.string.wp_futureappointment_amappointment);
                } else if (dateText.contains("pm")) {
                    dateText = context.getString(R.string.wp_futureappointment_pmappointment);
                } else {
                    dateText = "";
                }
            } else {
                dateText = "";
            }
        } else {
            Date scheduleDate = appt.getScheduledDate();
            TimeZone originalTimeZone = appt.getOriginalTimeZone();
            DateUtil.DateFormatType dateFormatType =
                    android.text.format.DateFormat.is24HourFormat(context) ? DateUtil.DateFormatType.TIME_24 : DateUtil.DateFormatType.TIME;

            // Without an original zone the time is formatted in the device zone and no zone text
            // is added.
            if (originalTimeZone != null) {

                TimeZone timezone = appt.getSubjectTimeZone();
                dateText = DateUtil.formatDateInTimeZone(context, scheduleDate, dateFormatType, timezone);
                // The zone name is only added when the device zone differs from the appointment's
                // original zone.
                if (!TimeZone.getDefault().equals(originalTimeZone)) {
                    // If we are viewing the appointment in another timezone, show it in that timezone.
                    String displayName = AppointmentService.getTimeZoneDisplayName(timezone, scheduleDate);
                    timeZoneText = displayName == null ? "" : displayName;
                }
            } else {
                dateText = DateUtil.formatDate(context, scheduleDate, dateFormatType);
            }
        }
        return new Pair<>(dateText, timeZoneText);
    }

    public static CharSequence getAppointmentTimeDisplay(Context context, Appointment appt) {
        Pair<String, String> timeAndZoneStrings = AppointmentDisplayUtils.getAppointmentTimeAndZone(context, appt);

        // An empty zone means only the time is shown.
        if (timeAndZoneStrings.second.length() == 0) {
            return timeAndZoneStrings.first;
        }

        return context.getString(R.string.wp_futureappointmenttime_timetimezone, timeAndZoneStrings.first, timeAndZoneStrings.second);
    }

    public static String getExpectedTimeText(Context context, Appointment appt) {
        // The time is computed before the hidden-time check, so this call runs even when the
        // result is discarded.
        CharSequence appointmentTime = getAppointmentTimeDisplay(context, appt);
        if (appt.isTimeHidden()) {
            return "";
        }
        // Inpatient visits go on even with no time text, since they may show a fuzzy or expected
        // time instead.
        if (StringUtil.isNullOrEmpty(appointmentTime) && !appt.isInpatient()) {
            return "";
        }
        // For these types the display text is already the full wording, so it is returned without
        // a prefix.
        if (appt.isAmPmAppointment() || appt.isTimeTbd() || appt.isOnDemand() || appt.isEVisit()) {
            // Don't get the appointment time again.
            return appointmentTime.toString();
        } else if (appt.isInpatient() && !appt.isAdmitted()) {
            // Fuzzy inpatient times only know AM or PM; a period with neither leaves the expected
            // time empty.
            if (appt.isFuzzyTime()) {
                // Fuzzy inpatient appointment.
                String expectedTime = "";
                // Uppercased so the match works whatever the case of the stored period text.
                String periodOfDay = appt.getTimeOfDay().toUpperCase();
                if (DateFormat.is24HourFormat(context)) {
                    if (periodOfDay.contains("AM")) {
                        expectedTime = context.getString(
                                R.string.wp_futureappointment_expected_time_fuzzy_24Hour_AM
                        );
                    } else if (periodOfDay.contains("PM")) {
                        expectedTime = context.getString(
                                R.string.wp_futureappointment_expected_time_fuzzy_24Hour_PM
                        );
                    }
                } else {
                    if (periodOfDay.contains("AM")) {
                        expectedTime = context.getString(
                                R.string.wp_futureappointment_expected_time_fuzzy_12Hour_AM
                        );
                    } else if (periodOfDay.contains("PM")) {
                        expectedTime = context.getString(
                                R.string.wp_futureappointment_expected_time_fuzzy_12Hour_PM
                        );
                    }
                }
                TimeZone subjectTimeZone = appt.getSubjectTimeZone();
                // Same zone as the device means no zone suffix; a missing zone name also falls
                // back to the plain text.
                if (TimeZone.getDefault().equals(subjectTimeZone)) {
                    return expectedTime;
                }
                String timeZoneName = AppointmentService.getTimeZoneDisplayName(
                        subjectTimeZone, appt.getScheduledDate());
                if (StringUtil.isNullOrEmpty(timeZoneName)) {
                    return expectedTime;
                }
                return context.getString(
                        R.string.wp_futureappointmenttime_timetimezone, expectedTime, timeZoneName
                );
            }
            // Normal inpatient/etc appointment.
            return context.getString(R.string.wp_futureappointment_expected_time, appointmentTime);
        } else if (appt.isEDVisit()) {
            // ED appointment.
            return context.getString(R.string.wp_ed_visit_expected_time);
        } else if (appt.isMultiDay()) {
            // Multi-day visits show no expected time line.
            return "";
        } else {
            // Appointment starts at the start time
            return context.getString(R.string.wp_futureappointmenttime_start_time, appointmentTime);
        }
    }

    public static String getECheckInCompleteDetails(Context context, Appointment appointment) {
        String eCheckInDetails = CustomStrings.getCustomString(context, CustomStrings.StringType.ECHECKIN_COMPLETE_DETAILS);
        // Falls back to the generic message when no custom text is set, and always for
        // telemedicine and ED self-registration visits.
        if (StringUtils.isBlank(eCheckInDetails) || appointment.isTelemedicine() || appointment.isEDVisit() && appointment.isSelfRegistration()) {
            String eCheckInType = getECheckInTypeLabel(context, appointment);
            return context.getString(R.string.wp_future_appointment_echeckin_complete_details_message, eCheckInType);
        } else {
            return eCheckInDetails;
        }
    }

    public static String getEVisitSectionTitle(Context context, Appointment appointment) {
        // Checked from most to least specific: an unread response first, then any response, then
        // an assigned provider, else just submitted.
        if (appointment.getEVisitInfo().hasUnreadResponse()) {
            return context.getString(R.string.wp_appointment_new_evisit_message_section_title);
        }

        if (appointment.getEVisitInfo().hasAnyResponse()) {
            return context.getString(R.string.wp_appointment_evisit_has_read_response);
        }

        if (appointment.getEVisitInfo().hasResponsibleProvider()) {
            return context.getString(R.string.wp_appointment_evisit_under_review_section_title);
        }

        return context.getString(R.string.wp_appointment_evisit_submitted_section_title);
    }

    public static String getECheckInHeader(Context context, Appointment appointment) {
        String ecig_completed = CustomStrings.getCustomString(context, CustomStrings.StringType.ECHECKIN_COMPLETE);
        // E-visits use their own section titles, ahead of any custom completed header.
        if (appointment.isEVisit()) {
            return getEVisitSectionTitle(context, appointment);
        } else if (appointment.isEDVisit() && appointment.isSelfRegistration()) {
            String ecigName = CustomStrings.getCustomString(context, CustomStrings.StringType.ED_SELF_REGISTRATION);
            return context.getString(R.string.wp_future_appointment_echeckin_complete_detail_header, ecigName);
        } else if (!StringUtils.isBlank(ecig_completed)) {
            return ecig_completed;
        } else {
            String eCheckInType = context.getString(R.string.wp_future_appointment_echeckin_complete_detail_header,
                    CustomStrings.getCustomString(context, CustomStrings.StringType.ECHECKIN));

            return eCheckInType;
        }
    }

    public static String getECheckInTypeLabel(Context context, Appointment appointment) {
        // The order matters: an e-visit wins over inpatient, and inpatient over ED
        // self-registration.
        if (appointment.isEVisit()) {
            return CustomStrings.getCustomString(context, CustomStrings.StringType.EVISIT_TITLE);
        } else if (appointment.isInpatient()) {
            return CustomStrings.getCustomString(context, CustomStrings.StringType.ECHECKIN_FOR_INPATIENT);
        } else if (appointment.isEDVisit() && appointment.isSelfRegistration()) {
            return CustomStrings.getCustomString(context, CustomStrings.StringType.ED_SELF_REGISTRATION);
        }
        return CustomStrings.getCustomString(context, CustomStrings.StringType.ECHECKIN);
    }

    public static String getInpatientUnitName(Appointment appt) {
        // Non-inpatient visits and phone or video visits have no unit to show, so null is returned
        // before the unit is read.
        if (!appt.isInpatient()) {
            return null;
        }

        if (appt.isPhoneVisit() || appt.isVideoVisit()) {
            return null;
        }

        return appt.getInpatientUnit().getName();
    }

    public static String getWaitListOfferCellText(Context context, WaitListEntry waitListEntry) {
        // Any missing entry, offer or status gives null, not the unavailable text.
        if (waitListEntry == null) {
            return null;
        }

        String message = null;
        Offer waitListOffer = waitListEntry.getOffer();

        if (waitListOffer == null) {
            return null;
        }

        Offer.OfferStatus status = waitListOffer.getStatus();

        if (status == null) {
            return null;
        }

        RespondingMyChartUser user = waitListOffer.getRespondingMyChartUser();
        String userName = user == null ? null : user.getName();

        switch (status) {
            case Declined:
                if (StringUtils.isBlank(userName)) {
                    message = context.getString(R.string.wp_appointment_offer_cell_declined_no_user);
                } else {
                    message = context.getString(R.string.wp_appointment_offer_cell_declined, userName);
                }
                break;

            case Expired:
                message = context.getString(R.string.wp_appointment_offer_cell_expired);
                break;

            case Accepted:
                AutoWaitListAppointment newAppointment = waitListEntry.getNewAppointment();
                // An accepted offer with no new appointment yet falls through to the unavailable
                // text below.
                if (newAppointment == null) {
                    break;
                }

                // Date and time use the new appointment's own zone, not the device zone.
                String date = DateUtil.formatDateInTimeZone(context, newAppointment.getDateTime(), DateUtil.DateFormatType.FULL, newAppointment.getTimeZoneOrFallback());
                String time = DateUtil.formatDateInTimeZone(context, newAppointment.getDateTime(), DateUtil.DateFormatType.TIME, newAppointment.getTimeZoneOrFallback());

                if (StringUtils.isBlank(userName)) {
                    message = context.getString(R.string.wp_appointment_offer_cell_accepted_no_user, date, time);
                } else {
                    message = context.getString(R.string.wp_appointment_offer_cell_accepted, userName, date, time);
                }
                break;
            default:
                break;
        }

        // Any status that built no message, including an empty one, shows the unavailable text.
        if (StringUtils.isBlank(message)) {
            message = context.getString(R.string.wp_appointment_offer_cell_unavailable);
        }

        return message;
    }
}
