/*
 * Collects exception-log entries keyed by getELKey and merges repeats into the entry already
 * stored. Returns the entries as a list sorted by last occurrence time, oldest first. initELMap
 * must run before adding, clearing or listing, because the map field stays null until then.
 */
package com.zalrilio.iFXExceptionLogClient;

import com.zalrilio.model.ELInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class ELInfoMap {
    private HashMap exceptionLogMap;

    public HashMap getExceptionLogMap() {
        return exceptionLogMap;
    }
    
    public void addELInfoToELMap(ELInfo el) {
        // A repeated key keeps the first stored entry and only updates its last occurrence time
        // and client through updateELInfo. The incoming object is not stored.
        if(exceptionLogMap.containsKey(el.getELKey())) {
            ELInfo existEL = (ELInfo)exceptionLogMap.get(el.getELKey());
            existEL.updateELInfo(el.getLastOccur(), el.getLastClient());
        }
        else {
            exceptionLogMap.put(el.getELKey(), el);
        }
    }
    
    public void clearELMap() {
        exceptionLogMap.clear();
    }
    
    public void initELMap() {
        exceptionLogMap = new HashMap();
    }
    
    public ArrayList getELInfoListOrderByLastOccur() {
        // The list is a new copy of the map's values, so sorting it leaves the map untouched.
        ArrayList elList = new ArrayList(exceptionLogMap.size());
        Iterator iter = exceptionLogMap.values().iterator();
        while(iter.hasNext()) {
            ELInfo el = (ELInfo)iter.next();
            elList.add(el);
        }
        
        ELInfoTimeComparator comparator = new ELInfoTimeComparator();
        Collections.sort(elList, comparator);
        
        return elList;
    }
    
    public class ELInfoTimeComparator implements Comparator{

        public int compare(Object arg0, Object arg1) {
            // Gives -1, 1 or 0, so entries sort ascending by last occurrence and equal times keep
            // no particular order from the map.
            return ((ELInfo)arg0).getLastOccur() < ((ELInfo)arg1).getLastOccur() ? -1 : (((ELInfo)arg0).getLastOccur() > ((ELInfo)arg1).getLastOccur() ? 1 : 0);
        }
        
    }
}
