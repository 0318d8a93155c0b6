/*
 * Holds one RecyclerView row that shows a block of trailing text. The constructor looks up the
 * text view once, and bind replaces its text each time the row is reused.
 */
package com.brivitra.patientengagement.testresults.views;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.testresults.R;

public class PostTextViewHolder extends RecyclerView.ViewHolder {

    private final TextView postTextView;

    public PostTextViewHolder(View itemView) {
        super(itemView);
        postTextView = itemView.findViewById(R.id.wp_testresults_posttext);
    }

    public void bind(String postText) {
        postTextView.setText(postText);
    }
}
