/*
 * Shows an arrival status banner with a title, body, icon, colored background and an optional
 * action button, bound to an ArrivalBannerViewModel. Construction inflates the layout and caches
 * the child views. setViewModel stores the model, then subscribes seven listeners, each updating
 * one part of the banner. A null value leaves the current color, icon or button text unchanged and
 * hides the button when it is the visibility value, while title and body pass null on to
 * SessionUtil.setTextAndVisibility. The stored model is what the button's click handler reads, so
 * clicks always reach the most recently bound model.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.ArrivalBannerViewModel;
import epic.mychart.android.library.appointments.ViewModels.ViewModelBinder;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.Objects;

public class UpcomingAppointmentArrivalView extends FrameLayout implements DetailViewModelBinder {

    /**
     * Its background is recolored only when it is a GradientDrawable.
     */
    private LinearLayout rootLayout;
    private TextView titleView;
    private TextView bodyView;
    private CoreButton actionButton;
    private ImageView iconView;

    // Stored as a member var so that we can access it from within listeners.
    private ArrivalBannerViewModel viewModel;

    @Keep
    public UpcomingAppointmentArrivalView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public UpcomingAppointmentArrivalView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public UpcomingAppointmentArrivalView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Inflates into this view, so the lookups below search the inflated children directly.
        inflate(getContext(), R.layout.wp_upcoming_appt_arrival_view, this);
        rootLayout = (LinearLayout) findViewById(R.id.wp_check_in_status_root_linearlayout);
        titleView = (TextView) findViewById(R.id.wp_check_in_status_title);
        bodyView = (TextView) findViewById(R.id.wp_check_in_status_body);
        actionButton = (CoreButton) findViewById(R.id.wp_check_in_status_action_button);
        iconView = (ImageView) findViewById(R.id.wp_check_in_status_icon);
    }

    @Override
    public void setViewModel(ViewModelBinder viewModel) {
        // Other types and null are ignored, leaving the stored model and existing bindings
        // untouched.
        if (!(viewModel instanceof ArrivalBannerViewModel)) {
            return;
        }

        // Assigned before the subscriptions, so the click handler installed by the visibility
        // listener sees this model.
        this.viewModel = (ArrivalBannerViewModel) viewModel;
        PEBindingManager.release(this);

        this.viewModel.title.subscribeAndNotify(this, new IPEChangeEventListener<UpcomingAppointmentArrivalView, LocalizedText>() {
            @Override
            public void onChange(UpcomingAppointmentArrivalView view, LocalizedText oldText, LocalizedText newText) {
                // The text is resolved against the view's context on every change.
                SessionUtil.setTextAndVisibility(view.titleView, newText == null ? null : newText.getString(view.getContext()));
            }
        });

        this.viewModel.body.subscribeAndNotify(this, new IPEChangeEventListener<UpcomingAppointmentArrivalView, LocalizedText>() {
            @Override
            public void onChange(UpcomingAppointmentArrivalView view, LocalizedText oldText, LocalizedText newText) {
                SessionUtil.setTextAndVisibility(view.bodyView, newText == null ? null : newText.getString(view.getContext()));
            }
        });

        // Only the title takes this color; the body keeps its own.
        this.viewModel.textColor.subscribeAndNotify(this, new IPEChangeEventListener<UpcomingAppointmentArrivalView, Integer>() {
            @Override
            public void onChange(UpcomingAppointmentArrivalView view, Integer oldColor, Integer newColor) {
                if (newColor != null)
                    view.titleView.setTextColor(newColor);
            }
        });

        this.viewModel.backgroundColor.subscribeAndNotify(this, new IPEChangeEventListener<UpcomingAppointmentArrivalView, Integer>() {
            @Override
            public void onChange(UpcomingAppointmentArrivalView view, Integer oldColor, Integer newColor) {
                // The color is applied by changing the existing background drawable in place. Any
                // background that is not a GradientDrawable ignores the color.
                Drawable background = view.rootLayout.getBackground();
                if (background instanceof GradientDrawable) {
                    GradientDrawable shapeDrawable = (GradientDrawable) background;
                    if (newColor != null)
                        shapeDrawable.setColor(newColor);
                }
            }
        });

        this.viewModel.iconRes.subscribeAndNotify(this, new IPEChangeEventListener<UpcomingAppointmentArrivalView, Integer>() {
            @Override
            public void onChange(UpcomingAppointmentArrivalView view, Integer oldRes, Integer newRes) {
                // A null resource leaves the previously shown icon.
                if (newRes != null)
                    view.iconView.setImageResource(newRes);
            }
        });

        this.viewModel.visible.subscribeAndNotify(this, new IPEChangeEventListener<UpcomingAppointmentArrivalView, Boolean>() {
            @Override
            public void onChange(UpcomingAppointmentArrivalView view, Boolean oldBool, Boolean newBool) {
                // Null and false both hide the button. Each true value installs a new click
                // listener, replacing the previous one.
                if (newBool != null && newBool) {
                    view.actionButton.setVisibility(View.VISIBLE);
                    view.actionButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Guards against a missing model at click time, since the field is
                            // read only when the click happens.
                            if (view.viewModel == null)
                                return;

                            view.viewModel.performAction();
                        }
                    });
                } else {
                    view.actionButton.setVisibility(View.GONE);
                }
            }
        });

        this.viewModel.buttonLabel.subscribeAndNotify(this, new IPEChangeEventListener<UpcomingAppointmentArrivalView, LocalizedText>() {
            @Override
            public void onChange(UpcomingAppointmentArrivalView view, LocalizedText oldText, LocalizedText newText) {
                // The label is applied even while the button is hidden. requireNonNull throws if a
                // non-null text resolves to a null string.
                if (newText != null)
                    view.actionButton.setText(Objects.requireNonNull(newText.getString(view.getContext())));
            }
        });
    }
}
