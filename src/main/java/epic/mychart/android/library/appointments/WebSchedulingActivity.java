package epic.mychart.android.library.appointments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IAppointmentComponentAPI;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayUtils;
import epic.mychart.android.library.appointments.Models.JustScheduledDetails;
import epic.mychart.android.library.campaigns.CampaignCard;
import epic.mychart.android.library.customactivities.JavaScriptWebViewActivity;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.UrlUtil;
import epic.mychart.android.library.webapp.Parameter;
import epic.mychart.android.library.webapp.WebViewJsBridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains a web location capable of interfacing with the core MyChart scheduling pages.
 */
public class WebSchedulingActivity extends JavaScriptWebViewActivity {
    ////
    // region Enumeration
    ////
    /**
     * Contains the various types of scheduling modes that this web location can take on. Make sure to keep this list in
     * sync with what MyChart actually expects.
     **/
    public enum WebSchedulingType {
        Unknown(-1),
        Scheduling(0),
        Reschedule(1),
        CareTeamDirectScheduling(2),
        CareTeamApptRequest(3),
        MessageScheduling(4),
        OnDemandTelehealth(5),
        CampaignsScheduling(6),
        TicketScheduling(7);

        /**
         * These numbers travel in intent extras, so they must stay stable and unique. 0 doubles as
         * the value read when the extra is missing.
         */
        private int _value;

        private WebSchedulingType(int value) {
            _value = value;
        }

        /**
         * Gets the mode MyChart expects for this enum.
         **/
        public String getMode() {
            // CampaignsScheduling and OnDemandTelehealth reuse the plain "Scheduling" mode. They
            // differ only on the client side, for example in the title and in the just-scheduled
            // mode. Unknown returns null.
            switch (this) {
            case CampaignsScheduling:
            case OnDemandTelehealth:
            case Scheduling:
                return "Scheduling";
            case Reschedule:
                return "Reschedule";
            case CareTeamDirectScheduling:
                return "CareTeamDirectScheduling";
            case CareTeamApptRequest:
                return "CareTeamApptRequest";
            case MessageScheduling:
                return "MessageAppointmentMake";
            case TicketScheduling:
                return "Ticket";
            default:
                return null;
            }
        }


        /**
         * Gets the int value that this WebSchedulingType enum corresponds to.
         *
         * @return The int value of this WebSchedulingType.
         */
        public int getValue() {
            return _value;
        }

        /**
         * Gets a WebSchedulingType enum for a specific integer that may correspond to a WebSchedulingType.
         * Only use this method if you are certain that the int value originally comes from the enum type that it is converting back to.
         *
         * @param value int that will be converted back into a WebSchedulingType.
         * @return The WebSchedulingType that was corresponding with the int given.
         */
        public static WebSchedulingType valueOf(int value) {
            // A linear scan is enough for nine entries. Any unmatched value maps to Unknown
            // instead of throwing, unlike Enum.valueOf.
            for (WebSchedulingType entry : values()) {
                if (entry.getValue() == value) {
                    return entry;
                }
            }

            return WebSchedulingType.Unknown;
        }
    }

    public enum SchedulingLaunchedFrom {
        UNKNOWN(0),
        VISITSLIST(1),
        VISITDETAILS(2);

        private int _value;

        SchedulingLaunchedFrom(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }

        /**
         * Any unmatched value maps to UNKNOWN, and so does a missing extra, because UNKNOWN is 0.
         */
        public static SchedulingLaunchedFrom valueOf(int value) {
            for (SchedulingLaunchedFrom entry : values()) {
                if (entry.getValue() == value) {
                    return entry;
                }
            }

            return SchedulingLaunchedFrom.UNKNOWN;
        }

    }

    ////
    // endregion Enumeration
    ////
    ////
    // region Members
    ////

    private WebSchedulingType webSchedulingType;
    private SchedulingLaunchedFrom launchedFrom = SchedulingLaunchedFrom.UNKNOWN;
    private boolean justScheduledHandled = false;

