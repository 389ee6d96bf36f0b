/*
 * Maps each tag name to its position in the name list, trying the exact name first and then a
 * case-insensitive match. The upper-cased map and the list of names are each built the first time
 * they are needed and are reused after that without being rebuilt.
 */
package com.zalrilio.msg.rec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A utility class that maps tag names to their indexes, with a case-insensitive fallback lookup.
 */

public class NTagSet {
	LinkedHashMap<String,Integer> tagMap;
    private LinkedHashMap<String,Integer> utagMap;
    private ArrayList<String> tagList;

	/**
	 * Each name's index is its position in the list; a repeated name keeps its last position, so
	 * size() counts distinct names only.
	 */
	public NTagSet(ArrayList<String> nameList) {
        tagMap = new LinkedHashMap<String,Integer>(nameList.size());

        for(int i=0;i<nameList.size();i++) {
            String name = nameList.get(i);
            tagMap.put(name,i);        
        }
    }

    public boolean containsTag(String tag) {
        return getIndexByTagNoThrow(tag) != -1;
    }

    public int getIndexByTagNoThrow(String tag) {
        Integer index = tagMap.get(tag);
        if (index==null) {
            // Lazily build the upper-case map for case-insensitive lookups
            if (utagMap==null) {
                utagMap = new LinkedHashMap<String,Integer>(tagMap.size());
                for(Map.Entry<String,Integer> e: tagMap.entrySet()) {
                    utagMap.put(e.getKey().toUpperCase(),e.getValue());
                }
            }
            // A null tag throws NullPointerException here. Otherwise a lookup for "id" finds a
            // stored "ID" or "Id".
            String utag = tag.toUpperCase();
            index = utagMap.get(utag);

            return index!=null ? index : -1;
        }
        else
            return index;
    }

    public int getIndexByTag(String tag) throws FieldNotFoundException {
        int idx = getIndexByTagNoThrow(tag);

        if (idx==-1)
            throw new FieldNotFoundException("Field "+tag+" was not found!");

        return idx;
    }

    public int size() {
        return tagMap.size();
    }

    public String getTagByIndex(int idx) {
        // Keys come back in insertion order, so with distinct names position i holds the name that
        // was given index i.
        if (tagList==null) {
            tagList = new ArrayList<String>(tagMap.keySet());
        }

        return tagList.get(idx);
    }


}
