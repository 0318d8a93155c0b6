/*
 * Builds a dialog whose view is a horizontal row of a spinning progress bar followed by a loading
 * message. The row is put together in code in the constructor, so the builder already carries its
 * view before callers add a title or buttons.
 */
package epic.mychart.android.library.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import epic.mychart.android.library.R;

/**
 * Builds a dialog that shows a spinner and a "loading" message while work goes on.
 */
public class LoadingDialogBuilder extends AlertDialog.Builder {

    public LoadingDialogBuilder(Context context) {
        super(context);
        // One dimension pads the row on all sides and also separates the text from the spinner on
        // its left.
        int padding = context.getResources().getDimensionPixelSize(R.dimen.wp_loading_dialog_padding);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(R.string.wp_loading_dialog_message);
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);
        setView(layout);
    }
}
