/*
 * Chooses the charset used to encode a field's text. An override for the field's tag wins when a
 * map is set and the tag is non-null; otherwise numeric text uses csNumeric (US-ASCII by default)
 * and other text uses csString (UTF-8 by default).
 */
package com.zalrilio.msg.rec;

import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * NEncoding Custom String encoding
 */
public class NEncoding
{
	/**
	 * Null until set and held by reference, so changes the caller makes to the map later are seen
	 * by get.
	 */
	private HashMap<String, Charset> overrideMap;
	private Charset csString = Charset.forName("UTF-8");
	private Charset csNumeric = Charset.forName("US-ASCII");
	
	public NEncoding()
	{
	}	

	/**
	 * Charsets passed here may be null, in which case get returns null and getCharsetName returns
	 * null.
	 */
	public NEncoding(Charset csString, Charset csNumeric, HashMap<String, Charset> overrideMap)
	{
		super();
		this.csString = csString;
		this.csNumeric = csNumeric;
		this.overrideMap = overrideMap;
	}

	public NEncoding(Charset csString, Charset csNumeric)
	{
		this(csString, csNumeric, null);
	}
	
	public void setOverride(HashMap<String, Charset> overrideMap)
	{
		this.overrideMap = overrideMap;
	}
	
	public Charset get(boolean stringIsNumeric, String tag)
	{
		Charset cs;
		if(overrideMap != null && tag != null)
		{
			cs = overrideMap.get(tag);
			// If the map gives UTF-16 for tag "price", UTF-16 is used whether numeric or string
			// text is asked for; a tag missing from the map falls back to the default pair.
			cs = (cs != null) ? cs : (stringIsNumeric) ? csNumeric : csString;
		}
		else
		{
			cs = (stringIsNumeric) ? csNumeric : csString;
		}
		return cs;
	}
	public String getCharsetName(boolean stringIsNumeric, String tag)
	{
		Charset cs = get(stringIsNumeric, tag);
		return (cs != null) ? cs.name() : null;
		
	}
	
}
