/*
 * Shows a ProgressDialog while it asks AppointmentService for the visit guide, passing itself as
 * the listener. onCreateDialog builds the dialog and sends the first request, and results come
 * back through onVisitGuideLoaded or onFailure; both ignore the result once no dialog is attached.
 * An INPROGRESS result schedules another request after 300 ms, using retryCount as shared state
 * across requests. SUCCESS hands the response to the set listener, or else to the host activity,
 * and then dismisses. A failure swaps the spinner for a gray cancel icon.
 */
package epic.mychart.android.library.appointments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Services.AppointmentService;
import epic.mychart.android.library.appointments.Services.GetVisitGuideResponse;
import epic.mychart.android.library.customobjects.ServiceError;

/**
 * A dialog fragment to be shown when the user is polling for their Pre Visit Guide (PVG).
 */
public class VisitGuideDialogFragment extends DialogFragment implements AppointmentService.VisitGuideListener {

    /**
     * Counts the re-polls already fired. It starts at 0, is incremented just before each delayed
     * request and is never reset.
     */
    private int retryCount = 0;
    /**
     * This is optional; when it is null, a SUCCESS result goes to the host activity instead.
     */
    private VisitGuideDialogFragment.VisitGuideReceivedListener listener;
    /**
     * Allows this dialog to declare a callback action for when the Pre Visit Guide is received.
     */
    public interface VisitGuideReceivedListener {
        void onVisitGuideReceived(GetVisitGuideResponse getVisitGuideResponse);
    }

    /**
     * Creates a new instance of this dialog
     *
     * @return A new instance of this dialog
     */
    public static VisitGuideDialogFragment newInstance() {
        return new VisitGuideDialogFragment();
    }

    /**
     * Starts polling for the visit guide items.
     */
    private void startPolling(){
        // This fragment is passed as the VisitGuideListener, so each request's outcome comes back
        // through onVisitGuideLoaded or onFailure.
        AppointmentService.getVisitGuide(this);
    }

    private void showVisitGuideResult(GetVisitGuideResponse response){
        // The gray cancel icon is prepared on every result, even when the outcome does not use it;
        // clearing the filter first leaves applyTint as the only tint.
        Drawable errorDrawable = ContextCompat.getDrawable(getContext(), R.drawable.wp_icon_cancel);
        if (errorDrawable != null) {
            errorDrawable.clearColorFilter();
        }
        UiUtil.applyTint(errorDrawable, Color.GRAY);

        switch (response.getResult()) {
            case FAILED:
            case INVALID:
                showMessage(getString(R.string.wp_pvg_loading_failed));
                ((ProgressDialog)getDialog()).setIndeterminateDrawable(errorDrawable);
                if (errorDrawable != null){
                    // Bounds are set from the drawable's intrinsic size so the swapped-in
                    // indeterminate drawable has an area to draw in.
                    errorDrawable.setBounds(0, 0, errorDrawable.getIntrinsicWidth(), errorDrawable.getIntrinsicHeight());
                }
                break;
            case INPROGRESS:
                // Poll again every 300 ms, giving up after 30 attempts
                if (retryCount < 30) {
                    // With counts 0 to 15 the message is the initial text, and with 16 to 29 it is
                    // the longer-wait text. At 29 one last request is made, so there are 31
                    // requests in all counting the first.
                    if (retryCount > 15){
                        showMessage(getString(R.string.wp_pvg_loading_longer));
                    } else {
                        showMessage(getString(R.string.wp_pvg_loading_initialtext));
                    }
                    // The no-argument Handler runs the retry on the Looper of the thread that
                    // delivered this callback.
                    Handler pollHandler = new Handler();
                    pollHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            retryCount++;
                            startPolling();
                        }
                    }, 300L);

                } else {
                    showMessage(getString(R.string.wp_pvg_loading_failed));
                    ((ProgressDialog)getDialog()).setIndeterminateDrawable(errorDrawable);
                    if (errorDrawable != null){
                        errorDrawable.setBounds(0, 0, errorDrawable.getIntrinsicWidth(), errorDrawable.getIntrinsicHeight());
                    }
                }
                break;
            case SUCCESS:
                // A listener set through the setter takes precedence over the host activity.
                if (listener != null) {
                    listener.onVisitGuideReceived(response);
                    dismiss();
                } else {
                    try {
                        // If the activity does not implement the callback, the cast throws
                        // ClassCastException, and the failure message and icon are shown instead.
                        VisitGuideReceivedListener readyListener = (VisitGuideReceivedListener) getActivity();
                        readyListener.onVisitGuideReceived(response);
                        dismiss();
                    } catch (ClassCastException e) {
                        showMessage(getString(R.string.wp_pvg_loading_failed));
                        ((ProgressDialog)getDialog()).setIndeterminateDrawable(errorDrawable);
                        if (errorDrawable != null){
                            errorDrawable.setBounds(0, 0, errorDrawable.getIntrinsicWidth(), errorDrawable.getIntrinsicHeight());
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Changes the status message in this dialog's progress dialog to show a new message.
     * @param text The new status message to show to the user
     */
    private void showMessage(String text) {
        ((ProgressDialog)getDialog()).setMessage(text);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A theme id of 0 makes the dialog use its default theme.
        ProgressDialog pd = new ProgressDialog(getActivity(), 0);
        pd.setTitle(R.string.wp_pvg_loading_title);
        pd.setMessage(getString(R.string.wp_pvg_loading_initialtext));
        pd.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.wp_pvg_loading_dismiss), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The button only dismisses; a retry that is already scheduled still runs, and its
                // result is then dropped by the dialog check in the callbacks.
                dismiss();
            }
        });

        // The first request goes out as soon as the dialog is built, and retryCount is not reset
        // here.
        startPolling();
        return pd;
    }

    @Override
    public void onVisitGuideLoaded(GetVisitGuideResponse response) {
        // Results that arrive after the dialog is gone are ignored.
        if (getDialog() == null) {
            return;
        }
        showVisitGuideResult(response);
    }

    @Override
    public void onFailure(ServiceError errors) {
        if (getDialog() == null) {
            return;
        }
        showMessage(getString(R.string.wp_pvg_loading_failed));
    }

    /**
     * This must be set before a SUCCESS result arrives to take precedence over the activity.
     */
    public void setVisitGuideReceivedListener(VisitGuideReceivedListener listener) {
        this.listener = listener;
    }
}
