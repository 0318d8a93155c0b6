package epic.mychart.android.library.fragments;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import epic.mychart.android.library.custominterfaces.ActivityCallbacks;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.utilities.StreamUtil;

/**
 * A {@link Fragment} subclass that simplifies implementing some boilerplate fragment code.
 */
public class MyChartFragment extends Fragment {

    //***** Attributes
    private ActivityCallbacks _myChartFragmentHost;

    //***** Lifecycle Methods
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The host is optional here, unlike in subclasses that require a listener; helpers below
        // become no-ops without it.
        if (context instanceof ActivityCallbacks) {
            _myChartFragmentHost = (ActivityCallbacks) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a destroyed activity, which matters for
        // retained instances.
        _myChartFragmentHost = null;
    }

    //***** Convenience methods for hosts to use
    protected final void showLoadingDialog(final String text) {
        // Each helper checks the host because it may be called while detached or when the activity
        // lacks ActivityCallbacks.
        if (_myChartFragmentHost != null) {
            _myChartFragmentHost.showLoadingDialog(text);
        }
    }

    protected final void hideLoadingDialog() {
        if (_myChartFragmentHost != null) {
            _myChartFragmentHost.hideLoadingDialog();
        }
    }

    protected final void displayOkAlertForFragment(final String title, final String text, final boolean isError) {
        if (_myChartFragmentHost != null) {
            _myChartFragmentHost.displayOkAlert(title, text, isError);
        }
    }

    protected final void displayOkAlertForFragment(final int title, final int message, final boolean isError,
                                                   final Object... args) {
        if (_myChartFragmentHost != null) {
            _myChartFragmentHost.displayOkAlertForResources(title, message, isError, args);
        }
    }

    protected final void onWebServiceTaskFailed(final ServiceError error, final boolean showSnarkyMessage) {
        if (_myChartFragmentHost != null) {
            _myChartFragmentHost.onWebServiceTaskFailed(error, showSnarkyMessage);
        }
    }

    protected void finishFragment() {
        if (_myChartFragmentHost != null) {
            _myChartFragmentHost.finishFragment(this);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Subclasses only see results once a session exists; results that arrive while logged out
        // are dropped.
        if (StreamUtil.isLoggedIn()) {
            onPostLoginActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Implement this method to take action after a login/signup activity returns.
     *
     * @param requestCode The request code as received by {@code onActivityResult()}.
     * @param resultCode  The result code as received by {@code onActivityResult()}.
     * @param data        The result data as received by {@code onActivityResult()}.
     */
    protected void onPostLoginActivityResult(final int requestCode, final int resultCode, final Intent data) {
    }
}
