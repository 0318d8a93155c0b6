/*
 * Binds one care team list row for either an encounter-specific provider or an outpatient
 * provider, reusing the same views with different styling. bind first resets the badge and hidden
 * icons, then fills the first role line, then branches on the provider's concrete type. The
 * encounter branch colors the row from the provider and dims it when there is no encounter
 * information. The outpatient branch uses black text, a specialty line, an external badge and a
 * hidden icon. The name is set last for any listable provider, while items that aren't providers
 * leave everything except the two reset icons untouched.
 */
package com.brivitra.patientengagement.careteam.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificListableProvider;
import com.brivitra.patientengagement.careteam.models.IListableProvider;
import com.brivitra.patientengagement.careteam.models.OutpatientProvider;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.CircularBitmapDrawable;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.utilities.StringUtils;

public class ProviderListItemViewHolder extends CareTeamViewHolder {
    private final ProviderImageView providerImage;
    private final ImageView iconImage;
    private final TextView nameText;
    private final TextView roleLine1Text;
    private final TextView roleLine2Text;
    private final TextView inactiveStatusText;
    /**
     * Null when the inflated layout has no learn-more view, which is why bind checks it before
     * each use.
     */
    private final TextView learnMoreButton;
    private final ImageView hiddenProviderIcon;

    public ProviderListItemViewHolder(View view) {
        super(view);

        providerImage = view.findViewById(R.id.wp_careteam_providerlist_item_image);
        iconImage = view.findViewById(R.id.wp_careteam_providerlist_item_icon);
        nameText = view.findViewById(R.id.wp_careteam_providerlist_item_name);
        roleLine1Text = view.findViewById(R.id.wp_careteam_providerlist_item_role_line1);
        roleLine2Text = view.findViewById(R.id.wp_careteam_providerlist_item_role_line2);
        inactiveStatusText = view.findViewById(R.id.wp_careteam_providerlist_item_inactive_status);
        learnMoreButton = view.findViewById(R.id.wp_careteam_providerlist_learn_more_button);
        hiddenProviderIcon = view.findViewById(R.id.wp_careteam_providerlist_item_hidden_provider_icon);

    }

