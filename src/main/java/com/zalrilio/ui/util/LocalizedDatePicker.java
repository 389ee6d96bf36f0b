package com.zalrilio.ui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;

/**
 * DatePicker used by the date dialogs (R.id.datePickerFrom / datePickerTo); inflated from layouts.
 */
public class LocalizedDatePicker extends DatePicker {

	public LocalizedDatePicker(Context context) {
		super(context);
	}

	public LocalizedDatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
