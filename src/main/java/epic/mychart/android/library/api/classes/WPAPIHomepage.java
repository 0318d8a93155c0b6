package epic.mychart.android.library.api.classes;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;

import epic.mychart.android.library.api.enums.WPAPIAccessResult;
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus;
import epic.mychart.android.library.api.interfaces.IWPDeepLink;
import epic.mychart.android.library.api.interfaces.IWPPerson;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * Provides access to the custom homepage components.
 */
@SuppressWarnings("unused")
public class WPAPIHomepage
{
    private WPAPIHomepage()
    {
        // Member function access not needed.
    }



    /**
     * Returns a WPAPIAccessResult indicating what should be done if the user attempts to view the Home screen.
     *
     * @return the access result for the Home screen
     */
    @SuppressWarnings("WeakerAccess")
    public static WPAPIAccessResult accessResultForHomepage(){
        // Unlike the other access checks, a missing component is tested before authentication, so
        // it reports MISSING_SERVER_UPDATE even when the user is logged out.
        IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        if (homePageComponentAPI == null) {
            return WPAPIAccessResult.MISSING_SERVER_UPDATE;
        }
        else if  (WPAPIUserManager.getAuthenticationStatus() != WPAPIAuthenticationStatus.FULLY_AUTHENTICATED) {
            return WPAPIAccessResult.NOT_AUTHENTICATED;
        }
        else if (homePageComponentAPI.checkHomeAccess(SessionStore.getUserContext()) != ComponentAccessResult.ACCESS_ALLOWED) {
            return WPAPIAccessResult.MISSING_SECURITY;
        }
        return WPAPIAccessResult.ACCESS_ALLOWED;
    }

    /**
     * Binds a health feed view to the given person in the current user context.
     * @param view a view to represent the health feed
     * @param userContext the person whose health feed is shown
     */
    @SuppressWarnings("WeakerAccess")
    public static void setHealthFeedContext(View view, IWPPerson userContext)
    {
        IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        UserContext context = SessionStore.getUserContext();
        // Binding happens only when the component exists, a session is present and the person is
        // an IPEPerson; otherwise the call does nothing, with no signal.
        if (homePageComponentAPI != null && context != null && userContext instanceof IPEPerson)
        {
            homePageComponentAPI.bindHomeView(view, context, (IPEPerson) userContext);
        }
    }

    /**
     * Creates the health feed view for the current user context.
     *
     * @param context          A context to retrieve a Layout Inflater
     * @param layoutDefinition the activity hosting the view
     * @return A view to represent the health feed, or null if it is unavailable
     */
    @SuppressWarnings("WeakerAccess")
    public static View makeHealthFeed(Context context, FragmentActivity layoutDefinition)
    {
        IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        UserContext userContext = SessionStore.getUserContext();
        // Null is returned when either the component or the user context is missing, so callers
        // must check before adding the view.
        if (homePageComponentAPI != null && userContext != null)
        {
            return homePageComponentAPI.createOverlayView(context, layoutDefinition, userContext);
        }
        return null;
    }

    /**
     * Creates the health feed view for the current user context.
     *
     * @param context          A context to retrieve a Layout Inflater
     * @param layoutDefinition the fragment hosting the view
     * @return A view to represent the health feed, or null if it is unavailable
     */
    @SuppressWarnings("WeakerAccess")
    public static View makeHealthFeed(Context context, Fragment layoutDefinition) {
        IHomePageComponentAPI homePageComponentAPI = ComponentAPIProvider.getInstance()
                .getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI.class);
        UserContext userContext = SessionStore.getUserContext();
        if (homePageComponentAPI != null && userContext != null) {
            // The fragment overload calls createOverlayView, while the activity overload calls
            // createHomeOverlayView.
            return homePageComponentAPI.createHomeView(context, layoutDefinition, userContext);
        }
        return null;
    }

    /**
     * Makes the intent that opens the homepage.
     *
     * @param context  a context
     * @param deepLink a deep link to carry with the intent, or null
     * @return an intent to send to the {@link android.content.Context#startActivity(android.content.Intent)} method
     */
    public static Intent makeHomepageIntent(Context context, IWPDeepLink deepLink)
    {
        return MyChartManager.getMainActivityIntentInternal(context, deepLink);
    }
}
