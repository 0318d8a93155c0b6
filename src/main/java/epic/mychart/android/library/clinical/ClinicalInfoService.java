/*
 * Answers whether the care team and goals features are on for the session or for one patient, and
 * loads each one asynchronously. Availability checks read SessionStore feature flags and access
 * keys. The load methods build a CustomAsyncTask against the 2016 service namespace, parse the XML
 * reply into Provider or Goal lists, and call the listener's success or failure method. The
 * default loaders use the local user's patient index.
 */
package epic.mychart.android.library.clinical;

import java.util.List;

import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.sharedmodel.CareTeamResponse;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.XmlUtil;

/**
 * Loads a patient's care team and goals (2016 web services, GET careTeam and goals).
 */
public final class ClinicalInfoService {

    /**
     * Access key names, checked both for the whole session and per patient.
     */
    private static final String CARE_TEAM_SECURITY_POINT = "CARETEAM";
    private static final String GOALS_SECURITY_POINT = "GOALS";

    /**
     * Receives the patient's care team and the organizations whose care team could not be loaded.
     */
    public interface CareTeamListener {
        void onGetCareTeam(List<Provider> providers, List<OrganizationInfo> failedOrganizations);

        void onNotGetCareTeam();
    }

    /**
     * Receives the patient's goals.
     */
    public interface GoalsListener {
        void onGetGoals(List<Goal> goals, boolean isGoalsEnabled);

        void onNotGetGoals();
    }

    private ClinicalInfoService() {
    }

    //region Availability
    public static boolean isClinicalInfoAvailable() {
        // Session-level feature flag that both per-patient checks below also require.
        return SessionStore.hasFeature2016(AuthenticateResponse.Available2016Features.CLINICAL_INFO);
    }

    public static boolean isProviderWidgetAvailable() {
        return SessionStore.hasAccessKey(CARE_TEAM_SECURITY_POINT);
    }

    public static boolean isGoalsReviewAvailable() {
        return SessionStore.hasAccessKey(GOALS_SECURITY_POINT);
    }

    /**
     * Needs both the session feature and the patient's own care team key; if either is missing the
     * result is false.
     */
    public static boolean isCareTeamEnabled(PatientAccess patient) {
        return isClinicalInfoAvailable() && SessionStore.hasAccessKeyForPatient(CARE_TEAM_SECURITY_POINT, patient);
    }

    public static boolean isGoalsEnabled(PatientAccess patient) {
        return isClinicalInfoAvailable() && SessionStore.hasAccessKeyForPatient(GOALS_SECURITY_POINT, patient);
    }
    //endregion

    //region Care team
    public static void loadCareTeamDefault(CareTeamListener listener) {
        getCareTeam(SessionStore.getLocalUserIndex(), listener);
    }

    /**
     * Loads the care team of the patient at the index: Provider elements, with the organizations
     * that failed to answer in an Organizations element.
     */
    public static void getCareTeam(int patientIndex, final CareTeamListener listener) {
        // On success the reply XML is parsed for Provider elements and passed on with the
        // response's failed organizations. Any service error calls onNotGetCareTeam, which carries
        // no error details.
        CustomAsyncTask<CareTeamResponse> task = new CustomAsyncTask<>(new ResponseCallback<CareTeamResponse>() {
            @Override
            public void onSuccess(CareTeamResponse response) {
                List<Provider> providers = XmlUtil.parseCustomObjectList(response.getXml(), "Provider", Provider.class).getItems();
                listener.onGetCareTeam(providers, response.getOrganizations());
            }

            @Override
            public void onError(ServiceError error) {
                listener.onNotGetCareTeam();
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        // The reply is typed as CareTeamResponse, so the failed organization list arrives together
        // with the raw XML.
        task.setResponseType(CareTeamResponse.class);
        // No extra path segments are sent for the care team.
        task.getWithParams("careTeam", patientIndex, null);
    }
    //endregion

    //region Goals
    public static void loadGoalsForCondition(String condition, GoalsListener listener) {
        getGoals(SessionStore.getLocalUserIndex(), condition, listener);
    }

    /**
     * Loads the goals of the patient at the index, for one condition when one is given.
     */
    public static void getGoals(int patientIndex, String condition, final GoalsListener listener) {
        // The task is typed to String and sets no response type; the reply string is parsed
        // directly for Goal elements.
        CustomAsyncTask<String> task = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                List<Goal> goals = XmlUtil.parseCustomObjectList(response, "Goal", Goal.class).getItems();
                // isGoalsEnabled is always true on this path; a failure goes to onNotGetGoals
                // instead.
                listener.onGetGoals(goals, true);
            }

            @Override
            public void onError(ServiceError error) {
                listener.onNotGetGoals();
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2016_Service);
        // A null or empty condition sends no segment; otherwise the condition is the only segment.
        // Example: "diabetes" gives {"diabetes"}.
        String[] segments = condition == null || condition.length() == 0 ? null : new String[]{condition};
        task.getWithParams("goals", patientIndex, segments);
    }
    //endregion
}
