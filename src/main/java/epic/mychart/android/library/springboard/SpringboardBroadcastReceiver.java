/*
 * Reacts to three broadcast actions by dropping cached springboard data: the campaigns for one
 * patient, or the cached providers. Other actions, and intents without an action, are ignored.
 */
package epic.mychart.android.library.springboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Drops the springboard's cached campaigns or care team when another screen reports they have
 * changed, so the springboard reloads them from the server.
 */
public class SpringboardBroadcastReceiver extends BroadcastReceiver {

    private static final String CAMPAIGNS_REFRESH = "WPCampaigns.PatientCampaignsRefresh";
    private static final String COMMUNITY_CONNECTION_UPDATE = "epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE";
    private static final String CARE_TEAM_WIDGET_NEED_RELOADED = "epic.mychart.android.library.utilities.CARE_TEAM_WIDGET_NEED_RELOADED";
    /**
     * Extra holding the index of the patient whose campaigns changed.
     */
    private static final String PATIENT_INDEX_KEY = "patient_intent_index_key";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case CAMPAIGNS_REFRESH:
                // Without the patient index extra nothing is removed; the default of 0 is never
                // used, because the extra is checked first.
                if (intent.hasExtra(PATIENT_INDEX_KEY)) {
                    SpringboardDataCache.removeCampaigns(intent.getIntExtra(PATIENT_INDEX_KEY, 0));
                }
                break;
            // Both actions share the same step.
            case COMMUNITY_CONNECTION_UPDATE:
            case CARE_TEAM_WIDGET_NEED_RELOADED:
                SpringboardDataCache.clearProviders();
                break;
        }
    }
}
