package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.ViewModels.VisitGuideViewModel3;
import epic.mychart.android.library.appointments.ViewModels.VisitStateListener;

/**
 * Detail row whose button opens the visit guide. The base onButtonClick is not called here.
 */
public class VisitGuideDetailView extends FutureDetailItemView {
    private VisitGuideViewModel3 visitGuideModel;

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

    @Override
    protected void onButtonClick() {
        // Taps before a VisitGuideViewModel3 is set do nothing.
        if (visitGuideModel != null) {
            visitGuideModel.onVisitGuideClick();
        }
    }

    @Override
    public void setViewModel(VisitStateListener viewModel) {
        super.setViewModel(viewModel);
        if (viewModel instanceof VisitGuideViewModel3) {
            this.visitGuideModel = (VisitGuideViewModel3) viewModel;
        }
    }
}
