/*
 * Base class for banner view models. Subclasses keep the banner's pending state in protected
 * fields, and pushValuesToObservables copies that state into public observables that a view can
 * watch. Before copying, it applies the purpose style: an icon and colors taken from the current
 * theme. setAppointment stores the appointment and refreshes that theme, and styling is skipped
 * while the theme or purpose is null. setListener accepts any object but keeps it only if it
 * implements BannerListener.
 */
package epic.mychart.android.library.appointments.ViewModels;

import android.content.Context;

import com.brivitra.patientengagement.core.mvvmObserver.PEChangeObservable;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.customobjects.LocalizedText;
import epic.mychart.android.library.customobjects.MyChartManager;

public abstract class BannerViewModel {
    /**
     * Each purpose selects one icon and one color set in applyPurposeStyle.
     */
    public enum BannerPurpose { SUCCESS, INFORMATIONAL, WARNING, CRITICAL }

    /**
     * Observables for the banner's view.
     */
    public final PEChangeObservable<LocalizedText> leftIcon = new PEChangeObservable<>(null);
    public final PEChangeObservable<LocalizedText> rightIcon = new PEChangeObservable<>(null);
    /**
     * Starts false, so the banner stays hidden until pushValuesToObservables copies a true visible
     * field.
     */
    public final PEChangeObservable<Boolean> visibility = new PEChangeObservable<>(false);
    public final PEChangeObservable<LocalizedText> trailingIcon = new PEChangeObservable<>(null);
    /**
     * These observables carry the Observable suffix to keep them apart from the int fields
     * topPadding and bottomPadding that feed them.
     */
    public final PEChangeObservable<Integer> topPaddingObservable = new PEChangeObservable<>(0);
    public final PEChangeObservable<Integer> bottomPaddingObservable = new PEChangeObservable<>(0);
    /**
     * These four observables change only in applyPurposeStyle and stay 0 until a purpose is
     * styled. accentColor is set only for INFORMATIONAL, so switching to another purpose leaves
     * the earlier tint color in place.
     */
    public final PEChangeObservable<Integer> iconResId = new PEChangeObservable<>(0);
    public final PEChangeObservable<Integer> accentColor = new PEChangeObservable<>(0);
    public final PEChangeObservable<Integer> backgroundColor = new PEChangeObservable<>(0);
    public final PEChangeObservable<Integer> textColor = new PEChangeObservable<>(0);

    public interface BannerListener {
        void onPrimaryAction(Appointment appt);
        void onSecondaryAction(Appointment appt);
    }

    protected Appointment appointment;
    /**
     * Null until setAppointment runs. While it is null, applyPurposeStyle does nothing.
     */
    public IPETheme theme;
    protected BannerListener listener;
    protected LocalizedText defaultLeftIcon = null;
    protected LocalizedText defaultRightIcon = null;
    protected LocalizedText defaultTrailingIcon = null;
    protected boolean visible = false;
    protected int topPadding = 0;
    protected int bottomPadding = 0;
    /**
     * Null means no purpose. pushValuesToObservables then leaves the icon and color observables
     * unchanged.
     */
    protected BannerPurpose purpose = null;

    /**
     * The theme is read again on every call, so a banner picks up the theme that is current when
     * its appointment is set.
     */
    public void setAppointment(Appointment appointment) {
        this.appointment = appointment;
        theme = ContextProvider.getCurrentTheme();
    }

    public abstract void refreshContent();

    /**
     * Applies the purpose style and pushes the stored values to the observables.
     */
    protected void pushValuesToObservables() {
        // The style is applied first, so the icon and colors already hold the new purpose's values
        // when the visibility observable changes.
        applyPurposeStyle(purpose);
        leftIcon.setValue(defaultLeftIcon);
        rightIcon.setValue(defaultRightIcon);
        visibility.setValue(visible);
        trailingIcon.setValue(defaultTrailingIcon);
        topPaddingObservable.setValue(topPadding);
        bottomPaddingObservable.setValue(bottomPadding);
    }

    protected void applyPurposeStyle(BannerPurpose purpose) {
        // Returning early keeps whatever icon and colors were pushed before.
        if (theme == null || purpose == null) {
            return;
        }
        // All theme and resource colors are read up front on every call, whichever purpose is
        // chosen, from the static application context.
        Context context = MyChartManager.applicationContext;
        int positiveBackgroundColor = theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_BACKGROUND_COLOR);
        int informationalBackgroundColor = theme.getBrandedColor(context, IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR);
        int warningBackgroundColor = theme.getBrandedColor(context, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR);
        int negativeBackgroundColor = theme.getBrandedColor(context, IPETheme.BrandedColor.NEGATIVE_BACKGROUND_COLOR);
        int positiveTextColor = theme.getBrandedColor(context, IPETheme.BrandedColor.POSITIVE_TEXT_COLOR);
        int tintColor = theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR);
        int blackColor = context.getResources().getColor(R.color.wp_Black);
        int errorTextColor = context.getResources().getColor(R.color.wp_ErrorTextColor);

        // There is no default branch; every BannerPurpose value has a case.
        switch (purpose) {
            case SUCCESS:
                iconResId.setValue(R.drawable.wp_icon_circle_check_outline);
                backgroundColor.setValue(positiveBackgroundColor);
                textColor.setValue(positiveTextColor);
                break;
            case INFORMATIONAL:
                iconResId.setValue(R.drawable.wp_icon_info);
                accentColor.setValue(tintColor);
                backgroundColor.setValue(informationalBackgroundColor);
                textColor.setValue(tintColor);
                break;
            case WARNING:
                iconResId.setValue(R.drawable.announcements_alert);
                backgroundColor.setValue(warningBackgroundColor);
                textColor.setValue(blackColor);
                break;
            case CRITICAL:
                iconResId.setValue(R.drawable.wp_abnormal);
                backgroundColor.setValue(negativeBackgroundColor);
                textColor.setValue(errorTextColor);
                break;
        }
    }

    /**
     * Takes Object so callers can pass any candidate listener. Anything that is not a
     * BannerListener, including null, leaves the current listener unchanged.
     */
    public void setListener(Object listener) {
        if (listener instanceof BannerListener) {
            this.listener = (BannerListener) listener;
        }
    }

    /**
     * Takes the appointment from an event received from an appointment details view model.
     * @param appointmentBinding the event carrying the appointment
     */
    public void onAppointmentEvent(AppointmentBinding appointmentBinding) {
        // Only the appointment is taken from the event, and the theme is refreshed through
        // setAppointment. A null event throws NullPointerException here.
        setAppointment(appointmentBinding.appointment);
    }
}
