/*
 * Builds a centered, tinted "load more" row in code and, when the row is tapped, asks the bound
 * ItemSelectionViewModel to select itself. No layout file is inflated: initViews creates the
 * single label and the click handler, and setViewModel only stores the model that the handler
 * later uses.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.ItemSelectionViewModel;
import epic.mychart.android.library.appointments.ViewModels.ListItemViewModel;

/**
 * A list item used to represent to the user that they can load more items into the list.
 */
public class LoadMoreItemView extends FrameLayout implements ViewModelBindable {

    /**
     * Stays null until a matching view model is bound, and taps are ignored until then.
     */
    private ItemSelectionViewModel viewModel;

    @Keep
    public LoadMoreItemView(Context context) {
        super(context);
        initViews();
    }

    public LoadMoreItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LoadMoreItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        TextView loadMoreLabel = new TextView(getContext());

        loadMoreLabel.setText(getContext().getString(R.string.wp_generic_load_more_message));
        loadMoreLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        loadMoreLabel.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        // The dimension is read in pixels as a float and rounded to whole pixels, so 15.6 becomes
        // 16; the result is applied to all four sides.
        int padding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_padding));
        loadMoreLabel.setPadding(padding, padding, padding, padding);

        // The FrameLayout keeps the params passed here for the label.
        addView(loadMoreLabel, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The listener is attached to the whole row, not only to the label.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewModel == null) {
                    return;
                }
                viewModel.select();
            }
        });

        IPETheme currentTheme = ContextProvider.getCurrentTheme();
        // With no theme, the label keeps its default text color.
        if (currentTheme != null) {
            loadMoreLabel.setTextColor(currentTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
    }

    @Override
    public void setViewModel(ListItemViewModel viewModel) {
        // Other view model types are ignored, which leaves any earlier model bound.
        if (viewModel instanceof ItemSelectionViewModel) {
            this.viewModel = (ItemSelectionViewModel)viewModel;
        }
    }
}
