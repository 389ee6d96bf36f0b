/*
 * Draws a radio button as a rounded top-to-bottom gradient with its label centred on it, choosing
 * the checked or unchecked gradient and text colour from isChecked() on each draw. Field
 * initialisers build both gradients from colour resources. Each constructor then gives them a
 * 2-pixel corner radius. onSizeChanged stretches them over the whole view.
 */
package com.zalrilio.ui.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.zalrilio.R;

public class GESRadioButton extends RadioButton {

	private final int[] mSelectedRadioColor = new int[] {
			getResources().getColor(R.color.selectedRadioColorTop),
			getResources().getColor(R.color.selectedRadioColorBottom) };

	private final int mSelectedRadioTextColor = getResources().getColor(
			R.color.selectedRadioTextColor);

	private final int[] mUnselectedRadioColor = new int[] {
			getResources().getColor(R.color.unselectedRadioColorTop),
			getResources().getColor(R.color.unselectedRadioColorBottom) };

	private final int mUnselectedRadioTextColor = getResources().getColor(
			R.color.unselectedRadioTextColor);

	private final GradientDrawable mGradientDrawableSelected = new GradientDrawable(
			GradientDrawable.Orientation.TOP_BOTTOM, mSelectedRadioColor);

	private final GradientDrawable mGradientDrawableUnselected = new GradientDrawable(
			GradientDrawable.Orientation.TOP_BOTTOM, mUnselectedRadioColor);

	private final TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	private final Rect mBounds = new Rect();

	public GESRadioButton(Context context) {
		super(context);

		mGradientDrawableSelected.setCornerRadius(2f);
		mGradientDrawableUnselected.setCornerRadius(2f);
	}

	public GESRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		mGradientDrawableSelected.setCornerRadius(2f);
		mGradientDrawableUnselected.setCornerRadius(2f);
	}

	public GESRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mGradientDrawableSelected.setCornerRadius(2f);
		mGradientDrawableUnselected.setCornerRadius(2f);
	}

	/**
	 * super.onDraw is not called, so the stock radio circle and label are never painted; only the
	 * gradient and the text drawn here appear.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		if (isChecked()) {
			mGradientDrawableSelected.draw(canvas);

			mTextPaint.setColor(mSelectedRadioTextColor);

		} else {
			mGradientDrawableUnselected.draw(canvas);

			mTextPaint.setColor(mUnselectedRadioTextColor);    		
		}

		String text = getText().toString();

		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(getTextSize());

		// The bounds of the sample "Tg" cover both an ascender and a descender, so the baseline
		// sits half that height below the centre. For example, a 40-pixel-high view with a
		// 14-pixel bound draws text at y = 20 + 7 = 27.
		mTextPaint.getTextBounds("Tg", 0, "Tg".length(), mBounds);

		canvas.drawText(text, this.getWidth() / 2, this.getHeight() / 2 + mBounds.height() / 2, mTextPaint);

		invalidate();    	
	}

	/**
	 * Until this runs, both drawables have empty bounds and draw nothing.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mGradientDrawableSelected.setBounds(0, 0, w, h);
		mGradientDrawableUnselected.setBounds(0, 0, w, h);
	}
}
