/*
 * Each constant describes one app feature: its title and icon, which alert counts make its badge,
 * which security points and server flags allow it, and how it is launched. Launch takes one of two
 * paths. Constants whose isComponentFeature is true build an Intent in getComponentIntent that
 * hosts a fragment in ComponentActivity. The others name an activity through getActivityClass, and
 * modifyIntent usually rewrites the Intent by turning the "queryparameters" extra into new
 * "fragmentArguments". Availability is split into two checks: filterAvailableFeatures applies
 * isServerSupported, and filterEnabledFeatures applies isFeatureEnabled for one person;
 * addToSpringboard then adds items only for features in the set it is handed. Display state is
 * shared by the whole process: each constant's private _name and the static WEB_ICON_MAP keep
 * whatever setName and putWebIcon stored until resetAllFeatures clears them.
 */
package epic.mychart.android.library.springboard;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IBillingComponentAPI;
import com.brivitra.patientengagement.core.component.ICareTeamComponentAPI;
import com.brivitra.patientengagement.core.component.IContinuingCareComponentAPI;
import com.brivitra.patientengagement.core.component.IEducationComponentAPI;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.IMyDocumentsComponentAPI;
import com.brivitra.patientengagement.core.component.IPreventiveCareComponentAPI;
import com.brivitra.patientengagement.core.component.IQuestionnairesComponentAPI;
import com.brivitra.patientengagement.core.component.IShareEverywhereComponentAPI;
import com.brivitra.patientengagement.core.component.ITestResultsComponentAPI;
import com.brivitra.patientengagement.core.component.IToDoComponentAPI;
import com.brivitra.patientengagement.core.component.IUpcomingOrdersComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.DirectUrlArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.buttons.ButtonSandboxFragment;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.questionnaires.QuestionnairesAnswerWebViewFragmentManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.accountsettings.AccountSettingsActivity;
import epic.mychart.android.library.accountsettings.AccountSettingsFragmentManager;
import epic.mychart.android.library.accountsettings.AccountSettingsWebFragmentManager;
import epic.mychart.android.library.accountsettings.DeviceSettingsHelper;
import epic.mychart.android.library.accountsettings.NotificationPreferencesActivity;
import epic.mychart.android.library.accountsettings.PasswordChangeActivity;
import epic.mychart.android.library.alerts.AlertType;
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier;
import epic.mychart.android.library.api.interfaces.IWPPatient;
import epic.mychart.android.library.api.interfaces.IWPPerson;
import epic.mychart.android.library.appointments.AppointmentAfterVisitSummaryActivity;
import epic.mychart.android.library.appointments.AppointmentsFragment;
import epic.mychart.android.library.appointments.FutureAppointmentFragment;
import epic.mychart.android.library.appointments.Models.SchedulingType;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.WebCheckInOnlineActivity;
import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.attachments.BlobScanLauncherActivity;
import epic.mychart.android.library.attachments.DocumentLauncherActivity;
import epic.mychart.android.library.attachments.TiffLauncherActivity;
import epic.mychart.android.library.billing.BillingUtils;
import epic.mychart.android.library.billing.PaperlessSignupActivity;
import epic.mychart.android.library.billing.WebFinancialAssistanceActivity;
import epic.mychart.android.library.community.WebCommunityManageMyAccountsActivity;
import epic.mychart.android.library.components.ComponentActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.evisit.EVisitWebViewActivity;
import epic.mychart.android.library.familyaccess.WebFamilyAccessActivity;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.DeepLink;
import epic.mychart.android.library.general.DeepLinkWebFragmentManager;
import epic.mychart.android.library.general.FDILauncherActivity;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.healthadvisories.HealthAdvisoriesActivity;
import epic.mychart.android.library.healthsummary.HealthSummaryActivity;
import epic.mychart.android.library.healthsummary.HealthSummaryWebFragmentManager;
import epic.mychart.android.library.insurance.InsuranceActivity;
import epic.mychart.android.library.letters.WebLettersActivity;
import epic.mychart.android.library.location.AppointmentLocationManager;
import epic.mychart.android.library.location.activities.AppointmentArrivalCheckInActivity;
import epic.mychart.android.library.location.activities.AppointmentArrivalSetupActivity;
import epic.mychart.android.library.location.activities.AppointmentMonitoringDebugActivity;
import epic.mychart.android.library.location.models.AppointmentArrivalFeatureStatus;
import epic.mychart.android.library.medications.MedicationsActivity;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.messages.Message;
import epic.mychart.android.library.messages.MessagesActivity;
import epic.mychart.android.library.onmyway.WebOnMyWayActivity;
import epic.mychart.android.library.personalize.LegacyPersonalizeActivity;
import epic.mychart.android.library.personalize.PersonalizeFragment;
import epic.mychart.android.library.personalize.PersonalizeRequests;
import epic.mychart.android.library.preferences.PreferencesFragmentActivity;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.premiumbilling.WebPremiumBillingActivity;
import epic.mychart.android.library.scheduling.ScheduleStartActivity;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.symptomchecker.SymptomCheckerWebViewActivity;
import epic.mychart.android.library.telemedicine.TelemedicineUtil;
import epic.mychart.android.library.testresults.TestResultDetailActivity;
import epic.mychart.android.library.trackmyhealth.AddFlowsheetReadingsActivity;
import epic.mychart.android.library.trackmyhealth.TrackMyHealthActivity;
import epic.mychart.android.library.utilities.CommunityUtil;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.webapp.LoginTokenManager;
import epic.mychart.android.library.webapp.Parameter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;

/**
 * Every constant overrides the abstract methods declared at the end of the enum and may override
 * the default hooks defined there. Each constant is a single instance for the whole process, so a
 * field declared inside a constant body, such as _name, holds one value for all callers. For
 * example, setName on TEST_RESULTS_LIST changes the title that every later getName call on it
 * returns.
 */
