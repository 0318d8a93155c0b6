/*
 * Runs the patient's appointment web service calls and decides which appointment actions the app
 * offers. Each call method builds an XML request with SoapRequestBuilder, or a plain GET, and
 * sends it through a CustomAsyncTask. The task's ResponseCallback parses the reply and passes the
 * result or a ServiceError to one of the listener interfaces declared here, so results arrive
 * through callbacks instead of return values. Server feature flags on ServiceLocator choose the
 * namespace, the endpoint and the response shape. Access-key checks decide whether scheduling,
 * cancelling, rescheduling, recent visits and the auto wait list are available.
 */
package epic.mychart.android.library.appointments.Services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

import epic.mychart.android.library.appointments.AppointmentRequestsServiceProvider;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.appointments.Models.Offer;
import epic.mychart.android.library.appointments.Models.PastAppointment;
import epic.mychart.android.library.appointments.Models.SchedulingType;
import epic.mychart.android.library.appointments.Models.WaitListEntry;
import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.sharedmodel.CareTeamResponse;
import epic.mychart.android.library.sharedmodel.IncrementalLoadingTracker;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.LocaleUtil;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.ServiceLocator;
import epic.mychart.android.library.utilities.SoapRequestBuilder;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtil;
import epic.mychart.android.library.webapp.LoginTokenManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Stateless: every member is static, and each request creates its own CustomAsyncTask, so calls
 * share no state beyond ServiceLocator and LoginTokenManager.
 */
public final class AppointmentService {
    /**
     * Receives the result of getVisitGuide: either the parsed response or the error from the
     * service task.
     */
    public interface VisitGuideListener {
        void onVisitGuideLoaded(GetVisitGuideResponse getVisitGuideResponse);
        void onFailure(ServiceError error);
    }

    public static void getVisitGuide(final VisitGuideListener listener) {
        // The task is typed as String, so onSuccess receives the raw response body and parses it
        // here.
        CustomAsyncTask webService = new CustomAsyncTask<String>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // The parsed object is passed on as is, including whatever parseSingleObject
                // yields when the body has no GetPatientVisitGuideResponse element.
                GetVisitGuideResponse visitGuideResponse = XmlUtil.parseSingleObject(response,
                        "GetPatientVisitGuideResponse", GetVisitGuideResponse.class);

                listener.onVisitGuideLoaded(visitGuideResponse);
            }