    ////
    // endregion Members
    ////
    ////
    // region Constants
    ////
    /** Keys for the launch intent extras. **/
    private static final String INTENT_EXTRA_WEB_SCHEDULING_TYPE = "epic.mychart.android.library.appointments.WebSchedulingActivity#extramode";
    private static final String INTENT_EXTRA_ORGANIZATION_INFO = "epic.mychart.android.library.appointments.WebSchedulingActivity#extraorgkey";
    private static final String INTENT_EXTRA_LAUNCHED_FROM = "epic.mychart.android.library.appointments.WebSchedulingActivity#extralaunchedfrom";
    //Broadcast refresh just scheduled that can be handled on visits list.
    public static final String BROADCAST_REFRESH_JUST_SCHEDULED = "epic.mychart.android.library.WebSchedulingActivity.Broadcast_refresh_just_scheduled";

    ////
    // endregion Constants
    ////
    ////
    // region Inherited Methods
    ////
    @Override
    protected void setUpTitle() {
        setCacheMode(WebSettings.LOAD_DEFAULT);
        setTitle(title);
    }

    @Override
    protected void processIntent(Intent intent) {
        super.processIntent(intent);

        // buttonType is set to 1 after super.processIntent, so this value overrides whatever the
        // superclass chose.
        buttonType = 1;
        loadingContainer = findViewById(R.id.Loading_Container);

        List<Parameter> parameters = new ArrayList<>();

        // Get the mode that we're working with
        webSchedulingType = WebSchedulingType.Scheduling;
        Bundle b = getIntent().getExtras();
        if (b != null) {
            // A missing extra reads as 0 from getInt, which maps to Scheduling. Any value with no
            // matching entry maps to Unknown, which shows a server error and skips loading the
            // page.
            this.webSchedulingType = WebSchedulingType.valueOf(b.getInt(INTENT_EXTRA_WEB_SCHEDULING_TYPE));
            organizationInfo = b.getParcelable(INTENT_EXTRA_ORGANIZATION_INFO);

            if (this.webSchedulingType == WebSchedulingType.Unknown) {
                showServerError();
                return;
            }
            // A missing launched-from extra reads as 0, which is UNKNOWN.
            this.launchedFrom = SchedulingLaunchedFrom.valueOf(b.getInt(INTENT_EXTRA_LAUNCHED_FROM));
        }
        // An empty local OrganizationInfo is used so the isExternal and getOrganizationId
        // calls at load time never hit null, with or without extras.
        if (organizationInfo == null) {
            //Default to an empty Organization Info.
            organizationInfo = new OrganizationInfo("", "", false);
        }

        // Set the title
        if (webSchedulingType == WebSchedulingType.Reschedule) {
            this.title = getString(R.string.wp_futureappointment_rescheduletitle);
        } else if (webSchedulingType == WebSchedulingType.OnDemandTelehealth) {
            this.title = BaseFeatureType.QUICKSCHEDULE.getName(this);
        } else {
            this.title = BaseFeatureType.WEB_SCHEDULE_APPOINTMENT.getName(this);
        }

        //parse parameters
        if (intent.hasExtra("queryparameters")) {
            List<Parameter> tempParams = intent.getParcelableArrayListExtra("queryparameters");
            if (tempParams != null && !tempParams.isEmpty()) {
                for (Parameter param : tempParams) {
                    // The h2g_org_id parameter is consumed here to target an external organization
                    // and is not forwarded as a query parameter. If several are passed, the last
                    // one wins.
                    if ("h2g_org_id".equalsIgnoreCase(param.getName())) {
                        //We were passed in an org ID.
                        organizationInfo = new OrganizationInfo(param.getValue(), "", true);
                    } else {
                        // Query parameters are stored with their encoded value before loading.
                        // Extra parameters below are added as they are.
                        param.setValue(param.getEncodedValue());
                        parameters.add(param);
                    }
                }
            }
        }
        //parse extra parameters
        if (intent.hasExtra("extraParameters")) {
            List<Parameter> extraParams = intent.getParcelableArrayListExtra("extraParameters");
            // extraParameters skip any name already taken by a query parameter, so the query
            // parameters win on name clashes. Names are compared case-sensitively, unlike the
            // h2g_org_id check.
            for (Parameter param : extraParams) {
                boolean exists = false;
                for (Parameter p : parameters) {
                    // getName() is dereferenced here, so every parameter in the list needs a
                    // non-null name.
                    if (p.getName().equals(param.getName())) {
                        exists = true;
                    }
                }
                if (!exists) {
                    parameters.add(param);
                }
            }
        }

        // Add the common parameters
        parameters = addDefaultParameters(parameters);

        // Load the correct page
        loadUrlWithSession(webSchedulingType.getMode(), parameters, true, organizationInfo.isExternal(), organizationInfo.getOrganizationId());
    }

