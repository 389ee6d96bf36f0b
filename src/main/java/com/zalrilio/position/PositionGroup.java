/*
 * Tab group activity that opens the Position activity as its first child as soon as the group is
 * created.
 */
package com.zalrilio.position;

import android.content.Intent;
import android.os.Bundle;

import com.zalrilio.ui.util.TabGroupActivity;

public class PositionGroup extends TabGroupActivity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startChildActivity(Position.class.getName(), new Intent(this, Position.class));
    }
}
