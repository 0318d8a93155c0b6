/*
 * Shows a single centered message for a list item, using one padded TextView on a white background
 * that fills the width.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.ListItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.ResourceTextViewModel;

/**
 * A view that displays a block of centered text.
 */
public class GenericMessageItemView extends FrameLayout implements ViewModelBindable {
    @Keep
    public GenericMessageItemView(Context context) {
        super(context);
        initViews();
    }

    public GenericMessageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public GenericMessageItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private TextView messageView;

    private void initViews() {
        // The TextView is built in code with no layout file. Its padding is the wp_general_padding
        // dimension rounded to pixels and applied on all four sides.
        messageView = new TextView(getContext());
        messageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        messageView.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        messageView.setBackgroundColor(Color.WHITE);
        messageView.setTextAppearance(getContext(), R.style.WP_Text_Subhead_Secondary);
        int padding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_padding));
        messageView.setPadding(padding, padding, padding, padding);
        addView(messageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setViewModel(ListItemViewModel listItemViewModel) {
        // Only a ResourceTextViewModel sets the text. Any other model, or null, leaves the
        // previous message showing.
        if (!(listItemViewModel instanceof ResourceTextViewModel)) {
            return;
        }

        ResourceTextViewModel vm = (ResourceTextViewModel)listItemViewModel;
        // The message is resolved against this view's context at bind time.
        messageView.setText(vm.getText(getContext()));
    }
}
