/*
 * Hosts the two-factor enrollment flow. It starts from a TwoFactorEnrollmentFragment built from
 * the UserContext and TwoFactorInformation carried in the launching intent, and it tints the
 * status bar from the organization theme. Fragments navigate through navigateTo: drilldowns are
 * pushed onto the back stack, replacements clear the stack and become the new root, and alerts are
 * shown as dialogs. fragmentBackStackDepth tracks the pushes, so onBackPressed can tell when
 * nothing is left and the workflow ends as canceled. finishTwoFactorWorkflow reports the outcome
 * as both a local broadcast and the activity result, then finishes.
 */
package com.brivitra.patientengagement.authentication.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.fragments.TwoFactorEnrollmentFragment;
import com.brivitra.patientengagement.authentication.interfaces.TwoFactorHost;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

/**
 * TwoFactorEnrollmentActivity serves as the activity container for two-factor enrollment. Please utilize
 * createIntent and pass in a TwoFactorInformation and a UserContext object to create a valid intent for this activity.
 */
public class TwoFactorEnrollmentActivity extends AppCompatActivity implements IComponentHost, TwoFactorHost {
    /**
     * Counts drilldown fragments pushed onto the back stack; REPLACEMENT pops them all and resets
     * the count to zero.
     */
    private int fragmentBackStackDepth = 0;

    /**
     * The keys must match those read back in onCreate.
     */
    public static Intent createIntent(Context context, UserContext userContext, TwoFactorInformation twoFactorInformation) {
        Intent intent = new Intent(context, TwoFactorEnrollmentActivity.class);
        intent.putExtra("userContext", userContext);
        intent.putExtra("twoFactorInformation", twoFactorInformation);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check the inputs are valid.
        Intent intent = getIntent();
        // Missing inputs make onCreate return before the layout is set, so nothing is shown.
        if (intent == null) {
            return;
        }
        UserContext userContext = (UserContext)intent.getParcelableExtra("userContext");
        TwoFactorInformation twoFactorInformation = (TwoFactorInformation)intent.getSerializableExtra("twoFactorInformation");
        if (userContext == null || twoFactorInformation == null) {
            return;
        }

        // Update the status bar color to match the theme.
        if (userContext.getOrganization() != null && userContext.getOrganization().getTheme() != null) {
            IPETheme theme = userContext.getOrganization().getTheme();
            getWindow().setStatusBarColor(theme.getBrandedColor(this, IPETheme.BrandedColor.TINT_COLOR));
        }

        setContentView(R.layout.wp_two_factor_enrollment_activity);
        // On recreation the fragment manager has already restored the fragments, so only the
        // counter is rebuilt from the back stack size. This keeps the count right for the
        // drilldowns that were pushed before recreation.
        if (savedInstanceState != null) {
            fragmentBackStackDepth = getSupportFragmentManager().getBackStackEntryCount();
            return;
        }

        Fragment enrollmentFragment = TwoFactorEnrollmentFragment.newInstance(userContext, twoFactorInformation);
        // The root fragment is added without a back stack entry, so back from it ends the
        // workflow.
        addFragment(enrollmentFragment, false);
    }

    @Override
    public void finishTwoFactorWorkflow(boolean success, boolean userCanceled) {
        // Receivers of twoFactorFinished and the launching activity both get this one intent,
        // carrying the success and userCanceled flags.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent();
        intent.setAction("twoFactorFinished");
        intent.putExtra("twoFactorWorkflowComplete", success);
        intent.putExtra("twoFactorUserCanceled", userCanceled);

        broadcastManager.sendBroadcast(intent);
        // The success code is 10000, not RESULT_OK. Failures and cancellations share
        // RESULT_CANCELED and are told apart only by the extras.
        if (success) {
            setResult(10000, intent);
        }
        else {
            setResult(Activity.RESULT_CANCELED, intent);
        }
        finish();
    }

    /**
     * Adds the specified Fragment to the view.
     * @param fragment The fragment to add to the view.
     * @param addToBackstack A boolean specifying if this fragment should be added to the backstack.
     */
    private void addFragment(Fragment fragment, boolean addToBackstack) {
        if (fragment == null) return;

        // The transaction stays empty, and is not committed, when the fragment is already added.
        // Only pushes with addToBackstack raise the counter.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (!fragment.isAdded()) {
            ft.replace(R.id.wp_fragment_frame, fragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            if (addToBackstack) {
                ft.addToBackStack(null);
                fragmentBackStackDepth++;
            }
        }
        if (!ft.isEmpty()) {
            ft.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // super either pops one entry or, with an empty stack, finishes the activity. Depth 0
        // means this press left the root, so the workflow is reported as user-canceled. Otherwise
        // the counter follows the pop down by one.
        super.onBackPressed();
        if (fragmentBackStackDepth <= 0) {
            finishTwoFactorWorkflow(false, true);
        }
        else {
            fragmentBackStackDepth--;
        }
    }

    @Override
    public void navigateTo(Fragment fragment, NavigationType navigationType) {
        switch (navigationType) {
            case REPLACEMENT:
                // Pop all fragments from the backstack and treat this as the new root fragment.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentBackStackDepth = 0;
                // Because the replacement gets no back stack entry, it behaves like the original
                // root: the next back press ends the workflow.
                addFragment(fragment, false);
                break;
            case DRILLDOWN:
                addFragment(fragment, true);
                break;
            case ALERT:
                // Fragments that are not DialogFragments are silently dropped for ALERT.
                if (fragment instanceof DialogFragment) {
                    ((DialogFragment)fragment).show(getSupportFragmentManager(), "");
                }
                break;
            default:
                // Do nothing.
        }
    }

    @Override
    public void navigateWithTransitions(Fragment fragment, NavigationType navigationType, Pair<View, String>[] sharedElements) {
        // The transition elements are not used; this is the same as navigateTo.
        navigateTo(fragment, navigationType);
    }

    public void setTitle2(int i) {
        // Do nothing.
    }

    @Override
    public void setLoading(boolean b) {
        // Do nothing.
    }

    @Override
    public void showMessage(String s) {
        // Do nothing.
    }

    @Override
    public void setComponentTitle(String title) {
        // Forwards the title to the activity's own title.
        setTitle(title);
    }

    @Override
    public boolean handleError(WebServiceFailedException e) {
        // Do nothing.
        return false;
    }

    @Override
    public boolean handleServiceError(WebServiceFailedException e) {
        // Do nothing.
        return false;
    }
}
