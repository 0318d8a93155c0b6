package epic.mychart.android.library.appointments.Models;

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
 * Holds a visit's copay: the amount due, payment flags, the paid state and amount, prepay and
 * discounted amounts, and an optional VisitAutoPay. parseFromXml fills these from the element's
 * children. Amounts that fail to parse are left as they were. writeToParcel packs three flags plus
 * an amount-null marker into one boolean array ahead of the remaining fields. The Parcel
 * constructor must read them back in exactly that order.
 */
public class Copay implements IParcelable{

    private boolean askPatient;
    private boolean enablePayment;
    private boolean authorized;
    private BigDecimal amount;

    private boolean isPaid;
    private BigDecimal amountPaid;
    private BigDecimal prepayAmount;
    private BigDecimal amountDiscountedRaw;
    private VisitAutoPay visitAutoPay;

    ///////////////////////////////////////

    /////////// Setters//////////////
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setAmountDiscountedRaw(BigDecimal amountDiscountedRaw) {
        this.amountDiscountedRaw = amountDiscountedRaw;
    }

    public void setAmountPaid(BigDecimal amountPaid) {
        this.amountPaid = amountPaid;
    }

    public void setAskPatient(boolean askPatient) {
        this.askPatient = askPatient;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    public void setEnablePayment(boolean enablePayment) {
        this.enablePayment = enablePayment;
    }

    public void setPaid(Boolean paid) {
        isPaid = paid;
    }

    public void setPrepayAmount(BigDecimal prepayAmount) {
        this.prepayAmount = prepayAmount;
    }

    public void setVisitAutoPay(VisitAutoPay visitAutoPay) {
        this.visitAutoPay = visitAutoPay;
    }

    ////////////////////////

    /////////// Getters //////////////////
    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getAmountDiscountedRaw() {
        return amountDiscountedRaw;
    }

    public BigDecimal getAmountPaid() {
        return amountPaid;
    }

    public boolean isPaid() {
        return isPaid;
    }

    public BigDecimal getPrepayAmount() {
        return prepayAmount;
    }

    public VisitAutoPay getVisitAutoPay() {
        return visitAutoPay;
    }

    public boolean isAuthorized(){
        return authorized;
    }

    public boolean isEnablePayment() {
        return enablePayment;
    }

    ////////////////////////

    ////////// IXmlable //////////
    @Override
    public void parseFromXml(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException {
        int eventType = xpp.next();

        while (XmlUtil.isInsideElement(xpp, eventType, elementName)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Lowercasing with Locale.US lets every branch below compare against a fixed
                // lowercase name, whatever the letter case of the XML.
                String tagName = XmlUtil.getLocalName(xpp).toLowerCase(Locale.US);

                if (tagName.equals("amount")){
                    try {
                        // Text that is not a valid decimal throws NumberFormatException. It is
                        // dropped, so amount keeps its prior value, which is null on a fresh
                        // object. The other amount branches below behave the same way.
                        setAmount(new BigDecimal(xpp.nextText()));
                    } catch (NumberFormatException ignored) {}
                } else if (tagName.equals("askpatient"))
                    setAskPatient(Boolean.valueOf(xpp.nextText()));
                else if (tagName.equals("enablepayment")){
                    setEnablePayment(Boolean.valueOf(xpp.nextText()));
                } else if(tagName.equals("authorized")) {
                    setAuthorized(Boolean.valueOf(xpp.nextText()));
                } else if (tagName.equals("ispaid")){
                    setPaid(Boolean.valueOf(xpp.nextText()));
                } else if (tagName.equals("amountpaid")){
                    try {
                        setAmountPaid(new BigDecimal(xpp.nextText()));
                    } catch (NumberFormatException ignored) {}
                } else if (tagName.equals("prepayamount")){
                    try {
                        setPrepayAmount(new BigDecimal(xpp.nextText()));
                    } catch (NumberFormatException ignored) {}
                } else if (tagName.equals("amountdiscountedraw")){
                    try {
                        setAmountDiscountedRaw(new BigDecimal(xpp.nextText()));
                    } catch (NumberFormatException ignored) {}
                } else if (tagName.equals("visitautopay")){
                    // When XmlUtil.isNilOrEmpty reports the element as nil or empty, visitAutoPay
                    // stays unset and getVisitAutoPay returns null.
                    if(!XmlUtil.isNilOrEmpty(xpp)){
                        VisitAutoPay vap = new VisitAutoPay();
                        vap.parseFromXml(xpp, "VisitAutoPay");
                        setVisitAutoPay(vap);
                    }
                    // This break leaves the while loop, so parsing ends right after the
                    // VisitAutoPay element. Sibling tags that follow it are not read into this
                    // object.
                    break;

                }
            }
            eventType = xpp.next();
        }
    }
    ////////////////////////////////

    ////////// IParcelable //////////
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The fourth flag tells the reader whether an amount string follows. Example: an amount of
        // 12.50 writes false in that slot and then "12.50"; a null amount writes true and no
        // string.
        parcel.writeBooleanArray(new boolean[]{askPatient, enablePayment, authorized, amount == null});
        if(amount != null){
            parcel.writeString(amount.toString());
        }

        // visitAutoPay follows, then isPaid, amountPaid, prepayAmount and amountDiscountedRaw.
        parcel.writeParcelable(visitAutoPay, i);
        // isPaid is sent as an int, 1 for true, and is read back as true only when the int equals
        // 1.
        parcel.writeInt(isPaid ? 1 : 0);
        // BigDecimal is Serializable, so these amounts, which may be null, go through
        // writeSerializable and are cast back on read.
        parcel.writeSerializable(amountPaid);
        parcel.writeSerializable(prepayAmount);
        parcel.writeSerializable(amountDiscountedRaw);
    }

    public static final Parcelable.Creator<Copay> CREATOR = new Parcelable.Creator<Copay>() {
        @Override
        public Copay createFromParcel(Parcel in) {
            return new Copay(in);
        }

        @Override
        public Copay[] newArray(int size) {
            return new Copay[size];
        }
    };

    public Copay() {
    }

    public Copay(Parcel in) {
        // The four slots are askPatient, enablePayment and authorized, then the amount-null
        // marker, matching the array writeToParcel wrote.
        boolean[] nilValues = new boolean[4];
        in.readBooleanArray(nilValues);

        setAskPatient(nilValues[0]);
        setEnablePayment(nilValues[1]);
        setAuthorized(nilValues[2]);

        if (nilValues[3]) {
            setAmount(null);
        } else {
            // Rebuilding from toString output keeps the scale, so 12.50 comes back as 12.50, not
            // 12.5.
            setAmount(new BigDecimal(in.readString()));
        }

        this.visitAutoPay = in.readParcelable(VisitAutoPay.class.getClassLoader());
        this.isPaid = in.readInt() == 1;
        this.amountPaid = (BigDecimal) in.readSerializable();
        this.prepayAmount = (BigDecimal) in.readSerializable();
        this.amountDiscountedRaw = (BigDecimal) in.readSerializable();
    }
    /////////////////////////////////
}
