/*
 * Hosts the medications screen in a single tagged fragment container. At setup, session flags pick
 * either an embedded web page or a native list fragment, and the tag lets dismiss, back and reload
 * handling find whichever one was added. The static factories build the launching intent, with an
 * optional prescription id and a mode as extras; setUpContent reads these to build the web page
 * parameters. A local broadcast receiver, registered in setUpContent and unregistered in
 * onDestroy, reloads the web page when a community update or refill completion is announced. Most
 * other host callbacks do nothing.
 */
package epic.mychart.android.library.medications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.Parameter;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.android.material.appbar.AppBarLayout;

import epic.mychart.android.library.R;
import epic.mychart.android.library.alerts.models.BaseAlert;
import epic.mychart.android.library.alerts.models.RxRefillsDueAlert;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.springboard.BaseFeatureType;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.ArrayList;

/**
 * A class representing an Activity for the All Medications list
 */
public class MedicationsActivity extends TitledMyChartActivity implements IComponentHost {

    /**
     * Container that hosts the medications fragment; its bottom margin is adjusted as the app bar
     * scrolls. Stays null until initialize runs.
     */
    private ConstraintLayout constraintLayout;

    /**
     * Reads the session flag on every call, so the answer can change while the activity is alive.
     */
    public boolean useWebMedications() {
        return SessionStore.isWebMedicationsEnabled();
    }

    @Override
    public void setLoading(boolean isLoading) {
        // do nothing
        return;
    }