            @Override
            public void onError(ServiceError error) {
                listener.onFailure(error);
            }
        });

        // The namespace is set before the request is sent, so the task targets the 2017 service.
        webService.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
        // The only argument is the local user index; no request body is built for this call.
        webService.getSimple("visits/guide", (ServiceLocator.getLocalUserIndex()));
    }

    /**
     * Retrieves Appointment Requests data for the current patient
     * @param callback
     */
    public static void loadAppointmentList(OnWebServiceCompleteListener<AppointmentRequestsResponse> callback) {
        // If the Application component API or its patient context is missing, the method returns
        // without running a service, so the callback is never invoked in those cases.
        IApplicationComponentAPI appAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (appAPI == null) {
            return;
        }
        PatientContext patientContext = appAPI.getPatientContext();
        if (patientContext == null) {
            return;
        }

        // The listener is attached before run() so that the service can report completion to it.
        AppointmentRequestsServiceProvider
                .getInstance()
                .createService(patientContext)
                .setCompleteListener(callback).run();
    }

    /**
     * Indicates whether or not the user should see the Recent/Upcoming menu items
     */
    public static boolean isRecentAppointmentsEnabled() {
        // Any one of the three access keys is enough to show the Recent/Upcoming items.
        return ServiceLocator.hasAccessKey("RECENTAPPTS") || ServiceLocator.hasAccessKey("RECENTVISITS") ||
                ServiceLocator.hasAccessKey("ADMISSIONS");
    }

    /**
     * Indicates whether or not auto wait list is enabled.
     * It can be enabled with either of the access keys.
     */
    public static boolean isAutoWaitListEnabled(){
        // True when the user has either key, even without the other.
        return ServiceLocator.hasAccessKey("AUTOWAITLIST") || ServiceLocator.hasAccessKey("APPTREVIEW");
    }

    /**
     * Will return the cancel and reschedule availability for the passed in appointment.
     * Does not check the appointment date.
     * @param appointment
     * @return the cancel and reschedule availability
     */
    public static CancelRescheduleAvailability getCancelRescheduleAvailability(Appointment appointment) {
        // Both checks always run, and their results combine into four cases: reschedule and cancel
        // both true gives CANCEL_RESCHEDULE, only reschedule gives RESCHEDULE, only cancel gives
        // CANCEL, and neither gives NONE.
        boolean isRescheduleAvailable = canReschedule(appointment);
        boolean isCancelAvailable = canCancel(appointment);
        if (isRescheduleAvailable && isCancelAvailable) {
            return CancelRescheduleAvailability.CANCEL_RESCHEDULE;
        } else if (isRescheduleAvailable) {
            return CancelRescheduleAvailability.RESCHEDULE;
        } else if (isCancelAvailable) {
            return CancelRescheduleAvailability.CANCEL;
        } else {
            return CancelRescheduleAvailability.NONE;
        }
    }

    /**
     * True if either web scheduling or native mobile scheduling is enabled. getSchedulingType
     * decides which of the two is used when both are on.
     */
    public static boolean isSchedulingAvailable() {
        return canScheduleOnWeb() || isMobileSchedulingEnabled();
    }

    public static boolean canCancel(Appointment appointment) {
        // CALL counts as cancellable here, so this is true even when the user can only phone the
        // organization.
        AppointmentCancellationType cancelType = getCancellationType(appointment);
        return cancelType != AppointmentCancellationType.NONE;
    }

    /**
     * The result comes from ordered checks. Without in-app cancelling, only CALL or NONE can be
     * returned. Otherwise DIRECT is preferred over REQUEST, and CALL or NONE is the fallback.
     */
    public static AppointmentCancellationType getCancellationType(Appointment mAppointment) {
        // Whether calling is offered depends only on the appointment having a department or
        // provider name to show.
        boolean canCallOrg = mAppointment.hasDepartmentOrProviderName();
        boolean hasProviderPhotos = ServiceLocator.hasProviderPhotos();
        boolean isTelehealthEnabledMyc = ServiceLocator.hasFeature2018(AuthenticateResponse.Available2018Features.XORG_TELEHEALTH);
        // In-app cancelling needs provider photos. It also needs either the telehealth feature or
        // an appointment without organization info. Example: photos on, telehealth off,
        // organization info enabled gives false, so the result is CALL or NONE.
        boolean canCancelInApp = hasProviderPhotos && (isTelehealthEnabledMyc || !mAppointment.isOrganizationInfoEnabled());

        // A cancel request already sent also falls back to CALL or NONE, even if the appointment
        // still reports canDirectCancel.
        if (mAppointment.isCancelRequestSent() || !canCancelInApp) {
            //You just cancelled the appointment. Can't cancel it again or be able to cancel it. Can only call.
            //OR if cancelling isn't supported here for this appointment, can only call.
            return canCallOrg ? AppointmentCancellationType.CALL : AppointmentCancellationType.NONE;
        }

        // Direct cancel is checked before canCancel, so an appointment that allows both gets
        // DIRECT, not REQUEST.
        if (mAppointment.canDirectCancel()) {
            return AppointmentCancellationType.DIRECT;
        }

        if (mAppointment.canCancel()) {
            return AppointmentCancellationType.REQUEST;
        }

        // Reached when in-app cancelling is supported but the appointment allows neither direct
        // nor requested cancel.
        return (canCallOrg ? AppointmentCancellationType.CALL : AppointmentCancellationType.NONE);
    }

    /**
     * Will determine if the passed in appointment can be rescheduled
     * @param appointment
     * @return true if the appointment can be rescheduled, false otherwise
     */
    private static boolean canReschedule(Appointment appointment) {
        // The checks short-circuit in order. The appointment's own canReschedule is consulted only
        // after every global and structural condition passes.
        if (appointment.isCancelRequestSent()) {
            return false;
        }
        // Rescheduling needs the RESCHEDULEAPPT access key and the mobile optimized web flow; if
        // either is missing, no appointment can be rescheduled.
        if (!ServiceLocator.hasAccessKey("RESCHEDULEAPPT")) {
            return false;
        }
        if (!LoginTokenManager.isMobileOptimizedWebAvailable()) {
            return false;
        }
        // Appointments with component appointments can't be rescheduled
        if (appointment.hasComponentAppointments()) {
            return false;
        }
        // Make sure H2G Actions are enabled. If not, then all H2G appts cannot be rescheduled.
        if (appointment.isOrganizationInfoEnabled() && !ServiceLocator.hasH2GActions()) {
            // Appointments with organization info need H2G actions on the server before they can
            // be rescheduled.
            return false;
        }
        return appointment.canReschedule();
    }

    /**
     * Combined result of canReschedule and canCancel, as chosen by
     * getCancelRescheduleAvailability.
     */
    public enum CancelRescheduleAvailability {
        CANCEL,
        RESCHEDULE,
        CANCEL_RESCHEDULE,
        NONE
    }

    /**
     * NONE is returned only when in-app cancelling does not apply and the appointment has no
     * department or provider name to call.
     */
    public enum AppointmentCancellationType {
        DIRECT, //Appointment can be directly cancelled from MyChart
        REQUEST, //Request cancellation of reservation is sent
        CALL, //User must call organization to cancel appointment
        NONE //User can't cancel appointment
    }

    /**
     * Returns the moment seven days from now with the hour and minute set to their maximum for
     * that day. Seconds and milliseconds keep the current values.
     */
    public static Date getSchedulingWindowEnd() {
        // Calendar.getInstance uses the default time zone and locale, so the end of the window
        // follows the device clock.
        Calendar schedulingWindowEnd = Calendar.getInstance();
        schedulingWindowEnd.add(Calendar.DATE, 7); // This window is currently hardcoded for one week.
        // getActualMaximum gives 23 for HOUR_OF_DAY and 59 for MINUTE in the default Gregorian
        // calendar. Example: a call on Monday at 10:15:30 yields the next Monday at 23:59:30.
        schedulingWindowEnd.set(Calendar.HOUR_OF_DAY, schedulingWindowEnd.getActualMaximum(Calendar.HOUR_OF_DAY));
        schedulingWindowEnd.set(Calendar.MINUTE, schedulingWindowEnd.getActualMaximum(Calendar.MINUTE));
        return schedulingWindowEnd.getTime();
    }

    /**
     * Retrieves past appointment details.
     *
     * @param dat      The DAT.
     * @param csn      The CSN.
     * @param orgInfo  The org info.
     * @param serverId The server id for this appointment, used to make sure we get the correct H2G data.
     */
    public static void getPastAppointmentDetails(String dat, String csn,
                                                 @Nullable OrganizationInfo orgInfo, final String serverId,
                                                 final PastAppointmentDetailsListener listener) {
        // With H2G enabled, details are posted as a SOAP request and returned wrapped in a
        // CareTeamResponse. Otherwise a plain GET on "encounter" with the DAT returns a
        // PastAppointment directly.
        if (ServiceLocator.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            // onSuccess may throw, so parser errors from this path are left for CustomAsyncTask to
            // handle rather than caught here.
            CustomAsyncTask<CareTeamResponse> ws = new CustomAsyncTask<CareTeamResponse>(new ResponseCallback<CareTeamResponse>() {
                @Override
                public void onSuccess(CareTeamResponse response) throws Throwable {
                    PastAppointment appointment = new PastAppointment();
                    XmlPullParser parser = XmlUtil.createPullParser(response.getXml());
                    // The appointment fills itself from the XML starting at the
                    // GetPastAppointmentDetailsResponse element.
                    appointment.parseFromXml(parser, "GetPastAppointmentDetailsResponse");
                    // Set the serverId on the organization info for this appointment.
                    if (!StringUtil.isNullOrEmpty(serverId) && appointment.getOrganizationInfo() != null) {
                        // A non-empty serverId overwrites the organization id the server returned,
                        // so follow-up calls target the organization this appointment was loaded
                        // for.
                        appointment.getOrganizationInfo().setOrganizationId(serverId);
                    }
                    listener.onSuccess(appointment);
                }

                @Override
                public void onError(ServiceError error) {
                    listener.onFailure(error);
                }
            });
            ws.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
            try {
                // The response type is set before posting so the reply is read as a
                // CareTeamResponse, which holds the raw XML that onSuccess parses.
                ws.setResponseType(CareTeamResponse.class);
                ws.postWithTimeout("Visits/PastAppointmentDetails",
                        buildPastAppointmentDetailsRequest(dat, csn, orgInfo, serverId), ServiceLocator.getLocalUserIndex());
            } catch (IOException e) {
                // Building the request can throw IOException; it is wrapped into a ServiceError
                // and reported through the same listener.
                listener.onFailure(new ServiceError(e));
            }
        } else {
            // The fallback uses only the DAT; the csn, orgInfo and serverId arguments are not
            // sent.
            new CustomAsyncTask<PastAppointment>(new ResponseCallback<PastAppointment>() {
                @Override
                public void onSuccess(PastAppointment response) {
                    listener.onSuccess(response);
                }

                @Override
                public void onError(ServiceError error) {
                    listener.onFailure(error);
                }
            }).getObject("encounter", new String[]{dat}, PastAppointment.class,
                    "Encounter");
        }
    }

    /**
     * Confirms the specified appointment.
     *
     * @param appointment The appointment.
     * @param listener    The callback.
     */
    public static void confirmAppointment(@NonNull Appointment appointment,
                                          @NonNull ConfirmAppointmentListener listener) {
        // With PANEL_APPOINTMENTS enabled, confirmation goes by CSN. Otherwise it goes by DAT, and
        // only when the DAT is not blank.
        if(ServiceLocator.hasFeature2019(AuthenticateResponse.Available2019Features.PANEL_APPOINTMENTS)) {
            confirmAppointmentByCsn(appointment, listener);
        } else if (!StringUtils.isBlank(appointment.getDat())) {
            confirmAppointmentByDat(appointment.getDat(), listener);
        }
        // If the appointment has no patient instructions, do nothing
    }

    /**
     * Confirms the specified appointment.
     *
     * @param dat      The DAT.
     * @param listener The callback.
     */
    private static void confirmAppointmentByDat(@NonNull String dat, @NonNull final ConfirmAppointmentListener listener) {
        // The body of the reply is ignored; any successful response counts as confirmed.
        CustomAsyncTask ws = new CustomAsyncTask<String>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                listener.onSuccess();
            }

            @Override
            public void onError(ServiceError error) {
                listener.onFailure(error);
            }
        });

        // get2 sends the DAT as the single path argument of the confirmAppointment call.
        ws.get2("confirmAppointment", new String[]{dat});
    }

    /**
     * Confirms the specified appointment.
     *
     * @param appointment The appointment.
     * @param listener    The callback.
     */
    private static void confirmAppointmentByCsn(@NonNull final Appointment appointment,
                                                @NonNull final ConfirmAppointmentListener listener) {
        // A blank CSN ends the call before any request is made, and no listener method is invoked.
        if (StringUtils.isBlank(appointment.getCsn())) {
            return;
        }

        CustomAsyncTask ws = new CustomAsyncTask<String>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                // Success requires both a parsed ConfirmAppointmentResponse and its success flag.
                // A missing element or a false flag is reported as onFailure with a null error.
                ConfirmAppointmentResponse confirmResponse = XmlUtil.parseSingleObject(
                    response, "ConfirmAppointmentResponse", ConfirmAppointmentResponse.class);

                if (confirmResponse != null && confirmResponse.isSuccess()) {
                    listener.onSuccess();
                } else {
                    listener.onFailure(null);
                }
            }

            @Override
            public void onError(ServiceError error) {
                listener.onFailure(error);
            }
        });

        // The 2019 namespace here matches the namespace buildConfirmAppointmentRequest uses for
        // the body.
        ws.setNamespace(CustomAsyncTask.Namespace.MyChart_2019_Service);

        try {
            String request = buildConfirmAppointmentRequest(appointment);
            // If the built request is null or empty, nothing is posted and the listener is not
            // called.
            if (!StringUtil.isNullOrEmpty(request)) {
                ws.postWithTimeout("confirmAppointment", request, ServiceLocator.getLocalUserIndex());
            }
        } catch (IOException e) {
            // Errors while building the request are reported without a ServiceError, the same way
            // as a refused confirmation.
            listener.onFailure(null);
        }
    }

    /**
     * Native mobile scheduling takes precedence over web scheduling. UNALLOWED stays only when
     * neither is enabled.
     */
    public static SchedulingType getSchedulingType() {
        SchedulingType type = SchedulingType.UNALLOWED;
        if (AppointmentService.isMobileSchedulingEnabled()) {
            type = SchedulingType.NATIVE;
        } else if (AppointmentService.canScheduleOnWeb()) {
            type = SchedulingType.WEB;
        }

        return type;
    }

    private static boolean isMobileSchedulingEnabled() {
        // Native scheduling depends on the MOBSCHED key alone, not on mobile optimized web.
        return ServiceLocator.hasAccessKey("MOBSCHED");
    }

    public static boolean canScheduleOnWeb() {
        // Web scheduling needs one of three scheduling keys together with mobile optimized web. A
        // key alone is not enough.
        return (ServiceLocator.hasAccessKey("APPTSCHEDULE") || ServiceLocator.hasAccessKey("MAKEAPPT") ||
                ServiceLocator.hasAccessKey("TKTSCHED")) &&
                LoginTokenManager.isMobileOptimizedWebAvailable();
    }

    /**
     * Local callback interface to handle future appointments fetch
     */
    public interface FutureAppointmentsListener {
        void onFailure(ServiceError are_error);

        /**
         * The organizations list is empty, not null, on the non-H2G path of getFutureAppointments.
         */
        void onSuccess(AppointmentsResponse object,
                       List<OrganizationInfo> organizations);
    }

    /**
     * Local callback interface to handle future appointments raw xml
     */
    public interface AppointmentXmlListener {
        void onFailure(ServiceError are_error);
        void onSuccess(String xml);
    }

    /**
     * Receives the result of getPastAppointmentDetails from either the H2G or the encounter path.
     */
    public interface PastAppointmentDetailsListener {
        void onFailure(ServiceError are_error);

        void onSuccess(PastAppointment pastAppointment);
    }

    /**
     * Local callback interface to handle future appointment details fetch
     */
    public interface FutureAppointmentDetailsListener {
        void onFailure(ServiceError are_error);

        void onSuccess(Appointment appointment);
    }

    public interface RespondToOfferListener {
        void onFailure(ServiceError are_error);

        void onSuccess(RespondToOfferResponse response);
    }

    /**
     * Callback for appointment confirmation
     */
    public interface ConfirmAppointmentListener {
        void onSuccess();

        void onFailure(ServiceError are_error);
    }

    /**
     * Callback for a page of past appointments
     */
    public interface AppointmentsPageListener {
        void onFailure(ServiceError are_error);

        /**
         * The DAT given to onSuccess is the LoadMoreDAT from the page's metadata, or null when the
         * metadata is absent or has no such entry.
         */
        void onSuccess(List<Appointment> nextApptList, String dat);
    }

    public interface PastAppointmentsListener {
        void onFailure(ServiceError are_error);

        /**
         * The trackers passed back here are meant for the next getPastAppointmentsWithTrackers
         * call, and hasMore comes from the CareTeamResponse.
         */
        void onSuccess(List<Appointment> pastAppointments, List<IncrementalLoadingTracker> trackers,
                       List<OrganizationInfo> organizations, boolean hasMore);
    }

    /**
     * Success and failure methods are split by action, so each caller learns whether an add or a
     * remove finished.
     */
    public interface WaitListUpdateListener {
        void onAddSuccess();

        void onAddFailure(ServiceError error);

        void onRemoveSuccess();

        void onRemoveFailure(ServiceError error);
    }

    /**
     * Returns the correct time zone [Abbreviation] value
     * for a given date.
     *
     * NOTE: Timezone abbreviations should be avoided
     * in most cases and the localized display name should be
     * used whenever possible.
     *
     * @param date - The Date representing a given time (of day)
     * @return - Time zone abbreviation (Must be localized)
     */
    public static String getTimeZoneDisplayName(@Nullable TimeZone timeZone, final Date date) {
        // If there's no time zone set, use the default
        if (timeZone == null) {
            // Without a zone, the device default zone is used.
            timeZone = TimeZone.getDefault();
        }

        // Determines whether or not daylight savings time is being used
        boolean isDaylightTime = timeZone.useDaylightTime() &&
                timeZone.inDaylightTime(date);

        // returns the short, localized display name
        return timeZone.getDisplayName(isDaylightTime,
                TimeZone.SHORT, LocaleUtil.getLocale());
    }

    /**
     * Retrieves future appointments data for the current patient but using the raw xml over the objectified data
     *
     * @param callback
     */
    public static void getFutureAppointmentsRaw(int userIndex, AppointmentXmlListener callback) {
        // callback may be null; every callback path checks for that first.
        CustomAsyncTask<String> ws = new CustomAsyncTask<String>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String body) {
                if (callback != null)
                    callback.onSuccess(body);
            }

            @Override
            public void onError(ServiceError error) {
                // Cancelled tasks are not reported, so a caller that cancels gets no failure
                // callback.
                if (callback != null && !error.isCancelled()) {
                    callback.onFailure(error);
                }
            }
        });
        ws.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
        // This request requires a session.
        ws.setRequireSession(true);

        // A negative userIndex means the local user, which lets callers pass -1 for the default.
        if (userIndex < 0) {
            userIndex = ServiceLocator.getLocalUserIndex();
        }

        try {
            // The arguments are fixed: showExternal false, excludeEdVisits true (so the category
            // list is "1,2,7,8") and isHelloPatient true.
            ws.postWithTimeout("Visits/FutureAppointments",
                    buildFutureAppointmentsRequest(false, true, true), userIndex);
                } catch (IOException e) {
            if (callback != null) {
                callback.onFailure(new ServiceError(e));
            }
        }
    }

    /**
     * Retrieves future appointments data for the current patient, including the group panels
     *
     * @param callback The callback
     */
    public static void getFutureAppointments(final FutureAppointmentsListener callback) {
        // The endpoint name is reused by the 2014 branch and replaced only by the 2012 branch.
        String azName = "Visits/FutureAppointments";

        // We've got H2G feature
        if (ServiceLocator.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            // H2G path: the reply is wrapped in a CareTeamResponse, and both the appointments and
            // the organizations list come from it.
            CustomAsyncTask<CareTeamResponse> ws = new CustomAsyncTask<CareTeamResponse>(new ResponseCallback<CareTeamResponse>() {
                @Override
                public void onSuccess(CareTeamResponse response) {
                    AppointmentsResponse wsResponse = new AppointmentsResponse();
                    try {
                        XmlPullParser parser = XmlUtil.createPullParser(response.getXml());
                        wsResponse.parseFromXml(parser, "GetFutureAppointmentsResponse");
                        // onSuccess is called inside the try, so an IOException or
                        // XmlPullParserException raised from it is also reported as
                        // onFailure(null).
                        callback.onSuccess(wsResponse, response.getOrganizations());
                        // We failed to parse.
                    } catch (IOException | XmlPullParserException e) {
                        callback.onFailure(null);
                    }
                }

                @Override
                public void onError(ServiceError error) {
                    callback.onFailure(error);
                }
            });
            // When UPCOMING_ED_VISITS is missing, the request drops category 9 from the visit
            // category list.
            ws.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);
            // Exclude ED visits unless upcoming ED visits are available.
            boolean shouldFilterEdVisits = !ServiceLocator.hasFeature2019(AuthenticateResponse.Available2019Features.UPCOMING_ED_VISITS);

            try {
                ws.setResponseType(CareTeamResponse.class);
                // showExternal is true so appointments from all organizations are requested, and
                // isHelloPatient is false.
                ws.postWithTimeout(azName, AppointmentService.buildFutureAppointmentsRequest(true,
                        shouldFilterEdVisits, false), ServiceLocator.getLocalUserIndex());
            } catch (IOException e) {
                callback.onFailure(new ServiceError(e));
            }
        // We don't have H2G available.  May still be Auto Wait List though.
        } else {
            // Non-H2G path: the response is deserialized straight into AppointmentsResponse, and
            // no organizations are available.
            CustomAsyncTask<AppointmentsResponse> ws = new CustomAsyncTask<AppointmentsResponse>(new ResponseCallback<AppointmentsResponse>() {
                @Override
                public void onSuccess(AppointmentsResponse response) {
                  // A new empty list is passed so callers can treat the organizations list as
                  // non-null.
                  callback.onSuccess(response, new ArrayList<OrganizationInfo>());
                }

                @Override
                public void onError(ServiceError error) {
                    callback.onFailure(error);
                }
            });
            CustomAsyncTask.Namespace namespace;
            String objName;

            // The AutoWaitList feature chooses the 2014 service, with the endpoint from above and
            // GetFutureAppointmentsResponse as the root. Without it, the 2012 service uses
            // futureAppointments with AppointmentListResult as the root.
            if (ServiceLocator.hasFeature2014(AuthenticateResponse.Available2014Features.AutoWaitList)) {
                namespace = CustomAsyncTask.Namespace.MyChart_2014_Service;
                objName = "GetFutureAppointmentsResponse";
            } else { // MyChart_2012_Service
                namespace = CustomAsyncTask.Namespace.MyChart_2012_Service;
                azName = "futureAppointments";
                objName = "AppointmentListResult";
            }
            ws.setNamespace(namespace);
            // null arguments mean no path parameters are added to the GET.
            ws.getObjectWithTimeout(azName, null, AppointmentsResponse.class, objName,
                    ServiceLocator.getLocalUserIndex());
        }
    }

    /**
     * Retrieves future appointment details for the given CSN with the default timeout
     *
     * @param callback callback
     */
    public static void getFutureAppointmentDetailsDefaultTimeout(
            String csn, boolean isCsnEncrypted, OrganizationInfo orgInfo, final FutureAppointmentDetailsListener callback) {
        // -1 is the value getFutureAppointmentDetails treats as "not given".
        getFutureAppointmentDetails(csn, isCsnEncrypted, -1, orgInfo, callback);
    }

    /**
     * Retrieves future appointment details for the given CSN
     *
     * @param callback callback
     */
    public static void getFutureAppointmentDetails(
            String csn, boolean isCsnEncrypted, int timeout, OrganizationInfo orgInfo,
            final FutureAppointmentDetailsListener callback) {
        // A negative timeout is replaced before the request is posted.
        if (timeout < 0) {
            timeout = ServiceLocator.getLocalUserIndex();
        }

        CustomAsyncTask<CareTeamResponse> ws = new CustomAsyncTask<CareTeamResponse>(new ResponseCallback<CareTeamResponse>() {
            @Override
            public void onSuccess(CareTeamResponse response) {
                // The reply is parsed from the Appointment element, not a response wrapper, into a
                // fresh Appointment.
                Appointment appt = new Appointment();
                XmlPullParser parser = null;
                try {
                    parser = XmlUtil.createPullParser(response.getXml());
                    appt.parseFromXml(parser, "Appointment");
                    callback.onSuccess(appt);
                } catch (XmlPullParserException | IOException e) {
                    callback.onFailure(null);
                }
            }

            @Override
            public void onError(ServiceError error) {
                callback.onFailure(error);
            }
        });

        CustomAsyncTask.Namespace namespace;
        // Either the FDI links feature or H2G selects the 2017 service. Servers with neither are
        // called through the 2014 service.
        if (ServiceLocator.hasFeature2017(AuthenticateResponse.Available2017Features.APPOINTMENT_FDI_LINKS) ||
                ServiceLocator.hasFeature2017(AuthenticateResponse.Available2017Features.H2G_ENABLED)) {
            namespace = CustomAsyncTask.Namespace.MyChart_2017_Service;
        } else {
            namespace = CustomAsyncTask.Namespace.MyChart_2014_Service;
        }
        ws.setNamespace(namespace);

        try {
            ws.setResponseType(CareTeamResponse.class);
            // The request body is built here, so a failure to build it surfaces as the IOException
            // handled below.
            ws.postWithTimeout("Visits/FutureAppointmentDetails",
                    buildFutureAppointmentDetailsRequest(csn, isCsnEncrypted, orgInfo), timeout);
        } catch (IOException e) {
            callback.onFailure(new ServiceError(e));
        }
    }

    /**
     * Xml building methods
     */

    private static String buildFutureAppointmentsRequest(Boolean requestAllOrgs,
                                                         Boolean excludeEdVisits,
                                                         Boolean isHelloActivePat) throws IOException {
        // Boolean parameters are written with toString, so they must not be null; a null would
        // throw a NullPointerException before any element is added.
        SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2017_Service);
        builder.begin();
        builder.startElement("GetFutureAppointmentsRequest");
        builder.addElement("showExternal", requestAllOrgs.toString());
        String visitCategoryList;
        // The two lists differ only in category 9, which is dropped when excludeEdVisits is true.
        if (!excludeEdVisits) {
            visitCategoryList = "1,2,7,8,9";
        } else {
            visitCategoryList = "1,2,7,8";
        }
        builder.addElement("visitCategoryList", visitCategoryList);
        // Group panels are always requested, whichever caller builds this request.
        builder.addElement("groupPanels", "1");
        builder.addElement("isHelloPatient", isHelloActivePat.toString());

        builder.endElement("GetFutureAppointmentsRequest");
        // end() closes the envelope opened by begin(); toString() is called only after that.
        builder.end();
        return builder.toString();
    }

    /**
     * Generates the request string for the confirmAppointment EPT.
     *
     * @param appt The appointment to confirm.
     * @return The xml request string.
     */
    private static String buildConfirmAppointmentRequest(@NonNull Appointment appt)
            throws IOException {
        // Built with the 2019 namespace, matching the task that posts it in
        // confirmAppointmentByCsn.
        SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2019_Service);
        builder.begin();
        builder.startElement("ConfirmAppointmentRequest");
        // Csn and Dat are sent only when they are not blank. The flags and OrgID are always
        // written.
        if (!StringUtils.isBlank(appt.getCsn())) {
            builder.addElement("Csn", appt.getCsn());
        }
        // Related appointments are confirmed along with this one exactly when it has component
        // appointments.
        builder.addElement("ShouldConfirmRelatedAppointments", Boolean.toString(appt.hasComponentAppointments()));
        builder.addElement("IsExternal", Boolean.toString(appt.isOrganizationInfoEnabled()));
        // The appointment must have organization info, because its id is read without a null
        // check.
        builder.addElement("OrgID", appt.getOrganizationInfo().getOrganizationId());
        if (!StringUtils.isBlank(appt.getDat())) {
            builder.addElement("Dat", appt.getDat());
        }
        builder.endElement("ConfirmAppointmentRequest");
        builder.end();
        return builder.toString();
    }

    private static String buildFutureAppointmentDetailsRequest(
            String csn, boolean isCsnEncrypted, @Nullable OrganizationInfo orgInfo) throws IOException {
        // A null orgInfo is replaced by a default OrganizationInfo, so IsExternal and OrgID take
        // that object's default values.
        if (orgInfo == null) {
            orgInfo = new OrganizationInfo();
        }
        SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2014_Service);
        builder.begin();
        builder.startElement("GetFutureAppointmentDetailsRequest");
        // A null CSN is sent as an empty element rather than left out.
        builder.addElement("CSN", csn == null ? "" : csn);
        builder.addElement("IsCSNEncrypted", Boolean.toString(isCsnEncrypted));
        builder.addElement("IsExternal", Boolean.toString(orgInfo.isExternal()));
        builder.addElement("OrgID", orgInfo.getOrganizationId());
        builder.addElement("GroupPanels", "1");
        // The client always states it can receive wait list offers.
        builder.addElement("CanReceiveWaitListOffers", "1");
        builder.endElement("GetFutureAppointmentDetailsRequest");
        builder.end();
        return builder.toString();
    }

    /**
     * The organization fields come from one of three sources: an explicit orgInfo wins, then a
     * non-blank serverId marked as external, and otherwise a local request with a null OrgID.
     */
    private static String buildPastAppointmentDetailsRequest(String dat, String csn,
                                                             @Nullable OrganizationInfo orgInfo,
                                                             String serverId) throws IOException {
        SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2017_Service);
        builder.begin();
        builder.startElement("GetPastAppointmentDetailsRequest");
        builder.addElement("DAT", dat);
        if (orgInfo != null) {
            builder.addElement("IsExternal", Boolean.toString(orgInfo.isExternal()));
            builder.addElement("OrgID", orgInfo.getOrganizationId());
        } else if (!StringUtils.isBlank(serverId)) {
            // A serverId with no orgInfo is treated as an external organization.
            builder.addElement("IsExternal", Boolean.toString(true));
            builder.addElement("OrgID", serverId);
        } else {
            builder.addElement("IsExternal", Boolean.toString(false));
            builder.addElement("OrgID", null);
        }

        builder.addElement("CSN", csn);
        builder.endElement("GetPastAppointmentDetailsRequest");
        builder.end();
        return builder.toString();
    }

    /**
     * Build Request for getting the past appointment list
     *
     * @param trackers
     * @return
     * @throws IOException
     */
    private static String buildPastAppointmentsRequest(@Nullable List<IncrementalLoadingTracker> trackers) throws IOException {
        SoapRequestBuilder builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2017_Service);
        builder.begin();
        builder.startElement("GetPastAppointmentsRequest");
        // External organizations are always included in the past list.
        builder.addElement("showExternal", Boolean.toString(true));
        // Only show admissions if the SHOW PAST ADMISSIONS feature flag is enabled.
        builder.addElement("hideAdmissions", Boolean.toString(
                !ServiceLocator.hasFeature2019(AuthenticateResponse.Available2019Features.PAST_ADMISSIONS)));
        // The map is always written, even with no trackers, so the first page request sends an
        // empty nextAppointmentMap.
        builder.startElement("nextAppointmentMap");
        if (trackers != null) {
            // Each tracker sends its organization and both paging cursors with their done flags
            // back to the server, so paging continues where the previous response stopped.
            for (IncrementalLoadingTracker tracker : trackers) {
                builder.startElement("IncrementalLoadingTracker");
                builder.startElement("Organization");
                builder.addElement("OrganizationID", tracker.getOrganization().getOrganizationId());
                builder.addElement("OrganizationName", tracker.getOrganization().getOrganizationName());
                builder.addElement("IsExternal", Boolean.toString(tracker.getOrganization().isExternal()));
                builder.endElement("Organization");
                builder.addElement("NextItemID", tracker.getNextItemId());
                builder.addElement("Done", Boolean.toString(tracker.isDone()));
                builder.addElement("SecondaryNextItemID", tracker.getSecondaryNextItemId());
                builder.addElement("SecondaryDone", Boolean.toString(tracker.isSecondaryDone()));
                builder.endElement("IncrementalLoadingTracker");
            }
        }
        // Closing elements must mirror the start calls exactly, or the builder's nesting goes out
        // of balance.
        builder.endElement("nextAppointmentMap");

        // Always load cached H2G data
        builder.addElement("loadCachedH2GData", Boolean.toString(true));

        builder.endElement("GetPastAppointmentsRequest");
        builder.end();
        return builder.toString();
    }

    /**
     * Retrieves the next appointments after the specify appointment.
     *
     * @param loadMoreDat The DAT used to request appointments after it.
     * @param callback    The callback.
     */
    public static void getPastAppointmentsPage(@NonNull String loadMoreDat,
                                               final AppointmentsPageListener callback) {
        // Legacy paging: appointments come as an ItemList, and the cursor for the next page is
        // stored in its metadata.
        CustomAsyncTask ws = new CustomAsyncTask<ItemList<Appointment>>(new ResponseCallback<ItemList<Appointment>>() {
            @Override
            public void onSuccess(ItemList<Appointment> appointments) {
                // Gets the next Dat from the Metadata map which will be used for
                // loading the next page of appointments
                HashMap<String, String> metaData = appointments.getMetadata();
                // nextDat stays null when there is no metadata, which the listener receives as the
                // end of paging.
                String nextDat = null;
                if(metaData != null) {
                    nextDat = metaData.get("LoadMoreDAT");
                }
                callback.onSuccess(appointments.getItems(), nextDat);
            }

            @Override
            public void onError(ServiceError error) {
                callback.onFailure(error);
            }
        });
        // The page loads without a loading dialog.
        ws.setShowDialog(false);
        // The GET path parameters are "past" followed by the DAT after which appointments are
        // returned.
        ws.getList("appointments", new String[]{"past", loadMoreDat},
                Appointment.class, "Appointment");
    }

    /**
     * Retrieves past appointments.
     *
     * @param trackers Trackers to keep track of next item id and whether the results are done.
     * @param callback The callback that is called when results are received.
     */
    public static void getPastAppointmentsWithTrackers(@Nullable List<IncrementalLoadingTracker> trackers,
                                                       final PastAppointmentsListener callback) {
        // Paging works by sending back the trackers from the previous response; pass null for the
        // first page.
        CustomAsyncTask<CareTeamResponse> ws = new CustomAsyncTask<CareTeamResponse>(new ResponseCallback<CareTeamResponse>() {
            @Override
            public void onSuccess(CareTeamResponse response) {
                AppointmentsResponse wsResponse = new AppointmentsResponse();
                try {
                    XmlPullParser parser = XmlUtil.createPullParser(response.getXml());
                    wsResponse.parseFromXml(parser, "GetPastAppointmentsResponse");
                    // onSuccess runs inside a try that catches Exception, so an exception from the
                    // callback itself is also reported through onFailure.
                    callback.onSuccess(wsResponse.getAppointments(),
                            wsResponse.getTrackers(),
                            response.getOrganizations(), response.hasMore());
                } catch (Exception e) {
                    callback.onFailure(new ServiceError(e));
                }
            }

            @Override
            public void onError(ServiceError error) {
                callback.onFailure(error);
            }
        });

        ws.setNamespace(CustomAsyncTask.Namespace.MyChart_2017_Service);

        try {
            // No loading dialog is shown, the same as for the legacy page request.
            ws.setShowDialog(false);
            ws.setResponseType(CareTeamResponse.class);
            ws.postWithTimeout("Visits/PastAppointments", AppointmentService.buildPastAppointmentsRequest(trackers), ServiceLocator.getLocalUserIndex());
        } catch (Exception e) {
            // Catches any exception from building or posting and wraps it in a ServiceError.
            callback.onFailure(new ServiceError(e));
        }
    }

    /**
     * Fetch xml for building and sending RespondToOffer request.
     * Response will be given in a callback
     *
     * @param isAccept - if true accept the offer, if false decline the offer
     */
    public static void respondToWaitListOffer(final WaitListEntry waitList, final boolean isAccept,
                                              final RespondToOfferListener callback) {
        // Only the entry's best offer is answered. Without one, the method returns and the
        // callback is not invoked.
        final Offer bestOffer = waitList.getBestOffer();

        if (bestOffer == null) {
            // No best offer, no RespondToOffer request
            return;
        }

        CustomAsyncTask webService = new CustomAsyncTask<String>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String body) {
                // process response
                RespondToOfferResponse response = XmlUtil.parseSingleObject(
                        body,
                        "RespondToOfferResponse",
                        RespondToOfferResponse.class);

                // A reply without a RespondToOfferResponse element is reported as onFailure with a
                // null error.
                if (response == null) {
                    callback.onFailure(null);
                } else {
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onError(ServiceError are_error) {
                callback.onFailure(are_error);
            }
        });

        // Unlike the other wait list calls, responding to an offer shows a loading dialog.
        webService.setShowDialog(true);
        webService.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);

        // buildRespondToOfferRequest returns an empty string on any exception, and that case is
        // routed to onFailure(null) below.
        String requestBody = buildRespondToOfferRequest(isAccept, bestOffer);

        if (!StringUtil.isNullOrEmpty(requestBody)) {
            webService.postWithTimeout("Visits/RespondToOffer", requestBody,
                    ServiceLocator.getLocalUserIndex());
        } else {
            // Failed to build request
            callback.onFailure(null /*Error*/);
        }
    }

    /**
     * Fetch xml for building and sending WaitList Add/Remove request.
     * Response will be given in a callback.
     *
     * @param appointment
     * @param action
     * @param callback
     */
    public static void updateWaitList(final Appointment appointment, final WaitListUpdateAction action,
                                      final WaitListUpdateListener callback) {
        // One task handles both add and remove; the action captured here decides which listener
        // pair gets each result.
        CustomAsyncTask webservice = new CustomAsyncTask<String>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String body) {
                // Add and remove replies are both parsed from the AddAppointmentToWaitListResponse
                // element, and success is taken from its success flag.
                AutoWaitListResponse response = new AutoWaitListResponse();
                boolean succeeded;

                try {
                    response.parseFromXml(XmlUtil.createPullParser(body),
                            "AddAppointmentToWaitListResponse");
                } catch (XmlPullParserException | IOException e) {
                    // fall through to default failure
                    switch (action) {
                        case ADD:
                            callback.onAddFailure(null);
                            break;
                        case REMOVE:
                            callback.onRemoveFailure(null);
                            break;
                    }
                }
                succeeded = response.isSuccess();

                // process response
                switch (action) {
                    // A reply that parses but reports failure is passed on with a null error.
                    case ADD:
                        if (succeeded) {
                            callback.onAddSuccess();
                        } else {
                            callback.onAddFailure(null);
                        }
                        break;
                    case REMOVE:
                        if (succeeded) {
                            callback.onRemoveSuccess();
                        } else {
                            callback.onRemoveFailure(null);
                        }
                        break;
                }
            }

            @Override
            public void onError(ServiceError error) {
                // A service error goes to the failure method matching the action, wrapped as
                // received.
                switch (action) {
                    case ADD:
                        callback.onAddFailure(error);
                        break;
                    case REMOVE:
                        callback.onRemoveFailure(error);
                        break;
                }
            }
        });

        webservice.setShowDialog(false);
        webservice.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);

        try {
            // The request is built inside the try, so errors from the builder or from a missing
            // organization are reported through the action's failure callback.
            SoapRequestBuilder builder = new SoapRequestBuilder(
                    CustomAsyncTask.Namespace.MyChart_2014_Service);
            builder.begin();
            builder.startElement("AddAppointmentToWaitListRequest");
            builder.addElement("CSN", appointment.getCsn());
            // The action's numeric value is sent: 1 for ADD and 2 for REMOVE.
            builder.addElement("AddRemove", String.valueOf(action.getValue()));
            // IsExternal follows whether the appointment has organization info enabled.
            builder.addElement("IsExternal", Boolean.toString(appointment.isOrganizationInfoEnabled()));
            builder.addElement("OrgID", appointment.getOrganizationInfo().getOrganizationId());
            builder.endElement("AddAppointmentToWaitListRequest");
            builder.end();

            webservice.postWithTimeout("Visits/AddAppointmentToWaitList",
                    builder.toString(), ServiceLocator.getLocalUserIndex());
        } catch (Exception ex) {
            // handle error
            switch (action) {
                case ADD:
                    callback.onAddFailure(new ServiceError(ex));
                    break;
                case REMOVE:
                    callback.onRemoveFailure(new ServiceError(ex));
                    break;
            }
        }
    }

    /**
     * Marks the best offers of the given wait list entries as viewed.
     * Does not display loading dialog. No response will be given to caller.
     */
    public static void markWaitListOffersAsViewed(List<WaitListEntry> offers) {
        // Entries without a best offer are skipped. Because entries are not checked against each
        // other, an offer shared by two entries is added twice.
        List<Offer> newOffers = new ArrayList<>();

        for (WaitListEntry entry : offers) {
            Offer bestOffer = entry.getBestOffer();

            if (bestOffer == null) {
                // No best offer, no MarkOffersAsViewed request
                continue;
            }

            newOffers.add(bestOffer);
        }

        // Sends one request for all collected offers; no result is reported to the caller.
        markOffersAsViewed(newOffers);
    }

    /*
     * Call MarkOffersAsViewed with the given offers.
     *
     * @param offers
     */
    public static void markOffersAsViewed(List<Offer> offers) {
        // Both callbacks are empty, so success and failure are ignored.
        CustomAsyncTask webService = new CustomAsyncTask<String>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String body) {

            }

            @Override
            public void onError(ServiceError are_error) {

            }
        });

        // The request runs in the background without a loading dialog.
        webService.setShowDialog(false);
        webService.setNamespace(CustomAsyncTask.Namespace.MyChart_2014_Service);

        String requestBody = buildMarkOffersViewedRequest(offers);

        // An empty body means the request could not be built, and then nothing is sent.
        if (!StringUtil.isNullOrEmpty(requestBody)) {
            webService.postWithTimeout("Visits/MarkOffersAsViewed", requestBody, ServiceLocator.getLocalUserIndex());
        }
    }

    /**
     * Values sent to the server in the AddRemove element of the wait list request.
     */
    public enum WaitListUpdateAction {
        ADD(1),
        REMOVE(2),
        ;

        /**
         * The wire value set by the constant's constructor; getValue exposes it for the request
         * body.
         */
        private final int _value;

        WaitListUpdateAction(int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }
    }

    public enum ChangeAppointmentType {
        RESCHEDULE,
        CANCEL,
        NONE
    }

    /**
     * Build the MarkOffersViewedRequest xml to send to server
     * Sends offer keys for all viewed offers
     *
     * @return String xml to send, empty string if failed
     */
    private static String buildMarkOffersViewedRequest(List<Offer> offers) {
        // Each offer becomes an OfferKey with its ID and its wait list entry's CSN. Any exception
        // while building gives an empty string, which markOffersAsViewed treats as "do not send".
        SoapRequestBuilder builder;
        try {
            builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2014_Service);
            builder.begin();
            builder.startElement("MarkOffersAsViewedRequest");
            builder.startElement("Offers");
            for (Offer offer : offers) {
                builder.startElement("OfferKey");
                builder.addElement("ID", offer.getId());
                // Each offer must have a wait list entry; a missing one throws, and the catch
                // below turns that into an empty request.
                builder.addElement("WaitListCSN", offer.getWaitListEntry().getCsn());
                builder.endElement("OfferKey");
            }
            builder.endElement("Offers");
            builder.endElement("MarkOffersAsViewedRequest");
            builder.end();
        } catch (Exception ex) {
            return "";
        }
        return builder.toString();
    }

    /**
     * Builds RespondToOfferRequest xml. Marks the offer as viewed as well as including in the request the offer being responded to.
     *
     * @param isAccept to pass in isAccept tag
     * @param offer    to be responded to
     * @return String xml request to send to server, empty string if failure
     */
    private static String buildRespondToOfferRequest(boolean isAccept, Offer offer) {
        SoapRequestBuilder builder;
        try {
            // Any exception while building, including a null wait list entry on the offer, makes
            // this method return an empty string, which respondToWaitListOffer reports as a
            // failure.
            builder = new SoapRequestBuilder(CustomAsyncTask.Namespace.MyChart_2014_Service);
            builder.begin();
            builder.startElement("RespondToOfferRequest");
            builder.addElement("IsAccept", Boolean.toString(isAccept));
            // The offer is written twice, as the one being answered and inside ViewedOffers, so
            // one request both answers the offer and marks it as seen.
            builder.startElement("Offer");
            builder.addElement("ID", offer.getId());
            builder.addElement("WaitListCSN", offer.getWaitListEntry().getCsn());
            builder.endElement("Offer");

            // Add in list of offers seen by the patient
            builder.startElement("ViewedOffers");
            builder.startElement("OfferKey");
            builder.addElement("ID", offer.getId());
            builder.addElement("WaitListCSN", offer.getWaitListEntry().getCsn());
            builder.endElement("OfferKey");
            builder.endElement("ViewedOffers");

            builder.endElement("RespondToOfferRequest");
            builder.end();
        } catch (Exception ex) {
            return "";
        }
        return builder.toString();
    }
}
