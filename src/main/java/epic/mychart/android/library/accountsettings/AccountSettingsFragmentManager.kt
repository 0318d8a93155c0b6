/*
 * Configures the account settings web view, disabling refresh and, on fragment stop, locally
 * broadcasting a contact-preferences update and a refresh request before the inherited stop
 * handling.
 */
package epic.mychart.android.library.accountsettings

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager

internal class AccountSettingsFragmentManager : MyChartWebViewFragmentManager() {
    override fun isRefreshAllowed(): Boolean = false

    override fun onFragmentStop(fragment: MyChartWebViewFragment) {
        // With no context attached, neither broadcast is sent, but the base stop handling still
        // runs.
        fragment.context?.let {
            LocalBroadcastManager.getInstance(it)
                    .sendBroadcast(Intent("epic.mychart.android.library.accountsettings.AccountSettingsActivity#contactPreferencesUpdated"))
            LocalBroadcastManager.getInstance(it).sendBroadcast(Intent("MyChartWebViewFragmentManager.ACTION_REFRESH"))
        }
        super.onFragmentStop(fragment)
    }
}
