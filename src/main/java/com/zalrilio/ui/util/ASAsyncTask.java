/*
 * Provides shared UI helpers for background tasks that produce an FXResponse. Subclasses show a
 * progress dialog around their work and hide it afterwards. Error reporting turns the exception's
 * type into localized text and shows it in an alert. The single dialog field is shared by
 * showProgressDialog and hideProgressDialog, so hide acts only on the dialog most recently shown.
 */
package com.zalrilio.ui.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.zalrilio.AppContext;
import com.zalrilio.exception.FXConnectionException;
import com.zalrilio.exception.FXProcessException;
import com.zalrilio.exception.FXSessionException;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.trade.FXResponse;

/**
 * Base async task, provide methods such as: showProgressDialog, hideProgressDialog, etc.
 */
public abstract class ASAsyncTask extends AsyncTask<Void, Void, FXResponse> {
	private static final String tag = ASAsyncTask.class.getSimpleName();
	
	/** progress dialog */
	private ProgressDialog progressDialog;
	
	/**
	 * Each call creates a new dialog and overwrites the field. A dialog still showing from an
	 * earlier call is then no longer reachable by hideProgressDialog.
	 */
	public void showProgressDialog(Context context, String title, String message, DialogInterface.OnCancelListener onCancelListener) {
		progressDialog = new ProgressDialog(context);
		
		if (title != null) {
			progressDialog.setTitle(title);
		}
		if (message != null) {
			progressDialog.setMessage(message);
		}
		else { //use default message
			AppContext app = (AppContext) context.getApplicationContext();
			
			// With a null message, the default text depends on the app variant: the variants
			// tested here get "Processing", and all others get "Waiting" with an ellipsis.
			if (AppContext.isHorizon() || AppContext.isTradesquare()) {
				message = RS.T("Processing");
			}
			else {
				message = RS.T("Waiting") + "...";
			}
		
			progressDialog.setMessage(message);
		}
		
		progressDialog.setIndeterminate(true);
		// The dialog is cancellable only when a listener is given, so a cancel always reaches a
		// callback.
		progressDialog.setCancelable(onCancelListener != null);
		if (onCancelListener != null) {
			progressDialog.setOnCancelListener(onCancelListener);
		}
		
		// A failure to show is logged rather than thrown, so the caller continues.
		try {
			progressDialog.show();
		}
		catch(Throwable error) {
			Log.e(tag, "Failed to show progress dialog", error);
		}
	}
	
	public void hideProgressDialog() {
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			try {
				this.progressDialog.dismiss();
			}
			catch(Throwable error) {
				Log.e(tag, "Failed to dismiss progress dialog", error);
			}
			// The field is cleared only inside the showing check. A dialog that exists but is not
			// showing stays referenced.
			this.progressDialog = null;
		}
	}
	
	public String getDisplayError(Throwable error) {
		String message;
		
		// Connection and session failures share the network message, process failures get the busy
		// message, and anything else gets the generic error. A null error also gets the generic
		// error, because instanceof is false for null.
		if (error instanceof FXConnectionException || error instanceof FXSessionException) {
			message = RS.T("Network Failure");
		}
		else if (error instanceof FXProcessException) {
			message = RS.T("Err_System_Busy");
		}
		else {
			message = RS.T("Error");
		}
		return message;
	}
	
	public void showErrorInDialog(Throwable error, Context context) {
		this.showErrorInDialog(this.getDisplayError(error), context);
	}
	
	public void showErrorInDialog(String message, Context context) {
		try {
			new AlertDialog.Builder(context).setMessage(message).setTitle(RS.T("Error"))
			.setNeutralButton(RS.T("OK"), null).show();
		}
		catch(Throwable error) {
			Log.e(tag, "Failed to show error in a dialog", error);
		}
	}
}
