/*
 * Inflates and fills the outpatient provider detail layout for one provider. The constructor
 * decides which photo, badges, role lines, external organization rows, hide warning and action
 * buttons appear. The visibility rules combine the provider's own flags with features enabled on
 * the patient context's organization, and a null organization counts as every feature being off.
 * The class itself listens to clicks on each enabled action button and icon, and onClick routes
 * them to the ProviderActionListener, always passing the same provider. The listener can be set
 * after construction because onClick reads it at click time; callers place the view returned by
 * getView into their own container.
 */
package com.brivitra.patientengagement.careteam.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.models.OrganizationInfo;
import com.brivitra.patientengagement.careteam.models.OutpatientProvider;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

public class ProviderDetailView implements View.OnClickListener {
    /**
     * Inflated with no parent, so it is attached nowhere until a caller adds the view returned by
     * getView.
     */
    private final View rootView;
    private final OutpatientProvider provider;
    /**
     * Stays null until setActionListener is called; clicks that arrive while it is null do
     * nothing.
     */
    private ProviderActionListener actionListener;

    public ProviderDetailView(Context context, OutpatientProvider provider, PatientContext patientContext, boolean shouldShowHideNotice) {
        this.provider = provider;

        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.wp_careteam_outpatient_providerdetail_fragment, null);

        ProviderImageView image = rootView.findViewById(R.id.wp_fragment_pt_providers_photo);
        // The photo view is hidden entirely when ImageLoader reports that this provider's image
        // can't be loaded for this patient.
        if (ImageLoader.canLoad(provider, patientContext)) {
            image.setProvider(provider, provider.getName(), patientContext);
        } else {
            image.setVisibility(View.GONE);
        }

        //Give the badge some space on the right
        if (patientContext.getOrganization() != null && patientContext.getOrganization().isFeatureAvailable(SupportedFeature.HAPPY_TOGETHER)) {
            ImageView badgeImage = rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_external_data_badge);

