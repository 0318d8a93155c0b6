/*
 * Holds one past payment's source, description, reference, date and amount, filled by parseFromXml
 * from the payment element or by the Parcel constructor. The three strings are written plainly,
 * then a two-slot boolean array flags a null date or amount so that only present values follow;
 * writer and reader must keep that order. Date parsing is serialized across instances by a shared
 * semaphore.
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

public class RecentPayment implements IParcelable
{
	/** payment source **/
	private String source;

	/** payment description **/
	private String description;

	/** payment reference **/
	private String reference;

	/** payment date **/
	private Date date;

	/** payment amount **/
	private BigDecimal amount;

	/**
	 * One permit is shared by every RecentPayment, so DateUtil.parseDate runs for at most one of
	 * them at a time from this class; this lock is separate from PaymentPlan's.
	 */
	private static Semaphore dateLock = new Semaphore(1);

	public static final Parcelable.Creator<RecentPayment> CREATOR = new Parcelable.Creator<RecentPayment>()
			{
				@Override
				public RecentPayment createFromParcel(Parcel source)
				{
					return new RecentPayment(source);
				}

				@Override
				public RecentPayment[] newArray(int size)
				{
					return new RecentPayment[size];
				}
			};

	public RecentPayment()
	{
	}

	public BigDecimal getAmount()
	{
		return amount;
	}

	public Date getDate()
	{
		return date;
	}

	public String getDescription()
	{
		return description;
	}

	public String getReference()
	{
		return reference;
	}

	public String getSource()
	{
		return source;
	}

	public void setAmount(BigDecimal amount)
	{
		this.amount = amount;
	}

	public void setDate(Date date)
	{
		this.date = date;
	}

	public void setDescription(String desc)
	{
		description = desc;
	}

	public void setReference(String ref)
	{
		reference = ref;
	}

	public void setSource(String src)
	{
		source = src;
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
				// Lowercased with Locale.US so matching ignores case; any other tag is skipped.
				String name = XmlUtil.getLocalName(xpp).toLowerCase(Locale.US);

				if (name.equals("amount"))
				{
					try
					{
						// A non-numeric amount is ignored, and amount keeps its previous value.
						setAmount(new BigDecimal(xpp.nextText()));
					}
					catch(NumberFormatException ignored){}
				}
				else if (name.equals("date"))
				{
					// Released in finally, so a failing parse cannot keep the permit.
					dateLock.acquireUninterruptibly();
					try
					{
						setDate(DateUtil.parseDate(xpp.nextText()));
					}
					finally
					{
						dateLock.release();
					}
				}
				else if (name.equals("source"))
				{
					setSource(xpp.nextText());
				}
				else if (name.equals("description"))
				{
					setDescription(xpp.nextText());
				}
				else if (name.equals("reference"))
				{
					setReference(xpp.nextText());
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
		dest.writeString(this.getSource());
		dest.writeString(this.getDescription());
		dest.writeString(this.getReference());
		// Slot 0 flags a null date and slot 1 a null amount. For example, a payment with a date
		// but no amount writes [false, true] followed only by the date's milliseconds.
		dest.writeBooleanArray(new boolean[] {date == null, amount == null});

		if(this.getDate() != null)
		{
			dest.writeLong(this.getDate().getTime());
		}
		if(this.getAmount() != null)
		{
			dest.writeString(this.getAmount().toString());
		}
	}

	public RecentPayment(Parcel in)
	{
		setSource(in.readString());
		setDescription(in.readString());
		setReference(in.readString());
		boolean[] nullBools = new boolean[2];
		// Reads the flags in the writer's order; each true flag means the matching value was not
		// written and must not be read.
		in.readBooleanArray(nullBools);
		if(nullBools[0])
		{
			date = null;
		}
		else
		{
			date = new Date(in.readLong());
		}
		if(nullBools[1])
		{
			amount = null;
		}
		else
		{
			setAmount(new BigDecimal(in.readString()));
		}
	}
}