    @Override
    public void bind(Object item, PatientContext patientContext) {
        // Rows are recycled, so both icons start INVISIBLE on every bind and only the matching
        // branch shows them again. INVISIBLE keeps their space in the layout.
        iconImage.setVisibility(View.INVISIBLE);
        hiddenProviderIcon.setVisibility(View.INVISIBLE);

        IListableProvider provider = (item instanceof IListableProvider)?(IListableProvider)item:null;
        // Non-provider items return here, after the icon reset but before any text changes, so
        // every other view keeps whatever the previous bind set.
        if(provider == null){
            //Not a provider
            return;
        }
        String roleString = provider.getRoleText(roleLine1Text.getContext());

        // Blank role text becomes an empty string rather than hiding the line. The outpatient
        // branch later reads this text to decide where the specialty goes.
        if (!StringUtils.isBlank(roleString)) {
            roleLine1Text.setText(roleString);
        } else {
            roleLine1Text.setText("");
        }
        if(provider instanceof EncounterSpecificListableProvider) {
            EncounterSpecificListableProvider encounterSpecificProvider = (EncounterSpecificListableProvider) provider;
            int primaryColor = encounterSpecificProvider.getTextColor(providerImage.getContext());
            nameText.setTextColor(primaryColor);
            // Encounter information means the provider is current or has a last-in-room value.
            // Without it, the row gets subtle role text, an inactive label and a dimmed photo.
            boolean hasEncounterInformation = encounterSpecificProvider.isCurrent() || encounterSpecificProvider.getLastInRoom() != null;
            if (hasEncounterInformation) {
                roleLine1Text.setTextColor(roleLine1Text.getContext().getResources().getColor(R.color.wp_Black));
                inactiveStatusText.setVisibility(View.GONE);
            } else {
                roleLine1Text.setTextColor(roleLine1Text.getContext().getResources().getColor(R.color.wp_SlightlySubtleTextColor));
                inactiveStatusText.setVisibility(View.VISIBLE);
                inactiveStatusText.setText(R.string.wp_care_team_member_inactive);
                // The inactive label's content description comes from a separate accessibility
                // string, not from its visible text.
                inactiveStatusText.setContentDescription(inactiveStatusText.getResources().getString(R.string.wp_care_team_member_inactive_accessibility));
                inactiveStatusText.setTextColor(inactiveStatusText.getContext().getResources().getColor(R.color.wp_SlightlySubtleTextColor));
            }
            // Encounter providers never use the second role line.
            roleLine2Text.setVisibility(View.GONE);


            providerImage.showProviderWithColor(encounterSpecificProvider, encounterSpecificProvider.getName(), patientContext, primaryColor, 3);
            // Full opacity with encounter information and 0.7 without, so inactive members look
            // faded.
            providerImage.setAlpha(hasEncounterInformation ? 1 : 0.7f);

            // Only featured providers show the pin, drawn in the same primary color as the name.
            // Otherwise the icon stays INVISIBLE from the reset.
            if (encounterSpecificProvider.isFeatured()) {
                Bitmap starBitmap = BitmapFactory.decodeResource(iconImage.getResources(), R.drawable.wp_careteam_featured_provider_pin);
                CircularBitmapDrawable circularBitmapDrawable = new CircularBitmapDrawable(iconImage.getContext(), starBitmap, ' ', primaryColor, iconImage.getResources().getColor(R.color.wp_White), 2);

                iconImage.setImageDrawable(circularBitmapDrawable);
                iconImage.setContentDescription(iconImage.getResources().getString(R.string.wp_care_team_member_featured_accessibility));
                iconImage.setVisibility(View.VISIBLE);
            }
            // Encounter rows label the button with the about-me string and outpatient rows with
            // the see-more string; both use the same accessibility description.
            if (learnMoreButton != null) {
                learnMoreButton.setText(R.string.wp_care_team_item_about_me_label);
                learnMoreButton.setTextColor(learnMoreButton.getContext().getResources().getColor(R.color.wp_SlightlySubtleTextColor));
                learnMoreButton.setContentDescription(learnMoreButton.getResources().getString(R.string.wp_care_team_member_show_bio_accessibility));
            }
        } else if(provider instanceof OutpatientProvider){
            OutpatientProvider outpatientProvider = (OutpatientProvider) provider;

            nameText.setTextColor(nameText.getContext().getResources().getColor(R.color.wp_Black));
            roleLine1Text.setTextColor(roleLine1Text.getContext().getResources().getColor(R.color.wp_Black));
            roleLine2Text.setTextColor(roleLine2Text.getContext().getResources().getColor(R.color.wp_Black));
            roleLine2Text.setVisibility(View.VISIBLE);

            //Populate values
            String specialtyString = outpatientProvider.getPrimaryRoleName();
            // The role line decides where the specialty lands. With a non-blank role, the first
            // role line keeps the role and the second shows the specialty. With a blank role, the
            // specialty moves up to the first line and the second is cleared.
            if(!StringUtils.isBlank(roleLine1Text.getText())){
                roleLine2Text.setText(specialtyString);
            }else{
                roleLine1Text.setText(specialtyString);
                roleLine2Text.setText("");
            }
            inactiveStatusText.setVisibility(View.GONE);

            // Outpatient photos use setProvider without a color. Opacity is reset to 1 because a
            // recycled row may have been dimmed by the encounter branch.
            providerImage.setProvider(outpatientProvider, outpatientProvider.getName(), patientContext);
            providerImage.setAlpha(1);

            // External providers reuse the icon slot for the core module's external data badge.
            // The hidden icon has its own slot, so both can show at once.
            if(outpatientProvider.isExternalOrganization()){
                iconImage.setImageDrawable(iconImage.getResources().getDrawable(com.brivitra.patientengagement.core.R.drawable.wp_external_data_badge));
                iconImage.setContentDescription(iconImage.getResources().getString(R.string.wp_care_team_member_external_accessibility));
                iconImage.setVisibility(View.VISIBLE);
            }
            if (outpatientProvider.isCareTeamHidden()){
                hiddenProviderIcon.setImageDrawable(hiddenProviderIcon.getResources().getDrawable(R.drawable.wp_eye_crossed_out));
                hiddenProviderIcon.setVisibility(View.VISIBLE);
            }
            if (learnMoreButton != null) {
                learnMoreButton.setText(R.string.wp_care_team_item_see_more_label);
                learnMoreButton.setTextColor(learnMoreButton.getContext().getResources().getColor(R.color.wp_SlightlySubtleTextColor));
                learnMoreButton.setContentDescription(learnMoreButton.getResources().getString(R.string.wp_care_team_member_show_bio_accessibility));
            }
        }
        // Set after the branches so every listable provider gets its name, including types that
        // match neither branch.
        nameText.setText(provider.getName());
    }
}
