package epic.mychart.android.library.api.classes;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.IPEPerson;

import epic.mychart.android.library.api.interfaces.listeners.IWPMonitoredAppointmentArrivalListener;
import epic.mychart.android.library.api.interfaces.listeners.IWPProminentDisclosureListener;
import epic.mychart.android.library.customobjects.MyChartManager;

import java.util.Locale;

/**
 * This class provides options for configuring the application.  Call
 * WPAPIApplication.initializeApplication(application) once to create the singleton instance.
 */
public class WPAPIApplication extends MyChartManager {
    private Class<? extends Activity> mainActivityClass = null;
    private Class<? extends Activity> idleTimeoutActivityClass = null;
    /**
     * This separate flag lets a caller set the idle-timeout class to null on purpose. Without it,
     * null would mean the default class.
     */
    private boolean idleTimeoutActivityClassSet = false;
    /**
     * Calling this method initializes the singleton instance returned by getApplication().
     * @param mainApplication The main MyChart application singleton instance.
     * @throws Exception Thrown if a second application is initialized. This application type must be a singleton.
     */
    public static void initializeApplication(Application mainApplication) throws Exception {
        // Only the first call creates the singleton. A second call throws before init runs, so the
        // first instance is never replaced or initialized twice.
        if (sMyChartManager != null) {
            throw new Exception("The application is already initialized");
        } else {
            sMyChartManager = new WPAPIApplication();
        }
        sMyChartManager.init(mainApplication);
    }

    /**
     * Returns the singleton instance of this application class, if it has already been initialized. Returns null if not
     * initialised.
     */
    public static WPAPIApplication getApplication() {
        // Returns null both before initialization and when the shared manager was created as some
        // other MyChartManager subclass.
        if (sMyChartManager instanceof WPAPIApplication) {
            return (WPAPIApplication) sMyChartManager;
        }
        return null;
    }

    /**
     * Checks whether screenshot is enabled.
     * @return whether screenshot is enabled.
     */
    public static boolean isScreenshotEnabled() throws Exception{
        return getMyChartManager().isScreenshotEnabledInternal();
    }

    /**
     * Sets screenshot to be enabled or not.
     */
    public static void setScreenshotEnabled(Activity activity, boolean screenshotEnabled) throws Exception{
        getMyChartManager().setScreenshotEnabledInternal(activity, screenshotEnabled);
    }

    private IWPMonitoredAppointmentArrivalListener appointmentArrivalListener;
    private IWPProminentDisclosureListener prominentDisclosureListener;

    private WPAPIApplication() {

    }

    @Override
    protected IWPMonitoredAppointmentArrivalListener getAppointmentArrivalListener() {
        // A null listener falls back to the superclass listener, which gives the documented
        // default behavior.
        if (appointmentArrivalListener != null) {
            return appointmentArrivalListener;
        }
        return super.getAppointmentArrivalListener();
    }

    /**
     * Returns the language locale override for the formatters.
     * @return The language locale override for the formatters.
     */
    public Locale getFormatterLocaleOverride() {
        return getFormatterLocaleOverrideInternal();
    }

    /**
     * Returns an idle timeout activity class for the application, if one has been set.
     *
     * If no idle timeout activity has been specified with the API,
     * this function will return the default class.
     * @return An idle timeout activity class for the application.
     */
    @Override
    public Class<? extends Activity> getIdleTimeoutActivityClass() {
        // When set, this returns idleTimeoutActivityClass even if it is null. Only
        // useDefaultIdleTimeoutActivityClass restores the superclass value.
        return (idleTimeoutActivityClassSet)? idleTimeoutActivityClass : super.getIdleTimeoutActivityClass();
    }

    /**
     * Returns the language locale override for the string database.
     * @return The language locale override for the string database.
     */
    public Locale getLanguageLocaleOverride() {
        return getLanguageLocaleOverrideInternal();
    }

    @Override
    protected Intent getMainActivityIntent(Context context, boolean openDeepLink, IPEPerson accessingPatient) {
        // A custom main activity ignores openDeepLink and accessingPatient. Those are only passed
        // on to the default intent.
        return mainActivityClass != null ? new Intent(context, mainActivityClass) : super.getMainActivityIntent(context, openDeepLink, accessingPatient);

    }

    /**
     * Returns the locale used for the formatters.
     * @return The locale used for the formatters.
     */
    public Locale getMyChartFormatterLocale() {
        return getMyChartFormatterLocaleInternal();
    }

    /**
     * Returns the locale used for the string database.
     * @return The locale used for the string database.
     */
    public Locale getMyChartLanguageLocale() {
        return getMyChartLanguageLocaleInternal();
    }


    /**
     * Returns the listener set for prominent disclosures.
     * @return The listener set for prominent disclosures.
     */
    public IWPProminentDisclosureListener getProminentDisclosureListener() {
        return prominentDisclosureListener;
    }
    /**
     * Sets a monitored appointment arrival listener, that will receive events from components of monitoring appointment arrivals,
     * and have the opportunity to provide custom views/actions associated with appointment arrivals.
     * Setting this listener to null will cause default behavior to occur.
     * @param listener The listener that will receive events from components of monitoring appointment arrivals,
     * and have the opportunity to provide custom views/actions associated with appointment arrivals.
     */
    public void setAppointmentArrivalListener(IWPMonitoredAppointmentArrivalListener listener) {
        this.appointmentArrivalListener = listener;
    }

    /**
     * Allows you to specify a locale to override the locale used for formatting (dates, numbers etc.).
     * @param context A context.
     * @param localeOverride A locale.
     */
    public void setFormatterLocaleOverride(Context context, Locale localeOverride) {
        setFormatterLocaleOverrideInternal(context, localeOverride);
    }

    /**
     * Allows you to specify an activity that will be launched when the user is automatically
     *   refreshed due to an idle timeout.  Use
     *   {@link #useDefaultIdleTimeoutActivityClass} to reset this property to the default value.
     *
     * @param idleTimeoutActivityClass A class that extends {@link Activity}.
     */
    public void setIdleTimeoutActivityClass(Class<? extends Activity> idleTimeoutActivityClass) {
        this.idleTimeoutActivityClass = idleTimeoutActivityClass;
        this.idleTimeoutActivityClassSet = true;
    }

    /**
     * Allows you to specify a locale to override the locale to which string resources get translated.
     * @param context A context.
     * @param localeOverride A locale.
     */
    public void setLanguageLocaleOverride(Context context, Locale localeOverride) {
        setLanguageLocaleOverrideInternal(context, localeOverride);
    }

    /**
     * Allows you to specify a different Activity to use for the main activity intent.
     * @param activityClass The main Activity to be launched.
     */
    public void setMainActivityClass(Class<? extends Activity> activityClass) {
        mainActivityClass = activityClass;
    }

    /**
     * Sets a prominent disclosure listener.
     * @param listener A listener for obtaining user consent for prominent disclosures.
     */
    public void setProminentDisclosureListener(IWPProminentDisclosureListener listener) {
        this.prominentDisclosureListener = listener;
    }

    /**
     * Resets the stored idle timeout class back to the default class.
     */
    public void useDefaultIdleTimeoutActivityClass() {
        this.idleTimeoutActivityClass = null;
        this.idleTimeoutActivityClassSet = false;
    }
}
