/*
 * A future-visit detail item whose button starts a hardware test. setViewModel passes every view
 * model to the base class but keeps only a HardwareTestViewModel, and a button click forwards to
 * that one.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.ViewModels.HardwareTestViewModel;
import epic.mychart.android.library.appointments.ViewModels.VisitStateListener;

public class HardwareTestView extends FutureDetailItemView {
    private HardwareTestViewModel hardwareTestViewModel;

    @Keep
    public HardwareTestView(Context context) {
        super(context);
    }

    @Override
    protected void onButtonClick() {
        // Clicks made before any HardwareTestViewModel has been set do nothing.
        if (this.hardwareTestViewModel != null) {
            this.hardwareTestViewModel.onTestRequested();
        }
    }

    @Override
    public void setViewModel(VisitStateListener viewModel) {
        super.setViewModel(viewModel);

        // Other view model types leave this field unchanged, so an earlier hardware view model
        // stays bound to the button.
        if (viewModel instanceof HardwareTestViewModel) {
            this.hardwareTestViewModel = (HardwareTestViewModel)viewModel;
        }
    }

    public HardwareTestView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HardwareTestView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
