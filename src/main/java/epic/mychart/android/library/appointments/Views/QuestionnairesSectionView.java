/*
 * Shows a vertical list of questionnaire rows built from a QuestionnaireListViewModel. Each change
 * to the items list removes every child, then adds one QuestionnaireDetailView per row model, with
 * a thin separator between neighbouring rows.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.QuestionnaireListViewModel;
import epic.mychart.android.library.appointments.ViewModels.QuestionnaireRowViewModel;
import epic.mychart.android.library.appointments.ViewModels.VisitStateListener;

import java.util.ArrayList;

@SuppressWarnings({"unused", "WeakerAccess"})
public class QuestionnairesSectionView extends LinearLayout implements DetailViewModelSetter {
    @Keep
    public QuestionnairesSectionView(Context context) {
        super(context);
        configureOrientation();
    }

    public QuestionnairesSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureOrientation();
    }

    public QuestionnairesSectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configureOrientation();
    }

    private void configureOrientation()  {
        setOrientation(VERTICAL);
    }

    // Other model types return with no change. For a list model, earlier bindings on this view are
    // released before the items subscription is made.
    @Override
    public void setViewModel(VisitStateListener viewModel) {
        if (!(viewModel instanceof QuestionnaireListViewModel)) {
            return;
        }
        QuestionnaireListViewModel questionnaireListViewModel = (QuestionnaireListViewModel)viewModel;

        PEBindingManager.release(this);

        questionnaireListViewModel.items.subscribeAndNotify(this, new IPEChangeEventListener<QuestionnairesSectionView, ArrayList<QuestionnaireRowViewModel>>() {
            @Override
            public void onChange(QuestionnairesSectionView arg, ArrayList<QuestionnaireRowViewModel> oldValue, ArrayList<QuestionnaireRowViewModel> newValue) {
                // Children are cleared before the empty check, so a null or empty list leaves the
                // section with no rows.
                removeAllViews();

                if (newValue == null || newValue.size() == 0) {
                    return;
                }

                // The flag is false only for the first row, so separators go between rows and
                // never before the first or after the last. Example: three rows give row,
                // separator, row, separator, row, five children in all.
                boolean secondQuestionnaire = false;

                for (QuestionnaireRowViewModel questionnaireRowViewModel : newValue) {
                    if (secondQuestionnaire) {
                        View separator = inflate(getContext(), R.layout.wp_thin_separator, null);
                        // The separator spans the full width, and its height is the
                        // wp_separator_height dimension rounded to whole pixels.
                        addView(separator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(getContext().getResources().getDimension(R.dimen.wp_separator_height))));
                    }

                    secondQuestionnaire = true;

                    QuestionnaireDetailView questionnaireDetailView = new QuestionnaireDetailView(getContext());
                    // Each row gets its own new view bound to its row model; views from the
                    // previous list are not reused.
                    questionnaireDetailView.setViewModel(questionnaireRowViewModel);
                    addView(questionnaireDetailView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        });
    }
}
