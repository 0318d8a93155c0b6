package epic.mychart.android.library.messages;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.messages.GetMessageViewersResponse.ConfidentialitySetting;

import java.util.ArrayList;

/**
 * Dialog listing who can view a message; in editable mode the patient may toggle every row except
 * the first, and OK reports the checked subset to the hosting activity.
 */
public class MessageViewersDialogFragment extends DialogFragment
{
    /**
     * viewerNames, selectedStates and displayableViewers are index-aligned: entry i of each
     * describes the same viewer.
     */
    private CharSequence[] viewerNames;
    private boolean[] selectedStates;
    private ArrayList<MessageViewer> displayableViewers;
    private ConfidentialitySetting confidentialitySetting;
    private ViewersSelectedListener listener;

    public MessageViewersDialogFragment() {
    }

    /**
     * Getter for the currently selected list of viewers displayed in this dialog fragment
     *
     * @return the currently selected viewers in this dialog fragment
     */
    private ArrayList<MessageViewer> getSelectedViewers() {
        // Walks displayableViewers in order, so the result keeps display order, not the order the
        // viewers were passed in.
        ArrayList<MessageViewer> selectedViewers = new ArrayList<>();
        for (int x = 0; x < displayableViewers.size(); x++) {
            if (selectedStates[x]) {
                selectedViewers.add(displayableViewers.get(x));
            }
        }
        return selectedViewers;
    }

    /**
     * Populates the boolean array indicating which viewers are currently selected, based on the list of {@code selectedViewers}.
     *
     * @param selectedViewers the viewers that are currently selected
     * @param displayableViewers the viewers that populate the dialog fragment's list. {@code selectedStates[i]}
     *                           represents whether or not {@code displayableViewers[i]} is currently selected or not.
     * @return the newly populated boolean array of selected states
     */
    private boolean[] buildSelectedStates(ArrayList<MessageViewer> selectedViewers, ArrayList<MessageViewer> displayableViewers) {
        // Membership uses contains(), so matching depends on MessageViewer.equals; a selected
        // viewer absent from displayableViewers is dropped.
        boolean[] selectedStates = new boolean[displayableViewers.size()];
        for (int x = 0; x < displayableViewers.size(); x++) {
            selectedStates[x] = selectedViewers.contains(displayableViewers.get(x));
        }
        return selectedStates;
    }

    /**
     * Call this method to instantiate the dialog fragment. This method should always be used because it associates the arguments
     * required to instantiate the {@link MessageViewersDialogFragment} properly.
     *
     * @param displayableViewers all of the viewers that can be displayed in this dialog fragment
     * @param selectedViewers the viewers that are currently chosen to view this message
     * @param confidentialitySetting the confidentiality setting of this message
     *
     * @return a newly constructed {@link MessageViewersDialogFragment} to use as a dialog.
     */
    public static MessageViewersDialogFragment newInstance(ArrayList<MessageViewer> displayableViewers,
                                                           ArrayList<MessageViewer> selectedViewers,
                                                           ConfidentialitySetting confidentialitySetting) {
        // All state travels in the arguments Bundle so the fragment can be rebuilt by the
        // framework through the empty constructor.
        MessageViewersDialogFragment fragment = new MessageViewersDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("displayableViewers", displayableViewers);
        args.putParcelableArrayList("selectedViewers", selectedViewers);
        // Only the type code is stored; onCreateDialog maps it back with toConfidentialitySetting.
        args.putInt("confidentialitySetting", confidentialitySetting.getType());
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Context activity) {
        // Fails fast on attach so the OK handler's cast of getActivity() to the listener cannot
        // fail later.
        if (activity instanceof ViewersSelectedListener) {
            listener = (ViewersSelectedListener) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implement " + ViewersSelectedListener.class.getName());
        }
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // State is rebuilt from arguments every time the dialog is created, so toggles made before
        // a recreation are not kept.
        displayableViewers = getArguments().getParcelableArrayList("displayableViewers");
        confidentialitySetting = ConfidentialitySetting.toConfidentialitySetting(getArguments().getInt("confidentialitySetting"));
        selectedStates = buildSelectedStates(getArguments().getParcelableArrayList("selectedViewers"), displayableViewers);
        viewerNames = MessageViewerNames.getViewerNames(displayableViewers);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        /*if the user cannot select viewers for this message, then just display the viewers of this message
        * and don't allow them to change the list*/
        if (confidentialitySetting == ConfidentialitySetting.NO) {
            alertBuilder.setTitle(getString(R.string.wp_messages_viewers_title_non_selectable));
            // A null listener makes the rows display-only; no selection state is changed in this
            // mode.
            alertBuilder.setItems(viewerNames, null);
        }
        //otherwise, let them make changes to the list
        else {
            alertBuilder.setTitle(getString(R.string.wp_message_viewers_alert_title));
            final ListView listView = new ListView(getActivity());
            final ArrayAdapter adapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_list_item_multiple_choice, viewerNames) {
                @NonNull
                @Override
                public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                    CheckedTextView checkedView;
                    if (convertView == null) {
                        // The inflated root is cast to CheckedTextView on reuse, so this only
                        // holds while the layout's root is the text1 view itself.
                        View mulChoiceLayoutRoot = getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_multiple_choice, null);
                        checkedView = (CheckedTextView) mulChoiceLayoutRoot.findViewById(android.R.id.text1);
                    } else {
                        checkedView = (CheckedTextView) convertView;
                    }
                    // disable the first option so that the user can't unselect themself
                    if (position == 0) {
                        checkedView.setEnabled(false);
                    } else {
                        checkedView.setEnabled(true);
                    }
                    checkedView.setText(viewerNames[position]);
                    // The check mark is driven by selectedStates on every bind, so recycled rows
                    // never show a stale state.
                    checkedView.setChecked(selectedStates[position]);
                    return checkedView;
                }
            };
            listView.setAdapter(adapter);
            listView.setOnItemClickListener((parent, view, position, id) ->
                    onViewerClicked(adapter, parent, view, position, id)
            );
            // A custom ListView replaces setMultiChoiceItems so row 0 can be disabled per
            // position.
            alertBuilder.setView(listView);
        }

        // OK reports the selection computed from selectedStates, which still holds whatever was
        // passed in when the list is display-only.
        alertBuilder.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                ((ViewersSelectedListener) getActivity()).onViewersSelected(getSelectedViewers());
                MessageViewersDialogFragment.this.dismiss();
            }
        });

        return alertBuilder.create();
    }

    /**
     * This method is called when a viewer is clicked. Unless the first viewer is clicked, the view and booleanArray will be toggled.
     *
     * @param adapter The {@link ArrayAdapter} for this {@link ListView}
     * @param parent The {@link ListView}
     * @param position Position of the clicked view
     * @param view The view that was clicked
     * @param id ID of the clicked view, use position instead.
     */
    private void onViewerClicked(ArrayAdapter adapter, AdapterView<?> parent, View view, int position, long id) {
        // Don't allow Patients to remove themselves from the list
        if (position == 0) {
            return;
        }
        // The view flag is set before the state flips, so both end up with the new value.
        view.setSelected(!selectedStates[position]);
        selectedStates[position] = !selectedStates[position];
        // Rebinds every row so getView redraws the check from the toggled state.
        adapter.notifyDataSetChanged();
    }

    /**
     * The interface required to show this {@link MessageViewersDialogFragment}
     */
    public interface ViewersSelectedListener {
        void onViewersSelected(ArrayList<MessageViewer> viewers);
    }
}
