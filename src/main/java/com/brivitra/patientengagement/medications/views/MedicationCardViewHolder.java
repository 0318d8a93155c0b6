/*
 * Binds one Medication2 into a card view, used both for adapter rows and for the cards nested
 * inside a linked-medication group. bind sets the title and a compacted dose line, resets all
 * state a recycled card may carry, then shows a confidentiality notice whose wording depends on
 * how many proxies the medication is hidden from. bindInlineEducation is meant to follow bind,
 * since bind hides the education view. bind always rebuilds the spoken description on the name
 * container from what is visible at that moment, and bindInlineEducation rebuilds it again when it
 * shows education.
 */
package com.brivitra.patientengagement.medications.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.inlineeducation.IInlineEducationSource;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.InlineEducationView;
import com.brivitra.patientengagement.medications.R;
import com.brivitra.patientengagement.medications.models.Medication2;

import java.util.List;

public class MedicationCardViewHolder extends EncounterMedicationViewHolder<MedicationCardViewHolder.MedicationCardData> {

    // Class variables

    private final TextView titleView;
    private final TextView detailsView;
    private final InlineEducationView inlineEducationView;
    private final ConstraintLayout nameContainer;
    private final View confidentialContainer;
    private final TextView confidentialInfoText;
    private final ImageView confidentialInfoIcon;
    /**
     * Used for string lookups in bind and formatDetails; the dialog and the icon tint use the item
     * view's own context instead.
     */
    private final Context context;

    // Constructor

    public MedicationCardViewHolder(View itemView, Context context) {
        super(itemView);
        this.titleView = itemView.findViewById(R.id.wp_standard_cell_title);
        this.detailsView = itemView.findViewById(R.id.wp_standard_cell_details);
        this.inlineEducationView = itemView.findViewById(R.id.wp_medication_cell_inlineeducation);
        this.nameContainer = itemView.findViewById(R.id.wp_medication_cell_name_container);
        this.confidentialContainer = itemView .findViewById(R.id.wp_medication_confidential_med_container);
        this.confidentialInfoText = itemView .findViewById(R.id.wp_medication_confidential_med_info_text);
        this.confidentialInfoIcon = itemView .findViewById(R.id.wp_medication_confidential_med_info_icon);
        this.context = context;
    }

    // Private methods

    private String formatDetails(Context context, String dose, String doseUnit, String route, String frequency) {
        // Without a context there is no template to format, so the card shows an empty details
        // line.
        if (context == null) {
            return "";
        }

        // The template receives the four values in the order dose, units, route, frequency; empty
        // values can leave extra spaces, which the next step removes.
        String fullDetails = context.getString(R.string.wp_medications_encounterspecific_medication_detail_label, dose, doseUnit, route, frequency);

        // Remove leading, trailing and repeating spaces
        fullDetails = fullDetails.trim().replaceAll(" {2,}", " ");

        // For example, a formatted "  10  mg oral " comes back as "10 mg oral".
        return fullDetails;
    }

    private void updateContentDescription() {
        // The title and details are always spoken, joined by a comma and a space.
        String contentDescription = this.titleView.getText().toString() + ", " + this.detailsView.getText().toString();

        // The notice text is added only while the info icon is hidden, which holds for the
        // no-proxy, one-proxy and two-proxy wordings; with three or more proxies the text is left
        // out of this description.
        if (confidentialContainer.getVisibility() == View.VISIBLE && confidentialInfoIcon.getVisibility() == View.GONE) {
            contentDescription += ", " + confidentialInfoText.getText().toString();
        }

        if (inlineEducationView.getVisibility() == View.VISIBLE) {
            contentDescription += ", " + inlineEducationView.getAccessibilityText();
        }
        nameContainer.setContentDescription(contentDescription);
    }

