/*
 * Shows a header line, a detail line and one accessory slot that holds an action button, a loading
 * indicator or a completion image. After a view model is set, four subscriptions keep the view in
 * step with it. Title and detail text fill the labels, the state picks which accessory is visible,
 * and the button value sets the button's icon and text. currentAccessory records which accessory
 * is showing, so the button subscription can tell whether it still has to show the button and
 * attach its listener. Button clicks go to onButtonClick, a hook that subclasses override.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.images.LocalImageDataSource;
import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.FutureDetailItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.VisitStateListener;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.shared.ViewModels.ButtonViewModel;

import java.util.Objects;

/**
 * Displays a header, detail text, and an optional accessory (action button, loading indicator
 * or completion image).
 */
public class FutureDetailItemView extends FrameLayout implements DetailViewModelSetter {
    @Keep
    public FutureDetailItemView(Context context) {
        super(context);
        initViews();
    }

    public FutureDetailItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FutureDetailItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * These views are looked up once in initViews. currentAccessory is the accessory now shown, or
     * null when the container is hidden with no button.
     */
    private TextView headerLabel;
    private TextView detailLabel;
    private RelativeLayout accessoryContainer;
    private ImageView completeImage;
    private CoreButton actionButton;
    private ProgressBar loadingIndicator;
    private View currentAccessory;

    /**
     * Bound model. showButtonView and the button subscription read it, so it has to be set before
     * any subscription fires.
     */
    private FutureDetailItemViewModel viewModel;

    private void initViews() {
        inflate(getContext(), R.layout.wp_future_appointment_detail_item_view, this);
        headerLabel = findViewById(R.id.wp_header_label);
        detailLabel = findViewById(R.id.wp_detail_label);
        completeImage = findViewById(R.id.wp_action_complete_image_view);
        actionButton = findViewById(R.id.wp_icon_text_button);
        loadingIndicator = findViewById(R.id.wp_loading_indicator);
        accessoryContainer = findViewById(R.id.wp_accessory_view_container);
    }

    /**
     * showCompleteView and showLoadingView both hide the other two accessories and drop the
     * button's click listener, so a single accessory is visible and the hidden button holds no
     * handler.
     */
    private void showCompleteView() {
        accessoryContainer.setVisibility(VISIBLE);
        actionButton.setVisibility(View.GONE);
        actionButton.setOnClickListener(null);
        loadingIndicator.setVisibility(View.GONE);

        completeImage.setVisibility(View.VISIBLE);
        currentAccessory = completeImage;
    }

    private void showLoadingView() {
        accessoryContainer.setVisibility(VISIBLE);
        actionButton.setVisibility(View.GONE);
        actionButton.setOnClickListener(null);
        completeImage.setVisibility(View.GONE);

        loadingIndicator.setVisibility(View.VISIBLE);
        currentAccessory = loadingIndicator;
    }

