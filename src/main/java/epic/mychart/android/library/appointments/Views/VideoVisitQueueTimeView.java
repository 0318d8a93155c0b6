/*
 * Displays a queued-time text for a video visit. initView inflates the layout into this frame and
 * finds the label. setViewModel accepts only an AppointmentTimeViewModel and binds its timeText,
 * so each new value is resolved against the view's context and written to the label.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentTimeViewModel;
import epic.mychart.android.library.appointments.ViewModels.ViewModelBinder;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.utilities.SessionUtil;

public class VideoVisitQueueTimeView extends FrameLayout implements DetailViewModelBinder {

    private TextView queuedTimeLabel;

    @Keep
    public VideoVisitQueueTimeView(Context context) {
        super(context);
        initView();
    }

    public VideoVisitQueueTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public VideoVisitQueueTimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Inflating with this view as the root attaches the layout, so the lookup below searches
        // this view's tree.
        inflate(getContext(), R.layout.wp_video_visit_queue_time, this);
        queuedTimeLabel = findViewById(R.id.wp_queued_time_label);
    }

    @Override
    public void setViewModel(ViewModelBinder viewModelBinder) {
        // Other binder types are ignored and leave any earlier binding active.
        if (!(viewModelBinder instanceof AppointmentTimeViewModel)) {
            return;
        }

        AppointmentTimeViewModel viewModel = (AppointmentTimeViewModel) viewModelBinder;

        // The earlier binding is released first, as in the banner view.
        PEBindingManager.release(this);
        viewModel.timeText.subscribeAndNotify(this, new IPEChangeEventListener<VideoVisitQueueTimeView, LocalizedText>() {
            @Override
            public void onChange(VideoVisitQueueTimeView sender, LocalizedText oldValue, LocalizedText newValue) {
                // A null LocalizedText becomes null text rather than being dereferenced.
                SessionUtil.setText(sender.queuedTimeLabel, newValue == null ? null : newValue.getString(sender.getContext()));
            }
        });
    }
}
