package com.brivitra.patientengagement.medications.views;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.medications.R;
import com.brivitra.patientengagement.medications.models.LinkedMedication;
import com.brivitra.patientengagement.medications.models.Medication2;
import com.brivitra.patientengagement.medications.models.OrderLinkType;

import java.util.List;

public class LinkedMedicationViewHolder extends EncounterMedicationViewHolder<LinkedMedicationViewHolder.LinkedMedicationData> {

    // Class variables

    private final LinearLayout containerLayout;
    private final TextView labelView;
    private final Context context;

    private IComponentHost componentHost;
    private Fragment fragment;
    private EncounterContext encounterContext;

    // Constructors

    public LinkedMedicationViewHolder(View itemView, Context context) {
        super(itemView);

        this.labelView = itemView.findViewById(R.id.wp_linked_cell_label);
        this.labelView.setTextColor(Color.DKGRAY);
        this.containerLayout = itemView.findViewById(R.id.wp_linked_cell_container);

        this.context = context;
    }

    // Private methods

    private void setLinkTypeLabel(OrderLinkType linkType) {
        String linkTypeLabel = "";

        // Link types other than OR and AND leave the label empty, which hides the label view.
        switch (linkType) {
            case OR:
                linkTypeLabel = this.context.getString(R.string.wp_medications_encounterspecific_linked_medication_or_label);
                break;
            case AND:
                linkTypeLabel = this.context.getString(R.string.wp_medications_encounterspecific_linked_medication_and_label);
        }

        // The label is hidden when empty and shown again when a recycled holder's next link type
        // has a label.
        if(StringUtils.isBlank(linkTypeLabel)) {
            this.labelView.setVisibility(View.GONE);
        } else {
            this.labelView.setText(linkTypeLabel);
            this.labelView.setVisibility(View.VISIBLE);
        }
    }

    // Public methods

    public void bind(LinkedMedicationData data) {
        LinkedMedication linkedMedication = data.getMedication();
        boolean showConfidential = data.isShowConfidential();
        List<String> proxies = data.getProxies();
        if(linkedMedication == null) {
            return;
        }

        this.setLinkTypeLabel(linkedMedication.getLinkType());
        // Each nested medication gets a newly inflated card appended to the container. The
        // container is cleared first, so binding a recycled holder again replaces the cards
        // already there.
        this.containerLayout.removeAllViews();
        for(Medication2 medication : linkedMedication.getMedications()) {
            View medicationView = LayoutInflater
                    .from(this.context)
                    .inflate(R.layout.wp_med_encounterspecific_standard_constraintlayout, this.containerLayout, false);

            MedicationCardViewHolder cardViewHolder = new MedicationCardViewHolder(medicationView,  this.context);
            cardViewHolder.bind(new MedicationCardViewHolder.MedicationCardData(medication, showConfidential, proxies));
            // The nested card uses the host context stored by setHostContext; if that was never
            // called, nulls are passed on.
            if(medication.isEducationAvailable()) {
                cardViewHolder.bindInlineEducation(medication, this.componentHost, this.encounterContext, this.fragment);
            }
            this.containerLayout.addView(medicationView);
        }
    }

    public void setHostContext(IComponentHost componentHost, Fragment fragment, EncounterContext encounterContext) {
        this.componentHost = componentHost;
        this.fragment = fragment;
        this.encounterContext = encounterContext;
    }

    // Inner classes

    /**
     * Data for binding the LinkedMedicationViewHolder. This is used in lieu of
     * using the LinkedMedication object in case it needs to be transformed into
     * a different object or the passed in object is different than what is needed
     * to bind the data.
     */
    public static class LinkedMedicationData {

        // Class variables

        private final LinkedMedication medication;
        private final boolean showConfidential;
        private final List<String> proxies;

        // Constructors

        public LinkedMedicationData(LinkedMedication medication, boolean showConfidential, List<String> proxies) {
            this.medication = medication;
            this.showConfidential = showConfidential;
            this.proxies = proxies;
        }

        // Getters

        LinkedMedication getMedication() { return this.medication; }
        List<String> getProxies() { return proxies; }
        boolean isShowConfidential() { return showConfidential; }
    }
}
