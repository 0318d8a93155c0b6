package com.brivitra.patientengagement.core.component;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * API to access DeepLinkComponent functionality.
 */
public interface IDeepLinkComponentAPI extends IComponentAPI {

    /**
     * Process a deep link with parameters and options.
     *
     * @param parentContext the context to open/launch from
     * @param deepLink the deep link to process
     * @param params the parameters for the deep link
     * @param options the options for the deep link
     * @return true if the deep link was handled, false otherwise
     */
    boolean navigateToLink(Context parentContext, String deepLink, Map<DeepLinkParam, Object> params, Set<DeepLinkOption> options);

    /**
     * Process a deep link with parameters.
     *
     * @param parentContext the context to open/launch from
     * @param deepLink the deep link to process
     * @param params the parameters for the deep link
     * @return true if the deep link was handled, false otherwise
     */
    boolean navigateWithParams(Context parentContext, String deepLink, Map<DeepLinkParam, Object> params);

    /**
     * Creates an intent for a deep link.
     *
     * @param parentContext the context to open/launch from
     * @param navigateTo the deep link to process
     * @return the intent for the link
     */
    Intent createLinkIntent(String navigateTo, Context parentContext);

    /**
     * Create a formatted link
     *
     * @param featureIdentifier the feature identifier for the link
     * @param params the parameters for the link
     * @return the created link
     */
    IDeepLink createDeepLink(DeepLinkFeatureIdentifier featureIdentifier, HashMap<String, String> params);

    /**
     * Create a formatted link
     *
     * @param featureIdentifier the feature identifier for the link
     * @param params the parameters for the link
     * @param fallbackToWebview the fallback behavior
     * @return the created link
     */
    IDeepLink createDeepLinkWithOptions(DeepLinkFeatureIdentifier featureIdentifier, HashMap<String, String> params, Boolean fallbackToWebview);

    /**
     * Navigates to the link specified by the deep link if possible
     *
     * @param context the context used for launching intents
     * @param deepLink the deep link to open
     * @return true if the link was successfully opened, false otherwise
     */
    boolean openDeepLink(Context context, IDeepLink deepLink);

    /**
     * Clears any pending links that have not been navigated to
     */
    void clearPendingLinks();

    /**
     * Reports whether this component recognizes the given link string. It does not navigate.
     */
    boolean canHandleLink(Context context, String link);

    /**
     * Turns a raw URI into an IDeepLink.
     */
    IDeepLink parseDeepLink(Uri deepLink);

    /**
     * Gives the most recently handled deep link.
     */
    IDeepLink getLastDeepLink();

    /**
     * Names the screen currently being shown.
     */
    String getCurrentScreen();
}
