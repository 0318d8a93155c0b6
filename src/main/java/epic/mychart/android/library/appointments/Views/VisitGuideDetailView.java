/*
 * Detail row that routes its button tap to a VisitGuideDetailViewModel. setViewModel passes any
 * VisitStateListener to the base view and keeps it only when it is that type.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.ViewModels.VisitGuideDetailViewModel;
import epic.mychart.android.library.appointments.ViewModels.VisitStateListener;

public class VisitGuideDetailView extends FutureDetailItemView {
    /**
     * Stays null, or keeps the last match, when a model of another type is set.
     */
    private VisitGuideDetailViewModel visitGuideModel;

    @Keep
    public VisitGuideDetailView(Context context) {
        super(context);
    }

    public VisitGuideDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VisitGuideDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Unlike the participants view, this override does not call the base onButtonClick, so a tap
     * only reaches onVisitGuideClick.
     */
    @Override
    protected void onButtonClick() {
        // Taps before a VisitGuideDetailViewModel is set do nothing.
        if (visitGuideModel != null) {
            visitGuideModel.onVisitGuideClick();
        }
    }

    @Override
    public void setViewModel(VisitStateListener viewModel) {
        super.setViewModel(viewModel);
        if (viewModel instanceof VisitGuideDetailViewModel) {
            this.visitGuideModel = (VisitGuideDetailViewModel) viewModel;
        }
    }
}
