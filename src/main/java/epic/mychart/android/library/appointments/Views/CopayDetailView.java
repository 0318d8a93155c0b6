/*
 * A future-appointment detail row whose button also calls onPayClicked on the stored
 * CopayDetailViewModel, after the base click handling. The model can be set through either setter.
 * Both pass it to the base class and keep the typed reference.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import epic.mychart.android.library.appointments.ViewModels.CopayDetailViewModel;
import epic.mychart.android.library.appointments.ViewModels.VisitStateListener;

/// <summary>
/// This class is a custom view that is based on FutureDetailItemView.
/// </summary>
public class CopayDetailView extends FutureDetailItemView {

    /**
     * Null until one of the setters receives a copay model. Clicks before then run only the base
     * handling.
     */
    private CopayDetailViewModel copayViewModel;

    @Keep
    public CopayDetailView(Context context) {
        super(context);
    }

    public CopayDetailView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CopayDetailView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onButtonClick() {
        super.onButtonClick();
        if (copayViewModel != null) {
            copayViewModel.onPayClicked();
        }
    }

    public void setCopayDetailViewModel(CopayDetailViewModel vm) {
        // The cast selects the VisitStateListener overload in the base class. If the runtime model
        // is not a VisitStateListener, it throws ClassCastException before the field is set.
        super.setViewModel((VisitStateListener) vm);
        copayViewModel = vm;
    }

    @Override
    public void setViewModel(VisitStateListener viewModel) {
        super.setViewModel(viewModel);
        if (viewModel instanceof CopayDetailViewModel) {
            copayViewModel = (CopayDetailViewModel) viewModel;
        }
    }

}
