package com.brivitra.patientengagement.core.utilities.file;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Show a dialog from which a FilePicker data type can be chosen.
 */
public class FileChooserTypeSelectionDialogFragment extends DialogFragment {
    //region Factories

    /**
     * To prepare this dialog, instead of calling the constructor to get a new instance,
     * call newInstance(), passing the allowed types
     *
     * @param allowedTypes The FileChooserTypes to be supported by this dialog.
     */
    public static FileChooserTypeSelectionDialogFragment newInstance(@NonNull Set<FileChooserType> allowedTypes) {
        Bundle bundle = new Bundle();

        // Types are stored as their integer values so the argument bundle survives the fragment
        // being recreated; getAllowedTypesFromArguments turns them back into types.
        ArrayList<Integer> values = new ArrayList<>();
        for (FileChooserType type : allowedTypes) {
            values.add(type.getValue());
        }
        bundle.putIntegerArrayList(ALLOWED_TYPES_KEY, values);

        FileChooserTypeSelectionDialogFragment dialog = new FileChooserTypeSelectionDialogFragment();
        dialog.setArguments(bundle);

        return dialog;
    }

    /**
     * If using a target fragment, this dialog should be prepared by instead calling
     * newInstanceWithTarget(), and passing the target fragment as well as the allowed types
     *
     * @param allowedTypes   FileChooserTypes to support in this dialog.
     * @param targetFragment The Fragment which will handle the result of this dialog.
     */
    public static <T extends Fragment & FileUtil.FileChooserTypeSelectionListener> FileChooserTypeSelectionDialogFragment newInstanceWithTarget(@NonNull Set<FileChooserType> allowedTypes, @Nullable T targetFragment) {
        FileChooserTypeSelectionDialogFragment dialog = newInstance(allowedTypes);
        // The request code is not read back; the target is only used to route cancel and selection
        // callbacks to the fragment instead of the activity.
        dialog.setTargetFragment(targetFragment, 0);
        return dialog;
    }
    //endregion

    private static final String ALLOWED_TYPES_KEY = "FileChooserChooserDialogFragment.ALLOWED_TYPES_KEY";

    //region Constructor & Helpers

    private List<FileChooserType> getAllowedTypesFromArguments() {
        List<FileChooserType> allowedTypes = new ArrayList<>();
        if (getArguments() != null) {
            List<Integer> rawAllowedTypes = getArguments().getIntegerArrayList(ALLOWED_TYPES_KEY);
            if (rawAllowedTypes != null) {
                // Sorting puts the dialog's buttons in ascending type-value order, so the order of
                // the incoming set (a hash set from getAllowedTypes) never decides the layout.
                Collections.sort(rawAllowedTypes);
                for (Integer value : rawAllowedTypes) {
                    // Values that no longer map to a type are dropped here, so the list can be
                    // shorter than the stored values; if every value is dropped the dialog shows
                    // no items.
                    FileChooserType type = FileChooserType.fromValue(value);
                    if (type != null) {
                        allowedTypes.add(type);
                    }
                }
            }
        }
        return allowedTypes;
    }

    public FileChooserTypeSelectionDialogFragment() {
    }
    //endregion

    //region User Input
    private <T extends FragmentActivity & FileUtil.FileChooserTypeSelectionListener> T getActivityListener() {
        // The activity is the fallback listener and is only used when no target fragment listener
        // exists, so one event never reaches both.
        if (getActivity() instanceof FileUtil.FileChooserTypeSelectionListener) {
            return (T) getActivity();
        }
        return null;
    }

    private <T extends Fragment & FileUtil.FileChooserTypeSelectionListener> T getTargetListener() {
        if (getTargetFragment() instanceof FileUtil.FileChooserTypeSelectionListener) {
            return (T) getTargetFragment();
        }
        return null;
    }

    private void notifyUserCanceled() {
        // Either listener can be null, for example when the host implements neither interface;
        // then the cancel is silently dropped.
        if (getTargetListener() != null) {
            getTargetListener().onUserCanceledTypeSelection();
        } else if (getActivityListener() != null) {
            getActivityListener().onUserCanceledTypeSelection();
        }
    }

    /**
     * A chosen type is not reported directly: it goes through the permission request first, and
     * onUserChoseType is called only once all required permissions are held.
     */
    private void notifyTypeChosen(@NonNull FileChooserType type) {
        if (getTargetListener() != null) {
            FileUtil.requestTypePermissionsForFragment(getTargetListener(), type);
        } else if (getActivityListener() != null) {
            FileUtil.requestTypePermissions(getActivityListener(), type);
        }
    }
    //endregion

    //region Dialog Flow

    /**
     * When the dialog is canceled by any means (user choice, out-of-focus, etc) update the listener.
     *
     * @param dialog The dialog which was canceled.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Back-press cancels also come through here, so every way of dismissing without a choice
        // gives exactly one cancel notice.
        super.onCancel(dialog);
        notifyUserCanceled();
    }

    /**
     * When the dialog is created, show a dialog with one button per allowed type.
     * <p>
     * Create a list of the titles for the buttons to show.  Create a dialog with a list of buttons using those titles.  Add an onClick method to go to the proper method for each button.
     *
     * @param savedInstances The previously saved instance state, as saved in onSaveInstanceState.
     * @return The dialog listing the allowed types.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstances) {
        final List<FileChooserType> allowedTypes = getAllowedTypesFromArguments();

        final List<CharSequence> typeTitles = new ArrayList<>();
        for (FileChooserType type : allowedTypes) {
            typeTitles.add(getString(type.getButtonText()));
        }
        CharSequence[] typeTitlesArray = typeTitles.toArray(new CharSequence[0]);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getContext());

        dialogBuilder.setTitle(R.string.wp_core_filechooser_attachmenttitle);
        dialogBuilder.setItems(typeTitlesArray, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The bounds check guards the shared allowedTypes list, which has one entry per
                // title, so "which" maps to a type by the same index.
                if (which >= 0 && which < allowedTypes.size()) {
                    FileChooserType type = allowedTypes.get(which);
                    notifyTypeChosen(type);
                }
            }
        });
        // The Cancel button reports a cancel itself, because onCancel may not run for a
        // negative-button press.
        dialogBuilder.setNegativeButton(R.string.wp_generic_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyUserCanceled();
            }
        });

        AlertDialog dialog = dialogBuilder.create();
        // Touching outside is turned off so that the user leaves the dialog only through a list
        // item, Cancel or the back button.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
    //endregion
}
