package epic.mychart.android.library.api.alerts;

/**
 * Refilled medications are ready.
 */
public interface IWPRxRefillsReadyAlert extends IWPAlert {}
