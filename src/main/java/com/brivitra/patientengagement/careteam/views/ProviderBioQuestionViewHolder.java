package com.brivitra.patientengagement.careteam.views;

import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.careteam.R;

/**
 * Represents a configuration between views representing a question and response pair.
 */
public class ProviderBioQuestionViewHolder extends RecyclerView.ViewHolder {
    private final TextView questionText;
    private final TextView answerText;

    public ProviderBioQuestionViewHolder(View view){
        super(view);
        questionText = view.findViewById(R.id.wp_careteam_providerbio_question_question);
        answerText = view.findViewById(R.id.wp_careteam_providerbio_question_answer);
    }

    /**
     * Binds the question and answer with the view.  Must be called in order to update the views.
     * @param questionAnswerPair the pair to be displayed.
     */
    public void bind(Pair<String,String> questionAnswerPair) {

        // Either half may be null; the pair is shown as given with no hiding of empty parts.
        questionText.setText(questionAnswerPair.first);
        answerText.setText(questionAnswerPair.second);
    }
}
