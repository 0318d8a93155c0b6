/*
 * Builds and shows alert dialogs for appointment actions: calling to cancel, cancel errors,
 * accepting or declining a wait list offer, eCheckIn, choosing between reschedule and cancel, the
 * outcome of an offer response, and video or scheduling failures. Every method is static and the
 * class keeps no fields; the Context passed in both resolves string resources and hosts the
 * dialog. User choices go back through a listener the caller supplies (OnUpdatedListener,
 * EcheckinListener or ChangeTypeListener), so the dialogs only collect the decision and never
 * perform it. Several methods return without showing anything when the data they need is missing
 * or blank.
 */
package epic.mychart.android.library.appointments.DisplayManagers;

import static epic.mychart.android.library.utilities.DateUtil.DateFormatType.FULL;
import static epic.mychart.android.library.utilities.DateUtil.DateFormatType.TIME;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.AutoWaitListAppointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.appointments.OnUpdatedListener;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.RespondToOfferResponse;
import epic.mychart.android.library.customactivities.MyChartActivity;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.webapp.LoginTokenManager;

import java.util.Date;
import java.util.TimeZone;

/**
 * Dialogs that occur with appointment-related choices or actions.
 */
public final class AppointmentDialogs {
    /**
     * Callback for showEcheckinPrompt, called with the prompted appointment when the user taps the
     * accept action; it is only reachable when mobile-optimized web is available.
     */
    public interface EcheckinListener {
        void onEcheckinSelected(@NonNull Appointment appointment);
    }

