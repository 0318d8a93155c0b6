/*
 * Builds a billing summary from an XML pull-parser stream and carries it between Android
 * components as a Parcelable. parseFromXml walks the children of the named element and passes
 * nested elements to the Statement, Account, RecentPayment and PaymentPlan parsers. It stores
 * scalar values through setters; the balance, amount due and payment plan live in inherited
 * fields. writeToParcel and the Parcel constructor must stay in lockstep, because each reads back
 * exactly the sequence the other writes. The nested BillingAccountType enum turns the server's
 * numeric codes into constants.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class to support the BillSummary node.
 */

public class BillSummary extends BaseBillingSummary implements IParcelable {

    private Account account;
    private RecentPayment recentPayment;
    /**
     * Set only when the parsed statement carries a bill number, so null means there is no usable
     * recent statement.
     */
    private Statement recentStatement;
    private BillingAccountType billingAccountType;
    private boolean acceptPayment;
    private boolean hasNewInfo;

    public BillSummary() { super(); }

    public void setAcceptPayment(boolean acceptPayment) {
        this.acceptPayment = acceptPayment;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public void setBillingAccountType(BillingAccountType billingAccountType) {
        this.billingAccountType = billingAccountType;
    }

    public void setHasNewInfo(boolean hasNewInfo) {
        this.hasNewInfo = hasNewInfo;
    }

    public void setRecentPayment(RecentPayment recentPayment) { this.recentPayment = recentPayment; }

    public void setRecentStatement(Statement recentStatement) { this.recentStatement = recentStatement; }

    @Override
    public void parseFromXml(XmlPullParser pp, String tagName) throws XmlPullParserException, IOException {
        // Advances past the opening tag first; the loop then runs until isInsideElement reports
        // the end of tagName, and text and end events fall through to the next pp.next().
        int event = pp.next();

        String value;
        while (XmlUtil.isInsideElement(pp, event, tagName))
        {
            if (event == XmlPullParser.START_TAG) {
                // Lowercasing with a fixed locale makes the match case-insensitive and independent
                // of the device language, so RecentStatement and recentstatement reach the same
                // case.
                value = XmlUtil.getLocalName(pp).toLowerCase(Locale.US);
                switch (value)
                {
                    case "recentstatement":
                        Statement recentStatement = new Statement();
                        // The child parser consumes the whole RecentStatement subtree, so the
                        // outer loop resumes after its end tag.
                        recentStatement.parseFromXml(pp, "RecentStatement");

                        if (recentStatement.getBillNumber() != null) {
                            setRecentStatement(recentStatement);
                        }
                        break;
                    case "account":
                        Account a = new Account();
                        a.parseFromXml(pp, "Account");
                        setAccount(a);
                        break;
                    case "outstandingbalance":
                        try {
                            // nextText reads the element text and leaves the parser on its end
                            // tag; for non-numeric text such as 12.5x the constructor throws and
                            // the setter is never called.
                            setOutstandingBalance(new BigDecimal(pp.nextText()));
                        } catch (NumberFormatException e) {} // We want the outstandingBalance to be null if we fail to parse it!
                        break;
                    case "amountdue":
                        try {
                            setAmountDue(new BigDecimal(pp.nextText()));
                        } catch (NumberFormatException e) {} // We want the amountDue to be null if we fail to parse it!
                        break;
                    case "recentpayment":
                        RecentPayment recentPayment = new RecentPayment();
                        recentPayment.parseFromXml(pp, "RecentPayment");
                        setRecentPayment(recentPayment);
                        break;
                    case "paymentplan":
                        PaymentPlan paymentPlan = new PaymentPlan();
                        paymentPlan.parseFromXml(pp, "PaymentPlan");
                        // A plan without a next due date is dropped, and the inherited payment
                        // plan keeps whatever it held before.
                        if(paymentPlan.getNextPaymentDueDate() != null)
                            setPaymentPlan(paymentPlan);
                        break;
                    case "acceptpayment":
                        // Boolean.valueOf yields true only for "true" in any letter case; any
                        // other text, such as "1" or "yes", gives false.
                        setAcceptPayment(Boolean.valueOf(pp.nextText()));
                        break;
                    case "hasnewinfo":
                        setHasNewInfo(Boolean.valueOf(pp.nextText()));
                        break;
                    case "billingaccounttype":
                        // getEnum maps "0", "1" and "2" to PB, HB and SBO and returns null for any
                        // other code.
                        setBillingAccountType(BillingAccountType.getEnum(pp.nextText()));
                }
            }
            event = pp.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The first flag records whether the balance is null, so the reader knows whether a
        // balance string follows. For example, a null balance writes {true, acceptPayment,
        // hasNewInfo} and then no balance string.
        dest.writeBooleanArray(new boolean[]{
                outstandingBalance == null, // Encode a 'true' to this, if outstandingBalance should be null
                acceptPayment,
                hasNewInfo
        });
        if (outstandingBalance != null) {
            dest.writeString(outstandingBalance.toString());
        }

        // Writes the constant name, or an empty string for null; the reader maps any value that
        // valueOf rejects back to null.
        dest.writeString(billingAccountType == null ? "" : billingAccountType.name());

        // The four nested objects go out in a fixed order, and the Parcel constructor reads them
        // back in that same order, each with its own class loader.
        dest.writeParcelable(account, flags);
        dest.writeParcelable(recentPayment, flags);
        dest.writeParcelable(paymentPlan, flags);
        dest.writeParcelable(recentStatement, flags);

        // An absent amount is written as an empty string rather than skipped, so the number of
        // slots stays fixed; the reader's BigDecimal parse then fails and leaves amountDue unset.
        dest.writeString(amountDue != null ? amountDue.toString() : "");
    }

    public static final Parcelable.Creator<BillSummary> CREATOR = new Parcelable.Creator<BillSummary>() {
        @Override
        public BillSummary createFromParcel(Parcel source) {
            return new BillSummary(source);
        }

        @Override
        public BillSummary[] newArray(int size) {
            return new BillSummary[size];
        }
    };

    /**
     * Restores fields in exactly the order writeToParcel emits them. Adding or reordering a
     * written value needs the same change here, or every later read is misaligned.
     */
    public BillSummary(Parcel source) {

        boolean[] booleans = new boolean[3];
        source.readBooleanArray(booleans);
        if (booleans[0]) {
            // If this is true, then the OutStanding Balance has not been set, and should be null
            setOutstandingBalance(null);
        } else {
            // Only read OutStanding Balance if it was set initially
            setOutstandingBalance(new BigDecimal(source.readString()));
        }
        setAcceptPayment(booleans[1]);
        setHasNewInfo(booleans[2]);

        String readBAT = source.readString();
        try {
            // valueOf throws IllegalArgumentException for the empty string written for a null
            // type, and the catch turns it back into null.
            billingAccountType = BillingAccountType.valueOf(readBAT);
        } catch (IllegalArgumentException e) {
            billingAccountType = null;
        }

        account = source.readParcelable(Account.class.getClassLoader());
        recentPayment = source.readParcelable(RecentPayment.class.getClassLoader());
        paymentPlan = source.readParcelable(PaymentPlan.class.getClassLoader());
        recentStatement = source.readParcelable(Statement.class.getClassLoader());

        try {
            amountDue = new BigDecimal(source.readString());
        } catch (NumberFormatException e) {} // We want it to stay null
    }

    public enum BillingAccountType {
        PB(0),
        HB(1),
        SBO(2);

        /**
         * Numeric code that matches the string keys getEnum accepts; for example, HB has value 1
         * and getEnum("1") returns HB.
         */
        int value;
        BillingAccountType(int value) {
            this.value = value;
        }

        // Converts a string to the enum. The string can be 0 or 1 or 2
        public static BillingAccountType getEnum(String type) {
            switch(type) {
                case "0": return PB;
                case "1": return HB;
                case "2": return SBO;
            }
            return null;
        }

        public int getValue() {
            return value;
        }
    }
}
