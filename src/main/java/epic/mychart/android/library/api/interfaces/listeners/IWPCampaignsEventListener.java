/*
 * Callback from the campaigns fragment, called once every campaign has been dismissed.
 */
package epic.mychart.android.library.api.interfaces.listeners;

/**
 * Told about events of the campaigns fragment.
 */
public interface IWPCampaignsEventListener {
    void onAllCampaignsDismissed();
}
