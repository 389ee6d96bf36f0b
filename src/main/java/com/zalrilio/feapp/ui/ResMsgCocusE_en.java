package com.zalrilio.feapp.ui;

/**
 * English text table; it uses the rows of ResMsgHorizonE_en.
 */
public class ResMsgCocusE_en implements ResStringBundle {

    static public final String[][] MSGS = ResMsgHorizonE_en.MSGS;

    @Override
    public String[][] getContents() {
        return MSGS;
    }
}
