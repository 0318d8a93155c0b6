/*
 * Shows a provider and department card: provider name, type and photo, department name, address
 * and phone, arrival location and instructions, plus call and map buttons. The constructors
 * inflate a fixed layout and keep its children in fields. setViewModel then subscribes one
 * listener per ProviderDepartmentViewModel property, and each listener pushes values into a label
 * or button as they change. Arrival instructions use a show-more loop: onLayout checks whether the
 * text is ellipsized and writes showMoreVisible, whose listener caps the label at four lines and
 * shows a button; tapping either the label or the button clears the flag to show the full text.
 * Button clicks call back into whichever view model the field holds at that moment.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.cardview.widget.CardView;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.ProviderDepartmentViewModel;
import epic.mychart.android.library.appointments.ViewModels.ViewModelBinder;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.images.ImageSource2;
import epic.mychart.android.library.shared.ViewModels.ButtonViewModel;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Each child field is set once by initViews from the inflated layout and is reused across view
 * model changes. viewModel stays null until setViewModel receives a ProviderDepartmentViewModel.
 */
@SuppressWarnings("unused")
public class ProviderDepartmentView extends FrameLayout implements DetailViewModelBinder {
    private FrameLayout rootView;
    private CardView cardView;
    private TextView providerNameLabel;
    private TextView providerTypeLabel;
    private TextView departmentNameLabel;
    private TextView arrivalLocationLabel;
    private TextView departmentAddressLabel;
    private TextView arrivalInstructionsLabel;
    private CoreButton showMoreButton;
    private TextView departmentPhoneLabel;
    private ProviderImageView providerImageView;
    private CoreButton callButton;
    private CoreButton mapButton;
    private ProviderDepartmentViewModel viewModel;

    @Keep
    public ProviderDepartmentView(Context context) {
        super(context);
        initViews();
    }

    public ProviderDepartmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ProviderDepartmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        // Inflates with this view as the parent, so the layout's views become children of this
        // FrameLayout and the lookups below find them by id on this view.
        inflate(getContext(), R.layout.wp_provider_department_view, this);

