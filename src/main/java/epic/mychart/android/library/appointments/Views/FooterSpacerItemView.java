package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.appointments.ViewModels.CounterViewModel;
import epic.mychart.android.library.appointments.ViewModels.ListItemViewModel;

/**
 * A view that displays an amount of vertical space, specified by its view model.
 */
public class FooterSpacerItemView extends FrameLayout implements ViewModelBindable {
    @Keep
    public FooterSpacerItemView(Context context) {
        super(context);
        initView();
    }

    public FooterSpacerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FooterSpacerItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() { }

    @Override
    public void setViewModel(ListItemViewModel listItemViewModel) {
        // Only counter view models set a height. Anything else leaves the current layout
        // untouched.
        if (!(listItemViewModel instanceof CounterViewModel)) {
            return;
        }

        CounterViewModel vm = (CounterViewModel)listItemViewModel;
        // The earlier view model's binding is released, so its changes no longer set this view's height.
        PEBindingManager.release(this);
        vm.counter.subscribeAndNotify(this, new IPEChangeEventListener<FooterSpacerItemView, Integer>() {
            @Override
            public void onChange(@NonNull FooterSpacerItemView originator, @Nullable Integer oldValue, @Nullable Integer newValue) {
                // A null counter is treated as zero height, which collapses the spacer.
                Integer height = (newValue == null) ? 0 : newValue;
                ViewGroup.LayoutParams lp = originator.getLayoutParams();
                // If the view has not been attached with layout params yet, new params are created
                // at full width and the counter's height. Otherwise only the height changes, and
                // the parent's params type is kept.
                if (lp == null) {
                    originator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                }
                else if (lp.height != height) {
                    lp.height = height;
                    // The params are set again so the height change triggers a new layout; an
                    // unchanged height sets nothing, or each layout pass would ask for the next.
                    originator.setLayoutParams(lp);
                }
            }
        });
    }
}
