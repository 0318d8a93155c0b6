package com.brivitra.patientengagement.core.onboarding;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.model.VideoResponse;
import com.brivitra.patientengagement.core.model.VideoResponseViewModel;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.EmbeddedVideoFragment;
import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * A fragment containing the content for the top half of a single page of the {@link OnboardingView}.
 */
public abstract class OnboardingPageFragment extends Fragment implements IOnboardingNavigationListener, Observer<VideoResponse> {

    /**
     * Holds the loaded video URL, not the key; empty until onChanged receives one, and Play does
     * nothing while it is blank.
     */
    private String loadedVideoKey = "";
    protected IComponentHost componentHost;
    protected UserContext userContext;
    protected IOnboardingPageFragmentListener pageListener;
    protected OnboardingHostFragment hostFragment;
    protected boolean canGoBack = true;
    protected boolean isLast = false;
    protected String videoKey = "";
    /**
     * Header focus is applied once per fragment instance, so focus is not stolen again on later
     * setupViews calls.
     */
    private boolean headerPending = true;
    protected FrameLayout upperView;
    protected ImageView circleView;
    protected ImageView imageView;
    protected OnboardingTextContentView textContent;
    protected OnboardingNavigationControlView navigationControl;


    /**
     * Creates Bundle to put inside the OnboardingPageFragment Bundle arguments when that subclass is created.
     *
     * @param userContext the user context for the current user.
     * @param canGoBack   boolean for whether the user can use the back button from this page.
     * @param isLast      boolean for if this is the last page in the onboarding flow.
     */
    protected static Bundle createArgs(UserContext userContext, boolean canGoBack, boolean isLast) {
        Bundle args = new Bundle();
        args.putParcelable("Onboarding_UserContext", userContext);
        args.putBoolean("Onboarding_CanGoBack", canGoBack);
        args.putBoolean("Onboarding_IsLast", isLast);
        return args;
    }

    /**
     * Creates Bundle to put inside the OnboardingPageFragment Bundle arguments when that subclass is created.
     *
     * @param userContext the user context for the current user.
     * @param canGoBack   boolean for whether the user can use the back button from this page.
     * @param isLast      boolean for if this is the last page in the onboarding flow.
     * @param videoKey    the key for the video we want to display for the page.
     */
    protected static Bundle createArgsWithVideo(UserContext userContext, boolean canGoBack, boolean isLast, String videoKey) {
        // A blank key is left out of the bundle, so readArguments gets null and no video is
        // observed.
        Bundle args = createArgs(userContext, canGoBack, isLast);
        if (!StringUtils.isBlank(videoKey)) {
            args.putString("Onboarding_VideoKey", videoKey);
        }
        return args;
    }

    /**
     * Moves to the next page, or finishes the onboarding on the last page.
     */
    @Override
    public void onNext() {
        // On the last page Next finishes with success false; nothing happens without a page
        // listener.
        if (pageListener != null) {
            if (isLast) {
                pageListener.onFinished(false);
            } else {
                pageListener.next();
            }
        }
    }