        rootView = findViewById(R.id.wp_root);
        cardView = findViewById(R.id.wp_card_view);
        providerNameLabel = findViewById(R.id.wp_provider_name_label);
        providerTypeLabel = findViewById(R.id.wp_provider_type_label);
        departmentNameLabel = findViewById(R.id.wp_department_name_label);
        arrivalLocationLabel = findViewById(R.id.wp_arrival_location_label);
        departmentAddressLabel = findViewById(R.id.wp_department_address_label);
        arrivalInstructionsLabel = findViewById(R.id.wp_arrival_instructions_label);
        showMoreButton = findViewById(R.id.wp_arrival_instructions_showmorebutton);
        departmentPhoneLabel = findViewById(R.id.wp_department_phone_label);
        providerImageView = findViewById(R.id.wp_provider_image_view);
        callButton = findViewById(R.id.wp_call_button);
        mapButton = findViewById(R.id.wp_map_button);
    }

    /**
     * Collapses the arrival instructions: setting the flag to false makes its listener hide the
     * show-more button and lift the line limit. Does nothing before a view model is bound.
     */
    private void clearShowMoreFlag() {
        if (viewModel != null) {
            viewModel.showMoreVisible.setValue(false);
        }
    }

    /**
     * Sets the card's elevation to zero, so it draws no elevation shadow.
     */
    public void resetElevation() {
        cardView.setElevation(0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Runs only when bounds change, so new text that keeps the same bounds does not re-check
        // truncation. A layout before setViewModel skips the check.
        if (changed && viewModel != null) {
            // The flag is true only for non-blank text that UiUtil.isEllipsized reports as
            // ellipsized. Example: non-blank text for which that check returns true gives true,
            // which shows the button and caps the label at four lines. Blank or empty text gives
            // false without running the check, since && stops at the blank test.
            Boolean isArrivalInstructionsOverflowing = !StringUtils.isBlank(arrivalInstructionsLabel.getText()) && UiUtil.isEllipsized(arrivalInstructionsLabel);
            viewModel.showMoreVisible.setValue(isArrivalInstructionsOverflowing);
        }
    }

    /**
     * Zeroes the padding on the inner root view from the layout, not on this FrameLayout itself.
     */
    public void resetPadding() {
        rootView.setPadding(0, 0, 0, 0);
    }

    @Override
    public void setViewModel(ViewModelBinder viewModel) {
        // Any other binder type returns here with no change, leaving the previous view model and
        // its subscriptions in place.
        if (!(viewModel instanceof ProviderDepartmentViewModel)) {
            return;
        }

        this.viewModel = (ProviderDepartmentViewModel)viewModel;

        // Release runs after the field is replaced and before any new subscription is made, keyed
        // on this view just as every subscription below is.
        PEBindingManager.release(this);

        // Most bindings here use subscribeAndNotify and share one pattern: a null LocalizedText
        // passes null to SessionUtil.setLabelText, and otherwise the text is resolved against the
        // view's context.
        this.viewModel.providerName.subscribeAndNotify(this, new IPEChangeEventListener<ProviderDepartmentView, LocalizedText>() {
            @Override
            public void onChange(ProviderDepartmentView arg, LocalizedText oldValue, LocalizedText newValue) {
                SessionUtil.setLabelText(providerNameLabel, newValue == null ? null : newValue.getString(arg.getContext()));
            }
        });

        this.viewModel.providerType.subscribeAndNotify(this, new IPEChangeEventListener<ProviderDepartmentView, LocalizedText>() {
            @Override
            public void onChange(ProviderDepartmentView arg, LocalizedText oldValue, LocalizedText newValue) {
                SessionUtil.setLabelText(providerTypeLabel, newValue == null ? null : newValue.getString(arg.getContext()));
            }
        });

        this.viewModel.departmentName.subscribeAndNotify(this, new IPEChangeEventListener<ProviderDepartmentView, LocalizedText>() {
            @Override
            public void onChange(ProviderDepartmentView arg, LocalizedText oldValue, LocalizedText newValue) {
                SessionUtil.setLabelText(departmentNameLabel, newValue == null ? null : newValue.getString(arg.getContext()));
            }
        });

        this.viewModel.arrivalLocation.subscribeAndNotify(this, new IPEChangeEventListener<ProviderDepartmentView, LocalizedText>() {
            @Override
            public void onChange(ProviderDepartmentView arg, LocalizedText oldValue, LocalizedText newValue) {
                SessionUtil.setLabelText(arrivalLocationLabel, newValue == null ? null : newValue.getString(arg.getContext()));
            }
        });

        this.viewModel.departmentAddress.subscribeAndNotify(this, new IPEChangeEventListener<ProviderDepartmentView, LocalizedText>() {
            @Override
            public void onChange(ProviderDepartmentView arg, LocalizedText oldValue, LocalizedText newValue) {
                SessionUtil.setLabelText(departmentAddressLabel, newValue == null ? null : newValue.getString(arg.getContext()));
            }
        });

        this.viewModel.arrivalInstructions.subscribeAndNotify(this, new IPEChangeEventListener<ProviderDepartmentView, LocalizedText>() {
            @Override
            public void onChange(ProviderDepartmentView arg, LocalizedText oldValue, LocalizedText newValue) {
                SessionUtil.setLabelText(arrivalInstructionsLabel, newValue == null ? null : newValue.getString(arg.getContext()));

                // Both click listeners are reassigned on every instructions change. They call
                // clearShowMoreFlag, which reads the viewModel field at click time, so taps affect
                // whichever model is bound then.
                arrivalInstructionsLabel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearShowMoreFlag();
                    }
                });
                // The button text comes from a string resource, not from the view model, and is
                // set again on each change.
                showMoreButton.setText(R.string.wp_generic_show_more);
                showMoreButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearShowMoreFlag();
                    }
                });
            }
        });

        // Only this property is bound with subscribe instead of subscribeAndNotify. A true value
        // shows the button and limits the label to four lines; false hides the button and sets
        // Integer.MAX_VALUE lines, which removes the limit.
        this.viewModel.showMoreVisible.subscribe(this, new IPEChangeEventListener<ProviderDepartmentView, Boolean>() {
            @Override
            public void onChange(ProviderDepartmentView arg, Boolean oldValue, Boolean newValue) {
                showMoreButton.setVisibility(newValue ? View.VISIBLE : View.GONE);
                arrivalInstructionsLabel.setMaxLines(newValue ? 4 : Integer.MAX_VALUE);
            }
        });

        this.viewModel.departmentPhone.subscribeAndNotify(this, new IPEChangeEventListener<ProviderDepartmentView, LocalizedText>() {
            @Override
            public void onChange(ProviderDepartmentView arg, LocalizedText oldValue, LocalizedText newValue) {
                SessionUtil.setLabelText(departmentPhoneLabel, newValue == null ? null : newValue.getString(arg.getContext()));
            }
        });

        this.viewModel.callButtonViewModel.subscribeAndNotify(this, new IPEChangeEventListener<ProviderDepartmentView, ButtonViewModel>() {
            @Override
            public void onChange(ProviderDepartmentView arg, ButtonViewModel oldValue, ButtonViewModel newValue) {
                // A null button model hides the call button and detaches its listener, and the
                // phone label goes back to automatic accessibility so screen readers can reach the
                // number.
                if (newValue == null) {
                    callButton.setOnClickListener(null);
                    callButton.setVisibility(GONE);
                    // Restore accessibility on the phone number when there is no call button
                    departmentPhoneLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                } else {
                    callButton.setVisibility(VISIBLE);
                    callButton.setText(newValue.getText(getContext()));
                    callButton.setIcon(newValue.getDrawable(getContext()));
                    // Turn off accessibility on the phone number if the call button is visible
                    departmentPhoneLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

                    // The listener re-checks the viewModel field and calls callDepartment on the
                    // model bound at click time, which may differ from the one that produced this
                    // ButtonViewModel.
                    callButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (viewModel != null) {
                                ProviderDepartmentView.this.viewModel.callDepartment(arg.getContext());
                            }
                        }
                    });
                }
            }
        });

        this.viewModel.callButtonDescription.subscribeAndNotify(this, new IPEChangeEventListener<ProviderDepartmentView, LocalizedText>() {
            @Override
            public void onChange(ProviderDepartmentView arg, LocalizedText oldValue, LocalizedText newValue) {
                // The content description is bound separately from the button model, so it can
                // change without touching the text, icon or listener.
                callButton.setContentDescription(newValue == null ? null : newValue.getString(arg.getContext()));
            }
        });

        this.viewModel.mapButtonViewModel.subscribeAndNotify(this, new IPEChangeEventListener<ProviderDepartmentView, ButtonViewModel>() {
            @Override
            public void onChange(ProviderDepartmentView arg, ButtonViewModel oldValue, ButtonViewModel newValue) {
                // Without a map model the button is hidden with no listener, and the address label
                // is marked as important for accessibility again.
                if (newValue == null) {
                    mapButton.setVisibility(GONE);
                    mapButton.setOnClickListener(null);
                    // Restore accessibility on the department address when there is no map button
                    departmentAddressLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                } else {
                    mapButton.setVisibility(VISIBLE);
                    mapButton.setText(newValue.getText(getContext()));
                    mapButton.setIcon(newValue.getDrawable(getContext()));
                    // Turn off accessibility on the department address if the map button is visible
                    departmentAddressLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

                    // As with the call button, the click goes to openMap on the currently bound
                    // view model and is ignored if none is set.
                    mapButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (viewModel != null) {
                                ProviderDepartmentView.this.viewModel.openMap(arg.getContext());
                            }
                        }
                    });
                }
            }
        });

        this.viewModel.mapButtonDescription.subscribeAndNotify(this, new IPEChangeEventListener<ProviderDepartmentView, LocalizedText>() {
            @Override
            public void onChange(ProviderDepartmentView arg, LocalizedText oldValue, LocalizedText newValue) {
                mapButton.setContentDescription(newValue == null ? null : newValue.getString(arg.getContext()));
            }
        });

        this.viewModel.providerImage.subscribeAndNotify(this, new IPEChangeEventListener<ProviderDepartmentView, ImageSource2>() {
            @Override
            public void onChange(ProviderDepartmentView arg, ImageSource2 oldValue, ImageSource2 newValue) {
                if (newValue == null) {
                    providerImageView.setVisibility(View.GONE);
                } else {
                    providerImageView.setVisibility(VISIBLE);
                    // The name passed with the image is read from providerName's value at the
                    // moment the image changes, so a later name change alone does not reload the
                    // image. A missing model, value or string becomes an empty string.
                    LocalizedText providerNameText = ProviderDepartmentView.this.viewModel == null ? null : ProviderDepartmentView.this.viewModel.providerName.getValue();
                    String providerName = providerNameText == null ? null : providerNameText.getString(arg.getContext());
                    providerImageView.loadImage(newValue, providerName == null ? "" : providerName);
                }
            }
        });
    }
}
