/*
 * Draws a card row with a bold primary line, an optional secondary line, a subtext section that
 * expands and collapses, an optional info banner with up to two buttons, and an icon for data from
 * an external organization. The toggle arrow and click handlers only appear once expandable
 * content exists, either non-empty subtext from setContent or a view from setCustomSubtext. expand
 * and collapse drive the section visibility, card elevation, arrow rotation and the spoken
 * description, and toggleSubtext uses the section's visibility as the expanded state. showBanner
 * always expands the row, and it colors the banner only when setTheme has stored a theme first.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.interfaces.InfectionControlListener;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;

/**
 * Used to represent an expandable status row for COVID record details
 */
public class StatusDetailRow extends LinearLayout {
    private LinearLayout rootView;

    private CardView card;
    protected ImageView icon;
    private LinearLayout primaryContent;
    protected TextView primaryText;
    private TextView secondaryText;

    private LinearLayout subtextSection;
    private TextView subtext;
    private LinearLayout subtextHolder;

    private ImageView toggleIcon;
    private ImageView externalDataIcon;

    private LinearLayout infoBanner;
    private LinearLayout infoBannerHolder;
    private ImageView infoBannerIcon;
    private ProgressBar infoBannerLoading;
    protected TextView infoBannerTitle;
    private TextView infoBannerText;
    private LinearLayout infoBannerButtonHolder;
    private CoreButton infoBannerPrimaryButton;
    private CoreButton infoBannerSecondaryButton;

    /**
     * Null until setTheme; showBanner skips all style coloring while it is null.
     */
    protected IPETheme theme;

    protected PatientContext patientContext;
    protected InfectionControlListener listener;
    /**
     * Read by initViews when deciding whether to attach the layout transition; only the
     * constructor taking a PatientContext sets it, so the other constructors always attach it.
     */
    protected boolean suppressTransitions;

    public StatusDetailRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public StatusDetailRow(Context context, PatientContext patientContext,
                           InfectionControlListener listener, boolean suppressTransitions) {
        super(context);
        this.patientContext = patientContext;
        this.listener = listener;
        // Assigned before initViews so the transition choice sees it.
        this.suppressTransitions = suppressTransitions;
        initViews(context);
    }

    public StatusDetailRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public enum BannerStyle {
        INFORMATIONAL, SUCCESS, WARNING
    }

    /**
     * Joins primary and secondary text with a newline; when the toggle arrow is hidden the row is
     * not expandable and nothing more is added. Otherwise a true argument appends the collapsed
     * phrase and false the expanded one, so callers pass true while the subtext section is GONE.
     */
    private String buildAccessibilityText(boolean isUserInteractionEnabled) {
        String accessibilityText = primaryText.getText() + "\n" + secondaryText.getText();

        if (toggleIcon.getVisibility() == GONE) {
            return accessibilityText;
        }

        if (isUserInteractionEnabled) {
            accessibilityText += "\n" + getResources().getString(R.string.wp_infection_control_covid_status_row_collapsed_ax);
        } else {
            accessibilityText += "\n" + getResources().getString(R.string.wp_infection_control_covid_status_row_expanded_ax);
        }
        return accessibilityText;
    }

