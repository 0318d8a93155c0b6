/*
 * Draws the tab bar for a feature: an encounter tab that is always present when the encounter maps
 * to a known context ID, and a patient tab only when the feature grants patient security. Clicking
 * a tab stores the chosen switcher context, animates the selection and tells the parent fragment
 * if it listens for context switches. Each tab shows a badge counted from alerts that match the
 * feature type's alert types, and the counts are refreshed whenever a local broadcast reports that
 * patient alerts were invalidated. The receiver is registered when the view is built with tabs and
 * unregistered in onDestroyView.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI.IMyChartNowSwitcher;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI.MyChartNowSwitcherContext;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI.OnMyChartNowContextSwitchListener;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.MyChartNowFeatureType;
import com.brivitra.patientengagement.mychartnow.models.NowContextID;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.brivitra.patientengagement.mychartnow.views.NowSwitcherItemView;

public class NowSwitcherFragment extends Fragment implements IMyChartNowSwitcher {

    private static final String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.mychartnow.fragments.NowSwitcherFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_FEATURE_TYPE = "com.brivitra.patientengagement.mychartnow.fragments.NowSwitcherFragment.KEY_FEATURE_TYPE";

    private LinearLayout switcherContainer;
    private NowSwitcherItemView patientTab;
    private NowSwitcherItemView encounterTab;

    /**
     * Kept as a field so the same receiver instance can be unregistered in onDestroyView.
     */
    private BroadcastReceiver alertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onAlertInvalidated();
        }
    };

    /**
     * Starts as Encounter to match the encounter tab, which onCreateView marks selected first.
     */
    private MyChartNowSwitcherContext switcherContext = MyChartNowSwitcherContext.Encounter;

    @SuppressWarnings("deprecation")
    private EncounterContext getEncounterContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)) {
            return getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        return null;
    }

    /**
     * The argument is an enum ordinal, with -1 meaning no type; for example, a stored 2 maps back
     * to values()[2], so this relies on the enum order at write and read time being the same.
     */
    private MyChartNowFeatureType getFeatureType() {
        MyChartNowFeatureType ret = null;
        if (getArguments() != null && getArguments().containsKey(KEY_FEATURE_TYPE)) {
            int index = getArguments().getInt(KEY_FEATURE_TYPE);
            if (index != -1) {
                ret = MyChartNowFeatureType.values()[index];
            }
        }
        return ret;
    }

    public static IMyChartNowSwitcher newInstance(EncounterContext encounterContext, MyChartNowFeatureType featureType) {
        NowSwitcherFragment fragment = new NowSwitcherFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        // Enums are stored by ordinal, so a null type is written as -1 rather than left out.
        args.putInt(KEY_FEATURE_TYPE, featureType == null ? -1 : featureType.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public MyChartNowSwitcherContext getSwitcherContext() {
        return switcherContext;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    /**
     * Null items and items without a switcher context change nothing and notify no one.
     */
    private void selectSwitcherItem(NowSwitcherItemView switcherItem) {
        if (switcherItem == null) {
            return;
        }

        MyChartNowSwitcherContext newContext = switcherItem.getSwitcherContext();
        if (newContext != null) {
            switcherContext = newContext;

            boolean encounterSelected = newContext == MyChartNowSwitcherContext.Encounter;
            boolean patientSelected = newContext == MyChartNowSwitcherContext.Patient;

            if (encounterTab != null) {
                encounterTab.setSelectedAnimated(encounterSelected, true);
            }
            if (patientTab != null) {
                patientTab.setSelectedAnimated(patientSelected, true);
            }

            // Only the parent fragment is told, and only if it implements the listener; an
            // activity host gets no callback.
            Fragment parent = getParentFragment();
            if (parent instanceof OnMyChartNowContextSwitchListener) {
                ((OnMyChartNowContextSwitchListener)parent).onContextSwitched(newContext);
            }
        }
    }

    private void onAlertInvalidated() {
        updateBadgeCounts();
    }

    /**
     * Each tab's badge is set to 0 when its source data or the feature type is missing, so stale
     * counts are cleared rather than kept.
     */
    private void updateBadgeCounts() {
        IPEEncounter encounter = null;
        IPEPatient patient = null;

        EncounterContext encounterContext = getEncounterContext();
        MyChartNowFeatureType featureType = getFeatureType();

        if (encounterContext != null) {
            encounter = encounterContext.getEncounter();
            patient = encounterContext.getPatient();
        }

        if (encounterTab != null) {
            int count = 0;
            if (encounter != null && featureType != null) {
                // Encounter alerts are read for the context's patient and filtered to the
                // feature's encounter-specific alert types, while the patient tab below uses the
                // patient's own alerts and the general alert types.
                count = IPEAlert.PEAlertType.getEncounterBadgeCountForAlertTypes(encounter.getAlerts(encounterContext.getPatient()), featureType.getEncounterSpecificAlertTypes());
            }
            encounterTab.setBadgeCount(count);
        }

        if (patientTab != null) {
            int count = 0;
            if (patient != null && featureType != null) {
                count = IPEAlert.PEAlertType.getBadgeCountForAlertTypes(patient.getAlerts(), featureType.getAlertTypes());
            }
            patientTab.setBadgeCount(count);
        }
    }

    private void onSwitcherItemClicked(NowSwitcherItemView item) {
        selectSwitcherItem(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // A view rebuilt on the same instance drops the old container and tab references so clicks
        // and badge updates cannot reach views from the previous layout.
        if (switcherContainer != null) {
            switcherContainer.removeAllViews();
            switcherContainer = null;
            encounterTab = patientTab = null;
        }
        switcherContainer = (LinearLayout)inflater.inflate(R.layout.wp_mychart_now_switcher_fragment, parent, false);
        MyChartNowFeatureType feature = getFeatureType();
        EncounterContext encounterContext = getEncounterContext();
        // An empty container is returned when the inputs are missing, with no tabs, no elevation
        // and no receiver registered.
        if (feature == null || encounterContext == null || encounterContext.getEncounter() == null) {
            return switcherContainer;
        }

        // Only NowEncounter supplies a context ID string; any other encounter passes null, and an
        // unknown ID ends the build below.
        NowContextID contextID = NowContextID.getValueFromString(encounterContext.getEncounter() instanceof NowEncounter ? ((NowEncounter) encounterContext.getEncounter()).getContextId() : null);
        if (contextID == null) {
            return switcherContainer;
        }

        // The pixel size is converted to float, and elevation stays 0 without a context; the
        // bounds outline gives the parent container a rectangular shadow.
        if (parent != null) {
            Context context = getContext();
            float elevation = 0;
            if (context != null) {
                elevation = context.getResources().getDimensionPixelSize(R.dimen.wp_mychart_now_switcher_elevation);
            }
            parent.setOutlineProvider(ViewOutlineProvider.BOUNDS);
            parent.setElevation(elevation);
        }

        encounterTab = createSwitcherItem(MyChartNowSwitcherContext.Encounter, contextID);
        // The second argument turns off animation for the first draw, while clicks animate.
        encounterTab.setSelectedAnimated(true, false);

        // The patient tab uses the None context ID for its label and icon rather than the
        // encounter's ID.
        if (feature.hasSecurityForPatient(encounterContext)) {
            patientTab = createSwitcherItem(MyChartNowSwitcherContext.Patient, NowContextID.None);
        }

        Context context = getContext();
        if (context != null) {
            // Registered only after the tabs exist, so a broadcast can update their badges
            // straight away.
            LocalBroadcastManager.getInstance(context).registerReceiver(alertReceiver, new IntentFilter("WPAPIAlerts.Patient_Alert_Invalidated"));
        }

        updateBadgeCounts();

        return switcherContainer;
    }

    @Override
    public void onDestroyView() {
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(alertReceiver);
        }
        super.onDestroyView();
    }

    private NowSwitcherItemView createSwitcherItem(MyChartNowSwitcherContext myChartContext, NowContextID contextID) {
        NowSwitcherItemView item = new NowSwitcherItemView(getContext());
        item.setSwitcherContext(myChartContext);
        MyChartNowFeatureType featureType = getFeatureType();
        item.setLabel(contextID.getTabName(featureType));
        item.setImage(contextID.getTabIcon(featureType));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v instanceof NowSwitcherItemView) {
                    NowSwitcherFragment.this.onSwitcherItemClicked((NowSwitcherItemView)v);
                }
            }
        });
        // Zero width with weight 1 makes each tab take an equal share of the row, so one tab fills
        // it and two split it in half.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        switcherContainer.addView(item, params);
        return item;
    }
}
