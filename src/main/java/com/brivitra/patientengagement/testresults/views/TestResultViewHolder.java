/*
 * Fills one test-result list row from a TestResult: title, date, ordering provider, unread marker,
 * abnormal and external-data icons, an optional preview with provider photo, and a spoken
 * description for accessibility. Unread results are drawn in bold, with the primary text color on
 * the date and subtitle. The preview appears only for an unread, non-external result that has a
 * non-blank preview body, does not hide details, and has detail access granted by the
 * TestResultDetail component API. That one decision drives the preview views, the provider photo
 * and the last part of the content description. Each branch sets both states of its view because
 * rows are recycled.
 */
package com.brivitra.patientengagement.testresults.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.ITestResultDetailComponentAPI;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.ui.UnreadIndicatorView;
import epic.mychart.android.library.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.testresults.R;
import com.brivitra.patientengagement.testresults.interfaces.TestResultsListener;
import com.brivitra.patientengagement.testresults.models.OrganizationInfo;
import com.brivitra.patientengagement.testresults.models.TestResult;

public class TestResultViewHolder extends RecyclerView.ViewHolder{

    private final TextView titleText;
    private final TextView subtitleText;
    private final TextView dateText;
    private final TextView previewBodyText;
    private final View separatorView;
    private final ProviderImageView providerPhoto;
    private final UnreadIndicatorView unreadIndicator;
    private final ImageView abnormalIcon;
    private final ImageView externalDataIcon;
    private final View rootView;

    public TestResultViewHolder(View view){
        super(view);
        this.rootView = view;
        separatorView = view.findViewById(R.id.wp_testresultslistitem_separator);
        unreadIndicator = view.findViewById(R.id.wp_testresultslistitem_unread_indicator);
        titleText = view.findViewById(R.id.wp_testresultslistitem_title);
        abnormalIcon = view.findViewById(R.id.wp_testresultslistitem_abnormal_indicator);
        externalDataIcon = view.findViewById(R.id.wp_external_data_icon);
        subtitleText = view.findViewById(R.id.wp_testresultslistitem_subtitle);
        dateText = view.findViewById(R.id.wp_testresultslistitem_date);
        providerPhoto = view.findViewById(R.id.wp_testresultslistitem_photo);
        previewBodyText = view.findViewById(R.id.wp_testresultslistitem_previewbody);
    }

