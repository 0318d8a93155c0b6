package epic.mychart.android.library.api.alerts;

/**
 * An offer of an earlier appointment slot has expired.
 */
public interface IWPFastPassOfferExpiredAlert extends IWPAlert {}
