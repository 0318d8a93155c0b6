/*
 * An alert for failed automatic payments that exposes the billing account ID and a boxed guarantor
 * count.
 */
package epic.mychart.android.library.api.alerts;

/**
 * Automatic payments of a billing account failed.
 */
public interface IWPBillingAutopayErrorsAlert extends IWPAlert {
    String getAccountId();

    Integer getGuarantorCount();
}
