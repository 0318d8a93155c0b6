/*
 * Flattens an encounter's medications into one mixed list for a RecyclerView: plain medications
 * and linked groups first, then an optional header string, then the as-needed medications and
 * linked groups. getItemViewType maps each element's class to an enum int, onCreateViewHolder
 * turns that int back into a layout and holder, and onBindViewHolder casts the element to the
 * matching type and binds it. The showConfidential flag and proxy list stored by populateItems are
 * shared by every row. The host, fragment and encounter context are handed on so cards can open
 * inline education.
 */
package com.brivitra.patientengagement.medications.viewadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.medications.R;
import com.brivitra.patientengagement.medications.models.LinkedMedication;
import com.brivitra.patientengagement.medications.models.Medication2;
import com.brivitra.patientengagement.medications.models.service.EncounterMedications;
import com.brivitra.patientengagement.medications.views.EncounterMedicationViewHolder;
import com.brivitra.patientengagement.medications.views.LinkedMedicationViewHolder;
import com.brivitra.patientengagement.medications.views.MedicationCardViewHolder;
import com.brivitra.patientengagement.medications.views.SectionHeaderViewHolder;

import java.util.ArrayList;
import java.util.List;

public class EncounterSpecificMedicationsRecyclerViewAdapter extends RecyclerView.Adapter<EncounterMedicationViewHolder> {

    private IPETheme theme;
    private IComponentHost componentHost;
    private EncounterContext encounterContext;
    private Fragment fragment;
    private List<Object> items = new ArrayList<>();
    private boolean showConfidential;
    private List<String> proxies;

    /**
     * encounterContext must be non-null because its organization is read here; when the
     * organization is null the theme stays null and section headers keep their default text color.
     */
    public EncounterSpecificMedicationsRecyclerViewAdapter(Context context, EncounterContext encounterContext, EncounterMedications encounterMedications, IComponentHost componentHost, Fragment fragment) {

        this.componentHost = componentHost;
        this.fragment = fragment;
        this.encounterContext = encounterContext;
        if(encounterContext.getOrganization() != null) {
            theme = this.encounterContext.getOrganization().getTheme();
        }

        loadMedications(context, encounterMedications);
    }

    // RecyclerView.Adapter methods

    @Override
    public EncounterMedicationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        EncounterMedicationViewHolder holder;

        // The int comes from getItemViewType, so fromInt only has to invert the enum values
        // defined below.
        EncounterSpecificMedicationsViewType viewCellType = EncounterSpecificMedicationsViewType.fromInt(viewType);

        switch (viewCellType) {
            case MEDICATION_CARD_CELL:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.wp_med_encounterspecific_standard_cell, parent, false);

