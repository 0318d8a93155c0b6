/*
 * Shows a welcome screen for an encounter. newInstance stores a PatientContext and NowInfo in the
 * fragment arguments, and onCreateView reads them back to fill the greeting, header and onboarding
 * text, apply the organization theme and play the context's welcome animation. The Done button
 * forwards to a WelcomeActionListener taken from the host context in onAttach and cleared in
 * onDetach. The video button opens an onboarding video built from a bedside context. The static
 * launchWelcomePopup starts the popup activity for a result with a slide-in animation.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.BedsideContext;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.BottomButton;
import com.brivitra.patientengagement.core.ui.EmbeddedVideoFragment;
import com.brivitra.patientengagement.core.ui.GifView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.activities.MyChartNowWelcomePopupActivity;
import com.brivitra.patientengagement.mychartnow.models.MyChartNowFeatureType;
import com.brivitra.patientengagement.mychartnow.models.NowEncounter;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

/**
 * Presents one-time information to the user explaining the MyChart Now view.
 */
public class MyChartNowWelcomeFragment extends Fragment {

    /**
     * Kept as fields because applyTheme colours them after onCreateView has looked them up.
     */
    private TextView greetingLabel;
    private TextView welcomeLabel;
    private GifView headerAnimation;

    /**
     * Set only when the host context implements the interface; otherwise it stays null and Done
     * does nothing.
     */
    private WelcomeActionListener actionListener;

    private static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.mychartnow.fragments.MyChartNowWelcomeFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_NOW_INFO = "com.brivitra.patientengagement.mychartnow.fragments.MyChartNowWelcomeFragment.KEY_NOW_INFO";

    /**
     * Returns null when the arguments or key are missing; onCreateView then leaves the layout
     * unfilled.
     */
    private PatientContext getPatientContext() {
        PatientContext patientContext = null;
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            patientContext = getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        return patientContext;
    }

