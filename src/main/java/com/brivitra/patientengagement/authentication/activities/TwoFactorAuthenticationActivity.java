/*
 * Hosts the two-factor login workflow. onCreate reads a UserContext and a TwoFactorInformation
 * from the launching intent, tints the status bar from the organization theme, and shows the first
 * fragment that TwoFactorUtilities builds for the LOGIN workflow. Fragments move the flow forward
 * through navigateTo, which pushes drilldowns onto the back stack while fragmentBackStackDepth
 * keeps pace with it. The flow ends when a fragment calls finishTwoFactorWorkflow, or when back is
 * pressed with nothing left to pop. Either way the outcome is sent as a local broadcast and as the
 * activity result, and then the activity finishes.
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
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.interfaces.TwoFactorHost;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.authentication.utilities.TwoFactorUtilities;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

/**
 * TwoFactorAuthenticationActivity serves as the activity container for the two-factor authentication login workflow.
 * Please utilize createIntent and pass in a TwoFactorInformation and a UserContext object to create a valid intent
 * for this activity.
 */
public class TwoFactorAuthenticationActivity extends AppCompatActivity implements IComponentHost, TwoFactorHost {
    /**
     * Number of drilldown entries this activity has pushed. onBackPressed decrements it, and once
     * it reaches zero the next back press ends the workflow as canceled.
     */
    private int fragmentBackStackDepth = 0;

    /**
     * The extra keys here must match the ones onCreate reads back.
     */
    public static Intent createIntent(Context context, UserContext userContext, TwoFactorInformation twoFactorInformation) {
        Intent intent = new Intent(context, TwoFactorAuthenticationActivity.class);
        intent.putExtra("userContext", userContext);
        intent.putExtra("twoFactorInformation", twoFactorInformation);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check the inputs are valid.
        Intent intent = getIntent();
        // With a missing intent or missing extras the method returns before setContentView, so the
        // activity shows no layout and no fragment.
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

        setContentView(R.layout.wp_two_factor_authentication_activity);
        // After recreation the fragment manager restores the fragments and the back stack itself,
        // and the field has reset to zero, so only the depth counter is rebuilt from the entry
        // count. Adding the initial fragment again would replace the restored one with a fresh
        // instance.
        if (savedInstanceState != null) {
            fragmentBackStackDepth = getSupportFragmentManager().getBackStackEntryCount();
            return;
        }

        Fragment fragment = TwoFactorUtilities.createTwoFactorFragment(userContext, TwoFactorWorkflow.LOGIN, twoFactorInformation);
        // The first fragment gets no back stack entry, so a back press on it reaches onBackPressed
        // with depth zero.
        addFragment(fragment, false);
    }

    @Override
    public void finishTwoFactorWorkflow(boolean success, boolean userCanceled) {
        // The same intent is broadcast locally under the action twoFactorFinished and attached as
        // result data, so broadcast receivers and the launching activity see the same two flags.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        Intent intent = new Intent();
        intent.setAction("twoFactorFinished");
        intent.putExtra("twoFactorWorkflowComplete", success);
        intent.putExtra("twoFactorUserCanceled", userCanceled);

        broadcastManager.sendBroadcast(intent);
        // Success reports result code 10000 rather than Activity.RESULT_OK. Any other outcome,
        // whether canceled or not, reports RESULT_CANCELED.
        if (success) {
            setResult(10000, intent);
        }
        else {
            setResult(Activity.RESULT_CANCELED, intent);
        }
        finish();
    }

    @Override
    public boolean isBusy() {
        // Reports busy once the fragment manager has saved its state, so callers can hold off
        // on new navigation.
        return getSupportFragmentManager().isStateSaved();
    }

    /**
     * Adds the specified Fragment to the view.
     * @param fragment The fragment to add to the view.
     * @param addToBackstack A boolean specifying if this fragment should be added to the backstack.
     */
    private void addFragment(Fragment fragment, boolean addToBackstack) {
        if (fragment == null) return;

        // A fragment that is already added leaves the transaction empty, and the isEmpty check
        // then skips the commit. Otherwise the fragment replaces whatever is in wp_fragment_frame.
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
        // super pops the top back stack entry if there is one; otherwise it finishes the activity.
        // The depth check decides whether this press also ends the workflow. Example: after one
        // drilldown the depth is 1. The first back pops that entry and the depth drops to 0. The
        // second back finishes the activity and sends a canceled, user-canceled result.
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
        // Only DRILLDOWN and ALERT do anything here; every other type is ignored. Alerts are shown
        // as dialogs without a back stack entry, so they never change the depth.
        switch (navigationType) {
            case DRILLDOWN:
                addFragment(fragment, true);
                break;
            case ALERT:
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
        // The shared element pairs are ignored and the call falls back to plain navigateTo.
        navigateTo(fragment, navigationType);
    }

    public void setTitle2(int resourceId) {
        // Do nothing.
    }

    @Override
    public void setLoading(boolean isLoading) {
        // Do nothing.
    }

    @Override
    public void showMessage(String message) {
        // Do nothing.
    }

    @Override
    public void setComponentTitle(String title) {
        // The component title becomes the activity title.
        setTitle(title);
    }

    @Override
    public boolean handleServiceError(WebServiceFailedException error) {
        // Do nothing.
        return false;
    }

    @Override
    public boolean handleError(WebServiceFailedException error) {
        // Do nothing.
        return false;
    }
}
