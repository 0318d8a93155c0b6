/*
 * Shows a patient's COVID vaccine or test status before login, switching between a loading view, a
 * content view with name, icon and status text, and an error message. initialize must be called
 * first: it stores the collaborators, registers a resume observer, inflates the layout and then
 * hooks up or creates the PreloginCovidStatusModel. The model's change listener drives
 * onLoadingStatusChanged, which picks the visible state. The details and barcode buttons open
 * bottom sheets; if the status has timed out they instead set a pending flag and reset the model,
 * and showLoadedStatus opens the sheet after the next successful load.
 */
package com.brivitra.patientengagement.infectioncontrol.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.fragments.CovidBarcodeBottomSheetFragment;
import com.brivitra.patientengagement.infectioncontrol.fragments.CovidStatusBottomSheetFragment;
import com.brivitra.patientengagement.infectioncontrol.models.CovidTestingStatus;
import com.brivitra.patientengagement.infectioncontrol.models.CovidVaccineStatus;
import com.brivitra.patientengagement.infectioncontrol.models.InfectionControlStatus;
import com.brivitra.patientengagement.infectioncontrol.models.InfectionControlStatusViewModel;
import com.brivitra.patientengagement.infectioncontrol.models.PreloginCovidStatusModel;
import com.brivitra.patientengagement.infectioncontrol.utilities.CovidStatusText;
import com.brivitra.patientengagement.infectioncontrol.utilities.InfectionControlUtilities;

public class PreloginCovidStatusWidget extends FrameLayout implements LiveModel.ILiveModelHolder {
    /**
     * Set only by initialize; the model is either passed in there or created by loadModel, and is
     * then shared by the lifecycle observer, the binding code and both sheet launchers.
     */
    private LifecycleOwner m_lifecycleOwner;
    private InfectionControlStatusViewModel m_statusConfig;
    private IAuthenticationComponentAPI.IPhonebookEntry m_phonebookEntry;
    private IPETheme m_theme;
    private PreloginCovidStatusModel m_statusModel;

    /**
     * Set when a sheet was requested while the status had timed out; showLoadedStatus clears and
     * serves one of them after the reload succeeds.
     */
    private boolean m_pendingBarcodesRequest;
    private boolean m_pendingDetailsRequest;

    private ViewGroup m_rootView;
    private View m_loadingView;
    private TextView m_loadingMessage;
    private ViewGroup m_contentView;
    private ImageView m_statusIcon;
    private TextView m_statusText;
    /**
     * Captured right after inflation so bindCovidStatus can restore it before applying a warning
     * or success color on a later re-bind.
     */
    private ColorStateList m_defaultStatusTextColor;
    private TextView m_nameText;
    private CoreButton m_detailsButton;
    private CoreButton m_barcodesButton;
    private TextView m_errorText;

    /**
     * None of the constructors inflates anything; the child views exist only after initialize has
     * called initViews.
     */
    public PreloginCovidStatusWidget(Context context) {
        super(context);
    }

    public PreloginCovidStatusWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreloginCovidStatusWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each view is null-checked, so this can run before initViews has found the views.
     */
    private void showLoading() {
        if (m_loadingView != null) {
            m_loadingView.setVisibility(VISIBLE);
            m_loadingMessage.setText(getContext().getString(R.string.wp_infection_control_prelogin_covid_loading_text));
        }
        if (m_contentView != null) {
            m_contentView.setVisibility(GONE);
        }
        if (m_errorText != null) {
            m_errorText.setVisibility(GONE);
        }
    }

    /**
     * Unlike showLoading, this dereferences every view directly and so needs initViews to have
     * run.
     */
    private void showErrorText(String message) {
        m_errorText.setText(message);
        m_loadingView.setVisibility(GONE);
        m_contentView.setVisibility(GONE);
        m_errorText.setVisibility(VISIBLE);
    }

    private void showGeneralError() {
        showErrorText(getContext().getString(R.string.wp_infection_control_prelogin_covid_general_loading_error));
    }

    /**
     * The layout is attached to this widget, and m_theme must already be set because it is applied
     * to both buttons here. The barcodes button gets its click listener only later, in
     * showLoadedStatus, when a health card can be viewed.
     */
    private void initViews() {
        m_rootView = (ViewGroup) FrameLayout.inflate(getContext(), R.layout.prelogin_covid_fragment, this);
        m_loadingView = m_rootView.findViewById(R.id.wp_covid_status_loadingview);
        m_loadingMessage = m_loadingView.findViewById(R.id.wp_loading_message);
        m_contentView = m_rootView.findViewById(R.id.wp_prelogin_covid_status_content);
        m_statusIcon = m_rootView.findViewById(R.id.wp_prelogin_covid_status_icon);
        m_statusText = m_rootView.findViewById(R.id.wp_prelogin_covid_status_text);
        m_defaultStatusTextColor = m_statusText.getTextColors();
        m_nameText = m_rootView.findViewById(R.id.wp_prelogin_covid_name_text);
        m_detailsButton = m_rootView.findViewById(R.id.wp_prelogin_covid_show_details_button);
        m_barcodesButton = m_rootView.findViewById(R.id.wp_prelogin_covid_show_barcodes_button);
        m_errorText = m_rootView.findViewById(R.id.wp_prelogin_covid_status_errortext);

        showLoading();
        m_detailsButton.setOnClickListener(v -> onDetailsClicked(v));
        m_detailsButton.setThemeOverride(m_theme);
        m_barcodesButton.setThemeOverride(m_theme);
    }

