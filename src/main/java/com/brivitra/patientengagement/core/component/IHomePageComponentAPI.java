package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

/**
 * Defines public methods for the Home component.
 */
public interface IHomePageComponentAPI extends IComponentAPI {

    /**
     * The ids are stable integer codes that fromId reads. Changing them breaks any stored or
     * transmitted values.
     */
    public enum HomepageOverlayType {
        /**
         * USE_DEFAULT_LOGIC leaves the choice of overlay to the implementation, while NONE shows
         * no overlay at all.
         */
        NONE(0), USE_DEFAULT_LOGIC(1), PROXY_SPLASH_SCREEN(2), ONBOARDING_SCREEN(3);

        private int _id;

        HomepageOverlayType(int id) {
            _id = id;
        }

        /**
         * Obtain the entry with given id.
         *
         * @param id id to evaluate.
         * @return the enum entry for the id, or {@link #NONE} if there is none.
         */
        public static HomepageOverlayType fromId(int id) {
            // This is a linear scan over four entries. Ids must stay unique for the lookup to be
            // unambiguous.
            for (HomepageOverlayType item : values()) {
                if (item.getId() == id) {
                    return item;
                }
            }

            // An unknown id falls back to no overlay instead of returning null. For example,
            // fromId(7) gives NONE.
            return NONE;
        }

        public int getId() {
            return _id;
        }
    }

    /**
     * Creates a web view for the home page.
     *
     * @param userContext user context object.
     * @param patientContext patient context object.
     * @param context context object.
     * @return the home page view.
     */
    MyChartWebViewFragment createHomeWebView(UserContext userContext, PatientContext patientContext, Context context);

    /**
     * Gets whether the overlay is accessible depending on the user context
     *
     * @param userContext    user context object.
     * @return A {@link ComponentAccessResult} specifying whether access is allowed.
     */
    ComponentAccessResult checkOverlayAccess(UserContext userContext);


    /**
     * Create Overlay Fragment
     *
     * @param userContext    user context object.
     * @param overlayType the type of the overlay.
     * @param person the person
     * @return The overlay Fragment
     */
    Fragment createOverlayFragment(UserContext userContext, HomepageOverlayType overlayType, IPEPerson person);

    /**
     * Gets whether the home page view is accessible depending on the user context
     *
     * @param userContext user context object.
     * @return A {@link ComponentAccessResult} specifying whether access is allowed.
     */
    ComponentAccessResult checkHomeAccess(UserContext userContext);

    /**
     * Creates the Home Overlay View.
     *
     * @param context context object.
     * @return The Home Overlay Screen View.
     */
    View createOverlayView(Context context, FragmentActivity activity, UserContext userContext);

    /**
     * Creates the Home View.
     *
     * @param context context object.
     * @param fragment the hosting fragment.
     * @param userContext user context object.
     * @return The Home View.
     */
    View createHomeView(Context context, Fragment fragment, UserContext userContext);

    /**
     * Binds the Home View.
     *
     * @param rootView root view of the layout.
     */
    void bindHomeView(View rootView, UserContext userContext, IPEPerson person);

    /**
     * Gets whether the proxy screen is accessible depending on the user context.
     *
     * @param userContext user context object.
     * @return A {@link ComponentAccessResult} specifying whether access is allowed.
     */
    ComponentAccessResult checkProxyAccess(UserContext userContext);


    /**
     * Shows the home page notifications.
     *
     * @param context context object.
     */
    void showHomeNotifications(Context context);


    /**
     * Returns the home title as a string.
     *
     * @param patientContext the PatientContext used for the title.
     * @param activity activity on the Android App.
     * @return the home title in string format.
     */
    String getHomeTitle(PatientContext patientContext, Context activity);

    /**
     * Refreshes the Home page.
     *
     * @param context context object.
     */
    void refreshHome(Context context);
}
