package com.zalrilio.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ArrayList that can also be used as an ordered set through addSet.
 */
public class FastArrayList extends ArrayList {

    public FastArrayList() {
        super();
    }

    public FastArrayList(Collection c) {
        super(c);
    }

    /**
     * Adds the element only when the list does not contain it yet.
     *
     * @return true when the element was added
     */
    public boolean addSet(Object o) {
        if (contains(o)) {
            return false;
        }
        return add(o);
    }
}
