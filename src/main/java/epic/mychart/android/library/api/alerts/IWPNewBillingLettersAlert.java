/*
 * An alert for new billing letters that exposes the account ID and a boxed guarantor count.
 */
package epic.mychart.android.library.api.alerts;

/**
 * New billing letters.
 */
public interface IWPNewBillingLettersAlert extends IWPAlert {
    String getAccountId();

    Integer getGuarantorCount();
}
