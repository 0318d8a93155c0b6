/*
 * Catalogues the features a MyChartNow screen can show, with each enum constant bound through its
 * Gson SerializedName to a string descriptor. Each constant overrides the base methods it needs: a
 * display name, icons, whether access is allowed at patient and at encounter level, and the
 * Fragment to open. Most constants look up their component API from the ComponentAPIProvider
 * singleton on every call, and treat a missing component as no access and no fragment. Callers are
 * expected to check hasSecurityForPatient or hasSecurityForEncounter before calling
 * getLaunchFragment. enumFromActivity and getFeatureActivityDescriptor turn descriptors into
 * constants and back by reading the annotations through reflection.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ICareTeamComponentAPI;
import com.brivitra.patientengagement.core.component.IContinuingCareComponentAPI;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IEducationComponentAPI;
import com.brivitra.patientengagement.core.component.IHappeningSoonComponentAPI;
import com.brivitra.patientengagement.core.component.IMedicationsBridgingComponentAPI;
import com.brivitra.patientengagement.core.component.IMedicationsComponentAPI;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.component.IMyDocumentsComponentAPI;
import com.brivitra.patientengagement.core.component.IProblemListComponentAPI;
import com.brivitra.patientengagement.core.component.IQuestionnairesComponentAPI;
import com.brivitra.patientengagement.core.component.IRequestsComponentAPI;
import com.brivitra.patientengagement.core.component.ITestResultsComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.model.VideoResponseViewModel;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.EmbeddedVideoFragment;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.mychartnow.R;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Features MyChartNow knows about and can display. Display names are expected to be specified in {@link MyChartNowFeatureType#getDefaultName(Context, PatientContext)}.
 */
public enum MyChartNowFeatureType {
    /**
     * The SerializedName value is both the name Gson uses for this constant in JSON and the
     * descriptor that enumFromActivity matches, so changing it affects both.
     */
    @SerializedName("WB_PROBLEMS")
    Problems {
        // Problems keeps the base getIcon and getClassicIcon, so both resolve to the missing-icon
        // drawable.
        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            return context.getResources().getString(R.string.wp_now_activity_name_problems);
        }

