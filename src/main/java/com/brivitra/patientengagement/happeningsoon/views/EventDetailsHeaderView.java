/*
 * Shows one event's title, creator, day and time in an inflated header layout, optionally tinted
 * by an organization theme. bindEvent finds the current theme through ContextProvider and then
 * hands off to bindEventWithTheme, which does all the binding. Callers that already hold a theme,
 * or have none, can call bindEventWithTheme directly. With a null theme, the background and text
 * colors keep whatever the layout defines.
 */
package com.brivitra.patientengagement.happeningsoon.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.interfaces.ITimelineEvent;

/**
 * View that displays event details header
 */

public class EventDetailsHeaderView extends ConstraintLayout {
    private TextView titleLabel;
    private TextView creatorLabel;
    private TextView dayLabel;
    private TextView timeLabel;

    /**
     * ctor for EventDetailsHeaderView
     * @param context context
     */
    public EventDetailsHeaderView(Context context) {
        // The layout must be inflated before getViews runs; otherwise every findViewById lookup
        // would return null.
        super(context);
        inflateLayout();
        getViews();
    }

    private void inflateLayout() {
        inflate(getContext(), R.layout.event_details_header, this);
    }

    private void getViews() {
        titleLabel = findViewById(R.id.event_details_title_label);
        creatorLabel = findViewById(R.id.event_details_creating_user_label);
        dayLabel = findViewById(R.id.event_details_day_label);
        timeLabel = findViewById(R.id.event_details_time_label);
    }

    /**
     * bind event
     * @param event event
     */
    public void bindEvent(ITimelineEvent event) {
        // The theme stays null if there is no organization context or no organization, and then no
        // theme colors are applied.
        IPETheme theme = null;
        OrganizationContext currentOrgContext = ContextProvider.getInstance().createOrganizationContext();
        if (currentOrgContext != null) {
            IPEOrganization currentOrganization = currentOrgContext.getOrganization();
            if (currentOrganization != null) {
                theme = currentOrganization.getTheme();
            }
        }
        bindEventWithTheme(event, theme);
    }

    /**
     * bindEventWithTheme
     * @param event event
     * @param theme theme
     */
    public void bindEventWithTheme(ITimelineEvent event, IPETheme theme) {
        if (theme != null) {
            setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            titleLabel.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
        }

        Context context = getContext();

        // When there is no non-blank name, the creator line is hidden with GONE so it takes no
        // space. It is made visible again when a name is present, which matters if the view is
        // bound a second time.
        if (!StringUtils.isBlank(event.getCreatorName(context))) {
            creatorLabel.setText(event.getCreatorName(context));
            creatorLabel.setVisibility(View.VISIBLE);
        } else {
            creatorLabel.setVisibility(View.GONE);
        }
        titleLabel.setText(event.getTitle(context));
        dayLabel.setText(event.getDayText(context));
        if (theme != null) {
            // Only themed headers switch the secondary labels to the subtle text color; unthemed
            // headers keep the layout colors.
            creatorLabel.setTextColor(getContext().getResources().getColor(R.color.wp_SlightlySubtleTextColor));
            dayLabel.setTextColor(getContext().getResources().getColor(R.color.wp_SlightlySubtleTextColor));
            timeLabel.setTextColor(getContext().getResources().getColor(R.color.wp_SlightlySubtleTextColor));
        }
        String timeText = event.getTimeText(context);
        if (!StringUtils.isBlank(timeText)) {
            timeLabel.setVisibility(View.VISIBLE);
            timeLabel.setText(timeText);
        } else {
            timeLabel.setVisibility(View.GONE);
        }
        // This comparison runs after both labels are set. A time that reads the same as the day is
        // hidden, so the same text is not shown twice.
        if (StringUtils.areEqual(dayLabel.getText().toString(), timeLabel.getText().toString())) {
            timeLabel.setVisibility(View.GONE);
        }
    }
}
