/*
 * Draws a feed item's header: main text, optional sub text, a main icon, a sub icon and a
 * top-right button. bind looks up the child views on first use. It then applies the item's text
 * and icons, and adds a care-everywhere button that opens a dialog about the source organization.
 * Blank strings hide their TextView. defaultTypeface, taken from the layout during lookup,
 * restores plain styling. setStyle separately sets the background color from the organization
 * theme.
 */
package com.brivitra.patientengagement.homepage.itemfeed.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.H2GDataSourceFragment;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.FeedItem;

import java.util.ArrayList;
import java.util.List;

public class FeedDisplayTextControl extends LinearLayout {

    private TextView displayStringView;
    private TextView subTextView;
    private Typeface defaultTypeface;
    private ImageLoaderImageView iconView;
    private View iconContainer;
    private ImageView topRightView;
    private ImageLoaderImageView subIconView;

    public FeedDisplayTextControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedDisplayTextControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void hideTopRight() {
        topRightView.setVisibility(View.GONE);
        topRightView.setOnClickListener(null);
    }

    /**
     * Views are looked up only from bind, so the public setters and getters need bind to have run
     * once; before that their fields are null. The typeface is recorded before anything changes
     * it, so it is the layout's own.
     */
    private void findViews() {
        displayStringView = (TextView) findViewById(R.id.wp_feed_display_string);
        subTextView = (TextView) findViewById(R.id.wp_feed_sub_display_string);
        defaultTypeface = displayStringView.getTypeface();
        iconView = (ImageLoaderImageView) findViewById(R.id.wp_feed_icon);
        topRightView = (ImageView) findViewById(R.id.wp_feed_top_right);
        subIconView = (ImageLoaderImageView) findViewById(R.id.wp_feed_sub_icon);
        iconContainer = findViewById(R.id.wp_feed_icon_container);
    }

    /**
     * A null typeface means the default. Blank text also restores the default typeface, so
     * setSemiBoldText("") hides the view without leaving it semi-bold.
     */
    private void applyDisplayText(String displayString, Typeface typeface) {
        if (typeface == null) typeface = defaultTypeface;
        if (StringUtils.isBlank(displayString)) {
            displayStringView.setText("");
            displayStringView.setVisibility(View.GONE);
            displayStringView.setTypeface(defaultTypeface);
        } else {
            displayStringView.setText(displayString);
            displayStringView.setVisibility(View.VISIBLE);
            displayStringView.setTypeface(typeface);
        }
    }

    private void setSubDisplayText(String subDisplayText) {
        if (StringUtils.isBlank(subDisplayText)) {
            subTextView.setText("");
            subTextView.setVisibility(View.GONE);
        } else {
            subTextView.setText(subDisplayText);
            subTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If the main icon container is hidden, it is shown with a transparent color image so the sub
     * icon has a visible container. bind sets the main icon first, so this check sees the current
     * item's main icon state.
     */
    private void setSubIconImageView(@Nullable IImageDataSource imageDataSource) {
        if (imageDataSource != null) {
            if (iconContainer.getVisibility() == View.GONE) {
                iconView.setVisibility(View.VISIBLE);
                iconContainer.setVisibility(View.VISIBLE);
                iconView.setImage(new ColorDrawable(getContext().getResources().getColor(R.color.wp_Clear)));
            }
            subIconView.setVisibility(View.VISIBLE);
            subIconView.loadImage(imageDataSource, null, null, null, null);
        } else {
            subIconView.setVisibility(View.GONE);
        }
    }

    public void bind(final FeedItem item) {
        if (displayStringView == null) {
            findViews();
        }
        setDisplayText(item.getDisplayText());
        // Sub text is cleared on every bind; only setSemiBoldDisplayText sets it again.
        setSubDisplayText(null);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setFeedIconImageView(item.getIcon(getContext()));
        setSubIconImageView(item.getSubicon(getContext()));
        // The top-right button appears only when care-everywhere information exists; otherwise it
        // is hidden and its listener cleared.
        if (item.getCareEverywhereInformation() != null) {
            showTopRightButton(R.drawable.care_everywhere_gray, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The organization info is built from the bound item when the button is
                    // tapped.
                    showCareEverywhereInfo(v.getContext(), new PEOrganizationInfo(item.getCareEverywhereInformation()));
                }
            });
        } else {
            hideTopRight();
        }
    }

    public void setSemiBoldText(String displayText){
        setSemiBoldDisplayText(displayText, null);
    }

    public void setSemiBoldDisplayText(String displayText, String subtext) {
        // The "sans-serif-medium" family with NORMAL style gives the medium weight.
        applyDisplayText(displayText, Typeface.create("sans-serif-medium", Typeface.NORMAL));
        setSubDisplayText(subtext);
    }

    public void showTopRightButton(int iconResId, OnClickListener clickListener) {
        topRightView.setVisibility(View.VISIBLE);
        topRightView.setImageResource(iconResId);
        topRightView.setOnClickListener(clickListener);
    }

    /**
     * The single organization is wrapped in a list for the dialog factory. The dialog is shown
     * only when the context is a FragmentActivity; any other context does nothing.
     */
    public void showCareEverywhereInfo(Context context, PEOrganizationInfo info) {
        List<PEOrganizationInfo> oInfo = new ArrayList<>();
        oInfo.add(info);
        String headerLabel = context.getResources().getString(R.string.wp_home_information_from);
        DialogFragment h2gCategoryDialog =
                H2GDataSourceFragment.newInstanceWithDedup(
                        oInfo,
                        headerLabel,
                        true,
                        false);
        FragmentManager fm = null;
        if (context instanceof FragmentActivity) {
            fm = ((FragmentActivity) context).getSupportFragmentManager();
        }
        if (fm != null) {
            h2gCategoryDialog.show(fm, "h2g2_pop_up");
        }
    }

    public TextView getDisplayStringTextView() {
        return displayStringView;
    }

    public TextView getSubtextTextView() {
        return subTextView;
    }

    public Drawable getTopRightDrawable() {
        return topRightView.getDrawable();
    }

    public void setDisplayText(String displayString) {
        applyDisplayText(displayString, null);
    }

    /**
     * A null source clears the image and hides both the icon and its container; otherwise the
     * image loads and both are shown.
     */
    public void setFeedIconImageView(@Nullable IImageDataSource imageDataSource) {
        if (imageDataSource == null){
            iconView.setImage(null);
            iconView.setVisibility(View.GONE);
            iconContainer.setVisibility(View.GONE);
        } else {
            iconView.loadImage(imageDataSource, null, null, null, null);
            iconView.setVisibility(VISIBLE);
            iconContainer.setVisibility(View.VISIBLE);
        }
    }

    public enum HeaderStyle {
        NEUTRAL, SUCCESS, WARNING
    }


    /**
     * SUCCESS and WARNING use theme background colors, and every other style removes the
     * background. Every style then sets equal padding on all four sides, replacing any padding
     * from the layout.
     */
    public void setStyle(HeaderStyle style) {
        IPETheme theme = ContextProvider.getInstance().createOrganizationContext().getOrganization().getTheme();
        switch (style) {
            case SUCCESS:
                setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.POSITIVE_BACKGROUND_COLOR));
                break;
            case WARNING:
                setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
                break;
            default:
                setBackground(null);
                break;
        }
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
        setPadding(padding,padding,padding,padding);
    }
}
