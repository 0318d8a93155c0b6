/*
 * Shows a banner whose single label carries a visit mode text and an optional leading icon, both
 * fed by a VisitModeViewModel. Construction inflates the layout, keeps the label and, when a theme
 * is present, paints the banner with the theme's tint color. setViewModel subscribes one listener
 * to the mode text and one to the mode icon, and both write to that same label. The label field is
 * set during construction, so the listeners depend on initViews having run first.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.VisitModeViewModel;
import epic.mychart.android.library.appointments.ViewModels.ViewModelBinder;
import epic.mychart.android.library.customobjects.LocalizedText;

public class TelehealthVisitModeBannerView extends FrameLayout implements DetailViewModelBinder {

    private TextView videoIndicatorLabel;

    @Keep
    public TelehealthVisitModeBannerView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public TelehealthVisitModeBannerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TelehealthVisitModeBannerView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflated with no parent, so the layout's own root parameters are not applied; the
        // explicit match-parent width and wrap-content height passed to addView supply them
        // instead.
        View rootView = inflate(getContext(), R.layout.wp_future_appointment_video_indicator_view, null);
        addView(rootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        videoIndicatorLabel = (TextView) rootView.findViewById(R.id.wp_video_visit_indicator_label);
        // Apply the current theme colors
        IPETheme theme = ContextProvider.getCurrentTheme();
        // With no current theme, the inflated layout keeps whatever background it declares.
        if (theme != null) {
            rootView.setBackgroundColor(
                    theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
    }

    @Override
    public void setViewModel(ViewModelBinder viewModel) {
        // Any other view model type, and null, is ignored before the release call, so the bindings
        // already in place stay in effect.
        if (!(viewModel instanceof VisitModeViewModel)) {
            return;
        }

        final VisitModeViewModel visitMode = (VisitModeViewModel)viewModel;
        // Runs before the subscriptions below, so it cannot remove the listeners this call adds.
        PEBindingManager.release(this);

        // Listeners reach the view through their view parameter rather than the enclosing
        // instance.
        visitMode.modeText.subscribeAndNotify(this, new IPEChangeEventListener<TelehealthVisitModeBannerView, LocalizedText>() {
            @Override
            public void onChange(TelehealthVisitModeBannerView view, LocalizedText oldText, LocalizedText newText) {
                if (view.getContext() == null) {
                    return;
                }

                // A null text clears the label.
                String text = (newText != null) ? newText.getString(view.getContext()) : null;

                view.videoIndicatorLabel.setText(text);
            }
        });

        visitMode.modeIcon.subscribeAndNotify(this, new IPEChangeEventListener<TelehealthVisitModeBannerView, Integer>() {
            @Override
            public void onChange(TelehealthVisitModeBannerView view, Integer oldDrawableId, Integer newDrawableId) {
                if (view.getContext() == null) {
                    return;
                }

                Drawable d = null;

                // An id of 0 means no icon: d stays null and the label's start drawable is
                // removed.
                if (newDrawableId != 0) {
                    // setCompoundDrawablesRelative uses the drawable's existing bounds rather than
                    // its intrinsic size, so the bounds must be set before the call below.
                    d = view.getContext().getResources().getDrawable(newDrawableId);
                    // Set image to 90x90
                    d.setBounds(0, 0, 90, 90);
                    // The tint uses the enclosing view's resources, not the view parameter's, and
                    // paints the icon white.
                    d.setTint(getResources().getColor(R.color.wp_White));
                }

                // Add drawable for icon
                view.videoIndicatorLabel.setCompoundDrawablesRelative(d, null, null, null);
            }
        });
    }
}
