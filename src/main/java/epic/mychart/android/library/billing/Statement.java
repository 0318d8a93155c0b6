/*
 * Holds one billing statement's account, balance, date, bill number and viewed flag. Fields are
 * filled by parseFromXml from a server response or by the Parcel constructor, so statement lists
 * can travel as intent extras. The constructor must read exactly what writeToParcel writes, in the
 * same order. Only the viewed flag can be changed from outside after construction.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Statement implements IParcelable
{
    private String accountId;
    private BillSummary.BillingAccountType accountType;
    private String serviceAreaName;
    private BigDecimal balance;
    private String imagePath;
    private Date date;
    private boolean viewed;
    private String billNumber;
    /**
     * One permit shared by every Statement, so at most one thread runs the date parse at a time;
     * the finally block in parseFromXml returns the permit even when parsing throws.
     */
    private static Semaphore dateLock = new Semaphore(1);

    public Statement()
    {
    }

    public Statement(Parcel in)
    {
        // Header written by writeToParcel: viewed, date is null, balance is null; the two null
        // flags decide whether a long and a string follow.
        boolean[] bools = new boolean[3];
        in.readBooleanArray(bools);

        setViewed(bools[0]);
        if(bools[1]) {
            date = null;
        } else {
            setDate(new Date(in.readLong()));
        }

        if(bools[2]) {
            setBalance(null);
        } else {
            // The balance travels as its string form, which new BigDecimal rebuilds with the same
            // value and scale, so 12.50 stays 12.50.
            setBalance(new BigDecimal(in.readString()));
        }

        setBillNumber(in.readString());
        setImagePath(in.readString());
        setServiceAreaName(in.readString());
        // The enum's int value is turned back into a string for getEnum, the same lookup
        // parseFromXml uses; a null type was written as -1.
        setAccountType(BillSummary.BillingAccountType.getEnum(Integer.toString(in.readInt())));
        setAccountId(in.readString());
    }

    private void setServiceAreaName(String serviceAreaName)
    {
        this.serviceAreaName = serviceAreaName;
    }

    private void setImagePath(String imagePath)
    {
        this.imagePath = imagePath;
    }

    public void setViewed(boolean viewed)
    {
        this.viewed = viewed;
    }

    private void setBalance(BigDecimal balance)
    {
        this.balance = balance;
    }

    private void setAccountId(String accountId)
    {
        this.accountId = accountId;
    }

    private void setAccountType(BillSummary.BillingAccountType accountType)
    {
        this.accountType = accountType;
    }

    private void setDate(Date date)
    {
        this.date = date;
    }

    private void setBillNumber(String billNumber)
    {
        this.billNumber = billNumber;
    }

    @Override
    public void parseFromXml(XmlPullParser parser, String namespaceToParse) throws XmlPullParserException, IOException
    {
        String tagText;
        int eventType = parser.next();
        while(XmlUtil.shouldContinueParsing(parser, eventType, namespaceToParse))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                // Lowercasing with Locale.US makes tag matching case-insensitive and independent
                // of the device locale; tags not listed below are skipped.
                tagText = XmlUtil.getTagName(parser).toLowerCase(Locale.US);

                switch(tagText)
                {
                    case "isviewed":
                        // Boolean.valueOf yields true only for "true" in any case; any other text
                        // sets false.
                        setViewed(Boolean.valueOf(parser.nextText()));
                        break;
                    case "balance":
                        // Non-numeric balance text is ignored, leaving the balance as it was, null
                        // for a new statement.
                        try
                        {
                            setBalance(new BigDecimal(parser.nextText()));
                        }
                        catch (NumberFormatException ne)
                        {
                        }
                        break;
                    case "billnumber":
                        setBillNumber(parser.nextText());
                        break;
                    case "imagepath":
                        setImagePath(parser.nextText());
                        break;
                    case "serviceareaname":
                        setServiceAreaName(parser.nextText());
                        break;
                    case "date":
                        dateLock.acquireUninterruptibly();
                        try
                        {
                            setDate(DateUtil.parseServerDate(parser.nextText()));
                        }
                        finally
                        {
                            dateLock.release();
                        }
                        break;
                    case "accountid":
                        setAccountId(parser.nextText());
                        break;
                    case "accounttype":
                        setAccountType(BillSummary.BillingAccountType.getEnum(parser.nextText()));
                        break;
                }
            }

            eventType = parser.next();
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Field order here is the contract with the Parcel constructor; a new field must be
        // written and read at the same position in both.
        dest.writeBooleanArray(new boolean[] {viewed, date == null, balance == null});
        if(date != null) {
            dest.writeLong(date.getTime());
        }

        if(balance != null) {
            dest.writeString(balance.toString());
        }

        dest.writeString(billNumber);
        dest.writeString(imagePath);
        dest.writeString(serviceAreaName);
        if(accountType != null) {
            dest.writeInt(accountType.getValue());
        } else {
            dest.writeInt(-1);
        }
        dest.writeString(accountId);
    }

    public static final Parcelable.Creator<Statement> CREATOR = new Parcelable.Creator<Statement>() {
        public Statement createFromParcel(Parcel in)
        {
            return new Statement(in);
        }

        public Statement[] newArray(int size)
        {
            return new Statement[size];
        }
    };

    public boolean isViewed() {
        return viewed;
    }

    public Date getDate()
    {
        return date;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public BigDecimal getBalance()
    {
        return balance;
    }

    public String getAccountId() {
        return accountId;
    }

    public BillSummary.BillingAccountType getAccountType()
    {
        return accountType;
    }
}