    /**
     * Creates a new MyChartNowWelcomeFragment
     * @param patientContext The PatientContext to use
     * @param nowInfo The NowInfo to use
     * @return A new MyChartNowWelcomeFragment
     */
    public static Fragment newInstance(PatientContext patientContext, NowInfo nowInfo) {
        Fragment fragment = new MyChartNowWelcomeFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putParcelable(KEY_NOW_INFO, nowInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    private NowEncounter getNowEncounter() {
        if (getNowInfo() != null) {
            return getNowInfo().getEncounter();
        }
        return null;
    }

    @Nullable
    private NowInfo getNowInfo() {
        // Read from the arguments each time it is needed rather than cached in a field.
        if (getArguments() != null && getArguments().containsKey(KEY_NOW_INFO)) {
            return getArguments().getParcelable(KEY_NOW_INFO);
        }
        return null;
    }

    private void onDoneClick(View v) {
        if (actionListener != null) {
            actionListener.onDoneClicked();
        }
    }

    private void showOnboardingVideo(PatientContext patientContext, View v) {
        // Returns without showing anything when there is no organization, no encounter or no
        // encounter identifier, because the bedside context is created from that identifier.
        if (getPatientContext().getOrganization() == null || getNowEncounter() == null || getNowEncounter().getIdentifier() == null) {
            return;
        }

        BedsideContext bedsideContext = ContextProvider.getInstance().createBedsideContextById(
                getPatientContext().getOrganization(), getPatientContext().getUser(), getPatientContext().getPatient(), getNowEncounter().getIdentifier());
        Fragment videoFragment = MyChartNowFeatureType.OnboardingVideo.getLaunchFragment(patientContext, bedsideContext, null, null);
        // getFragmentManager returns null when the fragment is not attached; in that case the
        // video is not shown.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            ((EmbeddedVideoFragment)videoFragment).show(fragmentManager,"");
        }
    }

    /**
     * Returns before colouring anything when there is no organization or theme. It must run after
     * the labels are looked up in onCreateView.
     */
    private void applyTheme(PatientContext patientContext, View retval) {
        IPETheme theme = null;
        if (patientContext.getOrganization() != null) {
            theme = patientContext.getOrganization().getTheme();
        }
        if (theme == null) {
            return;
        }

        retval.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        greetingLabel.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        welcomeLabel.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
    }

    /**
     * Launches the MyChartNowWelcomePopupActivity
     * @param callingFragment Fragment to use as the parent and caller
     * @param patientContext The PatientContext to use
     * @param nowInfo The NowInfo to use
     * @param requestCode The requestCode to be returned via activityForResult
     */
    public static void launchWelcomePopup(@Nullable Fragment callingFragment, @NonNull PatientContext patientContext, @NonNull NowInfo nowInfo, int requestCode) {
        // Nothing is started unless there is a calling fragment, a patient context and a user. The
        // pending transition is overridden right after the start, with 0 meaning no exit animation
        // for the current screen.
        if (callingFragment != null && patientContext != null && patientContext.getUser() != null) {
            callingFragment.startActivityForResult(MyChartNowWelcomePopupActivity.createIntent(callingFragment.getContext(), patientContext, nowInfo), requestCode);
            if (callingFragment.getActivity() != null) {
                callingFragment.getActivity().overridePendingTransition(R.anim.slide_in, 0);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host context that does not implement the interface leaves actionListener null.
        if (context instanceof WelcomeActionListener) {
            actionListener = (WelcomeActionListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View retval = inflater.inflate(R.layout.wp_mychart_now_welcome_fragment, container, false);

        greetingLabel = retval.findViewById(R.id.greetingLabel);
        welcomeLabel = retval.findViewById(R.id.welcomeLabel);
        TextView onboardingLabel = retval.findViewById(R.id.onboardingLabel);

        BottomButton doneButton = retval.findViewById(R.id.doneButton);
        BottomButton videoButton = retval.findViewById(R.id.videoButton);

        NowInfo nowInfo = getNowInfo();
        NowEncounter encounter = getNowEncounter();
        PatientContext patientContext = getPatientContext();
        // With missing data the layout is returned without click listeners or animation, so
        // headerAnimation stays null and onDestroy skips the release.
        if (encounter == null || patientContext == null || nowInfo == null) {
            return retval;
        }

        // A null greeting or header hides its label instead of showing empty text.
        CharSequence greeting = encounter.getWelcomeGreeting(getContext(), patientContext);
        if (greeting != null) {
            greetingLabel.setText(greeting);
            greetingLabel.setVisibility(View.VISIBLE);
        } else {
            greetingLabel.setVisibility(View.GONE);
        }

        CharSequence welcomeHeader = encounter.getWelcomeHeader(getContext(), patientContext);
        if (welcomeHeader != null) {
            welcomeLabel.setText(welcomeHeader);
            welcomeLabel.setVisibility(View.VISIBLE);
        } else {
            welcomeLabel.setVisibility(View.GONE);
        }

        applyTheme(patientContext, retval);


        onboardingLabel.setText(nowInfo.getOnboardingMessage());

        doneButton.setOnClickListener(this::onDoneClick);

        // The video button is hidden when the component API's NOW title is blank; its click
        // listener is still attached below.
        if (StringUtils.isBlank(ComponentAPIProvider.getInstance().getComponentAPI(
                ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI.class).getNowTitle())) {
            videoButton.setVisibility(View.GONE);
        }
        videoButton.setOnClickListener(v -> showOnboardingVideo(patientContext, v));

        // The animation resource comes from the NowInfo context ID, so each context type can show
        // its own reveal animation.
        int animationResID = nowInfo.getContextID().getWelcomeHeaderAnimation();
        headerAnimation = retval.findViewById(R.id.headerRevealAnimation);
        headerAnimation.preloadGifs(new int[]{animationResID});
        headerAnimation.playGif(animationResID, 0);

        return retval;
    }

    @Override
    public void onDestroy() {
        // Releases the animation before the superclass teardown; it is null when onCreateView
        // returned early.
        if (headerAnimation != null) {
            headerAnimation.release();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Clearing the listener on detach means Done does nothing after the host is gone.
        actionListener = null;
        super.onDetach();
    }

    /**
     * Interface to be implemented by hosts
     */
    public interface WelcomeActionListener {
        /**
         * Called by onDoneClick when the Done button is tapped.
         */
        void onDoneClicked();
    }
}
