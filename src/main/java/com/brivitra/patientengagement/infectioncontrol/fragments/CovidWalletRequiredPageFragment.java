package com.brivitra.patientengagement.infectioncontrol.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.onboarding.IOnboardingNavigationListener;
import com.brivitra.patientengagement.core.onboarding.IOnboardingPageFragmentListener;
import com.brivitra.patientengagement.core.onboarding.OnboardingHostFragment;
import com.brivitra.patientengagement.core.onboarding.OnboardingNavigationControlView;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.WebUtil;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.ResourceLink;

/**
 * An onboarding page describing that health cards need to be exported to a wallet,
 * with an optional link to the health wallet.
 */
public class CovidWalletRequiredPageFragment extends Fragment implements IOnboardingNavigationListener {

    private PatientContext patientContext;
    /**
     * These defaults hold only until readArguments runs; once arguments exist, missing booleans
     * read back as false.
     */
    private boolean canGoBack = true;
    private boolean isLast = false;
    private IOnboardingPageFragmentListener pageListener;
    private TextView titleText;
    private TextView bodyText;
    private TextView definitionTitle;
    private TextView definitionText;
    private OnboardingNavigationControlView navigationControl;
    private View rootView;
    private ConstraintLayout vciContainer;
    private CoreButton vciLinkButton;
    private TextView smartHealthCardDefinitionTitle;
    private TextView smartHealthCardDefinitionText;
    /**
     * Serialized into the Bundle, so ResourceLink must stay Serializable.
     */
    private ResourceLink healthWalletLink;

