/*
 * Shows one line of video-visit banner text on a background tinted with the current theme's
 * colour. initView inflates the layout, adds it full-width to this frame and keeps its label.
 * setViewModel then binds the label to the model's banners value, so each change rewrites the
 * text.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.ViewModelBinder;
import epic.mychart.android.library.appointments.ViewModels.VideoVisitBannerViewModel;
import epic.mychart.android.library.customobjects.LocalizedText;

public class VideoVisitBannerView extends FrameLayout implements DetailViewModelBinder {

    private TextView label;
    
    @Keep
    public VideoVisitBannerView(Context context) {
        super(context);
        initView();
    }

    public VideoVisitBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VideoVisitBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Inflated without a parent and then added with explicit params, so the child fills the
        // width and wraps its height.
        View v = inflate(getContext(), R.layout.wp_future_appointment_video_indicator_view, null);
        addView(v, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        label = v.findViewById(R.id.wp_video_visit_indicator_label);

        // With no current theme the background stays as the layout defines it.
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            v.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
    }

    @Override
    public void setViewModel(ViewModelBinder viewModelBinder) {
        // Other binder types are ignored, leaving any earlier binding active.
        if (!(viewModelBinder instanceof VideoVisitBannerViewModel)) {
            return;
        }

        VideoVisitBannerViewModel viewModel = (VideoVisitBannerViewModel) viewModelBinder;

        PEBindingManager.release(this);
        viewModel.banners.subscribeAndNotify(this, new IPEChangeEventListener<VideoVisitBannerView, LocalizedText>() {
            @Override
            public void onChange(VideoVisitBannerView sender, LocalizedText oldValue, LocalizedText newValue) {
                // A change that arrives with no context is dropped.
                if (sender.getContext() == null) {
                    return;
                }

                String text = null;
                // A null value clears the label by passing null text.
                if (newValue != null) {
                    text = newValue.getString(sender.getContext());
                }

                sender.label.setText(text);
            }
        });
    }
}
