/*
 * Input filter that limits digits after the decimal point and, optionally, before it, by checking
 * the field's current text. Returning an empty string rejects the keystroke, and returning null
 * lets Android keep it unchanged.
 */
package com.zalrilio.ui.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

public class DecimalDigitsInputFilter implements InputFilter {  
	  
	    /**
	     * -1 means no limit before the point; only the three-argument constructor sets a limit.
	     */
	    int    nDigitsBeforeZero = -1;
	    int    nDecimal;
	    EditText et;
	  
	    public DecimalDigitsInputFilter(int nDecimal, EditText et) {  
	        this.nDecimal = nDecimal;  
	        this.et = et;
	    }  
	    
	    public DecimalDigitsInputFilter(int digitsBeforeZero, int nDecimal, EditText et) {
	    	this.nDigitsBeforeZero = digitsBeforeZero;
	    	this.nDecimal = nDecimal;
	    	this.et = et;
	    }
	  
	    @Override  
	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {  
	    	String retval = null;
	    	
			String sValue = et.getText().toString(); 
			System.out.println("sValue: " + sValue);
			
			int dotPlaces = sValue.indexOf('.');
			if( sValue.contains(".") ) {
				System.out.println("Contain '.'");
				System.out.println("dotPlaces: "+dotPlaces+", dstart: "+dstart);
				
				if( dstart > dotPlaces ) {
					int decimalPlaces = sValue.length() - dotPlaces - 1;
					System.out.println("decimalPlaces: "+decimalPlaces+", nDecimal: "+nDecimal);
					// With nDecimal 2, "1.23" has 4 - 1 - 1 = 2 decimals, and 2 > 1 blocks a third
					// digit typed after the dot.
					if( decimalPlaces > nDecimal - 1 ) {
						return "";
					}
				}
			}
			
			// With no dot, dotPlaces is -1, so this test fails and the else branch runs, where a
			// typed dot is still accepted at the digit limit.
			if( nDigitsBeforeZero != -1 && dstart <= dotPlaces ) {
				System.out.println("dotPlaces: "+dotPlaces+", nDigitsBeforeZero: "+nDigitsBeforeZero);
				
				if( dotPlaces > nDigitsBeforeZero - 1 ) {
					retval = "";
				}
			}
			else if( nDigitsBeforeZero != -1 && dotPlaces == -1) {
				// No '.' appear
				if( sValue.length() > nDigitsBeforeZero - 1 && !source.toString().contains(".") ){
					retval = "";
				}
			}
	    	
	    	return retval;	    
	    }
	
}
