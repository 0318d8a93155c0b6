package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

import java.util.List;
import java.util.Map;

/**
 * Entry points for MyChart Now: availability, fragments, intents, item metadata and requests.
 */
public interface IMyChartNowComponentAPI extends IComponentAPI {

    /**
     * Whether MyChart Now can be offered at all. This is separate from the per-patient
     * getNowAccess.
     */
    boolean isNowAvailable();

    /**
     * Retrieves the MyChart Now Fragment for the given patient.
     * @param patientContext PatientContext representing the patient the Fragment is rendered for
     * @return The Fragment for the given patient.
     */
    Fragment getNowFragment(PatientContext patientContext);

    /**
     * Gets an Intent that starts MyChart Now.
     * @param context The calling Context
     * @param nowContextData Context data passed to MyChart Now
     * @return An Intent with the application relevant MyChartNow logic
     */
    Intent createNowIntent(Context context, Map<String, String> nowContextData);

    /**
     * Sets whether Now is enabled for the current user.
     * @param enabled true to enabled the feature for the current user. false to disable.
     */
    void setNowEnabled(boolean enabled);

    /**
     * Use to retrieve a switcher for the given encounter and MyChart Now item type.
     * @param encounterContext The encounter context
     * @param nowItemType the MyChartNow item type that is currently being accessed
     * @return An IMyChartNowSwitcher
     */
    IMyChartNowSwitcher getNowSwitcher(EncounterContext encounterContext, String nowItemType);

    /**
     * Use to retrieve the MyChartNow brand title
     * @return The MyChartNow brand title name
     */
    String getNowTitle();

    /**
     * Use to retrieve the MyChart Now item names.
     * @return List of item names
     */
    List<String> getNowItemNames();

    /**
     * Detail view of MyChart Now for the patient.
     */
    Fragment getNowDetailFragment(PatientContext patientContext);

    /**
     * Summary view of MyChart Now for the patient.
     */
    Fragment getNowSummaryFragment(PatientContext patientContext);

    /**
     * Loads the activity list asynchronously. The result arrives through exactly one of the
     * listener's two callbacks.
     */
    void loadActivities(PatientContext patientContext, OnMyChartNowActivitiesLoaded listener);

    IMyChartNowItemFeedTheme getNowItemTheme(String nowItemType);

    /**
     * Opens MyChart Now from caller for the encounter, positioned at nowItemType.
     */
    void openNowForEncounter(Context caller, EncounterContext encounterContext, String nowItemType);

    /**
     * Builds a MyChart Now URL from the given query arguments.
     */
    String buildNowUrl(Map<String, String> queryArgs);

    CharSequence getNowItemLabel(Context context, String nowItemType);

    Fragment getNowFeedFragment(PatientContext patientContext, String itemType, boolean showTitle);

    /**
     * Position of nowItemType among the Now items, for ordering or selection.
     */
    int getNowItemIndex(String nowItemType);

    /**
     * Refreshes the cached Now items, which getNowItemNames and the item lookups read.
     */
    void reloadNowItems();

    ComponentAccessResult getNowAccess(PatientContext patientContext);

    /**
     * Gets the NOW context of the encounter with the given CSN, or null when no loaded NOW
     * information has that encounter.
     */
    String getNowContextId(String encounterCsn);

    /**
     * Sends a Now request of the given type. The String result or the failure is delivered to
     * listener.
     */
    void sendNowRequest(Context context, PatientContext patientContext, String type, OnWebServiceCompleteListener<String> listener);

    /**
     * Per-item visual theme. The *ResId getters return resource ids, while colors and the icon
     * need a Context to resolve.
     */
    interface IMyChartNowItemFeedTheme {
        int getPrimaryColorResId();
        int getSecondaryColorResId();
        int getTertiaryColorResId();

        int getMarginResId();

        int getCornerRadiusResId();

        int getBackgroundColor(Context context);

        int getIconColor(Context context);

        Drawable getIconDrawable(Context context);
    }

    interface IMyChartNowSwitcher {
        Fragment getFragment();
        MyChartNowSwitcherContext getSwitcherContext();
    }

    interface OnMyChartNowContextSwitchListener {
        void onContextSwitched(MyChartNowSwitcherContext context);
    }

    /**
     * Receives the result of loadActivities, either the full item list or an error code.
     */
    interface OnMyChartNowActivitiesLoaded {
        void myChartNowActivitiesLoaded(List<String> fullNowItems);
        void myChartNowActivitiesError(int code);
    }

    /**
     * Identifies whether a switcher currently shows patient-level or encounter-level content.
     */
    enum MyChartNowSwitcherContext {
        Patient,
        Encounter
    }
}
