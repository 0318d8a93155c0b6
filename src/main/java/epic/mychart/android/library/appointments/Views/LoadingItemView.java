/*
 * Draws a padded frame holding one centered, indeterminate progress bar. Every constructor builds
 * it in code, so a view inflated from XML and one created directly look the same. It accepts a
 * list item view model through the bindable interface but ignores it.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.Keep;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.ListItemViewModel;

/**
 * A list row that shows a spinner while more appointments load.
 */
public class LoadingItemView extends FrameLayout implements ViewModelBindable {
    @Keep
    public LoadingItemView(Context context) {
        super(context);
        initViews();
    }

    public LoadingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LoadingItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Builds the only child. Each constructor calls this once, after the superclass constructor,
     * so calling it again would add a second spinner.
     */
    private void initViews() {
        ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        int padding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_padding));
        setPadding(padding, padding, padding, padding);
        addView(progressBar, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Does nothing: the row shows the same spinner whatever view model it is given.
     */
    @Override
    public void setViewModel(ListItemViewModel viewModel) {
    }
}
