/*
 * For each given id, finds the view under a parent view and turns its text black if it is a
 * TextView; a missing view or any other view type is only logged.
 */
package com.zalrilio.platform;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class PlatformStyle {

    private static final String tag = "PlatformStyle";

    public void setTableCellValueColor(View view, int... idList) {
        for (int id : idList) {
            View v = view.findViewById(id);
            if (v == null) {
                Log.e(tag, "Cannot find view - " + id);
            } else if (v instanceof TextView) {
                ((TextView) v).setTextColor(Color.BLACK);
            } else {
                Log.e(tag, "Unsupported view type - " + v.getClass().getName());
            }
        }
    }

}