    /**
     * Only the row whose orderIndex is 0 hides its separator; every later row shows one. listener
     * may be null, in which case tapping the external-data icon does nothing.
     */
    public void bind(final TestResult item, PatientContext patientContext, int orderIndex, final TestResultsListener listener) {

        Context context = rootView.getContext();
        OrganizationInfo org = item.getOrganization();
        // A null organization means the result is not external. The icon and the organization name
        // in the description are used only when this is true.
        boolean isExternalData = (org != null && item.getOrganization().isExternal());

        // Colors are resolved from the current theme's text color attributes, so the date and
        // subtitle follow the theme.
        int primaryColor = UiUtil.resolveColor(context, android.R.attr.textColorPrimary);
        int secondaryColor = UiUtil.resolveColor(context, android.R.attr.textColorSecondary);

        // Separator Line Visible?
        separatorView.setVisibility(orderIndex > 0 ? View.VISIBLE : View.GONE);

        // Title
        titleText.setText(item.getName());

        // Bold the title if the result is unread
        if(item.isRead()) {
            titleText.setTypeface(null, Typeface.NORMAL);
        } else {
            titleText.setTypeface(null, Typeface.BOLD);
        }

        // Date
        dateText.setText(DateUtil.formatDate(item.getResultDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));
        // Unread uses the primary color and bold, while read uses the secondary color and normal
        // weight, matching the title's weight chosen above.
        if(!item.isRead()) {
            dateText.setTextColor(primaryColor);
            dateText.setTypeface(null, Typeface.BOLD);
        } else {
            dateText.setTextColor(secondaryColor);
            dateText.setTypeface(null, Typeface.NORMAL);
        }

        // Subtitle
        if(!StringUtils.isBlank(item.getOrderedBy())) {
            subtitleText.setText(item.getOrderedBy());
        } else {
            // A null or blank orderedBy shows placeholder text instead, and the content
            // description then leaves the provider out.
            subtitleText.setText(R.string.wp_test_results_no_ordering_provider);
        }

        if(!item.isRead()) {
            subtitleText.setTypeface(null, Typeface.BOLD);
            subtitleText.setTextColor(primaryColor);
        } else {
            subtitleText.setTypeface(null, Typeface.NORMAL);
            subtitleText.setTextColor(secondaryColor);
        }


        // Unreadness Indicator
        unreadIndicator.setUnread(!item.isRead());
        // A result with no type falls back to the lab-result indicator style.
        if(item.getResultType() != null) {
            unreadIndicator.setStyle(item.getResultType().getUnreadIndicatorStyle());
        }
        else {
            unreadIndicator.setStyle(UnreadIndicatorView.UnreadIndicatorStyle.LAB_RESULT);
        }

        // Abnormal?
        if(item.isAbnormal()) {
            abnormalIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the row lays out the same
            // whether or not the result is abnormal.
            abnormalIcon.setVisibility(View.INVISIBLE);
        }

        // External Data Icon
        if(isExternalData) {
            externalDataIcon.setVisibility(View.VISIBLE);
            // Tapping the icon reports the result through onResultClicked.
            externalDataIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onResultClicked(item);
                    }
                }
            });
        } else {
            externalDataIcon.setVisibility(View.GONE);
        }

        // Determine if the preview content should be shown and build the accessibility content description.
        boolean displayPreviewContent = false;
        String contentDescription;

        // A null API counts as no detail access, which by itself rules out the preview.
        ITestResultDetailComponentAPI api = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.TestResultDetail, ITestResultDetailComponentAPI.class);
        boolean hasDetailsAccess = api != null && api.getTestResultDetailAccess(patientContext, item.getOrganization()) == ComponentAccessResult.ACCESS_ALLOWED;

        // Decide to display the preview content
        // Don't show the preview for external results
        if (!item.isRead() && !StringUtils.isBlank(item.getPreviewBody()) && hasDetailsAccess && !item.isHideDetails() && !isExternalData) {
            // Example: an unread, non-external result with preview text but with hideDetails set
            // leaves this false, so neither the preview nor its spoken text appears.
            displayPreviewContent = true;
        }

        // Setup the cell's accessibility text
        contentDescription = context.getString(R.string.wp_test_results_accessibility_name_date, item.getName(), DateUtil.formatDate(item.getResultDate(), DateUtil.DateFormatStyle.SHORT_MONTH_DATE_YEAR));

        // Each later string gets the description built so far as its first argument, so the wraps
        // stack in this order: name and date, then abnormal, unread, ordering provider,
        // organization and preview.
        if (item.isAbnormal()) {
            contentDescription = context.getString(R.string.wp_test_results_accessibility_abnormal, contentDescription);
        }

        if (!item.isRead()) {
            contentDescription = context.getString(R.string.wp_test_results_accessibility_unread, contentDescription);
        }

        if (!StringUtils.isBlank(item.getOrderedBy())) {
            contentDescription = context.getString(R.string.wp_test_results_accessibility_ordering_provider, contentDescription, item.getOrderedBy());
        }

        if (isExternalData) {
            // isExternalData being true already means getOrganization() returned non-null above.
            contentDescription = context.getString(R.string.wp_test_results_accessibility_cell_external, contentDescription, item.getOrganization().getOrganizationName());
        }

        if (displayPreviewContent) {
            contentDescription = context.getString(R.string.wp_test_results_accessibility_preview_text, contentDescription, item.getPreviewBody());
        }

        rootView.setContentDescription(contentDescription);

        // Show the preview body?
        if(displayPreviewContent) {
            previewBodyText.setText(item.getPreviewBody());
            previewBodyText.setVisibility(View.VISIBLE);
        } else {
            // The text is cleared as well as hidden, so a recycled row keeps no preview text from
            // an earlier result.
            previewBodyText.setText("");
            previewBodyText.setVisibility(View.GONE);
        }

        // Display the provider image?
        boolean displayProviderImage = displayPreviewContent && !StringUtils.isBlank(item.getPreviewName());
        // The photo needs both the preview to be shown and a non-blank preview name. That name is
        // passed to setProvider together with the result and the patient context.
        if(displayProviderImage) {
            providerPhoto.setVisibility(View.VISIBLE);
            providerPhoto.setProvider(item, item.getPreviewName(), patientContext);
        } else {
            providerPhoto.setVisibility(View.GONE);
        }
    }
}
