/*
 * Shows a price string split across three inflated TextViews so that a chosen run of digits, the
 * tick, is drawn larger (25 against 15, times the scale) between the leading and trailing text.
 * Tick offset, tick length and scale come from XML attributes in the constructor and are the
 * defaults used by setPrice(CharSequence).
 */
package com.zalrilio.quote;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrilio.R;
import com.zalrilio.feapp.ui.RS;

public class PriceText extends LinearLayout {
	private TextView tvPrice;
	private TextView tvPriceTick;
	private TextView tvPriceRight;
	private int nTickOffset;
	private int nTickLength;
	
	public PriceText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
		setWeightSum(1);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.price_text, this, true);
		tvPrice = (TextView)findViewById(R.id.tvPrice);
		tvPriceTick = (TextView)findViewById(R.id.tvPriceTick);
		tvPriceRight = (TextView)findViewById(R.id.tvPriceRight);
		tvPrice.setTextColor(getResources().getColor(R.color.textColor));
		tvPriceTick.setTextColor(getResources().getColor(R.color.textColor));
		tvPriceRight.setTextColor(getResources().getColor(R.color.textColor));
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.price, 0, 0);
		// attribute indices: 0 = scale, 1 = tick offset, 2 = tick length
		float scale = a.getFloat(0, 1);
		setScale(scale);
		nTickOffset = a.getInt(1, 0);
		nTickLength = a.getInt(2, 2);
		a.recycle();
	}
	
	public void setPriceColor(int color) {
		tvPrice.setTextColor(color);
		tvPriceTick.setTextColor(color);
		tvPriceRight.setTextColor(color);
	}
	
	public void setPriceColor(QuoteColor color) {
		if (color == null) color = QuoteColor.TEXT;
		setPriceColor(color.color());
	}
	
	@Override
	public void setGravity(int gravity) {
		// BOTTOM is always added so the smaller side texts line up with the bottom of the larger
		// tick.
		super.setGravity(gravity | Gravity.BOTTOM);
	}
	
	public void setPrice(CharSequence text) {
		setPrice(text, nTickOffset, nTickLength);
	}
	
	public void setPrice(CharSequence text, int tickOffset, int tickLength) {
		// Empty or literal "null" text shows the N/A label alone.
		if (TextUtils.isEmpty(text) || "null".equalsIgnoreCase(text.toString())) {
			tvPrice.setText(RS.T("N/A"));
			tvPriceTick.setText(null);
			tvPriceTick.setVisibility(View.GONE);
			tvPriceRight.setVisibility(View.GONE);
			return;
		}
		int len = text.length();
		// Indexes count from the end, and idx1..idx2 is the tick; e.g. "1.23456" with offset 1 and
		// length 2 gives idx1 4 and idx2 6, so the parts are "1.23", "45", "6".
		int idx1 = len - tickOffset - tickLength;
		int idx2 = len - tickOffset;
		if (idx1 > 0 && idx2 > 0) {
			// A decimal point inside or right of the range moves the start left so the tick still
			// covers tickLength digits; e.g. "12.3" with offset 0 and length 2 moves idx1 from 2
			// to 1, giving "1", "2.3", "".
			if (TextUtils.indexOf(text, '.') >= idx2) {
				idx1--;
				idx2--;
			} else if (TextUtils.indexOf(text, '.') >= idx1) {
				idx1--;
			}
		}
		// Text shorter than offset plus length clamps to 0, leaving the leading part empty.
		idx1 = Math.max(idx1, 0);
		idx2 = Math.max(idx2, 0);
		tvPrice.setText(TextUtils.substring(text, 0, idx1));
		tvPriceTick.setText(TextUtils.substring(text, idx1, idx2));
		tvPriceTick.setVisibility(View.VISIBLE);
		tvPriceRight.setText(TextUtils.substring(text, idx2, len));
		tvPriceRight.setVisibility(View.VISIBLE);
	}
	
	
	public void setScale(float scale) {
		tvPrice.setTextSize(15 * scale);
		tvPriceTick.setTextSize(25 * scale);
		tvPriceRight.setTextSize(15 * scale);
	}
}