    public void bind(MedicationCardData data) {
        Medication2 medication = data.getMedication();
        boolean showConfidential = data.isShowConfidential();
        List<String> proxies = data.getProxies();
        // A null medication returns before any reset, so a recycled card keeps showing the
        // previous medication's content.
        if (medication == null) {
            return;
        }

        this.titleView.setText(medication.getName());
        String fullDetails = this.formatDetails(this.context, medication.getDose(), medication.getDoseUnits(), medication.getRoute(), medication.getFrequency());
        this.detailsView.setText(fullDetails);

        // All confidential and education state is reset first, because holders are recycled and a
        // previous medication may have shown the container or the education or set the listeners.
        confidentialContainer.setOnClickListener(null);
        // Clearing the listener does not make the view non-clickable again, since
        // setOnClickListener had set it clickable, so the flag is reset separately.
        confidentialContainer.setClickable(false);
        confidentialContainer.setVisibility(View.GONE);
        confidentialInfoIcon.setVisibility(View.GONE);
        nameContainer.setOnClickListener(null);
        inlineEducationView.setVisibility(View.GONE);

        // The notice appears only when the caller allows confidential information and this
        // medication is marked hidden from proxies.
        if (showConfidential && medication.isHiddenFromProxies()) {
            confidentialContainer.setVisibility(View.VISIBLE);

            // A null or empty proxy list falls to the generic notice in the else branch.
            if (proxies != null && proxies.size() > 0) {
                // add format for one, two, or more proxies
                switch (proxies.size()) {
                    case 1:
                        confidentialInfoText.setText(context.getString(
                                R.string.wp_medications_encounterspecific_confidential_meds_hidden_from_one_proxy,
                                proxies.get(0)));
                        break;
                    case 2:
                        confidentialInfoText.setText(context.getString(
                                R.string.wp_medications_encounterspecific_confidential_meds_hidden_from_two_proxies,
                                proxies.get(0),
                                proxies.get(1)));
                        break;
                    // Three or more proxies show the first name and how many others, for example
                    // [A, B, C] gives "A" and "2"; only this case shows the info icon and lets a
                    // tap open the full list.
                    default:
                        confidentialInfoText.setText(context.getString(
                                R.string.wp_medications_encounterspecific_confidential_meds_hidden_from_more_than_two_proxies,
                                proxies.get(0),
                                String.valueOf(proxies.size() - 1)));
                        confidentialInfoIcon.setVisibility(View.VISIBLE);
                        confidentialContainer.setOnClickListener(new HiddenProxiesClickListener(proxies));

                }
            } else {
                confidentialInfoText.setText(R.string.wp_medications_encounterspecific_confidential_meds_all);
            }

            // The icon is tinted only when this bind made it visible, using the current theme's
            // link color, or gray when no theme is set.
            if (confidentialInfoIcon.getVisibility() == View.VISIBLE) {
                if (ContextProvider.getCurrentTheme() != null) {
                    IPETheme theme = ContextProvider.getCurrentTheme();
                    confidentialInfoIcon.setColorFilter(theme.getBrandedColor(this.itemView.getContext(), IPETheme.BrandedColor.LINK_COLOR));
                } else {
                    confidentialInfoIcon.setColorFilter(Color.GRAY);
                }
            }
        }

        updateContentDescription();
    }

    public void bindInlineEducation(IInlineEducationSource source, IComponentHost componentHost, EncounterContext pageContext, Fragment fragment) {
        // bindSource reports whether the education could be bound; only then does a tap on the
        // name open the education link and the view become visible.
        if(inlineEducationView.bindSource(source, componentHost, pageContext, pageContext, fragment)) {
            nameContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inlineEducationView.openEducationLink();
                }
            });
            inlineEducationView.setVisibility(View.VISIBLE);
            // The description is rebuilt so it includes the education text now that the view is
            // visible.
            updateContentDescription();
        } else {
            // On failure the listener and visibility are reset without rebuilding the description,
            // which bind builds with education hidden.
            nameContainer.setOnClickListener(null);
            inlineEducationView.setVisibility(View.GONE);
        }
    }

    // Inner classes
    private static class HiddenProxiesClickListener implements View.OnClickListener {
        private final List<String> proxies;

        HiddenProxiesClickListener(List<String> proxies) {
            this.proxies = proxies;
        }

        @Override
        public void onClick(View v) {
            // The dialog needs a view with a context and a proxy list; if any is missing the tap
            // does nothing.
            if(v == null || v.getContext() == null || proxies == null) {
                return;
            }

            Context context = v.getContext();
            Drawable tintedLockDrawable = context.getDrawable(R.drawable.wp_med_encounterspecific_hidden_medications_icon);
            // getDrawable may return null, in which case the dialog is still shown with that null
            // passed as its icon.
            if(tintedLockDrawable != null) {
                Resources res = context.getResources();
                DrawableCompat.setTint(tintedLockDrawable, res.getColor(R.color.wp_Blue));
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setTitle(R.string.wp_medications_encounterspecific_confidential_meds_dialog_header);

            // build proxies string
            builder.setMessage(TextUtils.join("\n", proxies));

            builder.setIcon(tintedLockDrawable);

            // The OK button only dismisses the dialog.
            builder.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();

            dialog.show();
        }
    }

    /**
     * Data for binding the MedicationCardViewHolder. This is used in lieu of
     * using the Medication2 object in case it needs to be transformed into
     * a different object or the passed in object is different than what is needed
     * to bind the data.
     */
    public static class MedicationCardData {

        // Class variables

        private final Medication2 medication;
        private final boolean showConfidential;
        private final List<String> proxies;

        // Constructors

        public MedicationCardData(Medication2 medication, boolean showConfidential, List<String> proxies) {
            // The list reference is stored as given, so later changes to the caller's list show up
            // in cards bound afterwards.
            this.medication = medication;
            this.showConfidential = showConfidential;
            this.proxies = proxies;
        }

        // Getters

        Medication2 getMedication() { return this.medication; }
        /**
         * The getters are package-private, so only classes in this views package read the data.
         */
        List<String> getProxies() { return proxies; }
        boolean isShowConfidential() { return showConfidential; }
    }
}
