/*
 * Hosts the login screen: onCreate places a single LoginFragment in the frame, starts the EULA
 * screen if it has not been accepted, then passes the launch extras to a LoginLiveModel obtained
 * from ViewModelProviders and asks it to load organizations. When the EULA screen returns,
 * acceptance is checked again, and the model is told the organization changed only if it now
 * passes. Back presses are ignored while the model reports a login in progress. onActivityResult
 * and onBackPressed both read the model assigned in onCreate.
 */
package com.brivitra.patientengagement.authentication.login.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment;
import com.brivitra.patientengagement.authentication.login.models.LoginLiveModel;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * Main LoginActivity for Patient Engagement.
 * The starting intent may contain the following extras:
 * "OrgSelectionScreen" (boolean), "OrgSelected" (String), "SignUp" (boolean), "OrgSelectId" (String)
 *
 * Example:
 * Intent loginIntent = new Intent(this, LoginActivity.class);
 * loginIntent.putExtra("OrgSelectionScreen", true);
 * startActivity(loginIntent);
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Request code that lets onActivityResult tell the EULA screen's result apart from other
     * results.
     */
    private final int EULA_REQUEST = 1;
    private LoginLiveModel _loginModel;

    /**
     * Shows the fragment in the frame only if it is not already added; for an added fragment the
     * transaction stays empty and nothing is committed.
     */
    private void addFragment(Fragment fragment, boolean shouldAddToBackstack) {
        if( fragment == null ) return;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        if (!fragment.isAdded()) {
            fragmentTransaction.replace(R.id.wp_fragment_frame, fragment);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            if (shouldAddToBackstack)
                fragmentTransaction.addToBackStack(null);
        }
        // Committing an empty transaction is skipped, so a repeat call with the same added
        // fragment has no effect.
        if (!fragmentTransaction.isEmpty())
            fragmentTransaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The check runs again on return: if the EULA is still not accepted, the EULA screen is
        // launched once more and the model is not notified.
        if (requestCode == EULA_REQUEST &&
                checkEULAandLaunchIfRequired()) {
            _loginModel.notifyOrgChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // While a login is in progress, back is swallowed, so the user cannot leave mid-login.
        if (!_loginModel.isLoggingIn()) {
            super.onBackPressed();
        }
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wp_login_activity);

        // Each extra falls back to false or null when the intent or the extra is absent.
        boolean orgSelScreen = getIntent() != null ? getIntent().getBooleanExtra("OrgSelectionScreen", false) : false;
        String orgSelectedIdentifier = getIntent() != null && getIntent().hasExtra("OrgSelected") ? getIntent().getStringExtra("OrgSelected") : null;
        boolean signUpSelected = getIntent() != null && getIntent().hasExtra("SignUp") ? getIntent().getBooleanExtra("SignUp", false) : false;
        boolean orgIdProvided = getIntent() != null && getIntent().hasExtra("OrgSelectId");
        String orgId = orgIdProvided ? getIntent().getStringExtra("OrgSelectId") : null;

        LoginFragment loginFragment = LoginFragment.getInstance();
        addFragment(loginFragment,false);

        checkEULAandLaunchIfRequired();
        // An "OrgSelectId" extra that is present but blank makes the fragment show its
        // organization-not-found popup after the EULA is accepted.
        if(orgIdProvided && StringUtils.isBlank(orgId)){
            loginFragment.setShouldShowOrgNotFoundPopupAfterEULAAccepted(true);
        }


        //Set Up ViewModel
        _loginModel = ViewModelProviders.of(this).get(LoginLiveModel.class);

        _loginModel.setAutoStartOrgSelection(orgSelScreen);
        _loginModel.setAutoStartLoginForOrg(this, orgSelectedIdentifier, signUpSelected);
        // The organization id is used only when no "OrgSelected" identifier came in, so
        // "OrgSelected" takes precedence.
        if(orgId != null && orgSelectedIdentifier == null){
            _loginModel.setOrgIdForAutoLaunchLogin(orgId);
        }
        _loginModel.getOrganizations(this);

    }

    /**
     * Checks whether they accepted the initial EULA and opens the EULA if they haven't
     * @return true if the hosting application is not null and they accepted the EULA
     */
    private boolean checkEULAandLaunchIfRequired() {
        // Returns true only when the hosting application exists and reports acceptance; otherwise
        // it opens the EULA screen for a result and returns false.
        IAuthenticationComponentHostingApplication application = IAuthenticationComponentHostingApplication.getInstance();
        if (application != null && application.isEULAAccepted(this)) {
            return true;
        }
        startActivityForResult(application.getEULAIntent(this),EULA_REQUEST);
        return false;
    }
}
