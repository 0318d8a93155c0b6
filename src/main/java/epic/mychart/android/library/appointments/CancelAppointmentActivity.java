package epic.mychart.android.library.appointments;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.CharacterSetInputFilter;
import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayUtils;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.CancelReason;
import epic.mychart.android.library.appointments.Models.LinkedAppointments;
import epic.mychart.android.library.appointments.Services.CancelAppointmentResponse;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.customviews.SingleChoicePicker;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.general.AuditLogItem;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.PatientNameFormatter;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.messages.MaxLengthInputFilter;
import epic.mychart.android.library.sharedmodel.CareTeamResponse;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.timer.IdleTimeoutManager;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.SoapRequestBuilder;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This manages the UI for when a user wants to cancel an appointment.
 */
public class CancelAppointmentActivity extends TitledMyChartActivity implements TextWatcher {

    private Appointment appointment;
    private boolean isDirCancel;
    private boolean linkedLoaded = false;
    private boolean appointmentsSet = false;
    private boolean stateRestored = false;
    private boolean dataLoaded = false;

    //Storage for the IDs of the Appointments that are being cancelled, including the linked appointments.
    private final ArrayList<String> appointmentIds = new ArrayList<>();

    private SingleChoicePicker reasonSelector;
    private ImageView reasonsChevron;
    private List<CancelReason> cancelReasons;
    private CoreButton cancelButton;
    private EditText messageBody;
    private View loadingDialog;
    private View cancelViews;
    private TextView cancelPretext;
    private LinearLayout linkedAppointmentsRoot;
    private TextView linkedAppointmentsHeader;
    private LinearLayout linkedAppointmentsContainer;
    private int selectedReason = -1;
    private LinkedAppointments linkedAppointments;

    //region Parcel Keys
    private static final String PARCEL_SELECTEDREASON = "PARCEL_SELECTEDREASON";
    //endregion

    /**
     * Returns an intent to navigate to this activity.
     *
     * @param context The context.
     * @param apt     The appointment to be cancelled.
     * @return An intent with the apt parameter passed alone with it.
     */
    public static Intent newIntent(final Context context, final Appointment apt, boolean isDirCancel) {
        Intent intent = new Intent(context, CancelAppointmentActivity.class);
        intent.putExtra("appointment", apt);
        intent.putExtra("isDirCancel", isDirCancel);
        return intent;
    }

    /**
     * Builds a request xml for the given reason and message.
     *
     * @param reason The reason for canceling the appoitment.
     * @param msg    The message for the cancelation request if applicable.
     * @return The request xml.
     */
    private String buildRequestXml(String reason, String msg) {
        String cancelInterface;
        try {
            SoapRequestBuilder request = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2010_Service);
            request.startDocument();

            // Set the interface type and list the appointments to cancel
            request.startElement("CancelAppointment");
            request.startElement("Appointments");
            for (String item : appointmentIds) {
                request.startElement("AppointmentToRequestCancel");
                request.addElement("Dat", item);
                request.endElement("AppointmentToRequestCancel");
            }
            request.endElement("Appointments");
            request.addElement("Reason", reason);
            request.addElement("Comment", msg);
            // IsExternal and OrganizationId come from the appointment's organization info.
            // getOrganizationInfo() is called unconditionally here, even when organization info is
            // not enabled.
            request.addElement("IsExternal", Boolean.toString(appointment.isOrganizationInfoEnabled()));
            request.addElement("OrganizationId", appointment.getOrganizationInfo().getOrganizationId());
            // Component appointments ask the server to send a separate message for each
            // appointment.
            request.addElement("SeparateMessages", Boolean.toString(appointment.hasComponentAppointments()));

            // Only the request workflow sends a subject line, because it produces a message rather
            // than an immediate cancellation.
            if (!isDirCancel) {
                request.addElement("CancellationSubject", getString(R.string.wp_appointment_cancel_request_subject));
            }

            // End the interface type
            request.endElement("CancelAppointment");
            request.endDocument();

            cancelInterface = request.toString();
        } catch (Exception ex) {
            //We couldn't build the request :(
            ServiceError serviceError = new ServiceError();
            serviceError.setException(ex);
            showServiceError(serviceError, false);

            // An empty string marks a failed build. The user has already been shown the error at
            // this point.
            cancelInterface = "";
        }

