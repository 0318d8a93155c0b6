package com.brivitra.patientengagement.core.onboarding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.session.IPETheme;

/**
 * The text content for the onboarding view to hold the title and description.
 */
public class OnboardingTextContentView extends ScrollView {
    private ScrollView container;
    private TextView titleView;
    private TextView descriptionView;

    public OnboardingTextContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public OnboardingTextContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Moves accessibility focus to the title directly rather than sending an event.
     */
    private void focusTitle() {
        titleView.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
    }

    private void initViews() {
        // Inflated into another ScrollView nested inside this one; the params given to addView set
        // its size.
        container = (ScrollView) LayoutInflater.from(getContext()).inflate(R.layout.wp_core_onboarding_text_content, null);
        addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        titleView = container.findViewById(R.id.wp_title_text_view);
        descriptionView = container.findViewById(R.id.wp_description_text_view);
    }

    /**
     * Only the title is recoloured; the description keeps its layout colour.
     */
    public void applyTheme(IPETheme theme) {
        titleView.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
    }

    /**
     * Sets the title and description content populated from the child class.
     *
     * @param titleText       the title text
     * @param descriptionText the description text
     */
    public void setContent(String titleText, String descriptionText) {
        titleView.setText(titleText);
        descriptionView.setText(descriptionText);
    }

    /*
      Moves the accessibility focus onto the title text after a short delay.
     */
    public void focusTitleDelayed() {
        // Delayed 500 ms so the title exists on screen before focus is requested.
        titleView.postDelayed(this::focusTitle, 500);
    }
}
