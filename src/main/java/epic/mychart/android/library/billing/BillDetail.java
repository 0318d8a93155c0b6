/*
 * Holds a bill's statements, recent payments, payment plan, account demographics and amounts,
 * filled from XML and passed between components as a Parcel. parseFromXml dispatches on lowercased
 * child tag names and hands list and nested-object parsing to XmlUtil or the nested types.
 * writeToParcel and the private Parcel constructor share a fixed order: demographics, payment
 * plan, two bundles, a null flag with an optional amount string, then the balance string. Amounts
 * are BigDecimal; a null amountDue is encoded by a flag, and a null outstandingBalance by an empty
 * string.
 */
package epic.mychart.android.library.billing;

import android.os.Bundle;
import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.ParcelableItemList;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BillDetail extends BaseBillDetail implements IParcelable {
    private ParcelableItemList<Statement> statements;
    private ParcelableItemList<RecentPayment> recentPayments;
    private AccountDemographics accountDemographics;
    /**
     * Set only from XML and not written to the Parcel, so a copy rebuilt from a Parcel reads
     * false.
     */
    private boolean unviewableStatementsAvailable;

    private void setAccountDemographics(AccountDemographics accountDemographics) {
        this.accountDemographics = accountDemographics;
    }

    private void setRecentPayments(ParcelableItemList<RecentPayment> recentPayments) {
        this.recentPayments = recentPayments;
    }

    private void setUnviewableStatementsAvailable(boolean unviewableStatementsAvailable) {
        this.unviewableStatementsAvailable = unviewableStatementsAvailable;
    }

    public boolean isUnviewableStatementsAvailable() {
        return unviewableStatementsAvailable;
    }

    public ParcelableItemList<Statement> getStatements() {
        return statements;
    }

    public void setStatements(ParcelableItemList<Statement> statements) {
        this.statements = statements;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String closingTag) throws XmlPullParserException, IOException {
        int event = parser.next();
        while (XmlUtil.isInsideElement(parser, event, closingTag)) {
            if (event == XmlPullParser.START_TAG) {
                String tag = XmlUtil.getLocalName(parser).toLowerCase(Locale.US);
                // Tags not listed fall through, and the next() at the bottom of the loop moves
                // past them.
                switch (tag) {
                    case "recentstatementsenabled":
                        setRecentStatementsEnabled(Boolean.valueOf(parser.nextText()));
                        break;
                    case "unviewablestatementsavailable":
                        setUnviewableStatementsAvailable(Boolean.valueOf(parser.nextText()));
                        break;
                    case "statements":
                        setStatements(XmlUtil.parseParcelableList(parser, "Statement", "Statements", Statement.class));
                        break;
                    case "recentpayments":
                        setRecentPayments(XmlUtil.parseParcelableList(parser, "RecentPayment", "RecentPayments", RecentPayment.class));
                        break;
                    case "paymentplan":
                        // The nested plan reads its own element up to the closing PaymentPlan tag
                        // before the loop goes on.
                        PaymentPlan plan = new PaymentPlan();
                        plan.parseFromXml(parser, "PaymentPlan");
                        setPaymentPlan(plan);
                        break;
                    case "accountdemographics":
                        AccountDemographics demographics = new AccountDemographics();
                        demographics.parseFromXml(parser, "AccountDemographics");
                        setAccountDemographics(demographics);
                        break;
                    case "amountdue":
                        // A value BigDecimal cannot parse, for example "12,50", leaves the amount
                        // as it was.
                        try {
                            setAmountDue(new BigDecimal(parser.nextText()));
                        } catch (NumberFormatException ex) {
                            // malformed amounts are ignored
                        }
                        break;
                    case "outstandingbalance":
                        try {
                            setOutstandingBalance(new BigDecimal(parser.nextText()));
                        } catch (NumberFormatException ex) {
                            // malformed amounts are ignored
                        }
                        break;
                }
            }

            event = parser.next();
        }
    }

    @Override
    public void writeToParcel(Parcel output, int flags) {
        // The order below must match the private constructor exactly, or every later read gets the
        // wrong value.
        output.writeParcelable(accountDemographics, flags);
        output.writeParcelable(paymentPlan, flags);
        // Lists travel as bundles, and a missing list is written as null so the reader gets null
        // back.
        output.writeBundle((statements == null) ? null : statements.toBundle());
        output.writeBundle((recentPayments == null) ? null : recentPayments.toBundle());
        // Enable serialization of null amountDue.
        boolean[] nullAmountDue = { amountDue == null };
        // A one-element flag array comes first, and the amount string follows only when non-null:
        // 12.50 writes [false] then "12.50", while null writes only [true].
        output.writeBooleanArray(nullAmountDue);
        if (amountDue != null) {
            output.writeString(amountDue.toString());
        }
        // A null balance is written as "", which the constructor's BigDecimal parse rejects, so
        // the field stays null.
        output.writeString((outstandingBalance == null) ? "" : outstandingBalance.toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BillDetail> CREATOR = new Creator<BillDetail>() {
        @Override
        public BillDetail createFromParcel(Parcel input) {
            return new BillDetail(input);
        }

        @Override
        public BillDetail[] newArray(int size) {
            return new BillDetail[size];
        }
    };

    private BillDetail(Parcel input) {
        // Account demographics and payment plan are read but not kept.
        input.readParcelable(AccountDemographics.class.getClassLoader());
        input.readParcelable(PaymentPlan.class.getClassLoader());
        Bundle statementsBundle = input.readBundle();
        setStatements((statementsBundle == null) ? null : new ParcelableItemList<Statement>(statementsBundle));
        Bundle recentPaymentsBundle = input.readBundle();
        setRecentPayments((recentPaymentsBundle == null) ? null : new ParcelableItemList<RecentPayment>(recentPaymentsBundle));

        // Handle serialization of null amountDue.
        boolean[] nullAmountDue = { false };
        // readBooleanArray needs an array of the written length, which is one here.
        input.readBooleanArray(nullAmountDue);
        // The value guarded by the flag is stored as amountDue.
        if (nullAmountDue[0]) {
            setAmountDue(null);
        } else {
            BigDecimal deserializedAmountDue =
                    new BigDecimal(input.readString());
            setAmountDue(deserializedAmountDue);
        }

        // Handle deserialization of outstandingBalance.
        try {
            // A balance written as "300.00" parses back to 300.00; the empty string written for
            // null throws and is caught.
            BigDecimal balance = new BigDecimal(input.readString());
            this.outstandingBalance = balance;
        } catch (NumberFormatException ex) {
            // an empty value means no balance was written
        }
    }

    public BillDetail() {
    }

    private void setRecentStatementsEnabled(boolean recentStatementsEnabled) {
    }
}
