/*
 * Detail item for echeckin. It reuses the base view's header, detail text and accessory display,
 * keeps a typed reference to its EcheckinDetailViewModel, and runs that model's performAction when
 * the accessory button is clicked.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.ViewModels.EcheckinDetailViewModel;
import epic.mychart.android.library.appointments.ViewModels.VisitStateListener;

/**
 * Calls the view model's echeckin performAction() method when the button is clicked.
 */
public class EcheckinDetailView extends FutureDetailItemView {
    @Keep
    public EcheckinDetailView(Context context) {
        super(context);
    }

    public EcheckinDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EcheckinDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private EcheckinDetailViewModel viewModel;

    @Override
    protected void onButtonClick() {
        super.onButtonClick();
        // Nothing runs until an EcheckinDetailViewModel has been bound. Binding a model of another
        // type leaves the earlier reference in place.
        if (viewModel != null) {
            viewModel.performAction();
        }
    }

    @Override
    public void setViewModel(VisitStateListener viewModel) {
        super.setViewModel(viewModel);
        if (viewModel instanceof EcheckinDetailViewModel) {
            this.viewModel = (EcheckinDetailViewModel)viewModel;
        }
    }

    public void setViewModel(EcheckinDetailViewModel viewModel) {
        // The cast sends the call to the VisitStateListener overload; without it, this method
        // would call itself.
        setViewModel((VisitStateListener) viewModel);
    }
}
