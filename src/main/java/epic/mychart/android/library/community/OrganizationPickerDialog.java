/*
 * Shows a list of organization names taken from the organizations stored in the fragment
 * arguments. Tapping a row passes the OrganizationInfo at the same index to the listener.
 * newInstance puts the list and the title into the arguments, so they survive the fragment being
 * recreated. The listener, though, lives only in a field: after recreation it is null until
 * setListener is called again, and until then taps are ignored.
 */
package epic.mychart.android.library.community;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import epic.mychart.android.library.sharedmodel.OrganizationInfo;

/**
 * Asks the user which organization to turn to.
 */
public class OrganizationPickerDialog extends DialogFragment {

    private static final String ARG_ORGANIZATIONS = "epic.mychart.android.library.community.OrganizationPickerDialog#organizations";
    private static final String ARG_TITLE = "epic.mychart.android.library.community.OrganizationPickerDialog#title";

    /**
     * Told which organization the user picked.
     */
    public interface OrganizationPickerListener {
        void onOrganizationSelected(OrganizationInfo organization);
    }

    /**
     * Not saved with the fragment; only setListener sets it.
     */
    private OrganizationPickerListener mListener;

    public static OrganizationPickerDialog newInstance(List<OrganizationInfo> organizations, String title) {
        OrganizationPickerDialog dialog = new OrganizationPickerDialog();
        Bundle arguments = new Bundle();
        // The list is copied into an ArrayList because putParcelableArrayList accepts only that
        // type. OrganizationInfo must therefore be Parcelable.
        arguments.putParcelableArrayList(ARG_ORGANIZATIONS, new ArrayList<>(organizations));
        arguments.putString(ARG_TITLE, title);
        dialog.setArguments(arguments);
        return dialog;
    }

    public void setListener(OrganizationPickerListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<OrganizationInfo> organizations = requireArguments().getParcelableArrayList(ARG_ORGANIZATIONS);
        // If the arguments lack the list, an empty list is used, so the dialog shows no rows
        // instead of failing on null.
        final List<OrganizationInfo> items = organizations != null ? organizations : new ArrayList<OrganizationInfo>();
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            // names[i] and items.get(i) refer to the same organization, which is what lets the
            // click index "which" map back to the right organization.
            names[i] = items.get(i).getOrganizationName();
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getString(ARG_TITLE))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener set, the tap only dismisses the dialog.
                        if (mListener != null) {
                            mListener.onOrganizationSelected(items.get(which));
                        }
                    }
                })
                .create();
    }
}
