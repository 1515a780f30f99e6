/*
 * Lists the character encodings a result can be read with, each with a numeric id and a string
 * form, and converts between the two.
 */
package uk.co.fenlafen.android.kiji.qtk.result;

public enum Encoding implements ValueSelectListAdapter.ValueSelectEnum<Encoding>
{
	UTF_8(0),
	ISO_8859_1(1),
	Shift_JIS(2);

	public final int id;
	
	private Encoding(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}
	
	public String toString()
	{
		String stringRep;
		
		// The strings are standard charset names, which differ from the constant names in the
		// first two cases. For example, UTF_8 prints as UTF-8.
		switch (this)
		{
		case UTF_8:
			stringRep = "UTF-8";
			break;
		case ISO_8859_1:
			stringRep = "ISO-8859-1";
			break;
		case Shift_JIS:
			stringRep = "Shift_JIS";
			break;
		default:
			stringRep = super.toString();
			break;
		}
		return stringRep;
	}
	
	/**
	 * Matches against toString, so "UTF-8" gives UTF_8 while "UTF_8" gives null.
	 */
	public static Encoding toEncoding(String stringRep)
	{
		Encoding value = null;
		
		for (Encoding enc : Encoding.values())
		{
			if (enc.toString().equals(stringRep))
			{
				value = enc;
				break;
			}
		}
		
		return value;
	}

	public static Encoding toEncoding(int id)
	{
		Encoding value = null;
		
		for (Encoding enc : Encoding.values())
		{
			if (enc.id == id)
			{
				value = enc;
				break;
			}
		}
		
		return value;
	}
	
	public static final String ENCODING_KEY = "encodingKey";
}
