/*
 * Questionnaire-answering screen manager: when the web view fragment stops, it sends a refresh
 * broadcast and then a questionnaires-complete broadcast through LocalBroadcastManager, and only
 * then runs the inherited stop handling. It also reports refresh as not allowed.
 */
package com.brivitra.patientengagement.questionnaires;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;

/**
 * The {@link MyChartWebViewFragmentManager} for displaying a questionnaire to be answered.
 */
public class QuestionnairesAnswerWebViewFragmentManager extends QuestionnairesWebViewFragmentManager {

    private void broadcastQuestionnairesComplete(MyChartWebViewFragment myChartWebViewFragment) {
        // A fragment with no context is not attached, so neither broadcast can be sent and the
        // method returns quietly.
        if (myChartWebViewFragment.getContext() == null) {
            return;
        }

        Intent intent = new Intent("IQuestionnairesComponentAPI.ACTION_QUESTIONNAIRES_COMPLETE");
        LocalBroadcastManager.getInstance(myChartWebViewFragment.getContext()).sendBroadcast(intent);
    }

    private void broadcastRefresh(MyChartWebViewFragment myChartWebViewFragment) {
        if (myChartWebViewFragment.getContext() == null) {
            return;
        }

        Intent intent = new Intent("MyChartWebViewFragmentManager.ACTION_REFRESH");
        LocalBroadcastManager.getInstance(myChartWebViewFragment.getContext()).sendBroadcast(intent);
    }

    @Override
    public void onFragmentStop(MyChartWebViewFragment myChartWebViewFragment) {
        // Refresh is sent before completion, so the two intents are queued in that order for
        // receivers that listen to both actions.
        broadcastRefresh(myChartWebViewFragment);

        broadcastQuestionnairesComplete(myChartWebViewFragment);

        super.onFragmentStop(myChartWebViewFragment);
    }

    @Override
    public boolean isRefreshAllowed() {
        return false;
    }
}
