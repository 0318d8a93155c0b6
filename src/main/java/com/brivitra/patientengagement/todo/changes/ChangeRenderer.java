/*
 * Turns one piece of a to-do change into a row view. Subclasses supply the icon, title and
 * description for a model. The caller first sets the model with setModel, and then getView
 * inflates a new row and fills it in by calling the three abstract methods.
 */
package com.brivitra.patientengagement.todo.changes;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.R;

/**
 * Draws one part of a to-do change as a row: an icon, a title and an optional description.
 * @param <T> the model the row shows
 */
public abstract class ChangeRenderer<T> {

    /**
     * Used both to inflate the row and as the context handed to each abstract method.
     */
    private final Context context;
    /**
     * Holds whatever setModel last stored. Until setModel is called it is null, and getView passes
     * it on to the subclass as null.
     */
    private T model;

    public ChangeRenderer(Context context) {
        this.context = context;
    }

    public abstract Drawable getIcon(Context context, T model);

    public abstract String getTitle(Context context, T model);

    public abstract String getDescription(Context context, T model);

    public void setModel(T model) {
        this.model = model;
    }

    /**
     * Inflates a new view on every call and attaches it to no parent, so the caller must add it to
     * a layout itself.
     */
    public View getView() {
        View view = LayoutInflater.from(context).inflate(R.layout.wp_todo_change_row, null, false);
        ImageView iconView = view.findViewById(R.id.wp_todo_change_row_icon);
        TextView titleView = view.findViewById(R.id.wp_todo_change_row_title);
        TextView descriptionView = view.findViewById(R.id.wp_todo_change_row_description);

        iconView.setImageDrawable(getIcon(context, model));
        titleView.setText(getTitle(context, model));
        String description = getDescription(context, model);
        // A blank description hides its view with GONE, so it takes up no space. Otherwise the
        // view is made visible explicitly before the text is set.
        if (StringUtils.isBlank(description)) {
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(description);
        }
        return view;
    }
}