    private void onDetailsClicked(View view) {
        showDetailsSheet();
    }

    private void onBarcodesClicked(View view) {
        showBarcodeSheet();
    }

    /**
     * A vaccine counts only when its status is Completed or InProgress, and a test only when
     * Detected, NotDetected or Pending. The test result is shown only when there is a test and no
     * vaccine; every other combination, including having both, goes to the vaccine branch.
     */
    private void bindCovidStatus(InfectionControlStatus status, PatientContext patientContext) {
        m_nameText.setText(getResources().getString(R.string.wp_infection_control_prelogin_covid_primary_text, status.getPatientDisplayName()));
        // The same view is re-bound after each reload, so a warning or success color left from an
        // earlier bind is cleared first.
        m_statusText.setTextColor(m_defaultStatusTextColor);
        boolean hasVaccine = true;
        switch (status.getVaccineStatus()) {
            case Completed:
            case InProgress:
                break;
            default:
                hasVaccine = false;
        }

        boolean hasTest = true;
        switch (status.getTestingStatus()) {
            case Detected:
            case NotDetected:
            case Pending:
                break;
            default:
                hasTest = false;
                break;
        }

        // If there is a known test and no vaccine, show the test result
        if (!hasVaccine && hasTest) {
            // A Detected result gets the critical beaker and the warning color; NotDetected and
            // Pending get the plain beaker in the default color.
            if (status.getTestingStatus() == CovidTestingStatus.Detected) {
                m_statusIcon.setImageResource(R.drawable.beakerwithcritical_emblem);
                m_statusText.setTextColor(InfectionControlUtilities.WARNING_COLOR);
            } else {
                m_statusIcon.setImageResource(R.drawable.beaker_emblem);
            }

            String statusText = CovidStatusText.getTestStatusText(getContext(), status.getTestingStatus());
            // A null text switches to the general error, which also hides the content view that
            // showLoadedStatus has just made visible.
            if (statusText == null) {
                showGeneralError();
            } else {
                m_statusText.setText(statusText);
            }
        } else {
            // The organization may be null, in which case the reconciliation warning icon is
            // skipped.
            IPEOrganization org = patientContext.getOrganization();
            if (org != null && org.isFeatureAvailable(SupportedFeature.COVID_VACCINE_RECONCILIATION) && status.hasUnreconciledVaccine()) {
                m_statusIcon.setImageResource(R.drawable.syringe_emblem_yield);
                m_statusIcon.setContentDescription(getResources().getString(R.string.wp_infection_control_warning_banner_icon_accessibility_text));
            }

            // Checked after the reconciliation warning, so a completed vaccine with the green
            // light replaces the yield icon with the check. When neither condition holds, the icon
            // is left as it was.
            if (status.getVaccineStatus() == CovidVaccineStatus.Completed && status.getShowVaccineGreenLight()) {
                m_statusIcon.setImageResource(R.drawable.wp_icon_circle_check);
                m_statusText.setTextColor(InfectionControlUtilities.SUCCESS_COLOR);
            }

            String statusText = CovidStatusText.getVaccineStatusText(getContext(), status.getVaccineStatus(), status.getVaccineDosesAdministered(), status.getVaccineDosesRequired(), false, status.getShowVaccineGreenLight());
            if (statusText == null) {
                showGeneralError();
            } else {
                m_statusText.setText(statusText);
            }
        }
    }

    /**
     * Runs when the model reports SUCCESS, and fails over to the general error when no status is
     * available.
     */
    private void showLoadedStatus() {
        if (m_loadingView != null) {
            m_loadingView.setVisibility(GONE);
        }
        if (m_errorText != null) {
            m_errorText.setVisibility(GONE);
        }

        if (m_statusModel == null || m_statusModel.getCovidStatus() == null) {
            showGeneralError();
            return;
        }

        InfectionControlStatus covidStatus = m_statusModel.getCovidStatus();
        // Hidden first so a re-bind does not keep the button from an earlier load; it is shown
        // again only with a patient context that can view a health card.
        m_barcodesButton.setVisibility(GONE);
        if (m_statusModel.getPatientContext() != null && InfectionControlUtilities.canViewAnyHealthCard(covidStatus, m_statusModel.getPatientContext())) {
            setBarcodesClickListener();
            m_barcodesButton.setVisibility(VISIBLE);
        }

        // Made visible before binding so that a null status text in bindCovidStatus can still hide
        // the content again through showGeneralError.
        m_contentView.setVisibility(VISIBLE);
        bindCovidStatus(covidStatus, m_statusModel.getPatientContext());

        // Only one pending request is served per load, details first; if both were set, the
        // barcodes flag stays set until a later successful load.
        if (m_pendingDetailsRequest) {
            m_pendingDetailsRequest = false;
            showDetailsSheet();
        } else if (m_pendingBarcodesRequest) {
            m_pendingBarcodesRequest = false;
            showBarcodeSheet();
        }
    }

