package com.zalrilio.msg.rec;

/**
 * Mutable read position inside a record's byte buffer.
 */
public class Cursor {

    public int idx;

    public Cursor(int idx) {
        this.idx = idx;
    }
}
