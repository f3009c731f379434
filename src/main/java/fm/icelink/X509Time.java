/*
 * Pairs a Date with a flag saying whether it is encoded as ASN.1 UTCTime or GeneralizedTime, and
 * converts in both directions. The no-argument constructor uses the current UTC time in the UTC
 * form.
 */
package fm.icelink;

import fm.DateExtensions;
import fm.Global;

import java.util.Date;

class X509Time
{
	public X509Time(Date time, X509TimeType timeType)
	{
		setTime(time);
		setTimeType(timeType);
	}

	public X509Time()
	{
		this(DateExtensions.getUtcNow(), X509TimeType.Utc);
	}

	private Date _time = new Date();
	public Date getTime()
	{
		return _time;
	}

	private X509TimeType _timeType;
	public X509TimeType getTimeType()
	{
		return _timeType;
	}

	public void setTime(Date value)
	{
		_time = value;
	}

	public void setTimeType(X509TimeType value)
	{
		_timeType = value;
	}

	/**
	 * UTCTime is tried first; an input of neither type yields null.
	 */
	public static X509Time fromAsn1(ASN1Any asn1Time)
	{
		X509Time returnX509Time = null;

		ASN1UtcTime utcTime = Global.tryCast(asn1Time, ASN1UtcTime.class);
		if (utcTime != null)
		{
			returnX509Time = new X509Time(utcTime.getValue(), X509TimeType.Utc);
		}
		else
		{
			ASN1GeneralizedTime generalizedTime = Global.tryCast(asn1Time, ASN1GeneralizedTime.class);
			if (generalizedTime != null)
			{
				returnX509Time = new X509Time(generalizedTime.getValue(), X509TimeType.Generalized);
			}
		}
		return returnX509Time;
	}

	/**
	 * Any type other than Utc or Generalized, null included, yields null.
	 */
	public ASN1Any toAsn1()
	{
		ASN1Any returnAsn1Time = null;

		if (Global.equals(getTimeType(), X509TimeType.Utc))
		{
			returnAsn1Time = new ASN1UtcTime(getTime());
		}
		else if (Global.equals(getTimeType(), X509TimeType.Generalized))
		{
			returnAsn1Time = new ASN1GeneralizedTime(getTime());
		}

		return returnAsn1Time;
	}
}
