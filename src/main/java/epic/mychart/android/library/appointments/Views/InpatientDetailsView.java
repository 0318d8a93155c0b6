/*
 * Shows an inpatient event's location, time, address, arrival instructions and phone, plus call,
 * directions and add-to-calendar buttons, all bound to an InpatientDetailsViewModel. setViewModel
 * stores the view model, releases earlier bindings and subscribes one listener per observable
 * field. Text fields reach their labels through ViewUtil.setTextOrHide. Button fields show or hide
 * a button and wire its click to the stored view model. The address container's visibility is
 * derived from the map button and the address label, so it is recomputed whenever either of them
 * changes.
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
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.InpatientDetailsViewModel;
import epic.mychart.android.library.appointments.ViewModels.ViewModelBinder;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.shared.ViewModels.ButtonViewModel;
import epic.mychart.android.library.utilities.ViewUtil;

import java.util.Objects;

/**
 * Displays detail information for an inpatient event.
 */
public class InpatientDetailsView extends FrameLayout implements DetailViewModelBinder {

    /**
     * The click listeners read this when tapped, so clicks go to whichever view model was set
     * last.
     */
    private InpatientDetailsViewModel viewModel;

    private TextView locationNameLabel;
    private TextView arrivalLocationLabel;
    private TextView addressLabel;
    private TextView arrivalInstructionsLabel;
    private TextView phoneLabel;
    private CoreButton mapButton;
    private CoreButton calendarButton;
    private CoreButton callButton;
    /**
     * Its visibility is managed by updateAddressContainerVisibility rather than bound directly.
     */
    private LinearLayout addressInformationContainer;

    /**
     * Inflates the layout into this view and caches every label and button. All constructors call
     * it before any binding can happen.
     */
    private void initViews() {
        inflate(getContext(), R.layout.wp_apt_future_appointment_inpatient_location, this);
        locationNameLabel = findViewById(R.id.wp_location_name_label);
        arrivalLocationLabel = findViewById(R.id.wp_futureappointment_arrivallocation);
        addressLabel = findViewById(R.id.wp_location_address_label);
        arrivalInstructionsLabel = findViewById(R.id.wp_arrival_instructions_label);
        phoneLabel = findViewById(R.id.wp_location_phone_label);
        mapButton = findViewById(R.id.wp_map_button);
        calendarButton = findViewById(R.id.wp_calendar_button);
        callButton = findViewById(R.id.wp_call_button);
        addressInformationContainer = findViewById(R.id.wp_address_information_container);
    }

    /**
     * Derives the container's visibility from two inputs: it is visible if the map button or the
     * address label is visible, and GONE otherwise. For example, with no address text and no
     * directions button both inputs are GONE, so the container is GONE. With only a directions
     * button, the container stays visible. It reads state that the listeners set, so it must run
     * after they update those views.
     */
    private void updateAddressContainerVisibility() {
        if (mapButton.getVisibility() == View.VISIBLE || addressLabel.getVisibility() == View.VISIBLE) {
            addressInformationContainer.setVisibility(View.VISIBLE);
        } else {
            addressInformationContainer.setVisibility(View.GONE);
        }
    }

    @Keep
    public InpatientDetailsView(Context context) {
        super(context);
        initViews();
    }

