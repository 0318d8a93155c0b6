/*
 * Shows an event's instructions as plain text or as HTML by switching between a TextView and a
 * container that holds an AppointmentInstructionsHTMLView. The two show methods are alternatives,
 * and whichever runs last decides which view is visible.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.views;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.happeningsoon.R;

public class InstructionsViewHolder extends RecyclerView.ViewHolder {

    private View itemView;
    private TextView plainTextView;
    private FrameLayout htmlContainer;

    public InstructionsViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        findViews();
    }

    private void findViews() {
        plainTextView = itemView.findViewById(R.id.wp_event_details_plain_text_instructions);
        htmlContainer = itemView.findViewById(R.id.wp_event_details_html_instructions_container);
    }

    /**
     * Each call replaces any earlier WebView in the container with a new one.
     */
    public void showHtmlInstructions(String inHTML, EncounterContext encContext) {
        AppointmentInstructionsHTMLView htmlView = new AppointmentInstructionsHTMLView(itemView.getContext());
        htmlView.loadInstructions(inHTML, encContext);

        // Hide Plain Text View
        plainTextView.setVisibility(View.GONE);

        htmlContainer.setVisibility(View.VISIBLE);
        // Clearing first keeps exactly one HTML view in the container, even when the holder is
        // bound again.
        htmlContainer.removeAllViews();
        htmlContainer.addView(htmlView);
    }

    public void showPlainTextInstructions(String plainText) {
        // Hiding the container leaves any earlier HTML view attached but not shown.
        htmlContainer.setVisibility(View.GONE);
        plainTextView.setVisibility(View.VISIBLE);
        plainTextView.setText(plainText);
    }
}
