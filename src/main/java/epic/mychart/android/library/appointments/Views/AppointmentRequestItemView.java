/*
 * Renders one appointment-request list row in one of two layouts, chosen from the bound
 * AppointmentRequestViewModel. The approved layout shows a calendar icon, schedule text and a
 * schedule button. The pending layout shows a title, the submitted date, a status, a tappable
 * phone number and an optional additional-actions button. Every constructor inflates the row
 * layout and caches its child views once; setViewModel then fills whichever layout applies and
 * hides the other. Button taps are not handled here but passed back to the view model through its
 * notify methods, so the row keeps only the current view model reference.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentRequestViewModel;
import epic.mychart.android.library.appointments.ViewModels.ListItemViewModel;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.Objects;

/**
 * A UI element designed to represent an individual Appointment Request or
 * Pending Appointment request item within the list of appointments.
 */
public class AppointmentRequestItemView extends FrameLayout implements ViewModelBindable {

    private LinearLayout pendingLayout;
    private LinearLayout approvedLayout;
    private TextView titleView;
    private TextView dateView;
    private TextView statusView;
    private TextView additionalActionsInfoView;
    private CoreButton additionalActionsButton;
    private TextView phoneTextView;
    /**
     * Holds the most recently bound request model. The click listeners read this field at tap time
     * rather than capturing a copy, so a row rebound to another request forwards its clicks to the
     * new model.
     */
    private AppointmentRequestViewModel requestViewModel;
    private ImageView calendarImage;
    private TextView scheduleTextView;
    private CoreButton scheduleButton;

    @Keep
    public AppointmentRequestItemView(Context context) {
        super(context);
        initViews();
    }

    public AppointmentRequestItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AppointmentRequestItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Initializes the view by grabbing references to the views within.
     */
    private void initViews() {
        // Inflating with this view as the root attaches the layout's contents directly under this
        // FrameLayout, so every findViewById below searches the freshly inflated row.
        View root = FrameLayout.inflate(getContext(), R.layout.wp_apt_item_appointment_request, this);

        titleView = (TextView) root.findViewById(R.id.wp_appointment_request_title);
        dateView = (TextView) root.findViewById(R.id.wp_appointment_request_date);
        pendingLayout = (LinearLayout) root.findViewById(R.id.wp_appointment_request_pending_layout);
        statusView = (TextView) root.findViewById(R.id.wp_appointment_request_status);
        additionalActionsInfoView = (TextView) root.findViewById(R.id.wp_appointment_request_additional_actions_info);
        phoneTextView = (TextView) root.findViewById(R.id.wp_appointment_request_phone_text);
        additionalActionsButton = root.findViewById(R.id.wp_appointment_request_additional_actions);
        approvedLayout = (LinearLayout) root.findViewById(R.id.wp_appointment_request_approved_layout);
        calendarImage = (ImageView) root.findViewById(R.id.wp_appointment_request_calendar_image);
        scheduleTextView = (TextView) root.findViewById(R.id.wp_appointment_request_schedule_text);
        scheduleButton = root.findViewById(R.id.wp_appointment_request_schedule_button);

        IPETheme theme = ContextProvider.getCurrentTheme();
        // Without a current theme, the background and title keep whatever colors the layout
        // defines.
        if (theme != null) {
            //Get the color for the background and set it
            int backgroundColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR);
            setBackgroundColor(backgroundColor);

            //Get the color for the title
            int titleColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR);
            titleView.setTextColor(titleColor);
        }
    }

    /**
     * Sets the AppointmentRequestViewModel whose properties are used to populate the UI.
     *
     * @param viewModel The AppointmentRequestViewModel for this View.
     */
    @Override
    public void setViewModel(ListItemViewModel viewModel) {
        // Any other list item model is ignored, and the row keeps whatever it showed before,
        // including the previously bound request model.
        if (!(viewModel instanceof AppointmentRequestViewModel)) {
            return;
        }

        requestViewModel = (AppointmentRequestViewModel) viewModel;

        PEBindingManager.release(this);

        Context context = getContext();
        // The approved branch shows the schedule text and button; otherwise the pending branch
        // shows the request details. Each branch hides the other layout, so a reused row never
        // shows both at once.
        if(requestViewModel.getHasRequests()){
            //Approved Appt Layout
            pendingLayout.setVisibility(View.GONE);
            approvedLayout.setVisibility(View.VISIBLE);
            calendarImage.setImageResource(R.drawable.calendarwithcheckmark);
            TextUtil.setText(scheduleTextView, requestViewModel.getScheduleText(context));

            scheduleButton.setVisibility(View.VISIBLE);
            scheduleButton.setText(R.string.wp_appointments_list_appointment_requests_schedule_button_label);
            // setOnClickListener replaces any earlier listener on the button, so binding the same
            // row repeatedly never stacks handlers.
            scheduleButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(requestViewModel != null) {
                        requestViewModel.notifyScheduleRequested();
                    }
                }
            });

        }
        else {
            //Pending Request Layout
            approvedLayout.setVisibility(View.GONE);
            pendingLayout.setVisibility(View.VISIBLE);
            TextUtil.setText(titleView, requestViewModel.getPendingLabelText(context));
            TextUtil.setText(dateView, requestViewModel.getSubmittedDateText(context));
            TextUtil.setText(statusView, requestViewModel.getStatusText(context));
            TextUtil.setText(phoneTextView, requestViewModel.getResponsiblePhoneText(context));

            //Make phone number clickable
            Linkify.addLinks(phoneTextView, Patterns.PHONE, "tel:", Linkify.sPhoneNumberMatchFilter, Linkify.sPhoneNumberTransformFilter);
            phoneTextView.setMovementMethod(LinkMovementMethod.getInstance());

            // The additional-actions button is offered only when getRequest().getFdiID() is
            // neither null nor empty; otherwise both the button and its info text are hidden.
            if(!StringUtil.isNullOrEmpty(requestViewModel.getRequest().getFdiID())){
                TextUtil.setText(additionalActionsInfoView, requestViewModel.getAdditionalActionsText(context));

                additionalActionsButton.setIcon(R.drawable.curved_arrow);
                additionalActionsButton.setVisibility(View.VISIBLE);
                // requireNonNull throws a NullPointerException if the view model returns no
                // details text here, rather than leaving the button label blank.
                additionalActionsButton.setText(Objects.requireNonNull(requestViewModel.getAdditionalActionsDetailsText(context)));
                additionalActionsButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(requestViewModel != null) {
                            requestViewModel.notifyRequestSelected();
                        }
                    }
                });
            }
            else{
                additionalActionsButton.setVisibility(View.GONE);
                additionalActionsInfoView.setVisibility(View.GONE);
            }
        }
    }
}
