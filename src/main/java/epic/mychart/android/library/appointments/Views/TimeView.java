/*
 * Renders an appointment's time block: an optional arrival line with a contact-info icon, the
 * start time, a duration line, and up to two buttons for the primary (cancel) action and adding to
 * a calendar. Unlike the sibling views, it does not subscribe to anything. setViewModel reads the
 * CancelRescheduleViewModel once and sets every child, so changes appear only when it is called
 * again. The view model is kept in a field, and every click listener reads that field at click
 * time, so a click acts on the model set most recently. Whole containers are hidden when all of
 * their parts are absent.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.CancelRescheduleViewModel;
import epic.mychart.android.library.shared.ViewModels.ButtonViewModel;
import epic.mychart.android.library.utilities.SessionUtil;

import java.util.Objects;

public class TimeView extends LinearLayout {
    private TextView arrivalTimeLabel;
    private TextView startTimeLabel;
    private TextView durationLabel;
    private CoreButton cancelButton;
    private CoreButton calendarButton;
    /**
     * Replaced on every setViewModel call and read by the click listeners when they fire.
     */
    private CancelRescheduleViewModel viewModel;

    private ImageView earlyArrivalReasonImageView;
    private LinearLayout iconButtonContainer;

    private LinearLayout arrivalInfoContainer;

    @Keep
    public TimeView(Context context) {
        super(context);
        initViews();
    }

    public TimeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TimeView(Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.wp_apt_future_appointment_time, this);
        arrivalInfoContainer = (LinearLayout)findViewById(R.id.wp_arrival_info_container);
        arrivalTimeLabel = findViewById(R.id.wp_arrival_time_label);
        earlyArrivalReasonImageView = (ImageView) findViewById(R.id.wp_early_arrival_reason_button_image_view);
        startTimeLabel = findViewById(R.id.wp_start_time_label);
        durationLabel = findViewById(R.id.wp_duration_label);
        iconButtonContainer = (LinearLayout)findViewById(R.id.wp_icon_button_container);
        cancelButton = findViewById(R.id.wp_cancel_button);
        calendarButton = findViewById(R.id.wp_calendar_button);
        // The icon's drawable is tinted once, at construction, not on each setViewModel call.
        UiUtil.tintDrawableWithTheme(getContext(), earlyArrivalReasonImageView.getDrawable());
    }

    public void setViewModel(final CancelRescheduleViewModel viewModel) {
        // viewModel must be non-null; it is dereferenced immediately below.
        this.viewModel = viewModel;
        Context local = this.getContext();
        String arrivalText = viewModel.getContent(local);
        SessionUtil.setTextAndVisibility(arrivalTimeLabel, arrivalText);
        // When there is no arrival text, the start time becomes the headline (Title3 style,
        // primary color). Otherwise it is styled as secondary text under the arrival line.
        // setTextColor runs after setTextAppearance so the theme-resolved color replaces the
        // style's own color.
        if (StringUtils.isBlank(arrivalText)) {
            startTimeLabel.setTextAppearance(local, R.style.WP_Text_Title3);
            startTimeLabel.setTextColor(UiUtil.resolveColor(local, android.R.attr.textColorPrimary));
        } else {
            startTimeLabel.setTextAppearance(local, R.style.WP_Text_Callout_Secondary);
            startTimeLabel.setTextColor(UiUtil.resolveColor(local, android.R.attr.textColorSecondary));
        }

        // When no contact is available, the listener is removed as well as the icon hidden, so a
        // reused view keeps no handler from an earlier model.
        if (viewModel.isContactAvailable(local)) {
            earlyArrivalReasonImageView.setVisibility(VISIBLE);
            earlyArrivalReasonImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the field rather than the captured parameter, so the click goes to the
                    // latest model.
                    if (TimeView.this.viewModel != null) {
                        TimeView.this.viewModel.notifyContactDetails(local);
                    }
                }
            });
        } else {
            earlyArrivalReasonImageView.setVisibility(GONE);
            earlyArrivalReasonImageView.setOnClickListener(null);
        }
        // The container is hidden only when both parts are missing. For example, blank arrival
        // text with a contact available still shows the container, holding just the icon.
        if (StringUtils.isBlank(arrivalText) && !viewModel.isContactAvailable(local)) {
            arrivalInfoContainer.setVisibility(GONE);
        } else {
            arrivalInfoContainer.setVisibility(VISIBLE);
        }

        SessionUtil.setTextAndVisibility(startTimeLabel, viewModel.getTitle(local));

        SessionUtil.setTextAndVisibility(durationLabel, viewModel.getSubtitle(local));

        // The view model's primary button drives the view held as cancelButton.
        ButtonViewModel cancelButtonViewModel = viewModel.getPrimaryButton();
        if (cancelButtonViewModel == null) {
            cancelButton.setOnClickListener(null);
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
            // requireNonNull throws if a present button view model returns null text.
            cancelButton.setText(Objects.requireNonNull(cancelButtonViewModel.getText(local)));
            cancelButton.setIcon(cancelButtonViewModel.getDrawable(local));
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TimeView.this.viewModel != null) {
                        TimeView.this.viewModel.handleButtonClick();
                    }
                }
            });
        }
        // The content description is set whether or not the button is shown.
        cancelButton.setContentDescription(viewModel.getAccessibilityLabel(local));

        // Mirrors the cancel button: a null view model hides the button and clears its listener,
        // and a click calls notifyAddToCalendar on the current model.
        ButtonViewModel calendarButtonViewModel = viewModel.getCalendarButton();
        if (calendarButtonViewModel == null) {
            this.calendarButton.setOnClickListener(null);
            this.calendarButton.setVisibility(View.GONE);
        } else {
            this.calendarButton.setVisibility(View.VISIBLE);
            this.calendarButton.setText(Objects.requireNonNull(calendarButtonViewModel.getText(local)));
            this.calendarButton.setIcon(calendarButtonViewModel.getDrawable(local));
            this.calendarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TimeView.this.viewModel != null) {
                        TimeView.this.viewModel.notifyAddToCalendar();
                    }
                }
            });
        }

        // The button container is hidden only when neither button view model exists; either one
        // alone keeps it visible.
        if (calendarButtonViewModel == null && cancelButtonViewModel == null) {
            iconButtonContainer.setVisibility(View.GONE);
        } else {
            iconButtonContainer.setVisibility(View.VISIBLE);
        }

    }
}
