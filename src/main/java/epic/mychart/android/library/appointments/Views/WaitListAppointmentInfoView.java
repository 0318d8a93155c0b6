/*
 * Shows a wait-list offer's header, date, time, visit type, provider, department and address from
 * an AutoWaitListItemViewModel. initView inflates the layout into this linear layout and tints the
 * header when a theme exists. setViewModel copies each value into its label once. The string
 * getters read text back from the labels, so they return what was last displayed, not fresh model
 * data.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AutoWaitListItemViewModel;
import epic.mychart.android.library.shared.ViewModels.DateViewModel;
import epic.mychart.android.library.shared.Views.DateView;
import epic.mychart.android.library.utilities.SessionUtil;

public class WaitListAppointmentInfoView extends LinearLayout {

    private TextView headerLabel;
    private DateView dateView;
    private TextView timeLabel;
    private TextView visitTypeLabel;
    private TextView providerLabel;
    private TextView departmentLabel;
    private TextView departmentAddressLabel;

    @Keep
    public WaitListAppointmentInfoView(Context context) {
        super(context);
        initView();
    }

    public WaitListAppointmentInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public WaitListAppointmentInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // Inflating with this view as the root attaches the layout, so the lookups below search
        // this view's tree.
        View v = inflate(getContext(), R.layout.wp_wait_list_appointment_info_view, this);
        headerLabel = v.findViewById(R.id.wp_offer_info_header);
        dateView = v.findViewById(R.id.wp_offer_date_view);
        timeLabel = v.findViewById(R.id.wp_offer_info_time_label);
        visitTypeLabel = v.findViewById(R.id.wp_offer_info_visit_type_label);
        providerLabel = v.findViewById(R.id.wp_offer_info_provider_label);
        departmentLabel = v.findViewById(R.id.wp_offer_info_department_label);
        departmentAddressLabel = v.findViewById(R.id.wp_offer_info_department_address_label);

        // Without a current theme the header keeps the layout's own text colour.
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            headerLabel.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
        }
    }

    /**
     * Hands out the date view itself, so callers can read or change it directly.
     */
    public DateView getDateView() {
        return dateView;
    }

    public String getDepartmentAddress() {
        // Each string getter returns the label's current text; before setViewModel that is
        // whatever the layout holds.
        return departmentAddressLabel.getText().toString();
    }

    public String getDepartmentName() {
        return departmentLabel.getText().toString();
    }

    public String getProviderName() {
        return providerLabel.getText().toString();
    }

    public String getTime() {
        return timeLabel.getText().toString();
    }

    public String getVisitName() {
        return visitTypeLabel.getText().toString();
    }

    /**
     * The model must be non-null, since its getters are called without a check.
     */
    public void setViewModel(AutoWaitListItemViewModel viewModel) {
        Context ctx = getContext();
        SessionUtil.setText(headerLabel, viewModel.getTitle(ctx));
        DateViewModel date = viewModel.getDateTime();
        // Unlike the appointment row, no placeholder is set, so a missing date leaves the earlier
        // date model in the hidden view.
        if (date != null) {
            dateView.setVisibility(VISIBLE);
            dateView.setViewModel(date);
        } else {
            //hide the date view but still render it.
            dateView.setVisibility(INVISIBLE);
        }
        SessionUtil.setText(timeLabel, viewModel.getDateTimeText(ctx));
        SessionUtil.setText(visitTypeLabel, viewModel.getSubtitle(ctx));
        SessionUtil.setText(providerLabel, viewModel.getProviderName(ctx));
        SessionUtil.setText(departmentLabel, viewModel.getDepartmentName(ctx));
        SessionUtil.setText(departmentAddressLabel, viewModel.getDepartmentAddress(ctx));
    }
}
