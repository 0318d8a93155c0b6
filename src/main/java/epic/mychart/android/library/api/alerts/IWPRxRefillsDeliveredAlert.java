package epic.mychart.android.library.api.alerts;

/**
 * Refilled medications were delivered.
 */
public interface IWPRxRefillsDeliveredAlert extends IWPAlert {}
