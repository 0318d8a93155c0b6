package epic.mychart.android.library.api.classes;

import android.content.Context;

import com.brivitra.patientengagement.core.deeplink.DeepLinkOption;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.google.firebase.messaging.RemoteMessage;

import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus;
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult;
import epic.mychart.android.library.api.interfaces.IWPDeepLink;
import epic.mychart.android.library.api.interfaces.listeners.IWPDeepLinkActionListener;
import epic.mychart.android.library.api.interfaces.listeners.IWPGetPushNotificationDetailsListener;
import epic.mychart.android.library.general.DeepLinkRouter;
import epic.mychart.android.library.pushnotifications.PushNotificationResponse;
import epic.mychart.android.library.pushnotifications.PushNotificationService;
import epic.mychart.android.library.utilities.SessionStore;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

/**
 * Provides access to the deep link manager.
 */
@SuppressWarnings("unused")
public class WPAPIDeepLinkManager {

	/**
	 * Executes the provided deep link.
	 *
	 * @param context
	 *            Any Android context
	 * @param deepLink
	 *            The deeplink to be executed.
	 * @return a WPAPIDeepLinkExecuteResult providing details about how it went
	 */
	public static WPAPIDeepLinkExecuteResult execute(Context context,
			IWPDeepLink deepLink) {
		// Both execute overloads hand their work to DeepLinkRouter; this class keeps no state of
		// its own.
		return DeepLinkRouter.executeLink(context, deepLink);
	}

	/**
	 * Gets deep link info.
	 * @return the pending deep link mapData
	 */
	@SuppressWarnings("DeprecatedIsStillUsed")
	@Deprecated
	public static Map<String, String> getDeepLinkInfo() {
		return DeepLinkRouter.getPendingParams();
	}

	/**
	 * Gets information about the push notification corresponding to particular
	 * id
	 * @param pushId
	 *            The pushId of the desired push notification.
	 * @param pushNotificationListener
	 *            Listener to receive the results
	 */
	@SuppressWarnings("DeprecatedIsStillUsed")
	@Deprecated
	public static void getPushNotificationDetails(final String pushId,
			final IWPGetPushNotificationDetailsListener pushNotificationListener) {
		// A blank id or any state short of full authentication fails at once, before any web
		// service is called.
		if (StringUtils.isBlank(pushId)
				|| WPAPIUserManager.getAuthenticationStatus() != WPAPIAuthenticationStatus.FULLY_AUTHENTICATED) {
			// The return after the failure callback keeps the request from also running and
			// calling the listener a second time.
			pushNotificationListener.onFailToGetPushNotificationDetails();
			return;
		}

		PushNotificationService.getInstance()
				.getDetails(SessionStore.getUserContext(), pushId)
				.setCompleteListener(
						new OnWebServiceCompleteListener<PushNotificationResponse>() {
							@Override
							public void onWebServiceComplete(
									PushNotificationResponse response) {
								Map<String, String> pushNotificationResult;
								// Only the payload of the returned notification is parsed into the
								// parameter map passed to the listener.
								pushNotificationResult = DeepLinkRouter.parseParams(
										response.getPushNotification()
												.getPayload());
								pushNotificationListener
										.onGetPushNotificationDetails(pushNotificationResult);
							}
						}).setErrorListener(new OnWebServiceErrorListener() {
					@Override
					public void onWebServiceError(
							WebServiceFailedException exception) {
						// Every web service error collapses into the single failure callback, and
						// the exception itself is dropped.
						pushNotificationListener
								.onFailToGetPushNotificationDetails();
					}
				}).run();
	}

	/**
	 * Checks if the pending deep link is valid
	 * @return true if the link is valid.
	 */
	@SuppressWarnings("DeprecatedIsStillUsed")
	@Deprecated
	public static boolean hasDeepLink() {
		return DeepLinkRouter.isPendingValid();
	}

	/**
	 * Remove the registered listener for deep link action
	 */
	public static void removeDeepLinkActionListener() {
		// The action listener lives in a static field on DeepLinkRouter, so it outlasts any
		// activity that set it until this clears it.
		DeepLinkRouter.actionListener = null;
	}

	/**
	 * Sets the specified pending deep link.
	 * @deprecated Use {@link #execute(Context, String)} instead
	 * @param deepLink
	 *            The pending deep link to set.
	 */
	@Deprecated
	public static void setDeepLink(String deepLink) {
		// A null context is passed through, so this deprecated path relies on the router accepting
		// a missing context.
		WPAPIDeepLinkManager.execute(null, deepLink);
	}

	/**
	 * Receive callbacks on deep link action
	 *
	 * @param actionListener
	 *            the object implementing the deep link action listener
	 *            interface
	 */
	public static void setDeepLinkActionListener(
			IWPDeepLinkActionListener actionListener) {
		DeepLinkRouter.actionListener = actionListener;
	}

	/**
	 * Executes the provided deep link URL.
	 *
	 * @param context
	 *            Any Android context
	 * @param url
	 *            The deeplink to be executed.
	 * @return a WPAPIDeepLinkExecuteResult providing details about how it went
	 */
	public static WPAPIDeepLinkExecuteResult execute(Context context, String url){
		// Each call builds a new single-element option set allowing links from feature and code
		// modules.
		return DeepLinkRouter.executeUrlWithOptionSet(context, url, new HashSet<DeepLinkOption>(
				Arrays.asList(DeepLinkOption.FromFeatureAndCodeModule)));
	}

	/**
	 * Executes the provided deep link message.
	 *
	 * @param context
	 *            Any Android context
	 * @param remoteMessage
	 *            Remote message from FCM which contains deeplink information
	 * @return a WPAPIDeepLinkExecuteResult providing details about how it went
	 */
	public static WPAPIDeepLinkExecuteResult execute(Context context, RemoteMessage remoteMessage) {
		return DeepLinkRouter.executeRemoteMessage(context, remoteMessage);
	}
}
