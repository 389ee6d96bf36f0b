package com.zalrilio.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.Main;
import com.zalrilio.R;
import com.zalrilio.TabMain;
import com.zalrilio.account.Login;
import com.zalrilio.feapp.ui.RS;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Static helpers shared by screens. They format amounts and dates with a translated "N/A" fallback
 * and colour amounts by sign. They fill annotated fields with views, translate text through RS.T,
 * and build exit and logout prompts. They also restart after the context loses its state, hide the
 * keyboard, convert dp to pixels and fill spinners. The private constructor keeps the class from
 * being instantiated.
 */
public class UIHelper {

	private static final String tag = "UIHelper";
	
	private UIHelper() {
		
	}
	
	/**
	 * Null colours fall back to resource colours; a null amount shows the translated "N/A" in the
	 * label colour.
	 */
	public static void setCurrencyField(TextView tv, BigDecimal val, Integer positiveColor, Integer negativeColor) {
		
		Integer positiveColorValue = positiveColor == null ? AppContext.getInstance().getResources().getColor(R.color.positiveCurrencyColor) : positiveColor;
		Integer negativeColorValue = negativeColor == null ? AppContext.getInstance().getResources().getColor(R.color.negativeCurrencyColor) : negativeColor;
		Integer labelColor = AppContext.getInstance().getResources().getColor(R.color.labelColor);
		
		if (val == null) {
			tv.setText(RS.T("N/A"));
			tv.setTextColor(labelColor);
		} else {
			tv.setText(Helper.formatAmount(val));

			// BigDecimal.compareTo returns exactly -1 for smaller, so zero (for example 0.00)
			// takes the positive colour.
			if (val.compareTo(BigDecimal.ZERO) == -1) {
				tv.setTextColor(negativeColorValue);
			} else {
				tv.setTextColor(positiveColorValue);
			}
		}

	}

	public static String convertBigDecimalToCurrency(BigDecimal val) {
		if (val == null) {
			return RS.T("N/A");
		} else {
			return Helper.formatAmount(val);
		}
	}

	public static void injectViews(Object object, View view) {
		try {
			List<Field> list = new ArrayList<Field>();
			list.addAll(Arrays.asList(object.getClass().getDeclaredFields()));
			
			if (object.getClass().getSuperclass() != null) {
				list.addAll(Arrays.asList(object.getClass().getSuperclass().getDeclaredFields()));
			}
			
			for (Field field : list) {
				if (field.isAnnotationPresent(InjectView.class)) {
					InjectView injectView = field.getAnnotation(InjectView.class);
					View value = view.findViewById(injectView.value());

					field.setAccessible(true);
					field.set(object, value);
				}
			}
		} catch (Exception e) {
			Log.e(tag, "Exception in injectViews", e);
		}
	}
	
	/**
	 * Only TextView targets, including subclasses such as Button, are translated; missing ids and
	 * other view types are logged and skipped.
	 */
	public static void localizeViews(View view, int ... ids) {
		for (int id : ids) {
			View target = view.findViewById(id);
			if (target == null) {
				Log.e(tag, "Cannot find view - " + id);
			} else {
				if (target instanceof TextView) {
					localizeTextView((TextView) target);
				} else {
					Log.e(tag, "Unsupported view type - " + target.getClass().getName());
				}
			}
		}
	}
	
	/**
	 * Text and hint are each replaced by RS.T of their current value; empty or null ones are left
	 * as they are.
	 */
	public static void localizeTextView(TextView ... tvs) {
		for (TextView tv : tvs) {
			CharSequence text = tv.getText();
			CharSequence hint = tv.getHint();
			
			if (!TextUtils.isEmpty(text)) {
				tv.setText(RS.T(text.toString()));
			}
			if (!TextUtils.isEmpty(hint)) {
				tv.setHint(RS.T(hint.toString()));
			}
		}
	}
	