    private void initViews(Context context) {
        // getLayoutId is called during construction, so an override in a subclass runs before that
        // subclass's own fields are initialized.
        View root = inflate(context, getLayoutId(), this);

        // Layout transitions animate changes in the row's layout, such as the banner being shown
        LayoutTransition transitioner = new LayoutTransition();
        transitioner.enableTransitionType(LayoutTransition.CHANGING);

        rootView = root.findViewById(R.id.wp_covid_status_detail_row_root);
        if (!suppressTransitions) {
            rootView.setLayoutTransition(transitioner);
        }

        card = root.findViewById(R.id.wp_covid_status_detail_row_card);

        primaryContent = root.findViewById(R.id.wp_covid_status_detail_row_primary_content);
        primaryText = root.findViewById(R.id.wp_covid_status_detail_row_primary_text);
        secondaryText = root.findViewById(R.id.wp_covid_status_detail_row_secondary_text);

        subtextSection = root.findViewById(R.id.wp_covid_status_detail_row_subtext_section);
        subtext = root.findViewById(R.id.wp_covid_status_detail_row_subtext);
        subtextHolder = root.findViewById(R.id.wp_covid_status_detail_row_subtext_holder);

        icon = root.findViewById(R.id.wp_covid_status_detail_row_icon);
        toggleIcon = root.findViewById(R.id.wp_covid_status_detail_row_toggle);
        externalDataIcon = root.findViewById(R.id.wp_external_data_icon);

        infoBanner = root.findViewById(R.id.wp_covid_status_detail_row_info_banner);
        infoBannerHolder = root.findViewById(R.id.wp_covid_status_detail_row_info_banner_holder);
        infoBannerIcon = root.findViewById(R.id.wp_covid_status_detail_row_info_banner_icon);
        infoBannerLoading = root.findViewById(R.id.wp_covid_status_detail_row_info_banner_loading);
        infoBannerTitle = root.findViewById(R.id.wp_covid_status_detail_row_info_banner_title);
        infoBannerText = root.findViewById(R.id.wp_covid_status_detail_row_info_banner_text);
        infoBannerButtonHolder = root.findViewById(R.id.wp_covid_status_detail_row_info_banner_button_holder);
        infoBannerPrimaryButton = root.findViewById(R.id.wp_covid_status_detail_row_info_banner_primary_button);
        infoBannerSecondaryButton = root.findViewById(R.id.wp_covid_status_detail_row_info_banner_secondary_button);

        // Stays hidden until attachClickListeners shows it, which also turns on the extra phrase
        // in buildAccessibilityText.
        toggleIcon.setVisibility(GONE);
    }

    /**
     * Shows the information popup for the given organization; called from the external data icon's
     * click listener.
     */
    private void openOrgInfo(PEOrganizationInfo info, View view) {
        InfectionControlUtilities.showInformationPopup(this.getContext(), info);
    }

    private void onToggleClick(View view) {
        toggleSubtext();
    }

