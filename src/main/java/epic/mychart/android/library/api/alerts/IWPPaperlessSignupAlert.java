package epic.mychart.android.library.api.alerts;

/**
 * The patient can sign up for paperless billing.
 */
public interface IWPPaperlessSignupAlert extends IWPAlert {}
