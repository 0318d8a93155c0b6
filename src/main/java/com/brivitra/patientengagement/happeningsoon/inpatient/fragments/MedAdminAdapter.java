/*
 * Shows the medications of a medication-administration event in a RecyclerView by flattening a
 * list of sections into adapter positions. The first section holds the event header and, when
 * confidential medications are highlighted, a hidden-medications notice. After it come one section
 * of ungrouped medications and one section per linked medication group, and a group may be led by
 * its own heading. Each lookup (view type, group flag, divider, medication, group) walks the
 * sections with a running count to map a position back to its row, so these walks must stay in
 * step with buildItems.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.OrganizationContext;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.interfaces.InpatientDetailsCallback;
import com.brivitra.patientengagement.happeningsoon.inpatient.interfaces.MedAdminEventBinder;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientMedAdminEventDetails;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.HiddenMedicationsViewHolder;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.InpatientMedAdminViewHolder;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.MedAdminSectionViewHolder;
import com.brivitra.patientengagement.happeningsoon.views.EventDetailsHeaderViewHolder;

import java.util.ArrayList;

public class MedAdminAdapter extends RecyclerView.Adapter {

    private enum ViewHolderType {
        HEADER,
        HIDDEN_MED_HEADER,
        MED_INFO,
        ORDERING_PROVIDER,
        STATUS,
        LINKED_MEDICATIONS_HEADER
    }

    /**
     * One run of consecutive rows. isGroupFlag is true only for sections built from a linked
     * medication group; isGroup passes it to the medication row's bind, and the divider rule uses
     * it.
     */
    private class SectionGroup {
        private ArrayList<ViewHolderType> items;
        private Boolean isGroupFlag;

        SectionGroup(String header, ArrayList<ViewHolderType> items, Boolean isGroupFlag) {
            this.items = items;
            this.isGroupFlag = isGroupFlag;
        }

        Boolean isGroup() {
            return isGroupFlag;
        }

        ArrayList<ViewHolderType> getItems() {
            return items;
        }
    }

    /**
     * Section 0 is always the header section; the medication and group lookups start at index 1 to
     * skip it.
     */
    private ArrayList<SectionGroup> sections;
    private InpatientMedAdminEventDetails details;
    private Context context;
    private EncounterContext encounterContext;
    private InpatientEvent event;
    private InpatientDetailsCallback listener;
    /**
     * Number of rows in the header section, either 1 or 2. getMedInfoAt and shouldShowDivider use
     * it as the position of the first data row.
     */
    private int headerCount;
    private IComponentHost host;
    private Fragment fragment;

    MedAdminAdapter(EncounterContext encounterContext,
                    InpatientMedAdminEventDetails details,
                    Context context,
                    InpatientEvent event,
                    InpatientDetailsCallback listener,
                    IComponentHost host,
                    Fragment medAdminDetailsFragment) {
        this.encounterContext = encounterContext;
        this.details = details;
        this.context = context;
        this.event = event;
        this.listener = listener;
        this.host = host;
        this.fragment = medAdminDetailsFragment;
        buildItems();
    }

    /**
     * Example: with highlighting on, two ungrouped meds and one linked group of three meds with a
     * link type, the sections are [HEADER, HIDDEN_MED_HEADER], [MED_INFO, MED_INFO] and
     * [LINKED_MEDICATIONS_HEADER, MED_INFO, MED_INFO, MED_INFO], giving eight positions, 0 to 7.
     */
    private void buildItems() {
        sections = new ArrayList<>();

        ArrayList<ViewHolderType> headerSectionItems = new ArrayList<>();
        headerSectionItems.add(ViewHolderType.HEADER);

        if (details != null && details.getHighlightConfMeds()) {
            headerSectionItems.add(ViewHolderType.HIDDEN_MED_HEADER);
        }
        headerCount = headerSectionItems.size();
        sections.add(new SectionGroup(null, headerSectionItems, false));

        // With no details only the header section exists, so the list shows just the event header.
        if (details == null) {
            return;
        }

        // Project meds not in any specific group
        if (details.getMedications() != null) {
            ArrayList<ViewHolderType> items = new ArrayList<>();
            for (InpatientMedAdminEventDetails.AdministeredMedication med : details.getMedications()) {
                addMedInfo(med, items);
            }

            // An empty section is not added, so every section after the first has at least one
            // row.
            if (items.size() > 0) {
                sections.add(new SectionGroup(null, items, false));
            }
        }

        // Now project meds in each specific group
        if (details.getLinkedMedications() != null) {
            for (InpatientMedAdminEventDetails.LinkedMedicationGroup group : details.getLinkedMedications()) {
                if (group.getMedications() != null) {
                    ArrayList<ViewHolderType> items = new ArrayList<>();
                    for (InpatientMedAdminEventDetails.AdministeredMedication med : group.getMedications()) {
                        addMedInfo(med, items);
                    }

                    if (items.size() > 0) {
                        String name = null;
                        // A group gets a heading only when its link type is known, and its meds
                        // form their own section either way. findLinkedMedication skips groups by
                        // the same condition.
                        if (group.getOrderLinkType() != null) {
                            name = group.getOrderLinkType().getName(context);
                            items.add(0, ViewHolderType.LINKED_MEDICATIONS_HEADER);// insert group section header before first group item
                        }
                        sections.add(new SectionGroup(name, items, true));
                    }
                }
            }
        }
    }

    /**
     * Adds exactly one MED_INFO per medication, which lets getMedInfoAt match the n-th MED_INFO
     * row to the n-th medication.
     */
    private void addMedInfo(InpatientMedAdminEventDetails.AdministeredMedication med, ArrayList<ViewHolderType> items) {
        items.add(ViewHolderType.MED_INFO);
    }

    /**
     * Returns the flag of the first section whose running row total exceeds the position. In the
     * example layout, position 3 falls in the ungrouped section (total 4) and gives false, and
     * position 5 falls in the group section and gives true.
     */
    private Boolean isGroup(int position) {
        int range = 0;
        for (SectionGroup group : sections) {
            range += group.getItems().size();
            if (range > position) {
                return group.isGroup();
            }
        }
        throw new IllegalStateException("Unable to determine IsGroup for position");
    }

    @Override
    public int getItemCount() {
        int size = 0;
        for (SectionGroup group : sections) {
            size += group.getItems().size();
        }
        return size;
    }

    /**
     * Finds the section for the position, then the row within it, then the row's numeric code,
     * which onCreateViewHolder must accept. In the example, position 6 passes totals 2 and 4 and
     * stops at 8, so it is row 6 - 4 = 2 of the group section, a MED_INFO, code 1.
     */
    @Override
    public int getItemViewType(int position) {
        int range = 0;
        for (SectionGroup group : sections) {
            range += group.getItems().size();
            if (range > position) {
                ViewHolderType viewHolderType = group.getItems().get(position - (range - group.getItems().size()));
                switch (viewHolderType) {
                    case MED_INFO:
                        return 1;
                    case LINKED_MEDICATIONS_HEADER:
                        return 4;
                    case HEADER:
                        return 0;
                    case HIDDEN_MED_HEADER:
                        return 5;
                }
            }
        }
        throw new IllegalStateException("Unable to determine viewtype for position");
    }

    /**
     * Pairs each LINKED_MEDICATIONS_HEADER, in section order, with the next linked group that
     * passes hasSectionHeader, skipping groups that got no heading in buildItems. It returns the
     * group current when the walk reaches the position.
     */
    private InpatientMedAdminEventDetails.LinkedMedicationGroup findLinkedMedication(int position) {
        int groupIndex = 0;
        int index = 1;
        InpatientMedAdminEventDetails.LinkedMedicationGroup lastFoundProject = null;
        for (int i = 1; i < sections.size(); i++) {

            SectionGroup section = sections.get(i);
            for (ViewHolderType type : section.getItems()) {
                if (type == ViewHolderType.LINKED_MEDICATIONS_HEADER) {
                    while (!hasSectionHeader(details.getLinkedMedications().get(groupIndex))) {
                        groupIndex++;
                    }
                    lastFoundProject = details.getLinkedMedications().get(groupIndex);
                    groupIndex++;
                }

                if (position == index) {
                    return lastFoundProject;
                }
                index++;
            }
        }

        // If the position wasn't reached, return the last group we found, if any
        return lastFoundProject;
    }

    /**
     * Matches the condition under which buildItems adds a group heading: medications present and
     * non-empty, and a known link type.
     */
    private boolean hasSectionHeader(InpatientMedAdminEventDetails.LinkedMedicationGroup group) {
        return group.getMedications() != null && !group.getMedications().isEmpty()
                && group.getOrderLinkType() != null;
    }

    /**
     * Flattens medications in the same order in which buildItems emits MED_INFO rows, ungrouped
     * first and then each group's, so the n-th MED_INFO row takes orderedMeds[n]. A row that is
     * not a medication returns the last medication seen before it. In the example, position 5
     * passes the two ungrouped meds and the group heading, then takes the group's first med.
     */
    private InpatientMedAdminEventDetails.AdministeredMedication getMedInfoAt(int position) {
        // Set up the traversal
        int index = headerCount;
        // Like buildItems, either list may be absent.
        ArrayList<InpatientMedAdminEventDetails.AdministeredMedication> orderedMeds = new ArrayList<>();
        if (details.getMedications() != null) {
            orderedMeds.addAll(details.getMedications());
        }
        if (details.getLinkedMedications() != null) {
            for (InpatientMedAdminEventDetails.LinkedMedicationGroup group : details.getLinkedMedications()) {
                if (group.getMedications() != null) {
                    orderedMeds.addAll(group.getMedications());
                }
            }
        }

        InpatientMedAdminEventDetails.AdministeredMedication lastMedInfo = null;
        int medDetailIndex = 0;

        // for each section...
        for (int i = 1; i < sections.size(); i++) {
            // check each item
            SectionGroup section = sections.get(i);
            for (int j = 0; j < section.getItems().size(); j++) {
                ViewHolderType type = section.getItems().get(j);
                if (type == ViewHolderType.MED_INFO) {
                    lastMedInfo = orderedMeds.get(medDetailIndex);
                    medDetailIndex++;
                }

                if (position == index) {
                    return lastMedInfo;
                }
                index++;
            }
        }

        // If we haven't found a med info yet, return the last one we found, if any
        return lastMedInfo;
    }

    /**
     * Example with the layout above: positions 0 to 2 get no divider, and 3 gets one because the
     * ungrouped section has two rows. In the group starting at 4, positions 4 and 5 get none, and
     * 6 and 7 get one.
     */
    private Boolean shouldShowDivider(int position) {
        // no divider for the header rows or the first row after them
        if (position < headerCount + 1) {
            return Boolean.FALSE;
        }

        int range = 0;
        for (SectionGroup sectionGroup : sections) {
            range += sectionGroup.getItems().size();
            if (range > position) {
                if (sectionGroup.isGroup()) {
                    // within a group, no divider for the group's first two rows
                    return position > (range - sectionGroup.getItems().size()) + 1;
                }
                // outside groups, show the divider only when the section has more than one row
                return (sectionGroup.getItems().size() > 1);
            }
        }

        // Reached only for a position past the last section.
        return Boolean.TRUE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The theme is looked up on every bind and stays null when there is no organization
        // context or organization.
        ContextProvider contextProvider = ContextProvider.getInstance();
        OrganizationContext organizationContext = contextProvider.createOrganizationContext();
        IPEOrganization organization;
        IPETheme theme = null;
        if (organizationContext != null && (organization = organizationContext.getOrganization()) != null) {
            theme = organization.getTheme();
        }

        View view = holder.itemView;
        view.setBackgroundColor(view.getResources().getColor(R.color.wp_White));

        // The four holder checks are independent, so a holder is bound by whichever block matches
        // its class.
        if (holder instanceof InpatientMedAdminViewHolder) {
            MedAdminEventBinder taskHolder = (MedAdminEventBinder) holder;
            // A medication row needs the medication, the group flag and the divider flag, and each
            // comes from its own walk over the sections.
            InpatientMedAdminEventDetails.AdministeredMedication medInfo = getMedInfoAt(position);
            Boolean isGroup = isGroup(position);
            Boolean shouldShowDivider = shouldShowDivider(position);
            taskHolder.bind(medInfo, encounterContext, isGroup, theme, listener, shouldShowDivider, details);

            // Inline education is bound only when the medication has it, after the main bind.
            if (medInfo.isEducationAvailable()) {
                InpatientMedAdminViewHolder medAdminHolder = (InpatientMedAdminViewHolder) holder;
                medAdminHolder.bindInlineEducation(medInfo, host, encounterContext, fragment);
            }
        }
        if (holder instanceof EventDetailsHeaderViewHolder) {
            EventDetailsHeaderViewHolder header = (EventDetailsHeaderViewHolder) holder;
            header.bindEvent(event);
        }
        if (holder instanceof MedAdminSectionViewHolder) {
            InpatientMedAdminEventDetails.LinkedMedicationGroup linkedMedicationGroup = findLinkedMedication(position);
            MedAdminSectionViewHolder sectionHeader = (MedAdminSectionViewHolder) holder;
            sectionHeader.bind(linkedMedicationGroup, theme);
        }
        if (holder instanceof HiddenMedicationsViewHolder) {
            HiddenMedicationsViewHolder hiddenMedicationsHolder = (HiddenMedicationsViewHolder) holder;
            // This row exists only when the highlight flag was true when the sections were built;
            // it receives that flag and the proxies from details.
            hiddenMedicationsHolder.bind(details.getHighlightConfMeds(), details.getProxiesWhoCantAccessConfMeds(), theme);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder;
        View view;

        // The codes must match those from getItemViewType, and any other code throws.
        if (viewType == 0) {
            view = layoutInflater.inflate(R.layout.event_details_header_view_holder, parent, false);
            holder = new EventDetailsHeaderViewHolder(view);
        } else if (viewType == 5){
            view = layoutInflater.inflate(R.layout.event_details_med_admin_hidden_header, parent, false);
            holder = new HiddenMedicationsViewHolder(view);
        } else if (viewType == 1) {
            view = layoutInflater.inflate(R.layout.event_details_med_admin_info, parent, false);
            holder = new InpatientMedAdminViewHolder(view);
        } else if (viewType == 4) {
            view = layoutInflater.inflate(R.layout.event_details_section_header, parent, false);
            holder = new MedAdminSectionViewHolder(view);
        } else {
            throw new IllegalArgumentException("Invalid Viewtype");
        }

        return holder;
    }

    /**
     * Rebuilds all sections from the new details, including whether the hidden-medications row is
     * present, then refreshes every row.
     */
    public void setDetails(InpatientMedAdminEventDetails details) {
        this.details = details;
        buildItems();
        notifyDataSetChanged();
    }
}
