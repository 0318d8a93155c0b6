/*
 * Builds the patient's activity grid from feature tiles and keeps each tile's badge count in step
 * with alerts. The attaching context must implement ActivitiesHost, which supplies the
 * host-specific tiles; onCreate reads the patient and an optional descriptor filter from the
 * arguments. onCreateView assembles the tiles with SpringboardFeatureBuilder into a
 * SmartGridLayout and applies the badge counts that AlertManager already has. While resumed, the
 * fragment is registered with AlertManager, and each onAlertsUpdated recomputes the per-type
 * counts in _badgeCounts and refreshes the tiles on screen.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.ui.SmartGridLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.AlertManager;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.customactivities.PostLoginMyChartActivity;
import epic.mychart.android.library.fragments.MyChartFragment;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.DensityUtil;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment class for the Activities section on the patient Springboard.
 */
public class PatientActivitiesFragment extends MyChartFragment implements AlertManager.AlertListener {
    /**
     * Bundle key for the parcelable patient whose features and alerts are shown.
     */
    private final static String ARG_PATIENT =
            ".springboard.WPPatientActivityFragment#ARG_PATIENT";

    /**
     * Bundle key for the optional descriptor filter, stored as a String array.
     */
    private final static String ARG_FILTERED_ACTIVITY_DESCRIPTORS =
            ".springboard.WPPatientActivityFragment#ARG_FILTERED_ACTIVITY_DESCRIPTORS";

    /**
     * Set in onAttach and cleared in onDetach; onCreateView dereferences it, so views must only be
     * built while attached.
     */
    private ActivitiesHost _host;
    private ActivityAdapter _activityAdapter;

    /**
     * Stays null when newInstance was given no filter, and is passed as-is to the feature builder.
     */
    private List<String> _filteredDescriptors;
    private PatientAccess _patient;
    /**
     * Totals of alert counts keyed by alert type string. The same map object is handed to the
     * feature builder, so tiles are created with the current counts.
     */
    private Map<String,Integer> _badgeCounts = new HashMap<>();

    /**
     * Null until onCreateView runs; updateBadges checks it so alerts that arrive before the view
     * exists only update the map.
     */
    private SmartGridLayout mGridLayout = null;

    public interface ActivitiesHost {
        List<? extends FeatureTile> getActivities();
    }

    public PatientActivitiesFragment() {
        // Required empty public constructor
    }

    /**
     * The filter is only written when non-null, which is how onCreate tells "no filter" apart from
     * an empty one.
     */
    public static PatientActivitiesFragment newInstance(PatientAccess patient, List<String> filteredActivityDescriptors) {
        PatientActivitiesFragment fragment = new PatientActivitiesFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PATIENT, patient);

        if(filteredActivityDescriptors != null) {
            args.putStringArray(ARG_FILTERED_ACTIVITY_DESCRIPTORS,
                    filteredActivityDescriptors.toArray(new String[filteredActivityDescriptors.size()]));
        }

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Rebuilds the badge totals from scratch, so a type with no remaining alerts loses its badge.
     * Counts of the same type add up: two alerts of one type with counts 2 and 3 give 5. Alerts
     * marked hidden from the springboard are skipped entirely. Only children backed by a
     * SpringboardFeatureItem have their badge views refreshed, and only once the adapter exists.
     */
    public void updateBadges(List<BaseAlert> alerts)
    {
        _badgeCounts.clear();
        for (BaseAlert alert : alerts)
        {
            if (alert.isHiddenFromSpringboard())
            {
                continue;
            }

            if (_badgeCounts.containsKey(alert.getAlertType().getTypeString()))
            {
                _badgeCounts.put(alert.getAlertType().getTypeString(),
                        _badgeCounts.get(alert.getAlertType().getTypeString())+((alert.getCount())));
            }
            else
            {
                _badgeCounts.put(alert.getAlertType().getTypeString(),
                        alert.getCount());
            }
        }

        if (mGridLayout != null && mGridLayout.getChildCount() > 0) {
            for (int i = 0; i < mGridLayout.getChildCount(); ++i) {
                View currView = mGridLayout.getChildAt(i);
                Object item = ActivityAdapter.getItemFromView(currView);
                if (item instanceof SpringboardFeatureItem && _activityAdapter != null) {
                    _activityAdapter.updateBadgeViews(currView, _badgeCounts);
                }
            }
        }
    }

