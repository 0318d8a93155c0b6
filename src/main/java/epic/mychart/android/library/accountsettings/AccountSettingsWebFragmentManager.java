/*
 * Adapts the MyChart web view manager for account settings: the session is not kept,
 * contact-preference listeners are told when the web view stops, and logout deep links force a
 * sign-out. When the fragment stops, a local broadcast announces that contact preferences may have
 * changed. A logout link shows an alert and logs out when it is dismissed or after a delay,
 * whichever comes first. Any other deep link is passed on to the superclass.
 */
package epic.mychart.android.library.accountsettings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.dialogs.AlertDialogs;
import epic.mychart.android.library.utilities.SessionUtil;

/**
 * Class extending MyChartWebViewFragmentManager to handle Account Settings specific requirements
 * (two factor logout deep link)
 */
public class AccountSettingsWebFragmentManager extends MyChartWebViewFragmentManager {

    @Override
    public boolean shouldKeepSession() {
        return false;
    }

    @Override
    public void onFragmentStop(MyChartWebViewFragment webViewFragment){
        // broadcast that contact preferences might have been updated
        Context context = webViewFragment.getContext();
        // getContext can be null once the fragment is detached; the broadcast is skipped in that
        // case.
        if (context != null) {
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(new Intent("epic.mychart.android.library.accountsettings.AccountSettingsActivity#contactPreferencesUpdated"));
        }
        super.onFragmentStop(webViewFragment);
    }

    @Override
    public void openDeepLink(final MyChartWebViewFragment dialogFragment, IDeepLink deepLink, final PEOrganizationInfo organizationInfo) {
        // Lowercasing makes the test a case-insensitive substring match anywhere in the URL.
        final String lowercaseUrl = deepLink.getUrl().toLowerCase();

        if (lowercaseUrl.contains(DeepLinkFeatureIdentifier.LOGOUT.getFeatureString())) {
            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    SessionUtil.logOut(dialogFragment.getContext(), false, false);
                }
            };

            // Fallback that logs out after 10000 ms even if the alert is never dismissed.
            handler.postDelayed(runnable, 10000);

            // Inform the user, and log out once the dialog is closed or the delay has passed
            AlertDialogs.showAlertWithListener(dialogFragment.getContext(), "",
                    dialogFragment.getContext().getResources().getString(R.string.wp_alert_max_two_factor_attempts_message),
                    null, new AlertDialogs.OkListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Dismissal logs out at once, then drops the delayed runnable so
                            // logOut is not called a second time.
                            runnable.run();
                            handler.removeCallbacksAndMessages(null);
                        }

                        @Override
                        public void onPositiveClick(DialogInterface dialogInterface, int i) {

                        }
                    });
        } else {
            super.openDeepLink(dialogFragment, deepLink, organizationInfo);
        }
    }
}
