/*
 * Uses the platform's single-choice row layout, whose root is a TextView, and replaces the text
 * ArrayAdapter would set with the item's getName. The list's choice marks still work, while each
 * label comes from SchedulableItem.
 */
package epic.mychart.android.library.customadapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import epic.mychart.android.library.custominterfaces.SchedulableItem;

/**
 * A single-choice list of items shown by name.
 *
 * @param <T> the type of the items
 */
public class CustomListAdapter<T extends SchedulableItem> extends ArrayAdapter<T> {

    public CustomListAdapter(Context context, List<T> items) {
        super(context, android.R.layout.simple_list_item_single_choice, items);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        T item = getItem(position);
        // A null item shows an empty label rather than throwing.
        view.setText(item != null ? item.getName() : "");
        return view;
    }
}
