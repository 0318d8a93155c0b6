/*
 * Renders one upcoming-appointment row in a list from an AppointmentViewModel. The constructors
 * inflate the layout into this frame, look up each child view and add an arrival view to the
 * arrival group, so every field is set before setViewModel runs. setViewModel fills the date,
 * provider photo and three groups of labels, restyles each group, rebuilds the icon column, shows
 * or hides the bottom buttons and sets the row's own tap handling. Only the arrival banner is
 * bound to live changes. Everything else is read once per setViewModel call, so a changed model
 * needs another call to refresh.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.ArrivalBannerViewModel;
import epic.mychart.android.library.appointments.ViewModels.AppointmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.ListItemViewModel;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.images.ImageSource2;
import epic.mychart.android.library.shared.ViewModels.DateViewModel;
import epic.mychart.android.library.shared.Views.DateView;
import epic.mychart.android.library.shared.Views.HorizontalIconTextButton;
import epic.mychart.android.library.utilities.SessionUtil;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.Date;

public class UpcomingAppointmentItemView extends FrameLayout implements ViewModelBindable {

    /**
     * Model from the last accepted setViewModel call, null until then; every click listener checks
     * it first and reads it at tap time, so a tap reaches whichever model is current.
     */
    private AppointmentViewModel viewModel;
    
    /**
     * Holds the arrivalView added in initViews; its visibility follows the arrival banner binding.
     */
    private LinearLayout arrivalGroup;
    private DateView dateView;
    private ProviderImageView providerImage;
    private TextView visitTitle;
    private TextView startDateLabel;
    private TextView arrivalTimeLabel;
    private TextView startTimeLabel;
    private TextView upcomingProceduresLabel;
    private TextView durationLabel;
    private TextView providerLabel;
    private TextView departmentLabel;
    private TextView locationLabel;
    private TextView arrivalLocationLabel;
    private LinearLayout iconLayout;
    private LinearLayout bottomButtonsContainer;
    private LinearLayout middleLabelGroup;
    private HorizontalIconTextButton cancelButton;
    private HorizontalIconTextButton echeckinButton;
    /**
     * Filled from getSecondaryText and styled as the last label of the bottom group.
     */
    private TextView departmentAddressLabel;

    private View cancelButtonSeparator;
    private View echeckinButtonSeparator;

    private ImageView evisitIcon;
    /**
     * Built in code rather than inflated; receives each non-null ArrivalBannerViewModel from the
     * binding.
     */
    private UpcomingAppointmentArrivalView arrivalView;

    @Keep
    public UpcomingAppointmentItemView(Context context) {
        super(context);
        initViews();
    }

    public UpcomingAppointmentItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public UpcomingAppointmentItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Adds an icon with clickable navigation into the icon layout.
     */
    private void addOutsideOrganizationIcon(int resId, int sizeDimenId) {
        ImageView icon = new ImageView(getContext());
        // The dimension is read in pixels and rounded, giving a square icon; the weight of 0 keeps
        // it from stretching in the column.
        final int size = Math.round(getContext().getResources().getDimension(sizeDimenId));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size, 0);
        int margin = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_margin_half));
        // Only an icon that follows another gets a top margin, so the first icon sits flush; this
        // relies on updateIcons clearing the layout before adding.
        if (iconLayout.getChildCount() != 0) {
            params.topMargin = margin;
        }
        icon.setLayoutParams(params);
        icon.setImageResource(resId);
        
        final int padding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_celliconpadding));
        icon.setPadding(padding, padding, padding, padding);
        icon.setClickable(true);
        // The content description gives screen readers a label for an image that has no text.
        icon.setContentDescription(getResources().getString(R.string.wp_community_outside_organization_label));
        // A tap forwards to onCheckInClicked on the current model; a tap before any model is set
        // does nothing.
        icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewModel == null) {
                    return;
                }
                viewModel.onCheckInClicked();
            }
        });
        
        iconLayout.addView(icon);
    }

    /**
     * Adds an icon into the icon layout.
     */
    private void addIcon(int resId, boolean shouldTint) {
        ImageView icon = new ImageView(getContext());
        // Unlike the outside-organization icon, this one wraps its drawable's own size and never
        // gets a top margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
        final int padding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_celliconpadding));
        icon.setLayoutParams(params);
        icon.setImageResource(resId);
        icon.setPadding(padding, padding, padding, padding);
        // Tinting uses the theme so plain icons match the branding; callers pass false for icons
        // whose drawable carries its own colours.
        if (shouldTint) {
            UiUtil.tintDrawableWithTheme(getContext(), icon.getDrawable());
        }
        // An animated drawable is started here unless it is already running, so animated icons
        // play once shown.
        if (icon.getDrawable() instanceof Animatable) {
            Animatable animatedDrawable = (Animatable) icon.getDrawable();
            if (!animatedDrawable.isRunning()) {
                animatedDrawable.start();
            }
        }

        iconLayout.addView(icon);
    }

    /**
     * Checks if any of the given TextViews are visible
     * @param textViews TextViews to check
     * @return true if any of them are visible, false otherwise
     */
    private boolean anyVisible(TextView[] textViews) {
        // A null array counts as none visible, null entries are skipped, and only VISIBLE counts,
        // not INVISIBLE. Example: {GONE label, VISIBLE label} returns true at the second entry.
        if (textViews == null) {
            return false;
        }
        boolean anyVisible = false;
        for (TextView textView : textViews) {
            if (textView != null && textView.getVisibility() == VISIBLE) {
                anyVisible = true;
                break;
            }
        }
        return anyVisible;
    }

    private void initViews() {
        // Inflating with this view as the root attaches the layout to it, so each findViewById
        // below searches this view's own tree.
        View baseView = inflate(getContext(), R.layout.wp_appointment_list_upcoming_item_view, this);
        arrivalGroup = baseView.findViewById(R.id.wp_user_initiated_arrival_group);
        dateView = baseView.findViewById(R.id.wp_upcoming_appointment_item_date_view);
        providerImage = baseView.findViewById(R.id.wp_provider_image);
        visitTitle = baseView.findViewById(R.id.wp_appointment_visit_title);
        startDateLabel = baseView.findViewById(R.id.wp_appointment_start_date_label);
        startTimeLabel = baseView.findViewById(R.id.wp_appointment_start_time_label);
        middleLabelGroup = baseView.findViewById(R.id.wp_middle_label_group);
        arrivalTimeLabel = baseView.findViewById(R.id.wp_appointment_arrival_time_label);
        durationLabel = baseView.findViewById(R.id.wp_appointment_duration_label);
        upcomingProceduresLabel = baseView.findViewById(R.id.wp_appointment_number_upcoming_procedures);
        providerLabel = baseView.findViewById(R.id.wp_provider_label);
        departmentLabel = baseView.findViewById(R.id.wp_department_label);
        locationLabel = baseView.findViewById(R.id.wp_location_label);
        arrivalLocationLabel = baseView.findViewById(R.id.wp_appointment_arrival_location_label);
        iconLayout = baseView.findViewById(R.id.wp_appointment_icon_linear_layout);
        bottomButtonsContainer = baseView.findViewById(R.id.wp_bottom_buttons_container);
        cancelButton = baseView.findViewById(R.id.wp_appointment_cancel_icon_text_button);
        echeckinButton = baseView.findViewById(R.id.wp_appointment_echeckin_icon_text_button);
        departmentAddressLabel = baseView.findViewById(R.id.wp_appointment_department_address_label);

        cancelButtonSeparator = baseView.findViewById(R.id.wp_cancel_button_top_separator);
        echeckinButtonSeparator = baseView.findViewById(R.id.wp_echeckin_button_top_separator);

        evisitIcon = baseView.findViewById(R.id.wp_upcoming_appointment_item_evisit_icon);
        
        // The arrival view fills the group's width and wraps its height, giving the banner binding
        // a target before any model arrives.
        arrivalView = new UpcomingAppointmentArrivalView(getContext());
        arrivalView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        arrivalGroup.addView(arrivalView);
    }

    /**
     * Shows the container only when check-in or cancel applies, and each button with its separator
     * only for its own flag. Example: check-in enabled and not cancellable shows the container and
     * the e-check-in button, with the cancel button and its separator GONE.
     */
    private void updateButtons(AppointmentViewModel viewModel) {
        final boolean isCheckIn = viewModel.isCheckInEnabled();
        boolean isCancel = viewModel.isCancellable();
        if (!isCheckIn && !isCancel) {
            // No buttons to show at the bottom, hide the container
            bottomButtonsContainer.setVisibility(GONE);
        } else {
            bottomButtonsContainer.setVisibility(VISIBLE);
            // Set e-check in button info
            if (isCheckIn) {
                echeckinButton.setVisibility(VISIBLE);
                echeckinButtonSeparator.setVisibility(VISIBLE);
                // The button takes its look from getCheckInButton; a new listener replaces the old
                // one on each bind and forwards a tap to onDetailsClicked.
                echeckinButton.setViewModel(viewModel.getCheckInButton());
                echeckinButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (UpcomingAppointmentItemView.this.viewModel == null) {
                            return;
                        }
                        UpcomingAppointmentItemView.this.viewModel.onDetailsClicked();
                    }
                });
            } else {
                echeckinButtonSeparator.setVisibility(GONE);
                echeckinButton.setVisibility(GONE);
            }

            // Set cancel button info
            if (isCancel) {
                cancelButton.setVisibility(VISIBLE);
                cancelButtonSeparator.setVisibility(VISIBLE);
                // The button takes its look from getPrimaryButton, and a tap calls
                // cancelAppointment on the model current at that time.
                cancelButton.setViewModel(viewModel.getPrimaryButton());
                cancelButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (UpcomingAppointmentItemView.this.viewModel == null) {
                            return;
                        }
                        UpcomingAppointmentItemView.this.viewModel.cancelAppointment();
                    }
                });
            } else {
                cancelButton.setVisibility(GONE);
                cancelButtonSeparator.setVisibility(GONE);
            }
        }
    }

    private void updateIcons(AppointmentViewModel viewModel) {
        // Cleared first because this runs on every bind; otherwise a reused row would stack icons
        // from earlier models.
        iconLayout.removeAllViews();

        boolean showIconLayout = false;
        // At most one video icon appears: the future-video icon wins when both conditions hold.
        if (viewModel.isVideoVisitFuture()) {
            addIcon(R.drawable.wp_video_visit_list, false);
            showIconLayout = true;
        } else if (viewModel.canJoinVideo()) {
            addIcon(R.drawable.wp_video_visit_list_disabled, false);
            showIconLayout = true;
        }

        if (viewModel.hasLocation()) {
            addIcon(R.drawable.wp_icon_2d_barcode, false);
            showIconLayout = true;
        }

        if (viewModel.isDetailsVisible()) {
            addOutsideOrganizationIcon(R.drawable.wp_external_data, R.dimen.wp_external_image_medium_size);
            showIconLayout = true;
        }

        if (viewModel.canShowDirections(getContext())) {
            addIcon(R.drawable.wp_icon_geo_monitored_active_animated, true);
            showIconLayout = true;
        }

        // The column is hidden when no icon was added, so an empty layout takes no space.
        iconLayout.setVisibility(showIconLayout ? VISIBLE : GONE);
        // The separate e-visit icon is driven by isQuestionnaireShown, apart from the icon column.
        evisitIcon.setVisibility(viewModel.isQuestionnaireShown() ? VISIBLE : GONE);
    }

    /**
     * Gives every label the secondary style, then the first visible one the title style. Example:
     * visitTitle GONE and startDateLabel VISIBLE gives startDateLabel Title3. With none visible
     * all keep the secondary style. Visibility is read as it stands, so the labels are filled
     * before this runs.
     */
    private void setLabelGroupStyling(TextView[] labelGroup) {
        int titleStyleId = R.style.WP_Text_Title3;
        int secondaryStyleId = R.style.WP_Text_Callout_Secondary;
        for (TextView t : labelGroup) {
            t.setTextAppearance(getContext(), secondaryStyleId);
        }
        for (TextView t : labelGroup) {
            if (t.getVisibility() == VISIBLE) {
                t.setTextAppearance(getContext(), titleStyleId);
                break;
            }
        }
    }

    @Override
    public void setViewModel(ListItemViewModel listItemViewModel) {
        // Any other model type is ignored, leaving the previous model, bindings and content in
        // place.
        if (!(listItemViewModel instanceof AppointmentViewModel)) return;
        this.viewModel = (AppointmentViewModel)listItemViewModel;
        final Context ctx = getContext();

        // Arrival banner changes are pushed through this binding, so arrivalGroup shows only while
        // a banner model exists. The earlier model's binding is released first.
        PEBindingManager.release(this);
        this.viewModel.changes.subscribeAndNotify(this, new IPEChangeEventListener<UpcomingAppointmentItemView, ArrivalBannerViewModel>() {
            @Override
            public void onChange(UpcomingAppointmentItemView sender, ArrivalBannerViewModel oldValue, ArrivalBannerViewModel newValue) {
                // A null banner hides the whole group; a non-null one is handed to arrivalView on
                // each change.
                if (newValue != null) {
                    arrivalGroup.setVisibility(VISIBLE);
                    arrivalView.setViewModel(newValue);
                } else {
                    arrivalGroup.setVisibility(GONE);
                }
            }
        });
        
        DateViewModel dateViewModel = viewModel.getDateInfo();
        if (dateViewModel == null) {
            // A placeholder model for the current moment is set so the hidden view still has
            // content and keeps its size.
            dateView.setViewModel(new DateViewModel(new Date(), null));

            // Hide the date view if null, but still render it
            dateView.setVisibility(INVISIBLE);
        } else {
            dateView.setVisibility(VISIBLE);
            dateView.setViewModel(dateViewModel);
        }

        // The name is read once and used for the photo, the middle group's visibility test and the
        // provider label.
        String providerName = viewModel.getProviderName(ctx);
        ImageSource2 providerPhoto = viewModel.getProviderImage();
        // Without a photo the image is GONE, so it frees its space.
        if (providerPhoto != null) {
            providerImage.loadImage(providerPhoto, providerName);
            providerImage.setVisibility(VISIBLE);
        } else {
            providerImage.setVisibility(GONE);
        }

        SessionUtil.setText(visitTitle, viewModel.getLinkText(ctx));
        SessionUtil.setText(startDateLabel, viewModel.getDateText(ctx));
        setLabelGroupStyling(new TextView[]{visitTitle, startDateLabel});

        SessionUtil.setText(arrivalTimeLabel, viewModel.getInstructionsText(ctx));
        SessionUtil.setText(startTimeLabel, viewModel.getVisitTypeText(ctx));
        SessionUtil.setText(upcomingProceduresLabel, viewModel.getUpcomingProceduresText(ctx));
        SessionUtil.setText(durationLabel, viewModel.getSubtitleText(ctx));
        setLabelGroupStyling(new TextView[]{arrivalTimeLabel, startTimeLabel, upcomingProceduresLabel, durationLabel});

        // The middle group is hidden only when none of its four labels is visible and the provider
        // name is empty. Example: all four labels GONE but a non-empty name still gives VISIBLE.
        TextView[] labelGroup = new TextView[]{arrivalTimeLabel, startTimeLabel, upcomingProceduresLabel, durationLabel};
        setLabelGroupStyling(labelGroup);
        if (!anyVisible(labelGroup) && StringUtil.isEmpty(providerName)) {
            middleLabelGroup.setVisibility(GONE);
        } else {
            middleLabelGroup.setVisibility(VISIBLE);
        }

        SessionUtil.setText(providerLabel, providerName);
        SessionUtil.setText(departmentLabel, viewModel.getLocationText(ctx));
        SessionUtil.setText(locationLabel, viewModel.getDepartmentText(ctx));
        SessionUtil.setText(arrivalLocationLabel, viewModel.getContactText(ctx));
        SessionUtil.setText(departmentAddressLabel, viewModel.getSecondaryText(ctx));
        // The bottom group follows the same rule: its first visible label takes the title style.
        setLabelGroupStyling(new TextView[]{providerLabel, departmentLabel, locationLabel, arrivalLocationLabel, departmentAddressLabel});

        // Icons and buttons are rebuilt from the same model on every bind.
        updateIcons(viewModel);
        updateButtons(viewModel);

        // When isDetailsLinkShown holds, the row is enabled and a tap calls onQuestionnaireClicked
        // on the current model. Otherwise the listener is cleared and the row is disabled, so it
        // stops taking taps.
        if (viewModel.isDetailsLinkShown()) {
            setEnabled(true);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewModel == null) {
                        return;
                    }
                    viewModel.onQuestionnaireClicked();
                }
            });
        } else {
            setOnClickListener(null);
            setEnabled(false);
        }
    }
}
