/*
 * The dialog shows a single custom view that draws the picker and handles touches. onMeasure and
 * onSizeChanged lay out three stacked rectangles, and onDraw and onTouchEvent both use them. The
 * chosen colour lives only in the view's mColor, which starts at the initial colour. Touches on
 * the hue bar or the swatches change it and redraw. It reaches the listener only when a touch is
 * released over the preview, after which the dialog is dismissed.
 */
package com.zalrilio.ui.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

/**
 * A small colour picker: a hue bar, a row of plain swatches and a preview of the chosen colour.
 * Touching the hue bar or a swatch chooses a colour; touching the preview confirms it, tells the
 * listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    /**
     * Drawn left to right in this order with equal widths; onTouchEvent maps a touch position back
     * to an index into this array.
     */
    private static final int[] SWATCHES = {Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE,
        Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA};

    private final OnColorChangedListener mListener;
    private final int mInitialColor;

    public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
        super(context);
        // Called without a null check when the preview is tapped, so a non-null listener is
        // required.
        mListener = listener;
        mInitialColor = initialColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android accepts window features only before content is set, so this call must precede
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ColorPickerView(getContext(), mInitialColor));
    }

    private class ColorPickerView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float mDensity;
        private final RectF mHueRect = new RectF();
        private final RectF mSwatchRect = new RectF();
        private final RectF mPreviewRect = new RectF();
        private int mColor;

        ColorPickerView(Context context, int color) {
            super(context);
            mColor = color;
            // Multiplies every dp size below to get pixels; the border stroke is one dp wide.
            mDensity = context.getResources().getDisplayMetrics().density;
            mBorder.setStyle(Paint.Style.STROKE);
            mBorder.setStrokeWidth(mDensity);
            mBorder.setColor(Color.LTGRAY);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Asks for 280 by 170 dp, but resolveSize lets the parent's spec override it. For
            // example, at density 2 the view requests 560 by 340 pixels.
            setMeasuredDimension(resolveSize((int) (280 * mDensity), widthMeasureSpec),
                    resolveSize((int) (170 * mDensity), heightMeasureSpec));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Rows from the top: hue bar, swatches, preview, each a third of the height less the
            // margins.
            float m = 10 * mDensity;
            // Four margins share the height and three rows take the rest. Example: h 340 at
            // density 2 gives m 20 and row (340 - 80) / 3, about 86.7 pixels.
            float row = (h - 4 * m) / 3;
            mHueRect.set(m, m, w - m, m + row);
            mSwatchRect.set(m, 2 * m + row, w - m, 2 * m + 2 * row);
            mPreviewRect.set(m, 3 * m + 2 * row, w - m, 3 * m + 3 * row);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int[] hues = new int[7];
            for (int i = 0; i < hues.length; i++) {
                hues[i] = Color.HSVToColor(new float[] {i * 60f % 360f, 1f, 1f});
            }
            // Seven stops at hues 0, 60, through 300 and back to red, spread evenly because the
            // positions array is null, so the bar wraps around the full hue circle.
            hues[6] = hues[0];
            mPaint.setShader(new LinearGradient(mHueRect.left, 0, mHueRect.right, 0, hues, null,
                    Shader.TileMode.CLAMP));
            canvas.drawRect(mHueRect, mPaint);
            // The shader must be cleared, because while it is set, the plain colours given by
            // setColor for the swatches and preview would be ignored.
            mPaint.setShader(null);
            canvas.drawRect(mHueRect, mBorder);

            float sw = mSwatchRect.width() / SWATCHES.length;
            for (int i = 0; i < SWATCHES.length; i++) {
                mPaint.setColor(SWATCHES[i]);
                float left = mSwatchRect.left + i * sw;
                canvas.drawRect(left, mSwatchRect.top, left + sw, mSwatchRect.bottom, mPaint);
                canvas.drawRect(left, mSwatchRect.top, left + sw, mSwatchRect.bottom, mBorder);
            }

            mPaint.setColor(mColor);
            canvas.drawRect(mPreviewRect, mPaint);
            canvas.drawRect(mPreviewRect, mBorder);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            // Confirms only on release inside the preview. A press or move there falls through and
            // changes nothing.
            if (event.getAction() == MotionEvent.ACTION_UP && mPreviewRect.contains(x, y)) {
                mListener.colorChanged(mColor);
                dismiss();
                return true;
            }
            if (mHueRect.contains(x, y)) {
                // Hue grows linearly across the bar. A touch on the right edge gives exactly 360,
                // so it is clamped below that. Example: width 520 and x 130 past the left edge
                // gives hue 90.
                float hue = 360f * (x - mHueRect.left) / mHueRect.width();
                mColor = Color.HSVToColor(new float[] {Math.min(hue, 359.9f), 1f, 1f});
                invalidate();
            } else if (mSwatchRect.contains(x, y)) {
                // Example: width 520 gives 52 per swatch. A touch on the right edge gives index
                // 10, which the clamp turns into 9.
                int i = (int) ((x - mSwatchRect.left) / (mSwatchRect.width() / SWATCHES.length));
                mColor = SWATCHES[Math.min(i, SWATCHES.length - 1)];
                invalidate();
            }
            // Returning true for every event keeps this view receiving the whole gesture, so
            // dragging along the bar updates the colour continuously.
            return true;
        }
    }
}
