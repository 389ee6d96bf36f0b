package com.zalrilio.feapp.ui;

/**
 * Traditional Chinese text table. It holds no rows yet, so RS shows each key as its text.
 */
public class ResMsgHorizonE_zh_TW implements ResStringBundle {

    static public final String[][] MSGS = {};

    @Override
    public String[][] getContents() {
        return MSGS;
    }
}