    public static CovidWalletRequiredPageFragment newInstance(PatientContext patientContext, boolean canGoBack,
                                                              boolean isLast, ResourceLink healthWalletLink) {

        CovidWalletRequiredPageFragment fragment = new CovidWalletRequiredPageFragment();
        Bundle args = new Bundle();
        args.putParcelable("Onboarding_PatientContext", patientContext);
        args.putBoolean("Onboarding_CanGoBack", canGoBack);
        args.putBoolean("Onboarding_IsLast", isLast);
        args.putSerializable(".infectioncontrol.CovidWalletRequiredFragment.KEY_HEALTH_WALLET_LINK", healthWalletLink);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets up the button for the health wallet link and its click behavior,
     * or hides the link container when there is no usable link.
     */
    private void setupVciLink() {
        // A link missing its name or URL is treated like no link, and the whole container is
        // hidden.
        if (healthWalletLink == null || StringUtils.isBlank(healthWalletLink.getName()) ||
                StringUtils.isBlank(healthWalletLink.getUrl())) {
            vciContainer.setVisibility(View.GONE);
            return;
        }

        String linkText = healthWalletLink.getName();
        vciLinkButton.setText(linkText);

        vciLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the URL at click time from the field, not from a value captured here.
                WebUtil.openInBrowser(getActivity(), healthWalletLink.getUrl());
            }
        });
    }

    /**
     * Called when the onboarding next button is tapped.
     */
    @Override
    public void onNext() {
        // With no listener attached, Next does nothing.
        if (pageListener != null) {
            if (isLast) {
                pageListener.onFinished(false);
            } else {
                pageListener.next();
            }
        }
    }

    /**
     * Applies the branding colors of the current theme
     */
    protected void applyBranding() {
        IPETheme theme = ContextProvider.getCurrentTheme();
        // Without a theme, no colors are applied and the right-to-left arrow rotation is skipped
        // too.
        if (theme == null) {
            return;
        }

        rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));

        int textColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR);
        titleText.setTextColor(textColor);
        definitionTitle.setTextColor(textColor);
        smartHealthCardDefinitionTitle.setTextColor(textColor);

        // For right-to-left locales, rotate the link button's arrow icon
        if (LocaleUtil.isRightToLeft(getContext())) {
            // A rotation of 180 degrees about the center turns the arrow upside down as well as
            // flipping it sideways; for a W by H image the pivot is (W/2, H/2).
            Bitmap srcBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.curved_arrow);

            // A new ARGB_8888 bitmap of the same size keeps transparency, so the rotated arrow is
            // drawn onto a clear background.
            Bitmap mirrored = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mirrored);
            canvas.rotate(180f, srcBitmap.getWidth() / 2f, srcBitmap.getHeight() / 2f);
            canvas.drawBitmap(srcBitmap, 0f, 0f, null);
            BitmapDrawable mirroredDrawable = new BitmapDrawable(getResources(), mirrored);
            vciLinkButton.setIcon(mirroredDrawable);
        }
    }

    /**
     * Reads fragment arguments and populates the relevant page model objects.
     */
    public void readArguments() {
        Bundle args = getArguments();

        if (args != null) {
            // Overwrites canGoBack and isLast with the stored values, or false when a key is
            // absent.
            this.patientContext = (PatientContext) args.getParcelable("Onboarding_PatientContext");
            this.canGoBack = args.getBoolean("Onboarding_CanGoBack");
            this.isLast = args.getBoolean("Onboarding_IsLast");
            this.healthWalletLink = (ResourceLink) args.getSerializable(".infectioncontrol.CovidWalletRequiredFragment.KEY_HEALTH_WALLET_LINK");
        }
    }

    /**
     * @return Returns the string representation of the Complete Button
     */
    protected String getCompleteButtonText() {
        return getResources().getString(R.string.wp_core_onboarding_complete);
    }

    /**
     * @return Returns the string representation of the Next button
     */
    protected String getNextButtonText() {
        return getResources().getString(R.string.wp_core_onboarding_next);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The views must be looked up before initializeViews, which writes to them.
        rootView = inflater.inflate(R.layout.covid_onboarding_wallet_required_fragment, container, false);

        // Find the views
        titleText = (TextView) rootView.findViewById(R.id.covid_onboarding_wallet_required_title);
        vciContainer = (ConstraintLayout) rootView.findViewById(R.id.covid_onboarding_wallet_required_vci_container);
        vciLinkButton = (CoreButton) rootView.findViewById(R.id.covid_onboarding_wallet_required_vci_link);
        bodyText = (TextView) rootView.findViewById(R.id.covid_onboarding_wallet_required_text);
        definitionTitle = (TextView) rootView.findViewById(R.id.covid_onboarding_wallet_required_definition_title);
        definitionText = (TextView) rootView.findViewById(R.id.covid_onboarding_wallet_required_definition_text);
        smartHealthCardDefinitionTitle = (TextView) rootView.findViewById(R.id.covid_onboarding_smart_health_card_required_definition_title);
        smartHealthCardDefinitionText = (TextView) rootView.findViewById(R.id.covid_onboarding_smart_health_card_required_definition_text);
        navigationControl = (OnboardingNavigationControlView) rootView.findViewById(R.id.covid_onboarding_wallet_required_control);

        // Falls back to the host's onboarding view when no listener was set before the view was
        // created.
        if (pageListener == null && getParentFragment() instanceof OnboardingHostFragment) {
            setPageListener(((OnboardingHostFragment) getParentFragment()).getOnboardingView());
        }

        // Arguments are read inside initializeViews, so isLast, canGoBack and patientContext below
        // depend on it running first.
        initializeViews();

        navigationControl.bind(patientContext, this);
        navigationControl.setPrimaryButton(getPrimaryButtonType());
        if (isLast) {
            navigationControl.setNextTitle(getCompleteButtonText());
        } else {
            navigationControl.setNextTitle(getNextButtonText());
        }

        if (!canGoBack) {
            navigationControl.hideBackButton();
        }

        return rootView;
    }

    /**
     * @return The type of the primary navigation button.
     * Default behavior returns NEXT but extending classes can override it.
     */
    protected OnboardingNavigationControlView.OnboardingNavButtonType getPrimaryButtonType() {
        return OnboardingNavigationControlView.OnboardingNavButtonType.NEXT;
    }

    /*
     * Assigns the listener for interactions
     */
    public void setPageListener(IOnboardingPageFragmentListener listener) {
        pageListener = listener;
    }

    /**
     * Reads the arguments, sets strings, applies branding and sets up the link
     */
    public void initializeViews() {
        // Must run first: the later steps use healthWalletLink, which is read here.
        readArguments();
        setViewStrings();
        applyBranding();
        setupVciLink();
    }

    /**
     * Sets the localized strings of the page's text views
     */
    protected void setViewStrings() {
        titleText.setText(getString(R.string.wp_infection_control_wallet_export_required_title));

        bodyText.setText(getString(R.string.wp_infection_control_wallet_export_required_description));

        definitionTitle.setText(getString(R.string.wp_infection_control_wallet_export_definition_title));
        definitionText.setText(getString(R.string.wp_infection_control_wallet_export_definition_text));

        smartHealthCardDefinitionTitle.setText(getString(R.string.wp_infection_control_smart_health_card_definition_title));
        smartHealthCardDefinitionText.setText(getString(R.string.wp_infection_control_smart_health_card_definition_text));

        rootView.requestLayout();

    }

    /**
     * Calls the onBack() method of the page listener, if there is one.
     */
    @Override
    public void onBack() {
        // With no listener attached, Back does nothing.
        if (pageListener != null) {
            pageListener.onBack();
        }
    }

    /**
     * Not used in this fragment, but is part of the IOnboardingNavigationListener.
     */
    @Override
    public void onPlayVideo() {
        // Not used in this screen
    }

    /**
     * Not used in this fragment, but is part of the IOnboardingNavigationListener.
     */
    @Override
    public void onAction() {
        // Not used in this fragment, but is part of the IOnboardingNavigationListener.
    }
}
