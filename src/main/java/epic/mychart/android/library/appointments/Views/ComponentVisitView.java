/*
 * Displays one visit of a composite appointment: title, times, location text, a
 * provider/department view, a contact icon, a calendar button and, for video visits, a details
 * panel that expands and collapses with a height animation. setViewModel binds each child view to
 * an observable on AppointmentItemViewModel3, and detailsExpanded records the panel state that the
 * toggle button reads. The view also listens to the system accessibility state. While
 * accessibility is on, the details are kept expanded and the toggle hidden, so collapseDetails,
 * expandDetails and the bindings all check that state.
 */
package epic.mychart.android.library.appointments.Views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentItemViewModel3;
import epic.mychart.android.library.appointments.ViewModels.ProviderDepartmentViewModel;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.shared.ViewModels.ButtonViewModel;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.Objects;

/// <summary>
/// This class is a custom view that is based on LinearLayout. It contains a set of data members that allow it to be programmed to display itself a certain way, You can set the view model (appointment item view model) to control attributes such as location, name, type, etc.
/// </summary>
public class ComponentVisitView extends LinearLayout implements AccessibilityManager.AccessibilityStateChangeListener {
    /**
     * These child views are cached by initViews. The details container is the one whose height the
     * animations change, and contentContainer supplies the width used to measure it.
     */
    private LinearLayout contentContainer, detailsContainer, toggleDetailsButtonContainer;
    private ImageView earlyArrivalImageView;
    private TextView visitTitleLabel, primaryTimeLabel, secondaryTimeLabel, durationLabel;
    private ProviderDepartmentView providerDepartmentView;
    private CoreButton calendarButton, toggleDetailsButton;

    /**
     * Holds the last model passed to setViewModel. The click handlers check it for null because
     * they are wired before any model is set.
     */
    private AppointmentItemViewModel3 viewModel;

    /**
     * Starts true, matching an open details panel. It changes only when a collapse or expand
     * finishes, so during an animation the toggle still sees the old state.
     */
    private boolean detailsExpanded = true;

    /**
     * Returns null when the system service is absent or of another type, so every caller checks
     * the result.
     */
    private AccessibilityManager getAccessibilityManager() {
        final Object svc = getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (svc instanceof AccessibilityManager) {
            return (AccessibilityManager) svc;
        }
        return null;
    }

    @Keep
    public ComponentVisitView(@NonNull Context context) {
        super(context);
        initViews();
    }

    public ComponentVisitView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ComponentVisitView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    //Using contentContainer in order to base the widths off of the overall container, thus not negatively affected if there is padding set on it.
    private int getExpandedHeightDetailsContainer() {
        // The width is taken as exact from contentContainer. Before the first layout, getWidth is
        // 0, so the measured height would reflect a zero width.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(contentContainer.getWidth(), View.MeasureSpec.EXACTLY);
        ViewGroup.LayoutParams params = detailsContainer.getLayoutParams();
        // Missing layout params are replaced with a match-parent width and a wrap-content height,
        // so the measurement below has a width rule to follow.
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            detailsContainer.setLayoutParams(params);
        }

