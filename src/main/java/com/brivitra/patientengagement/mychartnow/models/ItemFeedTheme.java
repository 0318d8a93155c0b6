/*
 * Supplies the look of a Now card in the home feed by forwarding each theme getter to the
 * NowContextID parsed from the feed activity string. Most resource ids returned are the same for
 * every context. Only the background color follows the context's own header color.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI;
import com.brivitra.patientengagement.mychartnow.R;

/**
 * The look of a Now card in the home page feed, taken from the card's Now context.
 */
public class ItemFeedTheme implements IMyChartNowComponentAPI.IMyChartNowItemFeedTheme {
    private final NowContextID contextID;

    /**
     * A blank or unknown activity string gives None. Because of that, every getter below can call
     * contextID without a null check.
     */
    public ItemFeedTheme(String feedActivity) {
        NowContextID id = NowContextID.getValueFromString(feedActivity);
        contextID = id != null ? id : NowContextID.None;
    }

    /**
     * The primary and tertiary getters return the two feed background drawables. The secondary and
     * corner-radius getters return the start and end date icons, unchanged per context.
     */
    @Override
    public int getPrimaryColorResId() { return contextID.getItemFeedEndBackgroundImage(); }

    @Override
    public int getSecondaryColorResId() { return contextID.getStartDateIcon(); }

    @Override
    public int getTertiaryColorResId() { return contextID.getItemFeedStartBackgroundImage(); }

    /**
     * The same location drawable is returned for every context.
     */
    @Override
    public int getMarginResId() { return R.drawable.wp_icon_location; }

    @Override
    public int getCornerRadiusResId() { return contextID.getEndDateIcon(); }

    /**
     * Resolved through the context's header color, so it is the one value here that differs
     * between Inpatient, Emergency, Outpatient and None.
     */
    @Override
    public int getBackgroundColor(Context context) { return contextID.getHeaderBackgroundColor(context); }

    @Override
    public int getIconColor(Context context) { return contextID.getItemFeedHeaderTextColor(context); }

    /**
     * Can be null if the drawable cannot be loaded.
     */
    @Override
    public Drawable getIconDrawable(Context context) { return ContextCompat.getDrawable(context, contextID.getIcon()); }
}