    @Override
    public void onAppBarOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        super.onAppBarOffsetChanged(appBarLayout, verticalOffset);
        // The container is found only in initialize, so offset callbacks that arrive before then
        // are ignored.
        if (constraintLayout == null || appBarLayout == null) {
            return;
        }

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) constraintLayout.getLayoutParams();
        // The bottom margin is the bar's measured height plus the offset, which goes negative as
        // the bar collapses. For example, with a height of 168, an offset of 0 gives 168 and an
        // offset of -168 gives 0.
        layoutParams.setMargins(0, 0, 0, appBarLayout.getMeasuredHeight() + verticalOffset);
        constraintLayout.requestLayout();
    }

    @Override
    protected void initialize() {
        // setComponentTitle can later replace this feature-name title with one supplied by the
        // hosted fragment.
        setTitle(BaseFeatureType.MEDICATIONS_LIST.getName(this));
        constraintLayout = findViewById(R.id.wp_med_activity_constraint_layout);
    }

    @Override
    protected boolean isContentLoaded() {
        return false;
    }

    @Override
    public void showMessage(String message) {
        // do nothing
        return;
    }

    @Override
    public void setComponentTitle(String title) {
        setTitle(title);
    }

    @Override
    public void onRefresh() {
        // do nothing
    }

    @Override
    public void dismissComponent(int fragmentId) {
        // Only react when the request comes from our own fragment
        Fragment fragment = this.getSupportFragmentManager().findFragmentByTag("MED_ACTIVITY_FRAGMENT_TAG");
        if (fragment != null && fragment.getId() == fragmentId) {
            // With back stack entries, one is popped. Otherwise the session is told the feature
            // was exited and the activity closes.
            if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                this.getSupportFragmentManager().popBackStack();
            } else {
                SessionStore.onFeatureExited();
                finish();
            }
        }
    }

    @Override
    public void setUpContent(Bundle savedInstanceState) {
        super.setUpContent(savedInstanceState);

        FragmentManager supportFragmentManager = getSupportFragmentManager();
        // Checking the tag first keeps a recreated activity from adding a second fragment when one
        // of the right kind was already restored.
        Fragment fragment = supportFragmentManager.findFragmentByTag("MED_ACTIVITY_FRAGMENT_TAG");

        if (SessionStore.isWebMedicationsEnabled()) {
            // If web medications are enabled but cannot load, no fragment is added and the
            // container stays empty; the native fragment is used only when the web flag is off.
            if (SessionStore.canLoadWebMedications()) {
                // Either extra may be missing, in which case rxId is null and is still passed as
                // selectedPrescriptionIDs. newRefillIntent sets the mode to "medslist", so rx=1 is
                // added only when newRefillIntentWithMode passes "medrefill", in any letter case.
                String mode = getIntent().getStringExtra("MED_REFILL_MODE");
                String rxId = getIntent().getStringExtra("MED_REFILL_RXID");

                ArrayList<Parameter> params = new ArrayList<>();
                params.add(new Parameter("selectedPrescriptionIDs", rxId));
                if ("medrefill".equalsIgnoreCase(mode)) {
                    params.add(new Parameter("rx", "1"));
                }

                if (!(fragment instanceof MyChartWebViewFragment)) {
                    FragmentTransaction transaction = supportFragmentManager.beginTransaction();

                    // Both contexts come from the session's organization and user; the patient
                    // context also uses the currently selected patient index.
                    UserContext userContext = ContextProvider.getInstance().createUserContext(SessionStore.getOrganization(), SessionStore.getUser());

                    PatientContext patientContext = ContextProvider.getInstance().createPatientContext(SessionStore.getOrganization(), SessionStore.getUser(),
                            SessionStore.getPatient(SessionStore.getCurrentPatientIndex()));

                    // Only the user context is checked: if it is null, nothing is added.
                    if (userContext != null) {
                        // The page opens in "medslist" mode with no title and no button, and
                        // MedicationsWebViewManager decides which links inside it open new
                        // screens.
                        MyChartWebViewFragment webFragment = MyChartWebViewFragment.newWebInstance(new MyChartWebArgs(userContext, patientContext,
                                        "medslist", params),
                                new MedicationsWebViewManager(), null,
                                MyChartWebViewFragment.ButtonStyle.NONE);
                        transaction.add(R.id.wp_med_activity_constraint_layout, webFragment, "MED_ACTIVITY_FRAGMENT_TAG");
                        transaction.commit();
                    }
                }
            }
        } else if (!(fragment instanceof MedicationsFragment)) {
            FragmentTransaction transaction = supportFragmentManager.beginTransaction();
            MedicationsFragment medicationsFragment = MedicationsFragment.newInstance();
            transaction.add(R.id.wp_med_activity_constraint_layout, medicationsFragment,
                    "MED_ACTIVITY_FRAGMENT_TAG");
            transaction.commit();
        }

        // Both actions lead to the same reload. Because setUpContent registers this receiver,
        // onDestroy has to unregister it so the local broadcast manager does not keep it after the
        // activity is gone.
        IntentFilter filters = new IntentFilter();
        filters.addAction("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE");
        filters.addAction("epic.mychart.android.library.utilities.COMMUNITY_MEDREFILL_COMPLETE");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filters);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = this.getSupportFragmentManager().findFragmentByTag("MED_ACTIVITY_FRAGMENT_TAG");
        // The hosted fragment gets the first chance to handle back; only if it declines does the
        // activity pop or exit.
        if (fragment instanceof IComponentFragment && ((IComponentFragment) fragment).handleBackPressed()) {
            return; //Indicates the fragment handled back on its own
        }

        // With an empty back stack, the default back behavior runs and then the session is told
        // the feature was exited.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
            SessionStore.onFeatureExited();
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    protected boolean handleRetainedState(Object data) {
        return false;
    }

    @Override
    protected Object getRetainedState() {
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.wp_med_activity;
    }

    @Override
    protected void saveState(Bundle outState) {
        //not implemented
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        //not implemented
    }

    @Override
    public boolean handleError(WebServiceFailedException e) {
        return false;
    }

    @Override
    protected boolean hasData() {
        return true;
    }

    @Override
    protected void showContent() {
        //not implemented
    }

    @Override
    protected void showUnavailable() {
    }

    @Override
    protected void loadData() {
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
        if (appBarLayout != null) {
            // Expands the bar on gaining focus and collapses it on losing focus, but only when
            // that changes its state. The animating flag is set before the animation starts, so
            // further focus changes are ignored while it stays set.
            if (hasFocus != isAppBarExpanded && !isAppBarAnimating) {
                isAppBarAnimating = true;
                onVisibilityChanged(true);
                appBarLayout.setExpanded(hasFocus, true);
            }
        }
    }

    // broadcast receiver so we can reload the page when we need to
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action becomes an empty string, so neither comparison below matches.
            String action = intent.getAction() == null ? "" : intent.getAction();

            if ("epic.mychart.android.library.utilities.COMMUNITY_CONNECTION_UPDATE".equals(action)) {
                refreshWebFragment();
            }

            if ("epic.mychart.android.library.utilities.COMMUNITY_MEDREFILL_COMPLETE".equals(action)) {
                refreshWebFragment();
            }
        }
    };

    private void refreshWebFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("MED_ACTIVITY_FRAGMENT_TAG");
        // Only the web fragment reloads; the native fragment ignores both broadcasts.
        if (fragment instanceof MyChartWebViewFragment) {
            ((MyChartWebViewFragment) fragment).reloadPage();
        }
    }

    public static Intent newIntentIfEnabled(Context context, int openedFromTile) {
        // The int is passed straight to the feature check; newRefillIntent passes the alert's
        // patient index here.
        if (!SessionStore.isFeatureEnabled("MEDSREVIEW", openedFromTile)) {
            return null;
        }
        return new Intent(context, MedicationsActivity.class);
    }

    /**
     * Create and return an intent for the medications activity
     *
     * @param context   The context associated with the activity
     * @param baseAlert The alert that represents the refill to be completed
     * @return The intent, or null if the feature is not enabled
     */
    public static Intent newRefillIntent(Context context, BaseAlert baseAlert) {
        Intent i = MedicationsActivity.newIntentIfEnabled(context, baseAlert.getPatientIndex());
        if (i != null) {
            // The prescription id is attached only when the session supports it and the alert is a
            // refills-due alert; the mode extra is always "medslist".
            if (SessionStore.supportsRefillRxId() && baseAlert instanceof RxRefillsDueAlert) { // pass the Rx ID to the intent to be used on the activity
                String rxId = ((RxRefillsDueAlert) baseAlert).getKey();
                i.putExtra("MED_REFILL_RXID", rxId);
            }
            i.putExtra("MED_REFILL_MODE", "medslist");
        }
        return i;
    }

    public static Intent newRefillIntentWithMode(Context context, BaseAlert baseAlert, String mode) {
        // Builds the intent through newRefillIntent and then overwrites its mode extra, so the
        // caller's mode wins.
        Intent i = MedicationsActivity.newRefillIntent(context, baseAlert);
        if (i != null) {
            i.putExtra("MED_REFILL_MODE", mode);
        }
        return i;
    }

    @Override
    public void navigateTo(Fragment f, NavigationType navigationType) {

    }

    @Override
    public void navigateWithTransitions(Fragment f, NavigationType navigationType, Pair<View, String>[] sharedElements) {

    }

    @Override
    public boolean handleServiceError(WebServiceFailedException exception) {
        return false;
    }
}
