/*
 * Draws a selectable card that inflates its own layout, shows an icon, title and subtext, and
 * marks selection with a checkbox plus a tinted card border. applyTheme installs a fresh border
 * drawable and stores the theme that select and deselect read, so it has to run before toggle;
 * setContent stores the text that each accessibility description is rebuilt from.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.infectioncontrol.R;

/**
 * Used to represent an Export option card
 */
public class SelectableOptionCard extends LinearLayout {
    private CardView cardRoot;
    private ImageView iconView;
    private TextView titleView;
    private TextView subtextView;
    private CheckBox checkBox;

    /**
     * Kept so the content description can be rebuilt with the same text after every toggle; both
     * stay null until setContent runs.
     */
    private String titleValue;
    private String subtextValue;

    private IPETheme theme;

    public SelectableOptionCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SelectableOptionCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Checks the box and draws a 2 dp border, rounded to whole pixels, in the theme tint; it casts
     * the card background to GradientDrawable and reads theme, both set by applyTheme.
     */
    private void select() {
        checkBox.setChecked(true);
        int borderWidth = Math.round(UiUtil.dipToPixels(getContext(), 2.0F));
        GradientDrawable background = (GradientDrawable) cardRoot.getBackground();
        background.setStroke(borderWidth, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
    }

    private void initViews() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.selectable_option_card, this);
        cardRoot = root.findViewById(R.id.selectable_option_card_root);
        iconView = root.findViewById(R.id.selectable_option_card_icon);
        titleView = root.findViewById(R.id.selectable_option_card_title);
        subtextView = root.findViewById(R.id.selectable_option_card_subtext);
        checkBox = root.findViewById(R.id.selectable_option_card_checkmark);
    }

    private void deselect() {
        checkBox.setChecked(false);
        GradientDrawable background = (GradientDrawable) cardRoot.getBackground();
        // A zero stroke width removes the border while the tint color stays set on the drawable.
        background.setStroke(0, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
    }

    /**
     * Picks the selected or unselected string by checkbox state and formats both stored strings
     * into it.
     */
    private void updateAccessibilityDescription() {
        if (checkBox.isChecked()) {
            cardRoot.setContentDescription(
                    getContext().getString(R.string.wp_infection_control_wallet_export_selection_selected_card_accessibility, titleValue, subtextValue)
            );
        } else {
            cardRoot.setContentDescription(
                    getContext().getString(R.string.wp_infection_control_wallet_export_selection_unselected_card_accessibility, titleValue, subtextValue)
            );
        }
    }

    public void applyTheme(IPETheme theme) {
        this.theme = theme;

        // Style the background (border + fill)
        GradientDrawable background = (GradientDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.covid_selectable_card_border, null).mutate();
        background.setStroke(0, theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        background.setColor(getResources().getColor(R.color.wp_White));
        cardRoot.setBackground(background);

        // Update any other themeable fields
        iconView.setColorFilter(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        titleView.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
    }

    public void setContent(String title, String subtext, Drawable icon) {
        titleView.setText(title);
        subtextView.setText(subtext);
        iconView.setImageDrawable(icon);

        this.titleValue = title;
        this.subtextValue = subtext;

        // Refreshed here because the description embeds the new title and subtext.
        updateAccessibilityDescription();
    }

    public void hideCheckBox() {
        // isSelected still reports the hidden checkbox's state.
        checkBox.setVisibility(GONE);
    }

    public void toggle() {
        if (checkBox.isChecked()) {
            deselect();
        } else {
            select();
        }
        updateAccessibilityDescription();
    }

    @Override
    public boolean isSelected() {
        return checkBox.isChecked();
    }
}
