/*
 * Binds one timeline event into a fixed-width column showing the icon, title and subtitle, with an
 * optional section header above it and an optional separator line. The column width comes from
 * computeItemWidth, scaled by font size, while the height is passed in by the caller. Every bind
 * sets each visual property in both of its branches, because the holder is recycled and would
 * otherwise keep colors, alpha or drawables from the event it showed before.
 */
package com.brivitra.patientengagement.happeningsoon.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineEvent;

/**
 * TimeLineEventViewHolder class
 */
public class TimelineEventViewHolder extends RecyclerView.ViewHolder {
    private ImageView eventIcon;
    private TextView nameLabel;
    private TextView timeLabel;
    private TextView sectionHeaderLabel;
    private ImageView dottedLine;
    private View timelineSeparator;
    private View itemRoot;

    /**
     * ctor for TimelineEventViewHolder
     * @param itemView itemView
     */
    public TimelineEventViewHolder(View itemView) {
        super(itemView);
        itemRoot = itemView;
        findViews();
    }

    private void findViews(){
        eventIcon = itemRoot.findViewById(R.id.event_icon);
        nameLabel = itemRoot.findViewById(R.id.name_label);
        timeLabel = itemRoot.findViewById(R.id.time_label);
        sectionHeaderLabel = itemRoot.findViewById(R.id.section_header_label);
        dottedLine = itemRoot.findViewById(R.id.dotted_line);
        timelineSeparator = itemRoot.findViewById(R.id.timeline_separator);
    }

    /**
     * compute width of timeline item
     * @param context context
     * @return width
     */
    public static float computeItemWidth(Context context) {
        // This width is in dp before conversion. For example, a font scale of 1.5 gives 180, while
        // any scale of 1 or below keeps 120, so columns widen for large text but never shrink.
        final float defaultWidth = 120;
        if (context != null && context.getResources() != null && context.getResources().getConfiguration() != null) {
            if (context.getResources().getConfiguration().fontScale > 1) {
                return defaultWidth * context.getResources().getConfiguration().fontScale;
            } else {
                return defaultWidth;
            }
        } else {
            return defaultWidth;
        }
    }

    /**
     * bind data for TimeLineEventViewHolder
     * @param event event
     * @param isDimmed isDimmed
     * @param theme theme
     * @param showSectionHeader  showSectionHeader
     * @param showTimelineSeparator showTimelineSeparator
     * @param sectionHeaderText sectionHeaderText
     * @param sectionHeaderHeight sectionHeaderHeight
     */
    public void bind(ITimelineEvent event, Boolean isDimmed, IPETheme theme, Boolean showSectionHeader, Boolean showTimelineSeparator, String sectionHeaderText, int sectionHeaderHeight) {
        // Both width and height are set on every bind, replacing any earlier layout params; the
        // height is the caller's sectionHeaderHeight as given.
        Context context = itemRoot.getContext();
        int itemWidth = (int)UiUtil.dipToPixels(context, computeItemWidth(context));
        itemRoot.setLayoutParams(new LinearLayout.LayoutParams
                (itemWidth, sectionHeaderHeight));

        // The theme and every Boolean argument must be non-null, since each Boolean is unboxed and
        // the theme is used below without a check.
        if (showTimelineSeparator) {
            timelineSeparator.setVisibility(View.VISIBLE);
            timelineSeparator.setBackgroundColor(theme.getBrandedColor(itemRoot.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            // An alpha of 51 out of 255 makes the header-colored separator about 20 percent
            // opaque.
            timelineSeparator.getBackground().setAlpha(51);
        } else {
            timelineSeparator.setVisibility(View.GONE);
        }

        sectionHeaderLabel.setText(sectionHeaderText);
        sectionHeaderLabel.setTextColor(theme.getBrandedColor(itemRoot.getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        if (showSectionHeader) {
            sectionHeaderLabel.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the label's space, so events with and without a header
            // keep their content at the same vertical position.
            sectionHeaderLabel.setVisibility(View.INVISIBLE);
        }

        eventIcon.setImageDrawable(event.getIcon(context));
        nameLabel.setText(event.getTitle(context));
        timeLabel.setText(event.getSubtitle(context));
        dottedLine.setColorFilter(theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR));

        // Dimmed events get a light grey wash at alpha 25 of 255, about 10 percent. Their dashed
        // line becomes a solid tint-colored fill at half opacity, and their text uses the subtle
        // color.
        if (isDimmed) {
            int lightGrey = itemRoot.getResources().getColor(R.color.wp_Grey69);
            itemRoot.setBackgroundColor(lightGrey);
            itemRoot.getBackground().setAlpha(25);
            dottedLine.setImageDrawable(null);
            dottedLine.setBackgroundColor(theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR));
            dottedLine.setAlpha(0.5f);
            nameLabel.setTextColor(itemRoot.getResources().getColor(R.color.wp_SlightlySubtleTextColor));
            timeLabel.setTextColor(itemRoot.getResources().getColor(R.color.wp_SlightlySubtleTextColor));
        } else {
            int clear = itemRoot.getResources().getColor(R.color.wp_Clear);
            itemRoot.setBackgroundColor(clear);
            // Restores the dashed drawable and the full opacity that the dimmed branch removes, so
            // a recycled holder does not keep a solid line.
            dottedLine.setImageDrawable(itemRoot.getResources().getDrawable(R.drawable.dashed_line));
            dottedLine.setBackgroundColor(clear);
            dottedLine.setAlpha(1.0f);
            int black = itemRoot.getResources().getColor(R.color.wp_Black);
            nameLabel.setTextColor(black);
            timeLabel.setTextColor(black);
        }
    }
}
