/*
 * Holds one payment plan's amounts, next due date, duration and overdue state, filled either by
 * parseFromXml from a parser positioned on the plan element or by the Parcel constructor.
 * writeToParcel and PaymentPlan(Parcel) must keep the same field order: a leading boolean array
 * records the overdue flag and which nullable fields follow. Date conversion during parsing is
 * serialized across all instances through a shared semaphore.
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

public class PaymentPlan implements IParcelable
{
	/**Payment amount due**/
	private BigDecimal amountDue;

	/** date the next payment is due by **/
	private Date nextPaymentDueDate;
	
	/** Duration of the payment plan**/
	private int duration;
	
	/**Total amount due**/
	private BigDecimal totalDue;
	
	/**Amount overdue for this plan**/
	private BigDecimal overdueAmount; 
	
	/**Whether the payment plan is overdue**/
	private boolean overdue;
	
	/**
	 * Static, so one permit is shared by every PaymentPlan and only one thread at a time runs
	 * DateUtil.parseDate from this class's parsing.
	 */
	private static Semaphore dateLock = new Semaphore(1);
	
	public static final Parcelable.Creator<PaymentPlan> CREATOR = new Parcelable.Creator<PaymentPlan>()
			{
				@Override
				public PaymentPlan createFromParcel(Parcel source)
				{
					return new PaymentPlan(source);
				}

				@Override
				public PaymentPlan[] newArray(int size)
				{
					return new PaymentPlan[size];
				}
			};
	
	public PaymentPlan()
	{}
	
	public Date getNextPaymentDueDate()
	{
		return nextPaymentDueDate;
	}
	
	public boolean isOverdue()
	{
		return overdue;
	}
	
	public void setAmountDue(BigDecimal amountDue)
	{
		this.amountDue = amountDue;
	}
	
	public void setDuration(int duration)
	{
		this.duration = duration;
	}
	
	public void setNextPaymentDueDate(Date nextPaymentDueDate)
	{
		this.nextPaymentDueDate = nextPaymentDueDate;
	}
	
	public void setOverdue(boolean overdue)
	{
		this.overdue = overdue;
	}
	
	public void setOverdueAmount(BigDecimal overdueAmount)
	{
		this.overdueAmount = overdueAmount;
	}
	
	public void setTotalDue(BigDecimal totalDue)
	{
		this.totalDue = totalDue;
	}
	
	@Override
	public void parseFromXml(XmlPullParser xpp, String ns)
			throws XmlPullParserException, IOException
	{
		// Steps past the plan's start tag and walks its children until isInsideElement reports the
		// element has ended; unrecognized tags are skipped.
		int eventType = xpp.next();
		
		while (XmlUtil.isInsideElement(xpp, eventType, ns))
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				// Lowercased with Locale.US, so tag names match regardless of case and of the
				// device locale.
				String name = XmlUtil.getLocalName(xpp).toLowerCase(Locale.US);
				
				if(name.equals("amountdue"))
				{
					try
					{
						// A non-numeric value is swallowed and leaves amountDue as it was (null on
						// a fresh instance); totaldue, overdueamount and duration behave the same
						// way, with duration staying 0.
						setAmountDue(new BigDecimal(xpp.nextText()));
					}
					catch(NumberFormatException e){}
				}
				else if (name.equals("totaldue"))
				{
					try
					{
						setTotalDue(new BigDecimal(xpp.nextText()));
					}
					catch(NumberFormatException e){}
				}
				else if (name.equals("overdueamount"))
				{
					try
					{
						setOverdueAmount(new BigDecimal(xpp.nextText()));
					}
					catch(NumberFormatException e){}
				}
				else if (name.equals("nextpaymentduedate"))
				{
					// The permit is released in finally, so it comes back even when nextText or
					// parseDate throws.
					dateLock.acquireUninterruptibly();
					try
					{
						setNextPaymentDueDate(DateUtil.parseDate(xpp.nextText()));
					}
					finally
					{
						dateLock.release();
					}
				}
				else if (name.equals("duration"))
				{
					try
					{
						setDuration(Integer.parseInt(xpp.nextText()));
					}
					catch(NumberFormatException e){}
				}
				else if (name.equals("isoverdue"))
				{
					// Boolean.valueOf is true only for "true" in any letter case; any other text
					// sets false.
					setOverdue(Boolean.valueOf(xpp.nextText()));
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
		// Slot 0 is the overdue flag. Slots 1 to 4 are true when nextPaymentDueDate, amountDue,
		// totalDue and overdueAmount are null, and only the non-null values are written after the
		// array, in that order.
		dest.writeBooleanArray(new boolean[] {isOverdue(), nextPaymentDueDate == null, amountDue == null, totalDue == null, overdueAmount == null});

		if(getNextPaymentDueDate() != null)
		{
			dest.writeLong(getNextPaymentDueDate().getTime());
		}
		if (amountDue != null)
		{
			dest.writeString(amountDue.toString());
		}
		if (totalDue != null)
		{
			dest.writeString(totalDue.toString());
		}
		if (overdueAmount != null)
		{
			dest.writeString(overdueAmount.toString());
		}
		// Duration is always written last as a plain int, after whatever optional values come
		// before it.
		dest.writeInt(duration);
	}
	
	public PaymentPlan(Parcel in) 
	{
		boolean[] nullBools = new boolean[5];
		// Must read the same five slots the writer wrote. For example, flags [false, false, true,
		// false, false] mean a date long, no amountDue, then the totalDue and overdueAmount
		// strings.
		in.readBooleanArray(nullBools);

		setOverdue(nullBools[0]);
		if(nullBools[1])
		{
			nextPaymentDueDate = null;
		}
		else
		{
			// The date travels as the epoch milliseconds from getTime.
			nextPaymentDueDate = new Date(in.readLong());
		}
		if(nullBools[2])
		{
			setAmountDue(null);
		}
		else
		{
			setAmountDue(new BigDecimal(in.readString()));
		}
		if(nullBools[3])
		{
			setTotalDue(null);
		}
		else
		{
			setTotalDue(new BigDecimal(in.readString()));
		}
		if(nullBools[4])
		{
			setOverdueAmount(null);
		}
		else
		{
			setOverdueAmount(new BigDecimal(in.readString()));
		}
		setDuration(in.readInt());
	}
}
