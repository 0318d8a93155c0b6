/*
 * Hosts the screen for managing Google Fit connections. createIntent packs the Google Fit
 * settings, per-row names, decimal counts, weight units and a sign-in flag into intent extras.
 * onCreate copies them into fields, and initialize hands them to a GoogleFitLinksFragment placed
 * in the layout's container. A back press may start a sync through the fragment instead of
 * leaving. The remaining TitledMyChartActivity hooks are empty or return null or false.
 */
package epic.mychart.android.library.googlefit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;

import java.util.HashMap;

public class GoogleFitLinksActivity extends TitledMyChartActivity {

    /**
     * Created anew on each back press and used only to check whether syncing is configured for the
     * current user.
     */
    private SyncJobScheduler navigator;
    private GoogleFitInfo info;

    private HashMap<Integer, String> rowNames;
    private HashMap<Integer, Integer> decimals;
    private HashMap<Integer, String> weightUnits;

    private GoogleFitLinksFragment fragment;

    private boolean trySignIn;

    /**
     * Each key carries the class name as a prefix so it cannot clash with extras set by other
     * components.
     */
    private static final String KEY_GOOGLE_FIT_INFO = GoogleFitLinksActivity.class.getName() + "#KEY_GOOGLE_FIT_INFO";
    private static final String KEY_GOOGLE_FIT_ROW_NAME = GoogleFitLinksActivity.class.getName() + "#KEY_GOOGLE_FIT_ROW_NAME";
    private static final String KEY_GOOGLE_FIT_DECIMALS = GoogleFitLinksActivity.class.getName() + "#KEY_GOOGLE_FIT_DECIMALS";
    private static final String KEY_GOOGLE_FIT_WEIGHT_UNIT = GoogleFitLinksActivity.class.getName() + "#KEY_GOOGLE_FIT_WEIGHT_UNIT";
    private static final String KEY_GOOGLE_FIT_TRY_SIGN_IN = GoogleFitLinksActivity.class.getName() + "#KEY_GOOGLE_FIT_TRY_SIGN_IN";


    public static Intent createIntent(Context context, GoogleFitInfo fitInfo, HashMap<Integer, String> rowNames,
                                      HashMap<Integer, Integer> decimals, HashMap<Integer, String> weightUnits,
                                      boolean trySignIn) {
        Intent intent = new Intent(context, GoogleFitLinksActivity.class);
        // Without fitInfo no extras are added, so onCreate reads null for the settings and the
        // maps, and false for trySignIn.
        if (fitInfo != null) {
            intent.putExtra(KEY_GOOGLE_FIT_INFO, fitInfo);
            intent.putExtra(KEY_GOOGLE_FIT_ROW_NAME, rowNames);
            intent.putExtra(KEY_GOOGLE_FIT_DECIMALS, decimals);
            intent.putExtra(KEY_GOOGLE_FIT_WEIGHT_UNIT, weightUnits);
            intent.putExtra(KEY_GOOGLE_FIT_TRY_SIGN_IN, trySignIn);
        }
        return intent;
    }

    @Override
    protected void initialize() {
        setTitle(R.string.wp_manage_connections_title);
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the FragmentManager may already hold the fragment in the container.
        // Reusing it avoids building a second instance with the same arguments.
        fragment = (GoogleFitLinksFragment) fm.findFragmentById(R.id.wp_general_fragment_container);

        if (fragment == null) {
            fragment = GoogleFitLinksFragment.newInstance(info, rowNames, decimals, weightUnits, trySignIn);
        }

        // Adding only when the fragment is not already added keeps a restored fragment from being
        // added twice.
        if (!fragment.isAdded()) {
            fm.beginTransaction().add(R.id.wp_general_fragment_container, fragment).commit();
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected void showContent() {

    }

    @Override
    protected void loadData() {

    }

    @Override
    protected boolean hasData() {
        return false;
    }

    @Override
    protected boolean isContentLoaded() {
        return false;
    }

    @Override
    protected boolean handleRetainedState(Object data) {
        return false;
    }

    @Override
    protected void saveState(Bundle data) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_general_fragment_container;
    }

    @Override
    public void onBackPressed() {
        navigator = new SyncJobScheduler(this);

        // Three conditions must all hold: the fragment is shown, syncing is configured for the
        // current user, and the fragment reports its sync as complete. Then the press calls
        // syncNow(true) and is not passed to super. Otherwise normal back navigation runs.
        if (fragment != null && fragment.isAdded() && navigator.isConfiguredForCurrentUser() && fragment.isSyncComplete()) {
            fragment.syncNow(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        info = intent.getParcelableExtra(KEY_GOOGLE_FIT_INFO);
        // The maps arrive as Serializable extras, so these casts are unchecked. A missing extra
        // yields null.
        rowNames = (HashMap<Integer, String>) intent.getSerializableExtra(KEY_GOOGLE_FIT_ROW_NAME);
        decimals = (HashMap<Integer, Integer>) intent.getSerializableExtra(KEY_GOOGLE_FIT_DECIMALS);
        weightUnits = (HashMap<Integer, String>) intent.getSerializableExtra(KEY_GOOGLE_FIT_WEIGHT_UNIT);
        trySignIn = intent.getBooleanExtra(KEY_GOOGLE_FIT_TRY_SIGN_IN, false);
    }


    @Override
    protected void showUnavailable() {
    }
}