            // The badge and the extra end padding apply only to external providers, and only when
            // the organization has that feature. Otherwise the badge keeps the visibility it was
            // inflated with.
            if (provider.isExternalOrganization()){
                RelativeLayout photoGroup = rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_photo_group);
                float density = context.getResources().getDisplayMetrics().density;
                // Converts 8dp to pixels, adding 0.5 so the int cast rounds. At density 2.625 this
                // gives 8 × 2.625 + 0.5 = 21.5, which casts to 21 px; at density 2.0 it gives 16
                // px.
                photoGroup.setPaddingRelative(0, 0, (int) (8 * density + 0.5f), 0);
                badgeImage.setVisibility(View.VISIBLE);
            }
        }

        //Show hidden icon if the provider has been hidden
        ImageView hiddenProviderIcon = rootView.findViewById(R.id.wp_careteam_providerlist_item_hidden_provider_icon);
        // The hidden-provider icon is set for every provider, internal or external, based only on
        // the care team hidden flag.
        if (provider.isCareTeamHidden()){
            hiddenProviderIcon.setVisibility(View.VISIBLE);
        } else {
            hiddenProviderIcon.setVisibility(View.GONE);
        }

        TextView name = rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_name);
        name.setText(provider.getName());

        TextView role = rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_role);
        String roleString = provider.getRoleText(role.getContext());
        // The role and specialty lines are independent: each is hidden when its own string is
        // blank, so a provider may show both, one or neither.
        if (!StringUtils.isBlank(roleString)) {
            role.setText(roleString);
        } else {
            role.setVisibility(View.GONE);
        }

        TextView specialty = rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_specialty);
        String specialtyString = provider.getPrimaryRoleName();
        if (!StringUtils.isBlank(specialtyString)) {
            specialty.setText(specialtyString);
        } else {
            specialty.setVisibility(View.GONE);
        }

        // The organization list and the hide notice are built only for external providers; for
        // internal providers both views stay as inflated.
        if (provider.isExternalOrganization()) {
            LinearLayout externalOrgList = rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_external_org_list);
            // A null organization list adds no rows, and the hide-notice branch below falls back
            // to the generic wording.
            if (provider.getOrganizations() != null) {
                for (OrganizationInfo organization : provider.getOrganizations()) {
                    // Each row is inflated against the list so it gets the list's layout params,
                    // but attachToRoot is false, so the row is added explicitly once its text and
                    // style are set.
                    TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.wp_empty_text_view, externalOrgList, false);
                    view.setText(organization.getOrganizationName());
                    view.setTextAppearance(context, R.style.WP_Text_Subhead_Secondary);
                    view.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

                    externalOrgList.addView(view);
                }
            }

            // When shouldShowHideNotice is false, the warning view is not touched at all.
            if (shouldShowHideNotice) {
                TextView externalHideProviderWarning = rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_cant_hide_provider);
                String cantHideWarningString;
                // With more than one organization, the wording names the organization returned by
                // getOrganization. With zero or one organization, or a null array, the generic
                // wording is used. Each branch below picks between its named and generic strings
                // with the same test.
                if (provider.getOrganizations() != null && provider.getOrganizations().length > 1) {
                    cantHideWarningString = context.getResources().getString(R.string.wp_care_team_popup_org_not_support_hide_provider_with_org_name, provider.getOrganization().getOrganizationName());
                } else {
                    cantHideWarningString = context.getResources().getString(R.string.wp_care_team_popup_org_not_support_hide_provider);
                }
                /* Whether the hide or unhide warning is shown depends on if the provider is hidden.
                 */
                if (provider.canHideProvider()){
                    // Reaching this point means hiding is allowed for this provider, so the
                    // org-not-supported wording set above is replaced. That wording survives only
                    // when canHideProvider is false.
                    if (provider.isCareTeamHidden()){
                        if (provider.getOrganizations() != null && provider.getOrganizations().length > 1) {
                            cantHideWarningString = context.getResources().getString(R.string.wp_care_team_popup_cant_unhide_provider_with_org_name, provider.getOrganization().getOrganizationName());
                        } else {
                            cantHideWarningString = context.getResources().getString(R.string.wp_care_team_popup_cant_unhide_provider);
                        }
                    } else {
                        if (provider.getOrganizations() != null && provider.getOrganizations().length > 1) {
                            cantHideWarningString = context.getResources().getString(R.string.wp_care_team_popup_cant_hide_provider_with_org_name, provider.getOrganization().getOrganizationName());
                        } else {
                            cantHideWarningString = context.getResources().getString(R.string.wp_care_team_popup_cant_hide_provider);
                        }
                    }
                }
                // A blank resolved string hides the warning view instead of showing an empty line.
                if (!StringUtils.isBlank(cantHideWarningString)) {
                    externalHideProviderWarning.setText(cantHideWarningString);
                } else {
                    externalHideProviderWarning.setVisibility(View.GONE);
                }
            }
        }

        Button messageButton = rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_messagebutton);
        ImageView messageIcon = rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_messageicon);
        // Messaging has to be available on the provider before anything else is checked. The
        // button and its icon are always wired, tinted or hidden as a pair.
        if (this.provider.isMessagingAvailable()) {
            //External providers only get actions if the organization supports H2G actions
            if (!this.provider.isExternalOrganization() || (patientContext.getOrganization() != null && patientContext.getOrganization().isFeatureAvailable(SupportedFeature.H2G_ACTIONS))) {
                messageButton.setOnClickListener(this);
                messageIcon.setOnClickListener(this);
                applyBrandedTint(context, messageButton, messageIcon);
            } else {
                messageButton.setVisibility(View.GONE);
                messageIcon.setVisibility(View.GONE);
            }
        } else {
            messageButton.setVisibility(View.GONE);
            messageIcon.setVisibility(View.GONE);
        }

        Button scheduleButton = rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_schedulebutton);
        ImageView scheduleIcon = rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_scheduleicon);
        // Scheduling is hidden unless all of these hold: the provider offers direct or requested
        // appointments, the organization exists and has CARETEAM_SCHEDULING, and new scheduling is
        // enabled for the provider. For example, a provider offering only requested appointments,
        // in an organization with that feature, reaches the else branch and gets the request
        // label.
        if ((!this.provider.isDirectScheduleAvailable() && !this.provider.isRequestAppointmentAvailable())
                || patientContext.getOrganization() == null
                || !patientContext.getOrganization().isFeatureAvailable(SupportedFeature.CARETEAM_SCHEDULING)
                || !this.provider.isNewSchedulingEnabled()) {
            scheduleButton.setVisibility(View.GONE);
            scheduleIcon.setVisibility(View.GONE);
        } else {
            // Direct scheduling takes the label when both options are offered. The check above
            // guarantees that at least one of them is.
            if (this.provider.isDirectScheduleAvailable()) {
                scheduleButton.setText(R.string.wp_care_team_popup_schedule_appointment);
            } else if (this.provider.isRequestAppointmentAvailable()) {
                scheduleButton.setText(R.string.wp_care_team_popup_request_appointment);
            }
            // getOrganization is known to be non-null here because a null organization already
            // went to the hiding branch. External providers still need H2G_ACTIONS to keep the
            // buttons.
            if (!this.provider.isExternalOrganization() || (patientContext.getOrganization().isFeatureAvailable(SupportedFeature.H2G_ACTIONS))) {
                scheduleButton.setOnClickListener(this);
                scheduleIcon.setOnClickListener(this);
                applyBrandedTint(context, scheduleButton, scheduleIcon);
            } else {
                scheduleButton.setVisibility(View.GONE);
                scheduleIcon.setVisibility(View.GONE);
            }
        }

        Button viewDetailsButton = rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_viewdetailsbutton);
        ImageView viewDetailsIcon = rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_seedetailsicon);
        // View details needs the organization to have MO_PROVIDER_DETAILS and the provider to
        // allow it. Unlike messaging and scheduling, there is no separate check for external
        // providers.
        if (patientContext.getOrganization() == null || !patientContext.getOrganization().isFeatureAvailable(SupportedFeature.MO_PROVIDER_DETAILS) || !this.provider.canViewProviderDetails()) {
            viewDetailsButton.setVisibility(View.GONE);
            viewDetailsIcon.setVisibility(View.GONE);
        } else {
            viewDetailsButton.setOnClickListener(this);
            viewDetailsIcon.setOnClickListener(this);
            applyBrandedTint(context, viewDetailsButton, viewDetailsIcon);
        }

        /* Either the hide or unhide action is shown depending on if the provider is hidden; not shown for external providers.
         */
        Button hideButton = rootView.findViewById(R.id.wp_careteam_outpatient_providerdetail_fragment_hidebutton);
        if (!provider.isExternalOrganization() && provider.canHideProvider()){
            hideButton.setOnClickListener(this);
            // The hide action has no icon, so null is passed and only the button text is tinted.
            applyBrandedTint(context, hideButton, null);
            if (provider.isCareTeamHidden()){
                hideButton.setText(R.string.wp_care_team_popup_unhide_provider);
            } else {
                hideButton.setText(R.string.wp_care_team_popup_hide_provider);
            }
        }else {
            hideButton.setVisibility(View.GONE);
        }
    }

    /**
     * Tints the button text, and the icon's drawable when an icon is given, with the current
     * theme's branded tint color. With no current theme, both keep their inflated colors.
     */
    private static void applyBrandedTint(Context context, Button button, ImageView buttonIcon) {
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme == null){
            return;
        }
        int tintColor = theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR);

        button.setTextColor(tintColor);
        if (buttonIcon != null) {
            Drawable drawable = buttonIcon.getDrawable();
            UiUtil.applyTint(drawable, tintColor);
        }
    }

    /**
     * Returns the view built in the constructor; every call returns that same instance.
     */
    public View getView(){
        return rootView;
    }

    /**
     * Sets the action listener.
     *
     * @param actionListener The {@link ProviderActionListener}.
     */
    public void setActionListener(ProviderActionListener actionListener){
        // Replaces any earlier listener; passing null stops clicks from being forwarded.
        this.actionListener = actionListener;
    }

    @Override
    public void onClick(View view) {
        // The button and the icon of each action map to the same callback, which always receives
        // the provider given to the constructor. Clicks that arrive while no listener is set are
        // dropped.
        if (actionListener != null) {
            if (view.getId() == R.id.wp_careteam_outpatient_providerdetail_fragment_messagebutton ||
                    view.getId() == R.id.wp_careteam_outpatient_providerdetail_fragment_messageicon) {
                actionListener.onMessageClick(provider);
            } else if (view.getId() == R.id.wp_careteam_outpatient_providerdetail_fragment_schedulebutton ||
                    view.getId() == R.id.wp_careteam_outpatient_providerdetail_fragment_scheduleicon) {
                actionListener.onScheduleClick(provider);
            } else if (view.getId() == R.id.wp_careteam_outpatient_providerdetail_fragment_viewdetailsbutton ||
                    view.getId() == R.id.wp_careteam_outpatient_providerdetail_fragment_seedetailsicon) {
                actionListener.onViewDetailsClick(provider);
            } else if (view.getId() == R.id.wp_careteam_outpatient_providerdetail_fragment_hidebutton) {
                actionListener.onHideClick(provider);
            }
        }
    }

    /**
     * An action listener for message, schedule, view details, and hide button clicks.
     */
    public interface ProviderActionListener {
        /**
         * Callback to respond to a "Message" click.
         *
         * @param provider The provider corresponding to the clicked "Message" button.
         */
        void onMessageClick(OutpatientProvider provider);

        /**
         * Callback to respond to a "Schedule" click.
         *
         * @param provider The provider corresponding to the clicked "Schedule" button.
         */
        void onScheduleClick(OutpatientProvider provider);

        /**
         * Callback to respond to a "View Details" click.
         *
         * @param provider The provider corresponding to the clicked "View Details" button.
         */
        void onViewDetailsClick(OutpatientProvider provider);
        /**
         * Callback to respond to click "Hide Provider".
         *
         * @param provider The provider corresponding to click "Hide Provider" button.
         */
        void onHideClick(OutpatientProvider provider);
    }
}
