/*
 * EditText that shows a clear icon at its right edge while it holds text, and empties the field
 * when a touch goes down on that icon. All instances share one icon drawable, loaded and sized by
 * the first constructor that runs.
 */
package com.zalrilio.ui.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.zalrilio.R;

public class GESEditText extends EditText {

	public GESEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        // The drawable is static, so only the first instance loads it and sets its bounds to the
        // intrinsic size.
        if(d==null){
        	d = this.getResources().getDrawable(R.drawable.button_cancel);
        	d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        }
	}

	// Constructor
    public GESEditText(Context context) {
        super(context);
        if(d==null){
        	d = this.getResources().getDrawable(R.drawable.button_cancel);
        	d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        }
    }

    // Constructor
    public GESEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(d==null){
        	d = this.getResources().getDrawable(R.drawable.button_cancel);
        	d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        }
    }

    /**
     * Shared by every instance, and needs explicit bounds because setCompoundDrawables does not
     * size it.
     */
    private static Drawable d;

    @Override
    protected void onTextChanged(CharSequence text, int start,
            int before, int after) {

        // Index 2 of the compound drawables is the right side, so the icon shows only for
        // non-empty text.
        this.setCompoundDrawables(null, null,
                text.length()>0?d:null,
                        null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	boolean result = super.onTouchEvent(event);
        // With no right icon there is nothing to hit, so normal handling stands.
        if(getCompoundDrawables()[2] == null){
            return result;
        }

        // Clear the text when the clear icon on the right is pressed down
        if((event.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_DOWN){
            return result;
        }

        // Hits only within the icon's intrinsic width from the right edge. For a 300 px field and
        // a 40 px icon, x above 260 clears the text.
        if(event.getX() > this.getWidth()
                - d.getIntrinsicWidth()){
            this.setText(null);
            result = true;
        }
        return result;
    }
}
