/*
 * Fills one medication row of an inpatient medication-administration list. It shows the drug name
 * and dose text, an icon and spoken summary when the drug is hidden from proxies, an "ordered by"
 * provider row, and the recorded administration status with the provider who documented it. The
 * constructor looks up each child view once, and each call to bind rewrites those views for
 * whichever medication the recycled row now shows. Taps on the ordering-provider row or the status
 * area hand the matching provider to the InpatientDetailsCallback. Inline education is wired by a
 * separate bindInlineEducation call, so the info button's state is set apart from bind.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.InlineEducationView;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.interfaces.InpatientDetailsCallback;
import com.brivitra.patientengagement.happeningsoon.inpatient.interfaces.MedAdminEventBinder;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientMedAdminEventDetails;

import java.util.List;

public class InpatientMedAdminViewHolder extends RecyclerView.ViewHolder implements MedAdminEventBinder {

    /**
     * Item view passed to the constructor; used for child lookups and for the Context that
     * resolves strings and colors.
     */
    private View rootView;
    private ConstraintLayout medInfoContainer;
    private TextView medNameText;
    private TextView doseRouteFrequencyText;
    private View dividerLine;
    private InlineEducationView infoButton;
    private ImageView hiddenIcon;

    /**
     * Ordering-provider row; its click listener is replaced on each bind so the callback receives
     * the current medication's provider, not one from an earlier bind.
     */
    private ConstraintLayout orderingProviderContainer;
    private TextView orderingProviderName;
    private ProviderImageView orderingProviderImage;
    private ImageView orderingProviderChevron;

    private ConstraintLayout providerDivider;

    /**
     * Status area; clicking it reports the administering provider, and its listener is cleared
     * when the medication has none.
     */
    private ConstraintLayout medAdminContainer;
    private ImageView statusIcon;
    private TextView statusText;
    private TextView statusProvider;
    private ImageView statusProviderChevron;

    public InpatientMedAdminViewHolder(View view) {
        super(view);
        this.rootView = view;
        bindViews();
    }

    /**
     * Runs once from the constructor. Each lookup expects the inflated layout to contain that id,
     * because findViewById returns null otherwise and the later bind calls use these fields
     * directly.
     */
    private void bindViews() {
        medNameText = rootView.findViewById(R.id.event_details_med_admin_med_name);
        doseRouteFrequencyText = rootView.findViewById(R.id.event_details_med_admin_dose_route_frequency);
        dividerLine = rootView.findViewById(R.id.event_details_med_admin_divider_line);
        infoButton = rootView.findViewById(R.id.event_details_med_admin_info_button);
        medInfoContainer = rootView.findViewById(R.id.event_details_med_info_container);
        hiddenIcon = rootView.findViewById(R.id.event_details_hidden_medications_icon);

        orderingProviderContainer = rootView.findViewById(R.id.event_details_med_admin_ordering_provider_container);
        orderingProviderName = rootView.findViewById(R.id.event_details_med_admin_ordering_provider_name);
        orderingProviderImage = rootView.findViewById(R.id.event_details_med_admin_ordering_provider_image);
        orderingProviderChevron = rootView.findViewById(R.id.event_details_med_admin_ordering_provider_chevron);

        providerDivider = rootView.findViewById(R.id.event_details_med_provider_divider);

        medAdminContainer = rootView.findViewById(R.id.event_details_med_admin_container);
        statusIcon = rootView.findViewById(R.id.event_details_med_admin_status_icon);
        statusText = rootView.findViewById(R.id.event_details_med_admin_status_text);
        statusProvider = rootView.findViewById(R.id.event_details_med_admin_status_provider);
        statusProviderChevron = rootView.findViewById(R.id.event_details_med_admin_status_provider_chevron);
    }

    /**
     * Shows the info button only when bindSource accepts the source, and in that case makes the
     * whole medication-info container open the education link too. Otherwise the container's
     * listener is removed, so a recycled row cannot open a link left from its previous medication.
     * The same EncounterContext fills two of bindSource's parameters.
     */
    public void bindInlineEducation(IInlineEducationSource source, IComponentHost componentHost, EncounterContext context, Fragment hostFragment) {
        if (infoButton.bindSource(source, componentHost, context, context, hostFragment)) {
            medInfoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    infoButton.openEducationLink();
                }
            });
            infoButton.setVisibility(View.VISIBLE);
        } else {
            medInfoContainer.setOnClickListener(null);
            infoButton.setVisibility(View.GONE);
        }
    }

    /**
     * Called for each row. shouldShowDivider is a boxed Boolean that the if statement unboxes, so
     * it must not be null.
     */
    @Override
    public void bind(final InpatientMedAdminEventDetails.AdministeredMedication administeredMedication,
                     final EncounterContext context, Boolean hideProviderImage, IPETheme theme,
                     final InpatientDetailsCallback callback, Boolean shouldShowDivider,
                     final InpatientMedAdminEventDetails medAdminEventDetails) {

        if (shouldShowDivider) {
            dividerLine.setVisibility(View.VISIBLE);
        } else {
            dividerLine.setVisibility(View.GONE);
        }

        medNameText.setText(administeredMedication.getName());
        medNameText.setTextColor(rootView.getContext().getResources().getColor(R.color.wp_Black));

        // The content description is set in this branch and cleared otherwise, so a recycled row
        // never keeps the longer description from its last hidden item.
        if (administeredMedication.isHiddenFromProxies()) {
            hiddenIcon.setVisibility(View.VISIBLE);
            String hiddenProxiesAccessibilityMessage;
            List<String> proxyList = medAdminEventDetails.getProxiesWhoCantAccessConfMeds();
            // A null or empty proxy list falls through to the generic message; otherwise the count
            // picks one of three string formats.
            if (proxyList != null && proxyList.size() > 0) {
                int proxyCount = proxyList.size();
                switch (proxyCount) {
                    case 1:
                        hiddenProxiesAccessibilityMessage = rootView.getContext().getString(R.string.wp_happening_soon_medication_hidden_from_one_proxy_accessibility, proxyList.get(0));
                        break;
                    case 2:
                        hiddenProxiesAccessibilityMessage = rootView.getContext().getString(R.string.wp_happening_soon_medication_hidden_from_two_proxies_accessibility, proxyList.get(0), proxyList.get(1));
                        break;
                    default:
                        // For three or more proxies only the first name is spoken, followed by a
                        // count of the rest; for example, four proxies give the first name and
                        // "3".
                        hiddenProxiesAccessibilityMessage = rootView.getContext().getString(R.string.wp_happening_soon_medication_hidden_from_more_than_two_proxies_accessibility, proxyList.get(0), String.valueOf(proxyList.size() - 1));
                        break;
                }
            } else {
                // no proxy names available, so use the generic message
                hiddenProxiesAccessibilityMessage = rootView.getContext().getString(R.string.wp_happening_soon_medications_hidden_all_accessibility);
            }
            // The spoken label joins the visible name and the proxy message with ", ", so a screen
            // reader announces the drug name first and then who cannot see it.
            medNameText.setContentDescription(medNameText.getText().toString() + ", " + hiddenProxiesAccessibilityMessage);
        } else {
            hiddenIcon.setVisibility(View.GONE);
            medNameText.setContentDescription(null);
        }

        String doseDescription = administeredMedication.getDoseDescription();
        // Blank dose text hides the line entirely rather than leaving an empty gap.
        if (!StringUtils.isBlank(doseDescription)){
            doseRouteFrequencyText.setText(doseDescription);
            doseRouteFrequencyText.setVisibility(View.VISIBLE);
            doseRouteFrequencyText.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_SlightlySubtleTextColor));
        } else {
            doseRouteFrequencyText.setVisibility(View.GONE);
        }

        // The listener is attached before the null check. When there is no ordering provider, the
        // container is set to GONE below, so it receives no taps.
        orderingProviderContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onDetailsLoaded(administeredMedication.getOrderingProvider());
            }
        });
        // The chevron is tinted through the shared helper in TaskStatusViewHolder, which needs the
        // ImageView to already hold a drawable.
        TaskStatusViewHolder.tintDrawable(orderingProviderChevron, itemView.getContext().getResources().getColor(R.color.wp_SlightlySubtleTextColor));
        if (administeredMedication.getOrderingProvider() != null) {
            orderingProviderContainer.setVisibility(View.VISIBLE);
            orderingProviderImage.setProvider(administeredMedication.getOrderingProvider(), administeredMedication.getOrderingProvider().getName(), context);
            // The "ordered by" text and its color are applied only when the root view has a
            // Context.
            if (rootView.getContext() != null) {
                orderingProviderName.setText(rootView.getContext().getString(R.string.wp_happening_soon_medications_ordered_by, administeredMedication.getOrderingProvider().getName()));
                orderingProviderName.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_SlightlySubtleTextColor));
            }
        } else {
            orderingProviderContainer.setVisibility(View.GONE);
        }
        TaskStatusViewHolder.tintDrawable(statusProviderChevron, itemView.getContext().getResources().getColor(R.color.wp_SlightlySubtleTextColor));

        // Only recordable medications show the status icon, text and divider; for non-recordable
        // ones the icon and text are hidden.
        if (administeredMedication.isRecordable()) {
            statusIcon.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            providerDivider.setVisibility(View.VISIBLE);

            statusIcon.setImageResource(administeredMedication.getStatusIconResId());
            String statusTextString = administeredMedication.getStatusText(rootView.getContext());
            statusText.setText(statusTextString);
            // The status string is wrapped in an accessibility format so screen readers announce
            // it as a medication status rather than bare text.
            String statusAccessibilityString = rootView.getContext().getString(R.string.wp_happening_soon_acc_medication_status, statusTextString);
            statusText.setContentDescription(statusAccessibilityString);
            // Theme colors are applied only when both a theme and an admin status exist; otherwise
            // no color is set here for the status text or icon.
            if (theme != null && administeredMedication.getAdminStatus() != null) {
                switch (administeredMedication.getAdminStatus()) {
                    // COMPLETED uses the positive branded color for both text and icon; every
                    // other status falls to default and uses the negative color.
                    case COMPLETED:
                        statusText.setTextColor(theme.getBrandedColor(itemView.getContext(),
                                IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR));
                        TaskStatusViewHolder.tintDrawable(statusIcon, theme.getBrandedColor(itemView.getContext(),
                                IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR));
                        break;

                    default:
                        statusText.setTextColor(theme.getBrandedColor(itemView.getContext(),
                                IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR));
                        TaskStatusViewHolder.tintDrawable(statusIcon, theme.getBrandedColor(itemView.getContext(),
                                IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR));
                }
            }
        } else {
            statusIcon.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
        }
        statusProvider.setTextColor(itemView.getContext().getResources().getColor(R.color.wp_SlightlySubtleTextColor));

        // When an administering provider exists, its name fills both strings below and tapping the
        // status area reports that provider through the callback.
        if (administeredMedication.getAdministeringProvider() != null) {
            statusProvider.setText(rootView.getContext().getString(
                    R.string.wp_happening_soon_task_details_documented_by,
                    administeredMedication.getAdministeringProvider().getName()));
            // The visible text uses the "documented by" string while the content description uses
            // a separate "status set by" string, so screen readers hear different wording from
            // what is shown.
            statusProvider.setContentDescription(rootView.getContext().getString(
                    R.string.wp_happening_soon_medication_status_set_by,
                    administeredMedication.getAdministeringProvider().getName()));
            statusProvider.setVisibility(View.VISIBLE);
            statusProviderChevron.setVisibility(View.VISIBLE);
            medAdminContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onDetailsLoaded(administeredMedication.getAdministeringProvider());
                }
            });
        } else {
            // The admin container's click listener from an earlier bind is removed here.
            statusProvider.setVisibility(View.GONE);
            statusProviderChevron.setVisibility(View.GONE);
            medAdminContainer.setOnClickListener(null);
        }
    }
}
