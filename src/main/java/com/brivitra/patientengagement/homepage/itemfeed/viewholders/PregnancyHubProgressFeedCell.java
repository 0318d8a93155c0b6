/*
 * Feed card for pregnancy progress that shows gestational age, due date, and a size comparison
 * text and icon, and guards the unenroll menu action with a confirmation dialog. bindItem records
 * whether the person self-enrolled in a care plan. onMenuAction reads that flag to pick the dialog
 * message, so the dialog reflects the most recently bound item.
 */
package com.brivitra.patientengagement.homepage.itemfeed.viewholders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.homepage.HealthSummaryIcons;
import com.brivitra.patientengagement.homepage.R;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.AbstractFeedItem;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.items.PregnancyHubProgressFeedItem;
import com.brivitra.patientengagement.homepage.menu.HomeMenuItem;

public class PregnancyHubProgressFeedCell extends FeedCell {

    private ImageLoaderImageView sizeIcon;
    private TextView gestationAgeText;
    private TextView dueDateText;
    /**
     * Set by bindItem and read when the unenroll dialog is built; false until an item is bound.
     */
    private boolean hasSelfEnrolledInCarePlan;

    public PregnancyHubProgressFeedCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PregnancyHubProgressFeedCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void bindViews() {
        super.bindViews();
        sizeIcon = findViewById(R.id.wp_pregnancy_hub_progress_size_icon);
        gestationAgeText = findViewById(R.id.wp_pregnancy_hub_progress_gestation_age);
        dueDateText = findViewById(R.id.wp_pregnancy_hub_progress_due_date_formatted);
    }

    /**
     * Any menu item whose launch URI contains UnenrollFromPregnancyHub waits for the user to
     * confirm; all other items go straight to the superclass.
     */
    @Override
    public void onMenuAction(Context context, IPEPerson person, HomeMenuItem menuItem) {
        if (menuItem.getLaunchUri().contains("UnenrollFromPregnancyHub")) {
            // Ask for confirmation before unenrolling
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(hasSelfEnrolledInCarePlan ? R.string.wp_home_feed_pregnancyhub_stopalert_msg : R.string.wp_home_feed_pregnancyhub_stopalert_msg_nocareplan);
            // Confirming runs the default action; the cancel button has no listener, so it only
            // closes the dialog.
            builder.setPositiveButton(R.string.wp_home_feed_pregnancyhub_stopalert_confirm,
                    (dialog, which) -> {
                        performDefaultMenuAction(context,person,menuItem);
                    });
            builder.setNegativeButton(R.string.wp_home_feed_pregnancyhub_stopalert_cancel, null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            super.onMenuAction(context, person, menuItem);
        }
    }

    /**
     * Calls the superclass action directly and skips this class's unenroll check, so confirming
     * does not open the dialog again.
     */
    private void performDefaultMenuAction(final Context context, IPEPerson person, HomeMenuItem menuItem) {
        super.onMenuAction(context, person, menuItem);
    }

    @Override
    public void bindItem(AbstractFeedItem item) {
        super.bindItem(item);
        if (item instanceof PregnancyHubProgressFeedItem) {
            PregnancyHubProgressFeedItem feedItem = (PregnancyHubProgressFeedItem) item;

            gestationAgeText.setText(feedItem.getGestationAgeDisplayText());
            // The gestational age takes the organization's branded header text color only when
            // both the organization and its theme exist; otherwise the text keeps its current
            // color.
            OrganizationContext organizationContext = ContextProvider.getInstance().createOrganizationContext();
            if (organizationContext.getOrganization() != null && organizationContext.getOrganization().getTheme() != null) {
                gestationAgeText.setTextColor(organizationContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            }
            dueDateText.setText(feedItem.getDueDateFormattedDisplayText());
            displayText.setDisplayText(feedItem.getSizeComparisonDisplayText());

            // The icon is resolved from the item's size comparison key through HealthSummaryIcons
            // and loaded with all optional loader arguments left null.
            IImageDataSource sizeComparisonIcon = HealthSummaryIcons.createHealthSummaryIcon(getContext(), feedItem.getSizeComparisonIconKey());
            sizeIcon.loadImage(sizeComparisonIcon, null, null, null, null);
            hasSelfEnrolledInCarePlan = feedItem.getHasSelfEnrolledInCarePlan();
        }
    }
}
