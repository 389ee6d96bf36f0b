package com.zalrilio.feapp.ui;

/**
 * Japanese text table. It holds no rows yet, so RS shows each key as its text.
 */
public class ResMsgHorizonE_ja implements ResStringBundle {

    static public final String[][] MSGS = {};

    @Override
    public String[][] getContents() {
        return MSGS;
    }
}
