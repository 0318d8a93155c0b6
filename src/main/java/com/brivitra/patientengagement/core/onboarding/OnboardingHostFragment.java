/*
 * Fragment that hosts the onboarding flow inside a component host. It reads the user context from
 * its arguments, inflates the OnboardingView and hides the action bar. After the view is created
 * it fills the pages, binds the view with itself as completion listener, and adds the target
 * fragment as a further listener. On completion it sets the activity result carrying the success
 * flag and asks the host to dismiss it. onCreateView and completion use componentHost directly, so
 * the attaching context must implement IComponentHost.
 */
package com.brivitra.patientengagement.core.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;
import java.util.List;

public class OnboardingHostFragment extends Fragment implements IOnboardingListener, IComponentFragment {
    protected UserContext userContext;
    protected OnboardingView onboardingView;
    /**
     * Listeners added to the view after binding; onViewCreated fills this from the target fragment
     * when it implements IOnboardingListener.
     */
    protected List<IOnboardingListener> listeners = new ArrayList<>();
    protected IComponentHost componentHost;

    @Override
    public void onOnboardingComplete(boolean success) {
        Intent completionData = new Intent();
        // The result code is RESULT_OK in every case, so callers must read the
        // ONBOARDING_ACTION_COMPLETE extra to tell success from failure.
        completionData.putExtra("ONBOARDING_ACTION_COMPLETE", success);
        getActivity().setResult(Activity.RESULT_OK, completionData);
        componentHost.dismissComponent(getId());
    }

    /**
     * Subclasses override this to supply their pages; the base class supplies an empty list.
     */
    protected void setupAdapterFragments(OnboardingView onboardingView) {
        onboardingView.setAdapterFragmentList(new ArrayList<Fragment>());
    }

    public OnboardingView getOnboardingView() {
        return onboardingView;
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost) context;
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Without this argument userContext stays null, and the header then skips its logo load.
        if (getArguments() != null && getArguments().containsKey("ONBOARDING.KEY_USER_CONTEXT")) {
            userContext = getArguments().getParcelable("ONBOARDING.KEY_USER_CONTEXT");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        onboardingView = (OnboardingView) inflater.inflate(R.layout.wp_core_onboarding_activity, container, false);

        if (getContext() instanceof AppCompatActivity && getContext() != null) {
            ActionBar actionBar = ((AppCompatActivity) getContext()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
        componentHost.onFocusChanged(false);
        return onboardingView;
    }

    @Override
    public boolean handleBackPressed() {
        // The back press counts as handled only when the view moves to an earlier page; otherwise
        // the host gets false and handles it.
        return onboardingView.tryPreviousPage();
    }

    @Override
    public void refreshComponent() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getTargetFragment() != null && getTargetFragment() instanceof IOnboardingListener) {
            listeners.add((IOnboardingListener) getTargetFragment());
        }

        // Pages are set before bindWithFragmentManager, and extra listeners are added only after
        // binding.
        setupAdapterFragments(onboardingView);

        onboardingView.bindWithFragmentManager(
                userContext, this, getChildFragmentManager());

        for (IOnboardingListener listener : listeners) {
            onboardingView.addListener(listener);
        }
    }
}