                holder = new MedicationCardViewHolder(view,  parent.getContext());
                break;
            case LINKED_MEDICATION_CARD_CELL:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.wp_med_encounterspecific_linked_cell, parent, false);

                holder = new LinkedMedicationViewHolder(view, parent.getContext());
                break;
            // Unknown items fall through to the header layout, so every view type gets a holder;
            // onBindViewHolder then finds no matching branch for such an item and leaves the
            // holder unbound.
            case SECTION_HEADER:
            case UNKNOWN:
            default:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.wp_med_encounterspecific_sectionheader, parent, false);

                holder = new SectionHeaderViewHolder(view, theme, parent.getContext());
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(EncounterMedicationViewHolder holder, int position) {
        Object item = items.get(position);

        // Both the holder class and the item class are checked, so a mismatched pair, such as an
        // unknown item in a header holder, is skipped rather than cast.
        if (holder instanceof SectionHeaderViewHolder && item instanceof String) {
            // Do not apply padding to first section title
            boolean shouldApplyPadding = position != 0;
            ((SectionHeaderViewHolder) holder).bind((String) this.items.get(position), shouldApplyPadding);
        } else if(holder instanceof MedicationCardViewHolder && item instanceof Medication2) {
            MedicationCardViewHolder viewHolder = (MedicationCardViewHolder) holder;
            Medication2 medication = (Medication2) item;
            // bind runs first because it hides the education view; bindInlineEducation then shows
            // it again and refreshes the card's accessibility description.
            viewHolder.bind(new MedicationCardViewHolder.MedicationCardData(medication, showConfidential, proxies));
            // Inline education is bound only when available; bind has already hidden any education
            // a recycled holder showed before.
            if(medication.isEducationAvailable()) {
                viewHolder.bindInlineEducation(medication, componentHost, encounterContext, fragment);
            }
        } else if (holder instanceof LinkedMedicationViewHolder && item instanceof LinkedMedication) {
            LinkedMedicationViewHolder viewHolder = (LinkedMedicationViewHolder) holder;
            // The host context has to be set before bind, because bind builds nested cards that
            // pass these fields to bindInlineEducation.
            viewHolder.setHostContext(componentHost, fragment, encounterContext);
            viewHolder.bind(new LinkedMedicationViewHolder.LinkedMedicationData(((LinkedMedication) this.items.get(position)), showConfidential, proxies));
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;

        Object item = this.items.get(position);

        // The class of the element decides the type, for example a header String gives 1 and a
        // Medication2 gives 2; any other class gives 0.
        if(item instanceof String) {
            viewType = EncounterSpecificMedicationsViewType.SECTION_HEADER.value;
        } else if (item instanceof Medication2) {
            viewType = EncounterSpecificMedicationsViewType.MEDICATION_CARD_CELL.value;
        } else if(item instanceof LinkedMedication) {
            viewType = EncounterSpecificMedicationsViewType.LINKED_MEDICATION_CARD_CELL.value;
        } else {
            viewType = EncounterSpecificMedicationsViewType.UNKNOWN.value;
        }

        return viewType;
    }

    // Other methods

    public void loadMedications(Context context, EncounterMedications encounterMedications) {
        // Each getter's list is passed straight through, so none of the four lists may be null:
        // populateItems calls addAll on all of them and isEmpty on each when deciding the header.
        populateItems(context, encounterMedications.getMedications(), encounterMedications.getLinkedMedications(), encounterMedications.getPrnMedications(), encounterMedications.getPrnLinkedMedications(), encounterMedications.shouldShowConfidentialInfo(), encounterMedications.getProxies());
    }

    /**
     * Combine all the different types of medication data into a single list
     * @param activeMedications A list of {@link Medication2} shown before the as-needed section.
     * @param activeLinkedMedications A list of {@link LinkedMedication} shown before the as-needed section.
     * @param inactiveMedications A list of {@link Medication2} representing medications that the patient takes as needed.
     * @param inactiveLinkedMedications A list of {@link LinkedMedication} representing linked medications that the patient takes as needed.
     */
    public void populateItems(Context context, ArrayList<Medication2> activeMedications, ArrayList<LinkedMedication> activeLinkedMedications, ArrayList<Medication2> inactiveMedications, ArrayList<LinkedMedication> inactiveLinkedMedications, boolean showConfidential, List<String> proxies) {
        // A new list replaces the old one rather than clearing it, so loading again discards every
        // earlier row.
        items = new ArrayList<>();
        this.items.addAll(activeMedications);

        this.items.addAll(activeLinkedMedications);

        // With no active entries the prn-only header is added even when both as-needed lists are
        // empty, giving a one-row list, and this is the only case where a header lands at position
        // 0. With active entries the as-needed header appears only if there is at least one
        // as-needed entry; for example 2 active and 0 as-needed gives 2 rows and no header.
        if(activeMedications.isEmpty() && activeLinkedMedications.isEmpty()) {
            this.items.add(context.getResources().getString(R.string.wp_medications_encounterspecific_prn_only_header_label));
        } else if (!inactiveMedications.isEmpty() || !inactiveLinkedMedications.isEmpty()) {
            this.items.add(context.getResources().getString(R.string.wp_medications_encounterspecific_prn_header_label));
        }
        this.items.addAll(inactiveMedications);
        this.items.addAll(inactiveLinkedMedications);

        // These values are read at bind time for every card, so they apply to all rows bound after
        // this call.
        this.showConfidential = showConfidential;
        this.proxies = proxies;
    }

    /**
     * The ints are the RecyclerView view types returned by getItemViewType; each must be unique
     * and must match a case in fromInt.
     */
    private enum EncounterSpecificMedicationsViewType {
        UNKNOWN(0),
        SECTION_HEADER(1),
        MEDICATION_CARD_CELL(2),
        LINKED_MEDICATION_CARD_CELL(3);

        private final int value;
        EncounterSpecificMedicationsViewType(int value) {
            this.value = value;
        }

        static EncounterSpecificMedicationsViewType fromInt(int intValue) {
            EncounterSpecificMedicationsViewType viewType;

            // 0 and any unrecognized int both map to UNKNOWN.
            switch(intValue) {
                case 1:
                    viewType = SECTION_HEADER;
                    break;
                case 2:
                    viewType = MEDICATION_CARD_CELL;
                    break;
                case 3:
                    viewType = LINKED_MEDICATION_CARD_CELL;
                    break;
                case 0:
                default:
                    viewType = UNKNOWN;
                    break;
            }

            return viewType;
        }
    }
}
