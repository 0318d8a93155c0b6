/*
 * A switcher item that inflates a label, badge, icon and underline. It shows its selection by
 * tinting the label and icon and fading in the underline. The unselected colour comes from
 * resources. The selected colour is the organisation theme's tab-bar colour, or black when no
 * theme is available. Every change to the label or badge recomputes the content description, so
 * accessibility text includes the badge count while it is shown. The switcher context is only
 * stored for callers.
 */
package com.brivitra.patientengagement.mychartnow.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.mychartnow.R;

public class NowSwitcherItemView extends ConstraintLayout
{
    private final TextView labelView;
    private final TextView badgeView;
    private final ImageView imageView;
    private final View underlineView;
    private IMyChartNowComponentAPI.MyChartNowSwitcherContext switcherContext;
    private final int unselectedColor;
    /**
     * Not final because the theme lookup in the constructor may replace the black default.
     */
    private int selectedColor;

    public NowSwitcherItemView(Context context)
    {
        this(context,null,0);
    }

    public NowSwitcherItemView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public NowSwitcherItemView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this view means the found children live inside this item.
        View rootView = inflater.inflate(R.layout.wp_mychart_now_switcher_item, this, true);
        labelView = rootView.findViewById(R.id.buttonLabel);
        badgeView = rootView.findViewById(R.id.buttonBadge);
        imageView = rootView.findViewById(R.id.buttonImage);
        underlineView = rootView.findViewById(R.id.underlineView);
        unselectedColor = context.getResources().getColor(R.color.wp_TabBarItemColor);
        selectedColor = Color.BLACK;

        OrganizationContext orgContext = ContextProvider.getInstance().createOrganizationContext();
        if(orgContext != null && orgContext.getOrganization() != null) {
            IPETheme theme = orgContext.getOrganization().getTheme();
            if (theme != null) {
                selectedColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TAB_BAR_SELECTED_ITEM_COLOR);
            }
        }

        // The item starts unselected. The underline is transparent but already painted in the
        // selected colour, so selecting it later only needs an alpha change.
        underlineView.setAlpha(0f);
        underlineView.setBackgroundColor(selectedColor);
        labelView.setTextColor(unselectedColor);
        imageView.setColorFilter(unselectedColor);
        updateContentDescription();
    }

    private void updateContentDescription() {
        CharSequence title = labelView.getText();
        Context context = getContext();
        // A visible badge gives a formatted description built from both title and badge text. A
        // GONE badge, or a null context, gives the title alone.
        if(badgeView.getVisibility() != GONE && context != null) {
            CharSequence badgeText = badgeView.getText();
            setContentDescription(context.getString(R.string.wp_now_tab_acc_label,title, badgeText));
        } else {
            setContentDescription(title);
        }
    }

    public void setSelectedAnimated(boolean isSelected,  boolean animated)
    {
        // Only the View's selected flag is set here; the visuals change below.
        super.setSelected(isSelected);
        final boolean isAnimating = animated;
        final float startUnderlineAlpha = underlineView.getAlpha();
        final float endUnderlineAlpha = isSelected ? 1f : 0f;
        // The label's current text colour is the start colour for both label and icon. If a
        // previous animation is still running, the transition continues from where it is rather
        // than jumping.
        final int currentColor = labelView.getCurrentTextColor();
        final int endColor = isSelected ? selectedColor : unselectedColor;

        if(isAnimating)
        {
            AnimatorSet set = new AnimatorSet();
            // ofArgb interpolates in ARGB space and drives the views' setColorFilter(int) and
            // setTextColor(int) through these property names.
            ObjectAnimator imageColor = ObjectAnimator.ofArgb(imageView,"colorFilter", currentColor, endColor);
            ObjectAnimator textColor = ObjectAnimator.ofArgb(labelView,"textColor", currentColor, endColor);
            ObjectAnimator underlineAlpha = ObjectAnimator.ofFloat(underlineView,"alpha",startUnderlineAlpha,endUnderlineAlpha);
            set.playTogether(imageColor, textColor, underlineAlpha);
            // All three properties change together over 500 ms at a constant rate.
            set.setDuration(500);
            set.setInterpolator(new LinearInterpolator());
            set.start();
        }
        else
        {
            underlineView.setAlpha(endUnderlineAlpha);
            imageView.setColorFilter(endColor);
            labelView.setTextColor(endColor);
        }
    }

    public IMyChartNowComponentAPI.MyChartNowSwitcherContext getSwitcherContext()
    {
        return switcherContext;
    }

    public void setBadgeCount(int count)
    {
        // A count of 3 shows "3". A count of zero or less clears the text and removes the badge
        // from layout, which also drops it from the content description.
        if(count > 0 )
        {
            badgeView.setText(String.valueOf(count));
            badgeView.setVisibility(VISIBLE);
        }
        else
        {
            badgeView.setText("");
            badgeView.setVisibility(GONE);
        }
        updateContentDescription();
    }

    public void setImage(int imageID)
    {
        // The content description does not depend on the icon, so it is not recomputed here.
        imageView.setImageResource(imageID);
    }

    public void setLabel(int stringID)
    {
        labelView.setText(stringID);
        updateContentDescription();
    }

    public void setLabel(CharSequence label)
    {
        labelView.setText(label);
        updateContentDescription();
    }

    public void setSwitcherContext(IMyChartNowComponentAPI.MyChartNowSwitcherContext context)
    {
        switcherContext = context;
    }
}
