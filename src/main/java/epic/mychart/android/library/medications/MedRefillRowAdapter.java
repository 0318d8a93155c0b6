/*
 * Adapter for the refill list. getView reuses or inflates a row, builds the check box text from
 * the medication's names, checks refillable medications, and shows the comment button and saved
 * comment only when the feature is on and the medication is refillable. The comment dialog writes
 * the trimmed text into the medication's detail, so the medication object itself carries the
 * comment from one bind to the next.
 */
package epic.mychart.android.library.medications;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.List;

/**
 * Rows of the refill list: a check box with the medication's names, and, when medication comments
 * are on, the comment the patient adds for a selected medication.
 */
public class MedRefillRowAdapter extends ArrayAdapter<MedicationForRefill> {
    private final int layoutResourceId;
    /**
     * Read once from the session in the constructor; a later change to the feature set does not
     * affect this adapter.
     */
    private final boolean commentsEnabled;

    public MedRefillRowAdapter(Context context, int layoutResourceId, List<MedicationForRefill> medications) {
        super(context, layoutResourceId, medications);
        this.layoutResourceId = layoutResourceId;
        this.commentsEnabled = SessionStore.hasFeature2017(AuthenticateResponse.Available2017Features.MED_LEVEL_COMMENTS);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        // Rows are recycled through convertView, so every view state below is set on each call,
        // not only when a row is inflated.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }
        final MedicationForRefill medication = getItem(position);
        CheckBox checkBox = row.findViewById(R.id.medicationrefillrow_selectCheckBox);
        TextView addCommentButton = row.findViewById(R.id.medicationrefillrow_addCommentButton);
        final TextView enteredCommentText = row.findViewById(R.id.medicationrefillrow_enteredCommentText);
        // A null item returns the row as it was inflated or last recycled, still showing whatever
        // it held before.
        if (medication == null) {
            return row;
        }

        // Builds the label line by line: the product name, then the name and the subtitle when
        // they are not blank. For example, product "A", name "B" and a blank subtitle give "A\nB".
        String title = medication.getProductName(getContext());
        if (!StringUtils.isBlank(medication.getName())) {
            title = title + "\n" + medication.getName();
        }
        if (!StringUtils.isBlank(medication.getSubtitle())) {
            title = title + "\n" + medication.getSubtitle();
        }
        checkBox.setText(title);
        // The check state is set from isRefillable on every bind; this adapter keeps no record of
        // the box being toggled.
        checkBox.setChecked(medication.isRefillable());

        boolean showComment = commentsEnabled && medication.isRefillable();
        addCommentButton.setVisibility(showComment ? View.VISIBLE : View.GONE);
        // The saved comment shows only along with the button and only when the detail is not
        // blank; otherwise it is hidden, so a recycled row never shows another medication's
        // comment.
        if (showComment && !StringUtils.isBlank(medication.getDetail())) {
            enteredCommentText.setText(medication.getDetail());
            enteredCommentText.setVisibility(View.VISIBLE);
        } else {
            enteredCommentText.setVisibility(View.GONE);
        }
        // The listener is set even when the button is hidden; the final captures tie it to this
        // bind's medication and text view.
        addCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommentDialog(medication, enteredCommentText);
            }
        });
        return row;
    }

    private void showCommentDialog(final MedicationForRefill medication, final TextView enteredCommentText) {
        final EditText input = new EditText(getContext());
        // The editor starts with the saved comment, so pressing OK without edits keeps it.
        input.setText(medication.getDetail());
        // OK saves the comment; Cancel, with a null listener, only dismisses the dialog and leaves
        // the detail as it was.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.wp_medicationrefill_add_comment)
                .setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed before it is saved, so an entry of only spaces clears the
                        // comment and hides the text.
                        String comment = input.getText().toString().trim();
                        medication.setDetail(comment);
                        enteredCommentText.setText(comment);
                        enteredCommentText.setVisibility(StringUtils.isBlank(comment) ? View.GONE : View.VISIBLE);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
