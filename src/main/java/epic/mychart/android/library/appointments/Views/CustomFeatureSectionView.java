/*
 * Shows a list of feature links as a vertical stack, one detail view per link with a thin
 * separator between neighbors. Once a FeatureLinksViewModel is set, the view subscribes to its
 * link list. Each time that list is delivered, it rebuilds all of its children, so they follow the
 * latest list.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.FeatureLinkViewModel;
import epic.mychart.android.library.appointments.ViewModels.FeatureLinksViewModel;
import epic.mychart.android.library.appointments.ViewModels.VisitStateListener;

import java.util.ArrayList;

/**
 * Displays a vertical list of feature links, separated by thin separators.
 */
public class CustomFeatureSectionView extends LinearLayout implements DetailViewModelSetter {
    @Keep
    public CustomFeatureSectionView(Context context) {
        super(context);
        initLayout();
    }

    public CustomFeatureSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public CustomFeatureSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    /**
     * Called from every constructor, so the view stacks its children vertically whether it is
     * created from code or from a layout.
     */
    private void initLayout(){
        setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    public void setViewModel(VisitStateListener viewModel) {
        // Models of any other type, and null, are ignored, and the current subscription and
        // children stay as they are.
        if (!(viewModel instanceof FeatureLinksViewModel)) {
            return;
        }

        FeatureLinksViewModel vm = (FeatureLinksViewModel) viewModel;
        // Bindings held for this view are released before the new subscription, so a list from an
        // earlier model no longer rebuilds the children.
        PEBindingManager.release(this);

        vm.links.subscribeAndNotify(this, new IPEChangeEventListener<CustomFeatureSectionView, ArrayList<FeatureLinkViewModel>>() {
            @Override
            public void onChange(@NonNull CustomFeatureSectionView originator, @Nullable ArrayList<FeatureLinkViewModel> oldValue, @Nullable ArrayList<FeatureLinkViewModel> newValue) {
                // Every delivery starts from an empty view, so repeated lists never pile up. A
                // null or empty list leaves the section with no children.
                originator.removeAllViews();
                if (newValue == null || newValue.size() == 0) {
                    return;
                }

                boolean isFirstFeature = true;
                for (FeatureLinkViewModel featureLinkViewModel : newValue) {
                    // A separator goes before each link except the first, so n links give n - 1
                    // separators. Three links give link, separator, link, separator, link: five
                    // children. Each separator's height is the wp_separator_height dimension
                    // rounded to whole pixels.
                    if (!isFirstFeature) {
                        View separatorView = View.inflate(originator.getContext(), R.layout.wp_thin_separator, null);
                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(originator.getContext().getResources().getDimension(R.dimen.wp_separator_height)));
                        originator.addView(separatorView, params);
                    }

                    CustomFeatureDetailView featureDetailView = new CustomFeatureDetailView(CustomFeatureSectionView.this.getContext());
                    featureDetailView.setViewModel(featureLinkViewModel);
                    originator.addView(featureDetailView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

                    isFirstFeature = false;
                }
            }
        });
    }
}
