package com.zalrilio.msg.rec;

import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * <p>
 * Contains the string and numeric charsets used to convert field data to and from bytes, as well as an
 * optional tag-specific map of charsets that override them on a per-tag basis.
 * </p>
 * <p>
 * A tag mapped to an override charset uses that charset instead of the default string or numeric charset.
 * </p>
 */
public class TEncoding {
    private HashMap<Integer,Charset> overrideMap;
    /**
     * The defaults are UTF-8 for string fields and US-ASCII for numeric text.
     */
    private Charset csString = Charset.forName("UTF-8");
    private Charset csNumeric = Charset.forName("US-ASCII");

    public TEncoding() {

    }

    public TEncoding(Charset csString,Charset csNumeric) {
        this(csString,csNumeric,null);
    }

    public TEncoding(Charset csString,Charset csNumeric,HashMap<Integer,Charset> overrideMap) {
        this.csString = csString;
        this.csNumeric = csNumeric;
        this.overrideMap = overrideMap;
    }

    /**
     * The map is stored by reference, so later changes to it affect lookups.
     */
    public void setOverride(HashMap<Integer,Charset> overrideMap) {
        this.overrideMap = overrideMap;
    }

    public Charset get(boolean numeric,Integer tag) {
        if (overrideMap!=null && tag!=null) {
            Charset cs = overrideMap.get(tag);
            // A tag override wins whether or not numeric is set. With no map, no tag, or no entry,
            // the default charset for the kind is used.
            return cs!=null ? cs : numeric ? csNumeric : csString;
        }
        else
            return numeric ? csNumeric : csString;

    }

    public String getCharsetName(boolean numeric,Integer tag) {
        Charset cs = get(numeric,tag);

        // Null is returned only when the chosen charset is null, which can happen when null
        // charsets were passed to the constructor.
        return cs!=null ? cs.name() : null;
    }
}
