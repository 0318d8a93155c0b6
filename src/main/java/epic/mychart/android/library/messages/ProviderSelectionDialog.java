/*
 * Single-choice picker over MessageRecipient items, shown as an AlertDialog whose rows come from
 * ProviderListAdapter. Choosing a row selects it through selectItem and dismisses the dialog.
 * selectItem also loads the chosen recipient's photo into the ProviderImageView given to the
 * constructor.
 */
package epic.mychart.android.library.messages;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.customviews.SingleChoicePicker;

/**
 * A dialog with a list of providers that allows you to choose a single one
 */
public class ProviderSelectionDialog extends SingleChoicePicker<MessageRecipient> {

    /**
     * View outside the dialog that shows the chosen recipient's photo.
     */
    private ProviderImageView providerImage;

    //region Public methods
    public ProviderSelectionDialog(TextView displayLabel, int titleResID, ProviderImageView providerImage) {
        super(displayLabel, titleResID);

        this.providerImage = providerImage;
    }
    //endregion

    //region SingleChoicePicker overrides
    @Override
    protected int getItemCount() {
        return items.size();
    }

    @Override
    protected String getItemText(int i) {
        return items.get(i).getDisplayName();
    }

    @Override
    public void show(Activity activity, View v) {
        // The dialog is built on the first show and reused afterwards, so its adapter items and
        // checked index are those from the first call; later calls only show it again.
        if (dialog == null) {
            ProviderListAdapter adapter = new ProviderListAdapter(activity, items);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(titleResID));
            builder.setSingleChoiceItems(adapter, selectedIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    selectItem(which);
                    dialog.dismiss();
                }
            });

            dialog = builder.create();
            dialog.setOwnerActivity(activity);
        }

        dialog.show();
    }

    @Override
    public void selectItem(int index) {
        super.selectItem(index);

        // Indexes outside 0 to count-1, such as -1, still go to the superclass but load no photo.
        if (index >= 0 && index < getItemCount()) {
            MessageRecipient recipient = items.get(index);
            providerImage.loadImage(recipient, recipient.getDisplayName());
        }
    }
    //endregion

    //region Getters
    public ProviderImageView getProviderImage() {
        return providerImage;
    }
    //endregion
}
