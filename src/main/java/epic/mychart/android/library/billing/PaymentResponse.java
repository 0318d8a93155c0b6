/*
 * Carries the outcome of a card payment: the amount, authorization code, transaction id and
 * message, a ResultStatus, and an integer resultCode taken from a nested store-card element.
 * parseFromXml fills it from the payment result element, and the Parcel pair moves it between
 * components, writing the status by its numeric value. PaymentConfirmationActivity reads the
 * status, amount and authorization code from it.
 */
package epic.mychart.android.library.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtil;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PaymentResponse implements IParcelable
{
	/**
	 * The codes are not contiguous: 0 to 2 for basic outcomes and 101 or 102 for successes with a
	 * follow-up failure. Lookups therefore go by value, never by ordinal.
	 */
	public enum ResultStatus
	{
		Undefined(0),
		Success(1),
		Declined(2),
		SuccessButFailedToPostToCache(101),
		SuccessButFailedToSaveCreditCard(102);

		private int value;

		ResultStatus(int value)
		{
			this.value = value;
		}

		/**
		 * Text that is not an integer, or is null, maps to 0 and so to Undefined; for example,
		 * "101" gives SuccessButFailedToPostToCache.
		 */
		public static ResultStatus getEnum(String value)
		{
			int resultValue;

			try
			{
				resultValue = Integer.valueOf(value);
			}
			catch(NumberFormatException e)
			{
				resultValue = Undefined.getValue();
			}

			return getEnum(resultValue);
		}

		public int getValue()
		{
			return value;
		}

		/**
		 * A linear search over the constants; any value with no match, such as 7, returns
		 * Undefined rather than null.
		 */
		public static ResultStatus getEnum(int resultValue)
		{
			for(ResultStatus status : ResultStatus.values())
			{
				if(status.getValue() == resultValue)
				{
					return status;
				}
			}

			return Undefined;
		}
	}

	public static final Parcelable.Creator<PaymentResponse> CREATOR = new Parcelable.Creator<PaymentResponse>()
	{
		@Override
		public PaymentResponse createFromParcel(Parcel source)
		{
			return new PaymentResponse(source);
		}

		@Override
		public PaymentResponse[] newArray(int size)
		{
			return new PaymentResponse[size];
		}
	};

	private String authorizationCode;
	private String amount;
	/**
	 * Null until parsed or read from a parcel; the Parcel constructor always sets a non-null
	 * status.
	 */
	private ResultStatus resultStatus;
	private String resultMessage;
	/**
	 * Separate from resultStatus; set only from the resultcode inside a storecardresponse element.
	 */
	private int resultCode;
	private String transactionId;

	public PaymentResponse()
	{
	}

	private void parseStoreCardResponse(XmlPullParser parser, String ns)
			throws XmlPullParserException, IOException
	{
		// Walks the store-card element's children; only resultcode is read and every other tag is
		// passed over.
		int eventType = parser.next();

		while (XmlUtil.isInsideElement(parser, eventType, ns))
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				String name = XmlUtil.getLocalName(parser).toLowerCase(Locale.US);

				if (name.equals("resultcode"))
				{
					try
					{
						setResultCode(Integer.parseInt(parser.nextText()));
					}
					catch (NumberFormatException e)
					{
						// An unparsable result code is stored as 0
						setResultCode(0);
					}
				}
			}
			eventType = parser.next();
		}
	}

	public String getAuthorizationCode()
	{
		return authorizationCode;
	}

	public String getAmount()
	{
		return amount;
	}

	public ResultStatus getResultStatus()
	{
		return resultStatus;
	}

	public void setAuthorizationCode(String authorizationCode)
	{
		this.authorizationCode = authorizationCode;
	}

	public void setAmount(String paymentAmount)
	{
		this.amount = paymentAmount;
	}

	public void setResultStatus(ResultStatus resultStatus)
	{
		this.resultStatus = resultStatus;
	}

	public void setResultMessage(String resultMessage)
	{
		this.resultMessage = resultMessage;
	}

	public void setResultCode(int resultCode)
	{
		this.resultCode = resultCode;
	}

	public void setTransactionId(String transactionId)
	{
		this.transactionId = transactionId;
	}

	@Override
	public void parseFromXml(XmlPullParser xpp, String ns)
			throws XmlPullParserException, IOException
	{
		int eventType = xpp.next();

		while (XmlUtil.isInsideElement(xpp, eventType, ns))
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				String name = XmlUtil.getLocalName(xpp).toLowerCase(Locale.US);
				// Tags not listed fall through the switch and are skipped by the following call to
				// next.
				switch (name)
				{
					case "resultmessage":
						setResultMessage(xpp.nextText());
						break;
					case "amount":
						setAmount(xpp.nextText());
						break;
					case "resultcode":
						// The top-level resultcode becomes resultStatus through
						// ResultStatus.getEnum, unlike the nested one, which becomes resultCode.
						setResultStatus(ResultStatus.getEnum(xpp.nextText()));
						break;
					case "storecardresponse":
						// The nested element gets its own loop in parseStoreCardResponse, which is
						// passed "StoreCardResponse" as its ns argument.
						parseStoreCardResponse(xpp, "StoreCardResponse");
						break;
					case "transactionid":
						setTransactionId(xpp.nextText());
						break;
					case "authorizationcode":
						setAuthorizationCode(xpp.nextText());
						break;
				}
			}
			eventType = xpp.next();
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
		// The field order here must match the Parcel constructor exactly.
		dest.writeString(amount);
		dest.writeString(authorizationCode);
		dest.writeString(transactionId);
		dest.writeString(resultMessage);
		// Stores the numeric value, not the ordinal, so the reader maps it back through getEnum; a
		// null resultStatus is written as Undefined.
		dest.writeInt(resultStatus != null ? resultStatus.getValue() : ResultStatus.Undefined.getValue());
		dest.writeInt(resultCode);
	}

	public PaymentResponse(Parcel in)
	{
		amount = in.readString();
		authorizationCode = in.readString();
		transactionId = in.readString();
		resultMessage = in.readString();
		// Reads the numeric value written by writeToParcel and maps it back; an unknown number
		// becomes Undefined.
		resultStatus = ResultStatus.getEnum(in.readInt());
		resultCode = in.readInt();
	}
}
