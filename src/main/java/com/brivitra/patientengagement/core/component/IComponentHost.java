package com.brivitra.patientengagement.core.component;

import android.util.Pair;
import android.view.View;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

/**
 * An object with the ability to display fragments supplied by components.
 */
public interface IComponentHost {

    /**
     * Navigates to the given {@link Fragment} using the given {@link NavigationType}.
     *
     * @param fragment       the fragment to display.
     * @param navigationType the navigation type to use.
     */
    void navigateTo(Fragment fragment, NavigationType navigationType);

    /**
     * Navigates to the given {@link Fragment} using the given {@link NavigationType},
     * using the given transition.
     *
     * @param fragment       the fragment to display.
     * @param navigationType the navigation type to use.
     * @param sharedElements The views to transition between.
     */
    void navigateWithTransitions(Fragment fragment, NavigationType navigationType, Pair<View, String>[] sharedElements);

    /**
     * Sets the contextual title for this host.
     *
     * @param resourceId the resource id of the title to display.
     */
    void setTitle(int resourceId);

    /**
     * Sets the contextual title for this host.
     *
     * @param title the title to display.
     */
    void setComponentTitle(String title);

    /**
     * Sets the loading status for this host.
     *
     * @param isLoading the loading status to set.
     */
    void setLoading(boolean isLoading);

    /**
     * Displays the given message.
     *
     * @param message A plaintext message to display to the user.
     */
    void showMessage(String message);

    /**
     * Handles a service error.
     *
     * @param ex the {@link WebServiceFailedException} that occurred.
     * @return A flag indicating whether the error was handled.
     */
    boolean handleServiceError(WebServiceFailedException ex);

    /**
     * Handles an error.
     *
     * @param ex the {@link WebServiceFailedException} that occurred.
     * @return A flag indicating whether the error was handled.
     */
    boolean handleError(WebServiceFailedException ex);

    /**
     * Gets whether the host is busy with another action and a request to display a new
     * fragment should be ignored.
     *
     * @return {@code true} if the host is busy, {@code false} otherwise.
     */
    default boolean isBusy() {
        // By default the host is never busy, so navigation requests are not ignored.
        return false;
    }

    /**
     * Gets whether the host can go back.
     * @return {@code true} if the host can go back, {@code false} otherwise.
     */
    default boolean canGoBack() {return false;}

    /**
     * Called when the focus state changes.
     */
    default void onFocusChanged(boolean val) { }

    /**
     * Called when the visibility state changes.
     */
    default void onVisibilityChanged(boolean val) { }

    /**
     * Function called on refresh of the host.
     */
    default void onRefresh() { }

    /**
     * Removes the component fragment with the given id from this host, going back if the host has
     * a back stack and closing an activity host that has none.
     *
     * @param componentId the id of the fragment to dismiss.
     */
    default void dismissComponent(int componentId) {
        FragmentManager fragmentManager = null;
        if (this instanceof FragmentActivity) {
            fragmentManager = ((FragmentActivity) this).getSupportFragmentManager();
        } else if (this instanceof Fragment && ((Fragment) this).isAdded()) {
            fragmentManager = ((Fragment) this).getChildFragmentManager();
        }
        if (fragmentManager == null) {
            return;
        }
        Fragment component = fragmentManager.findFragmentById(componentId);
        if (component == null) {
            return;
        }
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else if (this instanceof Activity) {
            ((Activity) this).finish();
        } else {
            fragmentManager.beginTransaction().remove(component).commitAllowingStateLoss();
        }
    }
}
