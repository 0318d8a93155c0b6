/*
 * Holds a list of items and the chosen index, and shows the chosen item's text in a label. On the
 * first show it builds an alert dialog of single-choice rows from the items' text. The dialog is
 * cached between shows, and setItems drops it so the next show rebuilds it from the new list.
 * Subclasses can change how many rows there are and what they say by overriding getItemCount and
 * getItemText.
 */
package epic.mychart.android.library.customviews;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a dialog with a list to choose one item from, and shows the chosen item in a label.
 *
 * @param <T> the type of the items
 */
public class SingleChoicePicker<T> {

    protected final TextView displayLabel;
    protected final int titleResID;
    protected List<T> items = new ArrayList<>();
    /**
     * -1 means nothing is chosen, and the dialog then opens with no row checked.
     */
    protected int selectedIndex = -1;
    protected AlertDialog dialog;
    private View.OnClickListener itemClickListener;

    public SingleChoicePicker(TextView displayLabel, int titleResID) {
        this.displayLabel = displayLabel;
        this.titleResID = titleResID;
    }

    public void setItems(List<T> items) {
        // A null list is stored as an empty one, so getItemCount never throws. selectedIndex is
        // not reset here.
        this.items = items != null ? items : new ArrayList<T>();
        dialog = null;
    }

    public TextView getTextView() {
        return displayLabel;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * @param listener called with the label each time the user picks an item
     */
    public void setItemClickListener(View.OnClickListener listener) {
        itemClickListener = listener;
    }

    protected int getItemCount() {
        return items.size();
    }

    protected String getItemText(int i) {
        // String.valueOf turns a null item into the text "null" rather than throwing.
        return String.valueOf(items.get(i));
    }

    public void show(Activity activity, View v) {
        if (dialog == null) {
            String[] texts = new String[getItemCount()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = getItemText(i);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(titleResID));
            builder.setSingleChoiceItems(texts, selectedIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    selectItem(which);
                    if (itemClickListener != null) {
                        // The listener is handed the label, not the dialog row.
                        itemClickListener.onClick(displayLabel);
                    }
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
            dialog.setOwnerActivity(activity);
        }
        dialog.show();
    }

    public void selectItem(int index) {
        selectedIndex = index;
        // Out-of-range indices such as -1 still update selectedIndex but leave the label text
        // unchanged.
        if (index >= 0 && index < getItemCount()) {
            displayLabel.setText(getItemText(index));
        }
        // Keeps the cached dialog's checked row in step when the choice is made in code rather
        // than by a tap.
        if (dialog != null && dialog.getListView() != null && index >= 0) {
            dialog.getListView().setItemChecked(index, true);
        }
    }
}