        // getChildMeasureSpec subtracts the parent's horizontal padding. For example, a 400 px
        // content container with 16 px padding on each side and a MATCH_PARENT child yields an
        // exact 368 px width.
        widthSpec = getChildMeasureSpec(widthSpec, contentContainer.getPaddingLeft() + contentContainer.getPaddingRight(), params.width);
        // A height spec of 0 is MeasureSpec.UNSPECIFIED with size 0. The container therefore
        // reports its full natural height at that width, which becomes the expand target.
        detailsContainer.measure(widthSpec, 0);
        return detailsContainer.getMeasuredHeight();
    }

    /**
     * Inflates the layout into this view, caches the children, wires the three click handlers and
     * registers for accessibility changes. Each constructor calls it exactly once.
     */
    private void initViews() {
        inflate(getContext(), R.layout.wp_component_visit_view, this);
        contentContainer = findViewById(R.id.wp_content_container_parent);
        visitTitleLabel = findViewById(R.id.wp_visit_title_label);
        primaryTimeLabel = findViewById(R.id.wp_primary_time_label);
        secondaryTimeLabel = findViewById(R.id.wp_secondary_time_label);
        durationLabel = findViewById(R.id.wp_duration_label);
        earlyArrivalImageView = findViewById(R.id.wp_early_arrival_reason_button_image_view);
        detailsContainer = findViewById(R.id.wp_details_container);
        toggleDetailsButtonContainer = findViewById(R.id.wp_toggle_details_button_container);
        toggleDetailsButton = findViewById(R.id.wp_toggle_details_button);
        calendarButton = findViewById(R.id.wp_calendar_button);
        providerDepartmentView = findViewById(R.id.wp_provider_department_view);

        //Set arrow coloring
        UiUtil.tintDrawableWithTheme(getContext(), earlyArrivalImageView.getDrawable());

        //Modifying the ProviderDepartmentView appearance within the context of this view.
        providerDepartmentView.resetElevation();
        providerDepartmentView.resetPadding();

        //Link listeners up:
        earlyArrivalImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before any model is set are ignored; otherwise the model's onContactClick
                // receives this view's context.
                if (viewModel != null) {
                    viewModel.onContactClick(getContext());
                }
            }
        });

        calendarButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The calendar button forwards to the model's onItemClick and does nothing while
                // no model is set.
                if (viewModel != null) {
                    viewModel.onItemClick();
                }
            }
        });
        //Details toggle
        toggleDetailsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice depends on detailsExpanded, which flips only at the end of an
                // animation. A second tap during a collapse therefore starts another collapse from
                // the current height rather than an expand.
                if (detailsExpanded) {
                    collapseDetails(true);
                } else {
                    expandDetails(true);
                }
            }
        });

        // This view registers itself with the accessibility manager; it is removed on detach and
        // registered again on attach.
        AccessibilityManager accessibilityService = getAccessibilityManager();
        if (accessibilityService != null) {
            accessibilityService.addAccessibilityStateChangeListener(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AccessibilityManager accessibilityService = getAccessibilityManager();
        if (accessibilityService != null) {
            // Removing before adding leaves exactly one registration, whether or not the
            // registration from initViews is still in place.
            accessibilityService.removeAccessibilityStateChangeListener(this);
            accessibilityService.addAccessibilityStateChangeListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        AccessibilityManager accessibilityService = getAccessibilityManager();
        if (accessibilityService != null) {
            // Unregistering on detach stops the accessibility manager from calling back into a
            // view that is off screen; the next attach registers it again.
            accessibilityService.removeAccessibilityStateChangeListener(this);
        }
        super.onDetachedFromWindow();
    }

    /**
     * A missing accessibility service counts as disabled.
     */
    private boolean isAccessibilityEnabled() {
        AccessibilityManager accessibilitySvc = getAccessibilityManager();
        if (accessibilitySvc == null) {
            return false;
        }
        return accessibilitySvc.isEnabled();
    }

    /**
     * Called when accessibility turns off and at the end of setViewModel. A missing model or a
     * null isVideoVisit value counts as false and hides the toggle.
     */
    private void updateDetailsToggleVisibility() {
        //"More details" toggle is only shown for video visits.
        if (viewModel == null || viewModel.isVideoVisit.getValue() == null || !viewModel.isVideoVisit.getValue()) {
            toggleDetailsButtonContainer.setVisibility(View.GONE);
        } else {
            toggleDetailsButtonContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the details immediately and hides the toggle. The visibility of the details panel
     * itself is left to the isVideoVisit binding.
     */
    private void collapseForAccessibility() {
        expandDetails(false);
        toggleDetailsButtonContainer.setVisibility(View.GONE);
    }

    @Override
    public void onAccessibilityStateChanged(boolean enabled) {
        // Turning accessibility on opens the details. Turning it off only restores the toggle's
        // visibility and does not collapse the details again.
        if (enabled) {
            collapseForAccessibility();
        } else {
            updateDetailsToggleVisibility();
        }
    }

    /**
     * With accessibility on, a collapse request becomes an immediate expand. An animated collapse
     * runs from the current height to 0 over 250 ms, writing the height into the layout params on
     * each frame.
     */
    public void collapseDetails(boolean animated) {
        //Prevent "accessibility view" from emerging.
        if (isAccessibilityEnabled()) {
            expandDetails(false);
            return;
        }

        if (animated) {
            ValueAnimator animator = ValueAnimator.ofInt(detailsContainer.getHeight(), 0);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int val = (Integer) animation.getAnimatedValue();
                    detailsContainer.getLayoutParams().height = val;
                    detailsContainer.requestLayout();
                    // Only the final frame, where the value is exactly 0, marks the panel
                    // collapsed and switches the label to the more-details text.
                    if (val == 0) {
                        detailsExpanded = false;
                        toggleDetailsButton.setText(getContext().getString(R.string.wp_generic_button_title_more_details));
                    }
                }
            });
            animator.setDuration(250);
            animator.start();
        } else {
            // The height is set to 0 directly without changing visibility, so the container stays
            // VISIBLE or GONE as the isVideoVisit binding left it.
            detailsContainer.getLayoutParams().height = 0;
            detailsContainer.requestLayout();
            detailsExpanded = false;
            toggleDetailsButton.setText(getContext().getString(R.string.wp_generic_button_title_more_details));
        }
    }

    public void expandDetails(boolean animated) {
        //Prevent "accessibility view" from emerging.
        if (isAccessibilityEnabled()) {
            // Under accessibility, expanding still happens but is never animated.
            animated = false;
        }

        if (animated) {
            // The target height is measured once, before the animation, from the current content
            // width. Content that changes during the 250 ms is not reflected in this number.
            final int maxHeight = getExpandedHeightDetailsContainer();
            ValueAnimator animator = ValueAnimator.ofInt(0, maxHeight);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int updatedHeight = (Integer) animation.getAnimatedValue();
                    detailsContainer.getLayoutParams().height = updatedHeight;
                    // Each frame makes the container VISIBLE, because the isVideoVisit binding
                    // hides it while detailsExpanded is false and the animation starts from height
                    // 0.
                    detailsContainer.setVisibility(View.VISIBLE);
                    detailsContainer.requestLayout();
                    // The comparison is against the measured target. The final value of an int
                    // animator equals its end value, so this branch runs once, on the last frame.
                    if (updatedHeight == maxHeight) {
                        detailsExpanded = true;
                        toggleDetailsButton.setText(getContext().getString(R.string.wp_generic_button_title_hide_details));
                        // After the last frame, the fixed height is swapped for WRAP_CONTENT, so
                        // later content changes resize the panel instead of being held at the
                        // measured height.
                        detailsContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                }
            });
            animator.setDuration(250);
            animator.start();
        } else {
            // The immediate path sets the height, flag and label but leaves the container's
            // visibility unchanged.
            detailsContainer.getLayoutParams().height = LayoutParams.MATCH_PARENT;
            detailsContainer.requestLayout();
            detailsExpanded = true;
            toggleDetailsButton.setText(getContext().getString(R.string.wp_generic_button_title_hide_details));
        }
    }

    /// <summary>
    /// Sets this view's view model.
    /// This view model set method triggers an update to the fields addressed in ComponentVisitView.
    /// </summary>
    public void setViewModel(AppointmentItemViewModel3 viewModel) {
        // The model is stored before binding so the click handlers act on it. It is dereferenced
        // below without a check, so a null model throws.
        this.viewModel = viewModel;
        // Releasing first drops the listeners this view registered for an earlier model, so a
        // reused view does not keep updating from both.
        PEBindingManager.release(this);

        viewModel.title.subscribeAndNotify(this, new IPEChangeEventListener<ComponentVisitView, LocalizedText>() {
            @Override
            public void onChange(@NonNull ComponentVisitView sender, @Nullable LocalizedText oldValue, @Nullable LocalizedText newValue) {
                // Each text binding resolves the LocalizedText with the sender's context and
                // passes null through when the value is cleared.
                SessionUtil.setLabelText(sender.visitTitleLabel, newValue == null ? null : newValue.getString(sender.getContext()));
            }
        });

        viewModel.subtitle.subscribeAndNotify(this, new IPEChangeEventListener<ComponentVisitView, LocalizedText>() {
            @Override
            public void onChange(@NonNull ComponentVisitView sender, @Nullable LocalizedText oldValue, @Nullable LocalizedText newValue) {
                SessionUtil.setLabelText(sender.primaryTimeLabel, newValue == null ? null : newValue.getString(sender.getContext()));
            }
        });

        viewModel.compositeTitle.subscribeAndNotify(this, new IPEChangeEventListener<ComponentVisitView, LocalizedText>() {
            @Override
            public void onChange(@NonNull ComponentVisitView sender, @Nullable LocalizedText oldValue, @Nullable LocalizedText newValue) {
                // compositeTitle only feeds the content description of the primary time label.
                // Screen readers announce it, while the label keeps showing the subtitle.
                sender.primaryTimeLabel.setContentDescription(newValue == null ? null : newValue.getString(sender.getContext()));
            }
        });

        viewModel.detailText.subscribeAndNotify(this, new IPEChangeEventListener<ComponentVisitView, LocalizedText>() {
            @Override
            public void onChange(@NonNull ComponentVisitView sender, @Nullable LocalizedText oldValue, @Nullable LocalizedText newValue) {
                SessionUtil.setLabelText(sender.secondaryTimeLabel, newValue == null ? null : newValue.getString(sender.getContext()));
            }
        });

        viewModel.locationText.subscribeAndNotify(this, new IPEChangeEventListener<ComponentVisitView, LocalizedText>() {
            @Override
            public void onChange(@NonNull ComponentVisitView sender, @Nullable LocalizedText oldValue, @Nullable LocalizedText newValue) {
                SessionUtil.setLabelText(sender.durationLabel, newValue == null ? null : newValue.getString(sender.getContext()));
            }
        });

        viewModel.videoVisit.subscribeAndNotify(this, new IPEChangeEventListener<ComponentVisitView, ProviderDepartmentViewModel>() {
            @Override
            public void onChange(@NonNull ComponentVisitView sender, @Nullable ProviderDepartmentViewModel oldValue, @Nullable ProviderDepartmentViewModel newValue) {
                // A null provider model leaves the provider view showing whatever it held before.
                if (newValue != null) {
                    sender.providerDepartmentView.setViewModel(newValue);
                }
            }
        });
        viewModel.hasContact.subscribeAndNotify(this, new IPEChangeEventListener<ComponentVisitView, Boolean>() {
            @Override
            public void onChange(@NonNull ComponentVisitView sender, @Nullable Boolean oldValue, @Nullable Boolean newValue) {
                // Null counts as false, so the contact icon is shown only for an explicit true.
                boolean shouldShow = (newValue != null && newValue);
                sender.earlyArrivalImageView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            }
        });

        //This also sets up the details toggle visibility.
        viewModel.isVideoVisit.subscribeAndNotify(this, new IPEChangeEventListener<ComponentVisitView, Boolean>() {
            @Override
            public void onChange(@NonNull ComponentVisitView sender, @Nullable Boolean oldValue, @Nullable Boolean newValue) {
                // For video visits, the toggle is hidden under accessibility and the details
                // container follows detailsExpanded. For anything else, both are hidden regardless
                // of that flag.
                if (newValue != null && newValue) {
                    //This is a video visit, do not just make the Details Button visible, it must be interacted with.
                    sender.toggleDetailsButtonContainer.setVisibility(isAccessibilityEnabled() ? View.GONE : View.VISIBLE);

                    sender.detailsContainer.setVisibility(sender.detailsExpanded ? View.VISIBLE : View.GONE);
                } else {
                    //If it is not a video visit, hide the details relocation button
                    sender.toggleDetailsButtonContainer.setVisibility(View.GONE);
                    //hide the detailsContainer as well in this scenario
                    sender.detailsContainer.setVisibility(View.GONE);
                }
            }
        });

        viewModel.calendarButton.subscribeAndNotify(this, new IPEChangeEventListener<ComponentVisitView, ButtonViewModel>() {
            @Override
            public void onChange(@NonNull ComponentVisitView sender, @Nullable ButtonViewModel oldValue, @Nullable ButtonViewModel newValue) {
                // A null button model hides the calendar button. A non-null model must supply
                // text, because requireNonNull throws NullPointerException otherwise.
                if (newValue == null) {
                    sender.calendarButton.setVisibility(View.GONE);
                } else {
                    sender.calendarButton.setVisibility(View.VISIBLE);
                    sender.calendarButton.setText(Objects.requireNonNull(newValue.getText(getContext())));
                    sender.calendarButton.setIcon(newValue.getDrawable(getContext()));
                }
            }
        });

        // Runs after the bindings are set up, so its choice of toggle visibility is the last one
        // applied during setViewModel.
        if (isAccessibilityEnabled()) {
            collapseForAccessibility();
        } else {
            updateDetailsToggleVisibility();
        }
    }

}
