/*
 * Shows the string it is bound with in the top information row of the changes list, which the
 * adapter always places at position 0.
 */
package com.brivitra.patientengagement.todo.changes;

import android.view.View;
import android.widget.TextView;

import com.brivitra.patientengagement.todo.R;

public class InfoHeaderViewHolder extends ChangeViewHolder<String> {

    private TextView infoHeaderText;

    public InfoHeaderViewHolder(View itemView) {
        super(itemView);
        infoHeaderText = (TextView)itemView.findViewById(R.id.wp_todo_changes_info_header);
    }

    @Override
    public void bind(String model) {
        infoHeaderText.setText(model);
    }
}
