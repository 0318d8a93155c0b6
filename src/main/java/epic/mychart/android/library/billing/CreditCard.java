package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.utilities.SoapRequestBuilder;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class to support the CreditCard node.
 */
public class CreditCard implements IParcelable {
    /**
     * -1 means no id was parsed, and it stays -1 when the id text is not a number.
     */
    private int paymentCardId = -1;
    private String cardNumber;
    private String cardHolderName;
    private String lastFourDigits;
    private String expirationMonth;
    private String expirationYear;
    private Category brand;
    private boolean primary = false;
    private String cardReference;

    /**
     * Constructor for the CreditCard class.
     */
    public CreditCard() {
    }

    /**
     * Gets the payment card ID.
     * @return An int corresponding to the ID.
     */
    public int getPaymentCardId() {
        return paymentCardId;
    }

    /**
     * Sets the payment card ID.
     * @param paymentCardId
     */
    public void setPaymentCardId(int paymentCardId) {
        this.paymentCardId = paymentCardId;
    }

    /**
     * Gets the brand of the card.
     * @return The category containing the brand.
     */
    public Category getBrand() {
        return brand;
    }

    /**
     * Sets the brand of the card.
     * @param brand
     */
    public void setBrand(Category brand) {
        this.brand = brand;
    }

    /**
     * Gets the 4-digit card extension.
     * @return A string containing the 4-digit card extension.
     */
    public String getLastFourDigits() {
        // Derived once from the full number when not set: "4111111111111111" gives "1111". Numbers
        // of 4 or fewer digits give null.
        if (lastFourDigits == null && cardNumber != null && cardNumber.length() > 4) {
            lastFourDigits = cardNumber.substring(cardNumber.length() - 4);
        }

        return lastFourDigits;
    }

    /**
     * Sets the 4-digit card extension.
     * @param lastFourDigits
     */
    private void setLastFourDigits(String lastFourDigits) {
        this.lastFourDigits = lastFourDigits;
    }

    /**
     * Gets the card number.
     * @return A string containing the card number.
     */
    public String getCardNumber() {
        return cardNumber;
    }

    /**
     * Gets the name of the card holder.
     * @return A string containing the name of the card holder.
     */
    public String getCardHolderName() {
        return cardHolderName;
    }

    /**
     * Gets the expiration month.
     * @return A string containing the month number
     */
    public String getExpirationMonth() {
        return expirationMonth;
    }

    /**
     * Gets the expiration year.
     * @return A string containing the expiration year
     */
    public String getExpirationYear() {
        return expirationYear;
    }

    /**
     * Is this the primary card?
     * @return Returns true if this card is marked as primary.
     */
    public boolean isPrimary() {
        return primary;
    }

    /**
     * Sets the name of the card holder.
     * @param cardHolderName
     */
    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    /**
     * Sets the expiration month.
     * @param month
     */
    public void setExpirationMonth(String month) {
        this.expirationMonth = month;
    }

    /**
     * Turns an XML representation of CreditCard into a CreditCard object.
     * @param pp
     * @param parentTagName
     * @throws XmlPullParserException
     * @throws IOException
     */
    @Override
    public void parseFromXml(XmlPullParser pp, String parentTagName) throws XmlPullParserException, IOException {
        int event = pp.next();
        String value;
        while (XmlUtil.isInsideElement(pp, event, parentTagName)) {
            if (event == XmlPullParser.START_TAG) {
                value = XmlUtil.getLocalName(pp).toLowerCase(Locale.US);
                if(value.equals("paymentcardid")) {
                    try {
                        // An invalid id leaves the previous value, -1 on a new card.
                        setPaymentCardId(Integer.parseInt(pp.nextText()));
                    } catch (NumberFormatException e) {
                    }
                }else if (value.equals("lastfourdigits")) {
                    setLastFourDigits(pp.nextText());
                }else if (value.equals("brand")) {
                    Category category = new Category();
                    category.parseFromXml(pp, "Brand");
                    setBrand(category);
                }else if (value.equals("expirationyear")) {
                    setExpirationYear(pp.nextText());
                }else if (value.equals("expirationmonth")) {
                    try {
                        // The month is zero-padded to two digits, so "3" becomes "03"; non-numeric
                        // text leaves it unset.
                        setExpirationMonth(String.format("%02d",Integer.parseInt(pp.nextText())));
                    } catch (NumberFormatException e) {
                    }
                }else if (value.equals("cardholdername")) {
                    setCardHolderName(pp.nextText());
                }
            }

            event = pp.next();
        }
    }

    /**
     * Sets the card's expiration year.
     * @param year
     */
    public void setExpirationYear(String year) {
        this.expirationYear = year;
    }

    /**
     * Turns a CreditCard object into its XML representation.
     * @param builder
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     * @throws IOException
     */
    public void writeXml(SoapRequestBuilder builder) throws IllegalArgumentException, IllegalStateException, IOException {
        builder.startTag("CardDetails");
        builder.writeElement("Number", getCardNumber());
        // A card without a brand throws NullPointerException here.
        builder.writeElement("Brand", getBrand().getCode());
        builder.writeElement("ExpirationMonth", getExpirationMonth());
        builder.writeElement("ExpirationYear", getExpirationYear());
        builder.writeElement("CardHolderName", getCardHolderName());
        builder.endTag("CardDetails");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor exactly.
        dest.writeInt(paymentCardId);
        dest.writeString(cardNumber);
        dest.writeString(cardHolderName);
        dest.writeString(lastFourDigits);
        dest.writeString(expirationMonth);
        dest.writeString(expirationYear);
        dest.writeParcelable(brand, flags);
        // The single boolean goes in an array of one, read back into b.
        dest.writeBooleanArray(new boolean[]{primary});
        dest.writeString(cardReference);
    }

    public static final Parcelable.Creator<CreditCard> CREATOR = new Parcelable.Creator<CreditCard>() {
        @Override
        public CreditCard createFromParcel(Parcel source) {
            return new CreditCard(source);
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };

    public CreditCard(Parcel source) {
        // Fields are read in the exact order writeToParcel wrote them.
        boolean[] b = new boolean[1];

        paymentCardId = source.readInt();
        cardNumber = source.readString();
        cardHolderName = source.readString();
        lastFourDigits = source.readString();
        expirationMonth = source.readString();
        expirationYear = source.readString();
        brand = source.readParcelable(Category.class.getClassLoader());
        source.readBooleanArray(b);
        primary = b[0];
        cardReference = source.readString();
    }
}
