/*
 * Stacks an indeterminate spinner above a centered connecting message in a vertical, padded,
 * centered layout. Every constructor builds it in code, so XML inflation and direct creation give
 * the same view. It keeps no state and offers no way to change the message.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;

import epic.mychart.android.library.R;

/**
 * Shown over the appointment details while the app checks whether the provider has joined a video
 * visit.
 */
public class VideoConnectingView extends LinearLayout {
    @Keep
    public VideoConnectingView(Context context) {
        super(context);
        initViews();
    }

    public VideoConnectingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public VideoConnectingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Children are added in this order, so the spinner sits above the text. Each constructor calls
     * this once, after the superclass has set up the layout.
     */
    private void initViews() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_padding));
        setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView messageView = new TextView(getContext());
        messageView.setGravity(Gravity.CENTER);
        messageView.setText(R.string.wp_appointment_wait_room_provider_connecting);
        // Full width with centered gravity keeps a wrapped message centered under the spinner.
        addView(messageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