    /**
     * An existing model gets the new listener and an immediate refresh of its current state;
     * otherwise a new model is built with the listener, which routes its later status changes to
     * onLoadingStatusChanged.
     */
    private void loadModel() {
        PreloginCovidStatusModel.CovidStatusListener listener = () -> onLoadingStatusChanged();

        if (m_statusModel != null) {
            m_statusModel.setChangeListener(listener);
            onLoadingStatusChanged(); // to refresh if we already had a result
        } else {
            showLoading();
            m_statusModel = new PreloginCovidStatusModel(getContext(), m_lifecycleOwner, m_statusConfig, m_phonebookEntry, m_theme, listener);
        }
    }

    /**
     * FAILURE shows the model's lost-access message when it is non-empty, otherwise the general
     * error; UNSPECIFIED is treated as still loading.
     */
    private void onLoadingStatusChanged() {
        if (m_statusModel == null) {
            return;
        }

        switch (m_statusModel.getLoadingStatus()) {
            case UNSPECIFIED:
            case LOADING:
                showLoading();
                break;
            case SUCCESS:
                showLoadedStatus();
                break;
            case FAILURE:
                if (!StringUtils.isNullOrEmpty(m_statusModel.getLostAccessMessage())) {
                    showErrorText(m_statusModel.getLostAccessMessage());
                } else {
                    showGeneralError();
                }
                break;
            default:
                showGeneralError();
                break;
        }
    }

    @Override
    public LiveModel getLiveModel() {
        return m_statusModel;
    }

    /**
     * Does nothing without a lifecycle owner, and each call adds another observer. On every
     * resume, a model that already holds a status is reset, unless the authentication API is
     * missing or reports a current restricted-access session.
     */
    public void observeLifecycle() {
        if (m_lifecycleOwner != null) {
            m_lifecycleOwner.getLifecycle().addObserver(new LifecycleObserver() {
                @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                public void reloadCovidStatusIfNecessary() {
                    if (m_statusModel != null && m_statusModel.getCovidStatus() != null) {
                        IAuthenticationComponentAPI authApi = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
                        if (authApi != null && !authApi.hasCurrentRestrictedAccessSession()) {
                            m_statusModel.reset();
                        }
                    }
                }
            });
        }
    }

    /**
     * Order matters: the fields must be set before initViews, which applies m_theme, and before
     * loadModel, which passes them all to a new model.
     */
    public void initialize(LifecycleOwner lifecycleOwner,
                           InfectionControlStatusViewModel statusConfig,
                           IAuthenticationComponentAPI.IPhonebookEntry contact,
                           IPETheme theme,
                           PreloginCovidStatusModel statusModel) {
        m_lifecycleOwner = lifecycleOwner;
        m_statusConfig = statusConfig;
        m_phonebookEntry = contact;
        m_theme = theme;
        m_statusModel = statusModel;

        observeLifecycle();

        initViews();

        loadModel();
    }

    /**
     * Attached only from showLoadedStatus, when the barcodes button is made visible.
     */
    private void setBarcodesClickListener() {
        m_barcodesButton.setOnClickListener(v -> onBarcodesClicked(v));
    }

    /**
     * Does nothing without a model and patient context. A timed-out status is not shown: the
     * request is remembered, the loading view appears and the model is reset, and showLoadedStatus
     * opens the sheet after the reload succeeds.
     */
    private void showBarcodeSheet() {
        if (m_statusModel != null && m_statusModel.getPatientContext() != null) {
            if (m_statusModel.isStatusTimedOut()) {
                m_pendingBarcodesRequest = true;
                showLoading();
                m_statusModel.reset();
                return;
            }

            DialogFragment bottomSheet = CovidBarcodeBottomSheetFragment.newInstance(
                    m_statusModel.getCovidStatus(),
                    m_statusModel.getPatientContext());

            // A fragment manager exists only when the view's context is a FragmentActivity;
            // otherwise the sheet is silently not shown.
            FragmentManager fm = null;
            if (getContext() instanceof FragmentActivity) {
                fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
            }

            if (fm != null) {
                bottomSheet.show(fm, "covidBarcodeBottomSheet");
            }
        }
    }

    /**
     * Follows the same timeout and pending-request path as showBarcodeSheet, but opens the status
     * details sheet.
     */
    private void showDetailsSheet() {
        if (m_statusModel != null && m_statusModel.getPatientContext() != null) {
            if (m_statusModel.isStatusTimedOut()) {
                m_pendingDetailsRequest = true;
                showLoading();
                m_statusModel.reset();
                return;
            }

            DialogFragment bottomSheet = CovidStatusBottomSheetFragment.newInstance(m_statusModel.getCovidStatus(), m_statusModel.getPatientContext(), true);

            FragmentManager fm = null;
            if (getContext() instanceof FragmentActivity) {
                fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
            }

            if (fm != null) {
                bottomSheet.show(fm, "covidBottomSheet");
            }
        }
    }

}
