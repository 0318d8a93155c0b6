/*
 * Detail row that adds a participants action to FutureDetailItemView. setViewModel keeps the model
 * when it is a VideoParticipantsViewModel. A button tap first runs the base handling, then calls
 * onParticipantsClicked on that model.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.ViewModels.FutureDetailItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.VideoParticipantsViewModel;

public class VideoVisitParticipantsDetailView extends FutureDetailItemView {
    /**
     * Null until a VideoParticipantsViewModel is set; models of other types leave the previous
     * value.
     */
    private VideoParticipantsViewModel participantsModel;

    @Keep
    public VideoVisitParticipantsDetailView(Context context) {
        super(context);
    }

    public VideoVisitParticipantsDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoVisitParticipantsDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onButtonClick() {
        super.onButtonClick();
        // Taps before a matching model is set run only the base handling.
        if (participantsModel != null) {
            participantsModel.onParticipantsClicked();
        }
    }

    @Override
    public void setViewModel(FutureDetailItemViewModel viewModel) {
        super.setViewModel(viewModel);
        if (viewModel instanceof VideoParticipantsViewModel) {
            participantsModel = (VideoParticipantsViewModel)viewModel;
        }
    }
}