        return cancelInterface;
    }

    //region initialization

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the appointment
        isDirCancel = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appointment = extras.getParcelable("appointment");
            isDirCancel = extras.getBoolean("isDirCancel");
        }

        boolean hasDirCancel = SessionStore.hasAccessKey("APPTDIRCANCEL");
        //For Organization-enabled appointments, we use the direct-cancel workflow.
        isDirCancel = (hasDirCancel || appointment.isOrganizationInfoEnabled() && appointment.canDirectCancel()) && isDirCancel;

        boolean hasStandardCancel = SessionStore.hasAccessKey("APPTCANCEL");
        // The activity closes at once only when none of the standard key, the direct key or
        // organization info applies, and the appointment still reports that it can be cancelled
        // one way or the other.
        if (!(hasStandardCancel || hasDirCancel || appointment.isOrganizationInfoEnabled()) && (appointment.canDirectCancel() || appointment.canCancel())) {
            // We should never get here.
            // The user should not have been able to get to this screen.
            finish();
            return;
        }

        // The default result is RESULT_CANCELED, so backing out or an early finish tells the
        // caller nothing was cancelled. Only a successful response replaces it with result code
        // 101.
        setResult(RESULT_CANCELED, new Intent());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_apt_cancel_appointment;
    }

    /**
     * Finds and binds the views of the layout.
     */
    @Override
    protected void initialize() {
        View root = findViewById(R.id.wp_cancel_root);
        loadingDialog = findViewById(R.id.wp_cancelAppt_loadingDialog);
        cancelViews = findViewById(R.id.wp_cancel_views);

        TextView reasonText = (TextView) findViewById(R.id.CancelAppt_Reasons);
        reasonSelector = new SingleChoicePicker<>(reasonText, R.string.wp_cancelappt_selectcancelreason);

        cancelPretext = (TextView) findViewById(R.id.CancelAppt_CancelPretext);
        reasonsChevron = (ImageView) findViewById(R.id.wp_cancel_appt_reasons_chevron);
        messageBody = (EditText) findViewById(R.id.CancelAppt_MessageBody);
        // Adjust the edit text for the back compatible default style
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop and later get the bordered text-area background.
            messageBody.setBackgroundResource(R.drawable.wp_text_area_border);
        }
        messageBody.addTextChangedListener(this);
        cancelButton = (CoreButton) findViewById(R.id.CancelAppt_CancelButton);

        linkedAppointmentsRoot = (LinearLayout) findViewById(R.id.wp_linked_appointments_root);
        linkedAppointmentsHeader = (TextView) findViewById(R.id.wp_linked_appointments_header_label);
        linkedAppointmentsContainer = (LinearLayout) findViewById(R.id.wp_linked_appointments_row_container);

        // Set the color scheme defined by the theme
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            root.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));
            cancelViews.setBackgroundColor(theme.getBrandedColor(this, IPETheme.BrandedColor.BACKGROUND_COLOR));

            reasonSelector.getTextView().setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
            linkedAppointmentsHeader.setTextColor(theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
        }

        bindAppointmentDetails();
        attachListeners();
    }

    /**
     * Attaches all relevant listeners to our view widgets.
     */
    private void attachListeners() {
        // Set listener to cancel appointment button
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });

        reasonSelector.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking any reason enables the button. This is how the required-reason state is
                // released.
                setCancelButtonEnabled(true);
            }
        });
    }

    /**
     * Sets the values for our layout view elements based on the appointment that we are cancelling.
     */
    @SuppressLint("SetTextI18n")
    private void bindAppointmentDetails() {
        setTitle(BaseFeatureType.APPOINTMENTS_LIST.getName(this));

        String pretext = CustomStrings.getString(this, CustomStrings.StringType.DIRECT_CANCEL_WORKFLOW_PRE_TEXT);
        // Organization-enabled appointments never show the direct-cancel pretext, even when a
        // custom string is configured.
        if(StringUtils.isNullOrEmpty(pretext) || appointment.isOrganizationInfoEnabled()) {
            cancelPretext.setVisibility(View.GONE);
        } else {
            cancelPretext.setText(pretext);
            cancelPretext.setVisibility(View.VISIBLE);
        }

        if (LocaleUtil.isRightToLeft(this)) {
            cancelPretext.setTextDirection(View.TEXT_DIRECTION_RTL);
        }

        TextView title = (TextView) findViewById(R.id.CancelAppt_ApptTitle);
        title.setText(this.appointment.getVisitTypeDisplay().getString(this));
        Provider primaryProvider = this.appointment.getPrimaryProvider();
        TextView providerName = (TextView) findViewById(R.id.CancelAppt_ProviderName);
        SessionUtil.setTextOrHide(providerName, primaryProvider != null ? appointment.getPrimaryProvider().getName() : null);

        TextView dateLabel = (TextView) findViewById(R.id.CancelAppt_DateLabel);
        String dateText = null;
        Date adjustedDate = appointment.getAdjustedDateTime();

        if (adjustedDate != null) {
            // An upcoming ED visit that is not in progress shows an "expected" date and no time,
            // because the time branch below is skipped for ED visits.
            if (appointment.isUpcomingED() && !appointment.isInProgress()) {
                //Align with AppointmentPreviewAdapter, which has 'Expected' text in TextView
                String date = DateUtil.formatDateWithTimeZone(this, adjustedDate, DateUtil.DateFormatType.DAY_IN_WEEK_AND_FULL_MONTH, appointment.getDisplayTimeZone());
                dateText = getString(R.string.wp_ed_visit_expected_date, date);
            } else if (AppointmentDisplayUtils.hasScheduledTime(appointment)) {
                // this will show date as Weekday, Month DD, YYYY. Omits time portion
                dateText = DateUtil.formatDateWithTimeZone(this, adjustedDate, DateUtil.DateFormatType.FULL, appointment.getDisplayTimeZone());
            }
        }
        SessionUtil.setTextOrHide(dateLabel, dateText);

        TextView timeLabel = (TextView) findViewById(R.id.CancelAppt_TimeLabel);
        String timeText = null;
        if (!appointment.isUpcomingED()) {
            if (appointment.isArrivalTimeDisplayed()) {
                // Arrival Flow: Check-in time
                timeText = AppointmentDisplayUtils.getFutureAppointmentTime(this, appointment);
            } else {
                // Legacy Flow: Always show scheduled time
                timeText = AppointmentDisplayUtils.getExpectedTimeText(this, appointment);
            }
        }
        SessionUtil.setTextOrHide(timeLabel, timeText);

        TextView departmentLabel = (TextView) findViewById(R.id.CancelAppt_DepartmentLabel);
        String departmentName = null;
        if (AppointmentDisplayUtils.isAppointmentActive(appointment) && appointment.getDepartment() != null) {
            departmentName = appointment.getDepartment().getName();
        }
        SessionUtil.setTextOrHide(departmentLabel, departmentName);

        // Make sure we don't exceed the max message length
        messageBody.setFilters(new InputFilter[]{new MaxLengthInputFilter(this, 254,
                String.format(getString(R.string.wp_cancelappt_commentmaxlengthwarning), String.valueOf(254))), new CharacterSetInputFilter(this)});

        if (appointment.isUpcomingED()) {
            cancelButton.setText(R.string.wp_visit_cancel_button_caption);
        } else {
            // The button and toast plurals count the component appointments when there are any.
            // Otherwise they count 1, and linked appointments are not included.
            int numApts = (appointment.hasComponentAppointments() ? appointment.getComponentAppointments().size() : 1);
            cancelButton.setText(getResources().getQuantityString(R.plurals.wp_appointment_cancel_appointment_button_title, numApts));
        }

        // The request workflow has no reasons to pick, so the button is usable at once. Direct
        // cancel starts disabled until setupReasons applies the loaded rules.
        if (!isDirCancel) {
            setCancelButtonEnabled(true);
            messageBody.setVisibility(View.VISIBLE);
        } else {
            setCancelButtonEnabled(false);
        }

        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            int myColor = theme.getBrandedColor(this, IPETheme.BrandedColor.HEADER_TEXT_COLOR);
            title.setTextColor(myColor);
            providerName.setTextColor(myColor);
            myColor = theme.getBrandedColor(this, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR);
            cancelPretext.setBackgroundColor(myColor);
        }
    }
    //endregion

    //region Data Loading

    /**
     * Starts async tasks which load the data relevent for this model.
     */
    @Override
    public void loadData() {
        // Reset this so we don't potentially hang onto a ton of state that we've already accounted for
        appointmentIds.clear();
        // Only direct cancel fetches linked appointments from the server. The request workflow
        // shows the form immediately and fills the IDs from the local appointment.
        if (isDirCancel) {
            loadLinkedAppointments();
        } else {
            //if we aren't direct-canceling, then there is no additional information to load.
            loadingDialog.setVisibility(View.GONE);
            cancelViews.setVisibility(View.VISIBLE);
            if (appointment.hasComponentAppointments()) {
                List<String> ids = ListUtil.map(appointment.getComponentAppointments(), new ListUtil.IMapping<Appointment, String>() {
                    @Override
                    public String apply(Appointment apt) {
                        // The DAT is what is sent as each appointment's
                        // identifier in the request.
                        return apt.getDat();
                    }
                });
                appointmentIds.addAll(ids);
            } else {
                appointmentIds.add(appointment.getDat());
            }
        }
    }

    //endregion

    //region State Restore

    @Override
    protected void saveState(Bundle outState) {
        // -1 is saved when the picker does not exist yet, so a restored screen starts with no
        // reason selected.
        outState.putInt(PARCEL_SELECTEDREASON, reasonSelector != null ? reasonSelector.getSelectedIndex() : -1);
    }

    @Override
    protected void restoreState(Bundle previousState) {
        selectedReason = previousState.getInt(PARCEL_SELECTEDREASON);
        stateRestored = true;
    }

    @Override
    protected Object getRetainedState() {
        return linkedAppointments;
    }

    @Override
    protected boolean handleRetainedState(Object recoveredObject) {
        // A retained LinkedAppointments from a configuration change lets hasRestoredState skip a
        // reload. It counts only when combined with the restored bundle state.
        if (recoveredObject != null) {
            linkedAppointments = (LinkedAppointments) recoveredObject;
            appointmentsSet = true;
        }

        return appointmentsSet;
    }

    //endregion

    //region User Actions

    /**
     * Checks that the cancellation can be sent and, if so, submits it.
     */
    private void onCancelClicked() {
        //If we're direct-canceling, all the necessary info will have been loaded and/or saved
        // prior to this point except the selected Reason and user-entered message.
        if (isDirCancel && !linkedLoaded) {
            return;
        }
        if (isDirCancel) {
            int reasonIdx = reasonSelector.getSelectedIndex();
            // A reason is required only when the loaded settings say so. When it is optional, an
            // index of -1 sends an empty reason.
            if (linkedAppointments.isCancelReasonRequired() && reasonIdx == -1) {
                showMessage(R.string.wp_cancelappt_reasonrequiredmsg);
                return;
            }
        }
        submitCancellation();
    }

    /**
     * Posts the appointment to the cancel web service.
     */
    private void submitCancellation() {
        String request;
        final String msg = messageBody.getText().toString();
        String reason = "";

        if (isDirCancel) {
            if (reasonSelector.getSelectedIndex() != -1) {
                // The selected index is used directly as an index into cancelReasons. This holds
                // because the picker was filled from that same list after the placeholder was
                // removed.
                reason = cancelReasons.get(reasonSelector.getSelectedIndex()).getObjectId();
            }

            // Only add the comment if comments are allowed
            if (!linkedAppointments.isAllowComments()) {
                request = "";
            } else {
                request = msg;
            }
        } else {
            request = msg;

            //Proxies will have special text prepended to comment body
            if (SessionStore.isProxyContext() && !SessionStore.isFinlandEnv()) {
                //If we're acting as a proxy, provide some helpful text that the current user is the proxy and
                // the intended patient
                String proxyMessage = getString(R.string.wp_compose_messagesentbyproxynotice, SessionStore.getUser().getName(), PatientNameFormatter.getDisplayName(SessionStore.getCurrentPatientAccess()));
                request = proxyMessage + "\n\n" + request;
            }
        }

        // If the XML cannot be built, buildRequestXml has already shown an error and returns "".
        // The post below is still made with that empty body.
        String requestXml = buildRequestXml(reason, request);

        final CancelAppointmentActivity cancelActivity = this;
        // The direct and request workflows call different service methods on the same request
        // layout.
        final String method = isDirCancel ? "cancelAppointment" : "cancelAppointmentRequest";

        //Do the web service call and pass the response to handleCancelResponse.
        new CustomAsyncTask<>(cancelActivity, getString(R.string.wp_appointment_canceling), new ResponseCallback<String>() {
            @Override
            public void onError(ServiceError serviceError) {
                showServiceError(serviceError, false);
            }

            @Override
            public void onSuccess(String response) {
                handleCancelResponse(response);
            }
        }).postWithTimeout(method, requestXml, SessionStore.getLocalUserIndex());
    }

    /**
     * Do the appropriate action based on whether the cancellation was sent successfully or if there was an error.
     *
     * @param response The cancel service response.
     */
    private void handleCancelResponse(String response) {
        // A null response counts as a transport failure. It is audited and a generic failure
        // notice is shown, which is different from a server refusal.
        if (response != null) {
            // Get the result
            CancelAppointmentResponse result = XmlUtil.parseSingleObject(response, "boolean", CancelAppointmentResponse.class);

            // If the cancellation was successful, we are done
            if (result.isSuccess()) {
                // Reset check-in tracking variables
                AppointmentLocationManager.setCheckInStarted(false);

                // Pass back the list of ids and the type of cancellation
                Intent resultIntent = new Intent();
                // The caller receives every ID that was sent, including linked and component ones,
                // so it can remove all of them and not just the selected appointment.
                resultIntent.putExtra("extras_canceled_appts", appointmentIds);
                resultIntent.putExtra("isDirCancel", isDirCancel);
                setResult(101, resultIntent);

                if (isDirCancel) {
                    if (appointment.isUpcomingED()) {
                        Toast.makeText(this, R.string.wp_visit_cancelled_direct_popup_message, Toast.LENGTH_LONG).show();
                    } else {
                        int numApts = (appointment.hasComponentAppointments() ? appointment.getComponentAppointments().size() : 1);
                        String message = getResources().getQuantityString(R.plurals.wp_appointment_direct_cancellation_succeeded_alert_message, numApts);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.wp_cancelappt_requestcancelconfirm, Toast.LENGTH_LONG).show();
                }

                // Refresh appointments
                AlertManager.getInstance().refreshPatient(this, SessionStore.getCurrentPatientAccess());

                // Ask the web views to refresh
                Intent wvfmIntent = new Intent("MyChartWebViewFragmentManager.ACTION_REFRESH");
                LocalBroadcastManager.getInstance(this).sendBroadcast(wvfmIntent);

                Intent intent = new Intent("epic.mychart.android.library.CancelAppointmentActivity.Broadcast_clear_just_scheduled");
                LocalBroadcastManager.getInstance(CancelAppointmentActivity.this).sendBroadcast(intent);
                finish();
            } else {
                // When the server refuses and a department or provider name is known, the user is
                // offered a phone call to that name instead. The screen finishes whenever that
                // dialog is dismissed, whichever button was pressed.
                if (appointment != null && appointment.hasDepartmentOrProviderName()) {
                    final String departmentOrProviderName = appointment.getDepartmentOrProviderName();

                    int phoneMessageRes = appointment.isUpcomingED() ? R.string.wp_visit_cancel_phone_alert_message : R.string.wp_futureappointment_calltocancel;
                    AlertDialogs.showYesNoAlert(this, null,
                            getString(phoneMessageRes, departmentOrProviderName),
                            getString(R.string.wp_futureappointment_makecall),
                            getString(R.string.wp_futureappointment_donotmakecall),
                            new AlertDialogs.YesNoListener() {
                                @Override
                                public void onPositiveClick(DialogInterface dlg, int whichButton) {
                                    SessionUtil.callPhoneNumber(CancelAppointmentActivity.this, departmentOrProviderName);
                                }

                                @Override
                                public void onNegativeClick(DialogInterface dialog, int which) {
                                }

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Finish the activity
                                    finish();
                                }
                            });
                } else {
                    int messageRes = appointment.isUpcomingED() ? R.string.wp_cancelvisit_attempt_failure_message : R.string.wp_cancelappt_attempt_failure_message;
                    int titleRes = R.string.wp_cancelappt_attempt_failure_title;
                    showAlert(messageRes, titleRes, true);
                }
            }
        } else {
            int failureNoticeResourceId = appointment.isUpcomingED() ? R.string.wp_visit_cancel_fail_generic : R.string.wp_cancelappt_failure;
            SessionUtil.logAudit(new AuditLogItem(AuditLogItem.LogType.AppointmentCancel, AuditLogItem.CommandActionType.Put, "failed to cancel appointment"));
            showFailure(failureNoticeResourceId);
        }
    }

    //endregion

    //region Views

    /**
     * Updates the view elements to match the loaded data.
     */
    @Override
    protected void showContent() {
        if (isDirCancel) {
            setupReasons();
        }

        loadingDialog.setVisibility(View.GONE);
        cancelViews.setVisibility(View.VISIBLE);
        // This reapplies the reason index saved across recreation. The value is -1 when nothing
        // was saved, which means no selection.
        reasonSelector.selectItem(selectedReason);
        dataLoaded = true;
    }

    /**
     * Displays UI elements associated with selecting cancel reasons, if they need it.
     */
    private void setupReasons() {
        //If we're here, the patient will always be able to cancel either with or without a reason.
        // Depending on the loaded settings, however, they may be able to add comments.
        if (linkedAppointments.isAllowComments()) {
            messageBody.setVisibility(View.VISIBLE);
        }

        // Only flip the button to disabled if they _have_ to choose a reason to cancel.
        if (!linkedAppointments.isCancelReasonRequired()) {
            setCancelButtonEnabled(true);
        } else {
            reasonSelector.getTextView().setText(R.string.wp_cancelappt_selectcancelreasonrequired);
            setCancelButtonEnabled(false);
        }
        setupLinkedAppointments();

        if (linkedAppointments.getCancelReasons() != null) {
            // Initialize the reason options
            cancelReasons = linkedAppointments.getCancelReasons().getItems();
            // If there are reasons, bind them to the spinner
            if (cancelReasons.size() > 0) {
                // An entry with an empty name at index 0 is treated as a placeholder and dropped.
                // The picker's indices then line up with cancelReasons, which submitCancellation
                // relies on when it maps the selected index back to a reason id.
                if (cancelReasons.get(0).getName().length() == 0) {
                    cancelReasons.remove(0);
                }

                // The list is sized from getItems() again rather than from cancelReasons. If the
                // placeholder was removed from that same list, the capacity is simply one larger
                // than needed, which changes no behaviour.
                List<String> cancelReasonNames = new ArrayList<>(linkedAppointments.getCancelReasons().getItems().size());
                for (CancelReason reason : cancelReasons) {
                    cancelReasonNames.add(reason.getName());
                }
                reasonSelector.setItems(cancelReasonNames);
                reasonSelector.getTextView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reasonSelector.show(CancelAppointmentActivity.this, v);
                    }
                });
                reasonsChevron.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reasonSelector.show(CancelAppointmentActivity.this, v);
                    }
                });
                findViewById(R.id.wp_reason_root).setVisibility(View.VISIBLE);
            }
        }
    }

    private void setupLinkedAppointments() {
        ItemList<Appointment> itemList = linkedAppointments.getAppointments();

        ArrayList<Appointment> linkedAppointments = new ArrayList<>();
        if (itemList != null) {
            linkedAppointments.addAll(itemList.getItems());
        }

        //And populate the list of all the appointments
        appointmentIds.clear();

        ArrayList<Appointment> totalAppointments = new ArrayList<>();
        //If the appointment has component appointments, pull those out first and then any additional
        // not already in the list from the linked appointments
        if (appointment.hasComponentAppointments()) {
            totalAppointments.addAll(appointment.getComponentAppointments());
            totalAppointments.addAll(ListUtil.filter(linkedAppointments, new ListUtil.IConditionalPredicate<Appointment>() {
                @Override
                public boolean apply(Appointment apt) {
                    // The predicate reads totalAppointments while the component appointments are
                    // already in it, so linked appointments that duplicate a component appointment
                    // are skipped. This relies on Appointment equality as defined by contains().
                    return !totalAppointments.contains(apt);
                }
            }));
            //Our "canonical" ID is the selected appointment, so pull the IDs from the current total
            // list first.
            List<String> ids = ListUtil.map(totalAppointments, new ListUtil.IMapping<Appointment, String>() {
                @Override
                public String apply(Appointment input) {
                    return input.getDat();
                }
            });
            appointmentIds.addAll(ids);
        }
        //Otherwise, list the linked appointments by themselves and cancel them along with the selected appointment.
        else {
            totalAppointments.addAll(linkedAppointments);
            // Without components, the selected appointment's ID always comes first and is followed
            // by every linked appointment's ID. For example, one selected appointment and two
            // linked ones send three IDs.
            appointmentIds.add(appointment.getDat());
            List<String> ids = ListUtil.map(linkedAppointments, new ListUtil.IMapping<Appointment, String>() {
                @Override
                public String apply(Appointment input) {
                    return input.getDat();
                }
            });
            appointmentIds.addAll(ids);
        }

        //Populate and size the collapsible list header
        if (totalAppointments.size() > 0) {
            linkedAppointmentsRoot.setVisibility(View.VISIBLE);
            // The header count is the number of rows shown. With components it is the components
            // plus the non-duplicate linked appointments; without them it is the linked
            // appointments only, so the selected appointment is not counted.
            linkedAppointmentsHeader.setText(getString(R.string.wp_linked_appointment_cancellation_related_text, Integer.toString(totalAppointments.size())));

            //Populate all the rows
            final LinearLayout rowContainer = (LinearLayout) findViewById(R.id.wp_linked_appointments_row_container);
            for (Appointment item : totalAppointments) {
                View row = createLinkedAppointmentView(rowContainer, item);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rowContainer.addView(row, lp);
            }

            //Hide it by default
            rowContainer.setVisibility(View.GONE);

            //Set up the click listener
            linkedAppointmentsHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (rowContainer.getVisibility() == View.GONE) {
                        expandLinkedAppointments();
                    } else {
                        collapseLinkedAppointments();
                    }
                }
            });
        } else {
            linkedAppointmentsRoot.setVisibility(View.GONE);
        }
    }

    private View createLinkedAppointmentView(LinearLayout container, Appointment appointment) {

        View view = getLayoutInflater().inflate(R.layout.wp_list_item, container, false);
        TextView primaryLabel = (TextView) view.findViewById(R.id.ListItem_Title);
        TextView secondaryLabel = (TextView) view.findViewById(R.id.ListItem_SubTitle);
        TextView dateLabel = (TextView) view.findViewById(R.id.ListItem_Date);

        primaryLabel.setVisibility(View.VISIBLE);
        secondaryLabel.setVisibility(View.VISIBLE);
        dateLabel.setVisibility(View.VISIBLE);

        primaryLabel.setText(appointment.getVisitTypeDisplay().getString(getApplicationContext()));
        if (appointment.getPrimaryProvider() != null) {
            secondaryLabel.setText(appointment.getPrimaryProvider().getName());
        }
        dateLabel.setText(DateUtil.formatDate(view.getContext(), appointment.getAdjustedDateTime(), DateUtil.DateFormatType.RELATIVE));
        return view;
    }

    public void expandLinkedAppointments() {
        //The container is going to start at zero height; figure out after the view size is lined out
        // what the eventual height is going to be so we can animate to it.
        linkedAppointmentsContainer.setVisibility(View.VISIBLE);
        // The container must be VISIBLE before it is measured, so the animation has a real target
        // height. A GONE view would otherwise animate between 0 and a stale height.
        final int finalContainerHeight = measureLinkedContainerHeight();
        ValueAnimator heightController = ValueAnimator.ofInt(0, finalContainerHeight);
        heightController.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int newHeight = (Integer) valueAnimator.getAnimatedValue();
                linkedAppointmentsContainer.getLayoutParams().height = newHeight;
                linkedAppointmentsContainer.setVisibility(View.VISIBLE);
                linkedAppointmentsContainer.requestLayout();
                //If we're done animating to the default height, set it back to normal... the additional
                // change will cause all the elements inside to re-measure themselves and make sure they
                // are all either visible or invisible.
                if (newHeight == finalContainerHeight) {
                    linkedAppointmentsContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            }
        });
        heightController.setDuration(250);
        heightController.start();
    }

    public void collapseLinkedAppointments() {
        // Collapsing starts from the current laid-out height. This also covers a collapse that
        // starts while an expand animation is still running.
        ValueAnimator heightController = ValueAnimator.ofInt(linkedAppointmentsContainer.getHeight(), 0);
        heightController.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int newHeight = (Integer) valueAnimator.getAnimatedValue();
                linkedAppointmentsContainer.getLayoutParams().height = newHeight;
                linkedAppointmentsContainer.requestLayout();
                //If we're done animating to the default height, set the visibility to GONE so the views
                // can lay out properly if someone wants to adjust something and force a re-layout.
                if (newHeight == 0) {
                    linkedAppointmentsContainer.setVisibility(View.GONE);
                }
            }
        });
        heightController.setDuration(250);
        heightController.start();
    }

    private int measureLinkedContainerHeight() {

        //Get the padded width from the root
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(linkedAppointmentsRoot.getWidth(), View.MeasureSpec.EXACTLY);

        //Set some layout parameters so we measure the right thing
        if (linkedAppointmentsContainer.getLayoutParams() == null) {
            linkedAppointmentsContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        //Get the right width measure spec
        widthMeasureSpec = ViewGroup.getChildMeasureSpec(widthMeasureSpec,
                linkedAppointmentsRoot.getPaddingLeft() + linkedAppointmentsRoot.getPaddingRight(),
                linkedAppointmentsContainer.getLayoutParams().width);

        //Measure what it is actually going to be
        linkedAppointmentsContainer.measure(widthMeasureSpec, 0);

        //Take the measured height
        return linkedAppointmentsContainer.getMeasuredHeight();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        IdleTimeoutManager.resetTimer();
    }

    private void setCancelButtonEnabled(boolean shouldEnable) {
        cancelButton.setDisabled(!shouldEnable);
    }
    //endregion

    private void loadLinkedAppointments() {
        String apptId = appointment.getDat();

        //With the 2018 features available, use the 2018 service instead.
        if (SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.XORG_TELEHEALTH)) {
            loadLinkedAppointments2018(apptId);
        } else {
            //Get the descriptor of what we'll need to do to cancel the appointment.
            new CustomAsyncTask<>(this, new ResponseCallback<LinkedAppointments>() {
                @Override
                public void onError(ServiceError serviceError) {
                    showServiceError(serviceError, true);
                }

                @Override
                public void onSuccess(LinkedAppointments response) {
                    linkedAppointments = response;
                    linkedLoaded = true;
                    showContent();
                }
            }).getObject("linkedAppointments", new String[]{apptId}, LinkedAppointments.class, "LinkedAppointments");
        }
    }

    private void loadLinkedAppointments2018(String apptId) {
        CustomAsyncTask<CareTeamResponse> linkedTask = new CustomAsyncTask<>(this, new ResponseCallback<CareTeamResponse>() {
            @Override
            public void onError(ServiceError serviceError) {
                showServiceError(serviceError, true);
            }

            @Override
            public void onSuccess(CareTeamResponse response) {
                // The 2018 service wraps the result, so the LinkedAppointments element is parsed
                // out of the raw XML.
                linkedAppointments = XmlUtil.parseSingleObject(response.getXml(), "LinkedAppointments", LinkedAppointments.class);
                linkedLoaded = true;
                showContent();
            }
        });
        linkedTask.setNamespace(CustomAsyncTask.Namespace.MyChart_2018_Service);

        try {
            String request = LinkedAppointments.buildLinkedAppointmentsRequest(apptId, appointment.getOrganizationInfo());
            linkedTask.setResponseType(CareTeamResponse.class);
            linkedTask.postWithTimeout("linkedAppointments", request, SessionStore.getLocalUserIndex());
        } catch (IOException e) {
            ServiceError error = new ServiceError();
            error.setException(e);
            showServiceError(error, false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Pressing back is audited as "did not cancel" and then handled as a normal back
            // press.
            SessionUtil.logAudit(new AuditLogItem(AuditLogItem.LogType.AppointmentDirCancel, AuditLogItem.CommandActionType.Put, "did not cancel"));
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean isContentLoaded() {
        return dataLoaded;
    }

    @Override
    protected boolean hasData() {
        if (isDirCancel) {
            // Direct cancel counts as restored when both the retained linked data and the saved
            // bundle came back, or when the linked data has already loaded in this instance.
            return (appointmentsSet && stateRestored) || linkedLoaded;
        }
        return stateRestored;
    }

    @Override
    protected void showUnavailable() {
    }
}
