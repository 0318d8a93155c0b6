/*
 * Drives an appointment arrival banner by exposing observable title, body, button label,
 * visibility, text color, background color and icon for a view to bind to. The constructor taking
 * an appointment and onAppointmentEvent both feed updateBanner, which picks colors and icon from
 * the organization theme by arrival status and stores text sources for title, body and button.
 * Those text sources compute their strings only when resolve is called with a Context, so proxy
 * state from SessionStore is read at that point. Taps go through performAction, which hands the
 * current appointment to the ArrivalListener given to the constructor or to setListener.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayUtils;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.utilities.SessionStore;
import epic.mychart.android.library.utilities.StringUtil;

public class ArrivalBannerViewModel implements ViewModelBinder {
    /**
     * Latest appointment from the constructor or onAppointmentEvent; performAction reads it, so it
     * must be replaced on every event.
     */
    private Appointment appointment;
    private ArrivalListener listener;

    /**
     * Observables start as null text, hidden banner and zero colors and icon, which is what a view
     * sees until updateBanner finishes with a theme.
     */
    public final PEChangeObservable<LocalizedText> title;
    public final PEChangeObservable<LocalizedText> body;
    public final PEChangeObservable<Boolean> visible;
    public final PEChangeObservable<LocalizedText> buttonLabel;
    public final PEChangeObservable<Integer> textColor;
    public final PEChangeObservable<Integer> backgroundColor;
    public final PEChangeObservable<Integer> iconRes;

    /**
     * Leaves every observable at its blank or hidden start value until onAppointmentEvent supplies
     * an appointment.
     */
    public ArrivalBannerViewModel() {
        title = new PEChangeObservable<>(null);
        body = new PEChangeObservable<>(null);
        visible = new PEChangeObservable<>(false);
        buttonLabel = new PEChangeObservable<>(null);
        textColor = new PEChangeObservable<>(0);
        backgroundColor = new PEChangeObservable<>(0);
        iconRes = new PEChangeObservable<>(0);
    }

    public ArrivalBannerViewModel(Appointment appt, ArrivalListener listener) {
        // Must run first because updateBanner writes into the observables that this() creates.
        this();
        this.appointment = appt;
        this.listener = listener;
        updateBanner(appt);
    }

    /**
     * The appointment must be non-null, since its arrival status is read without a check; it is
     * also captured by the three text sources, which switch on its status again when resolved.
     */
    private void updateBanner(final Appointment appointment) {
        IPETheme theme;
        boolean showBanner = false;
        int textColor = 0;
        int bgColor = 0;
        int iconRes = 0;

        // Each null check asks ContextProvider for a new organization context, so the theme lookup
        // builds up to three contexts.
        if ((ContextProvider.getInstance().createOrganizationContext() != null) && (ContextProvider.getInstance().createOrganizationContext().getOrganization() != null)) {
            theme = ContextProvider.getInstance().createOrganizationContext().getOrganization().getTheme();
        } else {
            theme = null;
        }

        // Without a theme this returns before any observable is set, so the banner keeps its
        // previous values, or stays hidden with empty text on the first call.
        if (theme == null) {
            return;
        }

        Context appContext = MyChartManager.applicationContext;

        switch (appointment.getArrivalStatus()) {
            case SIGNEDIN :
                // A signed-in banner shows only while eCheckIn is enabled and not yet completed;
                // button label (same condition) is non-empty in exactly these cases.
                showBanner = AppointmentDisplayUtils.isECheckInEnabled(appointment) && appointment.getECheckInStatus() != Appointment.ECheckInStatus.Completed;
                textColor = theme.getBrandedColor(appContext, IPETheme.BrandedColor.TINT_COLOR);
                bgColor = theme.getBrandedColor(appContext, IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR);
                iconRes = R.drawable.wp_icon_blue_arrow;
                break;
            // showBanner stays false here, so a checked-in banner is hidden even though its
            // positive colors and check icon are still published.
            case CHECKEDIN :
                textColor = theme.getBrandedColor(appContext, IPETheme.BrandedColor.POSITIVE_TEXT_COLOR);
                bgColor = theme.getBrandedColor(appContext, IPETheme.BrandedColor.POSITIVE_BACKGROUND_COLOR);
                iconRes = R.drawable.wp_icon_circle_check_outline;
                break;
            // Every status other than SIGNEDIN and CHECKEDIN, including DEFAULT, always shows the
            // banner with black text on the theme's warning background.
            default :
                showBanner = true;
                textColor = appContext.getColor(R.color.wp_Black);
                bgColor = theme.getBrandedColor(appContext, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR);
                iconRes = R.drawable.wp_announcements_alert;
                break;
        }

        // Colors and icon are set before the text sources, and all of them only after the theme
        // check passed.
        this.visible.setValue(showBanner);
        this.textColor.setValue(textColor);
        this.backgroundColor.setValue(bgColor);
        this.iconRes.setValue(iconRes);
        // A new source replaces the previous title on each update rather than mutating it.
        this.title.setValue(
                new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                    @Override
                    public String resolve(Context context) {

                        String title;

                        switch (appointment.getArrivalStatus()) {
                            case SIGNEDIN :
                                title = context.getString(R.string.wp_appointment_arrival_next_step_extra_steps_title);
                                break;
                            case CHECKEDIN :
                                title = context.getString(R.string.wp_appointment_arrival_banner_title_checked_in);
                                break;
                            default :
                                // Proxy sessions name the subject by nickname; with no patient
                                // context the self title is used instead.
                                if (!SessionStore.isProxyContext()) {
                                    title = context.getString(R.string.wp_appointment_arrival_banner_title);
                                } else {
                                    PatientContext patientContext = SessionStore.getPatientContext();
                                    if (patientContext != null) {
                                        title = context.getString(R.string.wp_appointment_arrival_banner_title_proxy_subject, patientContext.getPatient().getNickname());
                                    } else {
                                        title = context.getString(R.string.wp_appointment_arrival_banner_title);
                                    }
                                }
                                break;
                        }

                        return title;
                    }
                })
        );
        this.body.setValue(
                new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                    @Override
                    public String resolve(Context context) {

                        // Starts empty; each branch replaces it before the final trim.
                        String message = "";
                        boolean eCheckInEnabled;

                        switch (appointment.getArrivalStatus()) {
                            case SIGNEDIN:
                                // Instructions attached to the appointment win over every built-in
                                // message in all three branches; defaults apply only when they are
                                // null or empty.
                                message = appointment.getPatientNextStepInstructions();
                                if (StringUtil.isNullOrEmpty(message)) {
                                    eCheckInEnabled = AppointmentDisplayUtils.isECheckInEnabled(appointment) && appointment.getECheckInStatus() != Appointment.ECheckInStatus.Completed;
                                    if (eCheckInEnabled) {
                                        // An ED visit that is in progress inserts the ED
                                        // self-registration term into the same format string; all
                                        // other cases insert the eCheckIn term.
                                        if (appointment.isUpcomingED() && appointment.isInProgress()) {
                                            message = context.getString(R.string.wp_appointment_arrival_next_step_echeckin_message, CustomStrings.getString(context, CustomStrings.StringType.ED_SELF_REGISTRATION));
                                        } else {
                                            message = context.getString(R.string.wp_appointment_arrival_next_step_echeckin_message, CustomStrings.getString(context, CustomStrings.StringType.ECHECKIN));
                                        }
                                    } else {
                                        message = context.getString(R.string.wp_appointment_arrival_nextstep_default_message);
                                    }
                                }
                                break;
                            case CHECKEDIN:
                                message = appointment.getPatientNextStepInstructions();
                                if (StringUtil.isNullOrEmpty(message)) {
                                    message = context.getString(R.string.wp_appointment_arrival_nextstep_checkedin_message);
                                }
                                break;
                            default:
                                message = appointment.getPatientNextStepInstructions();
                                if (StringUtil.isNullOrEmpty(message)) {
                                    // Same proxy and no-patient-context fallback as the title,
                                    // using the body strings.
                                    if (!SessionStore.isProxyContext()) {
                                        message = context.getString(R.string.wp_appointment_arrival_banner_body);
                                    } else {
                                        // Proxy messages are returned untrimmed
                                        PatientContext patientContext = SessionStore.getPatientContext();
                                        if (patientContext != null) {
                                            return context.getString(R.string.wp_appointment_arrival_banner_body_proxy_subject, patientContext.getPatient().getNickname());
                                        } else {
                                            return context.getString(R.string.wp_appointment_arrival_banner_body);
                                        }
                                    }
                                }
                                break;
                        }

                        // message cannot be null here because a null or empty instructions value
                        // was always replaced by a resource string; trimming covers both
                        // instructions and the non-proxy defaults.
                        return message.trim();
                    }
                })
        );
        // An empty label is returned for CHECKEDIN and for SIGNEDIN without pending eCheckIn; any
        // other status gets the check-in button text.
        this.buttonLabel.setValue(
                new LocalizedText.StringText(new LocalizedText.StringText.StringSource() {
                    @Override
                    public String resolve(Context context) {

                        String buttonTitle;

                        switch (appointment.getArrivalStatus()) {
                            case SIGNEDIN:
                                boolean showButton = AppointmentDisplayUtils.isECheckInEnabled(appointment) && appointment.getECheckInStatus() != Appointment.ECheckInStatus.Completed;
                                if (showButton) {
                                    if (appointment.isUpcomingED() && appointment.isInProgress()) {
                                        // Mirrors the body text, so the button names the same ED
                                        // self-registration or eCheckIn term as the message.
                                        buttonTitle = CustomStrings.getString(context, CustomStrings.StringType.ED_SELF_REGISTRATION);
                                    } else {
                                        buttonTitle = CustomStrings.getString(context, CustomStrings.StringType.ECHECKIN);
                                    }
                                } else {
                                    buttonTitle = "";
                                }
                                break;
                            case CHECKEDIN:
                                buttonTitle = "";
                                break;
                            default:
                                if (!SessionStore.isProxyContext()) {
                                    buttonTitle = context.getString(R.string.wp_appointment_arrival_banner_button);
                                } else {
                                    PatientContext patientContext = SessionStore.getPatientContext();
                                    if (patientContext != null) {
                                        buttonTitle = context.getString(R.string.wp_appointment_arrival_banner_button_proxy_subject, patientContext.getPatient().getNickname());
                                    } else {
                                        buttonTitle = context.getString(R.string.wp_appointment_arrival_banner_button);
                                    }
                                }
                                break;
                        }

                        return buttonTitle;
                    }
                })
        );
    }

    /**
     * Eligibility is decided entirely by AppointmentDisplayUtils.shouldShowArrivalStatus.
     */
    public static boolean isArrivalEligible(Appointment appointment) {
        return AppointmentDisplayUtils.shouldShowArrivalStatus(appointment);
    }

    /**
     * Does nothing unless a listener, an appointment and a non-empty CSN are all present; a
     * DEFAULT status triggers onCheckIn, every other status onArrivalStatusChanged.
     */
    public void performAction() {
        if (listener != null && appointment != null && !StringUtil.isNullOrEmpty(appointment.getCsn())) {
            if (appointment.getArrivalStatus() == Appointment.ArrivalStatus.DEFAULT) {
                listener.onCheckIn(appointment);
            } else {
                listener.onArrivalStatusChanged(appointment);
            }
        }
    }

    @Override
    public void setListener(Object listener) {
        // Objects of any other type are skipped and the existing listener is kept.
        if (listener instanceof ArrivalListener) {
            this.listener = (ArrivalListener) listener;
        }
    }

    @Override
    public void onAppointmentEvent(AppointmentBinding appointmentBinding) {
        // Stores the appointment before rebuilding so that a later performAction acts on this same
        // appointment.
        appointment = appointmentBinding.appointment;
        updateBanner(appointment);
    }

    /**
     * Receives the appointment from performAction; which method fires depends only on whether its
     * arrival status is DEFAULT.
     */
    public interface ArrivalListener {
        void onCheckIn(Appointment appointment);
        void onArrivalStatusChanged(Appointment appointment);
    }
}