	public static Dialog createExitPromptDialog(final Activity activity) {
		Dialog dialog;
		ServerProperties properties = ServerProperties.getInstance();
		
		// The server setting chooses the logout prompt; otherwise a close prompt is built whose
		// Yes logs out asynchronously and finishes the given activity.
		if (properties.isLogoutForBackButton()) {
			dialog = createLogoutPromptDialog(activity);
		} else {
			// A child inside an ActivityGroup has a parent, and in that case the dialog is built
			// on the parent.
			Activity dialogActivity = activity.getParent() == null ? activity : activity.getParent();
			
			dialog = new AlertDialog.Builder(dialogActivity)
				.setMessage(RS.T("InternalFrameTitlePane-Close") + "?")
				.setTitle(RS.T("InternalFrameTitlePane-Close"))
				.setPositiveButton(RS.T("Yes"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						AppContext.getInstance().asyncLogoutUser();
						activity.finish();
					}
					
				}).setNegativeButton(RS.T("No"), null)
				.create();	
		}
		
		return dialog;
	}
	
	public static Dialog createLogoutPromptDialog(final Activity activity) {
		Activity dialogActivity = activity.getParent() == null ? activity : activity.getParent();
		
		return new AlertDialog.Builder(dialogActivity)
		.setMessage(RS.T("Logout_Msg"))
		.setTitle(RS.T("Logout"))
		.setPositiveButton(RS.T("Yes"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				AppContext.getInstance().asyncLogoutUser();
				Intent intent = new Intent(AppContext.getInstance(), Login.class);
				// Yes finishes whichever activity AppContext reports as active and starts Login
				// from it; if none is active, only the asynchronous logout runs.
				Activity activeActivity = AppContext.getInstance().getActiveActivity();
				if (activeActivity != null) {
					activeActivity.finish();
					activeActivity.startActivity(intent);
				}
			}
			
		}).setNegativeButton(RS.T("No"), null)
		.create();	
	}
	
	public static void restartOnKill(Activity activity) {
		// When AppContext is not initialized, any activity other than Main finishes. Login and
		// TabMain also launch Main, while other activities just close.
		if (!(activity instanceof Main) && !AppContext.getInstance().isInitialized()) {
			activity.finish();
			
			if ((activity instanceof Login) || (activity instanceof TabMain)) {
				Intent intent = new Intent(AppContext.getInstance(), Main.class);
				activity.startActivity(intent);
			}
		}
	}
	
	public static void hideInputMethod(Activity activity){
		// A focused view is needed for the window token; any error from the input method service
		// is swallowed.
		if (activity.getCurrentFocus() != null) {
			try {
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
			} catch (Throwable e) {
			}
		}
	}
	
	public static float dp2px(float value, Resources resources) {
		// Example: 10 dp at density 1.5 gives 15.0 px, with no rounding.
		return value * resources.getDisplayMetrics().density;
	}

	
	public static <T> Spinner initSpinner(Context context, List<T> list) {
		// Inflated with no parent, so the layout's root parameters apply only once the spinner is
		// added to a container.
		Spinner spn = (Spinner)LayoutInflater.from(context).inflate(R.layout.drop_down_spinner, null);
		initSpinner(context, list, spn);
		return spn;
	}
	
	public static <T> void initSpinner(Context context, List<T> list, Spinner spn) {
		// The adapter displays each item through its toString.
		ArrayAdapter<T> adapter = new ArrayAdapter<T>(context, android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(adapter);
	}	
	
	public static String formatDateForDisplay(Date d) {
		return d == null ? RS.T("N/A") : FEConst.clientDateFormat.format(d);
	}
	
	public static String formatDateForDisplay(Calendar c) {
		if (c == null) {
			return RS.T("N/A");
		} else {
			// Year, month and day are read in c's own time zone and set on a new calendar in the
			// default zone, so the shown date is c's calendar date. The time of day is the current
			// time, because set(y, m, d) leaves it as it is.
			Calendar copy = new GregorianCalendar();
			copy.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			return formatDateForDisplay(copy.getTime());
		}
	}
	
	
}
