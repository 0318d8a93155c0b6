/*
 * A future-appointment detail row that launches a linked feature. setViewModel binds any
 * FutureDetailItemViewModel through the base class and keeps it as a FeatureLinkViewModel when it
 * is one. onButtonClick runs the base handling before calling launchFeature on that model.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import epic.mychart.android.library.appointments.ViewModels.FeatureLinkViewModel;
import epic.mychart.android.library.appointments.ViewModels.FutureDetailItemViewModel;

/// <summary>
/// This class is a custom view that is based on FutureDetailItemView, and can be set with a FeatureLinkViewModel.
/// </summary>
public class CustomFeatureDetailView extends FutureDetailItemView {
    /**
     * Null until a FeatureLinkViewModel is set. Clicks before then do only the base class's
     * handling.
     */
    private FeatureLinkViewModel featureLinkViewModel;

    @Keep
    public CustomFeatureDetailView(@NonNull Context context) {
        super(context);
    }

    public CustomFeatureDetailView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomFeatureDetailView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onButtonClick() {
        super.onButtonClick();
        if (featureLinkViewModel != null) {
            featureLinkViewModel.launchFeature();
        }
    }

    @Override
    public void setViewModel(FutureDetailItemViewModel viewModel) {
        // Binding happens in the base class first, for any model type. The field changes only for
        // a FeatureLinkViewModel.
        super.setViewModel(viewModel);
        if (viewModel instanceof FeatureLinkViewModel) {
            this.featureLinkViewModel = (FeatureLinkViewModel) viewModel;
        }
    }
}
