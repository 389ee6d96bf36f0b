/*
 * Maps each column tag to its position, so records sharing the set find a field by tag with one
 * map lookup. The constructor records positions in list order, and getTagByIndex reverses the map
 * lazily from its key order. TResultSet reads tagMap directly when it writes the tags.
 */
package com.zalrilio.msg.rec;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TTagSet {

    /**
     * Built from the map's keys on the first getTagByIndex call and cached; the constructor's list
     * is not kept.
     */
    private ArrayList<Integer> tagList;
    LinkedHashMap<Integer, Integer> tagMap;

    public TTagSet(ArrayList<Integer> tagList) {
        // with capacity and non loadfactor
        tagMap = new LinkedHashMap(tagList.size());
        for (int i = 0; i < tagList.size(); i++) {
            tagMap.put(tagList.get(i), i);
        }
    }

    public boolean containsTag(Integer tag) {
        return tagMap.containsKey(tag);
    }

    /**
     * return -1 if no nt instead exception
     */
    public int getIndexByTagNoThrow(Integer tag) throws FieldNotFoundException {
        Integer nt = tagMap.get(tag);
        return nt != null ? nt : -1;
    }

    public int getIndexByTag(Integer tag) throws FieldNotFoundException {
        Integer nt = tagMap.get(tag);
        if (nt == null) {
            throw new FieldNotFoundException("Tag " + tag + " was not found!");
        }
        return nt;
    }

    public int size() {
        return tagMap.size();
    }

    public int getTagByIndex(int idx) {

        if (tagList == null) {
            tagList = new ArrayList(tagMap.keySet());
        }

        return tagList.get(idx);
    }

}