    /**
     * The row root, the arrow and the subtext holder each toggle the section; calling this again
     * just replaces the same listeners.
     */
    private void attachClickListeners() {
        toggleIcon.setVisibility(VISIBLE);

        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSubtext();
            }
        });

        toggleIcon.setOnClickListener(this::onToggleClick);

        subtextHolder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves accessibility focus to the primary text before the section toggles.
                primaryText.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.getId(), null);
                toggleSubtext();
            }
        });
    }

    /**
     * Passes secondary into the subtext slot with a null secondary line, so that line is hidden
     * and a non-empty second argument makes the row expandable.
     */
    public void setPrimaryContent(String primary, String secondary, 
                                  Integer iconDrawableRes, Integer iconAndPrimaryTextColorRes) {
        setContent(primary, null, secondary, iconDrawableRes, iconAndPrimaryTextColorRes);
    }

    public void setContent(String primary, String secondary, String subtext,
                           Integer iconDrawableRes, Integer iconAndPrimaryTextColorRes) {
        this.primaryText.setText(primary);

        // Reuses the current typeface so only the weight changes to bold.
        Typeface typeface = this.primaryText.getTypeface();
        this.primaryText.setTypeface(typeface, Typeface.BOLD);

        this.secondaryText.setText(secondary);
        this.subtext.setText(subtext);

        // Hides an empty secondary line; a later call with text does not make it visible again
        // here.
        if (StringUtils.isNullOrEmpty(secondary)) {
            secondaryText.setVisibility(View.GONE);
        }

        if (!StringUtils.isNullOrEmpty(subtext)) {
            attachClickListeners();
        }

        // INVISIBLE rather than GONE keeps the icon's space in the layout.
        if (iconDrawableRes != null) {
            this.icon.setImageResource(iconDrawableRes);
        } else {
            this.icon.setVisibility(View.INVISIBLE);
        }

        // The value is applied directly as a color to both the text and the icon filter.
        if (iconAndPrimaryTextColorRes != null) {
            this.primaryText.setTextColor(iconAndPrimaryTextColorRes);
            this.icon.setColorFilter(iconAndPrimaryTextColorRes);
        }

        // True while the section is GONE, giving the collapsed phrase on a fresh row.
        primaryContent.setContentDescription(buildAccessibilityText(subtextSection.getVisibility() == GONE));
    }

    /**
     * The section is hidden at once and card elevation drops to 0, the arrow turns back to its
     * resting rotation, and the collapsed phrase is both set in the description and announced.
     */
    public void collapse() {
        subtextSection.setVisibility(GONE);
        this.card.setCardElevation(0);
        this.subtextSection.animate()
                .alpha(0)
                .setDuration(400)
                .setListener(null);

        toggleIcon.animate().rotationX(0);

        String collapsedString = getResources().getString(R.string.wp_infection_control_covid_status_row_collapsed_ax);
        primaryContent.setContentDescription(buildAccessibilityText(true));
        announceForAccessibility(collapsedString);
    }

    public void hideInfoBanner() {
        infoBannerHolder.setVisibility(GONE);
    }

    /**
     * Makes the section visible, raises elevation to 1 and fades it to full opacity over 400 ms;
     * animated only chooses between animating the arrow's 180 degree flip and setting it at once.
     * The expanded phrase is set in the description and announced.
     */
    public void expand(boolean animated) {
        subtextSection.setVisibility(VISIBLE);
        this.card.setCardElevation(1);
        this.subtextSection.animate()
                .alpha(1)
                .setDuration(400)
                .setListener(null);

        if (animated) {
            toggleIcon.animate().rotationX(180);
        } else {
            toggleIcon.setRotationX(180);
        }

        String expandedString = getResources().getString(R.string.wp_infection_control_covid_status_row_expanded_ax);
        primaryContent.setContentDescription(buildAccessibilityText(false));
        announceForAccessibility(expandedString);
    }

    /**
     * Package-private hook for the layout inflated by initViews; the returned layout has to supply
     * the ids looked up there.
     */
    int getLayoutId() {
        return R.layout.covid_status_detail_row;
    }

    public void showBanner(String title, BannerStyle style) {
        // Passes the given string as the banner body text with an empty title, no buttons and no
        // loading state.
        showBanner("", title, "", null, style);
    }

    public void showBanner(String title, String text, 
                            String primaryButtonText, View.OnClickListener primaryOnClick,
                            BannerStyle style) {

        // Not loading; delegates to the six-argument form, which adds no secondary button.
        showBanner(title, text, primaryButtonText, primaryOnClick, style, false);
    }

    public void showBanner(String title, String text,
                           String primaryButtonText, View.OnClickListener primaryOnClick,
                           BannerStyle style, boolean isLoading) {

        showBanner(title, text, primaryButtonText, primaryOnClick,
                null, null, style, isLoading);
    }

    public void showBanner(String title, String text,
                           String primaryButtonText, View.OnClickListener primaryOnClick,
                           String secondaryButtonText, View.OnClickListener secondaryOnClick,
                           BannerStyle style) {
        // Same as the full form with isLoading false.
        showBanner(title, text, primaryButtonText, primaryOnClick,
                secondaryButtonText, secondaryOnClick, style, false);
    }

    public void showBanner(String title, String text, 
                           String primaryButtonText, View.OnClickListener primaryOnClick,
                           String secondaryButtonText, View.OnClickListener secondaryOnClick,
                           BannerStyle style, boolean isLoading) {

        // Every banner element is set to VISIBLE or GONE on each call, so a banner shown earlier
        // leaves no stale title, text or buttons behind.
        infoBannerHolder.setVisibility(VISIBLE);

        // Always expand the row when showing a banner
        expand(false);

        // The "loading" icon is the progress bar, not the info icon
        if (isLoading) {
            infoBannerIcon.setVisibility(GONE);
            infoBannerLoading.setVisibility(VISIBLE);
        } else {
            infoBannerIcon.setVisibility(VISIBLE);
            infoBannerLoading.setVisibility(GONE);
        }

        if (StringUtils.isNullOrEmpty(title)) {
            infoBannerTitle.setVisibility(GONE);
        } else {
            infoBannerTitle.setVisibility(VISIBLE);
            infoBannerTitle.setText(title);
        }

        if (StringUtils.isNullOrEmpty(text)) {
            infoBannerText.setVisibility(GONE);
        } else {
            infoBannerText.setVisibility(VISIBLE);
            infoBannerText.setText(text);
        }

        // Set when either button has text; the holder is hidden when neither does, e.g. an empty
        // primary and a null secondary text hide the whole button row.
        boolean buttonsDisplayed = false;
        if (StringUtils.isNullOrEmpty(primaryButtonText)) {
            infoBannerPrimaryButton.setVisibility(GONE);
        } else {
            infoBannerPrimaryButton.setVisibility(VISIBLE);
            infoBannerPrimaryButton.setText(primaryButtonText);
            infoBannerPrimaryButton.setOnClickListener(primaryOnClick);
            buttonsDisplayed = true;
        }

        if (StringUtils.isNullOrEmpty(secondaryButtonText)) {
            infoBannerSecondaryButton.setVisibility(GONE);
        } else {
            infoBannerSecondaryButton.setVisibility(VISIBLE);
            infoBannerSecondaryButton.setText(secondaryButtonText);
            infoBannerSecondaryButton.setOnClickListener(secondaryOnClick);
            buttonsDisplayed = true;
        }

        if (buttonsDisplayed) {
            infoBannerButtonHolder.setVisibility(VISIBLE);
        } else {
            infoBannerButtonHolder.setVisibility(GONE);
        }

        // Without a theme the banner keeps whatever colors and icon it already has; the content
        // and buttons above are still applied.
        if (theme == null) {
            return;
        }

        // The background is recolored only when it is a GradientDrawable; icon and text styling
        // still apply otherwise.
        Drawable background = infoBanner.getBackground();
        GradientDrawable gradientBackground = null;
        if (background instanceof GradientDrawable) {
            gradientBackground = (GradientDrawable) background;
        }

        // style must not be null here, since a switch on a null enum throws NullPointerException;
        // INFORMATIONAL falls to the default branch.
        switch (style) {
            case SUCCESS:
                if (gradientBackground != null) {
                    gradientBackground.setColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BACKGROUND_COLOR));
                }
                infoBannerIcon.setImageResource(R.drawable.wp_icon_circle_check_outline);
                infoBannerIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_success_banner_icon_accessibility_text));
                infoBannerTitle.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_TEXT_COLOR));
                break;
            // WARNING sets no title color, so the title keeps its previous color.
            case WARNING:
                if (gradientBackground != null) {
                    gradientBackground.setColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
                }
                infoBannerIcon.setImageResource(R.drawable.warning_banner_icon);
                infoBannerIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_warning_banner_icon_accessibility_text));
                break;
            default:
                if (gradientBackground != null) {
                    gradientBackground.setColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR));
                }
                infoBannerIcon.setImageResource(R.drawable.information_circle_with_outline);
                infoBannerIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_information_banner_icon_accessibility_text));
                infoBannerTitle.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
                break;
        }
    }

    /**
     * Uses section visibility as the state: GONE expands with an animated arrow, anything else
     * collapses.
     */
    public void toggleSubtext() {
        if (subtextSection.getVisibility() == View.GONE) {
            expand(true);
        } else {
            collapse();
        }
    }

    /**
     * Replaces anything already in the holder with the given view and makes the row expandable
     * even when setContent gave no subtext.
     */
    public void setCustomSubtext(View subtextView) {
        subtextHolder.removeAllViews();
        subtextHolder.addView(subtextView);
        attachClickListeners();
    }

    public void setOrg(PEOrganizationInfo org) {
        // Only an external organization shows the icon; tapping it opens the information popup for
        // that org, and a null or non-external org hides it.
        if (org != null && org.isExternal()) {
            externalDataIcon.setVisibility(VISIBLE);
            externalDataIcon.setOnClickListener((View view) -> openOrgInfo(org, view));
        } else {
            externalDataIcon.setVisibility(GONE);
        }
    }

    /**
     * A null theme is ignored and any earlier theme is kept. Setting it after showBanner does not
     * restyle a banner already shown.
     */
    public void setTheme(IPETheme theme) {
        if (theme == null) {
            return;
        }

        this.theme = theme;
        toggleIcon.setColorFilter(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
    }
}
