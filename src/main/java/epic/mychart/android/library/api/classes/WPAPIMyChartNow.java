package epic.mychart.android.library.api.classes;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.api.enums.WPAPIAccessResult;
import epic.mychart.android.library.api.enums.WPAPIErrorType;
import epic.mychart.android.library.api.enums.WPAPIMyChartNowActivity;
import epic.mychart.android.library.api.interfaces.listeners.IWPMyChartNowFeatureListListener;
import epic.mychart.android.library.components.ComponentHostFragment;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class containing methods for accessing and launching MyChart Now activities.
 */
public class WPAPIMyChartNow {

    /**
     * Private constructor to block users from constructing an instance of this class.
     */
    private WPAPIMyChartNow() {}

    /**
     * Returns a WPAPIAccessResult value indicating whether or not the user is allowed to access MyChart Now activities.
     * @return An enumerator value representing whether or not access to MyChart Now activities is allowed.
     */
    public static WPAPIAccessResult accessResultForMyChartNow() {
        // Check whether a Now component is registered.
        IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);

        // Attempt to create a PatientContext to represent the current user and patient.
        PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentPatientAccess());

        // Login is checked before the component, so a missing session reports NOT_AUTHENTICATED
        // even when no Now component is registered.
        if (!SessionUtil.isLoggedIn() || patientContext == null) {
            // The user needs to log in.
            return WPAPIAccessResult.NOT_AUTHENTICATED;
        } else if (myChartNowComponentAPI == null) {
            // No Now component is registered in the client, so the server is never asked.
            return WPAPIAccessResult.MISSING_CLIENT_COMPONENT;
        } else {
            // We have a valid Now component, so make sure the server has a Now service configured.
            ComponentAccessResult nowAccess = myChartNowComponentAPI.getNowAccess(patientContext);

            // Only the two known server results get their own values; any other non-allowed result
            // falls through to UNKNOWN_ERROR below.
            if (nowAccess == ComponentAccessResult.MISSING_SERVER_UPDATE) {
                return WPAPIAccessResult.MISSING_SERVER_UPDATE;
            } else if (nowAccess == ComponentAccessResult.MISSING_SECURITY) {
                return WPAPIAccessResult.MISSING_SECURITY;
            } else if (nowAccess != ComponentAccessResult.ACCESS_ALLOWED) {
                // Catches every access result other than the three named ones, so a new
                // ComponentAccessResult value is reported as UNKNOWN_ERROR rather than allowed.
                return WPAPIAccessResult.UNKNOWN_ERROR;
            }
        }

        // Reached only when logged in, the component exists and the server returned
        // ACCESS_ALLOWED.
        return WPAPIAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Loads the names of the MyChart Now activities and passes them to the listener.
     * @param listener IWPMyChartNowFeatureListListener instance that is notified when the feature list loads.
     */
    public static void getMyChartNowFeatureList(final IWPMyChartNowFeatureListListener listener) {
        // Both lookups run before either check; the component is checked first, so a missing
        // component wins over a missing patient context in the error reported.
        IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentPatientAccess());

        // Check that a Now component is configured.
        if (myChartNowComponentAPI == null) {
            listener.onNotGetMyChartNowFeaturesWithError(new WPAPIError("MyChart Now component is not registered.", WPAPIErrorType.GENERIC_FAILURE));
            return;
        }

        // Check that the session patient context was retrieved.
        if (patientContext == null) {
            listener.onNotGetMyChartNowFeaturesWithError(new WPAPIError("Patient context was not available.", WPAPIErrorType.GENERIC_FAILURE));
            return;
        }

        // Load the activities available from the server.
        myChartNowComponentAPI.loadActivities(patientContext, new IMyChartNowComponentAPI.OnMyChartNowActivitiesLoaded() {
            @Override
            public void myChartNowActivitiesLoaded(List<String> myChartNowActivities) {
                // An empty list counts as a failure, so the success callback never receives an
                // empty list.
                if (myChartNowActivities != null && myChartNowActivities.size() > 0) {
                    // Activities successfully loaded; copy them into an ArrayList<String> for return.
                    ArrayList<String> myChartNowFeatures = new ArrayList<>(myChartNowActivities);
                    // Invoke the listener callback with the return value.
                    listener.onGetMyChartNowFeatures(myChartNowFeatures);
                } else {
                    // Activities were unable to be loaded; invoke the listener callback with an error result.
                    listener.onNotGetMyChartNowFeaturesWithError(new WPAPIError("MyChart Now activities are not available.", WPAPIErrorType.GENERIC_FAILURE));
                }
            }

            // The resource id is dropped; callers get the same generic message as for an empty
            // result.
            @Override
            public void myChartNowActivitiesError(int errorResId) {
                // Activities were unable to be loaded; invoke the listener callback with an error result.
                listener.onNotGetMyChartNowFeaturesWithError(new WPAPIError("MyChart Now activities are not available.", WPAPIErrorType.GENERIC_FAILURE));
            }
        });
    }

    /**
     * Returns a String value representing the associated MyChart Now activity. This should be accepted when creating an intent to launch a MyChart Now activity.
     * @param activity A WPAPIMyChartNowActivity value for which to retrieve the activity descriptor.
     * @return String value representing the activity. The descriptor to be provided in the intent when launching a MyChart Now activity.
     */
    public static String getMyChartNowFeatureNameForActivity(WPAPIMyChartNowActivity activity) {
        // Stays UNSUPPORTED for any activity value with no case below, so its descriptor is
        // returned.
        BaseFeatureType featureType = BaseFeatureType.UNSUPPORTED;

        // A null activity throws a NullPointerException here, since switching on a null enum does.
        switch (activity) {
            case CARE_TEAM:
                featureType = BaseFeatureType.CARE_TEAM;
                break;
            case EDUCATION:
                featureType = BaseFeatureType.EDUCATION;
                break;
            case MEDICATIONS:
                featureType = BaseFeatureType.MEDICATIONS_LIST;
                break;
            case QUESTIONNAIRES:
                featureType = BaseFeatureType.QUESTIONNAIRES;
                break;
            case TEST_RESULTS:
                featureType = BaseFeatureType.TEST_RESULTS_LIST;
                break;
            case DOCUMENT_CENTER:
                featureType = BaseFeatureType.MY_DOCUMENTS;
                break;
        }

        // Several cases map to differently named feature types, such as MEDICATIONS to
        // MEDICATIONS_LIST and DOCUMENT_CENTER to MY_DOCUMENTS.
        return featureType.getActivityDescriptor();
    }

    /**
     * Returns a Fragment representing the MyChart Now summary page.
     * @return A Fragment representing the MyChart Now summary page.
     */
    public static Fragment getMyChartNowFragment() {
        IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
        PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(), SessionStore.getUser(), SessionStore.getCurrentPatientAccess());

        // Returns null when there is no session patient context, no component, or the component
        // supplies no fragment.
        if (patientContext != null && myChartNowComponentAPI != null) {
            // Get the fragment from the component.
            Fragment nowSummaryFragment = myChartNowComponentAPI.getNowSummaryFragment(patientContext);

            if (nowSummaryFragment != null) {
                // Return a hosted fragment to display the summary page.
                return ComponentHostFragment.wrapFragment(nowSummaryFragment);
            }
        }

        return null;
    }

    /**
     * Creates an intent for the provided subscriber activity data. This uses the Now component API to provide a deep link.
     * @param context Current context.
     * @param dataKeyValues Map with key, value pairs of subscriber activity data to be passed to the deep link.
     * @return Intent to be launched based on the subscriber activity data, or null if no Now component is registered.
     */
    public static Intent makeMyChartNowDeepLinkIntent(Context context, Map<String, String> dataKeyValues) {
        IMyChartNowComponentAPI myChartNowComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);

        // Without a registered component there is no deep link, and null is returned instead of an
        // intent.
        if (myChartNowComponentAPI != null) {
            return myChartNowComponentAPI.createNowIntent(context, dataKeyValues);
        }

        return null;
    }
}