    private void showButtonView() {
        // The button appears only when the model has a button value. Without one, the whole
        // container is GONE and currentAccessory becomes null, so no space is kept for it.
        boolean hasButtonModel = (viewModel != null && viewModel.getButton().getValue() != null);
        accessoryContainer.setVisibility(hasButtonModel ? VISIBLE : GONE);
        completeImage.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.GONE);
        if (hasButtonModel) {
            actionButton.setVisibility(VISIBLE);
            actionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClick();
                }
            });
            currentAccessory = actionButton;
        }
        else {
            actionButton.setVisibility(GONE);
            actionButton.setOnClickListener(null);
            currentAccessory = null;
        }

    }

    /**
     * Handles when the user clicks on the action button. Does nothing by default, but can be
     * overridden to provide custom functionality.
     */
    protected void onButtonClick() {
    }

    @Override
    public void setViewModel(VisitStateListener viewModel) {
        if (viewModel instanceof FutureDetailItemViewModel) {
            setViewModel((FutureDetailItemViewModel)viewModel);
        }
    }

    /**
     * Precondition: viewModel is non-null, since its getters are called right away. The
     * VisitStateListener overload never passes null here, because instanceof is false for null.
     */
    public void setViewModel(FutureDetailItemViewModel viewModel) {
        // The field is set before subscribing because showButtonView and the button listener read
        // it when they are notified.
        this.viewModel = viewModel;
        // Bindings held for this view are released first, so values from an earlier model stop
        // updating these views.
        PEBindingManager.release(this);
        viewModel.getTitleText().subscribeAndNotify(this, new IPEChangeEventListener<FutureDetailItemView, LocalizedText>() {
            @Override
            public void onChange(@NonNull FutureDetailItemView originator, @Nullable LocalizedText oldValue, @Nullable LocalizedText newValue) {
                originator.headerLabel.setText(newValue == null ? null : newValue.getCharSequence(originator.getContext()));
            }
        });
        viewModel.getDetailText().subscribeAndNotify(this, new IPEChangeEventListener<FutureDetailItemView, LocalizedText>() {
            @Override
            public void onChange(@NonNull FutureDetailItemView originator, @Nullable LocalizedText oldValue, @Nullable LocalizedText newValue) {
                originator.detailLabel.setText(newValue == null ? null : newValue.getCharSequence(originator.getContext()));
            }
        });
        viewModel.getState().subscribeAndNotify(this, new IPEChangeEventListener<FutureDetailItemView, FutureDetailItemViewModel.State>() {
            @Override
            public void onChange(@NonNull FutureDetailItemView originator, @Nullable FutureDetailItemViewModel.State oldValue, @Nullable FutureDetailItemViewModel.State newValue) {
                // A null state is shown as loading. A non-null state not listed below matches no
                // case and leaves the accessories as they were.
                if (newValue == null) {
                    originator.showLoadingView();
                    return;
                }
                switch (newValue) {
                    case DISPLAYING_BUTTON:
                        originator.showButtonView();
                        return;
                    case LOADING:
                        originator.showLoadingView();
                        return;
                    case ACTION_COMPLETE:
                        originator.showCompleteView();
                        return;
                }
            }
        });
        viewModel.getButton().subscribeAndNotify(this, new IPEChangeEventListener<FutureDetailItemView, ButtonViewModel>() {
            @Override
            public void onChange(@NonNull FutureDetailItemView originator, @Nullable ButtonViewModel oldValue, @Nullable ButtonViewModel newValue) {
                if (newValue != null) {
                    // A drawable from the model is set directly. When there is none, the model's
                    // bitmap is wrapped in a BitmapDrawable and loaded through a
                    // LocalImageDataSource.
                    Drawable drawable = newValue.getDrawable(getContext());
                    if (drawable == null) {
                        BitmapDrawable bmDrawable = new BitmapDrawable(getResources(), newValue.getBitmap());
                        originator.actionButton.loadIcon(new LocalImageDataSource(bmDrawable), false, null);
                    } else {
                        originator.actionButton.setIcon(drawable);
                    }
                    // requireNonNull throws if the button has no text, so every button value has
                    // to come with text.
                    originator.actionButton.setText(Objects.requireNonNull(newValue.getText(getContext())));
                }

                // Visibility is adjusted only while the state is DISPLAYING_BUTTON. A button that
                // arrives during loading or after completion updates its content but stays hidden
                // until showButtonView runs on a later state change.
                if (originator.viewModel != null && originator.viewModel.getState().getValue() == FutureDetailItemViewModel.State.DISPLAYING_BUTTON) {
                    if (newValue == null) {
                        originator.accessoryContainer.setVisibility(GONE);
                        originator.actionButton.setVisibility(GONE);
                        originator.currentAccessory = null;
                    } else {
                        originator.accessoryContainer.setVisibility(VISIBLE);
                        // The listener is attached only when the button was not already the shown
                        // accessory, so repeated button values do not attach it again.
                        if (originator.currentAccessory != originator.actionButton) {
                            originator.actionButton.setVisibility(VISIBLE);
                            originator.actionButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onButtonClick();
                                }
                            });
                            originator.currentAccessory = originator.actionButton;
                        }
                    }
                }
            }
        });
    }
}