    /**
     * Shows a yes/no prompt to phone the department or provider; the same name string is put into
     * the message and handed to SessionUtil.callPhoneNumber.
     */
    public static void showCancelByPhoneAlert(@NonNull final Context context, @NonNull Appointment appointment) {
        final String departmentOrProviderName = appointment.getDepartmentOrProviderName();
        // With a blank name there is nothing to show or dial, so no dialog appears at all.
        if (StringUtils.isBlank(departmentOrProviderName)) {
            return;
        }

        // The message text depends on isUpcomingED, while the two button labels are the same in
        // both cases.
        AlertDialogs.showYesNoAlert(context, null, context.getString(appointment.isUpcomingED() ? R.string.wp_visit_cancel_phone_alert_message : R.string.wp_futureappointment_calltocancel, departmentOrProviderName), context.getString(R.string.wp_futureappointment_makecall), context.getString(R.string.wp_futureappointment_donotmakecall), new AlertDialogs.YesNoListener() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                // The call needs a MyChartActivity, so with any other Context the positive tap
                // does nothing further.
                if (context instanceof MyChartActivity) {
                    SessionUtil.callPhoneNumber((MyChartActivity)context, departmentOrProviderName);
                }
            }

            // Declining or dismissing has no side effect; the caller is not told which choice was
            // made.
            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    public static void showCancelErrorAlert(@NonNull Context context, @NonNull Appointment appointment) {
        // Only the message varies with isUpcomingED; the title resource is the same for both kinds
        // of visit.
        int message = appointment.isUpcomingED() ? R.string.wp_visit_error_cancel_alert_message : R.string.wp_appointment_error_cancel_alert_message;
        AlertDialogs.showResourceMessage(context, R.string.wp_appointment_error_cancel_alert_title, message);
    }

    /**
     * Shows an alert dialog to accept a wait list offer
     *
     * @param context   Context in which to show the dialog
     */
    public static void showAcceptOfferAlert(@NonNull final Context context, @NonNull WaitListEntry waitListEntry, @NonNull final OnUpdatedListener listener) {
        // Only the entry's best offer is presented; without one, or without an offered appointment
        // below, the method returns and shows no dialog.
        Offer offer = waitListEntry.getBestOffer();

        if (offer == null) return;

        String title = context.getString(R.string.wp_appointment_wait_list_accept_offer_alert_title);
        String message;

        AutoWaitListAppointment autoWaitListAppointment = offer.getOfferedAppointment();

        if (autoWaitListAppointment == null) return;

        String offerDate, offerTime;
        Date offerDateTime = autoWaitListAppointment.getDateTime();
        // Zone rule for the offered slot: with no display zone, date and time are formatted in the
        // hospital zone (or its fallback) with no label; with a display zone they are formatted
        // there, and a zone label is appended only when the device default zone differs from the
        // hospital zone. For example, a device set to America/Chicago viewing a hospital in
        // America/New_York with a display zone gets the time run through the time-and-zone format
        // string.
        TimeZone offerHospitalTimezone = autoWaitListAppointment.getTimeZoneOrFallback();
        TimeZone offerDisplayTimezone = autoWaitListAppointment.getDisplayTimeZone();
        if (offerDisplayTimezone == null) {
            offerDate = DateUtil.formatDate(context, offerDateTime, FULL, offerHospitalTimezone);
            offerTime = DateUtil.formatDate(context, offerDateTime, TIME, offerHospitalTimezone);
        } else {
            offerDate = DateUtil.formatDate(context, offerDateTime, FULL, offerDisplayTimezone);
            offerTime = DateUtil.formatDate(context, offerDateTime, TIME, offerDisplayTimezone);
            if (!TimeZone.getDefault().equals(offerHospitalTimezone)) {
                String timeZoneDisplay = AppointmentService.getTimeZoneDisplayName(offerDisplayTimezone, offerDateTime);
                // A blank or null display name leaves the plain formatted time, so the zone format
                // string never receives an empty label.
                if (!StringUtil.isNullOrWhiteSpace(timeZoneDisplay)) {
                    offerTime = context.getString(R.string.wp_futureappointmenttime_timetimezone, offerTime, timeZoneDisplay);
                }
            }
        }

        // With no linked appointment the offer stands alone and the message takes two arguments;
        // otherwise it takes four, the offered date and time followed by the linked appointment's
        // date and time, in that order.
        AutoWaitListAppointment appt = waitListEntry.getLinkedAppointment();

        if (appt == null) {
            message = context.getString(R.string.wp_appointment_accept_standalone_wait_list_offer_message, offerDate, offerTime);
        } else {
            String apptDate, apptTime;
            Date apptDateTime = appt.getDateTime();
            TimeZone apptHospitalTimeZone = appt.getTimeZoneOrFallback();
            TimeZone apptDisplayTimeZone = appt.getDisplayTimeZone();
            // The linked appointment follows the same zone rule as the offered slot, judged
            // against its own hospital zone.
            if (apptDisplayTimeZone == null) {
                apptDate = DateUtil.formatDate(context, apptDateTime, FULL, apptHospitalTimeZone);
                apptTime = DateUtil.formatDate(context, apptDateTime, TIME, apptHospitalTimeZone);
            } else {
                apptDate = DateUtil.formatDate(context, apptDateTime, FULL, apptDisplayTimeZone);
                apptTime = DateUtil.formatDate(context, apptDateTime, TIME, apptDisplayTimeZone);
                if (!TimeZone.getDefault().equals(apptHospitalTimeZone)) {
                    String timeZoneDisplay = AppointmentService.getTimeZoneDisplayName(apptDisplayTimeZone, apptDateTime);
                    if (!StringUtil.isNullOrWhiteSpace(timeZoneDisplay)) {
                        apptTime = context.getString(R.string.wp_futureappointmenttime_timetimezone, apptTime, timeZoneDisplay);
                    }
                }
            }

            message = context.getString(R.string.wp_appointment_wait_list_accept_offer_alert_message, offerDate, offerTime, apptDate, apptTime);
        }

        String confirmTitle = context.getString(R.string.wp_appointment_wait_list_accept_offer_schedule_alert_action_title);
        String negativeTitle = context.getString(R.string.wp_generic_go_back);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // One listener serves both buttons; only BUTTON_POSITIVE notifies the caller, and "go
        // back" just dismisses the dialog.
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    listener.onUpdated();
                }
                dialog.dismiss();
            }
        };

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(confirmTitle, clickListener)
                .setNegativeButton(negativeTitle, clickListener)
                .setCancelable(true);
        builder.create().show();
    }

    /**
     * Shows an alert dialog to decline a wait list offer
     *
     * @param context   Context in which to show the dialog
     */
    public static void showDeclineOfferAlert(@NonNull final Context context, @NonNull WaitListEntry waitListEntry, @NonNull final OnUpdatedListener listener) {
        // Unlike the accept dialog, the message shows one appointment only: the linked appointment
        // when there is one, otherwise the offered slot.
        String title = context.getString(R.string.wp_appointment_wait_list_decline_offer_alert_title);
        String message;

        AutoWaitListAppointment appt = waitListEntry.getLinkedAppointment();

        if (appt == null) {
            Offer offer = waitListEntry.getBestOffer();

            // The offer is null-checked here because, unlike the accept path, nothing above has
            // already returned on a missing offer.
            AutoWaitListAppointment autoWaitListAppointment = offer == null ? null : offer.getOfferedAppointment();

            if (autoWaitListAppointment == null) return;

            String date, time;
            Date dateTime = autoWaitListAppointment.getDateTime();
            TimeZone apptTimeZone = autoWaitListAppointment.getTimeZoneOrFallback();
            TimeZone displayTimeZone = autoWaitListAppointment.getDisplayTimeZone();

            // Same zone rule as the accept dialog: the label is added only when a display zone
            // exists and the device default differs from the appointment's hospital zone.
            if (displayTimeZone == null) {
                date = DateUtil.formatDate(context, dateTime, FULL, apptTimeZone);
                time = DateUtil.formatDate(context, dateTime, TIME, apptTimeZone);
            } else {
                date = DateUtil.formatDate(context, dateTime, FULL, displayTimeZone);
                time = DateUtil.formatDate(context, dateTime, TIME, displayTimeZone);
                if (!TimeZone.getDefault().equals(apptTimeZone)) {
                    String timeZoneDisplay = AppointmentService.getTimeZoneDisplayName(displayTimeZone, dateTime);
                    if (!StringUtil.isNullOrWhiteSpace(timeZoneDisplay)) {
                        time = context.getString(R.string.wp_futureappointmenttime_timetimezone, time, timeZoneDisplay);
                    }
                }
            }

            message = context.getString(R.string.wp_appointment_decline_standalone_wait_list_offer_message, date, time);
        } else {
            String date, time;

            Date dateTime = appt.getDateTime();
            TimeZone apptTimeZone = appt.getTimeZoneOrFallback();
            TimeZone displayTimeZone = appt.getDisplayTimeZone();

            // The linked appointment's date and time are used instead of the offer's, so the
            // offered slot never appears in this variant.
            if (displayTimeZone == null) {
                date = DateUtil.formatDate(context, dateTime, FULL, apptTimeZone);
                time = DateUtil.formatDate(context, dateTime, TIME, apptTimeZone);
            } else {
                date = DateUtil.formatDate(context, dateTime, FULL, displayTimeZone);
                time = DateUtil.formatDate(context, dateTime, TIME, displayTimeZone);
                if (!TimeZone.getDefault().equals(apptTimeZone)) {
                    String timeZoneDisplay = AppointmentService.getTimeZoneDisplayName(displayTimeZone, dateTime);
                    if (!StringUtil.isNullOrWhiteSpace(timeZoneDisplay)) {
                        time = context.getString(R.string.wp_futureappointmenttime_timetimezone, time, timeZoneDisplay);
                    }
                }
            }

            message = context.getString(R.string.wp_appointment_wait_list_decline_offer_alert_message, date, time);
        }

        String confirmTitle = context.getString(R.string.wp_appointment_wait_list_decline_offer_alert_action_title);
        String negativeTitle = context.getString(R.string.wp_generic_go_back);

        // Only the positive decline action notifies the caller; the negative button and cancel
        // both leave the entry unchanged from this dialog's side.
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    listener.onUpdated();
                }
                dialog.dismiss();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(confirmTitle, clickListener)
                .setNegativeButton(negativeTitle, clickListener)
                .setCancelable(true);
        builder.create().show();
    }

    public static void showWaitListOfferPrompt(@NonNull Context context, @NonNull final OnUpdatedListener listener) {
        // Title, message and both button labels come from AppointmentDisplayUtils, and the "get
        // off" action is wired as the positive button.
        AppointmentDisplayUtils.RemoveWaitListAlert alert = AppointmentDisplayUtils.buildWaitListRemovalConfirmAlert(context);
        AlertDialogs.showYesNoAlert(context, alert.title, alert.message, alert.getOffAction, alert.stayOnAction, new AlertDialogs.YesNoListener() {
            @Override
            public void onPositiveClick(DialogInterface dialog, int which) {
                // Only the get-off choice notifies the caller; the stay-on choice and dismissal do
                // nothing.
                listener.onUpdated();
            }

            @Override
            public void onNegativeClick(DialogInterface dialog, int which) {
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    public static void showEcheckinPrompt(@NonNull Context context, @NonNull final Appointment appointment, @NonNull final EcheckinListener listener) {
        // The check-in type label is inserted into the title, the accept action and the message,
        // so all of them name the same check-in kind.
        String checkInType = AppointmentDisplayUtils.getECheckInTypeLabel(context, appointment);
        String acceptAction = context.getString(R.string.wp_futureappointment_goto_echeckin, checkInType);
        String declineAction = context.getString(R.string.wp_futureappointment_notnow_echeckin);
        String title = context.getString(R.string.wp_futureappointment_echeckin_title, checkInType);

        // When mobile-optimized web is unavailable, an informational alert with a different
        // message is shown instead and the EcheckinListener is never called.
        if (LoginTokenManager.isMobileOptimizedWebAvailable()) {
            AlertDialogs.showYesNoAlert(
                context,
                title,
                context.getString(R.string.wp_futureappointment_echeckin_message_alert, checkInType),
                acceptAction,
                declineAction,
                new AlertDialogs.YesNoListener() {
                    @Override
                    public void onPositiveClick(DialogInterface dialog, int which) {
                        listener.onEcheckinSelected(appointment);
                    }

                    @Override
                    public void onNegativeClick(DialogInterface dialog, int which) {

                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
        } else {
            AlertDialogs.showMessageAlert(
                context,
                title,
                context.getString(R.string.wp_futureappointment_echeckin_website_message_alert, checkInType));
        }
    }

    /**
     * Provides an interface that allows the user to choose whether to reschedule or cancel appointments that
     * allow either.
     */
    public static void showChangeAppointmentChoice(Context context, final ChangeTypeListener listener) {
        // Title and the two option labels come from AppointmentDisplayUtils.
        final AppointmentDisplayUtils.ChangeTypeAlert alert = AppointmentDisplayUtils.buildChangeAppointmentAlert(context);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

        // Array order fixes the index mapping in the switch below: 0 is reschedule, 1 is cancel;
        // reordering this array needs the cases to change with it.
        String[] changeOptions = new String[]{alert.rescheduleAction, alert.cancelAction};
        alertBuilder.setTitle(alert.title)
                .setItems(changeOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                listener.onChangeTypeSelected(AppointmentService.ChangeAppointmentType.RESCHEDULE);
                                break;
                            case 1:
                                listener.onChangeTypeSelected(AppointmentService.ChangeAppointmentType.CANCEL);
                                break;
                            // Any other index maps to NONE; a back-press cancel does not go
                            // through this item listener, so the caller gets no callback then.
                            default:
                                listener.onChangeTypeSelected(AppointmentService.ChangeAppointmentType.NONE);
                                break;
                        }
                        dialog.dismiss();
                    }
                });
        alertBuilder.create().show();
    }

    /**
     * Turns the server's response status, the offer status and whether the user was accepting into
     * a title and message; both start empty, and leaving both empty means no dialog is shown.
     */
    public static void showRespondToOfferResult(@NonNull Context context, @NonNull RespondToOfferResponse response, boolean didAccept) {
        String title = "";
        String message = "";

        switch (response.getResponseStatus()) {
            case Success:
                // A successful decline sets nothing, so it ends with both strings empty and no
                // alert.
                if (didAccept) {
                    Appointment appointment = response.getAppointment();

                    Date displayTime;
                    // The arrival time is shown instead of the appointment time when the
                    // appointment says arrival time is displayed; the same instant is then used
                    // for the zone label.
                    if (appointment.isArrivalTimeDisplayed()) {
                        displayTime = appointment.getArrivalDateTime();
                    } else {
                        displayTime = appointment.getAdjustedDateTime();
                    }

                    TimeZone apptTimezone = appointment.getDisplayTimeZone();
                    String apptDate = DateUtil.formatDate(context, displayTime, FULL, apptTimezone);
                    String apptTime = DateUtil.formatDate(context, displayTime, TIME, apptTimezone);
                    // Here the zone label depends on whether the device default differs from the
                    // display zone itself, not from a hospital zone as in the offer dialogs.
                    if (!TimeZone.getDefault().equals(apptTimezone)) {
                        String timeZoneDisplay = AppointmentService.getTimeZoneDisplayName(apptTimezone, displayTime);
                        if (!StringUtil.isNullOrWhiteSpace(timeZoneDisplay)) {
                            apptTime = context.getString(R.string.wp_futureappointmenttime_timetimezone, apptTime, timeZoneDisplay);
                        }
                    }

                    title = context.getString(R.string.wp_futureappointment_alert_offersuccess_title);
                    message = context.getString(R.string.wp_futureappointment_alert_offersuccess, apptDate, apptTime);
                }
                break;
            // A pending response has separate title and message pairs for accept and decline.
            case Pending:
                if (didAccept) {
                    title = context.getString(R.string.wp_futureappointment_alert_respondpending_accept_title);
                    message = context.getString(R.string.wp_futureappointment_alert_respondpending_accept);
                } else {
                    title = context.getString(R.string.wp_futureappointment_alert_respondpending_decline_title);
                    message = context.getString(R.string.wp_futureappointment_alert_respondpending_decline);
                }
                break;
            default:
                // Any status other than Success or Pending falls back to the offer's current
                // status to explain why the response did not go through.
                switch (response.getOfferStatus()) {
                    case Accepted:
                        // An offer already accepted is reported only when the user tried to
                        // decline; a repeated accept shows nothing.
                        if (!didAccept) {
                            title = context.getString(R.string.wp_wait_list_offer_already_accept_alert_title);
                            message = context.getString(R.string.wp_wait_list_offer_already_accept_alert_message);
                        }
                        break;
                    case Declined:
                        // An offer already declined is reported only when the user tried to accept
                        // it.
                        if (didAccept) {
                            title = context.getString(R.string.wp_wait_list_offer_already_declined_alert_title);
                            message = context.getString(R.string.wp_wait_list_offer_already_declined_alert_message);
                        }
                        break;
                    case Active:
                        // The offer is still active, so the response did not take effect; accept
                        // and decline get their own failure texts.
                        if (didAccept) {
                            title = context.getString(R.string.wp_wait_list_appointment_not_scheduled_alert_title);
                            message = context.getString(R.string.wp_wait_list_appointment_not_scheduled_alert_message);
                        } else {
                            title = context.getString(R.string.wp_wait_list_decline_offer_failure_alert_title);
                            message = context.getString(R.string.wp_wait_list_decline_offer_failure_alert_message);
                        }
                        break;
                    case Expired:
                        if (didAccept) {
                            // An expired offer reuses the "not scheduled" title with an expiry
                            // message, and only for an accept attempt.
                            title = context.getString(R.string.wp_wait_list_appointment_not_scheduled_alert_title);
                            message = context.getString(R.string.wp_wait_list_offer_expired_alert_message);
                        }
                        break;
                    default:
                        // Unknown offer statuses set only a message; the title stays empty yet the
                        // alert still shows, because the check below needs both blank to skip it.
                        message = context.getString(R.string.wp_futureappointment_alert_respondfail_tryagain);
                        break;
                }
                break;
        }

        // For example Success with didAccept false, or Accepted with didAccept true, leaves title
        // and message as "" and returns here.
        if (StringUtils.isBlank(title) && StringUtils.isBlank(message)) {
            // No message to display
            return;
        }
        AlertDialogs.showMessageAlert(context, title, message);
    }

    /**
     * Callback for showChangeAppointmentChoice, receiving RESCHEDULE, CANCEL or NONE according to
     * the tapped item index.
     */
    public interface ChangeTypeListener {
        void onChangeTypeSelected(@NonNull AppointmentService.ChangeAppointmentType changeType);
    }

    public static void showDialogForResource(@NonNull Context context, int alertMsgId) {
        // alertMsgId is a string resource id passed to buildVideoTooEarlyAlert, which supplies the
        // dialog that is then shown in the same Context.
        AppointmentDisplayUtils.buildVideoTooEarlyAlert(context, alertMsgId).show(context);
    }

    public static void showVideoConferenceFullAlert(@NonNull Context context) {
        // The builder supplies the full dialog; this method only shows it in the given Context.
        AppointmentDisplayUtils.buildVideoConferenceFullAlert(context).show(context);
    }

    public static void showVideoInitFailedAlert(@NonNull Context context) {

        // Shows the prebuilt video start-failure dialog; no callback is involved.
        AppointmentDisplayUtils.buildVideoInitFailedAlert(context).show(context);
    }

    public static void showCannotJoinVideoAlert(@NonNull Context context) {
        // Shows the prebuilt cannot-join dialog in the given Context.
        AppointmentDisplayUtils.buildCannotJoinVideoAlert(context).show(context);
    }

    public static void showNotAllowedToJoinVideoAlert(@NonNull Context context) {
        // Shows the prebuilt not-allowed-to-join dialog in the given Context.
        AppointmentDisplayUtils.buildNotAllowedToJoinVideoAlert(context).show(context);
    }

    public static void showVideoTestSucceededAlert(@NonNull Context context) {
        // Shows the prebuilt dialog reporting a passed video test.
        AppointmentDisplayUtils.buildVideoTestSucceededAlert(context).show(context);
    }

    public static void showSchedulingFailedAlert(Context context) {
        // Title and message are fixed string resources, so the alert carries no appointment
        // details.
        AlertDialogs.showMessageAlert(context,
                context.getString(R.string.wp_appointment_alert_scheduling_failed_title),
                context.getString(R.string.wp_appointment_alert_scheduling_failed_message));
    }
}
