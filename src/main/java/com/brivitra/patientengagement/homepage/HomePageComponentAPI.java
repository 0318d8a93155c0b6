/*
 * Implements the home page component's entry points: the feed view for a fragment or an activity,
 * a shortcut personalization web view, the home title, and access checks based on organization
 * features. Both feed builders pick a person, push it into a FeedLiveModel, start observing the
 * feed, and bind the view, all in the same order. refreshHome and showHomeNotifications only send
 * local broadcasts and leave the work to whatever receivers are registered. A static menu map is
 * shared by reference through getStaticMenus and setStaticMenus.
 */
package com.brivitra.patientengagement.homepage;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.itemfeed.FeedView;
import com.brivitra.patientengagement.homepage.itemfeed.webservice.FeedLiveModel;
import com.brivitra.patientengagement.homepage.menu.webservice.items.MenuGroup;

import java.util.HashMap;
import java.util.Map;

public class HomePageComponentAPI implements IHomePageComponentAPI {
    private static final String SHORTCUT_PERSONALIZATION_MODE = "changeshortcuts";
    /**
     * This map is process-wide and shared by reference. A caller that mutates the returned map
     * changes it for every other user, and setStaticMenus replaces the whole map.
     */
    private static Map<String, MenuGroup[]> sMenus = new HashMap<>();

    /**
     * Get the static map of menus
     * @return The static map itself, not a copy
     */
    public static Map<String, MenuGroup[]> getStaticMenus() {
        return sMenus;
    }

    /**
     * Set the static menu map object
     * This method does NOT make a copy of the provided map, it uses the reference object pointer
     * @param staticMenus New reference object to give to HPCAPI
     */
    public static void setStaticMenus(Map<String, MenuGroup[]> staticMenus) {
        sMenus = staticMenus;
    }

    @Override
    public View createHomeView(Context context, Fragment fragment, UserContext userContext) {
        FeedView feedView = new FeedView(context);
        // ViewModelProviders scopes the model to the fragment, so repeated calls for the same
        // fragment return the same FeedLiveModel.
        FeedLiveModel liveModel = ViewModelProviders.of(fragment).get(FeedLiveModel.class);
        IPEPerson person = HomePagePersonHelper.getCurrentPerson(userContext);
        // When there is no matching saved selection, or the user is restricted to proxy subject
        // access, the first person in the list is used. The list must not be empty, or get(0)
        // throws.
        if (person == null){
            person = userContext.getPersonList().get(0);
        }
        liveModel.updatePerson(person, userContext.getPersonList());
        liveModel.observeFeed(context, userContext);
        feedView.bindFeed(fragment, userContext, 0, 0, liveModel, new FeedView.DefaultFeedListener());
        feedView.setReadyForDisplay(true);
        return feedView;
    }

    @Override
    public MyChartWebViewFragment createHomeWebView(UserContext userContext, PatientContext patientContext, Context context) {
        // Opens the web page in shortcut personalization mode, titled through getHomeTitle and
        // using ButtonStyle.FINISH_LATER.
        MyChartWebArgs args = new MyChartWebArgs(userContext, patientContext, HomePageComponentAPI.SHORTCUT_PERSONALIZATION_MODE, null);
        return MyChartWebViewFragment.newWebInstance(args, new HomePageFragmentManager(), getHomeTitle(patientContext, context), MyChartWebViewFragment.ButtonStyle.FINISH_LATER);
    }

