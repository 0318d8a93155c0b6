/*
 * Shows a title-less popup that hosts the welcome fragment and tells the caller how it was closed.
 * createIntent packs the patient context and NowInfo as extras, and onCreate reads them back to
 * build the fragment. A back press sets RESULT_CODE_DISMISS and the fragment's done callback sets
 * RESULT_CODE_NAVIGATION, and each then finishes the activity. onPause plays the slide-out exit
 * animation once the activity is finishing.
 */
package com.brivitra.patientengagement.mychartnow.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.fragments.MyChartNowWelcomeFragment;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

public class MyChartNowWelcomePopupActivity extends FragmentActivity implements MyChartNowWelcomeFragment.WelcomeActionListener {

    /**
     * Values handed to setResult so the launching screen can tell a done tap (1) from a back-press
     * dismissal (2).
     */
    public static final int RESULT_CODE_NAVIGATION = 1;
    public static final int RESULT_CODE_DISMISS = 2;

    /**
     * These keys are written by createIntent and read by the getters below, so both sides must use
     * the same constant.
     */
    private final static String KEY_NOW_INFO = ".mychartnow.activities.MyChartNowWelcomePopupActivity.KEY_NOW_INFO";
    private final static String KEY_PATIENT_CONTEXT = ".mychartnow.activities.MyChartNowWelcomePopupActivity.KEY_PATIENT_CONTEXT";

    /**
     * Returns null when the activity was started without this extra, and the fragment is then
     * built with a null NowInfo.
     */
    private NowInfo getNowInfo() {
        if (getIntent() != null && getIntent().hasExtra(KEY_NOW_INFO)) {
            return getIntent().getParcelableExtra(KEY_NOW_INFO);
        }
        return null;
    }

    private PatientContext getPatientContext() {
        if (getIntent() != null && getIntent().hasExtra(KEY_PATIENT_CONTEXT)) {
            return getIntent().getParcelableExtra(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    /**
     * The intended way to start this activity, because the private extra keys cannot be filled in
     * from outside.
     */
    public static Intent createIntent(Context context, PatientContext patientContext, NowInfo nowInfo) {
        Intent intent = new Intent(context, MyChartNowWelcomePopupActivity.class);
        intent.putExtra(KEY_PATIENT_CONTEXT, patientContext);
        intent.putExtra(KEY_NOW_INFO, nowInfo);
        return intent;
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CODE_DISMISS);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature has to be requested before setContentView adds content, otherwise
        // Android throws at runtime.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.wp_mychart_now_welcome_activity);

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager == null) {
            return;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (fragmentTransaction == null) {
            return;
        }
        // A restored fragment is kept on recreation; a new one is added only on first creation.
        if (savedInstanceState != null) {
            return;
        }
        Fragment fragment = MyChartNowWelcomeFragment.newInstance(getPatientContext(), getNowInfo());
        fragmentTransaction.add(R.id.welcome_fragment_holder, fragment);

        fragmentTransaction.commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing is true only after finish, so the slide-out plays when the popup closes and
        // not when another screen merely pauses it.
        if (isFinishing()) {
            overridePendingTransition(0, R.anim.slide_out);
        }
    }

    @Override
    public void onDoneClicked() {
        setResult(RESULT_CODE_NAVIGATION);
        this.finish();
    }
}
