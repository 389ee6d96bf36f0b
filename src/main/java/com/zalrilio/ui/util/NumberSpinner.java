/*
 * Implements a horizontal widget for editing a decimal quantity: an EditText between a minus and a
 * plus button. A tap moves the value one numStep along the grid that starts at numMin, then clamps
 * it to [numMin, numMax]. A long press starts a Handler loop that repeats the tap every
 * REPEAT_DELAY ms until the touch listener sees the finger lift or the gesture cancel. A
 * TextWatcher recolours the text whenever isInvalidRange rejects it, and getValue applies the same
 * check plus an exact-value list. Call setRange and setStep before any tap or typing, because the
 * rounding and range code reads numMin, numMax and numStep directly.
 */
package com.zalrilio.ui.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zalrilio.R;

import java.math.BigDecimal;
import java.util.ArrayList;

public class NumberSpinner extends LinearLayout {

    /**
     * Milliseconds between repeated steps while a button is long-pressed; RepetetiveUpdater passes
     * it to postDelayed.
     */
    private long REPEAT_DELAY = 50;
    /**
     * RepetetiveUpdater reads these two flags, and a posted updater reschedules itself only while
     * one of them is true, so clearing a flag ends the loop at its next run.
     */
    private boolean autoIncrement = false;
    private boolean autoDecrement = false;
    /**
     * When true, the minus button may go from numMin to exactly zero, and isInvalidRange accepts
     * zero even below numMin.
     */
    private boolean allowZero = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the widget, so
     * repeated steps run on that thread.
     */
    private Handler repeatUpdateHandler = new Handler();
    private ImageButton btnMinus, btnPlus;
    private EditText etLotSize;

    private int nDecimal;

    /**
     * numMin and numMax are inclusive bounds, and numStep is the grid spacing measured from numMin
     * rather than from zero.
     */
    private BigDecimal numMin, numMax, numStep;
    /**
     * Inclusive band of rejected values; isInvalidRange ignores it unless both ends are set.
     */
    private BigDecimal numInvalidMin;
    private BigDecimal numInvalidMax;
    /**
     * Exact values that only getValue rejects; they are compared with compareTo, so 2.0 matches
     * 2.00.
     */
    private ArrayList<BigDecimal> invalidNumList;

    public NumberSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        nDecimal = 2;
        setOrientation(LinearLayout.HORIZONTAL);

