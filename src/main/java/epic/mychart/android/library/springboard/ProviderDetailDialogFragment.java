/*
 * Shows a provider's details in an alert dialog whose body is a ProviderDetailView and whose OK
 * button dismisses it, and handles the view's message and schedule clicks. The provider travels in
 * the fragment arguments and is read back in onCreate, so it survives recreation. Messaging opens
 * either the older compose screen or a messaging web fragment shown through an IComponentHost.
 * Scheduling opens the web scheduling screen, and both actions dismiss the dialog afterwards.
 */
package epic.mychart.android.library.springboard;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.PatientContext;

import epic.mychart.android.library.appointments.WebSchedulingActivity;
import epic.mychart.android.library.messages.ComposeActivity;
import epic.mychart.android.library.sharedmodel.Provider;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * Displays information for a provider.
 */
public class ProviderDetailDialogFragment extends DialogFragment implements ProviderDetailView.ProviderDetailListener {

    private Provider provider;
    private IComponentHost componentHost;

    public static ProviderDetailDialogFragment newInstance(Provider provider) {
        ProviderDetailDialogFragment fragment = new ProviderDetailDialogFragment();

        Bundle args = new Bundle();
        // onCreate reads the same key; changing only one of them leaves the provider null.
        args.putParcelable(".springboard.WPProviderDetailFragment#ARG_PROVIDER", provider);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The host is held only in a field, not in arguments, so a recreated fragment takes it from its
     * parent fragment or activity when either is a host.
     */
    public static ProviderDetailDialogFragment newInstanceWithHost(Provider provider, IComponentHost componentHost) {
        ProviderDetailDialogFragment fragment = newInstance(provider);
        fragment.componentHost = componentHost;
        return fragment;
    }

    @Override
    public void onMessage(Provider provider) {
        // hasAccessToCommCenter picks the path. Without it, an Intent to ComposeActivity is
        // started. With it, the messaging component builds a fragment for a patient context made
        // from the session's server, user and the local user's patient access.
        if (!provider.hasAccessToCommCenter()) { //Use old compose screen if patient does not have access to communication center
            Intent intent = ComposeActivity.createProviderIntent(getContext(), provider.getMessageProvider());
            startActivity(intent);
        } else {
            PatientContext context = ContextProvider.getInstance().createPatientContext(SessionStore.getServer(),
                            SessionStore.getUser(), SessionStore.getPatientAccess(SessionStore.getLocalUserIndex()));
            IMessagingComponentAPI messagingComponentAPI = ComponentAPIProvider.getInstance().getComponentAPI(ComponentAPIKey.Messages, IMessagingComponentAPI.class);
            // If the messaging component is not registered or no host is set, nothing is shown,
            // but the dialog is still dismissed below.
            if (messagingComponentAPI != null) {
                MyChartWebViewFragment messagesFragment = messagingComponentAPI.getComposeFragmentForProvider(context, getContext(), provider.getMessageProvider());
                if(componentHost != null){
                    componentHost.navigateTo(messagesFragment, NavigationType.NEW_WORKFLOW);
                }
            }

        }
        dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host passed to newInstanceWithHost takes precedence. Otherwise the parent fragment is
        // checked before the activity, and if neither implements IComponentHost the field stays
        // null.
        if (componentHost == null) {
            if (getParentFragment() instanceof IComponentHost) {
                componentHost = (IComponentHost) getParentFragment();
            } else if (context instanceof IComponentHost) {
                componentHost = (IComponentHost) context;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            provider = args.getParcelable(".springboard.WPProviderDetailFragment#ARG_PROVIDER");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Message and schedule are both requested as enabled; ProviderDetailView still hides
        // either button when the provider or session does not support it.
        final ProviderDetailView detailView = new ProviderDetailView(getContext(), provider, true, true);
        detailView.setListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.wp_generic_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setView(detailView.getView());

        return builder.create();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSchedule(Provider provider) {
        // Starts web scheduling for the provider's direct-schedule provider, then closes the
        // dialog.
        Intent intent = WebSchedulingActivity.createProviderIntent(getContext(), provider.getDirectScheduleProvider());
        startActivity(intent);
        dismiss();
    }
}
