/*
 * Wraps one CoreButton from an inflated layout and moves the click listener according to the view
 * model's button style. When the style is available, the inner button is enabled and holds the
 * listener. When unavailable, the button is disabled and the listener moves to this container, so
 * taps still reach it.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.StartVideoButtonViewModel;
import epic.mychart.android.library.customobjects.LocalizedText;

@SuppressWarnings({"unused", "WeakerAccess", "FieldCanBeLocal"})
public class StartVideoButton extends RelativeLayout {
    private CoreButton button;
    // Holds the first listener passed to setOnClickListener; the style listener moves this one
    // between the button and the container.
    private OnClickListener clickListener;

    @Keep
    public StartVideoButton(Context context) {
        super(context);
        initViews();
    }

    public StartVideoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public StartVideoButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.wp_start_video_button, this);

        button = findViewById(R.id.wp_start_video);
    }

    // A listener is stored only while the field is null, but every call sets it on the inner
    // button, so a later listener stays on the button only until the next style change puts the
    // stored one back. The null check covers calls made before initViews finds the button.
    @Override
    public void setOnClickListener(OnClickListener l) {
        if (clickListener == null) {
            clickListener = l;
        }

        if (button != null) {
            button.setOnClickListener(l);
        }
    }

    // Reaches the container's own listener, since the override above sends listeners to the inner
    // button.
    private void setContainerOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    public void setViewModel(StartVideoButtonViewModel viewModel) {
        PEBindingManager.release(this);
        viewModel.getTitle().subscribeAndNotify(this, new IPEChangeEventListener<StartVideoButton, LocalizedText>() {
            @Override
            public void onChange(StartVideoButton arg, LocalizedText oldValue, LocalizedText newValue) {
                // A null title or a missing context clears the button text.
                String text = newValue == null || arg.getContext() == null ? null : newValue.getString(arg.getContext());
                button.setText(text);
            }
        });

        viewModel.getButtonStyle().subscribeAndNotify(this, new IPEChangeEventListener<StartVideoButton, StartVideoButtonViewModel.ButtonStyle>() {
            @Override
            public void onChange(StartVideoButton arg, StartVideoButtonViewModel.ButtonStyle oldValue, StartVideoButtonViewModel.ButtonStyle newValue) {
                // A null style leaves the current enabled state and listeners as they are.
                if (newValue == null)  { return; }

                switch (newValue) {
                    case AVAILABLE:
                        button.setDisabled(false);
                        button.setOnClickListener(clickListener);
                        setContainerOnClickListener(null);
                        break;
                    case UNAVAILABLE:
                        button.setDisabled(true);
                        button.setOnClickListener(null);
                        setContainerOnClickListener(clickListener);
                        break;
                }

            }
        });
    }

}