    @Override
    protected boolean handleUrlLoad(WebView view, String urlString) {
        // A provider-bio link is opened by tryOpenProviderBio and consumed here. Other URLs have
        // providerbio=true stripped before normal handling.
        if (!tryOpenProviderBio(urlString)) {
            Uri uri = Uri.parse(urlString);
            // Remove the providerbio=true query parameter value from the urlString.
            uri = UrlUtil.removeQueryParameter(uri, "providerbio",
                                               Boolean.TRUE.toString());
            return super.handleUrlLoad(view, uri.toString());
        }
        return true;
    }


    @Override
    public void onBackPressed() {
        // Before the page has loaded there is nothing to step back through in the web flow, so the
        // activity closes.
        if (!pageLoaded) {
            finish();
        } else {
            // getAndSet ensures only one back press is in flight until the page handling resets
            // the flag.
            if (!backPressHandled.getAndSet(true)) {
                dismissPopups();
            }
        }
    }

    @Override
    protected void dismissPopups() {
        // The listener must be set before findElement runs, because the bridge answers
        // asynchronously through it.
        jsBridge.setElementListener(new WebViewJsBridge.ElementListener() {
            @Override
            public void onElementFound() {
                //If this element exists, we can click on the last anchor within that div
                String javaScriptFunction = "javascript:" +
                        "(function(){" +
                        "try{" +
                        "var calendarAnchors = $('#calendar a'); " +
                        "calendarAnchors[calendarAnchors.length-1].click();" +
                        "}catch(err){" +
                        "Android.closeWindow();" +
                        "}" +
                        "})()";
                runJavaScript(javaScriptFunction);
            }

            @Override
            public void onElementNotFound() {
                //Go back to the previous step in the scheduling process.
                goToPreviousStep();
            }
        });
        // jQuery's length is 0 when #calendar is missing, which the bridge reports as not found.
        String javascriptString = "javascript:(function(){Android.findElement($('#calendar').length);})()";
        runJavaScript(javascriptString);
    }