        LayoutInflater.from(context).inflate(R.layout.number_spinner, this, true);
        btnMinus = (ImageButton)findViewById(R.id.btnMinus);
        btnPlus = (ImageButton)findViewById(R.id.btnPlus);
        etLotSize = (EditText)findViewById(R.id.etLotSize);
        UIHelper.localizeTextView(etLotSize);
        // The filter is built with the value 2 set just above; a later setDecimalPlaces changes
        // formatting and getValue and replaces this filter.
        etLotSize.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(nDecimal, etLotSize)});
        setPlusBtnImage();
        setMinusBtnImage();
        initListeners();

    }

    /**
     * Steps up to the next grid point strictly above the current text. Example with min 0.1 and
     * step 0.5: text 0.8 plus 0.5 gives 1.3; 1.3 − 0.1 = 1.2; 1.2 / 0.5 = 2.4, which rounds down
     * to 2; 2 × 0.5 + 0.1 = 1.1.
     */
    public void btnPlus_OnClick() {
        // Empty text or a lone "-" starts one step below numMin, so the first tap lands exactly on
        // numMin.
        String sLotSize = numMin.subtract(numStep).toString();
        if (!"".equals(etLotSize.getText().toString()) && !"-".equals(etLotSize.getText().toString())) {
            sLotSize = etLotSize.getText().toString();
        }

        // + btn always round down
        BigDecimal numPlusLotSize = new BigDecimal(sLotSize).add(numStep);
        numPlusLotSize = numPlusLotSize.subtract(numMin).divide(numStep, 0, BigDecimal.ROUND_DOWN).multiply(numStep).add(numMin);


        // The clamp runs after snapping, so an off-grid numMax can still be reached.
        if (numPlusLotSize.compareTo(numMax) > 0) {
            numPlusLotSize = numMax;
        } else if (numPlusLotSize.compareTo(numMin) < 0) {
            numPlusLotSize = numMin;
        }

        numPlusLotSize = Helper.formatDecimal(numPlusLotSize, nDecimal);
        etLotSize.setText(numPlusLotSize.toString());
        // Focus moves to the field and the caret to the end, so typing after a tap appends to the
        // shown value.
        etLotSize.requestFocus();
        etLotSize.setSelection(etLotSize.getText().length());
    }

    /**
     * Steps down to the next grid point strictly below the current text. Example with min 0.1 and
     * step 0.5: text 0.8 minus 0.5 gives 0.3; 0.3 − 0.1 = 0.2; 0.2 / 0.5 = 0.4, which ROUND_UP
     * takes to 1; 1 × 0.5 + 0.1 = 0.6.
     */
    public void btnMinus_OnClick() {
        // Empty text or a lone "-" starts one step above numMin, so the first tap lands on numMin.
        String sLotSize = numMin.add(numStep).toString();
        if (!"".equals(etLotSize.getText().toString()) && !"-".equals(etLotSize.getText().toString())) {
            sLotSize = etLotSize.getText().toString();
        }
        // - btn always round up
        BigDecimal numSubtractLotSize = new BigDecimal(sLotSize).subtract(numStep);
        numSubtractLotSize = numSubtractLotSize.subtract(numMin).divide(numStep,0,BigDecimal.ROUND_UP).multiply(numStep).add(numMin);


        if (numSubtractLotSize.compareTo(numMin) < 0) {
            // Dropping below the minimum gives zero only when allowZero is set and numMin is
            // positive; otherwise it stays at numMin.
            if (allowZero && numMin.compareTo(BigDecimal.ZERO) > 0) {
                numSubtractLotSize = BigDecimal.ZERO;
            } else {
                numSubtractLotSize = numMin;
            }
        } else if (numSubtractLotSize.compareTo(numMax) > 0) {
            numSubtractLotSize = numMax;
        }

        numSubtractLotSize = Helper.formatDecimal(numSubtractLotSize, nDecimal);
        etLotSize.setText(numSubtractLotSize.toString());
        etLotSize.requestFocus();
        etLotSize.setSelection(etLotSize.getText().length());
    }

    /**
     * Overridden to ignore every gravity request made on this widget.
     */
    @Override
    public void setGravity(int nValue) {
        // do nothing

    }

    public void setPrice(CharSequence sText) {
        // do nothing

    }

    public void setPrice(CharSequence sText, int nLength, int nDecPos) {
        // do nothing
    }

    /**
     * The step must be non-zero, because both buttons divide by it and isInvalidRange takes a
     * remainder by it; BigDecimal throws ArithmeticException on zero.
     */
    public void setStep(BigDecimal numValue) {
        numStep = numValue;
    }

    /**
     * setFilters replaces the whole filter array on the field. Text already shown is not
     * reformatted to the new scale.
     */
    public void setDecimalPlaces(int nVal) {
        nDecimal = nVal;
        etLotSize.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(nDecimal, etLotSize)});
    }

    public void setRange(BigDecimal numMinVal, BigDecimal numMaxVal) {
        numMin = numMinVal;
        numMax = numMaxVal;
    }

    /**
     * The parameters shadow the numMin and numMax fields, and this method leaves those fields
     * unchanged.
     */
    public void setInvalidRange(BigDecimal numMin, BigDecimal numMax) {
        numInvalidMin = numMin;
        numInvalidMax = numMax;
    }

    public BigDecimal getRangeMin(){
          return numMin;
    }
    public BigDecimal getRangeMax(){
        return numMax;
    }
    public BigDecimal getStep(){
        return numStep;
    }
    public int getDecimal(){
        return nDecimal;
    }

    /**
     * The watcher is attached to the inner EditText, so it also fires for text set by the buttons
     * and by setValue.
     */
    public void addTextChangedListener(TextWatcher watcher) {
        etLotSize.addTextChangedListener(watcher);
    }

    public void removeTextChangedListener(TextWatcher watcher) {
        etLotSize.removeTextChangedListener(watcher);
    }

    public Editable getText() {
        return etLotSize.getText();
    }

    /**
     * Performs no range or grid check; the internal watcher only recolours an out-of-range value.
     */
    public void setValue(BigDecimal numValue) {
        BigDecimal numLotSize = Helper.formatDecimal(numValue, nDecimal);
        etLotSize.setText(numLotSize.toString());
        etLotSize.setSelection(etLotSize.getText().length());
    }

    /**
     * Empty text or a lone "-" counts as 0. Any rejected value comes back as -1 at nDecimal scale. setScale
     * without a rounding mode throws if the text has more fractional digits than nDecimal.
     */
    public BigDecimal getValue() {
        BigDecimal numValue;
        String sValue = etLotSize.getText().toString();
        if ("".equalsIgnoreCase(sValue) || "-".equals(sValue)) {
            numValue = BigDecimal.ZERO;
        } else {
            numValue = new BigDecimal(sValue);
        }

        // The range check runs first; either rejection yields -1. Example: empty text with numMin
        // 0.1 and allowZero false reads as 0, which is below the minimum, so the result is -1.
        if (isInvalidRange(numValue)) {
            numValue = new BigDecimal("-1");
        } else if (isInvalidNum(numValue)) {
            numValue = new BigDecimal("-1");
        }

        return numValue.setScale(nDecimal);
    }

    /**
     * Keeps the caller's list by reference, so later changes to that list affect getValue.
     */
    public void addInvalidNumbers(ArrayList<BigDecimal> invnumList) {
        invalidNumList = invnumList;
    }

    /**
     * A negative argument keeps the field's current padding on that side; 0 sets it to zero.
     */
    public void setEditTextPadding(int left, int top, int right, int bottom) {
        etLotSize.setPadding(left < 0 ? etLotSize.getPaddingLeft() : left,
                            top < 0 ? etLotSize.getPaddingTop() : top,
                            right < 0 ? etLotSize.getPaddingRight() : right,
                            bottom < 0 ? etLotSize.getPaddingBottom() : bottom);

    }

    /**
     * Applies the same padding to both buttons, with the same rule that a negative side stays as
     * it is.
     */
    public void setBtnPadding(int left, int top, int right, int bottom) {
        btnPlus.setPadding(left < 0 ? btnPlus.getPaddingLeft() : left,
                top < 0 ? btnPlus.getPaddingTop() : top,
                right < 0 ? btnPlus.getPaddingRight() : right,
                bottom < 0 ? btnPlus.getPaddingBottom() : bottom);

        btnMinus.setPadding(left < 0 ? btnMinus.getPaddingLeft() : left,
                top < 0 ? btnMinus.getPaddingTop() : top,
                right < 0 ? btnMinus.getPaddingRight() : right,
                bottom < 0 ? btnMinus.getPaddingBottom() : bottom);
    }

    public void setEditTextWeight(float nWeight) {
        LayoutParams loparams = (LayoutParams)etLotSize.getLayoutParams();
        loparams.weight = nWeight;
        etLotSize.setLayoutParams(loparams);
    }

    public void setBtnWeight(float nWeight) {
        LayoutParams loparams = (LayoutParams)btnPlus.getLayoutParams();
        loparams.weight = nWeight;
        btnPlus.setLayoutParams(loparams);

        loparams = (LayoutParams)btnMinus.getLayoutParams();
        loparams.weight = nWeight;
        btnMinus.setLayoutParams(loparams);
    }

    public void setAllowZero(boolean allow) {
        allowZero = allow;
    }

    /**
     * A short tap goes through the click listeners, and a long press sets a flag and posts the
     * first repeat. The touch listeners swap button images and clear the flags on ACTION_UP or
     * ACTION_CANCEL. They return false, so the buttons still receive every event for their own
     * click and long-click detection.
     */
    private void initListeners() {
        btnMinus.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                btnMinus_OnClick();
            }
        });
        btnPlus.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                btnPlus_OnClick();
            }
        });
        // Returns true to consume the long press.
        btnMinus.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View view) {
                startDecrement();
                return true;
            }
        });
        btnMinus.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {
                boolean bIsDown = true;
                // ACTION_UP stops the repeat only if one is running, while ACTION_CANCEL always
                // stops it. Any other action, such as ACTION_DOWN or ACTION_MOVE, shows the
                // pressed image.
                if (event.getAction() == MotionEvent.ACTION_UP && isDecrement()) {
                    stopDecrement();
                    bIsDown = false;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    bIsDown = false;
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    stopDecrement();
                    bIsDown = false;
                }

                if (bIsDown) {
                    setMinusBtnPressedImage();
                } else {
                    setMinusBtnImage();
                }

                return false;
            }
        });
        btnPlus.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View view) {
                startIncrement();
                return false;
            }
        });
        btnPlus.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {
                boolean bIsDown = true;
                if (event.getAction() == MotionEvent.ACTION_UP && isIncrement()) {
                    stopIncrement();
                    bIsDown = false;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    bIsDown = false;
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    stopIncrement();
                    bIsDown = false;
                }

                if (bIsDown) {
                    setPlusBtnPressedImage();
                } else {
                    setPlusBtnImage();
                }

                return false;
            }
        });
        etLotSize.addTextChangedListener(new TextWatcher() {
            // Set in onTextChanged and consumed in afterTextChanged, where the Editable may safely
            // be changed.
            private boolean bClearInvalidInput = false;
            public void beforeTextChanged(CharSequence text, int start, int count,
                                          int after) {

            }

            public void onTextChanged(CharSequence text, int start, int before,
                                      int count) {
                String sValue = text.toString();
                // Empty text and a lone "-" reset the colour to black. A lone "." is marked for
                // clearing instead.
                if (sValue.length() <= 0 ||
                        ".".compareToIgnoreCase(sValue) == 0 ||
                        "-".equals(sValue)) {
                    if (sValue.length() == 1 && ".".compareToIgnoreCase(sValue) == 0) {
                        bClearInvalidInput = true;
                    } else {
                        etLotSize.setTextColor(getResources().getColor(android.R.color.black));
                    }
                } else {
                    // Any other text is parsed and tinted with R.color.invalidLotSize when
                    // isInvalidRange rejects it. The addInvalidNumbers list is not checked here.
                    BigDecimal numValue = new BigDecimal(text.toString());
                    if (isInvalidRange(numValue)) {
                        etLotSize.setTextColor(getResources().getColor(R.color.invalidLotSize));
                    } else {
                        etLotSize.setTextColor(getResources().getColor(android.R.color.black));
                    }
                }
            }

            public void afterTextChanged(Editable text) {
                if (bClearInvalidInput) {
                    // Clearing fires the watcher again with empty text, which resets the colour to
                    // black.
                    text.clear();
                    bClearInvalidInput = false;
                }
            }
        });
    }

    private void setPlusBtnImage() {
        Drawable d = getResources().getDrawable(R.drawable.button_plus);
        btnPlus.setImageDrawable(d);
    }

    private void setPlusBtnPressedImage() {
        Drawable d = getResources().getDrawable(R.drawable.button_plus_pressed);
        btnPlus.setImageDrawable(d);
    }

    private void setMinusBtnImage() {
        Drawable d = getResources().getDrawable(R.drawable.button_minus);
        btnMinus.setImageDrawable(d);
    }

    private void setMinusBtnPressedImage() {
        Drawable d = getResources().getDrawable(R.drawable.button_minus_pressed);
        btnMinus.setImageDrawable(d);
    }

    /**
     * The first updater is posted without delay, so one step happens at once and further steps
     * follow every REPEAT_DELAY ms.
     */
    private void startIncrement() {
        autoIncrement = true;
        repeatUpdateHandler.post(new RepetetiveUpdater());
    }

    private void stopIncrement() {
        autoIncrement = false;
    }

    private boolean isIncrement() {
        return autoIncrement;
    }

    private void startDecrement() {
        autoDecrement = true;
        repeatUpdateHandler.post(new RepetetiveUpdater());
    }

    private void stopDecrement() {
        autoDecrement = false;
    }

    private boolean isDecrement() {
        return autoDecrement;
    }

    /**
     * Each run performs one step and posts a fresh instance. Once both flags are false, the run
     * does nothing and the chain ends. Increment is checked before decrement.
     */
    class RepetetiveUpdater implements Runnable {
        public void run() {
            if (isIncrement()) {
                btnPlus_OnClick();
                repeatUpdateHandler.postDelayed(new RepetetiveUpdater(), REPEAT_DELAY);
            } else if (isDecrement()) {
                btnMinus_OnClick();
                repeatUpdateHandler.postDelayed(new RepetetiveUpdater(), REPEAT_DELAY);
            }
        }
    }

    /**
     * A null or empty list rejects nothing.
     */
    private boolean isInvalidNum(BigDecimal numInput) {
        boolean bRetVal = false;
        if (invalidNumList != null && invalidNumList.size() > 0) {
            for (BigDecimal invaldNum : invalidNumList) {
                if (numInput.compareTo(invaldNum) == 0) {
                    bRetVal = true;
                    break;
                }
            }
        }

        return bRetVal;
    }

    private boolean isInvalidRange(BigDecimal numInput) {
        // Zero passes the step test too: with min 0.1 and step 0.5, 0 − 0.1 leaves remainder −0.1,
        // which is not above zero.
        boolean bRetVal = false;
        // A value below numMin fails here unless it is zero and allowZero is true. The step test flags only a
        // positive remainder. Example: min 0.1, step 0.5: 0.8 leaves 0.2 and is invalid, while 1.1
        // leaves 0 and is valid.
        if ((numInput.compareTo(numMin) < 0 && !(allowZero && numInput.compareTo(BigDecimal.ZERO) == 0))||
                numInput.compareTo(numMax) > 0 ||
                numInput.subtract(numMin).remainder(numStep).compareTo(BigDecimal.ZERO) > 0 ||
                (numInvalidMin != null && numInvalidMax != null &&
                numInput.compareTo(numInvalidMin) >= 0 && numInput.compareTo(numInvalidMax) <= 0)) {
            bRetVal = true;
        }
        return bRetVal;
    }


    public void setHint(String sHint){
        etLotSize.setHint(sHint);

    }
}
