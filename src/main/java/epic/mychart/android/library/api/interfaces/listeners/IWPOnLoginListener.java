/*
 * The host app's side of a login started through the API. The login picks where to start its steps
 * from a chain of fallbacks: getFragment first, then getFragmentActivity when that is null, then
 * getContext. startActivityForResult lets the host launch a step. onActivityResult returns the
 * request and result codes and the data, along with any deep link to open once the user is logged
 * in.
 */
package epic.mychart.android.library.api.interfaces.listeners;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import epic.mychart.android.library.api.interfaces.IWPDeepLink;

/**
 * The host app's side of a login started through the API: it gives the login a screen to start
 * its steps from and receives the result.
 */
public interface IWPOnLoginListener {

    /**
     * @return the fragment to start login steps from, or null to use the activity
     */
    Fragment getFragment();

    /**
     * @return the activity to start login steps from, or null to use the context
     */
    FragmentActivity getFragmentActivity();

    Context getContext();

    void startActivityForResult(Intent intent, int requestCode);

    /**
     * Receives the result of the login.
     *
     * @param deepLink the deep link to open once logged in, or null
     */
    void onActivityResult(int requestCode, int resultCode, Intent data, IWPDeepLink deepLink);
}
