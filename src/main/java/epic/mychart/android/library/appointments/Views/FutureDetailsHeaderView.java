/*
 * Heads an appointment's details with the visit type, the date and an organization label that can
 * show an external-data icon. The layout is inflated once and themed header text colors are
 * applied. setViewModel then subscribes to five values of an AppointmentDetailsViewModel, each
 * updating one part of the header. The organization label's text, visibility and icon come from
 * three separate values, so its look depends on the latest of each.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.ViewModels.AppointmentDetailsViewModel;
import epic.mychart.android.library.appointments.ViewModels.ViewModelBinder;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.customviews.ExternalDataCompoundLabel;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * A header view showing the visit type, date and organization of an appointment.
 */
public class FutureDetailsHeaderView extends FrameLayout implements DetailViewModelBinder {
    @Keep
    public FutureDetailsHeaderView(Context context) {
        super(context);
        initViews();
    }

    public FutureDetailsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FutureDetailsHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Set once in initViews and then written by the subscriptions in setViewModel.
     */
    private TextView visitTypeLabel;
    private TextView dateLabel;
    private ExternalDataCompoundLabel organizationLabel;

    private void initViews() {
        // The layout is inflated without a parent, so its root layout params are not applied. The
        // explicit params make it fill the width and wrap its height.
        View view = inflate(getContext(), R.layout.wp_future_details_header_view, null);
        addView(view,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        visitTypeLabel = (TextView)view.findViewById(R.id.wp_future_details_header_visit_type_label);
        dateLabel = (TextView)view.findViewById(R.id.wp_future_details_header_date_label);
        organizationLabel = (ExternalDataCompoundLabel)view.findViewById(R.id.wp_future_details_organization_compound_label);

        // The external-data image in the organization label uses the large external image size.
        organizationLabel.setImageSizeResource(R.dimen.wp_external_image_large_size);


        // Header text colors are branded only when a current theme exists; otherwise the colors
        // from the layout stay.
        IPETheme theme = ContextProvider.getCurrentTheme();
        if (theme != null) {
            int textColor = theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR);
            visitTypeLabel.setTextColor(textColor);
            dateLabel.setTextColor(textColor);
        }
    }

    @Override
    public void setViewModel(ViewModelBinder viewModel) {
        // Other model types, and null, are ignored, and the existing bindings stay in place.
        if (!(viewModel instanceof AppointmentDetailsViewModel)) {
            return;
        }

        AppointmentDetailsViewModel vm = (AppointmentDetailsViewModel) viewModel;
        // Earlier bindings are released, so only the new model drives the header.
        PEBindingManager.release(this);

        vm.headerText.subscribeAndNotify(this, new IPEChangeEventListener<FutureDetailsHeaderView, LocalizedText>() {
            @Override
            public void onChange(@NonNull FutureDetailsHeaderView originator, @Nullable LocalizedText oldValue, @Nullable LocalizedText newValue) {
                // A null value is passed to SessionUtil.setLabelText as null text.
                SessionUtil.setLabelText(originator.visitTypeLabel, newValue == null ? null : newValue.getString(getContext()));
            }
        });
        vm.dateText.subscribeAndNotify(this, new IPEChangeEventListener<FutureDetailsHeaderView, LocalizedText>() {
            @Override
            public void onChange(@NonNull FutureDetailsHeaderView originator, @Nullable LocalizedText oldValue, @Nullable LocalizedText newValue) {
                SessionUtil.setLabelText(originator.dateLabel, newValue == null ? null : newValue.getString(getContext()));
            }
        });
        vm.organizationText.subscribeAndNotify(this, new IPEChangeEventListener<FutureDetailsHeaderView, LocalizedText>() {
            @Override
            public void onChange(@NonNull FutureDetailsHeaderView originator, @Nullable LocalizedText oldValue, @Nullable LocalizedText newValue) {
                // The text and the tertiary body style are set together on every change.
                originator.organizationLabel.setLabelAndAppearance(newValue == null ? null : newValue.getString(getContext()), R.style.WP_Text_Body_Tertiary);
            }
        });
        vm.hasNewActivity.subscribeAndNotify(this, new IPEChangeEventListener<FutureDetailsHeaderView, Boolean>() {
            @Override
            public void onChange(@NonNull FutureDetailsHeaderView originator, @Nullable Boolean oldValue, @Nullable Boolean newValue) {
                // The label's visibility follows hasNewActivity alone. True shows it with the
                // external icon, while false or null hides it whatever its text.
                if (newValue != null && newValue.booleanValue()) {
                    originator.organizationLabel.setShowExternalIcon(true);
                    originator.organizationLabel.setVisibility(VISIBLE);
                } else {
                    originator.organizationLabel.setVisibility(GONE);
                }
            }
        });
        vm.organizationInfo.subscribeAndNotify(this, new IPEChangeEventListener<FutureDetailsHeaderView, OrganizationInfo>() {
            @Override
            public void onChange(@NonNull FutureDetailsHeaderView originator, @Nullable OrganizationInfo oldValue, @Nullable OrganizationInfo newValue) {
                // Only an external organization sets the icon. A null or non-external value leaves
                // the current icon untouched.
                if (newValue != null && newValue.isExternal()) {
                    originator.organizationLabel.setIcon(newValue);
                }
            }
        });
    }
}
