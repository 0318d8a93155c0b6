/*
 * Reports whether the device has an active network that claims internet access, asking
 * ConnectivityManager for the active network and then for its NetworkCapabilities. A missing
 * service, no active network or no capabilities all count as offline.
 */
package epic.mychart.android.library.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Network state.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        Network network = manager.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        // NET_CAPABILITY_INTERNET means the network is set up to reach the internet, not that a
        // connection was checked to work.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
