/*
 * Holds an ASN.1 boolean and converts it to and from its one-byte content encoding, reporting tag
 * number 1 as a primitive value.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.BooleanHolder;
import fm.IntegerHolder;

class ASN1Boolean extends ASN1Any
{
	@Override
	public byte[] getContents()
	{
		// false encodes as 0 and true as 1.
		return new byte[] { BitAssistant.castByte(!getValue() ? 0 : 1) };
	}

	@Override
	public void getProperties(IntegerHolder tagNumber, IntegerHolder tagClass,
		BooleanHolder isConstructed, BooleanHolder isUniversal)
	{
		tagNumber.setValue(1);
		tagClass.setValue(0);
		isConstructed.setValue(false);
		isUniversal.setValue(false);
	}

	private boolean _value;
	public boolean getValue()
	{
		return _value;
	}
	public void setValue(boolean value)
	{
		this._value = value;
	}

	public ASN1Boolean() { }
	public ASN1Boolean(boolean value)
	{
		setValue(value);
	}

	public static ASN1Boolean parseContents(byte[] bytes)
	{
		// Any content length other than exactly one byte, including empty or null, gives null
		// instead of a value.
		if (ArrayExtensions.getLength(bytes) != 1) return null;

		// Any non-zero byte reads as true, so {0xFF} and {0x01} both parse to true and only {0x00}
		// gives false.
		return new ASN1Boolean(bytes[0] != BitAssistant.castByte(0));
	}
}
