/*
 * Shows the details of an appointment-like inpatient event in a RecyclerView as a flat list of
 * typed rows. The rows are rebuilt from whichever data object is present, and instructions given
 * through setDetails take precedence over the summary given through setSummary. Each row carries a
 * numeric view type that onCreateViewHolder and onBindViewHolder must agree on: 0 is the event
 * header, 1 a section heading, 2 a procedure, 3 a visit-type name, 4 a provider and 5 instruction
 * text. Each bind looks up the organization theme, which section headings use.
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
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEventInstructions;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientInstructions;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.ProcedureEducation;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.ProviderInfo;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.InstructionsViewHolder;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.MedAdminSectionViewHolder;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.ProcedureViewHolder;
import com.brivitra.patientengagement.happeningsoon.inpatient.views.ProviderViewHolder;
import com.brivitra.patientengagement.happeningsoon.views.EventDetailsHeaderViewHolder;

import java.util.ArrayList;

public class AppointmentDetailsAdapter extends RecyclerView.Adapter {

    /**
     * One display row. The factory methods below set viewType and only the data field that type
     * needs, and onBindViewHolder reads only that field.
     */
    private static class AdapterRow {
        String headerText;
        String noteText;
        String richText;
        String plainText;
        ProcedureEducation procedure;
        ProviderInfo provider;
        int viewType;

        /**
         * Type 0 carries no data; it becomes the event header, which is bound from the adapter's
         * event.
         */
        static AdapterRow createSpacer() {
            AdapterRow row = new AdapterRow();
            row.viewType = 0;
            return row;
        }

        static AdapterRow createHeader(String text) {
            AdapterRow row = new AdapterRow();
            row.viewType = 1;
            row.headerText = text;
            return row;
        }

        static AdapterRow createProcedure(ProcedureEducation procedure) {
            AdapterRow row = new AdapterRow();
            row.viewType = 2;
            row.procedure = procedure;
            return row;
        }

        static AdapterRow createNote(String noteText) {
            AdapterRow row = new AdapterRow();
            row.viewType = 3;
            row.noteText = noteText;
            return row;
        }

        static AdapterRow createProvider(ProviderInfo provider) {
            AdapterRow row = new AdapterRow();
            row.viewType = 4;
            row.provider = provider;
            return row;
        }

        /**
         * Puts the text in exactly one of richText or plainText, and onBindViewHolder later uses
         * that choice to pick HTML or plain rendering.
         */
        static AdapterRow createInstruction(String text, boolean isRichText) {
            AdapterRow row = new AdapterRow();
            row.viewType = 5;
            if (isRichText) {
                row.richText = text;
            } else {
                row.plainText = text;
            }
            return row;
        }
    }

    /**
     * Stays null when the constructor is given no context, because rebuildRows is skipped then;
     * getItemCount then reports zero rows.
     */
    private ArrayList<AdapterRow> rows;

    /**
     * Appointment instructions from setDetails; when set, rebuildRows uses them and ignores
     * inpatientInstructions.
     */
    private InpatientEventInstructions instructions;
    private InpatientInstructions inpatientInstructions;
    private EncounterContext encounterContext;
    private Context context;
    private InpatientEvent event;
    private InpatientDetailsCallback listener;
    private IComponentHost host;
    private Fragment fragment;

    /**
     * Rows are built at once only when a context is given, because building reads the heading
     * strings from it.
     */
    AppointmentDetailsAdapter(EncounterContext encounterContext, Context context, InpatientEvent event, InpatientDetailsCallback listener, IComponentHost host, Fragment appointmentDetailsFragment) {
        this.encounterContext = encounterContext;
        this.context = context;
        this.event = event;
        this.listener = listener;
        this.host = host;
        this.fragment = appointmentDetailsFragment;

        if (context != null) {
            rebuildRows();
        }
    }

    /**
     * Always starts with the spacer row, so position 0 is the event header even before any details
     * arrive. The rest of the rows come from instructions if present, otherwise from the summary,
     * never from both.
     */
    private void rebuildRows() {
        rows = new ArrayList<>();
        rows.add(AdapterRow.createSpacer());

        if (instructions != null) {
            addAppointmentDetails();
        } else if (inpatientInstructions != null) {
            addSummaryDetails();
        }

        notifyDataSetChanged();
    }

    /**
     * Adds up to three headed groups in a fixed order: procedures, providers, instructions. When
     * there are no procedures, visit-type names appear under the same procedures heading instead.
     * Example: two procedures, one provider, patient notes and HTML instructions give heading,
     * procedure, procedure, heading, provider, heading, notes, HTML, which is nine rows with the
     * spacer.
     */
    private void addAppointmentDetails() {
        String header;
        if (instructions.hasProcedures()) {
            header = context.getString(R.string.wp_happening_soon_appointment_details_procedures);
            rows.add(AdapterRow.createHeader(header));

            for (ProcedureEducation procedure : instructions.getProcedures()) {
                rows.add(AdapterRow.createProcedure(procedure));
            }
        } else if (instructions.hasVisitTypeNames()) {
            header = context.getString(R.string.wp_happening_soon_appointment_details_procedures);
            rows.add(AdapterRow.createHeader(header));

            for (String visitTypeName : instructions.getVisitTypeNames()) {
                rows.add(AdapterRow.createNote(visitTypeName));
            }
        }

        if (instructions.hasProviders()) {
            header = context.getString(R.string.wp_happening_soon_appointment_details_providers);
            rows.add(AdapterRow.createHeader(header));

            for (ProviderInfo provider : instructions.getUniqueProviders()) {
                rows.add(AdapterRow.createProvider(provider));
            }
        }

        // The instructions heading appears when either notes or instructions exist. Notes come
        // first and are always shown as plain text.
        if (instructions.hasInstructions() || instructions.hasPatientNotes()) {
            header = context.getString(R.string.wp_happening_soon_appointment_details_instructions);
            rows.add(AdapterRow.createHeader(header));

            if (instructions.hasPatientNotes()) {
                String patientNotes = instructions.getPatientNotes();
                rows.add(AdapterRow.createInstruction(patientNotes, false));
            }

            if (instructions.hasInstructions()) {
                // HTML instructions are preferred; plain text is used only when there is no HTML.
                if (instructions.getHtmlInstructions() != null) {
                    String instructionText = instructions.getHtmlInstructions();
                    rows.add(AdapterRow.createInstruction(instructionText, true));
                } else if (instructions.getPlainTextInstructions() != null) {
                    String instructionText = instructions.getPlainTextInstructions();
                    rows.add(AdapterRow.createInstruction(instructionText, false));
                }
            }
        }
    }

    /**
     * Uses the same layout as addAppointmentDetails for the summary data, but there is no
     * visit-type fallback and no patient notes.
     */
    private void addSummaryDetails() {
        String header;
        if (inpatientInstructions.hasProcedures()) {
            header = context.getString(R.string.wp_happening_soon_appointment_details_procedures);
            rows.add(AdapterRow.createHeader(header));

            for (ProcedureEducation procedure : inpatientInstructions.getProcedures()) {
                rows.add(AdapterRow.createProcedure(procedure));
            }
        }

        if (inpatientInstructions.hasProviders()) {
            header = context.getString(R.string.wp_happening_soon_appointment_details_providers);
            rows.add(AdapterRow.createHeader(header));

            for (ProviderInfo provider : inpatientInstructions.getUniqueProviders()) {
                rows.add(AdapterRow.createProvider(provider));
            }
        }

        if (inpatientInstructions.hasInstructions()) {
            header = context.getString(R.string.wp_happening_soon_appointment_details_instructions);
            rows.add(AdapterRow.createHeader(header));

            if (inpatientInstructions.hasInstructions()) {
                if (inpatientInstructions.getHtmlInstructions() != null) {
                    String instructionText = inpatientInstructions.getHtmlInstructions();
                    rows.add(AdapterRow.createInstruction(instructionText, true));
                } else if (inpatientInstructions.getPlainTextInstructions() != null) {
                    String instructionText = inpatientInstructions.getPlainTextInstructions();
                    rows.add(AdapterRow.createInstruction(instructionText, false));
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return rows != null ? rows.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return rows != null ? rows.get(position).viewType : -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The theme is looked up on every bind and stays null when there is no organization
        // context or organization; only section headings receive it.
        ContextProvider contextProvider = ContextProvider.getInstance();
        OrganizationContext organizationContext = contextProvider.createOrganizationContext();
        IPEOrganization organization;
        IPETheme theme = null;
        if (organizationContext != null && (organization = organizationContext.getOrganization()) != null) {
            theme = organization.getTheme();
        }

        View view = holder.itemView;
        // Set on every bind, so a recycled view ends up white whatever row it showed before.
        view.setBackgroundColor(view.getResources().getColor(R.color.wp_White));

        int viewType = rows.get(position).viewType;
        if (viewType == 0) {
            EventDetailsHeaderViewHolder header = (EventDetailsHeaderViewHolder) holder;
            header.bindEvent(event);
        } else if (viewType == 1) {
            MedAdminSectionViewHolder sectionHeader = (MedAdminSectionViewHolder) holder;
            sectionHeader.setTitle(rows.get(position).headerText, theme);
        } else if (viewType == 2) {
            ProcedureViewHolder procedureViewHolder = (ProcedureViewHolder) holder;
            ProcedureEducation procedure = rows.get(position).procedure;
            // Education is bound only when the procedure has it, and the procedure itself is bound
            // for every procedure row.
            if (procedure.isEducationAvailable()) {
                procedureViewHolder.bindEducation(procedure, host, encounterContext, fragment);
            }
            procedureViewHolder.bind(procedure);
        } else if (viewType == 3) {
            // Visit-type names reuse the procedure holder and show only the name.
            ProcedureViewHolder procedureViewHolder = (ProcedureViewHolder) holder;
            procedureViewHolder.setProcedureName(rows.get(position).noteText);
        } else if (viewType == 4) {
            ProviderViewHolder providerViewHolder = (ProviderViewHolder) holder;
            ProviderInfo provider = rows.get(position).provider;
            providerViewHolder.bind(provider, encounterContext, listener);
        } else if (viewType == 5) {
            InstructionsViewHolder instructionsViewHolder = (InstructionsViewHolder) holder;
            AdapterRow row = rows.get(position);
            // createInstruction sets exactly one of the two text fields; a row with neither leaves
            // the holder unchanged.
            if (row.richText != null) {
                instructionsViewHolder.showHtmlInstructions(row.richText, encounterContext);
            } else if (row.plainText != null) {
                instructionsViewHolder.showPlainTextInstructions(row.plainText);
            }
        } else {
            throw new IllegalArgumentException("Invalid Viewtype");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder holder;
        View view;

        if (viewType == 0) {
            view = layoutInflater.inflate(R.layout.event_details_header_view_holder, parent, false);
            holder = new EventDetailsHeaderViewHolder(view);
        } else if (viewType == 1) {
            view = layoutInflater.inflate(R.layout.event_details_section_header, parent, false);
            holder = new MedAdminSectionViewHolder(view);
        } else if (viewType == 2 || viewType == 3) {
            view = layoutInflater.inflate(R.layout.event_details_appointment_procedure, parent, false);
            holder = new ProcedureViewHolder(view);
        } else if (viewType == 4) {
            view = layoutInflater.inflate(R.layout.event_details_appointment_provider, parent, false);
            holder = new ProviderViewHolder(view);
        } else if (viewType == 5) {
            view = layoutInflater.inflate(R.layout.event_details_appointment_instructions_view_holder, parent, false);
            holder = new InstructionsViewHolder(view);
        } else {
            throw new IllegalArgumentException("Invalid Viewtype");
        }

        return holder;
    }

    /**
     * Replaces the details and rebuilds every row from scratch. Because details take precedence, a
     * later setSummary leaves the rows the same while details are set.
     */
    void setDetails(InpatientEventInstructions details) {
        this.instructions = details;
        rebuildRows();
        notifyDataSetChanged();
    }

    void setSummary(InpatientInstructions summary) {
        this.inpatientInstructions = summary;
        rebuildRows();
        notifyDataSetChanged();
    }
}
