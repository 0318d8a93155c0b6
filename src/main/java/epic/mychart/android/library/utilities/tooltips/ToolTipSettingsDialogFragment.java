/*
 * Shows a dialog with one checkbox per tool tip, filled from ToolTipManager's checked flags. Each
 * tick or untick is written straight back to the manager by its index.
 */
package epic.mychart.android.library.utilities.tooltips;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;

@SuppressWarnings("unused")
public class ToolTipSettingsDialogFragment extends DialogFragment {
    public static ToolTipSettingsDialogFragment newInstance() {
        return  new ToolTipSettingsDialogFragment();
    }

    /**
     * Empty because the positive button dismisses the dialog by itself, so nothing else runs on
     * close.
     */
    private static void onCloseClicked(DialogInterface dialogInterface, int i) {
    }

    private static void onItemChecked(DialogInterface dialog, int which, boolean isChecked) {
        // which is the list position and matches the order of getToolTipNames.
        ToolTipManager.setItemChecked(which,isChecked);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.wp_preferences_tool_tips_title)
                .setMultiChoiceItems(
                        ToolTipManager.getToolTipNames(),
                        ToolTipManager.getCheckedItems(),
                        (dialog,which,isChecked) -> onItemChecked(dialog,which,isChecked)
                )
                .setPositiveButton(
                        R.string.wp_generic_close,
                        (dialogInterface, i) -> onCloseClicked(dialogInterface,i)
                );
        return builder.create();
    }
}