        // If the ProblemList component is not registered the feature is hidden; otherwise only
        // ACCESS_ALLOWED counts, and any other ComponentAccessResult also hides it.
        @Override
        public boolean hasSecurityForPatient(PatientContext context) {
            IProblemListComponentAPI problemListComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ProblemList, IProblemListComponentAPI.class);
            if (problemListComponentAPI == null) {
                return false;
            }
            return problemListComponentAPI.getProblemListAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        // Same lookup as the patient check, but uses the encounter-scoped access call, so a
        // feature can be allowed at one level and denied at the other.
        @Override
        public boolean hasSecurityForEncounter(EncounterContext context) {
            IProblemListComponentAPI problemListComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ProblemList, IProblemListComponentAPI.class);
            if (problemListComponentAPI == null) {
                return false;
            }
            return problemListComponentAPI.getEncounterProblemListAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        // Only encounterContext and fragmentTag reach the component; patientContext and context
        // are ignored here.
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String fragmentTag) {
            IProblemListComponentAPI problemListComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ProblemList, IProblemListComponentAPI.class);
            if (problemListComponentAPI == null) {
                return null;
            }

            return problemListComponentAPI.getEncounterProblemListFragment(encounterContext, fragmentTag);
        }

        // Problems is the only constant that overrides isButtonPlus to return true.
        @Override
        public boolean isButtonPlus() {
            return true;
        }
    },
    /**
     * Medications, like most constants below, overrides both getIcon and getClassicIcon, so the
     * drawable changes with the theme.
     */
    @SerializedName("WB_MEDICATIONS")
    Medications {
        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_medications;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_medications_classic;
        }

        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            return context.getResources().getString(R.string.wp_now_activity_name_medications);
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext context) {
            // The bridging component is null-checked like the other lookups, and when it is
            // missing or reports medications the feature is hidden at patient level before the
            // Medications component is consulted. The order matters: the bridging check overrides
            // an ACCESS_ALLOWED result.
            IMedicationsBridgingComponentAPI medicationsBridgingComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MedicationsBridging, IMedicationsBridgingComponentAPI.class);
            if (medicationsBridgingComponentAPI == null || medicationsBridgingComponentAPI.hasMedications()) {
                return false;
            }

            // This point is reached only when the bridging component exists and reports no
            // medications; the Medications component then decides on its own access result.
            IMedicationsComponentAPI medicationsComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Medications, IMedicationsComponentAPI.class);
            if (medicationsComponentAPI == null) {
                return false;
            }

            return medicationsComponentAPI.checkMedicationsAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        // The encounter check skips the bridging component entirely, so the bridging result
        // affects patient-level visibility only.
        @Override
        public boolean hasSecurityForEncounter(EncounterContext context) {
            IMedicationsComponentAPI medicationsComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Medications, IMedicationsComponentAPI.class);
            if (medicationsComponentAPI == null) {
                return false;
            }

            return medicationsComponentAPI.checkEncounterMedicationsAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        // Returns null when the component is absent, which matches the base contract for features
        // that have no fragment.
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String fragmentTag) {
            IMedicationsComponentAPI medicationsComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Medications, IMedicationsComponentAPI.class);
            if (medicationsComponentAPI == null) {
                return null;
            }

            return medicationsComponentAPI.createEncounterMedicationsFragment(encounterContext, fragmentTag);
        }
    },
    /**
     * Schedule has no patient-level override, so the base hasSecurityForPatient returns false and
     * it appears only for encounters.
     */
    @SerializedName("WB_SCHEDULE")
    Schedule {
        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            return context.getResources().getString(R.string.wp_now_activity_name_schedule);
        }

        // Schedule and CareTeam are the only constants that override isWidget to return true, so
        // they do not use the generic feature behavior.
        @Override
        public boolean isWidget() {
            return true;
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext context) {
            IHappeningSoonComponentAPI happeningSoonComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HappeningSoon, IHappeningSoonComponentAPI.class);
            if (happeningSoonComponentAPI == null) {
                return false;
            }
            return happeningSoonComponentAPI.checkHappeningSoonAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        // Unlike the other features, fragmentTag is not passed on; the HappeningSoon fragment is
        // built from the encounter context alone.
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String fragmentTag) {
            IHappeningSoonComponentAPI happeningSoonComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.HappeningSoon, IHappeningSoonComponentAPI.class);
            if (happeningSoonComponentAPI == null) {
                return null;
            }

            return happeningSoonComponentAPI.createHappeningSoonFragment(encounterContext);
        }
    },
    @SerializedName("WB_CARETEAM")
    CareTeam {
        // The name depends on patientContext, which is why getDefaultName receives it even though
        // most constants ignore it.
        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            // A null patientContext or a non-proxy context falls straight to the plain care-team
            // string.
            if (patientContext != null && patientContext.isPatientProxy()) {
                String nickname = "";
                // The nickname is read only when the patient exists and
                // NowContextID.getValueFromString returns non-null for its context id; otherwise
                // nickname stays "" and the no-name string is used.
                if (patientContext.getPatient() != null && NowContextID.getValueFromString(patientContext.getPatient().getNowContextId()) != null) {
                    nickname = patientContext.getPatient().getNickname();
                }
                // Example: a proxy context whose patient nickname is "Sam" formats the proxy
                // string with "Sam"; a blank or whitespace nickname picks the variant with no
                // placeholder.
                if (!StringUtils.isBlank(nickname)) {
                    return context.getString(R.string.wp_now_activity_name_care_team_proxy, nickname);
                } else {
                    return context.getString(R.string.wp_now_activity_name_care_team_proxy_no_name);
                }
            } else {
                return context.getString(R.string.wp_now_activity_name_care_team);
            }
        }

        // CareTeam is one of the two widgets and also keeps the missing-icon drawables from the
        // base methods.
        @Override
        public boolean isWidget() {
            return true;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext context) {
            ICareTeamComponentAPI careTeamComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
            if (careTeamComponentAPI == null) {
                return false;
            }

            return careTeamComponentAPI.checkCareTeamAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext context) {
            ICareTeamComponentAPI careTeamComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
            if (careTeamComponentAPI == null) {
                return false;
            }

            return careTeamComponentAPI.checkEncounterCareTeamAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String fragmentTag) {
            ICareTeamComponentAPI careTeamComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
            if (careTeamComponentAPI == null) {
                return null;
            }

            return careTeamComponentAPI.createCareTeamFragment(encounterContext, fragmentTag);
        }
    },
    /**
     * Results is the only constant that maps alert types, both in general and specifically for
     * encounters.
     */
    @SerializedName("WB_RESULTS")
    Results {
        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_testresults;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_testresults_classic;
        }

        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            return context.getResources().getString(R.string.wp_now_activity_name_results);
        }

        // Patient level consults the results menu access, while the encounter override below uses
        // a different access call.
        @Override
        public boolean hasSecurityForPatient(PatientContext context) {
            ITestResultsComponentAPI testResultsComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
            if (testResultsComponentAPI == null) {
                return false;
            }

            return testResultsComponentAPI.getTestResultsMenuAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext context) {
            ITestResultsComponentAPI testResultsComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
            if (testResultsComponentAPI == null) {
                return false;
            }

            return testResultsComponentAPI.getTestResultsAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String fragmentTag) {
            ITestResultsComponentAPI testResultsComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TestResults, ITestResultsComponentAPI.class);
            if (testResultsComponentAPI == null) {
                return null;
            }

            return testResultsComponentAPI.getEncounterTestResultsFragment(encounterContext, fragmentTag);
        }


        // Returns both lab alert types; Arrays.asList gives a fixed-size list, so callers cannot
        // add or remove entries.
        @Override
        public List<IPEAlert.PEAlertType> getAlertTypes() {
            return Arrays.asList(IPEAlert.PEAlertType.ALERT_TYPE_NEW_INPATIENT_LAB, IPEAlert.PEAlertType.ALERT_TYPE_NEW_OUTPATIENT_LAB);
        }

        // Only the inpatient lab alert is encounter-specific, a subset of getAlertTypes;
        // singletonList is immutable.
        @Override
        public List<IPEAlert.PEAlertType> getEncounterSpecificAlertTypes() {
            return Collections.singletonList(IPEAlert.PEAlertType.ALERT_TYPE_NEW_INPATIENT_LAB);
        }
    },
    /**
     * Education's fragment call passes a fixed false flag along with the encounter and tag.
     */
    @SerializedName("WB_EDUCATION")
    Education {
        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_education;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_education_classic;
        }

        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            return context.getResources().getString(R.string.wp_now_activity_name_education);
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext context) {
            IEducationComponentAPI eduComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);
            if (eduComponentAPI == null) {
                return false;
            }

            return eduComponentAPI.checkPatientEducationAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext context) {
            IEducationComponentAPI eduComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);
            if (eduComponentAPI == null) {
                return false;
            }

            return eduComponentAPI.checkEncounterEducationAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String fragmentTag) {
            IEducationComponentAPI eduComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Education, IEducationComponentAPI.class);
            if (eduComponentAPI == null) {
                return null;
            }

            return eduComponentAPI.createEducationFragment(encounterContext, fragmentTag, false);
        }
    },
    @SerializedName("WB_QUESTIONNAIRES")
    Questionnaires {
        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_questionnaires;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_questionnaires_classic;
        }

        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            return context.getResources().getString(R.string.wp_now_activity_name_questionnaires);
        }

        // The null check on context short-circuits, so a null PatientContext yields false without
        // calling the component.
        @Override
        public boolean hasSecurityForPatient(PatientContext context) {
            IQuestionnairesComponentAPI questionnairesComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
            return questionnairesComponentAPI != null && context != null
                    && questionnairesComponentAPI.getQuestionnairesAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;

        }

        // Same pattern at encounter level: a missing component or null context gives false before
        // the access call runs.
        @Override
        public boolean hasSecurityForEncounter(EncounterContext context) {
            IQuestionnairesComponentAPI questionnairesComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
            return questionnairesComponentAPI != null && context != null
                    && questionnairesComponentAPI.getEncounterQuestionnaireAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String fragmentTag) {
            IQuestionnairesComponentAPI questionnairesComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Questionnaires, IQuestionnairesComponentAPI.class);
            if (questionnairesComponentAPI == null) {
                return null;
            }

            return questionnairesComponentAPI.getEncounterQuestionnairesFragment(encounterContext, context, fragmentTag);
        }
    },
    /**
     * ContinuingCare is encounter-only; its patient check returns false unconditionally.
     */
    @SerializedName("WB_CONTINUINGCARE")
    ContinuingCare {
        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_continuingcare;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_continuingcare_classic;
        }

        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            return context.getResources().getString(R.string.wp_now_activity_name_continuing_care);
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext context) {
            // this is not supported as a Patient level activity;
            return false;
        }

        // A null EncounterContext is rejected by the && chain before checkEncounterAccess is
        // called.
        @Override
        public boolean hasSecurityForEncounter(EncounterContext context) {
            IContinuingCareComponentAPI continuingCareComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ContinuingCare, IContinuingCareComponentAPI.class);
            return continuingCareComponentAPI != null && context != null
                    && continuingCareComponentAPI.checkEncounterAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;

        }

        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String fragmentTag) {
            IContinuingCareComponentAPI continuingCareComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.ContinuingCare, IContinuingCareComponentAPI.class);
            if (continuingCareComponentAPI == null) {
                return null;
            }

            return continuingCareComponentAPI.createContinuingCareFragment(encounterContext, context, fragmentTag);
        }
    },
    /**
     * Messages is encounter-only like ContinuingCare and Requests, and follows the same
     * null-guarded access pattern.
     */
    @SerializedName("WB_MESSAGES")
    Messages {
        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_messages;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_messages_classic;
        }

        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            return context.getResources().getString(R.string.wp_now_activity_name_messages);
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext context) {
            // this is not supported as a Patient level activity;
            return false;
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext context) {
            IMessagingComponentAPI messagingComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            return messagingComponentAPI != null && context != null
                    && messagingComponentAPI.getEncounterMessagingAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;

        }

        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String fragmentTag) {
            IMessagingComponentAPI messagingComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            if (messagingComponentAPI == null) {
                return null;
            }

            return messagingComponentAPI.getEncounterMessagesFragment(encounterContext, context, fragmentTag);
        }
    },

    /**
     * Consents uses the MyDocuments component and reuses the documents icon and name resources.
     */
    @SerializedName("WB_CONSENTS")
    Consents {
        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_mydocuments;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_mydocuments_classic;
        }

        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            return context.getResources().getString(R.string.wp_now_activity_name_mydocuments);
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext context) {
            IMyDocumentsComponentAPI myDocumentsComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyDocuments, IMyDocumentsComponentAPI.class);
            return myDocumentsComponentAPI != null && context != null &&
                    myDocumentsComponentAPI.getDocumentsAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;
        }

        // Encounter access requires two ACCESS_ALLOWED results, the encounter documents check and
        // the general documents check, both called with the encounter context; either one failing
        // hides the feature.
        @Override
        public boolean hasSecurityForEncounter(EncounterContext context) {
            IMyDocumentsComponentAPI myDocumentsComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyDocuments, IMyDocumentsComponentAPI.class);
            return myDocumentsComponentAPI != null && context != null && myDocumentsComponentAPI.getEncounterDocumentsAccess(context) == ComponentAccessResult.ACCESS_ALLOWED
                && myDocumentsComponentAPI.getDocumentsAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;

        }

        // The trailing false is a fixed flag passed to the documents fragment factory.
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String fragmentTag) {
            IMyDocumentsComponentAPI myDocumentsComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyDocuments, IMyDocumentsComponentAPI.class);
            if (myDocumentsComponentAPI == null) {
                return null;
            }

            return myDocumentsComponentAPI.getEncounterDocumentsFragment(encounterContext, context, fragmentTag, false);
        }
    },
    /**
     * Requests is encounter-only; its patient check returns false unconditionally.
     */
    @SerializedName("WB_REQUESTS")
    Requests {
        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_requests;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_requests_classic;
        }

        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            return context.getResources().getString(R.string.wp_now_activity_name_requests);
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext context) {
            // this is not supported as a Patient level activity
            return false;
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext context) {
            IRequestsComponentAPI requestsComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Requests, IRequestsComponentAPI.class);
            return requestsComponentAPI != null && context != null
                    && requestsComponentAPI.getEncounterRequestsAccess(context) == ComponentAccessResult.ACCESS_ALLOWED;

        }

        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String fragmentTag) {
            IRequestsComponentAPI requestsComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Requests, IRequestsComponentAPI.class);
            if (requestsComponentAPI == null) {
                return null;
            }

            return requestsComponentAPI.getEncounterRequestsFragment(encounterContext, context, fragmentTag);
        }
    },
    /**
     * Custom has no launch fragment (the base returns null) and is the only constant that
     * overrides launchDeepLinkActivity.
     */
    @SerializedName("WB_CUSTOM_FDI")
    Custom {
        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_custom_fdi;
        }

        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_custom_fdi_classic;
        }

        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            return context.getResources().getString(R.string.wp_now_activity_name_custom);
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext context) {
            // this feature does not have the concept of security
            return true;
        }

        @Override
        public boolean hasSecurityForEncounter(EncounterContext context) {
            // this feature does not have the concept of security
            return true;
        }

        // Deep-link navigation replaces the fragment path for this feature; if the DeepLinkManager
        // component is absent the call returns without doing anything.
        @Override
        public void launchDeepLinkActivity(Context context, IPEPerson person, String linkToLaunch) {
            IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
            if (deepLinkComponentAPI != null) {
                Map<DeepLinkParam, Object> params = new HashMap<>();
                // person is dereferenced here, so it must be non-null whenever the deep-link
                // component is available.
                params.put(DeepLinkParam.WprId, person.getIdentifier());
                Set<DeepLinkOption> options = new HashSet<>();
                // SwitchPersonContext is passed so the navigation switches to the given person's
                // context, keyed by the WprId parameter set above.
                options.add(DeepLinkOption.SwitchPersonContext);
                deepLinkComponentAPI.navigateToLink(context, linkToLaunch, params, options);
            }
        }
    },
    /**
     * OnboardingVideo opens as a dialog rather than a workflow, and is available only when a Now
     * title exists.
     */
    @SerializedName("WB_ONBOARDINGVIDEO")
    OnboardingVideo {
        @Override
        public int getIcon() {
            return R.drawable.wp_now_icon_moviecamera;
        }

        // Under the classic theme this feature falls back to the same missing-icon drawable that
        // the base method returns.
        @Override
        public int getClassicIcon() {
            return R.drawable.wp_now_icon_missing;
        }

        @Override
        public String getDefaultName(Context context, PatientContext patientContext) {
            return context.getResources().getString(R.string.wp_now_activity_name_onboarding_video);
        }

        // Unlike the other constants, this method has side effects: it logs, opens Now for the
        // encounter, and then returns a new dialog each time it is called.
        @Override
        public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String fragmentTag) {
            // The same key is logged as both launched and viewed at fragment creation, before the
            // dialog is shown.
            VideoResponseViewModel.logVideoLaunched("OnboardingVideoBedsideMobile");
            VideoResponseViewModel.logVideoViewed("OnboardingVideoBedsideMobile");
            IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            // The dialog is built from the component's current Now title, the same value
            // hasSecurityForEncounter requires to be non-blank.
            DialogFragment dialogFragment = EmbeddedVideoFragment.newInstance(myChartNowComponentAPI.getNowTitle());
            // Theme 0 tells DialogFragment to keep its default theme while removing the title
            // area.
            dialogFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            // The descriptor passed here is the same string as this constant's SerializedName
            // value.
            myChartNowComponentAPI.openNowForEncounter(context, encounterContext, "WB_ONBOARDINGVIDEO");
            return dialogFragment;
        }

        // ALERT navigation matches the DialogFragment returned above; every other constant keeps
        // NEW_WORKFLOW.
        @Override
        public NavigationType getNavigationType() {
            return NavigationType.ALERT;
        }

        @Override
        public boolean hasSecurityForPatient(PatientContext context) {
            return false; // Does not support Patient level
        }

        // Access depends only on the Now title: a null, empty or whitespace title hides the
        // feature, and the encounter context is not consulted.
        @Override
        public boolean hasSecurityForEncounter(EncounterContext context) {
            IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            return !StringUtils.isBlank(myChartNowComponentAPI.getNowTitle());
        }

    };

    /**
     * Return the icon for this feature when running under the default theme.
     */
    public int getIcon() {
        // Constants that do not override this method show the missing-icon drawable.
        return R.drawable.wp_now_icon_missing;
    }

    /**
     * Return the icon for this feature when running under the classic MyChart theme.
     */
    public int getClassicIcon() {
        return R.drawable.wp_now_icon_missing;
    }

    /**
     * Return the default name for this feature. This may be overridden to provide meaningful names based on current patient context.
     */
    public abstract String getDefaultName(Context context, PatientContext patientContext);

    /**
     * Returns the navigation type we should use for this activity.
     */
    public NavigationType getNavigationType() {
        // NEW_WORKFLOW is the default; only OnboardingVideo overrides it.
        return NavigationType.NEW_WORKFLOW;
    }

    /**
     * The alert or alerts that map to this feature. This will be null if the feature has no alerts.
     */
    public List<IPEAlert.PEAlertType> getAlertTypes() {
        // Callers must handle null here, because every constant except Results inherits this
        // return value.
        return null;
    }

    /**
     * Return true if this item is a widget, false if it should use the generate feature behavior.
     */
    public boolean isWidget() {
        return false;
    }

    /**
     * Default false; Problems is the only constant that overrides it.
     */
    public boolean isButtonPlus() {
        return false;
    }

    /**
     * Returns true if the feature is available for the specified patient context.
     */
    public boolean hasSecurityForPatient(PatientContext context) {
        // Deny by default, so a constant that does not override this method is never available at
        // patient level.
        return false;
    }

    /**
     * Returns true if the feature is available for the specified encounter context.
     */
    public boolean hasSecurityForEncounter(EncounterContext context) {
        // Deny by default at encounter level, so a new constant stays hidden until it supplies its
        // own check.
        return false;
    }

    /**
     * Return the fragment for this feature. Return <code>null</code> if the view is rendered differently.
     */
    public Fragment getLaunchFragment(PatientContext patientContext, EncounterContext encounterContext, Context context, String fragmentTag) {
        // Custom and Problems-style overrides aside, null here is also what overrides return when
        // their component is not registered.
        return null;
    }

    /**
     * Launches the deep link activity from the specified context with the user identifier.
     */
    public void launchDeepLinkActivity(Context context, IPEPerson person, String linkToLaunch) {
        // do nothing
    }

    /**
     * Sometimes alert types we are looking for are at the encounter level only, so this method helps us look for those specific alert types
     */
    public List<IPEAlert.PEAlertType> getEncounterSpecificAlertTypes() {
        // Like getAlertTypes, this returns null for every constant except Results.
        return null;
    }

    /**
     * Finds the activity based on the activity descriptor.
     */
    public static MyChartNowFeatureType enumFromActivity(String activity) {
        // Null, empty or whitespace input returns null without scanning the constants.
        if (StringUtils.isBlank(activity)) {
            return null;
        }

        // The scan follows declaration order and returns the first match; the descriptors are all
        // distinct, so at most one constant can match.
        for (MyChartNowFeatureType featureType : values()) {
            String activityDescriptor = getFeatureActivityDescriptor(featureType);
            // Matching ignores case, so "wb_results" and "WB_RESULTS" both resolve to Results.
            if (activityDescriptor != null && activityDescriptor.equalsIgnoreCase(activity)) {
                return featureType;
            }
        }

        return null;
    }

    /**
     * Returns the library activity descriptor for the feature type.
     */
    public static String getFeatureActivityDescriptor(MyChartNowFeatureType featureType) {
        // The annotation lives on the enum constant's field, not on its value, so it has to be
        // read through reflection.
        SerializedName annotation = null;
        try {
            // Enum constants are public static fields named by name(), so getField finds them; the
            // exception only arises if no such field exists, and then the method returns null.
            Field enumValue = MyChartNowFeatureType.class.getField(featureType.name());
            annotation = enumValue.getAnnotation(SerializedName.class);
        } catch (NoSuchFieldException ignored) {
        }

        // Returns the SerializedName string, for example "WB_MEDICATIONS" for Medications, or null
        // when the annotation is absent.
        return annotation != null ? annotation.value() : null;
    }
}