    /**
     * Applies the branded theme to the background & text colors.
     */
    protected void applyTheme(View rootView) {
        if (userContext == null || userContext.getOrganization() == null) {
            return;
        }

        IPETheme theme = userContext.getOrganization().getTheme();
        if (theme == null) {
            return;
        }
        rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        upperView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR));
        // Fixed 10% alpha so the circle reads as a faint tint over the header colour.
        circleView.setAlpha(0.1f);
        textContent.applyTheme(theme);
    }

    /**
     * Reads the fragment arguments that were created in the {@link #createArgs} and
     * {@link #createArgsWithVideo} methods, and uses them to populate local variables.
     */
    public void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            userContext = args.getParcelable("Onboarding_UserContext");
            // A missing key reads as false, so a bundle without it disables Back and marks the
            // page not last.
            canGoBack = args.getBoolean("Onboarding_CanGoBack");
            isLast = args.getBoolean("Onboarding_IsLast");
            videoKey = args.getString("Onboarding_VideoKey");
        }
    }

    /**
     * Plays a video from an {@link EmbeddedVideoFragment} modal when the Play button is clicked.
     */
    @Override
    public void onPlayVideo() {
        // Both the URL and a host are needed; the host is only set through setComponentHost.
        if (StringUtils.isBlank(loadedVideoKey) || componentHost == null) {
            return;
        }
        DialogFragment embeddedVideoFragment = EmbeddedVideoFragment.newInstance(loadedVideoKey);

        embeddedVideoFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        componentHost.navigateTo(
                embeddedVideoFragment, NavigationType.ALERT);
        // Both events are logged at launch under the same fixed name, whichever page plays.
        VideoResponseViewModel.logVideoLaunched("OnboardingVideoWelcomeMobile");
        VideoResponseViewModel.logVideoViewed("OnboardingVideoWelcomeMobile");
    }

    /**
     * DO NOT OVERRIDE UNLESS REQUIRED FOR SPECIFIC TREATMENT
     *
     * @return the localized text for the complete button label
     */
    protected String getCompleteText() {
        return getResources().getString(R.string.wp_core_onboarding_complete);
    }

    protected void onInflateContent(LayoutInflater inflater) {
    }

    /**
     * DO NOT OVERRIDE UNLESS REQUIRED FOR SPECIFIC TREATMENT
     *
     * @return the localized text for the next button label
     */
    protected String getNextText() {
        return getResources().getString(R.string.wp_core_onboarding_next);
    }

    protected OnboardingNavigationControlView.OnboardingNavButtonType getPrimaryButtonType() {
        return OnboardingNavigationControlView.OnboardingNavButtonType.NEXT;
    }

    /**
     * DO NOT OVERRIDE UNLESS REQUIRED FOR SPECIFIC TREATMENT
     *
     * @return the action button title. Leave returning empty string if no action button is to be used.
     */
    protected String getActionText() {
        return "";
    }

    /**
     * DO NOT OVERRIDE UNLESS REQUIRED FOR SPECIFIC TREATMENT
     *
     * @return the title for the text view in the OnboardingPageFragment.
     */
    protected String getTitle() {
        return "";
    }

    /**
     * DO NOT OVERRIDE UNLESS REQUIRED FOR SPECIFIC TREATMENT
     *
     * @return the description for the description text view in the OnboardingPageFragment
     */
    protected String getDescription() {
        return "";
    }

    /**
     * DO NOT OVERRIDE UNLESS REQUIRED FOR SPECIFIC TREATMENT
     *
     * @return the drawable to be used for this page in the Onboarding view
     */
    protected Drawable getImageDrawable() {
        return null;
    }

    protected void setViewStrings() {
        textContent.setContent(getTitle(), getDescription());
    }

    /**
     * Sets the component host used to show the video when Play is invoked.
     */
    public void setComponentHost(IComponentHost host) {
        componentHost = host;
    }

    /**
     * Does nothing by default.
     */
    @Override
    public void onAction() {
    }

    protected void applyImage() {
        imageView.setImageDrawable(getImageDrawable());
    }

    /**
     * Sets the listener notified of this page's navigation events.
     *
     * @param listener the listener for this page
     */
    public void setPageListener(IOnboardingPageFragmentListener listener) {
        pageListener = listener;
    }

    /**
     * Sets up the header if applicable.
     */
    public void setupHeader() {
        // Every link of the chain is null-checked, so pages outside an OnboardingHostFragment skip
        // this.
        if (headerPending && hostFragment != null && hostFragment.getOnboardingView() != null && hostFragment.getOnboardingView().getHeaderView() != null) {
            // With Skip hidden, focus goes to the title instead, after a delay so the page has
            // laid out.
            if (hostFragment.getOnboardingView().getHeaderView().isSkipButtonHidden()) {
                if (textContent != null) {
                    textContent.focusTitleDelayed();

                }
            } else {
                hostFragment.getOnboardingView().getHeaderView().focusSkipButton();
            }
            headerPending = false;
        }
    }

    @Override
    public void onBack() {
        if (pageListener != null) {
            pageListener.onBack();
        }
    }

    /**
     * Populates the view with all arguments.
     *
     * @param view the view
     */
    public void setupViews(View view) {
        // Arguments must be read first: theme, strings and the later nav setup all depend on
        // userContext, isLast and canGoBack.
        readArguments();
        setViewStrings();
        applyTheme(view);
        applyImage();
        setupHeader();
    }

    /**
     * Shows the play button once the video URL for this page is loaded.
     */
    @Override
    public void onChanged(VideoResponse videoResponse) {
        if (videoResponse == null) {
            return;
        }
        String videoUrl = videoResponse.getVideoUrl();
        // Stored even when blank, which clears any earlier URL and turns Play back into a no-op.
        loadedVideoKey = videoUrl;
        if (!StringUtils.isBlank(videoUrl)) {
            navigationControl.showPlayButton();
        }
    }

    /**
     * Inflates the page view and sets up its content and navigation controls.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

        View view = inflater.inflate(R.layout.wp_core_onboarding_page, container, false);


        upperView = view.findViewById(R.id.wp_upper_view);
        circleView = view.findViewById(R.id.wp_circle_view);
        imageView = view.findViewById(R.id.wp_image_view);
        textContent = view.findViewById(R.id.wp_onboarding_text_content);
        navigationControl = view.findViewById(R.id.wp_onboarding_navigation_control);

        // Subclass hook runs after the shared views are found and before they are populated.
        onInflateContent(inflater);

        if (getParentFragment() instanceof OnboardingHostFragment) {
            hostFragment = (OnboardingHostFragment) getParentFragment();
            // A listener set before onCreateView is kept; otherwise the host's OnboardingView is
            // used.
            if (pageListener == null) {
                setPageListener(hostFragment.getOnboardingView());
            }
        }

        setupViews(view);

        navigationControl.bind(userContext, this);
        navigationControl.setPrimaryButton(getPrimaryButtonType());
        if (isLast) {
            navigationControl.setNextTitle(getCompleteText());
        } else {
            navigationControl.setNextTitle(getNextText());
        }
        if (!canGoBack) {
            navigationControl.hideBackButton();
        }
        if (!StringUtils.isBlank(getActionText())) {
            navigationControl.setActionTitle(getActionText());
            navigationControl.showActionButton();
        }

        // Observe the video response to find out the video URL for this page.
        if (!StringUtils.isBlank(videoKey)) {
            // Scoped to the activity so the response is shared across pages; tied to the view
            // lifecycle so it stops when the view dies.
            ViewModelProviders.of(getActivity()).get(VideoResponseViewModel.class).getVideoResponse(userContext, videoKey).observe(
                    getViewLifecycleOwner(), this
            );
        }
        return view;
    }
}
