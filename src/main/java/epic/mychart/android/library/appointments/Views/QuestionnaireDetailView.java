/*
 * A future-detail row for a questionnaire: it keeps the bound QuestionnaireRowViewModel so that a
 * button click, after the base handling, reaches that model.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;

import epic.mychart.android.library.appointments.ViewModels.FutureDetailItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.QuestionnaireRowViewModel;

@SuppressWarnings({"unused", "WeakerAccess"})
public class QuestionnaireDetailView extends FutureDetailItemView {
    private QuestionnaireRowViewModel questionnaireViewModel;

    @Keep
    public QuestionnaireDetailView(Context context) {
        super(context);
    }

    public QuestionnaireDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuestionnaireDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onButtonClick() {
        super.onButtonClick();
        // No questionnaire model is notified until setViewModel has received a
        // QuestionnaireRowViewModel.
        if (questionnaireViewModel != null) {
            questionnaireViewModel.onQuestionnaireClicked();
        }
    }

    @Override
    public void setViewModel(FutureDetailItemViewModel viewModel) {
        super.setViewModel(viewModel);

        // Every model reaches the base class, but only a QuestionnaireRowViewModel replaces the
        // stored one; any other type leaves an earlier questionnaire model in place.
        if (viewModel instanceof QuestionnaireRowViewModel) {
            questionnaireViewModel = (QuestionnaireRowViewModel)viewModel;
        }
    }
}
