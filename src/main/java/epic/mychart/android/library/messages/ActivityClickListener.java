/*
 * Wraps a SingleChoicePicker and an Activity so that a view's click opens the picker for that
 * activity, anchored on the clicked view.
 */
package epic.mychart.android.library.messages;

import android.app.Activity;
import android.view.View;

import epic.mychart.android.library.customviews.SingleChoicePicker;

public class ActivityClickListener implements View.OnClickListener {

    private SingleChoicePicker handler;
    private Activity activity;

    public ActivityClickListener(Activity activity, SingleChoicePicker handler) {
        this.handler = handler;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The view passed is the one clicked, so each view sharing this listener supplies its own
        // anchor.
        handler.show(activity, view);
    }
}
