package com.zalrilio.feapp.ui;

/**
 * Simplified Chinese text table. It holds no rows yet, so RS shows each key as its text.
 */
public class ResMsgiStateTraderE_zh_GB implements ResStringBundle {

    static public final String[][] MSGS = {};

    @Override
    public String[][] getContents() {
        return MSGS;
    }
}