    @Override
    public void refreshHome(Context context) {
        // Only receivers registered with LocalBroadcastManager in this process for this exact
        // action string receive the invalidation.
        Intent intent = new Intent("FeedLiveModel.Feed_Invalidated");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public String getHomeTitle(PatientContext proxyContext, Context context) {
        String title;
        // With no proxy context, the self title is returned without looking up any person.
        if (proxyContext == null) {
            return context.getString(R.string.wp_shortcut_personalization_title_self);
        }

        IPEPerson person = proxyContext.getPatient();
        String displayPersonName = "";
        if (person != null) {
            displayPersonName = person.getNickname();
        }
        // The proxy title needs both a non-blank nickname and isPatientProxy. For example, a proxy
        // with no nickname falls back to the self title.
        if(!StringUtils.isBlank(displayPersonName) && proxyContext.isPatientProxy() )
            title = context.getString(R.string.wp_shortcut_personalization_title_proxy, displayPersonName);
        else
            title = context.getString(R.string.wp_shortcut_personalization_title_self);
        return title;
    }

    @Override
    public Fragment createOverlayFragment(UserContext userContext, HomepageOverlayType homepageOverlayType, IPEPerson loggedInUser) {
        // Any result other than ACCESS_ALLOWED yields null, so callers must handle a null
        // fragment.
        ComponentAccessResult result = checkHomeAccess(userContext);
        if (result == ComponentAccessResult.ACCESS_ALLOWED) {
            return HomePageFragment.newInstance(userContext, homepageOverlayType, loggedInUser);
        }
        return null;
    }

    @Override
    public View createOverlayView(Context context, FragmentActivity activity, UserContext userContext) {
        FeedView feedView = new FeedView(context);
        // Follows the same steps as createHomeView, but the model is scoped to the activity, so it
        // outlives any single fragment inside it.
        FeedLiveModel liveModel = ViewModelProviders.of(activity).get(FeedLiveModel.class);
        IPEPerson person = HomePagePersonHelper.getCurrentPerson(userContext);
        if (person == null){
            person = userContext.getPersonList().get(0);
        }
        liveModel.updatePerson(person, userContext.getPersonList());
        liveModel.observeFeed(context, userContext);
        feedView.bindFeed(activity, userContext, 0, 0, liveModel, new FeedView.DefaultFeedListener());
        feedView.setReadyForDisplay(true);
        return feedView;
    }

    @Override
    public ComponentAccessResult checkHomeAccess(UserContext userContext) {
        // A null user context or a null organization gives NOT_AUTHENTICATED. An organization
        // without the HOME_PAGE feature gives MISSING_SERVER_UPDATE.
        if (userContext != null && userContext.getOrganization() != null) {
            if (userContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE)) {
                return ComponentAccessResult.ACCESS_ALLOWED;
            } else {
                return ComponentAccessResult.MISSING_SERVER_UPDATE;
            }
        } else {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
    }

    @Override
    public void bindHomeView(View view, UserContext userContext, IPEPerson subject) {
        // Views that are not a FeedView are left unchanged. For a FeedView, only the subject
        // person is updated.
        if (view instanceof FeedView) {
            FeedView feedView = (FeedView)view;
            feedView.getLiveModel().updatePerson(subject, userContext.getPersonList());
        }
    }

    @Override
    public ComponentAccessResult checkOverlayAccess(UserContext userContext) {
        if (userContext != null && userContext.getOrganization() != null) {
            // Both HOME_PAGE and HOME_PAGE_MENU_AUDIT must be available; lacking either one gives
            // MISSING_SERVER_UPDATE.
            if (userContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE)
                && userContext.getOrganization().isFeatureAvailable(SupportedFeature.HOME_PAGE_MENU_AUDIT)) {
                return ComponentAccessResult.ACCESS_ALLOWED;
            } else {
                return ComponentAccessResult.MISSING_SERVER_UPDATE;
            }
        } else {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
    }

    @Override
    public ComponentAccessResult checkProxyAccess(UserContext userContext) {
        // Unlike the other checks, this one requires userContext itself to be non-null, since it
        // is dereferenced before any test.
        IPEOrganization org = userContext.getOrganization();
        if (org == null) {
            return ComponentAccessResult.NOT_AUTHENTICATED;
        }
        if (!org.isFeatureAvailable(SupportedFeature.MO_SHORTCUT_PERSONALIZATION)) {
            return ComponentAccessResult.MISSING_SERVER_UPDATE;
        }
        return ComponentAccessResult.ACCESS_ALLOWED;
    }

    @Override
    public void showHomeNotifications(Context context) {
        // Broadcasts the menu reload action locally; the actual work happens in receivers
        // registered for that action.
        Intent intent = new Intent("MenuLiveModel.Reload_Menu");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
