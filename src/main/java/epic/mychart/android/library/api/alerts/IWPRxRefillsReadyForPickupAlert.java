package epic.mychart.android.library.api.alerts;

/**
 * Refilled medications are ready for pickup.
 */
public interface IWPRxRefillsReadyForPickupAlert extends IWPAlert {}
