/*
 * Shows a waitlist offer that is tied to an already scheduled appointment, with a prompt, two
 * appointment info panels and accept and decline buttons. Every constructor runs initViews, which
 * inflates the layout, wires the buttons and applies theme and feature adjustments. Either
 * setViewModel overload stores the WaitListViewModel and calls setViewModelInternal. That method
 * subscribes the two panels to the offered and waitlist appointments, then builds spoken
 * descriptions from the text the panels now hold. Button taps are forwarded to the stored view
 * model, which is the only state kept between calls.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AutoWaitListItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.ListItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.ViewModelBinder;
import epic.mychart.android.library.appointments.ViewModels.WaitListViewModel;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * The functional area for a Fast Pass offer with a linked scheduled appointment.
 */
public class LinkedOfferView extends FrameLayout implements DetailViewModelBinder, ViewModelBindable {

    private LinearLayout appointmentInfoLayout;
    private TextView promptLabel;
    private WaitListAppointmentInfoView scheduledAppointmentView;
    private WaitListAppointmentInfoView offeredAppointmentView;
    private CoreButton acceptButton;
    private CoreButton declineButton;
    /**
     * Last bound view model; it stays null until a WaitListViewModel is bound, and both click
     * handlers do nothing while it is null.
     */
    private WaitListViewModel viewModel;

    @Keep
    public LinkedOfferView(Context context) {
        super(context);
        initViews();
    }

