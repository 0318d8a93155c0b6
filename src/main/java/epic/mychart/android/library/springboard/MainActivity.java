/*
 * Hosts the springboard. On creation it starts a fragment that loads features; when that fragment
 * reports them through onFeaturesReady, the activity keeps the list and adds the patient fragment,
 * which reads the list back through getActivities. Both fragments are found by tag, so each is
 * added only once, even after the activity is recreated.
 */
package epic.mychart.android.library.springboard;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * The springboard shown after login when the home page is not available: the current patient's
 * goals, care team, campaigns and activities, once the organisation's custom features are loaded.
 */
public class MainActivity extends AppCompatActivity implements FeatureLoadingFragment.FeatureLoadingListener, PatientActivitiesFragment.ActivitiesHost {

    private static final String PATIENT_FRAGMENT_TAG = ".springboard.MainActivity#patientFragment";
    private static final String FEATURES_FRAGMENT_TAG = ".springboard.MainActivity#featuresFragment";

    private final List<FeatureTile> mActivities = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_springboard_main_activity);

        // The title is the current patient's name; with no patient the default title stays.
        PatientAccess patient = SessionStore.getCurrentPatientAccess();
        if (patient != null) {
            setTitle(patient.getName());
        }

        // After recreation the fragment manager restores the loader, so adding it again would
        // leave two under the same tag.
        if (getSupportFragmentManager().findFragmentByTag(FEATURES_FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction().add(FeatureLoadingFragment.newInstance(), FEATURES_FRAGMENT_TAG).commit();
        }
    }

    @Override
    public void onFeaturesReady(@NonNull List<? extends FeatureTile> items) {
        // The list is refilled in place, so the reference handed out by getActivities stays
        // current.
        mActivities.clear();
        mActivities.addAll(items);
        PatientAccess patient = SessionStore.getCurrentPatientAccess();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(PATIENT_FRAGMENT_TAG);
        // Nothing is added without a current patient or while finishing; the commit runs at once
        // and allows state loss, because features may arrive after the state has been saved.
        if (fragment == null && patient != null && !isFinishing()) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.wp_springboard_container, SpringboardPatientFragment.newInstance(patient), PATIENT_FRAGMENT_TAG)
                    .commitNowAllowingStateLoss();
        }
    }

    @Override
    public List<? extends FeatureTile> getActivities() {
        return mActivities;
    }
}
