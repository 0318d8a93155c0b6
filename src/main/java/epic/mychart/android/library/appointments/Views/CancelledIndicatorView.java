package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.CancellationRequestViewModel;
import epic.mychart.android.library.appointments.ViewModels.ViewModelBinder;
import epic.mychart.android.library.customobjects.LocalizedText;

/**
 * A UI element displayed on an appointment item in the loaded appointment list,
 * representing an appointment's cancelled status
 */
public class CancelledIndicatorView extends FrameLayout implements DetailViewModelBinder {
    private TextView indicatorView;

    @Keep
    public CancelledIndicatorView(Context context) {
        super(context);
        initView();
    }

    public CancelledIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CancelledIndicatorView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Inflates the indicator text view and adds it to this layout.
     */
    private void initView() {
        // Initialize the view.
        indicatorView = (TextView)FrameLayout.inflate(getContext(), R.layout.wp_cancelled_indicator_view, null);
        // With a null parent, inflate returns the layout's root, which must be a TextView. It is
        // added with explicit params because a parentless inflate does not keep the root's own
        // layout params.
        addView(indicatorView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Sets the view model for this view.
     * @param viewModel The view model to bind to this view.
     */
    @Override
    public void setViewModel(ViewModelBinder viewModel) {
        if (!(viewModel instanceof CancellationRequestViewModel)) {
            return;
        }
        CancellationRequestViewModel cancellationViewModel = (CancellationRequestViewModel)viewModel;

        // Release earlier bindings so a previous cancellation view model stops updating the text.
        PEBindingManager.release(this);
        cancellationViewModel.cancellationPrompt.subscribeAndNotify(this, new IPEChangeEventListener<CancelledIndicatorView, LocalizedText>() {
            @Override
            public void onChange(CancelledIndicatorView owner, LocalizedText oldValue, LocalizedText newValue) {
                // A null prompt clears the indicator text.
                owner.indicatorView.setText(newValue == null ? null : newValue.getString(owner.getContext()));
            }
        });
    }
}