public enum BaseFeatureType {
    /**
     * Test results always launch through the component path. isComponentFeature is true and
     * getActivityClass names ComponentActivity, which hosts the fragment that getComponentIntent
     * creates.
     */
    TEST_RESULTS_LIST {
        // Title override stored by setName. A null or empty value means no override, so getName
        // falls back to the configured custom string; resetAllFeatures passes null to bring that
        // fallback back.
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        // Example: after setName("Labs") this returns "Labs"; after setName("") or
        // resetAllFeatures it returns the TEST_RESULTS_TITLE custom string for the given context.
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.TEST_RESULTS_TITLE);
        }

        // These types feed the base makeBadgeNum, which adds up their counts. With {NEW_LABS: 2,
        // NEW_OUTPATIENT_LAB: 1} in the alert map the badge is 3, and alert types not listed here
        // are ignored.
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NEW_LABS, AlertType.NEW_INPATIENT_LAB, AlertType.NEW_OUTPATIENT_LAB};
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_testresults);
        }

        // A single point, so the base isSecurityEnabled passes only when the person holds the LABS
        // access key.
        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("LABS");
        }

        // Key under which getAllCustomFeatureMap files this constant. An empty string here would
        // leave the constant out of that map.
        @Override
        public String customizeFeatureString() {
            return "testresults";
        }

        // Descriptor matched by isFeatureFiltered: a filtered-activities list that contains
        // "WB_RESULTS" marks this feature as filtered. Constants that keep the base null
        // descriptor can never be filtered.
        @Override
        public String getActivityDescriptor() {
            return "WB_RESULTS";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        // Adds one item only when the given feature set contains this constant. The caller's badge
        // map is passed through unchanged, so the item reads its badge from the same shared counts
        // every other item sees.
        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
            if (features.contains(TEST_RESULTS_LIST)) {
                springboardItems.add(new SpringboardFeatureItem(listSectionName, TEST_RESULTS_LIST, badgeCounts));
            }
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        // Looks up the test results component API on every call. If nothing is registered under
        // ComponentAPIKey.TestResults the result is null and there is nothing to launch.
        // getName(context) supplies the fragment title, so a setName override also shows on the
        // screen.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            ITestResultsComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
            if (componentAPI != null) {
                return ComponentActivity.makeIntent(context, componentAPI.getTestResultsListFragment(patientContext, getName(context)));
            }
            return null;
        }
    },
    /**
     * Messages change launch path at run time. isComponentFeature is true only while the messaging
     * component allows access for the current patient access; otherwise the feature starts
     * MessagesActivity by class.
     */
    MESSAGES_LIST {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return MessagesActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.MESSAGES_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NEW_MESSAGE };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_messages);
        }

        // Picks the security points from server features and component access. Example: with
        // MO_MESSAGES available and component access allowed the set is {INBOX}. Without that, but
        // with SENT_MESSAGES, it is {INBOX, OUTBOX}, so either key passes. With neither it is
        // {INBOX}.
        @Override
        public Set<String> getSecurityPointStrings() {
            IMessagingComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            // The access check is built from SessionStore's current server, user and patient
            // access, not from the person that is later handed to isSecurityEnabled.
            boolean messagingAccess = (api != null) && (api.getMessagingAccess(ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentPatientAccess())) == ComponentAccessResult.ACCESS_ALLOWED);

            if (SessionStore.hasFeature2020(AuthenticateResponse.Available2020Features.MO_MESSAGES) && messagingAccess) {
                return securityPointsOf("INBOX");
            } else if (SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.SENT_MESSAGES)) {
                return securityPointsOf("INBOX", "OUTBOX");
            } else {
                return securityPointsOf("INBOX");
            }
        }

        @Override
        public String customizeFeatureString() {
            return "messages";
        }

        // Recomputed on every call from the current patient access, so the answer can change after
        // the selected patient changes.
        @Override
        public boolean isComponentFeature() {
            IMessagingComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            return componentAPI != null && componentAPI.getMessagingAccess(ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentPatientAccess())) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
            if (features.contains(MESSAGES_LIST)) {
                springboardItems.add(new SpringboardFeatureItem(listSectionName, MESSAGES_LIST, badgeCounts));
            }
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public String getActivityDescriptor() {
            return "WB_MESSAGES";
        }

        // All three inputs must be present. A missing API, patient context or context gives null
        // rather than an Intent.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IMessagingComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            if (api != null && patientContext != null && context != null) {
                return ComponentActivity.makeIntent(context, api.getMessagesFragment(patientContext, context));
            }
            return null;
        }
    },
    /**
     * Appointments merge several alert sources into one badge through a custom makeBadgeNum, and
     * addToSpringboard can write into the shared badge map before the item is built.
     */
    APPOINTMENTS_LIST {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.APPOINTMENTS_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.UPCOMING_APPOINTMENT, AlertType.RECENT_ENCOUNTER };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_appointments);
        }

        // Any one of the four appointment and visit keys is enough for the base isSecurityEnabled
        // to pass.
        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("RECENTAPPTS", "RECENTVISITS", "APPTREVIEW", "ADMISSIONS");
        }

        @Override
        public String customizeFeatureString() {
            return "appointments";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        // A return of -1 is the badge without a count, and it wins over any sum. Example:
        // {RECENT_ENCOUNTER: 2, UPCOMING_APPOINTMENT: 3} gives 5; {RECENT_ENCOUNTER: 1,
        // TELEMEDICINE: 2} gives 3; {UPCOMING_APPOINTMENT: -1} gives -1; an empty map gives 0.
        @Override
        public int makeBadgeNum(Map<String,Integer> set) {
            int badgeNum = 0;
            if (set.containsKey(AlertType.FAST_PASS_OFFER.getTypeString())) {
                return -1;
            }
            // A scheduling ticket alert forces the count-less badge only while AppointmentService
            // reports WEB scheduling; under any other scheduling type the alert is ignored.
            if (set.containsKey(AlertType.SCHEDULING_TICKET.getTypeString()) && AppointmentService.getSchedulingType() == SchedulingType.WEB) {
                return -1;
            }
            if (set.containsKey(AlertType.RECENT_ENCOUNTER.getTypeString())) {
                badgeNum = set.get(AlertType.RECENT_ENCOUNTER.getTypeString());
            }
            // An upcoming appointment entry ends the method here, so when both
            // UPCOMING_APPOINTMENT and TELEMEDICINE are present the telemedicine count is never
            // added.
            if (set.containsKey(AlertType.UPCOMING_APPOINTMENT.getTypeString())) {
                int upcomingApptNum = set.get(AlertType.UPCOMING_APPOINTMENT.getTypeString());
                if (upcomingApptNum == -1) {
                    return -1;
                }
                return badgeNum + upcomingApptNum;
            }
            if (set.containsKey(AlertType.TELEMEDICINE.getTypeString())){
                int telemedNum = set.get(AlertType.TELEMEDICINE.getTypeString());
                return badgeNum + telemedNum;
            }
            return badgeNum;
        }

        // This writes into the caller's badgeCounts map, so the -1 UPCOMING_APPOINTMENT entry
        // stays visible to every later feature and item that reads the same map, not only to this
        // item.
        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
            if (features.contains(APPOINTMENTS_LIST)) {
                if (badgeCounts.containsKey(AlertType.FAST_PASS_OFFER.getTypeString())) {
                    // A FastPass offer shows as a badge without a count on the appointments item
                    badgeCounts.put(AlertType.UPCOMING_APPOINTMENT.getTypeString(), -1);
                }
                springboardItems.add(new SpringboardFeatureItem(listSectionName, APPOINTMENTS_LIST, badgeCounts));
            }
        }

        // AppointmentsFragment builds the intent from the context alone; the patient context is
        // not passed on.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            return AppointmentsFragment.makeIntent(context);
        }
    },
    /**
     * Native scheduling starts ScheduleStartActivity by class. It shares one springboard slot with
     * APPOINTMENTS_LIST and WEB_SCHEDULE_APPOINTMENT, and their addToSpringboard checks let only
     * one of the three be added.
     */
    SCHEDULE_APPOINTMENT {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ScheduleStartActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.SCHEDULING_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_appointments);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("MOBSCHED");
        }

        // The key is given only while isFeatureEnabled() holds for the current person, so what
        // getAllCustomFeatureMap files under "scheduling" depends on session state at the moment
        // the map is built.
        @Override
        public String customizeFeatureString() {
            if (isFeatureEnabled()) {
                return "scheduling";
            }
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        // Added only when APPOINTMENTS_LIST is absent from the feature set and this constant is
        // present.
        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
            if (!features.contains(APPOINTMENTS_LIST) && features.contains(SCHEDULE_APPOINTMENT)) {
                springboardItems.add(new SpringboardFeatureItem(listSectionName, SCHEDULE_APPOINTMENT, badgeCounts));
            }
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        // Sets the start action and marks the origin as MAIN_ACTIVITY under literal string keys;
        // any code that reads them has to use the same strings.
        @Override
        public void modifyIntent(Intent intent, Context context) {
            intent.setAction("epic.mychart.android.library.scheduling.library.ACTION_START");
            intent.putExtra("epic.mychart.android.library.scheduling.library.EXTRA_ORIGIN", ScheduleStartActivity.Origin.MAIN_ACTIVITY);
        }
    },
    /**
     * Web scheduling is the last fallback for the scheduling slot, and its modifyIntent also turns
     * message-scheduling links into the matching mode.
     */
    WEB_SCHEDULE_APPOINTMENT {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return WebSchedulingActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.SCHEDULING_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_appointments);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("APPTSCHEDULE", "MAKEAPPT", "TKTSCHED");
        }

        @Override
        public String customizeFeatureString() {
            // Returns the key only when native scheduling is not enabled and this one is, so at
            // most one of SCHEDULE_APPOINTMENT and WEB_SCHEDULE_APPOINTMENT claims "scheduling" at
            // any moment.
            if (!SCHEDULE_APPOINTMENT.isFeatureEnabled() && this.isFeatureEnabled()) {
                return "scheduling";
            }
            return "";

        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
            // Added only when neither APPOINTMENTS_LIST nor SCHEDULE_APPOINTMENT is in the set.
            // Example: a set holding SCHEDULE_APPOINTMENT and WEB_SCHEDULE_APPOINTMENT shows only
            // the native entry.
            if (!features.contains(APPOINTMENTS_LIST) && !features.contains(SCHEDULE_APPOINTMENT) && features.contains(WEB_SCHEDULE_APPOINTMENT)) {
                springboardItems.add(new SpringboardFeatureItem(listSectionName, WEB_SCHEDULE_APPOINTMENT, badgeCounts));
            }
        }

        // Depends only on whether mobile-optimized web is available through LoginTokenManager.
        @Override
        public boolean isServerSupported() {
            return LoginTokenManager.isMobileOptimizedWebAvailable();
        }

        // Looks for an emid parameter, matching the name without regard to case. On the first
        // match the mode extra becomes message scheduling, an isTicketIDEncrypted=true parameter
        // is appended to the list read from the intent, and no later parameters are examined.
        // Without an emid the intent stays as it was.
        @Override
        public void modifyIntent(Intent intent, Context context) {
            if (intent.getParcelableArrayListExtra("queryparameters") == null) return;
            ArrayList<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
            if (parameters == null) return;

            for (Parameter parameter : parameters) {
                if (parameter.getName().equalsIgnoreCase("emid")) {
                    intent.putExtra("epic.mychart.android.library.appointments.WebSchedulingActivity#extramode", WebSchedulingActivity.WebSchedulingType.MessageScheduling.getValue());
                    parameters.add(new Parameter("isTicketIDEncrypted", String.valueOf(true)));
                    return;
                }
            }
        }
    },
    /**
     * The medications badge comes from refill alerts counted directly in makeBadgeNum;
     * getAlertTypes returns null, so the base counting is not used.
     */
    MEDICATIONS_LIST {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return MedicationsActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.MEDICATIONS_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context,R.drawable.branding_springboard_medications);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // A single point: the person must hold MEDSREVIEW.
            return securityPointsOf("MEDSREVIEW");
        }

        @Override
        public String customizeFeatureString() {
            return "medications";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
            if (features.contains(MEDICATIONS_LIST)) {
                springboardItems.add(new SpringboardFeatureItem(listSectionName, MEDICATIONS_LIST, badgeCounts));
            }
        }

        // Unsupported whenever SessionStore.isMedicationsOnlyAvailable() is true, and supported
        // otherwise.
        @Override
        public boolean isServerSupported() {
            return !SessionStore.isMedicationsOnlyAvailable();
        }

        // Descriptor "WB_MEDICATIONS" lets a filtered-activities list hide this feature through
        // isFeatureFiltered.
        @Override
        public String getActivityDescriptor() {
            return "WB_MEDICATIONS";
        }

        // Adds the counts of whichever of the four refill alerts are present. Example:
        // {RX_REFILL_DUE: 1, RX_REFILL_READY: 2} gives 3, and a map with none of them gives 0.
        @Override
        public int makeBadgeNum(Map<String,Integer> set) {
            int badgeNum = 0;
            if (set.containsKey(AlertType.RX_REFILL_DELIVERED.getTypeString())) {
                badgeNum += set.get(AlertType.RX_REFILL_DELIVERED.getTypeString());
            }
            if (set.containsKey(AlertType.RX_REFILL_DUE.getTypeString())) {
                badgeNum += set.get(AlertType.RX_REFILL_DUE.getTypeString());
            }
            if (set.containsKey(AlertType.RX_REFILL_READY.getTypeString())) {
                badgeNum += set.get(AlertType.RX_REFILL_READY.getTypeString());
            }
            if (set.containsKey(AlertType.RX_REFILL_READY_FOR_PICKUP.getTypeString())) {
                badgeNum += set.get(AlertType.RX_REFILL_READY_FOR_PICKUP.getTypeString());
            }
            return badgeNum;
        }
    },
    /**
     * The to-do list runs as a component. modifyIntent redirects a link to the overdue summary,
     * the changes view or a single task by replacing the intent's fragment arguments.
     */
    TODO {
        private static final String DEEP_LINK_TODO_OVERDUE = "ToDo.tasks.ToDoComponentHostFragment.deepLinkOverdue";
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.TODO_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            // Includes HEALTH_REMINDERS, so reminder counts add to this badge;
            // HEALTH_REMINDERS_LIST stays off the springboard while this feature is supported.
            return new AlertType[]{AlertType.TODO_TASKS, AlertType.HEALTH_REMINDERS, AlertType.TODO_CHANGE_TASKS};
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_todo);
        }

        // With the 2019 HomePage feature only the two task keys count; otherwise appointment
        // review and health reminder keys also pass.
        @Override
        public Set<String> getSecurityPointStrings() {
            if (SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.HomePage)) {
                return securityPointsOf("ASSIGNEDTASKS", "PATIENTCREATEDTASKSVIEW");
            } else {
                return securityPointsOf("APPTREVIEW", "HEALTHREMINDERS", "ASSIGNEDTASKS", "PATIENTCREATEDTASKSVIEW");
            }
        }

        @Override
        public String customizeFeatureString() {
            return "todo";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
            if (features.contains(TODO)) {
                springboardItems.add(new SpringboardFeatureItem(listSectionName, TODO, badgeCounts));
            }
        }

        @Override
        public boolean isServerSupported() {
            return SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.TODO);
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        // Replaces the base check entirely, so server support and security points are not
        // consulted here. Only a patient can pass, and only when the to-do component reports badge
        // access for that patient.
        @Override
        public boolean isFeatureEnabled(IWPPerson selectedPerson) {
            boolean result = false;
            if (selectedPerson instanceof IWPPatient) {
                IWPPatient selectedPatient = (IWPPatient) selectedPerson;
                IToDoComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), selectedPatient);
                result = (componentAPI != null && componentAPI.getToDoBadgeAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED);
            }
            return result;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IToDoComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
            if (api != null) {
               return ComponentActivity.makeIntent(context, api.getToDoListFragment(patientContext, context, false));
            }
            return null;
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            if (intent.getParcelableArrayListExtra("queryparameters") == null) return;

            ArrayList<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
            Bundle existingBundle = intent.getBundleExtra("fragmentArguments");
            PatientContext patientContext = null;
            if (existingBundle != null) {
                patientContext = (PatientContext)existingBundle.get("ToDo_PatientContext");
            }
            IToDoComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
            if (patientContext == null || api == null) {
                return;
            }
            if (parameters != null) {
                String ltkid = null;
                String ltkinst = null;
                // The first "overdue" or "tab=changes" parameter replaces the arguments and
                // returns at once, so it wins over any ltkid or ltkinst seen before or after it.
                // Example: [ltkid=5, overdue] opens the overdue summary, not the task.
                for (Parameter parameter : parameters) {
                    if (parameter.getName().equals("overdue")) {
                        Bundle overdueBundle = api.getToDoSummaryFragment(patientContext, context).getArguments();
                        intent.removeExtra("fragmentArguments");
                        intent.putExtra("fragmentArguments", overdueBundle);
                        return;
                    } else if (parameter.getName().equals("tab") && parameter.getValue().equals("changes")) {
                        Bundle changesBundle = api.getToDoListFragment(patientContext, context, true).getArguments();
                        intent.removeExtra("fragmentArguments");
                        intent.putExtra("fragmentArguments", changesBundle);
                        return;
                    } else if ("ltkid".equalsIgnoreCase(parameter.getName())) {
                        ltkid = parameter.getValue();
                    } else if ("ltkinst".equalsIgnoreCase(parameter.getName())) {
                        ltkinst = parameter.getValue();
                    }
                }
                // A single task needs both ltkid and ltkinst; with only one of them nothing
                // changes. The task's patient context is rebuilt from the current patient access
                // instead of being taken from the bundle.
                if (!StringUtil.isNullOrEmpty(ltkid) && !StringUtil.isNullOrEmpty(ltkinst)) {
                    PatientContext targetPatientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentPatientAccess());
                    final Bundle tasksBundle = api.getToDoFragment(targetPatientContext, context, ltkid, ltkinst).getArguments();
                    intent.removeExtra("fragmentArguments");
                    intent.putExtra("fragmentArguments", tasksBundle);
                }
            }
        }
    },
    TODO_CHANGE {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.TODO_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.TODO_TASKS, AlertType.HEALTH_REMINDERS, AlertType.TODO_CHANGE_TASKS};
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_todo);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            if (SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.HomePage)) {
                return securityPointsOf("ASSIGNEDTASKS");
            } else {
                return securityPointsOf("APPTREVIEW", "HEALTHREMINDERS", "ASSIGNEDTASKS");
            }
        }

        @Override
        public String customizeFeatureString() {
            return "todo";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
            if (features.contains(TODO_CHANGE)) {
                springboardItems.add(new SpringboardFeatureItem(listSectionName, TODO_CHANGE, badgeCounts));
            }
        }

        @Override
        public boolean isServerSupported() {
            return SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.TODO);
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        // Replaces the base check: only a patient whose to-do badge access is allowed passes, and
        // server support is not consulted.
        @Override
        public boolean isFeatureEnabled(IWPPerson selectedPerson) {
            boolean result = false;
            if (selectedPerson instanceof IWPPatient) {
                IWPPatient selectedPatient = (IWPPatient) selectedPerson;
                IToDoComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), selectedPatient);
                result = (componentAPI != null && componentAPI.getToDoBadgeAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED);
            }
            return result;
        }

        // The deep link argument is ignored; the list fragment is always created with the changes
        // flag set to true.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext, String deepLinkUrl) {
            IToDoComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
            if (api != null) {
                return ComponentActivity.makeIntent(context, api.getToDoListFragment(patientContext, context, true));
            }
            return null;
        }

        // Needs query parameters and a patient context in the existing arguments. A non-empty
        // parameter list replaces the arguments with the changes list; the parameter contents are
        // not read, and an empty list leaves the intent as it was.
        @Override
        public void modifyIntent(Intent intent, Context context) {
            if (intent.getParcelableArrayListExtra("queryparameters") == null) return;

            ArrayList<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
            Bundle existingBundle = intent.getBundleExtra("fragmentArguments");
            PatientContext patientContext = null;
            if (existingBundle != null) {
                patientContext = (PatientContext)existingBundle.get("ToDo_PatientContext");
            }
            IToDoComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
            if (patientContext == null || api == null) {
                return;
            }
            if (parameters != null) {
                for (Parameter parameter : parameters) {
                        Bundle changesBundle = api.getToDoListFragment(patientContext, context, true).getArguments();
                        intent.removeExtra("fragmentArguments");
                        intent.putExtra("fragmentArguments", changesBundle);
                        return;
                }
            }
       }
    },
    /**
     * Opens one to-do change item from a link. It never appears on the springboard and has no
     * icon.
     */
    TODO_CHANGE_DETAIL {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.TODO_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        // Only ASSIGNEDTASKS, whatever server features are present.
        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("ASSIGNEDTASKS");
        }

        @Override
        public String customizeFeatureString() {
            return "todo";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return LoginTokenManager.isMobileOptimizedWebAvailable() && SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.TODO);
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        // Uses getToDoAccessStatus where the other to-do constants check badge access.
        @Override
        public boolean isFeatureEnabled(IWPPerson selectedPerson) {
            boolean result = false;
            if (selectedPerson instanceof IWPPatient) {
                IWPPatient selectedPatient = (IWPPatient) selectedPerson;
                IToDoComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), selectedPatient);
                result = (componentAPI != null && componentAPI.getToDoAccessStatus(patientContext) == ComponentAccessResult.ACCESS_ALLOWED);
            }
            return result;
        }

        // Empty identifiers give a web fragment with no item chosen; modifyIntent supplies real
        // identifiers for links.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IToDoComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
            if (api != null) {
                return ComponentActivity.makeIntent(context, api.getToDoWebFragment(patientContext, context, "", ""));
            }
            return null;
        }

        // Both changeId and changeDAT must be present. Spaces in them are turned back into '+',
        // undoing form decoding of '+' into a space. isComponentFeature is always true for this
        // constant, so the component branch runs, but the arguments are only replaced when a
        // fragment bundle already exists. The patient context comes from the current patient
        // access.
        @Override
        public void modifyIntent(Intent intent, Context context) {
            if (intent.getParcelableArrayListExtra("queryparameters") == null) return;

            boolean isComponentFeature = isComponentFeature();
            PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentPatientAccess());
            IToDoComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
            ArrayList<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
            if (parameters == null || api == null || patientContext == null) {
                return;
            }
            String changeId = "";
            String changeDat = "";
            for (Parameter parameter : parameters) {
                if ("changeId".equals(parameter.getName())) {
                    changeId = parameter.getValue().replace(" ", "+");
                } else if ("changeDAT".equals(parameter.getName())) {
                    changeDat = parameter.getValue().replace(" ", "+");
                }
            }
            if (!StringUtil.isNullOrEmpty(changeId) && !StringUtil.isNullOrEmpty(changeDat)) {
                if (isComponentFeature) {
                    Bundle existingBundle = intent.getBundleExtra("fragmentArguments");
                    if (existingBundle != null) {
                        intent.removeExtra("fragmentArguments");
                        intent.putExtra("fragmentArguments", api.buildToDoBundle(patientContext, context, changeId, changeDat, true));
                        api.openToDoItem(patientContext, context, changeId, changeDat, true);
                    }
                }
            }
        }
    },
    /**
     * Opens one linked to-do task in a web view and is never added to the springboard.
     */
    TODO_LINK_TASK {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.TODO_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("ASSIGNEDTASKS");
        }

        @Override
        public String customizeFeatureString() {
            return "todo";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        // Needs mobile-optimized web and the 2021 MO_TO_DO feature.
        @Override
        public boolean isServerSupported() {
            return LoginTokenManager.isMobileOptimizedWebAvailable() && SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.MO_TO_DO);
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson selectedPerson) {
            boolean result = false;
            if (selectedPerson instanceof IWPPatient) {
                IWPPatient selectedPatient = (IWPPatient) selectedPerson;
                IToDoComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), selectedPatient);
                result = (componentAPI != null && componentAPI.getToDoBadgeAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED);
            }
            return result;
        }

        // Empty task identifiers and 0 build the default web view; modifyIntent supplies
        // identifiers from a link.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IToDoComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
            if (api != null) {
                return ComponentActivity.makeIntent(context, api.getToDoWebView(patientContext, context, "", "", 0));
            }
            return null;
        }

        // Does not return early when query parameters are missing; the null check below covers
        // that case. ltkId and ltkInstant are matched without regard to case, a missing one stays
        // an empty string, and the web view is built with whatever was found.
        @Override
        public void modifyIntent(Intent intent, Context context) {
            IToDoComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ToDo, IToDoComponentAPI.class);
            PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentPatientAccess());
            ArrayList<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
            if (api != null && patientContext != null && parameters != null) {
                String ltkId = "";
                String ltkInstant = "";
                for (Parameter parameter : parameters) {
                    if (parameter.getName().equalsIgnoreCase("ltkId")) {
                        ltkId = parameter.getValue();
                    } else if (parameter.getName().equalsIgnoreCase("ltkInstant")) {
                        ltkInstant = parameter.getValue();
                    }
                }
                Bundle taskBundle = api.getToDoWebView(patientContext, context, ltkId, ltkInstant, 0).getArguments();
                intent.removeExtra("fragmentArguments");
                intent.putExtra("fragmentArguments", taskBundle);
            }
        }
    },
    /**
     * On My Way launches WebOnMyWayActivity by class and is gated by a deny key instead of an
     * allow key.
     */
    ONMYWAY {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return WebOnMyWayActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.ON_MY_WAY_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_onmyway);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("DENYONMYWAY");
        }

        // Inverts the usual rule: the feature is enabled when the person lacks DENYONMYWAY.
        // getSecurityPointStrings still lists that key, but this override does not use the base
        // check.
        @Override
        public boolean isSecurityEnabled(IWPPerson selectedPerson) {
            return !SessionStore.hasAccessKeyForPerson("DENYONMYWAY", selectedPerson);
        }

        @Override
        public String customizeFeatureString() {
            return "onmyway";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
            if (features.contains(ONMYWAY)) {
                springboardItems.add(new SpringboardFeatureItem(listSectionName, ONMYWAY, badgeCounts));
            }
        }

        // Needs mobile-optimized web and the 2018 ON_MY_WAY feature.
        @Override
        public boolean isServerSupported(){
            return LoginTokenManager.isMobileOptimizedWebAvailable() && SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.ON_MY_WAY);
        }
    },
    /**
     * Legacy health reminders screen, shown only for servers without the to-do feature.
     */
    HEALTH_REMINDERS_LIST {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return HealthAdvisoriesActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.HEALTH_ADVISORIES_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.HEALTH_REMINDERS };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_healthadvisories);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("HEALTHREMINDERS");
        }

        @Override
        public String customizeFeatureString() {
            return "healthreminders";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
            if (!SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.TODO) && features.contains(HEALTH_REMINDERS_LIST)) {
                springboardItems.add(new SpringboardFeatureItem(listSectionName, HEALTH_REMINDERS_LIST, badgeCounts));
            }
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }
    },
    /**
     * Preventive care component screen. It has no springboard item and no default icon.
     */
    PREVENTIVE_CARE {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.PREVENTIVE_CARE_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.HEALTH_REMINDERS };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("HEALTHREMINDERS");
        }

        // Shares "healthreminders" with HEALTH_REMINDERS_LIST. getAllCustomFeatureMap keeps the
        // constant declared later, so that key maps to PREVENTIVE_CARE.
        @Override
        public String customizeFeatureString() {
            return "healthreminders";
        }

        @Override
        public String getActivityDescriptor() {
            return "WP_PREVENTIVE_CARE";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        // Needs mobile-optimized web plus the server's LAUNCH_PREVENTIVE_CARE_FOR_HEALTH_MAINT
        // flag.
        @Override
        public boolean isServerSupported() {
            return LoginTokenManager.isMobileOptimizedWebAvailable() && SessionStore.getServer().isFeatureAvailable(SupportedFeature.LAUNCH_PREVENTIVE_CARE_FOR_HEALTH_MAINT);
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        // Null when the component API, patient context or context is missing.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IPreventiveCareComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.PreventiveCare, IPreventiveCareComponentAPI.class);
            if (componentAPI != null && patientContext != null && context != null) {
                return ComponentActivity.makeIntent(context, componentAPI.getPreventiveCareFragment(patientContext, context));
            }
            return null;
        }
    },
    /**
     * Enrollment page opened through CustomWebModeJumpActivity, with modifyIntent supplying the
     * title and mode.
     */
    PREGNANCY_HUB_ENROLL {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return CustomWebModeJumpActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.PREGNANCY_HUB_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        // An empty set makes the base isSecurityEnabled return true for everyone, so only
        // isServerSupported limits this feature.
        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public String getActivityDescriptor() {
            return "WP_PREGNANCY_HUB_ENROLL";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            // Needs mobile-optimized web and the server's HOME_PAGE flag.
            return LoginTokenManager.isMobileOptimizedWebAvailable() && SessionStore.getServer().isFeatureAvailable(SupportedFeature.HOME_PAGE);
        }

        // Passes the localized title and the "pregnancyhubenroll" mode to
        // CustomWebModeJumpActivity.putExtras.
        @Override
        public void modifyIntent(Intent intent, Context context) {
            CustomWebModeJumpActivity.putExtras(intent, context.getString(R.string.wp_pregnancy_hub_title), "pregnancyhubenroll");
        }
    },
    /**
     * Health summary picks between a native activity and the generic web jump according to which
     * security keys the session holds. hasWebOnlySecurityPoints drives that choice in
     * getActivityClass, isSecurityEnabled and isComponentFeature alike.
     */
    HEALTH_SUMMARY {
        private String _name;

        // Web-only access launches through GENERIC_MO_JUMP's activity class; otherwise
        // HealthSummaryActivity.
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return hasWebOnlySecurityPoints() ? GENERIC_MO_JUMP.getActivityClass() : HealthSummaryActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.HEALTH_SUMMARY_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context,R.drawable.branding_springboard_healthsummary);
        }

        // With home page support the set also holds medication review and health reminders, so a
        // person with only those keys still passes the base check.
        @Override
        public Set<String> getSecurityPointStrings() {
            if (isHomepageEnabled()) {
                return securityPointsOf("ALLERGIES", "IMMUNIZATIONS", "HEALTHISSUES", "MEDSREVIEW", "HEALTHREMINDERS");
            } else {
                return securityPointsOf("ALLERGIES", "IMMUNIZATIONS", "HEALTHISSUES");
            }
        }

        // Web-only access also needs HEALTHSNAPSHOT on top of the base check. Example: a person
        // holding MEDSREVIEW but none of the three clinical keys passes only with HEALTHSNAPSHOT.
        @Override
        public boolean isSecurityEnabled(IWPPerson selectedPerson) {
            if (hasWebOnlySecurityPoints()) {
                return super.isSecurityEnabled(selectedPerson) && SessionStore.hasAccessKeyForPerson("HEALTHSNAPSHOT", selectedPerson);
            }
            return super.isSecurityEnabled(selectedPerson);
        }

        @Override
        public String customizeFeatureString() {
            return "healthsummary";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
            if (features.contains(HEALTH_SUMMARY)) {
                springboardItems.add(new SpringboardFeatureItem(listSectionName, HEALTH_SUMMARY, badgeCounts));
            }
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        // True exactly when access is web-only, which sends the launch through getComponentIntent
        // below.
        @Override
        public boolean isComponentFeature() {
            return hasWebOnlySecurityPoints();
        }

        // Reuses GENERIC_MO_JUMP's web view intent and adds a KEY_GENERIC_LINK extra that points
        // it at the health summary page.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            Intent result = GENERIC_MO_JUMP.getComponentIntent(context, patientContext);
            ComponentActivity.addExtra(result, "KEY_GENERIC_LINK", "epichttp://HealthSummary");
            return result;
        }

        // True only when the session has none of the allergy, immunization or health issue keys
        // but at least one of medication review or health reminders. Example: {MEDSREVIEW} gives
        // true; {ALLERGIES, MEDSREVIEW} gives false; {} gives false.
        private boolean hasWebOnlySecurityPoints() {
            return (!SessionStore.hasAnyAccess(securityPointsOf("ALLERGIES", "IMMUNIZATIONS", "HEALTHISSUES"))
                    && SessionStore.hasAnyAccess(securityPointsOf("MEDSREVIEW", "HEALTHREMINDERS")));
        }

        // Reads HOME_PAGE support from the organization of a user context built fresh from
        // SessionStore's server and user.
        private boolean isHomepageEnabled() {
            UserContext userContext= ContextProvider.getInstance().createUserContext(SessionStore.getServer(), SessionStore.getUser());
            return userContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE);
        }
    },
    /**
     * Billing accounts entry. The billing component decides access, and the related billing
     * constants open the same web fragment with different query arguments.
     */
    BILLING_ACCOUNTS_LIST {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.BILLING_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NEW_BILLING_STATEMENT };
        }

        // Loads the icon through context.getDrawable directly, with the lint warning suppressed.
        @Override
        @SuppressLint("UseCompatLoadingForDrawables")
        public Drawable getDefaultIcon(Context context) {
            return context.getDrawable(R.drawable.branding_springboard_billing);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // Any of the three account inquiry keys; isSecurityEnabled below does not read these,
            // but other callers of getSecurityPointStrings do receive them.
            return securityPointsOf("ACCOUNTINQUIRY", "HBACCOUNTINQUIRY", "SBOACCOUNTINQUIRY");
        }

        @Override
        public String customizeFeatureString() {
            return "billing";
        }

        // Replaces the base check. A person who is not a patient is passed on as a null patient to
        // the context builder rather than rejected. Without a billing component API the result is
        // false; otherwise it is true only for ACCESS_ALLOWED.
        @Override
        public boolean isFeatureEnabled(IWPPerson selectedPerson) {
            boolean result = false;
            IWPPatient selectedPatient = (selectedPerson instanceof IWPPatient) ? (IWPPatient) selectedPerson : null;
            IBillingComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI.class);
            PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), selectedPatient);
            if (componentAPI == null) {
                return false;
            }
            result = componentAPI.checkBillingAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
            return result;
        }

        // Always true, because isFeatureEnabled above leaves access to the billing component
        // instead of the security keys.
        @Override
        public boolean isSecurityEnabled(IWPPerson selectedPerson) {
            return true;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
            if (features.contains(BILLING_ACCOUNTS_LIST)) {
                springboardItems.add(new SpringboardFeatureItem(listSectionName, BILLING_ACCOUNTS_LIST, badgeCounts));
            }
        }

        // Any one of the five billing alerts gives the count-less badge -1; without them the badge
        // is 0, so this item never shows a numeric count.
        @Override
        public int makeBadgeNum(Map<String,Integer> set) {
            int badgeNum = 0;
            if (set.containsKey(AlertType.BILLING_BALANCE_DUE.getTypeString())) {
                return -1;
            }
            if (set.containsKey(AlertType.BILLING_AUTOPAY_ERROR.getTypeString())) {
                return -1;
            }
            if (set.containsKey(AlertType.NEW_BILLING_STATEMENT.getTypeString())) {
                return -1;
            }
            if (set.containsKey(AlertType.NEW_BILLING_LETTER.getTypeString())) {
                return -1;
            }
            if (set.containsKey(AlertType.NEW_FINANCIAL_ASSISTANCE_LETTER.getTypeString())) {
                return -1;
            }
            return badgeNum;
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        // Creates the billing web fragment from the context alone; the patient context is not
        // used.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IBillingComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI.class);
            if (componentAPI != null && context != null) {
                return ComponentActivity.makeIntent(context, componentAPI.createBillingWebFragment(context));
            }
            return null;
        }
    },
    /**
     * Billing payments page: the same billing web fragment as BILLING_ACCOUNTS_LIST, steered by
     * the query arguments modifyIntent adds. It has no springboard item.
     */
    BILLING_PAYMENTS {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.BILLING_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NEW_BILLING_STATEMENT };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("ACCOUNTINQUIRY", "HBACCOUNTINQUIRY", "SBOACCOUNTINQUIRY");
        }

        @Override
        public String customizeFeatureString() {
            return "billing_payments";
        }

        // Same component-based check as BILLING_ACCOUNTS_LIST, with the API checked before the
        // patient context is built.
        @Override
        public boolean isFeatureEnabled(IWPPerson selectedPerson) {
            boolean result = false;
            IWPPatient selectedPatient = (selectedPerson instanceof IWPPatient) ? (IWPPatient) selectedPerson : null;
            IBillingComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI.class);
            if (componentAPI == null) {
                return false;
            }
            PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), selectedPatient);
            result = componentAPI.checkBillingAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
            return result;
        }

        @Override
        public boolean isSecurityEnabled(IWPPerson selectedPerson) {
            return true;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IBillingComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI.class);
            if (componentAPI != null && context != null) {
                return ComponentActivity.makeIntent(context, componentAPI.createBillingWebFragment(context));
            }
            return null;
        }

        // BillingUtils adds the query arguments that select the "billingpayments" page.
        @Override
        public void modifyIntent(Intent intent, Context context) {
            BillingUtils.addBillingQueryArgs(context, "billingpayments", intent);
        }
    },
    /**
     * Auto-pay signup page opened through the shared billing web fragment.
     */
    BILLING_AUTO_PAY_SIGNUP {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.BILLING_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NEW_BILLING_STATEMENT };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("ACCOUNTINQUIRY", "HBACCOUNTINQUIRY", "SBOACCOUNTINQUIRY");
        }

        @Override
        public String customizeFeatureString() {
            return "billing_auto_pay";
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson selectedPerson) {
            boolean result = false;
            IWPPatient selectedPatient = (selectedPerson instanceof IWPPatient) ? (IWPPatient) selectedPerson : null;
            IBillingComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI.class);
            if (componentAPI == null) {
                return false;
            }
            PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), selectedPatient);
            result = componentAPI.checkBillingAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
            return result;
        }

        @Override
        public boolean isSecurityEnabled(IWPPerson selectedPerson) {
            return true;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IBillingComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI.class);
            if (componentAPI != null && context != null) {
                return ComponentActivity.makeIntent(context, componentAPI.createBillingWebFragment(context));
            }
            return null;
        }

        // Query arguments that select the "billingautopay" page.
        @Override
        public void modifyIntent(Intent intent, Context context) {
            BillingUtils.addBillingQueryArgs(context, "billingautopay", intent);
        }
    },
    /**
     * Billing details page opened through the shared billing web fragment.
     */
    BILLING_DETAILS {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.BILLING_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NEW_BILLING_STATEMENT };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("ACCOUNTINQUIRY", "HBACCOUNTINQUIRY", "SBOACCOUNTINQUIRY");
        }

        @Override
        public String customizeFeatureString() {
            return "billing_details";
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson selectedPerson) {
            boolean result = false;
            IWPPatient selectedPatient = (selectedPerson instanceof IWPPatient) ? (IWPPatient) selectedPerson : null;
            IBillingComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI.class);
            if (componentAPI == null) {
                return false;
            }
            PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), selectedPatient);
            result = componentAPI.checkBillingAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
            return result;
        }

        @Override
        public boolean isSecurityEnabled(IWPPerson selectedPerson) {
            return true;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IBillingComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI.class);
            if (componentAPI != null && context != null) {
                return ComponentActivity.makeIntent(context, componentAPI.createBillingWebFragment(context));
            }
            return null;
        }

        // Query arguments that select the "billingdetails" page.
        @Override
        public void modifyIntent(Intent intent, Context context) {
            BillingUtils.addBillingQueryArgs(context, "billingdetails", intent);
        }
    },
    /**
     * Carries no title, icon, alerts or security points, and names AppCompatActivity itself as its
     * activity class. setName ignores its argument, so getName always returns null.
     */
    EXTERNAL_PAYMENT_WINDOW {
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return AppCompatActivity.class;
        }

        @Override
        public String getName(Context context) {
            return null;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public String customizeFeatureString() {
            // Not directly added to springboard, so return empty string.
            return "";
        }

        @Override
        public void setName(String name) {
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }
    },
    /**
     * Estimates list, gated by the billing component's estimates access rather than billing
     * access.
     */
    PATIENT_ESTIMATES {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.PATIENT_ESTIMATES);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NEW_ESTIMATES };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_estimates);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("PATIENTESTIMATES");
        }

        @Override
        public String customizeFeatureString() {
            return "estimates";
        }

        // Same pattern as the billing constants, but the component is asked checkEstimatesAccess.
        @Override
        public boolean isFeatureEnabled(IWPPerson selectedPerson) {
            boolean result = false;
            IWPPatient selectedPatient = (selectedPerson instanceof IWPPatient) ? (IWPPatient) selectedPerson : null;
            IBillingComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI.class);
            if (componentAPI == null) {
                return false;
            }
            PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), selectedPatient);
            result = componentAPI.checkEstimatesAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
            return result;
        }

        // Always true; access is left to isFeatureEnabled.
        @Override
        public boolean isSecurityEnabled(IWPPerson selectedPerson) {
            return true;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
            if (features.contains(PATIENT_ESTIMATES)) {
                springboardItems.add(new SpringboardFeatureItem(listSectionName, PATIENT_ESTIMATES, badgeCounts));
            }
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        // Opens the estimates fragment from the billing component; the patient context is not
        // used.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IBillingComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI.class);
            if (componentAPI != null && context != null) {
                return ComponentActivity.makeIntent(context, componentAPI.getEstimatesFragment(context));
            }
            return null;
        }

        // Uses addPaymentQueryArgs, not addBillingQueryArgs, for the "patientestimates" page.
        @Override
        public void modifyIntent(Intent intent, Context context) {
            BillingUtils.addPaymentQueryArgs(context, "patientestimates", intent);
        }
    },
    /**
     * Single estimate details page, sharing the estimates fragment with PATIENT_ESTIMATES.
     */
    PATIENT_ESTIMATE_DETAILS {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.PATIENT_ESTIMATES);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NEW_ESTIMATES };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("PATIENTESTIMATES");
        }

        @Override
        public String customizeFeatureString() {
            return "estimate_details";
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson selectedPerson) {
            boolean result = false;
            IWPPatient selectedPatient = (selectedPerson instanceof IWPPatient) ? (IWPPatient) selectedPerson : null;
            IBillingComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI.class);
            if (componentAPI == null) {
                return false;
            }
            PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), selectedPatient);
            result = componentAPI.checkEstimatesAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
            return result;
        }

        @Override
        public boolean isSecurityEnabled(IWPPerson selectedPerson) {
            return true;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IBillingComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Billing, IBillingComponentAPI.class);
            if (componentAPI != null && context != null) {
                return ComponentActivity.makeIntent(context, componentAPI.getEstimatesFragment(context));
            }
            return null;
        }

        // Query arguments that select the "estimatedetails" page.
        @Override
        public void modifyIntent(Intent intent, Context context) {
            BillingUtils.addPaymentQueryArgs(context, "estimatedetails", intent);
        }
    },
    /**
     * Letters launch WebLettersActivity by class, with the badge from NEW_LETTER counts.
     */
    LETTERS {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return WebLettersActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.LETTERS_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NEW_LETTER };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_letters);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("LETTERS");
        }

        @Override
        public String customizeFeatureString() {
            return "letters";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
            if (features.contains(LETTERS)) {
                springboardItems.add(new SpringboardFeatureItem(listSectionName, LETTERS, badgeCounts));
            }
        }

        // Needs mobile-optimized web and the 2018 MO_LETTERS feature.
        @Override
        public boolean isServerSupported() {
            return LoginTokenManager.isMobileOptimizedWebAvailable() && SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.MO_LETTERS);
        }
    },
    /**
     * Opens one questionnaire from a deep link. When the link carries a NowEncounterCSN it also
     * sends a Now request whose callback can retitle the screen.
     */
    ASK_QUESTIONNAIRE {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.QUESTIONNAIRES);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_questionnaires);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("GENERALQUESTIONNAIRE");
        }

        // Empty key, so this constant is left out of getAllCustomFeatureMap.
        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return LoginTokenManager.isMobileOptimizedWebAvailable();
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        // Replaces the base check: only a patient whose questionnaire access is allowed passes.
        @Override
        public boolean isFeatureEnabled(IWPPerson selectedPerson) {
            boolean result = false;
            if (selectedPerson instanceof IWPPatient) {
                IWPPatient selectedPatient = (IWPPatient) selectedPerson;
                IQuestionnairesComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), selectedPatient);
                result = (componentAPI != null && patientContext != null && componentAPI.getQuestionnairesAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED);
            }
            return result;
        }

        // Needs a deep link; without one, or without the API, patient context or context, the
        // result is null.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext, String deepLinkUrl) {
            IQuestionnairesComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
            if (componentAPI != null && patientContext != null && context != null && deepLinkUrl != null) {
                Fragment questionnairesFragment = componentAPI.getQuestionnaireFragment(patientContext, context, deepLinkUrl);
                // The Now request is sent only when nowEncounterCsnOf finds a non-empty value. Its
                // callback and the returned intent share the same fragment instance.
                if (!StringUtils.isNullOrEmpty(nowEncounterCsnOf(deepLinkUrl))) {
                    IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
                    if (myChartNowComponentAPI != null) {
                        myChartNowComponentAPI.sendNowRequest(context, patientContext, "WB_QUESTIONNAIRES", title -> {
                            // only overwrite the title if one is given
                            if (!StringUtils.isNullOrEmpty(title) && questionnairesFragment != null) {
                                ((MyChartWebViewFragment) questionnairesFragment).setTitleAndShow(title);
                            }
                        });
                    }
                }
                return ComponentActivity.makeIntent(context, questionnairesFragment);
            }
            return null;
        }
    },
    /**
     * Questionnaires list, which opens an encounter's questionnaires instead when the link carries
     * a NowEncounterCSN.
     */
    QUESTIONNAIRES {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.QUESTIONNAIRES);
        }

        // Badge from the questionnaire reminder count through the base makeBadgeNum.
        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[] {AlertType.QUESTIONNAIRE_REMINDER};
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_questionnaires);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("HISTORYQUESTIONNAIRE", "GENERALQUESTIONNAIRE");
        }

        @Override
        public String customizeFeatureString() {
            return "questionnaires";
        }

        @Override
        public String getActivityDescriptor() {
            return "WB_QUESTIONNAIRES";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
            if (features.contains(QUESTIONNAIRES)) {
                springboardItems.add(new SpringboardFeatureItem(listSectionName, QUESTIONNAIRES, badgeCounts));
            }
        }

        @Override
        public boolean isServerSupported() {
            return LoginTokenManager.isMobileOptimizedWebAvailable();
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson selectedPerson) {
            boolean result = false;
            if (selectedPerson instanceof IWPPatient) {
                IWPPatient selectedPatient = (IWPPatient) selectedPerson;
                IQuestionnairesComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), selectedPatient);
                result = (componentAPI != null && patientContext != null && componentAPI.getQuestionnairesAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED);
            }
            return result;
        }

        // A link with NowEncounterCSN first tries that encounter's questionnaires; a missing
        // encounter context or fragment falls through to the patient's full list at the end. A
        // link without the parameter, or no link at all, always gets the full list.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext, String deepLinkUrl) {
            final String theEncounterCsn = deepLinkUrl != null ? nowEncounterCsnOf(deepLinkUrl) : null;
            IQuestionnairesComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
            if (componentAPI != null && patientContext != null && context != null) {
                if (!StringUtils.isNullOrEmpty(theEncounterCsn)) {
                    final EncounterContext encounter = encounterContextOf(patientContext, theEncounterCsn);
                    if (encounter != null) {
                        Fragment questionnaireFragment = componentAPI.getEncounterQuestionnairesFragment(encounter, context, "");
                        if (questionnaireFragment != null) {
                            return ComponentActivity.makeIntent(context, questionnaireFragment);
                        }
                    }
                }
            } else {
                return null;
            }
            return ComponentActivity.makeIntent(context, componentAPI.getQuestionnairesFragment(patientContext, context));
        }
    },
    /**
     * General questionnaire opened by link; modifyIntent rebuilds its web view arguments from the
     * link's parameters.
     */
    LEGACY_GENERAL_QUESTIONNAIRE {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.QUESTIONNAIRES);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_questionnaires);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("GENERALQUESTIONNAIRE");
        }

        @Override
        public String customizeFeatureString() {
            // Not directly added to springboard, so return empty string.
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return LoginTokenManager.isMobileOptimizedWebAvailable();
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        // Uses getQuestionnairesListAccess for the check.
        @Override
        public boolean isFeatureEnabled(IWPPerson selectedPerson) {
            boolean result = false;
            if (selectedPerson instanceof IWPPatient) {
                IWPPatient selectedPatient = (IWPPatient) selectedPerson;
                IQuestionnairesComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), selectedPatient);
                result = (componentAPI != null && patientContext != null && componentAPI.getQuestionnairesListAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED);
            }
            return result;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IQuestionnairesComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
            if (componentAPI != null && patientContext != null && context != null) {
                return ComponentActivity.makeIntent(context, componentAPI.getQuestionnairesFragment(patientContext, context));
            }
            return null;
        }

        // Needs query parameters, the component API and an existing fragment bundle. Old web args
        // are always removed and new ones are added only when parameters exist. The answer manager
        // class and its extras are then stored, and the close button style is set only if no style
        // was present.
        @Override
        public void modifyIntent(Intent intent, Context context) {
            if (intent.getParcelableArrayListExtra("queryparameters") == null) return;

            PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentPatientAccess());
            IQuestionnairesComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
            if (api != null && patientContext != null) {
                // Reads the same extra as a list of the component library's Parameter type rather
                // than the app's own Parameter.
                ArrayList<com.brivitra.patientengagement.core.mychartweb.Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
                Bundle existingBundle = intent.getBundleExtra("fragmentArguments");
                if (existingBundle != null) {
                    existingBundle.remove("MyChartWebViewFragment.KEY_WEBVIEW_ARGS"); // replace the old web args with ones built from the query parameters
                    if (parameters != null) {
                        MyChartWebArgs webArgs = api.buildQuestionnaireWebArgs(patientContext, parameters);
                        existingBundle.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", webArgs);
                    }
                    // The manager is created only to obtain its extras; the bundle stores its
                    // class, not the instance.
                    MyChartWebViewFragmentManager questionnairesAnswerWebViewFragmentManager = new QuestionnairesAnswerWebViewFragmentManager();
                    existingBundle.putSerializable("MyChartWebViewFragment.KEY_MANAGER_CLASS", QuestionnairesAnswerWebViewFragmentManager.class);
                    existingBundle.putBundle("MyChartWebViewFragment.KEY_MANAGER_ARGS", questionnairesAnswerWebViewFragmentManager.getExtras());

                    // -1 is the default for a missing key, so an existing style is kept and only
                    // an absent one becomes CLOSE.
                    int navButton = existingBundle.getInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", -1);
                    if (navButton == -1) {
                        existingBundle.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.getValue());
                    }
                    intent.removeExtra("fragmentArguments");
                    intent.putExtra("fragmentArguments", existingBundle);
                }
            }
        }
    },
    /**
     * History questionnaire; same intent rewriting as LEGACY_GENERAL_QUESTIONNAIRE but gated by
     * getQuestionnaireAccess.
     */
    HISTORY_QUESTIONNAIRE {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.QUESTIONNAIRES);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_questionnaires);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("HISTORYQUESTIONNAIRE");
        }

        @Override
        public String customizeFeatureString() {
            // Not directly added to springboard, so return empty string.
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return LoginTokenManager.isMobileOptimizedWebAvailable();
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson selectedPerson) {
            boolean result = false;
            if (selectedPerson instanceof IWPPatient) {
                IWPPatient selectedPatient = (IWPPatient) selectedPerson;
                IQuestionnairesComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), selectedPatient);
                result = (componentAPI != null && patientContext != null && componentAPI.getQuestionnaireAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED);
            }
            return result;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IQuestionnairesComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
            if (componentAPI != null && patientContext != null && context != null) {
                return ComponentActivity.makeIntent(context, componentAPI.getQuestionnairesFragment(patientContext, context));
            }
            return null;
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            if (intent.getParcelableArrayListExtra("queryparameters") == null) return;

            PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentPatientAccess());
            IQuestionnairesComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
            if (api != null && patientContext != null) {
                ArrayList<com.brivitra.patientengagement.core.mychartweb.Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
                Bundle existingBundle = intent.getBundleExtra("fragmentArguments");
                if (existingBundle != null) {
                    existingBundle.remove("MyChartWebViewFragment.KEY_WEBVIEW_ARGS"); // replace the old web args with ones built from the query parameters
                    if (parameters != null) {
                        // Calls buildQuestionnaireArgs where the general questionnaire calls
                        // buildQuestionnaireWebArgs.
                        MyChartWebArgs webArgs = api.buildQuestionnaireArgs(patientContext, parameters);
                        existingBundle.putParcelable("MyChartWebViewFragment.KEY_WEBVIEW_ARGS", webArgs);
                    }
                    MyChartWebViewFragmentManager questionnairesAnswerWebViewFragmentManager = new QuestionnairesAnswerWebViewFragmentManager();
                    existingBundle.putSerializable("MyChartWebViewFragment.KEY_MANAGER_CLASS", QuestionnairesAnswerWebViewFragmentManager.class);
                    existingBundle.putBundle("MyChartWebViewFragment.KEY_MANAGER_ARGS", questionnairesAnswerWebViewFragmentManager.getExtras());

                    int navButton = existingBundle.getInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", -1);
                    if (navButton == -1) {
                        existingBundle.putInt("MyChartWebViewFragment.KEY_BUTTON_STYLE", MyChartWebViewFragment.ButtonStyle.CLOSE.getValue());
                    }
                    intent.removeExtra("fragmentArguments");
                    intent.putExtra("fragmentArguments", existingBundle);
                }
            }
        }
    },
    /**
     * Generic screening web view; the deep link passed in becomes the KEY_GENERIC_LINK the view
     * loads.
     */
    SCREENING {
        // Starts as an empty string and getName returns it with no fallback; after
        // resetAllFeatures it is null.
        private String _name = "";

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public String customizeFeatureString() {
            // Not directly added to springboard, so return empty string.
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        // Null when no user context can be built. The patient context goes straight into the web
        // args, and the link is attached as KEY_GENERIC_LINK.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext, String deepLinkUrl) {
            UserContext userContext = ContextProvider.getInstance().createUserContext(SessionStore.getServer(), SessionStore.getUser());
            if (userContext != null) {
                MyChartWebArgs myChartWebArgs = new MyChartWebArgs(userContext, patientContext, "handleepichttp", null);
                MyChartWebViewFragment webViewFragment = MyChartWebViewFragment.newWebInstance(myChartWebArgs, new HealthSummaryWebFragmentManager(), null, MyChartWebViewFragment.ButtonStyle.CLOSE);
                return ComponentActivity.addExtra(ComponentActivity.makeIntent(context, webViewFragment), "KEY_GENERIC_LINK", deepLinkUrl);
            }
            return null;
        }
    },
    /**
     * Track My Health launches TrackMyHealthActivity by class and is gated by PTENTDFLSH.
     */
    TRACK_MY_HEALTH {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return TrackMyHealthActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.TRACK_MY_HEALTH_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context,R.drawable.branding_springboard_trackmyhealth);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("PTENTDFLSH");
        }

        @Override
        public String customizeFeatureString() {
            return "trackmyhealth";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
            if (features.contains(TRACK_MY_HEALTH)) {
                springboardItems.add(new SpringboardFeatureItem(listSectionName, TRACK_MY_HEALTH, badgeCounts));
            }        }

        // Needs the 2014 PatientEnteredFlowsheets feature.
        @Override
        public boolean isServerSupported() {
            return SessionStore.hasFeature2014(AuthenticateResponse.Available2014Features.PatientEnteredFlowsheets);
        }
    },
    /**
     * Flowsheet entry screen with the same key and server check as TRACK_MY_HEALTH, but no
     * springboard item and no custom key.
     */
    ADD_FLOWSHEET_READINGS {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return AddFlowsheetReadingsActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.ADD_FLOWSHEET_READINGS_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_trackmyhealth);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("PTENTDFLSH");
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return SessionStore.hasFeature2014(AuthenticateResponse.Available2014Features.PatientEnteredFlowsheets);
        }
    },
    /**
     * Share Everywhere runs as a component whose access decides isFeatureEnabled;
     * isSecurityEnabled always returns true.
     */
    SHARE_EVERYWHERE {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.SHARE_EVERYWHERE_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_shareeverywhere);
        }

        @Override
        public String customizeFeatureString() {
            return "shareeverywhere";
        }

        // Listed for callers that read the points, but isSecurityEnabled below ignores them.
        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("DENYSHAREEVERYWHERE");
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
            if (features.contains(SHARE_EVERYWHERE)) {
                springboardItems.add(new SpringboardFeatureItem(listSectionName, SHARE_EVERYWHERE, badgeCounts));
            }
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        // Looks the API up twice: once for the null check and again to build the fragment.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            if (ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ShareEverywhere, IShareEverywhereComponentAPI.class) != null) {
                return ComponentActivity.makeIntent(context, ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ShareEverywhere, IShareEverywhereComponentAPI.class).getShareEverywhereFragment(patientContext));
            }
            return null;
        }

        // Replaces the base check: only a patient whose share access is allowed passes.
        @Override
        public boolean isFeatureEnabled(IWPPerson selectedUser) {
            boolean result = false;
            if (selectedUser instanceof IWPPatient) {
                IWPPatient patient = (IWPPatient) selectedUser;
                IShareEverywhereComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ShareEverywhere, IShareEverywhereComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), patient);
                result = api != null && api.getShareEverywhereAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
            }
            return result;
        }

        @Override
        public boolean isSecurityEnabled(IWPPerson selectedUser) {
            return true;
        }
    },
    /**
     * Insurance card screen launched by class.
     */
    INSURANCE_LEGACY {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return InsuranceActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.INSURANCE_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context,R.drawable.branding_springboard_insurance);
        }

        // Home page servers check the HTML card key, others the older card key.
        @Override
        public Set<String> getSecurityPointStrings() {
            if (SessionStore.getServer().isFeatureAvailable(SupportedFeature.HOME_PAGE)) {
                return securityPointsOf("HTMLINSURANCEIDCARD");
            } else {
                return securityPointsOf("INSURANCEIDCARD");
            }
        }

        @Override
        public String customizeFeatureString() {
            return "insurance";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
            if (features.contains(INSURANCE_LEGACY)) {
                springboardItems.add(new SpringboardFeatureItem(listSectionName, INSURANCE_LEGACY, badgeCounts));
            }        }

        // Needs the 2014 Insurance feature.
        @Override
        public boolean isServerSupported() {
            return SessionStore.hasFeature2014(AuthenticateResponse.Available2014Features.Insurance);
        }
    },
    /**
     * On-demand video visit scheduling through WebSchedulingActivity.
     */
    QUICKSCHEDULE {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return WebSchedulingActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.QUICK_SCHEDULE_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_quickschedule);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("MAKEAPPT", "TELEMEDICINESCHEDULING", "ONDEMANDVIDEOVISITS", "QUICKSCHEDULE");
        }

        // Needs both MAKEAPPT and TELEMEDICINESCHEDULING, either ONDEMANDVIDEOVISITS or
        // QUICKSCHEDULE, and no DENYJOININGVIDEOVISITS. Example: {MAKEAPPT,
        // TELEMEDICINESCHEDULING, QUICKSCHEDULE} passes; adding DENYJOININGVIDEOVISITS makes it
        // fail.
        @Override
        public boolean isSecurityEnabled(IWPPerson selectedPerson) {
            final boolean hasScheduling = (
                    SessionStore.hasAccessKeyForPerson("MAKEAPPT", selectedPerson)
                            && SessionStore.hasAccessKeyForPerson("TELEMEDICINESCHEDULING", selectedPerson));
            boolean hasFinding = SessionStore.hasAccessKeyForPerson("ONDEMANDVIDEOVISITS", selectedPerson);
            boolean isEnabled = SessionStore.hasAccessKeyForPerson("QUICKSCHEDULE", selectedPerson);
            final boolean denyJoining = SessionStore.hasAccessKeyForPerson("DENYJOININGVIDEOVISITS", selectedPerson);
            return hasScheduling && (hasFinding || isEnabled) && !denyJoining;
        }

        @Override
        public String customizeFeatureString() {
            return "quickschedule";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
            if (features.contains(QUICKSCHEDULE)) {
                springboardItems.add(new SpringboardFeatureItem(listSectionName, QUICKSCHEDULE, badgeCounts));
            }
        }

        @Override
        public boolean isServerSupported() {
            return LoginTokenManager.isMobileOptimizedWebAvailable();
        }

        // Sets the mode extra to OnDemandTelehealth and builds a fresh "extraParameters" list, so
        // any list already stored under that key is replaced.
        @Override
        public void modifyIntent(Intent intent, Context context) {
            intent.putExtra("epic.mychart.android.library.appointments.WebSchedulingActivity#extramode", WebSchedulingActivity.WebSchedulingType.OnDemandTelehealth.getValue());

            // Pass the requested OnDemandTelehealth WebSchedulingType along as a parameter as well.
            ArrayList<Parameter> parameters = new ArrayList<>();
            parameters.add(new Parameter("workflow", "OnDemandTelehealth"));

            // The cross-organization flag is read from TelemedicineUtil at launch time and sent as
            // "true" or "false".
            final boolean crossOrgEnabled = TelemedicineUtil.isTelehealthEnabled();
            parameters.add(new Parameter("isXorgFeatureAvailable", Boolean.toString(crossOrgEnabled)));

            intent.putParcelableArrayListExtra("extraParameters", parameters);
        }
    },
    /**
     * E-visits launch EVisitWebViewActivity by class.
     */
    EVISIT {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return EVisitWebViewActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.EVISIT_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_evisits);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("EVISIT");
        }

        @Override
        public String customizeFeatureString() {
            return "evisit";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
            if (features.contains(EVISIT)) {
                springboardItems.add(new SpringboardFeatureItem(listSectionName, EVISIT, badgeCounts));
            }
        }

        @Override
        public boolean isServerSupported(){
            // Needs mobile-optimized web and the 2017 EVISIT feature.
            return LoginTokenManager.isMobileOptimizedWebAvailable() && SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.EVISIT);
        }
    },
    /**
     * Check-in page launched by class, with no icon and no springboard item.
     */
    ECHECKIN {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return WebCheckInOnlineActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.ECHECKIN);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("ECHECKIN");
        }

        @Override
        public String customizeFeatureString() {
            return "echeckin";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported(){
            return LoginTokenManager.isMobileOptimizedWebAvailable();
        }
    },
    /**
     * Question composer entry on MessagesActivity that switches to the messaging component while
     * access allows.
     */
    ASK_QUESTION {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return MessagesActivity.class;
        }

        // Without a setName override the name is an empty string, not a custom string.
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return "";
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_messages);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("MEDICALADVICE", "CUSTOMERSERVICE");
        }

        @Override
        public String customizeFeatureString() {
            // Not directly added to springboard, so return empty string.
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported(){
            return true;
        }

        @Override
        public boolean isComponentFeature() {
            IMessagingComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            return componentAPI != null && componentAPI.getMessagingAccess(ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentPatientAccess())) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        // Checks messaging access again with the patient context passed in, which can differ from
        // the current patient access used by isComponentFeature.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IMessagingComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            if (api != null && api.getMessagingAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
                return ComponentActivity.makeIntent(context, api.getMessagesFragment(patientContext, context));
            }
            return null;
        }

        // Adds the ask-question extra through MessagesActivity.
        @Override
        public void modifyIntent(Intent intent, Context context) {
            MessagesActivity.putAskQuestionExtra(intent);
        }
    },
    /**
     * Legacy medical advice composer launched through ComposeActivity.
     */
    LEGACY_GET_MEDICAL_ADVICE {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComposeActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.MED_ADVICE_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_messages);
        }

        // No points, so the base isSecurityEnabled passes for everyone.
        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf();
        }

        // Overrides only the no-argument form: true when the messaging component allows access for
        // the current patient or the current person holds MEDICALADVICE. The per-person
        // isFeatureEnabled keeps the base behaviour.
        @Override
        public boolean isFeatureEnabled() {
            IMessagingComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            boolean componentFeatureEnabled = (api != null) && (api.getMessagingAccess(ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentPatientAccess())) == ComponentAccessResult.ACCESS_ALLOWED);
            return componentFeatureEnabled || SessionStore.hasAccessKeyForPerson("MEDICALADVICE", SessionStore.getCurrentPerson());
        }

        @Override
        public String customizeFeatureString() {
            // Not directly added to springboard, so return empty string.
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported(){
            return true;
        }

        // The message type and refresh extras are set even when the link has no query parameters.
        @Override
        public void modifyIntent(Intent intent, Context context) {
            intent.putExtra("extras_messagetype", Message.MessageType.kMessageTypeMedicalAdvice.toString());
            intent.putExtra("extras_msgShouldRefreshWebview", true);

            if (intent.getParcelableArrayListExtra("queryparameters") == null) return;

            String remoteOrgId = "";
            String remoteOrgName = "";
            ArrayList<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
            if (parameters != null) {
                for (Parameter parameter : parameters) {
                    if ("h2g_org_id".equals(parameter.getName())) {
                        // Organization ids get spaces turned back into '+', while the display name
                        // has '+' turned into spaces; a missing id leaves no organization extra.
                        remoteOrgId = parameter.getValue().replace(" ", "+");
                    } else if ("remoteOrgName".equals(parameter.getName())) {
                        remoteOrgName = parameter.getValue().replace("+", " ");
                    }
                }
            }

            if (!StringUtil.isNullOrEmpty(remoteOrgId)){
                intent.putExtra("extras_msgOrganization", new OrganizationInfo(remoteOrgId, remoteOrgName, true));
            }
        }
    },
    /**
     * Medical advice messaging. The component path opens the inbox or a prefilled bundle, and the
     * legacy path fills ComposeActivity extras.
     */
    GET_MEDICAL_ADVICE {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComposeActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.MED_ADVICE_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_messages);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("MEDICALADVICE");
        }

        @Override
        public String customizeFeatureString() {
            // Not directly added to springboard, so return empty string.
            return "";
        }

        @Override
        public boolean isComponentFeature() {
            IMessagingComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            return api != null && api.getMessagingAccess(ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentPatientAccess())) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported(){
            return true;
        }

        // Component launch opens the inbox fragment when messaging access is allowed for the given
        // patient context.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IMessagingComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            if (api != null && api.getMessagingAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
                return ComponentActivity.makeIntent(context, api.getInboxFragment(patientContext, context));
            }
            return null;
        }

        // Without query parameters only the message type is set.
        @Override
        public void modifyIntent(Intent intent, Context context) {
            if (intent.getParcelableArrayListExtra("queryparameters") == null) {
                intent.putExtra("extras_messagetype", Message.MessageType.kMessageTypeMedicalAdvice.toString());
                return;
            }
            boolean isComponentFeature = isComponentFeature();
            Provider provider = null;
            IMessagingComponentAPI api = null;
            // In component mode a missing API stops here, before any parameter is read.
            if (isComponentFeature) {
                api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
                if (api == null) {
                    return;
                }
            }
            PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentPatientAccess());

            String messageSubject = "";
            String fromActivity = "";
            String remoteOrgId = "";
            String ltkId = "";
            ArrayList<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
            if (parameters != null) {
                for (Parameter parameter : parameters) {
                    if ("provider".equals(parameter.getName())) {
                        try {
                            // The provider parameter is URL-decoded as UTF-8 and parsed with Gson.
                            // A decode or syntax failure leaves provider null, so the later
                            // branches get their turn.
                            final String encodedString = URLDecoder.decode(parameter.getValue(), "UTF-8");
                            final Gson gson = new Gson();
                            provider = gson.fromJson(encodedString, Provider.class);
                        } catch (JsonSyntaxException | UnsupportedEncodingException e) {
                            // do nothing
                        }
                    } else if ("subject".equals(parameter.getName())) {
                        messageSubject = parameter.getValue();
                    } else if ("fromActivity".equals(parameter.getName())) {
                        fromActivity = parameter.getValue();
                    } else if ("h2g_org_id".equals(parameter.getName())) {
                        remoteOrgId = parameter.getValue().replace(" ", "+");
                    } else if ("ltkId".equals(parameter.getName())) {
                        ltkId = parameter.getValue();
                    }
                }
            }

            // Precedence: a parsed provider wins, then an ltkId in component mode only, then a
            // subject or remote organization. Example: a link with both provider and subject uses
            // only the provider.
            if (provider != null) {

                if (isComponentFeature) {
                    Bundle existingBundle = intent.getBundleExtra("fragmentArguments");
                    if (existingBundle != null) {
                        final Bundle webManagerExtras = api.buildProviderBundle(patientContext, provider);
                        BaseFeatureType.mergeExistingWebManagerArgsIntoNewBundle(existingBundle, webManagerExtras);
                        intent.removeExtra("fragmentArguments");
                        intent.putExtra("fragmentArguments", webManagerExtras);
                    }
                } else {
                    ComposeActivity.putProviderExtras(intent, provider);
                }
            } else if (!StringUtils.isNullOrEmpty(ltkId) && (isComponentFeature)) {
                Bundle existingBundle = intent.getBundleExtra("fragmentArguments");
                if (existingBundle != null) {
                    Bundle newBundle = api.createMessageBundle(patientContext, ltkId);
                    BaseFeatureType.mergeExistingWebManagerArgsIntoNewBundle(existingBundle, newBundle);
                    intent.removeExtra("fragmentArguments");
                    intent.putExtra("fragmentArguments", newBundle);
                }
            } else if (!(StringUtils.isNullOrEmpty(messageSubject) && StringUtils.isNullOrEmpty(remoteOrgId))) {
                if (isComponentFeature) {
                    Bundle existingBundle = intent.getBundleExtra("fragmentArguments");
                    if (existingBundle != null) {
                        final Bundle webManagerExtras = api.buildRecipientBundle(patientContext, messageSubject, remoteOrgId);
                        BaseFeatureType.mergeExistingWebManagerArgsIntoNewBundle(existingBundle, webManagerExtras);
                        intent.removeExtra("fragmentArguments");
                        intent.putExtra("fragmentArguments", webManagerExtras);
                    }
                } else if (!StringUtils.isNullOrEmpty(fromActivity) && (fromActivity.equalsIgnoreCase(Integer.toString(4)) || fromActivity.equalsIgnoreCase(Integer.toString(2)))) {
                    ComposeActivity.putMedicalAdviceExtras(intent, messageSubject, Integer.parseInt(fromActivity));
                }
            }
        }
    },
    /**
     * Legacy customer service composer launched through ComposeActivity.
     */
    LEGACY_GET_CUSTOMER_SERVICE {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComposeActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.CUST_SVC_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_messages);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf();
        }

        // True when the messaging component allows access for the current patient or the current
        // person holds CUSTOMERSERVICE.
        @Override
        public boolean isFeatureEnabled() {
            IMessagingComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            boolean componentFeatureEnabled = (api != null) && (api.getMessagingAccess(ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentPatientAccess())) == ComponentAccessResult.ACCESS_ALLOWED);
            return componentFeatureEnabled || SessionStore.hasAccessKeyForPerson("CUSTOMERSERVICE", SessionStore.getCurrentPerson());
        }

        @Override
        public String customizeFeatureString() {
            // Not directly added to springboard, so return empty string.
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported(){
            // Needs the 2019 CUSTOMER_SERVICE_MESSAGES feature.
            return SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.CUSTOMER_SERVICE_MESSAGES);
        }

        // Same organization handling as LEGACY_GET_MEDICAL_ADVICE, with the customer service
        // message type.
        @Override
        public void modifyIntent(Intent intent, Context context) {
            intent.putExtra("extras_messagetype", Message.MessageType.kMessageTypeCustomerService.toString());
            intent.putExtra("extras_msgShouldRefreshWebview", true);
            if (intent.getParcelableArrayListExtra("queryparameters") == null) return;

            String remoteOrgId = "";
            String remoteOrgName = "";
            ArrayList<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
            if (parameters != null) {
                for (Parameter parameter : parameters) {
                    if ("h2g_org_id".equals(parameter.getName())) {
                        remoteOrgId = parameter.getValue().replace(" ", "+");
                    } else if ("remoteOrgName".equals(parameter.getName())) {
                        remoteOrgName = parameter.getValue().replace("+", " ");
                    }
                }
            }
            if (!StringUtil.isNullOrEmpty(remoteOrgId)){
                intent.putExtra("extras_msgOrganization", new OrganizationInfo(remoteOrgId, remoteOrgName, true));
            }
        }
    },
    /**
     * Customer service messaging. Component mode opens a new message fragment; legacy mode
     * forwards encrypted message info to ComposeActivity.
     */
    GET_CUSTOMER_SERVICE {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComposeActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.CUST_SVC_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_messages);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("CUSTOMERSERVICE");
        }

        @Override
        public String customizeFeatureString() {
            // Not directly added to springboard, so return empty string.
            return "";
        }

        @Override
        public boolean isComponentFeature() {
            IMessagingComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            return api != null && api.getMessagingAccess(ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentPatientAccess())) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported(){
            return SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.CUSTOMER_SERVICE_MESSAGES);
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IMessagingComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            if (api != null && api.getMessagingAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
                // Opens the new message fragment when messaging access is allowed for the given
                // patient context.
                return ComponentActivity.makeIntent(context, api.getNewMessageFragment(patientContext, context));
            }
            return null;
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            intent.putExtra("extras_messagetype", Message.MessageType.kMessageTypeCustomerService.toString());

            if (intent.getParcelableArrayListExtra("queryparameters") == null) return;

            // Component mode stops after setting the message type; only legacy mode reads
            // messageinfo.
            if (isComponentFeature()) {
                return;
            }
            String messageInfo = "";
            ArrayList<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
            if (parameters != null) {
                for (Parameter parameter : parameters) {
                    // The first messageinfo, matched without regard to case, is used, and its
                    // spaces are turned back into '+' before it is stored.
                    if ("messageinfo".equalsIgnoreCase(parameter.getName())) {
                        messageInfo = parameter.getValue();
                        break;
                    }
                }
            }
            if (!StringUtils.isNullOrEmpty(messageInfo)) {
                intent.putExtra("extras_encmsginfo", messageInfo.replace(' ', '+'));
            }
        }
    },
    /**
     * Billing customer service messages, gated by billing-specific message keys.
     */
    GET_BILLING_CUSTOMER_SERVICE {
        private String _name;
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComposeActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.CUST_SVC_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_messages);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // Empty, but isSecurityEnabled below is overridden, so this set does not decide
            // access.
            return new HashSet<>();
        }

        @Override
        public String customizeFeatureString() {
            // Not directly added to springboard, so return empty string.
            return "";
        }

        @Override
        public boolean isComponentFeature() {
            IMessagingComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            return api != null && api.getMessagingAccess(ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentPatientAccess())) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported(){
            return SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.CUSTOMER_SERVICE_MESSAGES);
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IMessagingComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            if (api != null && api.getMessagingAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED) {
                return ComponentActivity.makeIntent(context, api.getNewMessageFragment(patientContext, context));
            }
            return null;
        }

        // Newest server feature first: with MSG_TYPE_SPECIFIC_SUBTOPICS only MESSAGESBILLING is
        // needed; with the 2021 flag checked second both CUSTOMERSERVICE and MESSAGESBILLING are
        // needed; otherwise only CUSTOMERSERVICE.
        @Override
        public boolean isSecurityEnabled(IWPPerson person) {
            boolean result;
            if (SessionStore.hasFeature2022(AuthenticateResponse.Available2022Features.MSG_TYPE_SPECIFIC_SUBTOPICS)) {
                result = SessionStore.hasAccessKeyForPerson("MESSAGESBILLING", person);
            } else if (SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.APPLE_WATCH_SNOWFLAKE)) {
                result = SessionStore.hasAccessKeyForPerson("CUSTOMERSERVICE", person) && SessionStore.hasAccessKeyForPerson("MESSAGESBILLING", person);
            } else {
                result = SessionStore.hasAccessKeyForPerson("CUSTOMERSERVICE", person);
            }
            return result;
        }

        @Override
        public void modifyIntent(Intent intent, Context context) {
            intent.putExtra("extras_messagetype", Message.MessageType.kMessageTypeCustomerService.toString());

            if (intent.getParcelableArrayListExtra("queryparameters") == null) return;
            boolean isComponentFeature = isComponentFeature();
            PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentPatientAccess());
            String messageInfo = "";
            String accountId = "";
            String serviceAreaId = "";
            ArrayList<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
            if (parameters != null) {
                for (Parameter parameter : parameters) {
                    // account and context keep their encoded form through getEncodedValue, while
                    // messageinfo is decoded through getValue.
                    if ("account".equalsIgnoreCase(parameter.getName())) {
                        accountId = parameter.getEncodedValue();
                    } else if ("context".equalsIgnoreCase(parameter.getName())) {
                        serviceAreaId = parameter.getEncodedValue();
                    } else if ("messageinfo".equalsIgnoreCase(parameter.getName())) {
                        messageInfo = parameter.getValue();
                    }
                }
            }
            // Component mode needs both account and context; if either is missing the intent keeps
            // only its message type.
            if (isComponentFeature) {
                if (StringUtils.isNullOrEmpty(accountId) || StringUtils.isNullOrEmpty(serviceAreaId)) {
                    return;
                }
                IMessagingComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
                if (api == null) {
                    return;
                }
                Bundle existingBundle = intent.getBundleExtra("fragmentArguments");
                if (existingBundle != null) {
                    final Bundle webManagerExtras = api.buildThreadBundle(patientContext, accountId, serviceAreaId);
                    Bundle newBundle = BaseFeatureType.mergeExistingWebManagerArgsIntoNewBundle(existingBundle, webManagerExtras);
                    intent.removeExtra("fragmentArguments");
                    intent.putExtra("fragmentArguments", newBundle);
                }

            } else {
                // Legacy mode needs messageinfo, whose spaces become '+'.
                if (StringUtils.isNullOrEmpty(messageInfo)) {
                    return;
                }
                intent.putExtra("extras_encmsginfo", messageInfo.replace(' ', '+'));
            }
        }
    },
    /**
     * Premium billing launches WebPremiumBillingActivity by class.
     */
    PREMIUM_BILLING {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return WebPremiumBillingActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.PREMIUM_BILLING);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NEW_INSURANCE_INVOICE };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_premium_billing);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("PREMIUMBILLING");
        }

        @Override
        public String customizeFeatureString() {
            return "premiumbilling";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
            if (features.contains(PREMIUM_BILLING)) {
                springboardItems.add(new SpringboardFeatureItem(listSectionName, PREMIUM_BILLING, badgeCounts));
            }
        }

        @Override
        public boolean isServerSupported() {
            // Needs mobile-optimized web and the 2018 MO_PREMIUM_BILLING feature.
            return LoginTokenManager.isMobileOptimizedWebAvailable() && SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.MO_PREMIUM_BILLING);
        }

        // A new insurance invoice gives the count-less badge -1, otherwise 0.
        @Override
        public int makeBadgeNum(Map<String,Integer> set) {
            if (set.containsKey(AlertType.NEW_INSURANCE_INVOICE.getTypeString())) {
                return -1;
            }
            return 0;
        }

        // Each value is replaced with its encoded form and re-added under a new name: id becomes
        // payment and accountId becomes autopay. The new list is stored under "parameters", and
        // "queryparameters" is left in place.
        @Override
        public void modifyIntent(Intent intent, Context context) {
            if (intent.hasExtra("queryparameters")) {
                ArrayList<Parameter> parameters = new ArrayList<>();
                List<Parameter> queryParameters = intent.getParcelableArrayListExtra("queryparameters");
                if (queryParameters != null) {
                    for (Parameter parameter : queryParameters) {
                        parameter.setValue(parameter.getEncodedValue());
                        String parameterName = null;
                        if (parameter.getName().equals("id")) {
                            parameterName = "payment";
                        } else if (parameter.getName().equals("accountId")) {
                            parameterName = "autopay";
                        }
                        parameters.add(new Parameter(parameterName, parameter.getValue()));
                    }
                }
                intent.putParcelableArrayListExtra("parameters", parameters);
            }
        }
    },
    /**
     * Account settings launches AccountSettingsActivity by class and has no springboard item.
     */
    ACCOUNT_SETTINGS {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return AccountSettingsActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.ACCOUNT_SETTINGS_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_accountsettings);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // No points, so anyone passes the base check once the server supports the feature.
            return securityPointsOf();
        }

        @Override
        public String customizeFeatureString() {
            return "accountsettings";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            // Server support is tied to the 2014 Insurance feature flag.
            return SessionStore.hasFeature2014(AuthenticateResponse.Available2014Features.Insurance);
        }
    },
    /**
     * Notification preferences switch to the personal information web page when the 2021
     * MO_PERSONAL_INFORMATION feature is present.
     */
    NOTIFICATION_PREFERENCES {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return NotificationPreferencesActivity.class;
        }

        @Override
        public boolean isComponentFeature() {
            return SessionStore.hasFeature2021(AuthenticateResponse.Available2021Features.MO_PERSONAL_INFORMATION);
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) {
                return _name;
            }
            // Falls back to an app string resource rather than a custom string.
            return context.getString(R.string.wp_notification_preferences_title);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public String customizeFeatureString() {
            return "notification_preferences";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        // Component mode uses the base check, meaning server support and isSecurityEnabled below;
        // otherwise only the device settings switch decides.
        @Override
        public boolean isFeatureEnabled(IWPPerson selectedUser) {
            if (isComponentFeature()) {
                return super.isFeatureEnabled(selectedUser);
            }
            return DeviceSettingsHelper.isDeviceSettingsEnabled();
        }

        // In component mode a person SessionStore allows as a patient needs ADDRESSCHANGE; every
        // other person, and every legacy case, passes.
        @Override
        public boolean isSecurityEnabled(IWPPerson selectedUser) {
            if (isComponentFeature()) {
                if (SessionStore.isPatientAllowed(selectedUser)) {
                    return SessionStore.hasAccessKeyForPerson("ADDRESSCHANGE", selectedUser);
                }
            }
            return true;
        }


        // Builds a web view whose KEY_GENERIC_LINK always points at the personal information deep
        // link; the incoming link only decides which patient the title shows.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext, String deepLinkUrl) {
            UserContext userContext = ContextProvider.getInstance().createUserContext(SessionStore.getServer(), SessionStore.getUser());
            PatientContext titlePatientContext = patientContext;
            // When the link sets showUserInfoInTitleBar=1, the title uses the logged-in user's own
            // patient instead of the selected one.
            if (isUserInfoShownInTitleBar(deepLinkUrl)) {
                titlePatientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(),
                        SessionStore.getUser(),
                        SessionStore.getUser().getPatient());
            }
            MyChartWebArgs myChartWebArgs = new MyChartWebArgs(userContext, titlePatientContext, "handleepichttp", null);
            MyChartWebViewFragment webViewFragment = MyChartWebViewFragment.newWebInstanceWithOptions(myChartWebArgs,
                    new AccountSettingsFragmentManager(), null, MyChartWebViewFragment.ButtonStyle.CLOSE, true);
            Intent intent = ComponentActivity.makeIntent(context, webViewFragment);
            intent = ComponentActivity.addExtra(
                    intent,
                    "KEY_GENERIC_LINK",
                    new WPAPIActivityIdentifier.PersonalInformation().deepLinkUrl());
            return intent;
        }
    },
    /**
     * Care team entry that opens MainActivity by class; CARE_TEAM_ACTIVITY is the component form.
     */
    CARE_TEAM {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return MainActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return context.getString(R.string.wp_fragment_pt_careteam_header);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.wp_icon_careteam);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("PROVIDERWIDGETLIST");
        }

        @Override
        public String customizeFeatureString() {
            return "careteam";
        }

        // Descriptor "WB_CARETEAM" lets a filtered-activities list hide this feature.
        @Override
        public String getActivityDescriptor() {
            return "WB_CARETEAM";
        }

        @Override
        public void setName(String name) {
            _name  = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }
    },
    /**
     * Component form of the care team screen, gated by the care team component.
     */
    CARE_TEAM_ACTIVITY {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return context.getString(R.string.wp_fragment_pt_careteam_header);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.wp_icon_careteam);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("PROVIDERWIDGETLIST");
        }

        @Override
        public String customizeFeatureString() {
            return "careteam_activity";
        }

        @Override
        public String getActivityDescriptor() {
            return "WB_CARETEAM_ACTIVITY";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        // Replaces the base check: only a patient whose care team access is allowed passes.
        @Override
        public boolean isFeatureEnabled(IWPPerson selectedPerson) {
            boolean result = false;
            if (selectedPerson instanceof IWPPatient) {
                IWPPatient selectedPatient = (IWPPatient) selectedPerson;
                ICareTeamComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), selectedPatient);
                result = (componentAPI != null && componentAPI.checkCareTeamAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED);
            }
            return result;
        }

        // The fragment title comes from getName, so a setName override shows on screen.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            ICareTeamComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
            if (componentAPI != null) {
                return ComponentActivity.makeIntent(context, componentAPI.createPatientCareTeamFragment(patientContext, getName(context)));
            }
            return null;
        }
    },
    /**
     * COVID status component screen.
     */
    COVID_STATUS {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name)) {
                return _name;
            }
            return CustomStrings.getString(context, CustomStrings.StringType.COVID_ACTIVITY_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_covidstatus);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // No points, so the base check would pass for everyone; isFeatureEnabled below
            // replaces it.
            return securityPointsOf();
        }

        @Override
        public String customizeFeatureString() {
            return "covidstatus";
        }

        @Override
        public void setName(String name) {
            _name  = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
            if (features.contains(COVID_STATUS)) {
                springboardItems.add(new SpringboardFeatureItem(listSectionName, COVID_STATUS, badgeCounts));
            }
        }

        @Override
        public boolean isServerSupported() {
            // Follows the server's COVID_STATUS flag.
            return SessionStore.getServer().isFeatureAvailable(SupportedFeature.COVID_STATUS);
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        // Replaces the base check: needs a patient, a non-null patient context and allowed
        // infection control access.
        @Override
        public boolean isFeatureEnabled(IWPPerson selectedPerson) {
            boolean result = false;
            if (selectedPerson instanceof IWPPatient) {
                IWPPatient selectedPatient = (IWPPatient) selectedPerson;
                IInfectionControlComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), selectedPatient);
                result = (componentAPI != null && (patientContext != null && componentAPI.checkInfectionControlAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED));
            }
            return result;
        }

        // makeIntentWithOptions receives three fixed flags, and the fragment title comes from
        // getName.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IInfectionControlComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
            if (componentAPI != null) {
                return ComponentActivity.makeIntentWithOptions(context, componentAPI.createInfectionFragment(patientContext, this.getName(context)), false, true, false);
            }
            return null;
        }
    },
    /**
     * Opens the Now screen for an encounter, or falls back to home or the main activity when the
     * Now component is absent.
     */
    MYCHART_NOW_HOME {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return "";
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf();
        }

        @Override
        public String customizeFeatureString() {
            // Not directly added to springboard, so return empty string.
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson selectedPerson) {
            boolean result = false;
            if (selectedPerson instanceof IWPPatient) {
                IWPPatient selectedPatient = (IWPPatient) selectedPerson;
                IMyChartNowComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), selectedPatient);
                result = (componentAPI != null && componentAPI.getNowAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED);
            }
            return result;
        }

        // With the Now API, the deep link's encounter CSN is mapped to a context id. A non-empty
        // id opens that context's feed; otherwise the general Now fragment opens.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext, String deepLinkUrl) {
            IMyChartNowComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            if (componentAPI != null) {
                String contextId = componentAPI.getNowContextId(new DeepLink(deepLinkUrl).getEncounterCsn());
                if (!StringUtils.isNullOrEmpty(contextId)) {
                    return ComponentActivity.makeIntent(context, componentAPI.getNowFeedFragment(patientContext, contextId, false));
                }
                return ComponentActivity.makeIntent(context, componentAPI.getNowFragment(patientContext));
            }
            // Without the Now API, null is returned when home access is allowed for the user, and
            // the main activity intent otherwise.
            IHomePageComponentAPI homePageAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
            UserContext userContext = ContextProvider.getInstance().createUserContext(SessionStore.getServer(), SessionStore.getUser());
            if (userContext != null && homePageAPI != null && homePageAPI.checkHomeAccess(userContext) == ComponentAccessResult.ACCESS_ALLOWED) {
                return null;
            }
            return MyChartManager.getMainActivityIntentInternal(context);
        }
    },
    /**
     * Catch-all constant that is never server supported and has no activity class, icon or custom
     * key.
     */
    UNSUPPORTED {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return null;
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // Null points; isFeatureEnabled never reaches isSecurityEnabled, because
            // isServerSupported is false and the && stops first.
            return null;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        // Ignores the argument and always stores an empty string, so getName returns "" even after
        // resetAllFeatures.
        @Override
        public void setName(String name) {
            _name = "";
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return false;
        }
    },
    /**
     * Symptom checker launches SymptomCheckerWebViewActivity by class, gated by SELFTRIAGE.
     */
    SYMPTOMCHECKER {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return SymptomCheckerWebViewActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtil.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.SYMPTOM_CHECKER_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_symptom_checker);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("SELFTRIAGE");
        }

        @Override
        public String customizeFeatureString() {
            return "symptomchecker";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
            if (features.contains(SYMPTOMCHECKER)) {
                springboardItems.add(new SpringboardFeatureItem(listSectionName, SYMPTOMCHECKER, badgeCounts));
            }
        }

        @Override
        public boolean isServerSupported() {
            // Needs the 2018 MO_SYMPTOMCHECKER feature and mobile-optimized web.
            return SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.MO_SYMPTOMCHECKER) && LoginTokenManager.isMobileOptimizedWebAvailable();
        }
    },
    /**
     * Family access acts on the logged-in user's account rather than on the selected person.
     */
    FAMILY_ACCESS {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return WebFamilyAccessActivity.class;
        }

        // No fallback: the name stays null until setName gives one.
        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        // Home page servers check PERSONALIZE, others SENDPROXYINVITE.
        @Override
        public Set<String> getSecurityPointStrings() {
            if (SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.HomePage)) {
                return securityPointsOf("PERSONALIZE");
            } else {
                return securityPointsOf("SENDPROXYINVITE");
            }
        }

        @Override
        public boolean isServerSupported() {
            return LoginTokenManager.isMobileOptimizedWebAvailable();
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        // The no-argument form needs server support, a logged-in user who is a patient, and
        // security on the self patient.
        @Override
        public boolean isFeatureEnabled() {
            if (!this.isServerSupported()) {
                return false;
            }
            return (SessionStore.getUser().isPatient() && isSecurityEnabled(SessionStore.getSelfPatient()));
        }

        // The argument is ignored: the base check always runs against SessionStore.getUser(), so
        // every selected person gets the same answer.
        @Override
        public boolean isSecurityEnabled(IWPPerson person) {
            return super.isSecurityEnabled(SessionStore.getUser());
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }
    },
    /**
     * Education list component screen.
     */
    EDUCATION {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.EDUCATION_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_education);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("EDUCATIONLIST");
        }

        @Override
        public String customizeFeatureString() {
            return "education";
        }

        @Override
        public String getActivityDescriptor() {
            return "WB_EDUCATION";
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
            if (features.contains(EDUCATION)) {
                springboardItems.add(new SpringboardFeatureItem(listSectionName, EDUCATION, badgeCounts));
            }
        }

        // Replaces the base check: only a patient whose education access is allowed passes.
        @Override
        public boolean isFeatureEnabled(IWPPerson selectedPerson) {
            boolean result = false;
            if (selectedPerson instanceof IWPPatient) {
                IWPPatient selectedPatient = (IWPPatient) selectedPerson;
                IEducationComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), selectedPatient);
                result = componentAPI != null && componentAPI.checkEducationAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
            }
            return result;
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IEducationComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);
            if (componentAPI != null) {
                return ComponentActivity.makeIntent(context, componentAPI.getEducationFragment(patientContext, getName(context)));
            }
            return null;
        }

        // Needs the API, a patient context and query parameters. The first titleId, matched
        // without regard to case, selects the item, and the existing bundle's web manager class
        // and arguments are copied into the education bundle so the host keeps its manager.
        @Override
        public void modifyIntent(Intent intent, Context context) {
            IEducationComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);
            PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentPatientAccess());
            ArrayList<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
            if (componentAPI != null && patientContext != null && parameters != null) {
                String titleId = null;
                for (Parameter parameter : parameters) {
                    if (parameter.getName().equalsIgnoreCase("titleId")) {
                        titleId = parameter.getValue();
                        break;
                    }
                }
                Bundle existingBundle = intent.getBundleExtra("fragmentArguments");
                if (!StringUtils.isNullOrEmpty(titleId)) {
                    Bundle newBundle = BaseFeatureType.mergeExistingWebManagerArgsIntoNewBundle(existingBundle, componentAPI.getEducationBundle(patientContext, titleId));
                    intent.removeExtra("fragmentArguments");
                    intent.putExtra("fragmentArguments", newBundle);
                }
            }
        }
    },
    /**
     * Patient handout opened by link in a web view, with no springboard item.
     */
    EDUCATION_POINT {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.EDUCATION_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("PATIENTHANDOUTS");
        }

        @Override
        public String customizeFeatureString() {
            // Shares "education" with EDUCATION; getAllCustomFeatureMap keeps the later constant,
            // so that key maps to EDUCATION_POINT.
            return "education";
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        // Checks checkPatientEducationAccess, not the list access EDUCATION checks.
        @Override
        public boolean isFeatureEnabled(IWPPerson selectedPerson) {
            boolean result = false;
            if (selectedPerson instanceof IWPPatient) {
                IWPPatient selectedPatient = (IWPPatient) selectedPerson;
                IEducationComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), selectedPatient);
                result = componentAPI != null && componentAPI.checkPatientEducationAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
            }
            return result;
        }

        @Override
        public boolean isServerSupported() {
            // Needs the 2018 EDUCATION feature.
            return SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.EDUCATION);
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IEducationComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);
            if (componentAPI != null) {
                // Empty ids and title give a web fragment with no item chosen and a CLOSE button.
                return ComponentActivity.makeIntent(context, componentAPI.createEducationWebFragment(patientContext, "", "", "", "", true, MyChartWebViewFragment.ButtonStyle.CLOSE, ""));
            }
            return null;
        }

        // Collects iedID, iedKey, ltkID, ltkInstant and taskTitle, matching names without regard
        // to case; missing ones stay empty.
        @Override
        public void modifyIntent(Intent intent, Context context) {
            IEducationComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);
            PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentPatientAccess());
            ArrayList<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
            String iedId = "";
            String iedKey = "";
            String ltkId = "";
            String ltkInstant = "";
            String taskTitle = "";
            if (componentAPI != null && patientContext != null && parameters != null) {
                for (Parameter parameter : parameters) {
                    if (parameter.getName().equalsIgnoreCase("iedID")) {
                        iedId = parameter.getValue();
                    } else if (parameter.getName().equalsIgnoreCase("iedKey")) {
                        iedKey = parameter.getValue();
                    } else if (parameter.getName().equalsIgnoreCase("ltkID")) {
                        ltkId = parameter.getValue();
                    } else if (parameter.getName().equalsIgnoreCase("ltkInstant")) {
                        ltkInstant = parameter.getValue();
                    } else if (parameter.getName().equalsIgnoreCase("taskTitle")) {
                        taskTitle = parameter.getValue();
                    }
                }
                // An empty task title becomes the EDUCATION_TITLE custom string.
                if (taskTitle.isEmpty()) {
                    taskTitle = CustomStrings.getString(context, CustomStrings.StringType.EDUCATION_TITLE);
                }
                // The fragment is built only to take its arguments, which replace the intent's
                // fragmentArguments.
                Fragment f = componentAPI.createEducationWebFragment(patientContext, iedId, ltkId, ltkInstant, taskTitle, true, MyChartWebViewFragment.ButtonStyle.CLOSE, iedKey);
                intent.removeExtra("fragmentArguments");
                intent.putExtra("fragmentArguments", f.getArguments());
            }
        }
    },
    /**
     * Document center component screen with a NEW_RELEASED_DOCUMENT badge.
     */
    MY_DOCUMENTS {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return CustomStrings.getString(context, CustomStrings.StringType.DOCUMENT_CENTER_TITLE);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NEW_RELEASED_DOCUMENT };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_document_center);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("MYDOCUMENTS");
        }

        @Override
        public String customizeFeatureString() {
            return "mydocuments";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
            if (features.contains(MY_DOCUMENTS)) {
                springboardItems.add(new SpringboardFeatureItem(listSectionName, MY_DOCUMENTS, badgeCounts));
            }
        }

        @Override
        public boolean isServerSupported() {
            // Needs mobile-optimized web and the 2019 MO_MY_DOCUMENTS feature.
            return LoginTokenManager.isMobileOptimizedWebAvailable() && SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.MO_MY_DOCUMENTS);
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        // Replaces the base check: needs a patient, a non-null patient context and allowed
        // document access.
        @Override
        public boolean isFeatureEnabled(IWPPerson selectedPerson) {
            boolean result = false;
            if (selectedPerson instanceof IWPPatient) {
                IWPPatient selectedPatient = (IWPPatient) selectedPerson;
                IMyDocumentsComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyDocuments, IMyDocumentsComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), selectedPatient);
                result = (componentAPI != null && patientContext != null && componentAPI.getDocumentsAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED);
            }
            return result;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IMyDocumentsComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyDocuments, IMyDocumentsComponentAPI.class);
            if (componentAPI != null && patientContext != null && context != null) {
                return ComponentActivity.makeIntent(context, componentAPI.getDocumentsFragment(patientContext, context));
            }
            return null;
        }
    },
    /**
     * Document hub web view, with no springboard item.
     */
    DOCUMENT_HUB {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.wp_external_data);
        }

        // Any one of the nine document, transmission and audit keys is enough.
        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("MYDOCUMENTS", "DOWNLOADCCD", "DOWNLOADVISITSUMMARY", "TRANSMITVISITSUMMARYCE",
                    "TRANSMITVISITSUMMARYDIRECT", "TRANSMITVISITSUMMARYEMAIL", "ROIACCESS", "USERAUDITTRAIL", "MYCHARTAUDITTRAIL");
        }

        @Override
        public String customizeFeatureString() {
            // Not directly added to springboard, so return empty string.
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            // Needs the 2019 HomePage feature and the non-patient-proxy jump check for the
            // session's proxy state.
            return SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.HomePage) && LoginTokenManager.isNppMobileOptimizedJumpAvailable(SessionStore.getUserProxy());
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        // Opens the "documents" web page with the link handed to DeepLinkWebFragmentManager, a
        // fixed title and no button.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext, String deepLinkUrl) {
            UserContext userContext = ContextProvider.getInstance().createUserContext(SessionStore.getServer(), SessionStore.getUser());
            if (context != null && userContext != null) {
                MyChartWebArgs myChartWebArgs = new MyChartWebArgs(userContext, patientContext, "documents", null);
                MyChartWebViewFragment webViewFragment = MyChartWebViewFragment.newWebInstance(myChartWebArgs, new DeepLinkWebFragmentManager(deepLinkUrl), context.getString(R.string.wp_document_hub_title), MyChartWebViewFragment.ButtonStyle.NONE);
                return ComponentActivity.makeIntent(context, webViewFragment);
            }
            return null;
        }
    },
    /**
     * Upcoming orders component screen; getName always returns "" and setName stores nothing.
     */
    UPCOMING_ORDERS {
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            return "";
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.wp_external_data);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("UPCOMINGORDERS");
        }

        @Override
        public String customizeFeatureString() {
            // Not directly added to springboard, so return empty string.
            return "";
        }

        @Override
        public void setName(String name) {
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return LoginTokenManager.isMobileOptimizedWebAvailable() && SessionStore.getServer().isFeatureAvailable(SupportedFeature.UPCOMING_ORDERS);
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        // A person who is not a patient becomes a null patient in the context; the API and a
        // non-null context are both required.
        @Override
        public boolean isFeatureEnabled(IWPPerson selectedPerson) {
            IWPPatient selectedPatient = (selectedPerson instanceof IWPPatient) ? (IWPPatient) selectedPerson : null;
            IUpcomingOrdersComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.UpcomingOrders, IUpcomingOrdersComponentAPI.class);
            PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), selectedPatient);
            return componentAPI != null && patientContext != null && componentAPI.getUpcomingOrdersAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IUpcomingOrdersComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.UpcomingOrders, IUpcomingOrdersComponentAPI.class);
            if (componentAPI != null && context != null) {
                return ComponentActivity.makeIntent(context, componentAPI.getUpcomingOrdersWebFragment(patientContext, context));
            }
            return null;
        }
    },
    /**
     * Shortcut personalization opens the home web view and stores no title.
     */
    SHORTCUT_PERSONALIZATION {
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            return "";
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.wp_external_data);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public String customizeFeatureString() {
            // Not directly added to springboard, so return empty string.
            return "";
        }

        @Override
        public void setName(String name) {
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return SessionStore.getServer().isFeatureAvailable(SupportedFeature.MO_SHORTCUT_PERSONALIZATION);
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        // The person is ignored; access comes from the home page component's proxy access for the
        // session's user context.
        @Override
        public boolean isFeatureEnabled(IWPPerson selectedPerson) {
            IHomePageComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
            UserContext userContext = SessionStore.getUserContext();
            return componentAPI != null && userContext != null && componentAPI.checkProxyAccess(userContext) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        // The home web view is built from a fresh user context and the given patient context.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            UserContext userContext = ContextProvider.getInstance().createUserContext(SessionStore.getServer(), SessionStore.getUser());
            IHomePageComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
            if (componentAPI != null && context != null) {
                return ComponentActivity.makeIntent(context, componentAPI.createHomeWebView(userContext, patientContext, context));
            }
            return null;
        }
    },
    /**
     * Future appointment details, opened by FutureAppointmentFragment's launch intent.
     */
    FUTURE_APPOINTMENT {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        // Without an override this uses APPOINTMENTS_LIST's name, including that constant's own
        // setName override.
        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return APPOINTMENTS_LIST.getName(context);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_appointments);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // Either appointment details or preadmission is enough.
            return securityPointsOf("APPTDETAILS", "PREADMISSION");
        }

        @Override
        public String customizeFeatureString() {
            // Not directly added to springboard, so return empty string.
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            return FutureAppointmentFragment.getLaunchIntent(context);
        }
    },
    /**
     * Past appointment summary launched by class, with either visit summary or admissions access.
     */
    PAST_APPOINTMENT {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return AppointmentAfterVisitSummaryActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return APPOINTMENTS_LIST.getName(context);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_appointments);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("VISITSUMMARY", "ADMISSIONS");
        }

        @Override
        public String customizeFeatureString() {
            // Not directly added to springboard, so return empty string.
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }
    },
    /**
     * Legacy message detail on MessagesActivity with no intent changes.
     */
    LEGACY_MESSAGE_DETAIL {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return MessagesActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            // Falls back to MESSAGES_LIST's name, including its override.
            return BaseFeatureType.MESSAGES_LIST.getName(context);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_messages);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("INBOX");
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }
    },
    /**
     * Message detail that opens a specific message from link parameters, on the component or on
     * MessagesActivity.
     */
    MESSAGE_DETAIL {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return MessagesActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return BaseFeatureType.MESSAGES_LIST.getName(context);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_messages);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("INBOX");
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public boolean isComponentFeature() {
            IMessagingComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            return componentAPI != null && componentAPI.getMessagingAccess(ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentPatientAccess())) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IMessagingComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            if (api != null && patientContext != null && context != null) {
                return ComponentActivity.makeIntent(context, api.getMessagesFragment(patientContext, context));
            }
            return null;
        }

        // Reads the message identifier from several parameter names, then either merges a compose
        // bundle into the component's arguments or adds MessagesActivity extras. Nothing changes
        // without query parameters or without an identifier.
        @Override
        public void modifyIntent(Intent intent, Context context) {
            if (intent.getParcelableArrayListExtra("queryparameters") == null)
                return;
            boolean isComponentFeature = isComponentFeature();
            PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentPatientAccess());
            String messageId = null;
            String mid = "";
            boolean isEncrypted = false;
            String orgId = "";
            String messageIdentifierKey = "message";

            ArrayList<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
            if (parameters != null) {
                for (Parameter parameter : parameters) {
                    // An id parameter wins over mid, emid and messageid, and switches the
                    // identifier key from "message" to "id".
                    if ("id".equals(parameter.getName())) {
                        messageId = parameter.getValue().replace(" ", "+");
                        messageIdentifierKey = "id";
                    } else if ("mid".equals(parameter.getName())) {
                        mid = parameter.getValue().replace(" ", "+");
                    } else if ("isencrypted".equals(parameter.getName())) {
                        // isencrypted and emid both set the flag, so the last one in list order
                        // decides. Example: [emid=a, isencrypted=false] ends unencrypted.
                        isEncrypted = Boolean.parseBoolean(parameter.getValue());
                    } else if ("emid".equals(parameter.getName())) {
                        mid = parameter.getValue().replace(" ", "+");
                        isEncrypted = true;
                    } else if ("h2g_org_id".equals(parameter.getName())) {
                        orgId = parameter.getValue().replace(" ", "+");
                    } else if ("messageid".equals(parameter.getName())) {
                        mid = parameter.getValue().replace(" ", "+");
                    }
                }
            }
            // Example: [emid=abc] gives messageId "abc", key "message", encrypted true; [id=x,
            // mid=y] gives "x" with key "id".
            if (messageId == null) {
                messageId = mid;
            }
            if (!StringUtil.isNullOrEmpty(messageId)) {
                // Component mode merges the existing web manager into a compose bundle; legacy
                // mode passes the id and the flag as MessagesActivity extras.
                if (isComponentFeature) {
                    IMessagingComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
                    if (api == null) {
                        return;
                    }
                    Bundle existingBundle = intent.getBundleExtra("fragmentArguments");
                    if (existingBundle != null) {
                        Bundle newBundle = BaseFeatureType.mergeExistingWebManagerArgsIntoNewBundle(existingBundle, api.buildComposeBundle(patientContext, messageId, messageIdentifierKey, isEncrypted, orgId));
                        intent.removeExtra("fragmentArguments");
                        intent.putExtra("fragmentArguments", newBundle);
                    }
                } else {
                    MessagesActivity.putMessageIdExtra(intent, messageId, isEncrypted);
                }
            }

        }
    },
    /**
     * Test result detail, handled by the component only when it confirms results for the link.
     */
    TEST_RESULTS_DETAIL {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return TestResultDetailActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return BaseFeatureType.TEST_RESULTS_LIST.getName(context);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.branding_springboard_testresults);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("LABDETAILS");
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        // Component handling depends on the test results component confirming results for the
        // current patient and the given link; without the component the answer is false.
        @Override
        public boolean isComponentFeature(String deepLinkUrl) {
            ITestResultsComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
            if (componentAPI != null) {
                return componentAPI.hasTestResults(ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentPatientAccess()), deepLinkUrl);
            }
            return false;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext, String deepLinkUrl) {
            ITestResultsComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
            if (componentAPI != null) {
                return ComponentActivity.makeIntent(context, componentAPI.getTestResultsFragment(patientContext, getName(context), deepLinkUrl));
            }
            return null;
        }

        // Every query parameter is copied with its encoded value into the component's Parameter
        // type and built into a test results bundle that keeps the existing web manager.
        @Override
        public void modifyIntent(Intent intent, Context context) {
            ArrayList<Parameter> parameters = intent.getParcelableArrayListExtra("queryparameters");
            if (isComponentFeature(null) && parameters != null) {
                PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentPatientAccess());
                ITestResultsComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
                if (componentAPI != null && patientContext != null) {
                    List<com.brivitra.patientengagement.core.mychartweb.Parameter> webParameters = new ArrayList<>();
                    for (Parameter parameter : parameters) {
                        webParameters.add(new com.brivitra.patientengagement.core.mychartweb.Parameter(parameter.getName(), parameter.getEncodedValue()));
                    }
                    Bundle existingBundle = intent.getBundleExtra("fragmentArguments");
                    if (existingBundle != null) {
                        Bundle newBundle = BaseFeatureType.mergeExistingWebManagerArgsIntoNewBundle(existingBundle, componentAPI.buildTestResultsBundle(patientContext, context, getName(context), webParameters));
                        intent.removeExtra("fragmentArguments");
                        intent.putExtra("fragmentArguments", newBundle);
                    }
                }
            }
        }
    },
    /**
     * Manage external accounts page launched by class.
     */
    COMMUNITY_MANAGE {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return WebCommunityManageMyAccountsActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return context.getString(R.string.wp_community_link_my_accounts_title);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.wp_external_data);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("MANAGEEXTERNALACCOUNTS");
        }

        // Organizations with home page support use the base check on the selected person.
        @Override
        public boolean isSecurityEnabled(IWPPerson selectedPerson) {
            if (ContextProvider.getInstance().createOrganizationContext() != null
                    && ContextProvider.getInstance().createOrganizationContext().getOrganization() != null
                    && ContextProvider.getInstance().createOrganizationContext().getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE)) {
                return super.isSecurityEnabled(selectedPerson);
            }
            // Otherwise a proxy session checks the logged-in user instead of the selected person.
            return super.isSecurityEnabled(SessionStore.getUserProxy() ? SessionStore.getUser() : selectedPerson);
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        // An empty descriptor is non-null, so isFeatureFiltered matches it only against a list
        // that holds the empty string.
        @Override
        public String getActivityDescriptor() {
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            // Availability comes from CommunityUtil.isManageMyAccountsAvailable.
            return CommunityUtil.isManageMyAccountsAvailable();
        }
    },
    /**
     * Launches FDILauncherActivity by class with no security points and no springboard item; its
     * custom key is "fdi_launch_activity".
     */
    FDI_LINK_ACTIVITY {
        private String _name = "";

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return FDILauncherActivity.class;
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public String customizeFeatureString() {
            return "fdi_launch_activity";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {

        }

        @Override
        public boolean isServerSupported() {
            return true;
        }
    },
    /**
     * Custom web mode launched through CustomWebModeJumpActivity, open to everyone, with key
     * "custom_web_mode".
     */
    CUSTOM_MODE {
        private String _name = "";

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return CustomWebModeJumpActivity.class;
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public String customizeFeatureString() {
            return "custom_web_mode";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {

        }

        @Override
        public boolean isServerSupported() {
            return true;
        }
    },
    GENERIC_MO_JUMP {
        private String _name = "";

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public String customizeFeatureString() {
            return "generic_mo";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {

        }

        @Override
        public boolean isServerSupported() {
            // Needs mobile-optimized web and the 2019 GENERIC_MO_JUMP feature.
            return LoginTokenManager.isMobileOptimizedWebAvailable() && SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.GENERIC_MO_JUMP);
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        // Checks only the 2019 GENERIC_MO_JUMP feature; unlike isServerSupported, it does not
        // check mobile-optimized web.
        @Override
        public boolean isFeatureEnabled(IWPPerson selectedUser) {
            return SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.GENERIC_MO_JUMP);
        }

        // Delegates to the three-argument form with a null link.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            return getComponentIntent(context, patientContext, null);
        }

        // Null when no user context can be built. The DeepLinkWebFragmentManager receives the
        // link, and the view gets a CLOSE button and no title.
        @Override
        public Intent getComponentIntent(Context context, final PatientContext patientContext, final String deepLinkUrl) {
            final UserContext userContext = ContextProvider.getInstance().createUserContext(SessionStore.getServer(), SessionStore.getUser());
            if (userContext != null) {
                final MyChartWebArgs myChartWebArgs = new MyChartWebArgs(
                        userContext, patientContext, "handleepichttp", null);

                final MyChartWebViewFragment webViewFragment = MyChartWebViewFragment.newWebInstanceWithOptions(
                        myChartWebArgs, new DeepLinkWebFragmentManager(deepLinkUrl), null,
                        MyChartWebViewFragment.ButtonStyle.CLOSE, true);

                return ComponentActivity.makeIntent(context, webViewFragment);
            }
            return null;
        }

        @Override
        public String getActivityDescriptor() {
            return "WB_GENERIC_MO";
        }
    },
    /**
     * Account deactivation page opened through GENERIC_MO_JUMP's web view.
     */
    ACCOUNT_DEACTIVATION {
        private String _name = "";

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("DEACTIVATEACCOUNT");
        }

        @Override
        public String customizeFeatureString() {
            // Not directly added to springboard, so return empty string.
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return SessionStore.hasFeature2022(AuthenticateResponse.Available2022Features.ACCOUNT_DEACTIVATION);
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public String getActivityDescriptor() {
            return "";
        }

        // Needs both a server and a logged-in user. The web view uses the user's own patient for
        // the title, sets showUserInfoInTitleBar and loads the link through KEY_GENERIC_LINK.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext, String deepLinkUrl) {
            WebServer webServer = SessionStore.getServer();
            AuthenticateResponse auth = SessionStore.getUser();
            if (webServer != null && auth != null) {
                PatientContext titlePatientContext = ContextProvider.getInstance().createPatientContext(webServer, auth, auth.getPatient());
                Intent intent = BaseFeatureType.GENERIC_MO_JUMP.getComponentIntent(context, titlePatientContext, deepLinkUrl);
                intent.putExtra("showUserInfoInTitleBar", true);
                return ComponentActivity.addExtra(intent, "KEY_GENERIC_LINK", deepLinkUrl);
            }
            return null;
        }
    },
    COPYRIGHT {
        private String _name = "";

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public String customizeFeatureString() {
            // Not directly added to springboard, so return empty string.
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            // Follows GENERIC_MO_JUMP's server support, because it opens through that constant's
            // web view.
            return BaseFeatureType.GENERIC_MO_JUMP.isServerSupported();
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public String getActivityDescriptor() {
            return "";
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext, String deepLinkUrl) {
            WebServer webServer = SessionStore.getServer();
            AuthenticateResponse auth = SessionStore.getUser();
            if (webServer != null && auth != null) {
                PatientContext titlePatientContext = ContextProvider.getInstance().createPatientContext(webServer, auth, auth.getPatient());
                Intent intent = BaseFeatureType.GENERIC_MO_JUMP.getComponentIntent(context, titlePatientContext, deepLinkUrl);
                intent.putExtra("showUserInfoInTitleBar", true);
                return ComponentActivity.addExtra(intent, "KEY_GENERIC_LINK", deepLinkUrl);
            }
            return null;
        }
    },
    /**
     * Personalize: legacy activity by class, or the PersonalizeFragment component on home page
     * organizations.
     */
    PERSONALIZE {
        private String _name = "";

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return LegacyPersonalizeActivity.class;
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public String customizeFeatureString() {
            return "personalize";
        }

        @Override
        public String getActivityDescriptor() {
            return "WB_PERSONALIZE";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        // Component mode only when the organization context reports HOME_PAGE.
        @Override
        public boolean isComponentFeature() {
            OrganizationContext organizationContext = ContextProvider.getInstance().createOrganizationContext();
            return organizationContext != null && organizationContext.getOrganization() != null
                    && organizationContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE);
        }

        // Availability comes only from PersonalizeRequests; server support and security are not
        // checked.
        @Override
        public boolean isFeatureEnabled(IWPPerson selectedUser) {
            return PersonalizeRequests.isPersonalizeAvailable();
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            UserContext userContext = ContextProvider.getInstance().createUserContext(SessionStore.getServer(), SessionStore.getUser());
            // makeIntentWithOptions receives three fixed flags for the personalize fragment.
            return ComponentActivity.makeIntentWithOptions(context, PersonalizeFragment.newInstance(userContext), true, false, false);
        }
    },
    /**
     * Mobile account settings, enabled by the device settings switch alone.
     */
    MOBILE_ACCOUNT_SETTINGS {
        private String _name = "";

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return AccountSettingsActivity.class;
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public String customizeFeatureString() {
            return "mobile_account_settings";
        }

        @Override
        public String getActivityDescriptor() {
            return "WP_MOBILE_ACCOUNT_SETTINGS";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson selectedUser) {
            return DeviceSettingsHelper.isDeviceSettingsEnabled();
        }
    },
    /**
     * Password change screen, enabled by the device settings switch plus a password-change
     * permission.
     */
    CHANGE_PASSWORD {
        private String _name = "";

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return PasswordChangeActivity.class;
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public String customizeFeatureString() {
            return "change_password";
        }

        @Override
        public String getActivityDescriptor() {
            return "CHANGE_PASSWORD";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson selectedUser) {
            return DeviceSettingsHelper.isDeviceSettingsEnabled() && DeviceSettingsHelper.isPasswordChangeAllowed();
        }

        // Calls the base hook first, which does nothing by default, then marks the PasswordReset
        // type.
        @Override
        public void modifyIntent(Intent intent, Context context) {
            super.modifyIntent(intent, context);
            PasswordChangeActivity.putPasswordChangeType(intent, PasswordChangeActivity.PasswordChangeType.PasswordReset);
        }
    },
    /**
     * App preferences screen launched by class, open to everyone.
     */
    APP_PREFERENCES {
        private String _name = "";

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return PreferencesFragmentActivity.class;
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public String customizeFeatureString() {
            return "mobile_app_preferences";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public String getActivityDescriptor() {
            return "WP_APP_PREFERENCES";
        }
    },
    /**
     * Paperless statement signup launched by class with the account inquiry keys.
     */
    PAPERLESS_STATEMENTS {
        private String _name = "";

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return PaperlessSignupActivity.class;
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public AlertType[] getAlertTypes() {
            // Badge from the PAPERLESS_SIGNUP count through the base makeBadgeNum.
            return new AlertType[]{ AlertType.PAPERLESS_SIGNUP };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("ACCOUNTINQUIRY", "HBACCOUNTINQUIRY", "SBOACCOUNTINQUIRY");
        }

        @Override
        public String customizeFeatureString() {
            return "paperless";
        }

        @Override
        public String getActivityDescriptor() {
            return "WP_PAPERLESS";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }
    },
    /**
     * Financial assistance page gated by FINANCIALASSISTANCE.
     */
    FINANCIAL_ASSISTANCE {
        private String _name = "";

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return WebFinancialAssistanceActivity.class;
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("FINANCIALASSISTANCE");
        }

        @Override
        public String customizeFeatureString() {
            return "financialassistance";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }
    },
    /**
     * Appointment monitoring test screen with a fixed name; setName stores nothing and
     * isFeatureEnabled is always true.
     */
    TEST_APPOINTMENT_MONITORING {
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return AppointmentMonitoringDebugActivity.class;
        }

        @Override
        public String getName(Context context) {
            return "Test Appointment Monitoring";
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public String customizeFeatureString() {
            return "internal_appointment_monitoring";
        }

        @Override
        public void setName(String name) {
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson selectedUser) {
            return true;
        }
    },
    /**
     * Button sandbox component screen with a fixed name, always enabled.
     */
    BUTTON_SANDBOX {
        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            return "Button Sandbox";
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{ AlertType.NONE };
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public String customizeFeatureString() {
            return "button_sandbox";
        }

        @Override
        public void setName(String name) {
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public boolean isFeatureEnabled(IWPPerson selectedUser) {
            return true;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            return ComponentActivity.makeIntent(context, new ButtonSandboxFragment());
        }
    },
    /**
     * Opens an attachment through DocumentLauncherActivity, open to everyone.
     */
    OPEN_ATTACHMENT {
        private String _name = "";

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return DocumentLauncherActivity.class;
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }
    },
    /**
     * Contact verification web page on the "contactverification" mode.
     */
    CONTACT_VERIFICATION {
        private String _name = "";

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.wp_external_data);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public String customizeFeatureString() {
            // Not directly added to springboard, so return empty string.
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            // Needs the 2020 MO_CONTACT_VERIFICATION feature and the proxy-aware jump check; the
            // email and mobile variants share this check.
            return (SessionStore.hasFeature2020(AuthenticateResponse.Available2020Features.MO_CONTACT_VERIFICATION) && LoginTokenManager.isNppMobileOptimizedJumpAvailable(SessionStore.getUserProxy()));
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        // Null without a user context; the page uses AccountSettingsWebFragmentManager, the
        // personal information title and a CLOSE button.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            UserContext userContext = ContextProvider.getInstance().createUserContext(SessionStore.getServer(), SessionStore.getUser());
            if (userContext != null) {
                MyChartWebArgs myChartWebArgs = new MyChartWebArgs(userContext, patientContext, "contactverification", null);
                MyChartWebViewFragment webViewFragment = MyChartWebViewFragment.newWebInstance(myChartWebArgs, new AccountSettingsWebFragmentManager(), context.getString(R.string.wp_personal_information_title), MyChartWebViewFragment.ButtonStyle.CLOSE);
                return ComponentActivity.makeIntent(context, webViewFragment);
            }
            return null;
        }
    },
    /**
     * Email verification, the same as CONTACT_VERIFICATION but on the "emailverification" mode.
     */
    EMAIL_VERIFICATION {
        private String _name = "";

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.wp_external_data);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public String customizeFeatureString() {
            // Not directly added to springboard, so return empty string.
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return (SessionStore.hasFeature2020(AuthenticateResponse.Available2020Features.MO_CONTACT_VERIFICATION) && LoginTokenManager.isNppMobileOptimizedJumpAvailable(SessionStore.getUserProxy()));
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            UserContext userContext = ContextProvider.getInstance().createUserContext(SessionStore.getServer(), SessionStore.getUser());
            if (userContext != null) {
                MyChartWebArgs myChartWebArgs = new MyChartWebArgs(userContext, patientContext, "emailverification", null);
                MyChartWebViewFragment webViewFragment = MyChartWebViewFragment.newWebInstance(myChartWebArgs, new AccountSettingsWebFragmentManager(), context.getString(R.string.wp_personal_information_title), MyChartWebViewFragment.ButtonStyle.CLOSE);
                return ComponentActivity.makeIntent(context, webViewFragment);
            }
            return null;
        }
    },
    /**
     * Mobile number verification on the "mobileverification" mode.
     */
    MOBILE_VERIFICATION {
        private String _name = "";

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return ContextCompat.getDrawable(context, R.drawable.wp_external_data);
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public String customizeFeatureString() {
            // Not directly added to springboard, so return empty string.
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return (SessionStore.hasFeature2020(AuthenticateResponse.Available2020Features.MO_CONTACT_VERIFICATION) && LoginTokenManager.isNppMobileOptimizedJumpAvailable(SessionStore.getUserProxy()));
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            UserContext userContext = ContextProvider.getInstance().createUserContext(SessionStore.getServer(), SessionStore.getUser());
            if (userContext != null) {
                MyChartWebArgs myChartWebArgs = new MyChartWebArgs(userContext, patientContext, "mobileverification", null);
                MyChartWebViewFragment webViewFragment = MyChartWebViewFragment.newWebInstance(myChartWebArgs, new AccountSettingsWebFragmentManager(), context.getString(R.string.wp_personal_information_title), MyChartWebViewFragment.ButtonStyle.CLOSE);
                return ComponentActivity.makeIntent(context, webViewFragment);
            }
            return null;
        }
    },
    /**
     * Logout entry with no title, icon or security points.
     */
    LOGOUT {
        private String _name = "";

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        // Always stores an empty string, whatever is passed.
        @Override
        public void setName(String name) {
            _name = "";
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }
    },
    /**
     * Arrival setup, launched only while arrival is not yet enabled.
     */
    APPOINTMENT_ARRIVAL_SETUP {
        private String _name = "";

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("GEOLOCATIONSELFARRIVAL", "APPTREVIEW");
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return (SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.GEOLOCATION_SIGNIN));
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return AppointmentArrivalSetupActivity.class;
        }

        // Null when arrival is already ENABLED or no user context exists; otherwise the setup
        // activity intent for that user.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            if (AppointmentLocationManager.getArrivalFeatureStatus(context) == AppointmentArrivalFeatureStatus.ENABLED) {
                return null;
            }

            UserContext user = ContextProvider.getInstance().createUserContext(SessionStore.getServer(), SessionStore.getUser());
            if (user == null) {
                return null;
            }

            return AppointmentArrivalSetupActivity.createIntent(context, user);
        }
    },
    /**
     * Arrival check-in built entirely from deep link query parameters.
     */
    APPOINTMENT_ARRIVAL_CHECKIN {
        private String _name = "";

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return (SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.GEOLOCATION_SIGNIN));
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return AppointmentArrivalCheckInActivity.class;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext, String deepLinkUrl) {
            Uri deepLink = deepLinkUrl != null ? Uri.parse(deepLinkUrl) : null;
            String appointmentCsn = null;
            Date appointmentStart = null;
            PatientAccess patientAccess = null;
            boolean isInitiatedCheckin = false;
            boolean isUserInitiated = false;

            if (deepLink != null) {
                Set<String> paramNames = deepLink.getQueryParameterNames();
                // Names are compared after StringUtil.normalize against lowercase forms, and
                // parameters without a value are skipped.
                for (String paramName : paramNames) {
                    String value = deepLink.getQueryParameter(paramName);
                    if (value == null) {
                        continue;
                    }

                    if (StringUtil.normalize(paramName).equals("csn")) {
                        appointmentCsn = value;
                    } else if (StringUtil.normalize(paramName).equals("starttime")) {
                        // The start time is URI-decoded and parsed as ISO 8601.
                        appointmentStart = DateUtil.parseDate(Uri.decode(value), DateUtil.DateFormatType.ISO_8601);
                    } else if (StringUtil.normalize(paramName).equals("patientindex")) {
                        int patientIndex = Integer.parseInt(value);
                        patientAccess = SessionStore.getPatientAccess(patientIndex);
                    } else if (StringUtil.normalize(paramName).equals("isinitiatedwithbeacons")) {
                        isInitiatedCheckin = Boolean.parseBoolean(value);
                    } else if (StringUtil.normalize(paramName).equals("isuserinitiated")) {
                        isUserInitiated = Boolean.parseBoolean(value);
                    }
                }
            }

            // csn, a parsed start time and a patient access from patientindex are all required, or
            // the result is null. The two flags default to false.
            if (StringUtil.isNullOrEmpty(appointmentCsn)
                    || appointmentStart == null
                    || patientAccess == null) {
                return null;
            }

            return AppointmentLocationManager.createCheckInIntent(context, appointmentCsn, appointmentStart, patientAccess, isInitiatedCheckin, isUserInitiated);
        }
    },
    /**
     * Opens TIFF attachments through TiffLauncherActivity.
     */
    TIFF_ATTACHMENT {
        private String _name = "";

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return TiffLauncherActivity.class;
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[]{AlertType.NONE};
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }
    },
    DOCUMENT_DOWNLOAD {
        // Starts null, so getName returns null until setName gives a name.
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return DocumentLauncherActivity.class;
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[] {AlertType.NONE};
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {

        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        // Tells DocumentLauncherActivity to skip its preview.
        @Override
        public void modifyIntent(Intent intent, Context context) {
            intent.putExtra("DocumentLauncherActivity.SKIP_PREVIEW", true);
        }
    },
    /**
     * Opens a scanned PDF through BlobScanLauncherActivity.
     */
    BLOB_SCAN_PDF {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return BlobScanLauncherActivity.class;
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return new AlertType[] {AlertType.NONE};
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {}

        @Override
        public boolean isServerSupported() {
            // Needs the 2022 MO_TEST_RESULTS feature.
            return SessionStore.hasFeature2022(AuthenticateResponse.Available2022Features.MO_TEST_RESULTS);
        }
    },
    /**
     * Requests an app review and returns an intent that opens the app's store listing.
     */
    MOBILE_APP_REVIEW {
        private String _name = "";

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public void setName(String name) {
            _name = "";
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        // Before building the intent it marks the review as requested and tells the home page to
        // show its notifications, so calling this has side effects even when the intent is never
        // started.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext) {
            IMyChartRefComponentAPI myChartRefAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            if (myChartRefAPI != null) {
                myChartRefAPI.setAppReviewRequested(true);
            }
            IHomePageComponentAPI homePageAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
            if (homePageAPI != null) {
                homePageAPI.showHomeNotifications(context);
            }
            String packageName = context.getPackageName();
            // The listing is addressed by this app's package name.
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + packageName));
            // Open the Play Store app directly when it is installed
            for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
                // If the store app can handle the intent, it is targeted directly with new-task,
                // reset-if-needed and clear-top flags.
                if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                    ActivityInfo activityInfo = info.activityInfo;
                    ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setComponent(componentName);
                    return intent;
                }
            }
            // With no store app installed, a web listing intent without extra flags is returned.
            return new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
    },
    /**
     * Continuing care opens only for a link that names an encounter.
     */
    CONTINUING_CARE {
        private String _name;

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            if (!StringUtils.isNullOrEmpty(_name))
                return _name;
            return context.getResources().getString(R.string.wp_now_activity_name_continuing_care);
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            // Null points; isSecurityEnabled is overridden, so the base iteration never reads
            // this.
            return null;
        }

        @Override
        public String customizeFeatureString() {
            // Null key; getAllCustomFeatureMap skips it through its null-or-empty check.
            return null;
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {

        }

        @Override
        public boolean isServerSupported() {
            return LoginTokenManager.isMobileOptimizedWebAvailable();
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public String getActivityDescriptor() {
            return "WB_CONTINUINGCARE";
        }

        // Replaces the base check: needs a patient, a non-null patient context and allowed
        // continuing care access.
        @Override
        public boolean isFeatureEnabled(IWPPerson selectedPerson) {
            boolean result = false;
            if (selectedPerson instanceof IWPPatient) {
                IWPPatient selectedPatient = (IWPPatient) selectedPerson;
                IContinuingCareComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ContinuingCare, IContinuingCareComponentAPI.class);
                PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), selectedPatient);
                result = (componentAPI != null && patientContext != null && componentAPI.checkPatientAccess(patientContext) == ComponentAccessResult.ACCESS_ALLOWED);
            }
            return result;
        }

        // Enabled unless the person holds DENYCONTINUINGCARE.
        @Override
        public boolean isSecurityEnabled(IWPPerson selectedPerson) {
            return !SessionStore.hasAccessKeyForPerson("DENYCONTINUINGCARE", selectedPerson);
        }

        // Needs a NowEncounterCSN in the link, the API, an encounter context and a context. A Now
        // request then may retitle the fragment. Any missing step gives null.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext, String url) {
            final String csn = url != null ? nowEncounterCsnOf(url) : null;
            IContinuingCareComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ContinuingCare, IContinuingCareComponentAPI.class);
            if (!StringUtils.isNullOrEmpty(csn) && api != null) {
                final EncounterContext encounter = encounterContextOf(patientContext, csn);
                if (encounter != null && context != null) {
                    Fragment f = api.createContinuingCareFragment(encounter, context, null);
                    if (f != null) {
                        IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
                        if (myChartNowComponentAPI != null) {
                            myChartNowComponentAPI.sendNowRequest(context, patientContext, "WB_CONTINUINGCARE", title -> {
                                // only overwrite the title if one is given
                                if (!StringUtils.isNullOrEmpty(title)) {
                                    ((MyChartWebViewFragment) f).setTitleAndShow(title);
                                }
                            });
                        }
                        return ComponentActivity.makeIntent(context, f);
                    }
                }
            }
            return null;
        }
    },
    /**
     * Provider details web page built from the deep link's parameters.
     */
    PROVIDER_DETAILS {
        private String _name = "";

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return securityPointsOf("PROVIDERDETAILS");
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {

        }

        @Override
        public boolean isServerSupported() {
            return SessionStore.hasFeature2022(AuthenticateResponse.Available2022Features.MO_PROVIDER_DETAILS);
        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        // Only id and isidencrypted are forwarded. Example: id=7&isidencrypted=true sends id=7 and
        // isidencrypted=1; isidencrypted=false sends only id.
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext, String deepLinkUrl) {
            ArrayList<com.brivitra.patientengagement.core.mychartweb.Parameter> parameters = new ArrayList<>();
            final UserContext userContext = ContextProvider.getInstance().createUserContext(SessionStore.getServer(), SessionStore.getUser());
            if (userContext == null){
                return null;
            }
            if (deepLinkUrl != null) {
                Uri deepLinkUri = Uri.parse(deepLinkUrl);
                if (deepLinkUri != null) {
                    Set<String> paramNames = deepLinkUri.getQueryParameterNames();
                    for (String paramName : paramNames) {
                        String paramValue = deepLinkUri.getQueryParameter(paramName);
                        if (paramValue == null) {
                            continue;
                        }
                        if (StringUtil.normalize(paramName).equals("id")) {
                            parameters.add(new com.brivitra.patientengagement.core.mychartweb.Parameter(paramName, paramValue));
                        } else if (StringUtil.normalize(paramName).equals("isidencrypted")) {
                            if (Boolean.parseBoolean(StringUtil.normalize(paramValue)) || "1".equals(paramValue)) {
                                parameters.add(new com.brivitra.patientengagement.core.mychartweb.Parameter(paramName, "1"));
                            }
                        }
                    }
                }
            }
            final MyChartWebArgs myChartWebArgs = new MyChartWebArgs(
                    userContext, patientContext, "providerdetails", parameters);

            // The web view gets no manager, a fixed title and no button.
            Fragment webViewFragment = MyChartWebViewFragment.newWebInstance(myChartWebArgs, null, context.getString(R.string.wp_provider_details_title), MyChartWebViewFragment.ButtonStyle.NONE);
            return ComponentActivity.makeIntent(context, webViewFragment);
        }
    },
    /**
     * Opens an outside web address given in the link's url parameter.
     */
    OPEN_URL {
        private String _name = "";

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {

        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        // Needs a non-empty link with a url parameter that starts with "http", which also admits
        // "https".
        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext, String deepLinkUrl) {
            if (StringUtil.isNullOrEmpty(deepLinkUrl)) {
                return null;
            }

            Uri deepLinkUri = Uri.parse(deepLinkUrl);
            String mode = deepLinkUri.getQueryParameter("mode");
            String webUrl = deepLinkUri.getQueryParameter("url");
            if (StringUtil.isNullOrEmpty(webUrl) || !webUrl.startsWith("http")) {
                return null;
            }
            // Only a missing or empty mode, or the one accepted mode value, opens the page; any
            // other mode gives null.
            boolean isWebUrlInMyChartMode = StringUtil.isNullOrEmpty(mode) || mode.equals("mychart");
            if (isWebUrlInMyChartMode) {
                // The direct web view receives the session server's URL as its single allowed
                // entry.
                DirectUrlArgs args = new DirectUrlArgs(webUrl, new ArrayList<>(Collections.singletonList(SessionStore.getServer().getUrl())));
                Fragment directWebViewFragment = MyChartWebViewFragment.newDirectUrlInstance(args);
                return ComponentActivity.makeIntent(context, directWebViewFragment);
            }

            return null;
        }
    },
    /**
     * Driving directions: turns a link's address and optional coordinates into a maps view intent.
     */
    DRIVING_DIRECTIONS {
        private String _name = "";

        @Override
        public Class<? extends AppCompatActivity> getActivityClass() {
            return ComponentActivity.class;
        }

        @Override
        public AlertType[] getAlertTypes() {
            return null;
        }

        @Override
        public String getName(Context context) {
            return _name;
        }

        @Override
        public Set<String> getSecurityPointStrings() {
            return new HashSet<>();
        }

        @Override
        public boolean isServerSupported() {
            return true;
        }

        @Override
        public Drawable getDefaultIcon(Context context) {
            return null;
        }

        @Override
        public String customizeFeatureString() {
            return "";
        }

        @Override
        public void setName(String name) {
            _name = name;
        }

        @Override
        public void addToSpringboard(String listSectionName, List<SpringboardItem> springboardItems, Map<String, Integer> badgeCounts, Set<BaseFeatureType> features) {

        }

        @Override
        public boolean isComponentFeature() {
            return true;
        }

        @Override
        public Intent getComponentIntent(Context context, PatientContext patientContext, String deepLinkUrl) {
            if (deepLinkUrl == null) {
                return null;
            }
            Uri deepLinkUri = Uri.parse(deepLinkUrl);
            if (deepLinkUri == null) {
                return null;
            }
            String address = null;
            String latitude = null;
            String longitude = null;
            // Names are matched without regard to case, and a later duplicate replaces an earlier
            // one.
            for (String paramName : deepLinkUri.getQueryParameterNames()) {
                String paramValue = deepLinkUri.getQueryParameter(paramName);
                if ("address".equalsIgnoreCase(paramName)) {
                    address = paramValue;
                } else if ("latitude".equalsIgnoreCase(paramName)) {
                    latitude = paramValue;
                } else if ("longitude".equalsIgnoreCase(paramName)) {
                    longitude = paramValue;
                }
            }
            if (StringUtils.isNullOrEmpty(address)) {
                return null;
            }
            // Coordinates are used only when both are present. Example: address=Clinic,
            // latitude=1.5, longitude=2.5 gives "geo:1.5,2.5?q=Clinic"; without coordinates it
            // gives "geo:?q=Clinic".
            String coordinates = !StringUtils.isNullOrEmpty(latitude) && !StringUtils.isNullOrEmpty(longitude) ? latitude + "," + longitude : "";
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setData(Uri.parse("geo:" + coordinates + "?q=" + address));
            // The intent is returned directly for the system to resolve, not hosted in
            // ComponentActivity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            return intent;
        }
    };
    /**
     * Every constant in declaration order; getFeatureSet hands out copies of it.
     */
    private static final EnumSet<BaseFeatureType> ALL_FEATURES = EnumSet.allOf(BaseFeatureType.class);

    /**
     * This map is static and shared by every constant. It persists until resetAllFeatures clears
     * it.
     */
    private static final Map<BaseFeatureType, Bitmap> WEB_ICON_MAP = new EnumMap<>(BaseFeatureType.class);

    /**
     * Returns a Set of the given BaseFeatureTypes that are supported by the server
     *
     * @param allFeatures  all BaseFeatureTypes
     */
    @NonNull
    public static Set<BaseFeatureType> filterAvailableFeatures(@NonNull Set<BaseFeatureType> allFeatures) {
        // A new set is built each time and the input is not changed. Iteration order is not kept.
        Set<BaseFeatureType> returnSet = new HashSet<>(allFeatures.size());

        // isServerSupported reads SessionStore and LoginTokenManager, so the result reflects the
        // session at the moment of the call.
        for (BaseFeatureType featureToCheck : allFeatures) {
            if (featureToCheck.isServerSupported()) {
                returnSet.add(featureToCheck);
            }
        }
        return returnSet;
    }

    /**
     * Returns a Set of the given BaseFeatureTypes that are enabled for a given
     * Patient
     *
     * @param patient  The patient to make decisions based off of
     * @param allFeatures  All BaseFeatureTypes
     */
    @NonNull
    public static Set<BaseFeatureType> filterEnabledFeatures(@NonNull IWPPatient patient, @NonNull Set<BaseFeatureType> allFeatures) {
        // A new set is built each time and the input is not changed. Iteration order is not kept.
        Set<BaseFeatureType> returnSet = new HashSet<>(allFeatures.size());

        // Many constants override isFeatureEnabled to ask a component instead of checking server
        // support, so this filter does not imply filterAvailableFeatures.
        for (BaseFeatureType featureToCheck : allFeatures) {
            if (featureToCheck.isFeatureEnabled(patient)) {
                returnSet.add(featureToCheck);
            }
        }
        return returnSet;
    }

    /**
     * Returns a map from each non-empty customize feature string to its BaseFeatureType
     */
    @NonNull
    public static Map<String, BaseFeatureType> getAllCustomFeatureMap() {
        Map<String, BaseFeatureType> returnMap = new HashMap<>();

        // values() runs in declaration order, so if two features share a customize string, the
        // later constant replaces the earlier one.
        for (BaseFeatureType featureType : BaseFeatureType.values()) {
            String customName = featureType.customizeFeatureString();
            if (!StringUtil.isNullOrEmpty(customName)) {
                returnMap.put(customName, featureType);
            }
        }

        return returnMap;
    }

    /**
     * Returns a list of the BaseFeatureTypes in a fixed order
     */
    @NonNull
    public static List<BaseFeatureType> getAllTypesInOrder() {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList(TEST_RESULTS_LIST, MESSAGES_LIST, APPOINTMENTS_LIST, COVID_STATUS, SCHEDULE_APPOINTMENT, WEB_SCHEDULE_APPOINTMENT,
                MEDICATIONS_LIST, TODO, ONMYWAY, MY_DOCUMENTS, HEALTH_REMINDERS_LIST, HEALTH_SUMMARY, BILLING_ACCOUNTS_LIST, PREMIUM_BILLING, PATIENT_ESTIMATES,
                LETTERS, QUESTIONNAIRES, TRACK_MY_HEALTH, SHARE_EVERYWHERE, INSURANCE_LEGACY, QUICKSCHEDULE, EVISIT, SYMPTOMCHECKER, EDUCATION);
    }

    /**
     * Builds an encounter context from the patient context's organization, user and patient plus
     * the given CSN.
     */
    private static EncounterContext encounterContextOf(PatientContext patientContext, String encounterCSN) {
        return ContextProvider.getInstance().createBedsideContextById(patientContext.getOrganization(),
                patientContext.getUser(), patientContext.getPatient(),
                encounterCSN);
    }

    @NonNull
    public static Set<BaseFeatureType> getFeatureSet() {
        // A copy is returned so callers can change it without affecting ALL_FEATURES.
        return EnumSet.copyOf(ALL_FEATURES);
    }

    /**
     * Takes a url and returns the NowEncounterCSN parameter value if there is one.
     * Ex. "https://www.example.example/page?NowEncounterCSN=123456&id=abc" should return 123456
     */
    private static String nowEncounterCsnOf(@NonNull String url) {
        // The match ignores case, but the index is applied to the original url so the value keeps
        // its case. For "...page?NowEncounterCSN=123456&id=abc", the substring is
        // "NowEncounterCSN=123456&id=abc", cutting at "&" leaves "NowEncounterCSN=123456", and the
        // value is "123456".
        int csnIndex = url.toLowerCase().indexOf("nowencountercsn=");
        // No parameter means null, so callers skip their encounter handling.
        if (csnIndex < 0) {
            return null;
        }
        String csn = url.substring(csnIndex).split("&")[0];
        try {
            // An empty value such as "NowEncounterCSN=&id=abc" splits into a single element
            // because trailing empty strings are dropped, so index 1 throws and null is returned.
            csn = csn.split("=")[1];
        } catch (ArrayIndexOutOfBoundsException e) {
            csn = null;
        }
        return csn;
    }

    /**
     * Returns a new mutable set on every call, so callers can change it freely.
     */
    private static Set<String> securityPointsOf(@NonNull String... securityPoints) {
        HashSet<String> secPointSets = new HashSet<>();
        // Duplicate security point strings collapse to a single entry.
        Collections.addAll(secPointSets, securityPoints);
        return secPointSets;
    }

    /**
     * Checks if the feature type is filterable by checking the filtered activities list
     *
     * @param feature object describing a component
     * @return true if the feature is filtered out
     */
    static boolean isFeatureFiltered(BaseFeatureType feature, List<String> filteredActivities) {
        // A null list or a null descriptor means the feature is not filtered. Features that keep
        // the default getActivityDescriptor are never filtered.
        return filteredActivities != null && feature.getActivityDescriptor() != null && filteredActivities.contains(feature.getActivityDescriptor());
    }

    /**
     * Copies the web manager class and arguments from one bundle into another bundle.
     *
     * @param basicBundle  The bundle to merge into
     * @param existingBundle  The bundle with the existing information.
     * @return the bundle merged into
     */
    public static Bundle mergeExistingWebManagerArgsIntoNewBundle(Bundle existingBundle, Bundle basicBundle) {
        // The keys are literal strings, so any code reading these values must use the identical
        // strings. basicBundle is modified in place and returned.
        basicBundle.putSerializable("MyChartWebViewFragment.KEY_MANAGER_CLASS",
                existingBundle.getSerializable("MyChartWebViewFragment.KEY_MANAGER_CLASS"));
        // A key missing from existingBundle is written as null.
        basicBundle.putBundle("MyChartWebViewFragment.KEY_MANAGER_ARGS",
                existingBundle.getBundle("MyChartWebViewFragment.KEY_MANAGER_ARGS"));
        return basicBundle;
    }

    /**
     * This clears the shared web icons, so getIcon falls back to default icons. It also clears
     * each feature's name through setName(null).
     */
    public static void resetAllFeatures() {
        WEB_ICON_MAP.clear();
        Set<BaseFeatureType> allTypes = EnumSet.allOf(BaseFeatureType.class);
        // Features whose setName stores its argument get null, so those with a fallback in getName
        // return to it and those without return null.
        for (BaseFeatureType type : allTypes) {
            type.setName(null);
        }
    }

    /**
     * A null link cannot request user info, so the answer is false.
     */
    private static boolean isUserInfoShownInTitleBar(String currentUrl) {
        if (currentUrl == null) {
            return false;
        }

        Uri uri = Uri.parse(currentUrl);
        String query = uri.getQueryParameter("showUserInfoInTitleBar");
        if (StringUtil.isNullOrEmpty(query)) {
            return false;
        }

        // Only the exact value "1" turns this on. Other values such as "true" return false.
        return "1".equals(query);
    }

    /**
     * Returns the Intent that will be launched when user selects a given Springboard Icon.
     * By default, this is the same as {@link #getComponentIntent(Context, PatientContext)}.
     *
     * @param context  A Context used to create the Intent
     * @param patientContext  The PatientContext for which to create this
     * @param title  An additional string for the component
     *
     * @return An Intent for the given component type
     */
    @Nullable
    public Intent getComponentIntent(@NonNull Context context, @NonNull PatientContext patientContext, String title) {
        // By default the title is ignored and the two-argument overload decides the Intent.
        return getComponentIntent(context, patientContext);
    }

    /**
     * Returns the Intent that will be launched when user selects a given Springboard Icon.
     * Returns null by default.
     *
     * @param context  A Context used to create the Intent
     * @param patientContext  The PatientContext for which to create this
     * @return An Intent for the given component type, or null to do nothing.
     */
    @Nullable
    public Intent getComponentIntent(@NonNull Context context, @NonNull PatientContext patientContext) {
        // A null result means the feature offers nothing to launch through the component path.
        return null;
    }

    /**
     * Retrieve the web bitmap icon Springboard uses to represent this feature, if one was set
     */
    @Nullable
    public Bitmap getBitmap() {
        // Null unless putWebIcon stored a bitmap for this constant since the last reset.
        return WEB_ICON_MAP.get(this);
    }

    /**
     * Gets the Drawable icon for this feature, falling back to the default icon.
     *
     * @param context The Context to acquire the icon.
     * @return The icon to be displayed.
     */
    @NonNull
    public Drawable getIcon(@NonNull Context context) {
        Bitmap iconRes = getBitmap();
        if (iconRes != null) {
            // A web icon set through putWebIcon takes precedence over the default icon.
            return new BitmapDrawable(context.getResources(), iconRes);
        } else {
            return getDefaultIcon(context);
        }
    }

    /**
     * Returns true if this is a component feature. False by default.
     */
    public boolean isComponentFeature() {
        // Constants whose answer depends on session state compute it on every call.
        return false;
    }

    /**
     * Returns whether this a component or built-in feature type.
     * @param name The name of the feature.
     * @return True if the feature is for a component, false if it's built-in.
     */
    public boolean isComponentFeature(@NonNull String name) {
        // The name is ignored by default and only the no-argument answer is used.
        return isComponentFeature();
    }

    /**
     * Returns whether this feature is enabled for the current person.
     */
    public boolean isFeatureEnabled() {
        // The current person comes from SessionStore at call time.
        return isFeatureEnabled(SessionStore.getCurrentPerson());
    }

    /**
     * Runs the per-person security check against SessionStore's current person.
     */
    public boolean isSecurityEnabled() {
        return isSecurityEnabled(SessionStore.getCurrentPerson());
    }

    public String getActivityDescriptor() {
        return null; //by default, features aren't filterable
    }

    /**
     * Lets a feature modify the Intent used to launch it. Does nothing by default.
     *
     * @param in  the Intent to modify
     * @param m  a Context
     */
    public void modifyIntent(@NonNull Intent in, @NonNull Context m) {
    }

    /**
     * Returns an AppCompat Activity for the feature to be launched
     */
    public abstract Class<? extends AppCompatActivity> getActivityClass();

    /**
     * Returns true if the server has enabled this feature.
     */
    public abstract boolean isServerSupported();

    /**
     * Sets the name of the feature
     */
    public abstract void setName(String name);

    /**
     * Retrieve the name of the Springboard feature
     */
    public abstract String getName(Context context);

    /**
     * Retrieve the default icon Springboard uses to represent this feature
     */
    public abstract Drawable getDefaultIcon(Context context);

    /**
     * An empty or null key leaves the constant out of getAllCustomFeatureMap.
     */
    public abstract String customizeFeatureString();

    /**
     * May return null; the base makeBadgeNum treats null as no badge, and NONE entries count
     * nothing.
     */
    public abstract AlertType[] getAlertTypes();

    /**
     * Overrides receive the first argument as a section name and pass it to
     * SpringboardFeatureItem; most add one item only when the set holds their own constant.
     */
    public abstract void addToSpringboard(String encounterCSN, List<SpringboardItem> list,
                                          Map<String, Integer> newAlerts, Set<BaseFeatureType> supportedFeatures);

    /**
     * The two constants that return null either override isSecurityEnabled or report
     * isServerSupported false, which stops isFeatureEnabled before the set is read.
     */
    public abstract Set<String> getSecurityPointStrings();

    /**
     * Sets the web icon of the feature
     */
    public void putWebIcon(Bitmap bitmap) {
        // Stored in the shared map until resetAllFeatures; a null bitmap behaves like no icon,
        // since getBitmap then returns null.
        WEB_ICON_MAP.put(this, bitmap);
    }

    /**
     * Returns true if the server has enabled this feature and its security is enabled for the given person.
     */
    public boolean isFeatureEnabled(@NonNull IWPPerson patient) {
        // Server support is checked first, so the security lookup is skipped for unsupported
        // features.
        return isServerSupported() && isSecurityEnabled(patient);
    }

    /**
     * Returns true if any of our security points are enabled. If there are no security points specified, *return true*.
     */
    public boolean isSecurityEnabled(@NonNull IWPPerson person) {
        // One matching security point is enough. The set must not be null, since it is iterated
        // directly.
        final Set<String> securityPointStrings = getSecurityPointStrings();
        // Each key is looked up for the given person through SessionStore.hasAccessKeyForPerson.
        for (String securityPointString : securityPointStrings) {
            if (SessionStore.hasAccessKeyForPerson(securityPointString, person)) {
                return true;
            }
        }
        // This is reached only when no point matched, so it is true only for an empty set.
        // Features with no security points are therefore enabled for everyone.
        return securityPointStrings.isEmpty();
    }

    /**
     * Returns the sum of the alert counts for this feature's alert types.
     *
     * @param alerts Map object containing the alert counts by alert type string
     * @return the sum of all alerts
     */
    public int makeBadgeNum(Map<String, Integer> alerts) {
        // Constants with a custom makeBadgeNum do not use this sum.
        int badgeNum = 0;
        // A null array gives 0. Null and NONE entries, missing keys and null counts add nothing.
        // An alert type listed twice is counted twice. For types A and B with counts {A: 2, B: 3},
        // the badge is 5.
        if (getAlertTypes() != null) {
            for (AlertType type : getAlertTypes()) {
                if (type != null
                        && !type.equals(AlertType.NONE)
                        && alerts.containsKey(type.getTypeString())) {
                    Integer temp = alerts.get(type.getTypeString());
                    badgeNum += temp == null ? 0 : temp;
                }
            }
        }

        return badgeNum;
    }
}
