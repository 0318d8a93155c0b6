/*
 * Builds a vertical stack of CaseView children, one for each SurgicalCaseViewModel2 in the
 * surgicalCases list of a bound SurgicalCaseViewModel. Construction only sizes the section to its
 * parent's width and its contents' height and sets vertical orientation; all children come from
 * the subscription made in setViewModel. Each list change discards every existing child and
 * rebuilds from the new list, so the children match the latest list in order.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.appointments.ViewModels.SurgicalCaseViewModel2;
import epic.mychart.android.library.appointments.ViewModels.SurgicalCaseViewModel;
import epic.mychart.android.library.appointments.ViewModels.ViewModelBinder;

import java.util.List;

public class CaseSectionView extends LinearLayout implements DetailViewModelBinder {

    @Keep
    public CaseSectionView(Context context) {
        super(context);
        initView();
    }

    public CaseSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CaseSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // initialize any necessary params
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // When no layout params exist yet, new MATCH_PARENT by WRAP_CONTENT params are created.
        // Otherwise the existing params are changed in place, so any other fields they hold are
        // kept.
        if (layoutParams == null) {
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        setOrientation(VERTICAL);
    }

    @Override
    public void setViewModel(ViewModelBinder viewModel) {
        if (!(viewModel instanceof SurgicalCaseViewModel)) {
            return;
        }
        SurgicalCaseViewModel caseViewModel = (SurgicalCaseViewModel) viewModel;

        // Called before subscribing, so it cannot affect the subscription this call adds.
        PEBindingManager.release(this);
        caseViewModel.surgicalCases.subscribeAndNotify(this, new IPEChangeEventListener<CaseSectionView, List<SurgicalCaseViewModel2>>() {
            @Override
            public void onChange(CaseSectionView owner, List<SurgicalCaseViewModel2> oldValue, List<SurgicalCaseViewModel2> newValue) {
                //clears all views that may exist within
                owner.removeAllViews();

                //do nothing if no surgical cases
                if (newValue == null || newValue.size() == 0) {
                    // A null or empty list leaves the section with no children, since removal has
                    // already happened above.
                    return;
                }

                //add new views to section
                for (SurgicalCaseViewModel2 surgicalCaseViewModel : newValue) {
                    // Children are added in list order. For example, a three-item list yields
                    // three CaseView rows from top to bottom, and a later two-item list replaces
                    // them with two.
                    CaseView caseView = new CaseView(owner.getContext());
                    caseView.setViewModel(surgicalCaseViewModel);
                    owner.addView(caseView);
                }
            }
        });
    }
}
