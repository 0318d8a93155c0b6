/*
 * Returned by GoogleFitSync's reading upload; DISCONNECTED ends a sync early.
 */
package epic.mychart.android.library.googlefit;

/**
 * The outcome of sending synced Google Fit readings to the server.
 */
public enum GoogleFitSyncResult {
    SUCCESS,
    DISCONNECTED,
    FAILED
}
