/*
 * Feeds a RecyclerView with one row per questionnaire title. It inflates the link-item layout for
 * each row and gives every view holder the same click listener, so a tapped row reports its
 * adapter position to that listener. The title list passed in is kept by reference and read on
 * every count and bind.
 */
package com.brivitra.patientengagement.todo.questionnaires;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.R;

import java.util.List;

public class QuestionnaireListAdapter extends RecyclerView.Adapter<QuestionnaireViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    private List<String> items;
    private ItemClickListener listener;

    public QuestionnaireListAdapter(List<String> items, ItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public QuestionnaireViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.wp_todo_questionnaires_list_link_item, parent, false);
        return new QuestionnaireViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(QuestionnaireViewHolder holder, int position) {
        // Positions index the title list directly, so position 0 shows the first title.
        holder.bindTitle(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
