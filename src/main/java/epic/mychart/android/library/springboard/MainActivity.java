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
 * goals, care team, campaigns and activities.
 */
public class MainActivity extends AppCompatActivity implements PatientActivitiesFragment.ActivitiesHost, FeatureLoadingFragment.FeatureLoadingListener {

    private static final String PATIENT_FRAGMENT_TAG = ".springboard.MainActivity#patientFragment";
    private static final String FEATURE_LOADING_TAG = ".springboard.MainActivity#featureLoadingFragment";

    private List<? extends FeatureTile> mFeatures = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_springboard_main_activity);

        PatientAccess patient = SessionStore.getCurrentPatientAccess();
        if (patient != null) {
            setTitle(patient.getName());
        }

        if (getSupportFragmentManager().findFragmentByTag(FEATURE_LOADING_TAG) == null) {
            getSupportFragmentManager().beginTransaction().add(FeatureLoadingFragment.newInstance(), FEATURE_LOADING_TAG).commit();
        }
    }

    @Override
    public void onFeaturesReady(@NonNull List<? extends FeatureTile> items) {
        mFeatures = items;
        PatientAccess patient = SessionStore.getCurrentPatientAccess();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(PATIENT_FRAGMENT_TAG);
        if (fragment == null && patient != null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.wp_springboard_container, SpringboardPatientFragment.newInstance(patient), PATIENT_FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public List<? extends FeatureTile> getActivities() {
        return mFeatures;
    }
}
