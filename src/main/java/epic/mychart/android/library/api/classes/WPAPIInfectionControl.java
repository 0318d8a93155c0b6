package epic.mychart.android.library.api.classes;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;

import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * Provides access to the Infection Control component.
 */
@SuppressWarnings("unused")
public class WPAPIInfectionControl
{
    private WPAPIInfectionControl()
    {
        // Member function access not needed.
    }

    /**
     * Checks whether the pre-login COVID-19 status card is enabled for the current organization.
     *
     * @param context A context used to load the organization if none is set
     * @return true if the organization has the pre-login COVID-19 status access token
     */
    public static boolean isPreloginCovidStatusEnabled(Context context)
    {
        IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        // When no organization is set, the branded instance is loaded and stored globally, so this
        // check can change shared state.
        WebServer preloginWebServer = MyChartManager.getOrganization();
        if (preloginWebServer == null)
        {
            preloginWebServer = WebServer.getBrandedWebServer(context);
            MyChartManager.setOrganization(preloginWebServer);
        }
        // The authentication component is used without a null check, unlike the infection control
        // component in the widget methods.
        return preloginWebServer != null && authenticationComponentAPI.hasRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, preloginWebServer.getOrgId());
    }

    /**
     * Create a widget that provides pre-login access to the COVID-19 status card.
     * <p>
     * To access this feature pre-login, call {@link #isPreloginCovidStatusEnabled(Context)} to determine whether to show or hide section.
     * <br/>
     *
     * @param context A context to retrieve a Layout Inflater
     * @param layoutDefinition A fragment definition to use in building the widget.
     * @return A view to represent the COVID-19 status card
     */
    public static View makePreloginCovidStatusWidget(Context context, Fragment layoutDefinition)
    {
        IInfectionControlComponentAPI infectionAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
        IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);

        // The organization is resolved in the same way as in the enabled check, so both agree on
        // which org id is tested.
        WebServer preloginWebServer = MyChartManager.getOrganization();
        if (preloginWebServer == null)
        {
            preloginWebServer = WebServer.getBrandedWebServer(context);
            MyChartManager.setOrganization(preloginWebServer);
        }

        // The widget is built only when the component exists, an organization was resolved and the
        // org holds the pre-login token; otherwise null is returned.
        if (infectionAPI != null && preloginWebServer != null && authenticationComponentAPI.hasRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, preloginWebServer.getOrgId()))
        {
            // The same web server is passed in both organization slots, and null is passed as the
            // last argument.
            return infectionAPI.createInfectionView(context, layoutDefinition, preloginWebServer, preloginWebServer, null);
        }
        return null;
    }

    /**
     * Create a widget that provides pre-login access to the COVID-19 status card.
     * <p>
     * To access this feature pre-login, call {@link #isPreloginCovidStatusEnabled(Context)} to determine whether to show or hide section.
     * <br/>
     *
     * @param context A context to retrieve a Layout Inflater
     * @param layoutDefinition An activity to use in building the widget.
     * @return A view to represent the COVID-19 status card
     */
    public static View makePreloginCovidStatusWidget(Context context, FragmentActivity layoutDefinition)
    {
        IInfectionControlComponentAPI infectionAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI.class);
        IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);

        WebServer preloginWebServer = MyChartManager.getOrganization();
        if (preloginWebServer == null)
        {
            preloginWebServer = WebServer.getBrandedWebServer(context);
            MyChartManager.setOrganization(preloginWebServer);
        }

        if (infectionAPI != null && preloginWebServer != null && authenticationComponentAPI.hasRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus, preloginWebServer.getOrgId()))
        {
            // The activity overload differs only in calling createInfectionActivityView.
            return infectionAPI.createInfectionActivityView(context, layoutDefinition, preloginWebServer, preloginWebServer, null);
        }
        return null;
    }

}
