package epic.mychart.android.library.location.interfaces;

/**
 * This interface is used for active appointment arrival monitoring.
 *
 */
public interface MonitoringListener {

    /**
     * A method that is called when the location helper begins or stops monitoring
     * @param success Whether or not the helper began/stopped monitoring
     */
    void onMonitoringChanged(boolean success);

}
