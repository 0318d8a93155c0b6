/*
 * Answers locale and login questions by asking the component registered under the MyChartRef key,
 * and falls back to defaults when that component is absent. The two locale getters fall back to
 * the device default locale when the component is absent or returns null. The two boolean checks
 * fall back to false and true respectively. Right-to-left detection reads a boolean resource
 * instead.
 */
package com.brivitra.patientengagement.core.utilities;

import android.content.Context;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;

import java.util.Locale;

public class LocaleUtil
{
    public static Locale getMyChartRefLocale()
    {
        Locale l = null;
        ComponentAPIProvider provider = ComponentAPIProvider.getInstance();
        // Only the current locale is read here, unlike getMyChartLocale, which reads the system
        // locale.
        if(provider.getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class) != null)
            l = ComponentAPIProvider.getInstance()
                    .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class).getCurrentLocale();
        if(l == null)
            l = Locale.getDefault();

        return l;
    }

    public static Locale getMyChartLocale()
    {
        Locale l = null;
        IMyChartRefComponentAPI api = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if(api != null)
            l = api.getSystemLocale();
        if(l == null)
            l = Locale.getDefault();

        return l;
    }

    public static boolean isMyChartEnabled()
    {
        IMyChartRefComponentAPI api = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if(api != null)
            return api.isSecureLoginAvailable();
        return false;
    }

    public static boolean isMyChartPermitted()
    {
        IMyChartRefComponentAPI api = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if(api != null)
            return api.canAutoLogin();
        // With no component, auto-login counts as permitted, the opposite default from
        // isMyChartEnabled.
        return true;
    }

    /**
     * Returns true if the Locale of the application is composed of
     * characters read from right to left script.
     * @param context The {@link Context} whose resources are checked
     */
    public static boolean isRightToLeft(Context context)
    {
        // A null context or null resources gives false, so callers get left-to-right handling by
        // default.
        if (context != null && context.getResources() != null)
        {
            return context.getResources().getBoolean(R.bool.wp_is_right_to_left);
        }

        return false;
    }
}