    @Override
    public void onAlertsUpdated(PatientAccess patient, List<BaseAlert> alerts)
    {
        updateBadges(alerts);
    }

    /**
     * Failure leaves _badgeCounts and the tiles at their last values.
     */
    @Override
    public void onAlertsFailed(PatientAccess patient)
    {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails fast with ClassCastException when the context does not implement ActivitiesHost,
        // because onCreateView needs _host for its tiles.
        if (context instanceof ActivitiesHost) {
            _host = (ActivitiesHost) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement " + ActivitiesHost.class.getName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            _patient = args.getParcelable(ARG_PATIENT);

            String[] filteredDescriptor = args.getStringArray(ARG_FILTERED_ACTIVITY_DESCRIPTORS);
            if(filteredDescriptor != null) {
                // Arrays.asList gives a fixed-size list backed by the array.
                _filteredDescriptors = Arrays.asList(filteredDescriptor);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No view is built for a logged-out session.
        if (!SessionUtil.isLoggedIn()) {
            return null;
        }
        View view = inflater.inflate(R.layout.wp_spr_patient_activities_item_fragment, container, false);

        mGridLayout = (SmartGridLayout)view.findViewById(R.id.wp_fragment_pt_activities_item_grid);
        //Format the section title
        TextView titleView = (TextView)view.findViewById(R.id.wp_fragment_pt_activities_item_title);
        DensityUtil.formatTitle(titleView);

        //Set now location to title if applicable
        String location = null;
        // The location label comes from the session's current patient, not from the argument
        // patient. The title text is only replaced when both the component API and a non-empty
        // label are available.
        PatientAccess patient = SessionStore.getCurrentPatient();
        if(patient != null) {
            location = patient.getNowContextId();
        }
        if(!StringUtil.isNullOrEmpty(location)) {
            // Get component api
            IMyChartNowComponentAPI componentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class);
            // Show the location title if there is one
            if(componentAPI != null) {
                CharSequence formattedLocation = componentAPI.getNowItemLabel(getContext(), location);
                if(!StringUtil.isNullOrEmpty(formattedLocation)) {
                    titleView.setText(formattedLocation);
                }
            }
        }

        // Rounds the item width resource to whole pixels for the grid.
        mGridLayout.setItemWidth(Math.round(getContext().getResources().getDimension(R.dimen.wp_main_pt_activity_item_width)));

        List<SpringboardItem> activities = new ArrayList<>();
        SpringboardFeatureBuilder featureBuilder = new SpringboardFeatureBuilder();
        featureBuilder.setPatient(_patient);

        // Three passes append to the same list in order: the host's activities, then remaining
        // features, then static items; the filter applies to the first two, and the badge map to
        // all three.
        featureBuilder.loadFeatures(getContext(), activities, _badgeCounts, _host.getActivities(), _filteredDescriptors);
        featureBuilder.addRemainingFeatures(getContext(), activities, _badgeCounts, _filteredDescriptors);
        featureBuilder.addStaticItems(getContext(), activities, _badgeCounts);

        // With no tiles, the grid is hidden and the empty-state view shown; _activityAdapter then
        // stays null, which updateBadges allows for.
        if (activities.size() > 0) {
            _activityAdapter = new ActivityAdapter(getActivity(), activities);
            for (int i = 0; i < activities.size(); i++) {
                // Passing null as the recycled view makes the adapter create a fresh view for each
                // position.
                View activityView = _activityAdapter.createItemView(i, null, mGridLayout);
                mGridLayout.addView(activityView);
            }
        }
        else {
            // If no activities were set, hide the grid and show the empty view
            mGridLayout.setVisibility(View.GONE);
            view.findViewById(R.id.wp_fragment_pt_activities_item_empty).setVisibility(View.VISIBLE);
        }

        // Applies the alerts AlertManager already holds for the patient, so badges show before any
        // new delivery.
        updateBadges(AlertManager.getInstance().getAlertsForPatient(_patient));

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        _host = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering while paused stops alert callbacks from touching the views until onResume
        // registers again.
        AlertManager.getInstance().unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Subscribe for notifications and make a request
        AlertManager.getInstance().registerListenerForPatient(this, _patient);
        AlertManager.getInstance().deliverAlertsTo(this.getContext(), this);

        // Only the PostLoginMyChartActivity host is told that the springboard resumed.
        if (getActivity() instanceof PostLoginMyChartActivity) {
            ((PostLoginMyChartActivity)getActivity()).onSpringboardFragmentResumed();
        }
    }
}
