/*
 * Renders one upcoming appointment as a card with a date block, several text lines, a row of
 * status icons and an optional tap action. The layout is inflated and its child views are looked
 * up once, at construction. Each setViewModel call then refills the labels, rebuilds the icon row
 * and resets the card's click handling from the bound model, so a view can be rebound to another
 * appointment. The click listeners read the viewModel field when the tap happens, so they act on
 * whichever model was bound last.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.cardview.widget.CardView;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentItemViewModel;
import epic.mychart.android.library.appointments.ViewModels.ListItemViewModel;
import epic.mychart.android.library.shared.Views.DateView;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Displays a single future appointment as a card.
 */
public class FutureAppointmentItemView extends FrameLayout implements ViewModelBindable {


    /**
     * Child views found in the inflated layout. They are set once by initViews and reused on every
     * rebind.
     */
    private CardView cardView;
    private DateView dateView;
    private TextView visitTitleLabel;

    private TextView providerNameLabel;
    private TextView departmentNameLabel;
    private TextView locationNameLabel;
    private TextView arriveTimeLabel;
    private TextView startTimeLabel;
    private LinearLayout iconLayout;

    /**
     * Last bound model, read by the card and icon click listeners. It stays null until an
     * AppointmentItemViewModel is set.
     */
    private AppointmentItemViewModel viewModel;

    @Keep
    public FutureAppointmentItemView(Context context) {
        super(context);
        initViews();
    }

    public FutureAppointmentItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FutureAppointmentItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        View v = inflate(getContext(), R.layout.wp_apt_item_simple_future, this);

        cardView = (CardView) v.findViewById(R.id.wp_future_appointment_card_view);
        dateView = (DateView) v.findViewById(R.id.wp_future_appointment_date_view);
        visitTitleLabel = (TextView) v.findViewById(R.id.wp_appointment_visit_title);
        providerNameLabel = (TextView) v.findViewById(R.id.wp_provider_name_label);
        departmentNameLabel = (TextView) v.findViewById(R.id.wp_department_name_label);
        locationNameLabel = (TextView) v.findViewById(R.id.wp_location_name_label);
        arriveTimeLabel = (TextView) v.findViewById(R.id.wp_arrive_time_label);
        startTimeLabel = (TextView) v.findViewById(R.id.wp_start_time_label);
        iconLayout = (LinearLayout) v.findViewById(R.id.wp_appointment_icon_linear_layout);

        // The background is branded only when a current theme exists; otherwise no background
        // color is set here.
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            this.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }

    /**
     * Add a non-clickable icon with the standard cell icon padding.
     * @param resID The resource ID for the icon.
     */
    private void addIcon(int resID) {
        ImageView imageView = new ImageView(getContext());
        // Weight 0 keeps each icon at its wrapped size instead of giving it a share of spare row
        // space.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT, 0);

        // The same padding goes on all four sides, taken from the dimension and rounded to whole
        // pixels.
        int padding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_celliconpadding));

        imageView.setLayoutParams(params);
        imageView.setImageResource(resID);
        imageView.setPadding(padding, padding, padding, padding);

        iconLayout.addView(imageView);
    }

    private void addClickableIcon(int resID, int dimenRes) {
        ImageView imageView = new ImageView(getContext());
        // This icon is a square whose side is the given dimension in pixels, unlike addIcon, whose
        // icons wrap the drawable.
        int size = Math.round(getContext().getResources().getDimension(dimenRes));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size, 0);

        int extraSize = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_margin_half));

        // A top margin of half the general margin is added only when another icon is already in
        // the row. A clickable icon that is alone in the row gets no margin.
        if (iconLayout.getChildCount() != 0) {
            params.topMargin = extraSize;
        }

        imageView.setLayoutParams(params);
        imageView.setImageResource(resID);
        int padding = Math.round(getContext().getResources().getDimension(R.dimen.wp_general_celliconpadding));
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setClickable(true);

        imageView.setContentDescription(getResources().getString(R.string.wp_community_outside_organization_label));
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read at click time, so after a rebind the tap goes to the new
                // model. With no model bound, the tap does nothing.
                if (viewModel == null) {
                    return;
                }

                viewModel.onDetailsClicked();
            }
        });
        iconLayout.addView(imageView);
    }

    /**
     * Update the icons associated with an appointment type, based on information stored
     * in the view model.
     * @param appointmentItemViewModel   The view model for the appointment.
     */
    private void updateIcons(AppointmentItemViewModel appointmentItemViewModel) {
        // Old icons are removed first, so rebinding a reused view does not keep the previous
        // appointment's icons.
        iconLayout.removeAllViews();

        // The first two icons exclude each other, and checked-in wins over showDetails, so the row
        // holds at most three icons. For example, checked in, showCancel and showIcon give the
        // video, barcode and external-data icons, in that order.
        if (appointmentItemViewModel.isCheckedIn()) {
            addIcon(R.drawable.wp_video_visit_list);
        }
        else if (appointmentItemViewModel.isShowDetails()) {
            addIcon(R.drawable.wp_video_visit_list_disabled);
        }

        if (appointmentItemViewModel.isShowCancel()) {
            addIcon(R.drawable.wp_icon_2d_barcode);
        }

        if (appointmentItemViewModel.isShowIcon()) {
            addClickableIcon(R.drawable.wp_external_data, R.dimen.wp_external_image_medium_size);
        }
    }

    @Override
    public void setViewModel(ListItemViewModel listItemViewModel) {
        if (!(listItemViewModel instanceof AppointmentItemViewModel)) {
            return;
        }

        this.viewModel = (AppointmentItemViewModel) listItemViewModel;

        final Context context = this.getContext();
        AppointmentItemViewModel appointmentItemViewModel = this.viewModel;

        // INVISIBLE rather than GONE keeps the space the date view takes in the layout even when
        // there is no date.
        if (appointmentItemViewModel.getDateTimeInfo() != null) {
            dateView.setViewModel(appointmentItemViewModel.getDateTimeInfo());
            dateView.setVisibility(View.VISIBLE);
        } else {
            dateView.setVisibility(View.INVISIBLE);
        }

        // Each label is filled through SessionUtil.setLabelText. The department label receives the
        // phone text, and the arrive and start labels get the extra and detail texts.
        SessionUtil.setLabelText(visitTitleLabel, appointmentItemViewModel.getHeaderText(this.getContext()));
        SessionUtil.setLabelText(providerNameLabel, appointmentItemViewModel.getProviderText(context));
        SessionUtil.setLabelText(departmentNameLabel, appointmentItemViewModel.getPhoneText(context));
        SessionUtil.setLabelText(locationNameLabel, appointmentItemViewModel.getLocationText(context));
        SessionUtil.setLabelText(arriveTimeLabel, appointmentItemViewModel.getExtraText(this.getContext()));
        SessionUtil.setLabelText(startTimeLabel, appointmentItemViewModel.getDetailText(this.getContext()));

        updateIcons(appointmentItemViewModel);

        // A linkable card is enabled and sends taps to onPrimaryClicked. The early return skips
        // the reset below.
        if (appointmentItemViewModel.isShowLinkButton()) {
            cardView.setEnabled(true);
            cardView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewModel == null) {
                        return;
                    }

                    viewModel.onPrimaryClicked();
                }
            });
            return;
        }
        // Otherwise the listener is cleared and the card is disabled, so a reused view does not
        // keep a tap handler from a previous appointment.
        cardView.setOnClickListener(null);
        cardView.setEnabled(false);
    }
}
