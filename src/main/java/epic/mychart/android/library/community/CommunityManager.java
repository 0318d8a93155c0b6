/*
 * Keeps app-wide community state in one instance that is built eagerly, and sends two server
 * requests through CustomAsyncTask. refresh reads the stored last update id, sets the load state
 * to 1 and asks for the update status. Success and failure both end in a local broadcast whose
 * nested bundle holds a boolean status and the parsed response, which is null on failure.
 * fetchOrganizations does not touch that state and passes the returned list, or a bare error, to
 * the caller's callback. The update-status request always sends whatever id setLastUpdateId stored
 * last, which is "-1" if it was never called.
 */
package epic.mychart.android.library.community;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import epic.mychart.android.library.customobjects.ItemList;
import epic.mychart.android.library.customobjects.ServiceError;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.ResponseCallback;

/**
 * Follows the refresh of the patient's data from other organizations and loads the list of
 * organizations the patient is linked to (2019 web services: Community/GetUpdateStatus and
 * Community/GetOrganizations).
 */
public final class CommunityManager {

    /**
     * Receivers register for this action to hear refresh results. The two KEY_ constants name
     * entries inside the bundle stored under EXTRA_RESPONSE, not extras on the intent itself.
     */
    private static final String ACTION_UPDATING = "epic.mychart.android.library.utilities.COMMUNITY_DATA_UPDATING";
    private static final String EXTRA_RESPONSE = "epic.mychart.android.library.utilities.COMMUNITY_UPDATING_RESPONSE";
    private static final String KEY_STATUS = "epic.mychart.android.library.utilities.COMMUNITY_UPDATING_STATUS";
    private static final String KEY_UPDATE_RESPONSE = "epic.mychart.android.library.utilities.ARG_KEY_COMMUNITY_ASYNC_UPDATING_RESPONSE";

    private static final CommunityManager INSTANCE = new CommunityManager();

    /**
     * Receives the organizations the patient's record is linked with.
     */
    public interface OrganizationsCallback {
        void onOrganizationsLoaded(List<OrganizationInfo> organizations);

        void onError();
    }

    /**
     * Besides setLoadState, refresh writes 1 here as it starts a request. No response path here
     * changes it afterwards.
     */
    private int mLoadState = -1;
    /**
     * Sent as the only argument of the update-status request.
     */
    private String mLastUpdateId = "-1";

    private CommunityManager() {
    }

    public static CommunityManager getInstance() {
        return INSTANCE;
    }

    /**
     * Sets whether a refresh is going on: -1 none, 0 waiting for the next check.
     */
    public void setLoadState(Context context, int loadState) {
        mLoadState = loadState;
    }

    public int getLoadState() {
        return mLoadState;
    }

    /**
     * Sets which update the next refresh asks about; "-1" means none.
     */
    public void setLastUpdateId(String lastUpdateId) {
        mLastUpdateId = lastUpdateId;
    }

    /**
     * Asks the server how the update of each organization's data is going and broadcasts the
     * answer to the app.
     */
    public static void refresh(final Context context) {
        // The application context is captured so that the callback, which can run after the
        // calling screen has gone, does not keep that screen referenced.
        final Context appContext = context.getApplicationContext();
        CustomAsyncTask<CommunityUpdateResponse> task = new CustomAsyncTask<>(new ResponseCallback<CommunityUpdateResponse>() {
            @Override
            public void onSuccess(CommunityUpdateResponse response) {
                broadcast(appContext, true, response);
            }

            @Override
            public void onError(ServiceError error) {
                // A failed request is still broadcast, with the status false and a null response,
                // so listeners learn that the refresh ended.
                broadcast(appContext, false, null);
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2019_Service);
        // Set before the request goes out, so getLoadState reports 1 for as long as the call is
        // pending.
        INSTANCE.mLoadState = 1;
        task.getObject("Community/GetUpdateStatus", new String[]{INSTANCE.mLastUpdateId}, CommunityUpdateResponse.class, "CommunityUpdateResponse");
    }

    private static void broadcast(Context context, boolean isUpdating, CommunityUpdateResponse response) {
        Bundle extras = new Bundle();
        extras.putBoolean(KEY_STATUS, isUpdating);
        // putSerializable works because CommunityUpdateResponse implements Serializable. On the
        // error path the value is null.
        extras.putSerializable(KEY_UPDATE_RESPONSE, response);
        Intent intent = new Intent(ACTION_UPDATING);
        // Receivers must first read the Bundle under EXTRA_RESPONSE and then look up KEY_STATUS
        // and KEY_UPDATE_RESPONSE inside it.
        intent.putExtra(EXTRA_RESPONSE, extras);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Loads the organizations the current patient's record is linked with that offer the feature.
     */
    public static void fetchOrganizations(final OrganizationsCallback callback, String featureId) {
        CustomAsyncTask<ItemList<OrganizationInfo>> task = new CustomAsyncTask<>(new ResponseCallback<ItemList<OrganizationInfo>>() {
            @Override
            public void onSuccess(ItemList<OrganizationInfo> response) {
                // The list from the response is passed to the callback directly, without copying
                // or filtering.
                callback.onOrganizationsLoaded(response.getItems());
            }

            @Override
            public void onError(ServiceError error) {
                callback.onError();
            }
        });
        task.setNamespace(CustomAsyncTask.Namespace.MyChart_2019_Service);
        // featureId is the only request argument, and each item of the reply is parsed from an
        // OrganizationInfo element.
        task.getList("Community/GetOrganizations", new String[]{featureId}, OrganizationInfo.class, "OrganizationInfo");
    }
}
