/*
 * Shows a wait-list offer as a standalone card: a prompt with the offer time, the offered
 * appointment's details, and accept and decline buttons. initViews inflates the layout, wires both
 * buttons to the stored WaitListOfferViewModel and tints the prompt from the current theme.
 * setViewModel fills the prompt and binds or hides the appointment info view. Only then does it
 * build the spoken descriptions, because setupAccessibility reads its text back from the info
 * view.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AutoWaitListItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.ListItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.WaitListOfferViewModel;
import epic.mychart.android.library.utilities.SessionUtil;

@SuppressWarnings({"unused", "WeakerAccess"})
public class StandAloneOfferView extends FrameLayout implements ViewModelBindable {
    private TextView promptLabel;
    private WaitListAppointmentInfoView offeredAppointmentInfoView;
    private CoreButton acceptButton;
    private CoreButton declineButton;
    // Null until setViewModel gets a WaitListOfferViewModel. Both button listeners read it at
    // click time and do nothing while it is null.
    private WaitListOfferViewModel offerViewModel;

    @Keep
    public StandAloneOfferView(Context context) {
        super(context);
        initViews();
    }

    public StandAloneOfferView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public StandAloneOfferView(Context context, AttributeSet attrs, int defStyleAttrs) {
        super(context, attrs, defStyleAttrs);
        initViews();
    }

    private void initViews() {
        // Inflated without a parent and then added with explicit MATCH_PARENT parameters, so the
        // child fills this FrameLayout in both directions.
        View inflated = inflate(getContext(), R.layout.wp_standalone_offer_view, null);
        addView(inflated, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        promptLabel = inflated.findViewById(R.id.wp_wait_list_offer_prompt_label);
        offeredAppointmentInfoView = inflated.findViewById(R.id.wp_offered_appointment_info_view);
        acceptButton = inflated.findViewById(R.id.wp_accept_offer_text_view_button);
        declineButton = inflated.findViewById(R.id.wp_decline_offer_text_view_button);
        // The inflated card is one accessibility node, while the info view and its children are
        // hidden from accessibility. The descriptions set in setupAccessibility supply that
        // content instead.
        inflated.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        offeredAppointmentInfoView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        acceptButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (offerViewModel == null) {
                    return;
                }
                offerViewModel.onAccept();
            }
        });
        declineButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (offerViewModel == null) {
                    return;
                }
                offerViewModel.onDecline();
            }
        });

        IPETheme theme = ContextProvider.getCurrentTheme();
        // With no current theme, the prompt keeps the background from its layout.
        if (theme != null) {
            promptLabel.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        }
    }

    // Reads the strings the info view is showing, so it must run after that view is bound. The
    // offered date is the month text and day text joined with no separator, and offeredDateString
    // is appended to the formatted root description rather than passed as a format argument.
    private void setupAccessibility(String offeredDateString){
        String visitNameString = offeredAppointmentInfoView.getVisitName();
        String offeredMonthString = offeredAppointmentInfoView.getDateView().getMonthText();
        String offeredDayString = offeredAppointmentInfoView.getDateView().getDayText();
        String offeredDate = offeredMonthString + offeredDayString;
        String time = offeredAppointmentInfoView.getTime();
        String provider = offeredAppointmentInfoView.getProviderName();
        String department = offeredAppointmentInfoView.getDepartmentName();
        String address = offeredAppointmentInfoView.getDepartmentAddress();


        String newOfferAcc = getContext().getString(R.string.wp_appointment_acc_fast_pass_new_offer, visitNameString, offeredDate, time, provider, department, address);
        newOfferAcc = newOfferAcc + offeredDateString;
        getRootView().setContentDescription(newOfferAcc);
        declineButton.setContentDescription(getContext().getString(R.string.wp_appointment_acc_standalone_fast_pass_offer_decline_button, offeredDate, time, provider, department, address));
        acceptButton.setContentDescription(getContext().getString(R.string.wp_appointment_acc_shared_fast_pass_offer_accept_button, offeredDate, time, provider, department, address));
    }

    @Override
    public void setViewModel(ListItemViewModel viewModel) {
        if (!(viewModel instanceof WaitListOfferViewModel)) {
            return;
        }
        WaitListOfferViewModel waitListOfferViewModel = (WaitListOfferViewModel)viewModel;
        this.offerViewModel = waitListOfferViewModel;

        // The prompt text comes from the offer model rather than the appointment model, so it is
        // set even when the appointment is missing.
        SessionUtil.setLabelText(promptLabel, waitListOfferViewModel.getOfferTimeText(getContext()));

        AutoWaitListItemViewModel appointmentViewModel = waitListOfferViewModel.getAppointmentViewModel();
        // With no appointment model the info view is hidden. The accessibility text below is built
        // in both branches.
        if (appointmentViewModel == null) {
            offeredAppointmentInfoView.setVisibility(GONE);
        } else {
            offeredAppointmentInfoView.setVisibility(VISIBLE);
            offeredAppointmentInfoView.setViewModel(appointmentViewModel);
        }

        setupAccessibility(waitListOfferViewModel.getOfferDateText(getContext()));
    }
}