    public LinkedOfferView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LinkedOfferView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // The layout is inflated with no parent, so the next line supplies MATCH_PARENT params
        // when it is added as this view's child.
        View mainView = FrameLayout.inflate(getContext(), R.layout.wp_linked_offer_view, null);
        addView(mainView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        appointmentInfoLayout = (LinearLayout)mainView.findViewById(R.id.wp_appointment_info_linear_layout);
        promptLabel = (TextView)mainView.findViewById(R.id.wp_wait_list_offer_prompt_label);
        scheduledAppointmentView = (WaitListAppointmentInfoView)mainView.findViewById(R.id.wp_scheduled_appointment_info_view);
        offeredAppointmentView = (WaitListAppointmentInfoView)mainView.findViewById(R.id.wp_offered_appointment_info_view);
        acceptButton = (CoreButton)mainView.findViewById(R.id.wp_accept_offer_text_view_button);
        declineButton = (CoreButton)mainView.findViewById(R.id.wp_decline_offer_text_view_button);

        // The container becomes one accessibility node while both appointment panels hide their
        // children, so a screen reader reads the combined description built in setupAccessibility
        // instead of each label on its own.
        mainView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        scheduledAppointmentView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        offeredAppointmentView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        acceptButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap that comes before any binding is ignored.
                if (viewModel == null) {
                    return;
                }
                viewModel.onOfferAccept();
            }
        });

        declineButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewModel == null) {
                    return;
                }
                viewModel.onOfferDecline();
            }
        });


        // The feature is checked only once, at construction, so an existing view keeps its child
        // order whatever the feature later reports.
        if (!SessionStore.hasFeature2019(AuthenticateResponse.Available2019Features.HomePage)) {
            // Without the 2019 home page feature, move the first child to the end of the layout.
            View dateView = appointmentInfoLayout.getChildAt(0);
            appointmentInfoLayout.removeViewAt(0);
            appointmentInfoLayout.addView(dateView);
        }

        // With no current theme, the prompt keeps the background from its layout.
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            promptLabel.setBackgroundColor(theme.getBrandedColor(
                    getContext(), IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
        }
    }

    /**
     * The prompt text is set first. Earlier subscriptions owned by this view are then released, so
     * a rebound view keeps listeners only for the new view model.
     */
    private void setViewModelInternal(WaitListViewModel viewModel) {
        SessionUtil.setText(promptLabel, viewModel.getSpannedText(getContext()));
        PEBindingManager.release(this);
        // A null offered appointment hides its panel with GONE, which removes its space; any other
        // value shows the panel and rebinds it to the new appointment.
        viewModel.offerAppointment.subscribeAndNotify(this, new IPEChangeEventListener<LinkedOfferView, AutoWaitListItemViewModel>() {
            @Override
            public void onChange(LinkedOfferView sender, AutoWaitListItemViewModel oldValue, AutoWaitListItemViewModel newValue) {
                if (newValue == null) {
                    sender.offeredAppointmentView.setVisibility(View.GONE);
                }
                else {
                    sender.offeredAppointmentView.setVisibility(View.VISIBLE);
                    sender.offeredAppointmentView.setViewModel(newValue);
                }
            }
        });

        // The scheduled appointment panel follows the same null-hides, value-shows rule.
        viewModel.waitListAppointment.subscribeAndNotify(this, new IPEChangeEventListener<LinkedOfferView, AutoWaitListItemViewModel>() {
            @Override
            public void onChange(LinkedOfferView sender, AutoWaitListItemViewModel oldValue, AutoWaitListItemViewModel newValue) {
                if (newValue == null) {
                    sender.scheduledAppointmentView.setVisibility(View.GONE);
                }
                else {
                    sender.scheduledAppointmentView.setVisibility(View.VISIBLE);
                    sender.scheduledAppointmentView.setViewModel(newValue);
                }
            }
        });

        // This must run after both subscriptions, because it reads text back from the panels they
        // have just filled.
        setupAccessibility(viewModel.getText(getContext()));
    }

    /**
     * Builds a single description in three parts: the new-offer sentence from the offered panel,
     * then the linked-offer sentence from the scheduled panel, then the view model's plain text
     * appended with no separator. Each date is the month text joined directly to the day text.
     */
    private void setupAccessibility(String accText) {
        StringBuilder combinedAcc = new StringBuilder().append(getContext().getString(R.string.wp_appointment_acc_fast_pass_new_offer,
                offeredAppointmentView.getVisitName(),
                offeredAppointmentView.getDateView().getMonthText() + offeredAppointmentView.getDateView().getDayText(),
                offeredAppointmentView.getTime(), offeredAppointmentView.getProviderName(), offeredAppointmentView.getDepartmentName(), offeredAppointmentView.getDepartmentAddress()));
        combinedAcc.append(getContext().getString(R.string.wp_appointment_acc_linked_fast_pass_offer,
                scheduledAppointmentView.getVisitName(),
                scheduledAppointmentView.getDateView().getMonthText() + scheduledAppointmentView.getDateView().getDayText(),
                scheduledAppointmentView.getTime(),
                scheduledAppointmentView.getProviderName(),
                scheduledAppointmentView.getDepartmentName(),
                scheduledAppointmentView.getDepartmentAddress()));

        combinedAcc.append(accText);
        // The description is set on getRootView(), the top of this window's view hierarchy, rather
        // than on this view.
        this.getRootView().setContentDescription(combinedAcc);

        // The decline button is described using the scheduled appointment's details, and the
        // accept button using the offered appointment's details.
        declineButton.setContentDescription(getContext().getString(R.string.wp_appointment_acc_linked_fast_pass_offer_keep_button,
                scheduledAppointmentView.getDateView().getMonthText() + scheduledAppointmentView.getDateView().getDayText(),
                scheduledAppointmentView.getTime(),
                scheduledAppointmentView.getProviderName(),
                scheduledAppointmentView.getDepartmentName(),
                scheduledAppointmentView.getDepartmentAddress()));
        acceptButton.setContentDescription(getContext().getString(R.string.wp_appointment_acc_shared_fast_pass_offer_accept_button,
                offeredAppointmentView.getDateView().getMonthText() + offeredAppointmentView.getDateView().getDayText(),
                offeredAppointmentView.getTime(),
                offeredAppointmentView.getProviderName(),
                offeredAppointmentView.getDepartmentName(),
                offeredAppointmentView.getDepartmentAddress()));
    }

    /**
     * Input of any other type is ignored, and the previous binding stays in place.
     */
    @Override
    public void setViewModel(ListItemViewModel viewModel) {
        if (!(viewModel instanceof WaitListViewModel)) {
            return;
        }

        this.viewModel = (WaitListViewModel) viewModel;
        setViewModelInternal(this.viewModel);
    }

    /**
     * Does the same as the ListItemViewModel overload, for callers that hold a ViewModelBinder.
     */
    @Override
    public void setViewModel(ViewModelBinder viewModel) {
        if (!(viewModel instanceof WaitListViewModel)) {
            return;
        }

        this.viewModel = (WaitListViewModel) viewModel;
        setViewModelInternal(this.viewModel);
    }
}
