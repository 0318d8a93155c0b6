/*
 * Row of four onboarding buttons (back, next, play video, action) inflated from a layout, with
 * each click forwarded to one bound IOnboardingNavigationListener. bind stores the listener, gives
 * back and play a secondary neutral style, and sets the back, next and play texts. Pages then
 * adjust the row: hiding back, showing play or action, retitling next and action, and promoting
 * one button to primary.
 */
package com.brivitra.patientengagement.core.onboarding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority;
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;

/**
 * Provides the navigation controls for the paged Onboarding.
 */
public class OnboardingNavigationControlView extends LinearLayout {
    private IOnboardingNavigationListener listener;
    private CoreButton actionButton;
    private CoreButton backButton;
    private CoreButton nextButton;
    private CoreButton playButton;

    public OnboardingNavigationControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public OnboardingNavigationControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Only back and play get fixed styles here. Next and action keep their layout styles unless
     * setNextButtonStyle or setPrimaryButton change them.
     */
    private void applyButtonStyles() {
        backButton.setPriority(ButtonPriority.SECONDARY);
        backButton.setTone(ButtonTone.NEUTRAL);
        playButton.setPriority(ButtonPriority.SECONDARY);
        playButton.setTone(ButtonTone.NEUTRAL);
    }

    private void onActionClicked(View v) {
        notifyAction();
    }

    private void onBackClicked(View v) {
        notifyBack();
    }

    private void onNextClicked(View v) {
        notifyNext();
    }

    private void onPlayClicked(View v) {
        notifyPlay();
    }

    /**
     * Each notify method checks the listener at click time and drops the click when none is bound,
     * so the buttons do nothing until bind.
     */
    private void notifyAction() {
        if (listener == null) {
            return;
        }

        listener.onAction();
    }

    private void notifyBack() {
        if (listener == null) {
            return;
        }

        listener.onBack();
    }

    private void notifyNext() {
        if (listener == null) {
            return;
        }

        listener.onNext();
    }

    private void notifyPlay() {
        if (listener == null) {
            return;
        }

        listener.onPlayVideo();
    }

    /**
     * The action button text is not set here; it comes from setActionTitle.
     */
    private void setButtonTexts() {
        backButton.setText(R.string.wp_core_onboarding_back);
        nextButton.setText(R.string.wp_core_onboarding_next);
        playButton.setText(R.string.wp_core_onboarding_how_to_video);
    }

    private void initViews() {
        // Inflated with no parent, so the MATCH_PARENT params below decide its size rather than
        // the layout root's own params.
        LinearLayout navigationControl = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.wp_core_onboarding_navigation_control, null);
        addView(navigationControl, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        actionButton = navigationControl.findViewById(R.id.wp_action_button);
        backButton = navigationControl.findViewById(R.id.wp_back_button);
        nextButton = navigationControl.findViewById(R.id.wp_next_button);
        playButton = navigationControl.findViewById(R.id.wp_play_button);

        actionButton.setOnClickListener(this::onActionClicked);
        backButton.setOnClickListener(this::onBackClicked);
        nextButton.setOnClickListener(this::onNextClicked);
        playButton.setOnClickListener(this::onPlayClicked);
    }

    public void hideBackButton() {
        // The button is disabled as well as hidden, so it still won't respond if something later
        // makes it visible.
        backButton.setEnabled(false);
        backButton.setVisibility(View.GONE);
    }

    public void setNextButtonStyle(ButtonPriority priority, ButtonTone tone) {
        nextButton.setPriority(priority);
        nextButton.setTone(tone);
    }


    /**
     * Binds the listener to the view. Applies the button styles and texts.
     *
     * @param listener the parent Onboarding View listener
     */
    public void bind(UserContext userContext, IOnboardingNavigationListener listener) {
        // userContext is accepted but not stored or used.
        this.listener = listener;
        applyButtonStyles();
        setButtonTexts();
    }

    /**
     * Displays the action button.
     */
    public void showActionButton() {
        // This class shows the action and play buttons only through these show methods and has no
        // matching hide method.
        actionButton.setEnabled(true);
        actionButton.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the title for the action button.
     *
     * @param actionText the action button title
     */
    public void setActionTitle(String actionText) {
        actionButton.setText(actionText);
    }

    /**
     * Sets the title for the next button.
     *
     * @param completeText the next button title
     */
    public void setNextTitle(String completeText) {
        nextButton.setText(completeText);
    }

    /**
     * Sets the most prominent button on the page.
     *
     * @param type the prominent button type
     */
    public void setPrimaryButton(OnboardingNavButtonType type) {
        // Raises only the chosen button to PRIMARY and does not demote the others. NEXT falls to
        // the default branch. A null type throws NullPointerException at the switch.
        switch (type) {
            case BACK:
                backButton.setPriority(ButtonPriority.PRIMARY);
                return;
            case ACTION:
                actionButton.setPriority(ButtonPriority.PRIMARY);
                return;
            default:
                nextButton.setPriority(ButtonPriority.PRIMARY);
                return;
        }
    }

    /**
     * Displays the play button.
     */
    public void showPlayButton() {
        playButton.setEnabled(true);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * The navigation button types that can be made the primary button.
     */
    public enum OnboardingNavButtonType {
        /**
         * Play is not among these, so it cannot be made primary through setPrimaryButton.
         */
        BACK,
        NEXT,
        ACTION
    }
}
