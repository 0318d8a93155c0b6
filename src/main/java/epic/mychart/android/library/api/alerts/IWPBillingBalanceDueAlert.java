/*
 * An alert for a balance due that gives the account ID, the balance as text, and whether it is
 * overdue.
 */
package epic.mychart.android.library.api.alerts;

/**
 * A billing account has a balance due.
 */
public interface IWPBillingBalanceDueAlert extends IWPAlert {
    String getAccountId();

    String getBalanceDue();

    boolean getIsOverdue();
}
