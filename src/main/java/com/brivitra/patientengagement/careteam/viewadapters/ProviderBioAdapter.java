/*
 * Shows a provider's bio as a header row followed by one row per question/answer pair from the bio
 * details. updateDetails stores the details, resolves the pairs for the patient context, keeps the
 * expanded flag, then redraws everything. Position 0 always uses the header type, and position p
 * shows pair p − 1.
 */
package com.brivitra.patientengagement.careteam.viewadapters;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificProviderBioDetails;
import com.brivitra.patientengagement.careteam.views.ProviderBioHeaderViewHolder;
import com.brivitra.patientengagement.careteam.views.ProviderBioQuestionViewHolder;
import com.brivitra.patientengagement.core.session.PatientContext;

import java.util.ArrayList;

public class ProviderBioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Pair<String, String>> questions;
    private EncounterSpecificProviderBioDetails bioDetails;
    private boolean expanded;
    private final PatientContext patientContext;

    public ProviderBioAdapter(PatientContext patientContext) { this.patientContext = patientContext; }
    @Override
    public int getItemCount() {
        // One row for the header when details are set, plus one per pair; for example, details
        // with three pairs give four rows.
        int count = 0;
        if (bioDetails != null) {
            count++;
        }
        if (questions != null) {
            count += questions.size();
        }
        return count;
    }

    public void updateDetails(Context context, EncounterSpecificProviderBioDetails bioDetails, boolean expanded) {
        this.bioDetails = bioDetails;
        // The pairs are built from the details using both the Android context and patientContext.
        questions = bioDetails.getBioDetails(context, patientContext);
        this.expanded = expanded;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Lets the header know whether any question rows follow it.
        boolean hasQuestions = (questions != null && questions.size() > 0);
        if ((holder instanceof ProviderBioHeaderViewHolder) && (bioDetails != null)) {
            ((ProviderBioHeaderViewHolder) holder).bind(bioDetails, expanded, hasQuestions, patientContext);
        } else if (holder instanceof  ProviderBioQuestionViewHolder) {
            // The header occupies position 0, so pair indexes are shifted down by one; the check
            // keeps position − 1 inside the list.
            if (questions != null && position <= questions.size()) {
                ((ProviderBioQuestionViewHolder) holder).bind(questions.get(position - 1));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_careteam_providerbio_header, parent, false);
            return new ProviderBioHeaderViewHolder(header);
        } else {
            View question = LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_careteam_providerbio_question, parent, false);
            return new ProviderBioQuestionViewHolder(question);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }
}
