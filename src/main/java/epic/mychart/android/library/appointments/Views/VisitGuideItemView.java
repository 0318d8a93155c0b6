/*
 * List row for a visit guide: it inflates a cell, shows the model's label text and reports taps to
 * the model. The click listener is set once at construction and reads the viewModel field at tap
 * time, so later setViewModel calls change where a tap goes without registering again. Taps before
 * any model is set are ignored.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.ListItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.VisitGuideViewModel;

public class VisitGuideItemView extends FrameLayout implements ViewModelBindable {
    private VisitGuideViewModel viewModel;

    private TextView mainLabel;

    @Keep
    public VisitGuideItemView(Context context) {
        super(context);
        initView();
    }

    public VisitGuideItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VisitGuideItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Inflated without a parent and added with default frame params; the cast needs the
        // layout's root to be a LinearLayout.
        LinearLayout container = (LinearLayout) inflate(getContext(), R.layout.wp_apt_pvg_list_cell, null);
        addView(container);
        mainLabel = container.findViewById(R.id.wp_visit_guide_view_main_label);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewModel == null) {
                    return;
                }
                viewModel.notifyClicked();
            }
        });

        // The icon tint and warning background are applied only when a theme is available;
        // otherwise the layout's own look stays.
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            ImageView iconView = container.findViewById(R.id.wp_pvg_cell_icon);
            UiUtil.tintDrawableWithTheme(getContext(), iconView.getDrawable());

            container.setBackgroundColor(theme.getBrandedColor(
                    getContext(), IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        }
    }

    @Override
    public void setViewModel(ListItemViewModel viewModel) {
        // Other model types are ignored and keep the previous model and text.
        if (!(viewModel instanceof VisitGuideViewModel)) {
            return;
        }
        this.viewModel = (VisitGuideViewModel)viewModel;
        // The text is read once here, so it does not follow later changes in the model.
        mainLabel.setText(this.viewModel.getLabelText(getContext()));
    }
}
