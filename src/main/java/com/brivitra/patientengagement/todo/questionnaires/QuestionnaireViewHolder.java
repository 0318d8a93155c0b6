/*
 * Holds one questionnaire row: it shows a title and, when the row is tapped, reports the row's
 * current adapter position to the listener given at construction.
 */
package com.brivitra.patientengagement.todo.questionnaires;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.R;

public class QuestionnaireViewHolder extends RecyclerView.ViewHolder {

    private TextView titleText;

    public QuestionnaireViewHolder(View itemView, final QuestionnaireListAdapter.ItemClickListener listener) {
        super(itemView);

        titleText = itemView.findViewById(R.id.wp_todo_questionnaires_list_task_title_text);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyItemClicked(listener, v);
            }
        });
    }

    private void notifyItemClicked(QuestionnaireListAdapter.ItemClickListener listener, View view) {
        int pos = getAdapterPosition();
        // The position is NO_POSITION when the row has been removed or the adapter's data is being
        // refreshed, so such taps are dropped rather than used as an index.
        if (pos != RecyclerView.NO_POSITION) {
            listener.onItemClick(pos);
        }
    }

    public void bindTitle(String title) {
        titleText.setText(title);
    }
}
