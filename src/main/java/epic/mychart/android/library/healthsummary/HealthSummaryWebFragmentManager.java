/*
 * Web fragment manager that answers false when asked whether to keep the session and, whenever a
 * web fragment stops, sends a local refresh broadcast before the base stop handling runs.
 */
package epic.mychart.android.library.healthsummary;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager;

public class HealthSummaryWebFragmentManager extends MyChartWebViewFragmentManager {

    private void sendRefreshBroadcast(MyChartWebViewFragment fragment) {
        // A fragment without a context gives nothing to look up the broadcast manager with, so the
        // broadcast is skipped.
        if (fragment.getContext() != null) {
            Intent refreshData = new Intent("MyChartWebViewFragmentManager.ACTION_REFRESH");
            LocalBroadcastManager.getInstance(fragment.getContext()).sendBroadcast(refreshData);
        }
    }

    @Override
    public void onFragmentStop(MyChartWebViewFragment fragment) {
        sendRefreshBroadcast(fragment);
        super.onFragmentStop(fragment);
    }

    @Override
    public boolean shouldKeepSession() {
        return false;
    }
}