    @Override
    public void setViewModel(ViewModelBinder viewModel) {
        // Other binder types are ignored, so the stored view model and its bindings stay as they
        // were.
        if (!(viewModel instanceof InpatientDetailsViewModel)) {
            return;
        }

        InpatientDetailsViewModel detailsViewModel = (InpatientDetailsViewModel) viewModel;
        this.viewModel = detailsViewModel;
        // Bindings from an earlier call are released before the new subscriptions are added, so a
        // previous view model no longer drives these views.
        PEBindingManager.release(this);

        detailsViewModel.locationName.subscribeAndNotify(this, new IPEChangeEventListener<InpatientDetailsView, LocalizedText>() {
            @Override
            public void onChange(InpatientDetailsView observer, LocalizedText oldValue, LocalizedText newValue) {
                // A null LocalizedText is passed on as null text rather than being resolved.
                ViewUtil.setTextOrHide(locationNameLabel, newValue == null ? null : newValue.getString(getContext()));
            }
        });
        detailsViewModel.timeText.subscribeAndNotify(this, new IPEChangeEventListener<InpatientDetailsView, LocalizedText>() {
            @Override
            public void onChange(InpatientDetailsView observer, LocalizedText oldValue, LocalizedText newValue) {
                ViewUtil.setTextOrHide(arrivalLocationLabel, newValue == null ? null : newValue.getString(getContext()));
            }
        });
        detailsViewModel.addressText.subscribeAndNotify(this, new IPEChangeEventListener<InpatientDetailsView, LocalizedText>() {
            @Override
            public void onChange(InpatientDetailsView observer, LocalizedText oldValue, LocalizedText newValue) {
                ViewUtil.setTextOrHide(addressLabel, newValue == null ? null : newValue.getString(getContext()));
                // The address label's visibility may have just changed, so the container is
                // recomputed right after it.
                updateAddressContainerVisibility();
            }
        });
        detailsViewModel.extraText.subscribeAndNotify(this, new IPEChangeEventListener<InpatientDetailsView, LocalizedText>() {
            @Override
            public void onChange(InpatientDetailsView observer, LocalizedText oldValue, LocalizedText newValue) {
                ViewUtil.setTextOrHide(arrivalInstructionsLabel, newValue == null ? null : newValue.getString(getContext()));
            }
        });
        detailsViewModel.phoneText.subscribeAndNotify(this, new IPEChangeEventListener<InpatientDetailsView, LocalizedText>() {
            @Override
            public void onChange(InpatientDetailsView observer, LocalizedText oldValue, LocalizedText newValue) {
                ViewUtil.setTextOrHide(phoneLabel, newValue == null ? null : newValue.getString(getContext()));
            }
        });
        detailsViewModel.callButton.subscribeAndNotify(this, new IPEChangeEventListener<InpatientDetailsView, ButtonViewModel>() {
            @Override
            public void onChange(InpatientDetailsView observer, ButtonViewModel oldValue, ButtonViewModel newValue) {
                // With no call button, the click handler is cleared and the phone label goes back
                // to automatic accessibility importance.
                if (newValue == null) {
                    callButton.setOnClickListener(null);
                    callButton.setVisibility(View.GONE);
                    phoneLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                } else {
                    callButton.setVisibility(View.VISIBLE);
                    // requireNonNull throws NullPointerException if the button view model yields
                    // no text for this context.
                    callButton.setText(Objects.requireNonNull(newValue.getText(getContext())));
                    callButton.setIcon(newValue.getDrawable(getContext()));
                    // While the call button is shown, the phone label is left out of the
                    // accessibility tree.
                    phoneLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    callButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The click looks up the view model when tapped, not when the listener
                            // is created.
                            if (InpatientDetailsView.this.viewModel != null) {
                                InpatientDetailsView.this.viewModel.onPhoneClicked(getContext());
                            }
                        }
                    });
                }
            }
        });
        detailsViewModel.callAccessibilityText.subscribeAndNotify(this, new IPEChangeEventListener<InpatientDetailsView, LocalizedText>() {
            @Override
            public void onChange(InpatientDetailsView observer, LocalizedText oldValue, LocalizedText newValue) {
                // A null value clears the content description.
                callButton.setContentDescription(newValue == null ? null : newValue.getString(getContext()));
            }
        });
        detailsViewModel.directionsButton.subscribeAndNotify(this, new IPEChangeEventListener<InpatientDetailsView, ButtonViewModel>() {
            @Override
            public void onChange(InpatientDetailsView observer, ButtonViewModel oldValue, ButtonViewModel newValue) {
                if (newValue == null) {
                    mapButton.setVisibility(View.GONE);
                    mapButton.setOnClickListener(null);
                } else {
                    mapButton.setVisibility(View.VISIBLE);
                    mapButton.setText(Objects.requireNonNull(newValue.getText(getContext())));
                    mapButton.setIcon(newValue.getDrawable(getContext()));
                    mapButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (InpatientDetailsView.this.viewModel != null) {
                                InpatientDetailsView.this.viewModel.onDirectionsClicked(getContext());
                            }
                        }
                    });
                }
                // Runs in both branches, after the map button's visibility has been set, so the
                // container follows it.
                updateAddressContainerVisibility();
            }
        });
        detailsViewModel.mapAccessibilityText.subscribeAndNotify(this, new IPEChangeEventListener<InpatientDetailsView, LocalizedText>() {
            @Override
            public void onChange(InpatientDetailsView observer, LocalizedText oldValue, LocalizedText newValue) {
                mapButton.setContentDescription(newValue == null ? null : newValue.getString(getContext()));
            }
        });
        detailsViewModel.calendarButton.subscribeAndNotify(this, new IPEChangeEventListener<InpatientDetailsView, ButtonViewModel>() {
            @Override
            public void onChange(InpatientDetailsView observer, ButtonViewModel oldValue, ButtonViewModel newValue) {
                if (newValue == null) {
                    calendarButton.setVisibility(View.GONE);
                    calendarButton.setOnClickListener(null);
                } else {
                    calendarButton.setVisibility(View.VISIBLE);
                    calendarButton.setText(Objects.requireNonNull(newValue.getText(getContext())));
                    calendarButton.setIcon(newValue.getDrawable(getContext()));
                    calendarButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (InpatientDetailsView.this.viewModel != null) {
                                // Unlike the call and directions handlers, this callback takes no
                                // Context.
                                InpatientDetailsView.this.viewModel.onAddToCalendarClicked();
                            }
                        }
                    });
                }
            }
        });
    }

    public InpatientDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public InpatientDetailsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
}
