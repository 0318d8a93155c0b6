/*
 * Sends one ticket update request per call and hands the response to the given callback, whether
 * it succeeds or fails. Which service namespace and call name are used depends on the session's
 * feature set at the moment of the call.
 */
package epic.mychart.android.library.timer;

import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.general.AuthenticateResponse;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResponseCallback;
import epic.mychart.android.library.utilities.SessionStore;

/**
 * Supporting class for SessionTimeoutTimer to handle ticket update request and response
 */
final class TicketUpdater {
    /**
     * A null callback is allowed; the response is then dropped.
     */
    static void updateTicket(final SessionTimeoutTimer.TicketUpdateCallback callback) {
        // Build the ticket request
        CustomAsyncTask<String> ticketRequest = new CustomAsyncTask<>(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Both success and error restart the session timer so later refreshes are still sent.
                if (callback != null) {
                    callback.onTicketUpdated();
                }
            }

            @Override
            public void onError(final ServiceError serviceError) {
                if (callback != null) {
                    callback.onTicketUpdated();
                }
            }
        });
        // Sessions with the 2018 logout feature call the 2018 service with the local user index;
        // all others send the 2010 call with -1 as its argument.
        if (SessionStore.hasFeature2018(AuthenticateResponse.Available2018Features.LOGOUT)) {
            ticketRequest.setNamespace(CustomAsyncTask.Namespace.MyChart_2018_Service);
            ticketRequest.getSimple("UpdateTicket", SessionStore.getLocalUserIndex());
        } else {
            ticketRequest.setNamespace(CustomAsyncTask.Namespace.MyChart_2010_Service);
            ticketRequest.getSimple("updateTicket", -1);
        }
    }
}
