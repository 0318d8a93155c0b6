/*
 * Holds the payment plan, amount due and outstanding balance shared by bill detail types.
 * Subclasses fill them through the protected setters, and callers read them through the public
 * getters.
 */
package epic.mychart.android.library.billing;

import java.math.BigDecimal;

public abstract class BaseBillDetail {
    /**
     * All three stay null until a subclass sets them.
     */
    protected PaymentPlan paymentPlan;
    protected BigDecimal amountDue;
    protected BigDecimal outstandingBalance;

    public PaymentPlan getPaymentPlan() {
        return paymentPlan;
    }

    protected void setPaymentPlan(PaymentPlan paymentPlan) {
        this.paymentPlan = paymentPlan;
    }

    public BigDecimal getAmountDue() {
        return amountDue;
    }

    protected void setAmountDue(BigDecimal amountDue) {
        this.amountDue = amountDue;
    }

    public BigDecimal getOutstandingBalance() {
        return outstandingBalance;
    }

    protected void setOutstandingBalance(BigDecimal outstandingBalance) {
        this.outstandingBalance = outstandingBalance;
    }
}
