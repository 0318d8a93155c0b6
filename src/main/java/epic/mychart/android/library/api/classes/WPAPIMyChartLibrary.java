package epic.mychart.android.library.api.classes;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.session.IPEPerson;

import epic.mychart.android.library.api.interfaces.listeners.IWPMonitoredAppointmentArrivalListener;
import epic.mychart.android.library.customobjects.MyChartManager;

import java.util.Locale;

/**
 * A class that provides access to contextual information about the uses of the MyChart API.
 */
@Deprecated
public class WPAPIMyChartLibrary extends MyChartManager
{
    private Class<? extends Activity> mainActivityClass = null;
    private Class<? extends Activity> idleTimeoutActivityClass = null;
    private boolean useCustomIdleTimeoutActivity = false;
    private IWPMonitoredAppointmentArrivalListener appointmentArrivalListener;

    private WPAPIMyChartLibrary()
    {
        super();
    }

    /**
     * Retrieve the global library instance.
     * @return the library instance, or null if the global manager is not a WPAPIMyChartLibrary
     */
    public static WPAPIMyChartLibrary getMyChartLibrary()
    {
        // The global manager may be a plain MyChartManager, in which case null is returned instead
        // of throwing a cast error.
        MyChartManager manager = MyChartManager.sMyChartManager;
        if (manager != null && manager instanceof WPAPIMyChartLibrary)
        {
            return (WPAPIMyChartLibrary)manager;
        }
        return null;
    }

    /**
     * Initializes the MyChart library with an application instance.
     * @param application the Application instance
     * @throws Exception when the library is already initialized.
     */
    public static void initializeMyChartLibrary(Application application) throws Exception
    {
        // Initialization is allowed once per process; a second call throws rather than replacing
        // the live manager.
        if (MyChartManager.sMyChartManager != null)
        {
            throw new Exception("The MyChart Library is already initialized");
        }
        // The global is assigned before init runs, so code reached from init can already find this
        // instance through getMyChartLibrary.
        MyChartManager.sMyChartManager = new WPAPIMyChartLibrary();
        MyChartManager.sMyChartManager.init(application);
    }

    /**
     * Checks if screenshot is enabled.
     * @return a boolean indicating whether screenshots are enabled
     * @throws Exception the exception is leaked from {@link MyChartManager#getMyChartManager()}
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean isScreenshotEnabled() throws Exception
    {
        // This throws whatever getMyChartManager throws, for example when the library has not been
        // initialized.
        return MyChartManager.getMyChartManager().isScreenshotEnabledInternal();
    }

    /**
     * Sets screenshot enabled.
     * @param activity  the activity to apply the setting to
     * @param enable    a boolean indicating whether screenshots are enabled
     * @throws Exception the exception
     */
    public static void setScreenshotEnabled(Activity activity, boolean enable) throws Exception
    {
        MyChartManager.getMyChartManager().setScreenshotEnabledInternal(activity, enable);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected IWPMonitoredAppointmentArrivalListener getAppointmentArrivalListener()
    {
        // A listener set here takes priority; clearing it with null falls back to the framework
        // default.
        if (appointmentArrivalListener != null)
        {
            return appointmentArrivalListener;
        }
        return super.getAppointmentArrivalListener();
    }

    /**
     * Gets formatter locale override.
     * @return the formatter locale override
     */
    public Locale getFormatterLocaleOverride()
    {
        return this.getFormatterLocaleOverrideInternal();
    }

    /**
     * Gets the java class used for the idle timeout activity.
     * @return the custom activity class if one was set, otherwise the default from the framework
     */
    @Override
    public Class<? extends Activity> getIdleTimeoutActivityClass()
    {
        // This flag, not a null check, decides the result, so a custom class set to null returns
        // null instead of the default.
        if (useCustomIdleTimeoutActivity)
        {
            return idleTimeoutActivityClass;
        }

        return super.getIdleTimeoutActivityClass();
    }

    /**
     * Gets the Locale override to be used for language querying and string resources.
     *
     * @return a locale object to use for strings and querying
     */
    public Locale getLanguageLocaleOverride()
    {
        return this.getLanguageLocaleOverrideInternal();
    }

    /**
     * Creates an intent for the main activity, using the class given to setMainActivityClass if one was set.
     *
     * @param context  a Context reference
     * @param launchIntent a flag passed on to the default implementation
     * @param person   an IPEPerson instance for use in constructing the intent
     * @return a Main Activity Intent
     */
    @Override
    protected Intent getMainActivityIntent(final Context context, final boolean launchIntent, final IPEPerson person)
    {
        // A custom main activity gets a bare intent, and the launch flag and person are ignored on
        // that path.
        if (mainActivityClass != null)
        {
           return new Intent(context, mainActivityClass);
        }

        return super.getMainActivityIntent(context, launchIntent, person);
    }

    /**
     * Gets the locale that will be used by the SDK for formatting of date, time, and numerics.
     *
     * @return the locale of the formatting string
     */
    public Locale getMyChartFormatterLocale()
    {
        return this.getMyChartFormatterLocaleInternal();
    }

    /**
     * Gets the Locale to be used by the framework for language querying and string resources.
     *
     * @return a locale object to use for strings and querying
     */
    public Locale getMyChartLanguageLocale()
    {
        return this.getMyChartLanguageLocaleInternal();
    }

    /**
     * Sets the listener object to respond to monitored appointment arrival events. If this value is null, the
     * default listener of the framework is used.
     *
     * @param arrivalListener the arrival listener
     */
    public void setAppointmentArrivalListener(IWPMonitoredAppointmentArrivalListener arrivalListener)
    {
        appointmentArrivalListener = arrivalListener;
    }

    /**
     * Sets formatter locale override.
     * @param context the context
     * @param locale  the locale
     */
    public void setFormatterLocaleOverride(Context context,Locale locale)
    {
        this.setFormatterLocaleOverrideInternal(context, locale);
    }

    /**
     * Sets the java class to use for the idle timeout activity.
     * @param activity the java class for your idle timeout activity
     */
    public void setIdleTimeoutActivityClass(Class<? extends Activity> activity)
    {
        idleTimeoutActivityClass = activity;
        // The flag is set even when the class passed is null, which then hides the framework
        // default.
        useCustomIdleTimeoutActivity = true;
    }

    /**
     * Sets the locale that will be used by the SDK for localization of strings and language querying.
     *
     * @param context the context
     * @param locale  the locale to use
     */
    public void setLanguageLocaleOverride(Context context,Locale locale)
    {
        this.setLanguageLocaleOverrideInternal(context, locale);
    }

    /**
     * Sets the java class to use for the main activity.
     *
     * @param activity the java class for the main activity
     */
    public void setMainActivityClass(Class<? extends Activity> activity)
    {
        mainActivityClass = activity;
    }

    /**
     * Un-sets the custom idle timeout activity so the built-in implementation will always be used.
     */
    public void useDefaultIdleTimeoutActivityClass()
    {
        // Both fields are reset together so the getter goes back to the framework default.
        idleTimeoutActivityClass = null;
        useCustomIdleTimeoutActivity = false;
    }
}