    @Override
    protected void handleWorkflowParam(String urlString) {
        if (!this.byePageReached) {
            Uri uri = Uri.parse(urlString);
            String workflowComplete = uri.getQueryParameter("workflowcomplete");
            boolean isWorkflowComplete = (workflowComplete != null && workflowComplete.equals("1"));
            String mode = uri.getQueryParameter("mode");
            String scheduled = uri.getQueryParameter("scheduled");
            String visitsList = uri.getQueryParameter("visitslist");
            String orgId = uri.getQueryParameter("xorgid");

            // Runs at most once per page visit: byePageReached gates the whole block, and
            // justScheduledHandled stops a second redirect from launching screens or broadcasting
            // again. Either a completed workflow or a jump to visit details counts as the end of
            // scheduling.
            if (isWorkflowComplete || "visitdetails".equalsIgnoreCase(mode)) {
                AppointmentLocationManager.setCheckInStarted(false);

                // Alerts and the springboard are refreshed before navigating, so badges reflect
                // the new appointment when the user returns.
                AlertManager.getInstance().refreshPatient(WebSchedulingActivity.this, SessionStore.getCurrentPatientAccess());
                Intent refreshSpringboard = new Intent("MyChartWebViewFragmentManager.ACTION_REFRESH");
                LocalBroadcastManager.getInstance(WebSchedulingActivity.this).sendBroadcast(refreshSpringboard);

                final String apptCount = uri.getQueryParameter("apptcount");
                int appointmentCount = 1;
                if (!StringUtils.isBlank(apptCount)) {
                    // A non-numeric apptcount throws NumberFormatException here, since
                    // Integer.valueOf is not guarded. When the parameter is absent or blank the
                    // count stays at 1.
                    appointmentCount = Integer.valueOf(apptCount);
                }
                JustScheduledDetails.ScheduleWebViewMode scheduledMode = JustScheduledDetails.ScheduleWebViewMode.Unknown;
                JustScheduledDetails justScheduledDetails = null;
                // Order matters here. Reschedule wins over any URL mode, then "apptmake". The
                // on-demand and "scheduled" cases are checked before the ApptRequest fallback, so
                // a direct-scheduled or telehealth visit is never reported as a request.
                if (webSchedulingType == WebSchedulingType.Reschedule) {
                    scheduledMode = JustScheduledDetails.ScheduleWebViewMode.Reschedule;
                } else if ("apptmake".equalsIgnoreCase(mode)) {
                    scheduledMode = JustScheduledDetails.ScheduleWebViewMode.Schedule;
                } else if (scheduled != null || "OnDemandTelehealth".equalsIgnoreCase(mode) || urlString.toLowerCase().contains("ondemandvideovisits")) {
                    scheduledMode = JustScheduledDetails.ScheduleWebViewMode.Unknown;
                } else {
                    scheduledMode = JustScheduledDetails.ScheduleWebViewMode.ApptRequest;
                }

                justScheduledDetails = new JustScheduledDetails(true, scheduledMode, appointmentCount);

                String csn = uri.getQueryParameter("eCSN");
                // The page may send the encounter id as either "eCSN" or "csn", and "eCSN" takes
                // priority. An empty value in either sends control to the visits-list branch
                // below.
                if (csn == null) {
                    csn = uri.getQueryParameter("csn");
                }
                if (!StringUtil.isNullOrEmpty(csn) && !justScheduledHandled) {
                    // When launched from visit details, the CSN and details go back as the
                    // activity result so the caller can update itself in place, and no new screen
                    // is started.
                    if (launchedFrom == SchedulingLaunchedFrom.VISITDETAILS) {
                        Intent intent = new Intent();
                        intent.putExtra("eCSN", csn);
                        intent.putExtra("justScheduledDetails", justScheduledDetails);
                        setActivityResult(true, intent);
                    } else {
                        OrganizationInfo orgInfo;
                        // A non-blank xorgid means the new appointment lives at an external
                        // organization. A null orgInfo makes the details screen treat it as local.
                        if (!StringUtils.isBlank(orgId)) {
                            //The scheduled appointment is external.
                            orgInfo = new OrganizationInfo();
                            orgInfo.setOrganizationId(orgId);
                            orgInfo.setIsExternal(true);
                        } else {
                            //The scheduled appointment is local.
                            orgInfo = null;
                        }
                        //Go to Future Appointments if the patient has it available.
                        if (FutureAppointmentFragment.canShowAppointments()) {
                            Intent intentDetails = FutureAppointmentFragment.getIntentForCsn(this, csn, true, orgInfo, null, justScheduledDetails);
                            if (intentDetails != null) {
                                startActivity(intentDetails);
                            }
                        } else {
                            //Toast a message.
                            AppointmentDisplayUtils.ScheduleSuccessAlert alert = AppointmentDisplayUtils.buildDirectScheduledSuccessAlert(justScheduledDetails, false);
                            // The visits list listens for this broadcast and shows the success
                            // state itself, so no toast is shown here. This avoids double
                            // feedback.
                            if (launchedFrom == SchedulingLaunchedFrom.VISITSLIST) {
                                Intent intent = new Intent(
                                        WebSchedulingActivity.BROADCAST_REFRESH_JUST_SCHEDULED);
                                intent.putExtra("justScheduledDetails", justScheduledDetails);
                                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                            } else {
                                if (alert.message != null && !StringUtil.isNullOrEmpty(alert.message.getString(this))) {
                                    Toast.makeText(this, alert.message.getString(this), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        // For mode=visitdetails this calls finish() and then
                        // finishWithResult(true) runs as well.
                        if ("visitdetails".equalsIgnoreCase(mode)) {
                            finish();
                        }

                        finishWithResult(true);
                    }

                    justScheduledHandled = true;
                } else {
                    // With no CSN to open, a "visitslist" parameter, or a completed workflow not
                    // started from the visits list, opens the appointments list, or toasts when
                    // that feature is off. Otherwise only the refresh broadcast is sent, so an
                    // already open visits list can update.
                    boolean needsToRefreshVisitsList = !StringUtil.isNullOrEmpty(visitsList);
                    boolean workflowCompleteNotCameFromVisitsList = isWorkflowComplete && launchedFrom != SchedulingLaunchedFrom.VISITSLIST;
                    if (needsToRefreshVisitsList || workflowCompleteNotCameFromVisitsList) {
                        if (!justScheduledHandled) {
                            if (BaseFeatureType.APPOINTMENTS_LIST.isSecurityEnabled()) {
                                Intent intentDetails = AppointmentsFragment.makeIntent(this, null, justScheduledDetails);
                                if (intentDetails != null) {
                                    startActivity(intentDetails);
                                }
                            } else {
                                //Toast a message.
                                AppointmentDisplayUtils.ScheduleSuccessAlert alert = AppointmentDisplayUtils.buildDirectScheduledSuccessAlert(justScheduledDetails, false);
                                if (alert.message != null && !StringUtil.isNullOrEmpty(alert.message.getString(this))) {
                                    Toast.makeText(this, alert.message.getString(this), Toast.LENGTH_SHORT).show();
                                }
                            }
                            justScheduledHandled = true;
                        }
                    } else {
                        if (!justScheduledHandled) {
                            Intent intent = new Intent(BROADCAST_REFRESH_JUST_SCHEDULED);
                            intent.putExtra("justScheduledDetails", justScheduledDetails);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                            justScheduledHandled = true;
                        }
                    }

                    // The activity finishes with success whether or not justScheduledHandled was
                    // already set.
                    finishWithResult(true);

                }

                // This logs out of the web session once scheduling is done. It runs on both the
                // CSN and non-CSN paths.
                logout();
            }
        }
    }

    ////
    // endregion Inherited Methods
    ////
    ////
    // region Class Methods
    ////

    /**
     * Gets the appropriate Intent for an entity that wants to trigger the scheduling WebLocation.
     *
     * @param context      Context that the scheduling WebLocation will be spawned from.
     * @param launchedFrom A value indicating which screen initiated the scheduling process.
     * @return Configured intent for launching the scheduling WebLocation
     */
    public static Intent createDefaultIntent(final Context context, SchedulingLaunchedFrom launchedFrom) {
        // A null mid makes this TicketScheduling, and no extraParameters are added because the
        // ticket is null.
        return createFullIntent(context, null, null, null, new OrganizationInfo(false), launchedFrom);
    }

    /**
     * Gets the appropriate Intent for an entity that wants to trigger the scheduling WebLocation from message.
     *
     * @param context   Context that the scheduling WebLocation will be spawned from.
     * @param ticket    The encrypted message's ticket.
     * @param mid       The message ID of the message that we are using as coming from.
     * @param task      Current scheduling task.
     * @param orgInfo   OrganizationInfo storing official name of org and hosted by information.
     * @return Configured intent for launching the scheduling WebLocation
     */
    public static Intent createIntentWithOrg(Context context, String ticket, String mid, String task, OrganizationInfo orgInfo) {
        // A null launchedFrom is written as UNKNOWN by createFullIntent.
        return createFullIntent(context, ticket, mid, task, orgInfo, null);
    }

    /**
     * Gets the appropriate Intent for an entity that wants to trigger the scheduling WebLocation from the visits list.
     *
     * @param context Context that the scheduling WebLocation will be spawned from.
     * @param from    A value indicating which screen initiated the scheduling process.
     * @return Configured intent for launching the scheduling WebLocation
     */
    public static Intent createIntentFrom(Context context, SchedulingLaunchedFrom from) {
        Intent intent = new Intent(context, WebSchedulingActivity.class);
        // No scheduling type extra is set, so the mode falls to 0, which is Scheduling.
        intent.putExtra(INTENT_EXTRA_LAUNCHED_FROM, from.getValue());
        return intent;
    }

    /**
     * Gets the appropriate Intent for an entity that wants to trigger the scheduling WebLocation for a reschedule.
     *
     * @param context Context that the scheduling WebLocation will be spawned from.
     * @param ticket  The appointment's csn ticket.
     * @return Configured intent for launching the scheduling WebLocation
     */
    public static Intent createRescheduleIntent(Context context, String ticket, OrganizationInfo orgInfo, SchedulingLaunchedFrom from) {
        Intent intent = new Intent(context, WebSchedulingActivity.class);
        intent.putExtra(INTENT_EXTRA_WEB_SCHEDULING_TYPE, WebSchedulingType.Reschedule.getValue());
        intent.putExtra(INTENT_EXTRA_ORGANIZATION_INFO, orgInfo);

        List<Parameter> parameters = new ArrayList<>();
        Parameter p = new Parameter("csn", ticket);
        parameters.add(p);
        // The csn is sent as an extra parameter, so a "csn" query parameter with the same name
        // would override it.
        intent.putParcelableArrayListExtra("extraParameters", (ArrayList<Parameter>) parameters);

        if (from != null) {
            intent.putExtra(INTENT_EXTRA_LAUNCHED_FROM, from.getValue());
        } else {
            intent.putExtra(INTENT_EXTRA_LAUNCHED_FROM, SchedulingLaunchedFrom.UNKNOWN.getValue());
        }
        return intent;
    }

    public static Intent createMessageIntent(Context context, String mid, String task, OrganizationInfo organizationInfo) {
        Intent intent = new Intent(context, WebSchedulingActivity.class);
        intent.putExtra(INTENT_EXTRA_WEB_SCHEDULING_TYPE, WebSchedulingType.MessageScheduling.getValue());
        intent.putExtra(INTENT_EXTRA_ORGANIZATION_INFO, organizationInfo);

        List<Parameter> parameters = new ArrayList<>();
        Parameter p = new Parameter("mid", mid);
        parameters.add(p);

        p = new Parameter("task", task);
        parameters.add(p);

        intent.putParcelableArrayListExtra("extraParameters", (ArrayList<Parameter>) parameters);
        return intent;
    }

    /**
     * Gets the appropriate Intent for an entity that wants to trigger the scheduling WebLocation for a procedure.
     *
     * @param context             Context that the scheduling WebLocation will be spawned from.
     * @param encryptedRfvId      The encrypted id of the rfv.
     * @param encryptedTopicId    The encrypted topic id.
     * @param dontEncryptTopicId  Whether the topic id should be left unencrypted.
     * @return Configured intent for launching the scheduling WebLocation
     */
    public static Intent createProcedureIntent(Context context, String encryptedRfvId, String encryptedTopicId, boolean dontEncryptTopicId) {
        Intent intent = new Intent(context, WebSchedulingActivity.class);

        List<Parameter> parameters = new ArrayList<>();
        Parameter p = new Parameter("rfvId", encryptedRfvId);
        parameters.add(p);
        p = new Parameter("workflow", "procedure");
        parameters.add(p);
        p = new Parameter("topic", encryptedTopicId);
        parameters.add(p);
        // An empty value is sent when the topic should be encrypted, rather than leaving the
        // parameter out.
        p = new Parameter("dontEncryptTopic", dontEncryptTopicId ? "1" : "");
        parameters.add(p);

        intent.putParcelableArrayListExtra("extraParameters", (ArrayList<Parameter>) parameters);

        return intent;
    }


    /**
     * Gets the appropriate Intent for an entity that wants to trigger the scheduling WebLocation for a provider.
     * @param context  Context that the scheduling WebLocation will be spawned from.
     * @param provider The provider the user has selected to schedule an appointment with.
     * @return Configured intent for launching the scheduling WebLocation.
     */
    public static Intent createProviderIntent(Context context, IAppointmentComponentAPI.IAppointmentProvider provider) {
        Intent intent = new Intent(context, WebSchedulingActivity.class);
        // Set the correct scheduling mode
        if (provider.isCancellable()) {
            // isCancellable selects direct scheduling, and otherwise an appointment request.
            intent.putExtra(INTENT_EXTRA_WEB_SCHEDULING_TYPE, WebSchedulingType.CareTeamDirectScheduling.getValue());
        } else {
            intent.putExtra(INTENT_EXTRA_WEB_SCHEDULING_TYPE, WebSchedulingType.CareTeamApptRequest.getValue());
        }
        // Set the organization information if we support H2G
        if (SessionStore.hasH2GActions()) {
            PEOrganizationInfo orgInfo = provider.getOrganizationInfo();
            intent.putExtra(INTENT_EXTRA_ORGANIZATION_INFO, new OrganizationInfo(orgInfo));
        }
        //Extra parameter for doc id.
        List<Parameter> parameters = new ArrayList<>();
        Parameter p = new Parameter("prov", provider.getId());
        parameters.add(p);
        intent.putParcelableArrayListExtra("extraParameters", (ArrayList<Parameter>) parameters);

        return intent;
    }

    /**
     * Gets the appropriate Intent for an entity that wants to trigger the scheduling WebLocation from a CampaignCard
     * with the workflow parameter.
     *
     * @param context  Context that the scheduling WebLocation will be spawned from.
     * @param card     The CampaignCard that is trying to initiate campaign scheduling.
     */
    public static Intent createCampaignIntent(Context context, CampaignCard card) {
        Intent intent = new Intent(context, WebSchedulingActivity.class);
        intent.putExtra(INTENT_EXTRA_WEB_SCHEDULING_TYPE, WebSchedulingType.CampaignsScheduling.getValue());

        List<Parameter> parameters = new ArrayList<>();
        String workflow = card.getActionButton().getWorkflow();

        if (!StringUtil.isNullOrEmpty(workflow)) {
            Parameter p = new Parameter("workflow", workflow);
            parameters.add(p);
        }

        String rawRfvId = card.getActionButton().getRfvId();
        // When an RFV is preselected, the RFV step is hidden in the web flow.
        if (!StringUtils.isBlank(rawRfvId)) {
            Parameter rfvParam = new Parameter("selRfvId", rawRfvId);
            parameters.add(rfvParam);
            Parameter rfvStepParam = new Parameter("rfvStep", "hide");
            parameters.add(rfvStepParam);
        }

        Parameter campaignParam = new Parameter("campaignID", card.getCampaignId());
        parameters.add(campaignParam);
        intent.putParcelableArrayListExtra("extraParameters", (ArrayList<Parameter>) parameters);
        return intent;
    }

    /**
     * Gets the appropriate Intent for an entity that wants to trigger the scheduling WebLocation from anywhere else other than an alert.
     *
     * @param context Context that the scheduling WebLocation will be spawned from.
     * @param ticket  The encrypted message's ticket.
     * @param mid     The message ID of the message that we are using as coming from.
     * @param task    Current scheduling task.
     * @param orgInfo OrganizationInfo storing official name of org and hosted by information.
     * @param from    A value indicating which screen initiated the scheduling process.
     * @return Configured intent for launching the scheduling WebLocation
     */
    public static Intent createFullIntent(Context context, String ticket, String mid, String task, OrganizationInfo orgInfo, SchedulingLaunchedFrom from) {
        final Intent intent = new Intent(context, WebSchedulingActivity.class);

        // A non-blank mid selects message scheduling. Otherwise ticket scheduling is used, even
        // when the ticket is empty.
        if (!StringUtils.isBlank(mid)) {
            intent.putExtra(INTENT_EXTRA_WEB_SCHEDULING_TYPE, WebSchedulingType.MessageScheduling.getValue());
        } else {
            intent.putExtra(INTENT_EXTRA_WEB_SCHEDULING_TYPE, WebSchedulingType.TicketScheduling.getValue());
        }
        intent.putExtra(INTENT_EXTRA_ORGANIZATION_INFO, orgInfo);

        // mid and task are only forwarded together with a ticket. Without a ticket, no extra
        // parameters are sent at all.
        if (!StringUtil.isNullOrEmpty(ticket)) {
            List<Parameter> parameters = new ArrayList<>();
            parameters.add(new Parameter("ticketId", ticket));

            if (!StringUtils.isBlank(mid)) {
                parameters.add(new Parameter("mid", mid));
                if (!StringUtils.isBlank(task)) {
                    parameters.add(new Parameter("task", task));
                }
            }
            intent.putParcelableArrayListExtra("extraParameters", (ArrayList<Parameter>) parameters);
        }

        // Pass on the launched from value.
        if (from != null) {
            intent.putExtra(INTENT_EXTRA_LAUNCHED_FROM, from.getValue());
        } else {
            intent.putExtra(INTENT_EXTRA_LAUNCHED_FROM, SchedulingLaunchedFrom.UNKNOWN.getValue());
        }
        return intent;
    }

    ////
    // endregion Class Methods
    ////
    ////
    // region Private Methods
    ////

    /**
     * Adds default parameters to every loading of the WebSchedulingActivity.
     *
     * @param parameters Original parameter list to append to.
     * @return A list with default parameters appended to the original list.
     */
    private List<Parameter> addDefaultParameters(List<Parameter> parameters) {
        // The list is appended in place and returned, so the caller's list gains the defaults. The
        // defaults go last and may duplicate a name that was already present.
        if (parameters == null) {
            parameters = new ArrayList<>();
        }

        // Tell MyChart to use mobile banner links
        parameters.add(new Parameter("supportsmobilebannerlinks", "1"));

        // Tell MyChart to skip the logout screen in some workflows.
        parameters.add(new Parameter("skipmobilelogout", "1"));

        return parameters;
    }

    ////
    // endregion Private Methods
    ////
}
