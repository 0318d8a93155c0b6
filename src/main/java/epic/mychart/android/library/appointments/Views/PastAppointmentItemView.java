/*
 * Renders one past appointment row: a date badge, text labels, an icon row and optional notes and
 * after-visit-summary buttons. initViews inflates the layout and looks up every child once.
 * setViewModel fills the labels, rebuilds the icons and subscribes to the view model's loading
 * flag, which switches the row between bold and normal styling. It then decides which buttons and
 * click handlers are active. The bound AppointmentCellViewModel is kept in a field so every click
 * handler forwards to the current model.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentCellViewModel;
import epic.mychart.android.library.appointments.ViewModels.ListItemViewModel;
import epic.mychart.android.library.shared.ViewModels.DateViewModel;
import epic.mychart.android.library.shared.Views.DateView;
import epic.mychart.android.library.shared.Views.HorizontalIconTextButton;
import epic.mychart.android.library.utilities.SessionUtil;

public class PastAppointmentItemView extends FrameLayout implements ViewModelBindable {
    private DateView dateView;
    private TextView visitNameLabel;
    private TextView visitStatusLabel;
    private TextView providerExternalLabel;
    private TextView departmentLabel;
    private LinearLayout iconLayout;
    /**
     * This is the row area that receives the visit-panel tap and carries the row's spoken summary.
     */
    private LinearLayout clickableView;
    private TextView dischargeDateLabel;
    /**
     * This marker is shown for the bold state; while it is visible, its content description is
     * placed in front of the row's spoken summary.
     */
    private View unreadAccessibilityView;
    private HorizontalIconTextButton notesButton;
    private HorizontalIconTextButton avsButton;
    private View buttonSpacerMiddle;
    /**
     * The current binding, read by every click handler; each handler returns early while it is
     * null.
     */
    private AppointmentCellViewModel viewModel;
    @Keep
    public PastAppointmentItemView(Context context) {
        super(context);
        initViews();
    }

    public PastAppointmentItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PastAppointmentItemView(Context context, AttributeSet attrs,
                                   int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
    /**
     * Adds one square icon whose side length comes from the given dimension resource. Its weight
     * of 0 lets it keep that size in the horizontal row. The icon is clickable and forwards taps
     * to onCheckIn on the bound model.
     */
    private void addIcon(int iconSrc, int iconDimension) {
        ImageView icon = new ImageView(getContext());

        int height = Math.round(getContext().getResources().getDimension(iconDimension));
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(height, height, 0);

        int padding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_celliconpadding));

        icon.setLayoutParams(imageLayoutParams);
        icon.setImageResource(iconSrc);
        icon.setPadding(padding, padding, padding, padding);
        icon.setClickable(true);
        icon.setContentDescription(getResources().getString(R.string.wp_community_outside_organization_label));

        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(viewModel == null){
                    return;
                }
                viewModel.onCheckIn();
            }
        });

        iconLayout.addView(icon);
    }

    private void initViews() {
        // Passing this as the root attaches the layout directly into this view, so no separate
        // addView call is needed.
        View mainView = FrameLayout.inflate(getContext(), R.layout.wp_apt_item_simple_past, this);
        unreadAccessibilityView = mainView.findViewById(R.id.wp_unread_accessibility_view);
        dateView = mainView.findViewById(R.id.wp_past_appointment_date_view);
        visitNameLabel = mainView.findViewById(R.id.wp_appointment_visit_name_label);
        visitStatusLabel = mainView.findViewById(R.id.wp_appointment_visit_status_label);
        providerExternalLabel = mainView.findViewById(R.id.wp_provider_external_label);
        departmentLabel = mainView.findViewById(R.id.wp_department_label);
        iconLayout = mainView.findViewById(R.id.wp_appointment_icon_linear_layout);
        clickableView = mainView.findViewById(R.id.wp_past_appointment_clickable_view);
        dischargeDateLabel = mainView.findViewById(R.id.wp_appointment_discharge_date_label);
        notesButton = mainView.findViewById(R.id.wp_past_appointment_notes_icon_text_button);
        avsButton = mainView.findViewById(R.id.wp_past_appointment_avs_icon_text_button);
        buttonSpacerMiddle = mainView.findViewById(R.id.wp_button_spacer_middle);

        // With no theme, the row keeps the background from its layout.
        IPETheme currentTheme = ContextProvider.getCurrentTheme();
        if (currentTheme != null) {
            setBackgroundColor(currentTheme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }

    /**
     * The row is cleared first, so a rebound view does not keep icons from an earlier appointment;
     * only a virtual visit adds an icon.
     */
    private void updateIcons(AppointmentCellViewModel viewModel) {
        iconLayout.removeAllViews();
        if (viewModel.isVirtualVisit()) {
            addIcon(R.drawable.wp_external_data, R.dimen.wp_external_image_medium_size);
        }
    }

    @Override
    public void setViewModel(ListItemViewModel viewModel) {
        if (!(viewModel instanceof AppointmentCellViewModel)) {
            return;
        }

        final AppointmentCellViewModel appointmentCellViewModel = (AppointmentCellViewModel)viewModel;
        this.viewModel = appointmentCellViewModel;

        // Subscriptions owned by this view are released before the new one below is made, so a
        // reused row reacts only to its current view model.
        PEBindingManager.release(this);

        final Context context = this.getContext();

        DateViewModel discharged = appointmentCellViewModel.getDischargedDate();

        // INVISIBLE is used rather than GONE so the badge keeps its space and the text stays
        // aligned when there is no discharge date.
        if (discharged == null) {
            dateView.setVisibility(View.INVISIBLE);
        } else {
            dateView.setVisibility(View.VISIBLE);
            dateView.setViewModel(discharged);
        }
        // Each label is filled from the view model's localized text through SessionUtil.setText.
        SessionUtil.setText(visitNameLabel, appointmentCellViewModel.getDateText(context));
        SessionUtil.setText(visitStatusLabel, appointmentCellViewModel.getDescription(context));
        SessionUtil.setText(dischargeDateLabel, appointmentCellViewModel.getDischargedText(context));

        String provName = appointmentCellViewModel.getProviderName(context);

        SessionUtil.setText(providerExternalLabel, provName);

        String department = appointmentCellViewModel.getDepartmentText(context);
        SessionUtil.setText(departmentLabel, department);

        updateIcons(appointmentCellViewModel);

        // A null value is treated as false. True shows the marker, bolds all five text labels and
        // sets the three detail labels to the theme's primary text color; false returns them to
        // normal weight and the secondary color. Both colors are resolved from theme attributes on
        // every change.
        appointmentCellViewModel.getLoading().subscribeAndNotify(this, new IPEChangeEventListener<PastAppointmentItemView, Boolean>() {
            @Override
            public void onChange(PastAppointmentItemView sender, Boolean oldValue, Boolean newValue) {
                int blackColor = UiUtil.resolveColor(context, android.R.attr.textColorPrimary);
                int grayColor = UiUtil.resolveColor(context, android.R.attr.textColorSecondary);
                boolean isNote = newValue != null ? newValue : false;
                sender.notesButton.setUnread(isNote);
                sender.avsButton.setUnread(isNote);
                if (isNote) {
                    PastAppointmentItemView.this.unreadAccessibilityView.setVisibility(View.VISIBLE);
                    sender.visitNameLabel.setTypeface(null, Typeface.BOLD);
                    sender.visitStatusLabel.setTypeface(null, Typeface.BOLD);
                    sender.dischargeDateLabel.setTextColor(blackColor);
                    sender.dischargeDateLabel.setTypeface(null, Typeface.BOLD);
                    sender.providerExternalLabel.setTextColor(blackColor);
                    sender.providerExternalLabel.setTypeface(null, Typeface.BOLD);
                    sender.departmentLabel.setTextColor(blackColor);
                    sender.departmentLabel.setTypeface(null, Typeface.BOLD);
                } else {
                    PastAppointmentItemView.this.unreadAccessibilityView.setVisibility(View.INVISIBLE);
                    sender.visitNameLabel.setTypeface(null, Typeface.NORMAL);
                    sender.visitStatusLabel.setTypeface(null, Typeface.NORMAL);
                    sender.dischargeDateLabel.setTextColor(grayColor);
                    sender.dischargeDateLabel.setTypeface(null, Typeface.NORMAL);
                    sender.providerExternalLabel.setTextColor(grayColor);
                    sender.providerExternalLabel.setTypeface(null, Typeface.NORMAL);
                    sender.departmentLabel.setTextColor(grayColor);
                    sender.departmentLabel.setTypeface(null, Typeface.NORMAL);
                }
            }
        });

        // Only visit-panel rows get row click handling and buttons. The else branch removes them,
        // so a reused row does not keep an earlier appointment's listener or buttons.
        if (appointmentCellViewModel.isVisitPanel()) {
            clickableView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PastAppointmentItemView.this.viewModel == null) {
                        return;
                    }

                    PastAppointmentItemView.this.viewModel.onCancel();
                }
            });

            // This reads the marker visibility set by the loading listener above, so it must stay
            // after that subscription. When the marker is showing, its description comes first,
            // followed by the summary on a new line.
            String concatenatedAccessibilityText = appointmentCellViewModel.getSummaryText().getString(context);
            if(unreadAccessibilityView.getVisibility() == View.VISIBLE){
                concatenatedAccessibilityText = unreadAccessibilityView.getContentDescription() + "\n" + concatenatedAccessibilityText;
            }
            clickableView.setContentDescription(concatenatedAccessibilityText);
            // The middle spacer is shown here and hidden again below when notes are off, so it
            // ends up visible only when both buttons are. For example, with the AVS button on and
            // notes off, the AVS button appears alone with no spacer.
            if (appointmentCellViewModel.isAvsVisible()) {
                avsButton.setVisibility(View.VISIBLE);
                buttonSpacerMiddle.setVisibility(View.VISIBLE);
                avsButton.setViewModel(appointmentCellViewModel.getAvsButton());
                // AVS taps forward to the same view model method as taps on the row itself.
                avsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PastAppointmentItemView.this.viewModel == null) {
                            return;
                        }

                        PastAppointmentItemView.this.viewModel.onCancel();
                    }
                });
            } else {
                avsButton.setVisibility(View.GONE);
                buttonSpacerMiddle.setVisibility(View.GONE);
            }
            if (appointmentCellViewModel.isNoteVisible()) {
                notesButton.setVisibility(View.VISIBLE);
                notesButton.setViewModel(appointmentCellViewModel.getNoteButton());
                // Notes taps forward to onVisitNote on the current model.
                notesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PastAppointmentItemView.this.viewModel == null) {
                            return;
                        }

                        PastAppointmentItemView.this.viewModel.onVisitNote();
                    }
                });
            } else {
                notesButton.setVisibility(View.GONE);
                buttonSpacerMiddle.setVisibility(View.GONE);
            }
        } else {
            // Setting null removes any listener left from an earlier binding.
            clickableView.setOnClickListener(null);
            notesButton.setVisibility(View.GONE);
            avsButton.setVisibility(View.GONE);
            buttonSpacerMiddle.setVisibility(View.GONE);
        }
    }
}
