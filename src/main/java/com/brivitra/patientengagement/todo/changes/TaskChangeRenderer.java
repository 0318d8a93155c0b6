package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.brivitra.patientengagement.todo.R;
import com.brivitra.patientengagement.todo.models.Task;

public class TaskChangeRenderer extends ChangeRenderer<Task> {

    public TaskChangeRenderer(Context context) {
        super(context);
    }

    @Override
    public Drawable getIcon(Context context, Task model) {
        Drawable icon;
        // Medication, flowsheet, education, questionnaire and appointment tasks each get their own
        // icon; every other document type uses the general task icon.
        switch (model.getDocType()) {
            case MAR:
                icon = context.getDrawable(R.drawable.wp_icon_med_task);
                break;
            case FLOWSHEET:
                icon = context.getDrawable(R.drawable.wp_icon_flowsheet_task);
                break;
            case EDUCATION:
                icon = context.getDrawable(R.drawable.wp_icon_education_task);
                break;
            case QUESTIONNAIRE:
                icon = context.getDrawable(R.drawable.wp_icon_questionnaire);
                break;
            case APPOINTMENT:
                icon = context.getDrawable(R.drawable.wp_icon_appointment_task);
                break;
            default:
                icon = context.getDrawable(R.drawable.wp_icon_general_task);
                break;
        }
        return icon;
    }

    @Override
    public String getTitle(Context context, Task model) {
        return model.getTitle();
    }

    @Override
    public String getDescription(Context context, Task model) {
        // Always null, so task rows rely on the icon and title alone.
        return null;
    }
}
