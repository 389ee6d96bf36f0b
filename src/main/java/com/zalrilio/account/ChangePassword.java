/*
 * Lets the user change the login password, the service PIN, or both, each section switched on by
 * its own checkbox. On submit, each checked section is first validated locally by checkForm, and
 * then sent to the trade manager on a background ChangePasswordTask. The password step always runs
 * before the PIN step, and a single dialog then shows every message gathered in one shared
 * StringBuilder. A section whose change succeeds is unchecked and cleared, so the dialog finishes
 * the activity only once nothing is left checked. When opened with the force flag, the checkboxes
 * are locked, back shows an exit prompt, and finishing routes on to the next login screen.
 */
package com.zalrilio.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.TabMain;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.ui.util.ASAsyncTask;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.UIHelper;

import java.util.HashMap;
import java.util.regex.Pattern;

public class ChangePassword extends BaseActivity {
	/**
	 * Log tag for the error logs written by this activity and its task.
	 */
	private final static String tag = ChangePassword.class.getSimpleName();

	/**
	 * Id passed to showDialog from onBackPressed and matched again in onCreateDialog.
	 */
	private final static int DIALOG_EXIT_PROMPT_ID = 0;

	private AppContext appContext;

	private TextView tvNeedChangePassword;
	private TextView tvNeedChangePin;

	private Button btnSubmit;

	private LinearLayout lytPassword;
	private CheckBox chbPassword;
	private EditText etCurrentPassword;
	private EditText etNewPassword;
	private EditText etReEnterPassword;

	private LinearLayout lytPin;
	private CheckBox chbPin;
	private EditText etCurrentPin;
	private EditText etNewPin;
	private EditText etReEnterPin;

	/**
	 * Read from the intent extra and false when it is absent; it decides whether the checkboxes
	 * are locked, which context hosts the dialogs and the task, and how finishAtivity leaves.
	 */
	private boolean bForceChangePassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Returning before setContentView leaves every view field null, so no other method here
		// may be reached in that state.
		if (!getApp().isInitialized()) {
			return;
		}
		setContentView(R.layout.change_password);

		appContext = getApp();
		tvNeedChangePassword = (TextView) findViewById(R.id.tvNeedChangePassword);
		tvNeedChangePin = (TextView) findViewById(R.id.tvNeedChangePin);
		btnSubmit = (Button) findViewById(R.id.btnSubmit);

		lytPassword = (LinearLayout) findViewById(R.id.lytPassword);
		chbPassword = (CheckBox) findViewById(R.id.chbPassword);
		etCurrentPassword = (EditText) findViewById(R.id.etCurrentPassword);
		etNewPassword = (EditText) findViewById(R.id.etNewPassword);
		etReEnterPassword = (EditText) findViewById(R.id.etReEnterPassword);

		// Only the new and re-entered password fields are capped at 20 characters; the current
		// password and all PIN fields have no length filter.
		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(20);
		etNewPassword.setFilters(FilterArray);
		etReEnterPassword.setFilters(FilterArray);

		lytPin = (LinearLayout) findViewById(R.id.lytPin);
		chbPin = (CheckBox) findViewById(R.id.chbPin);
		etCurrentPin = (EditText) findViewById(R.id.etCurrentPin);
		etNewPin = (EditText) findViewById(R.id.etNewPin);
		etReEnterPin = (EditText) findViewById(R.id.etReEnterPin);

		bForceChangePassword = getIntent().getBooleanExtra("com.zalrilio.bForceChangePassword", false);

		// Must run after the view lookups above, since it writes labels and hints into those
		// fields.
		reTranslate();

		initLayout();
	}

	private void initLayout() {
		int nPasswordDisabled = appContext.getTradeMgr().getControlManager().getSecuritySetting().getPasswordDisabled();
		int nSecurityStatus = appContext.getUserInfo().getSecurityStatus();
		boolean isAgent = appContext.getUserInfo().getIsAgent();

		// Status -3 flags only the password, -4 only the PIN, and -1 both. The PIN flag also needs
		// passwords enabled (0) and a non-agent user. Example: status -1, disabled 0, non-agent,
		// forced gives both boxes checked and locked with both notices shown.
		boolean bPassword = (nSecurityStatus == -3 || nSecurityStatus == -1);
		boolean bServPin = (nSecurityStatus == -4 || nSecurityStatus == -1)
				&& nPasswordDisabled == 0 && !isAgent;

		chbPassword.setChecked(bForceChangePassword && bPassword);
		chbPassword.setEnabled(!bForceChangePassword);
		chbPassword.setFocusable(!bForceChangePassword);

		chbPin.setChecked(bForceChangePassword && bServPin);
		chbPin.setEnabled(!bForceChangePassword);
		chbPin.setFocusable(!bForceChangePassword);

		// Each notice text is set only for a flagged section and shown only when the change is
		// forced.
		tvNeedChangePassword.setText(bPassword ? RS.T("Msg_First_Change_Password") : null);
		tvNeedChangePassword.setVisibility(bForceChangePassword && bPassword ? View.VISIBLE : View.GONE);

		tvNeedChangePin.setText(bServPin ? RS.T("Msg_First_Change_ServicePin") : null);
		tvNeedChangePin.setVisibility(bForceChangePassword && bServPin ? View.VISIBLE : View.GONE);

		// Brings the fields' enabled state in line with the boxes just set, and empties them.
		setEditView(chbPassword, lytPassword);
		setEditView(chbPin, lytPin);

		// Hides the whole PIN section for agents, when passwords are disabled, or when a forced
		// change does not need the PIN.
		if (isAgent || nPasswordDisabled == 1 || (bForceChangePassword && !bServPin)) {
			chbPin.setVisibility(View.GONE);
			lytPin.setVisibility(View.GONE);
		}
	}

	/**
	 * Enables and makes clickable every child of the group exactly when the box is checked, and
	 * clears its text; the cast means the group may hold only EditText children.
	 */
	private void setEditView(Checkable view, ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			group.getChildAt(i).setEnabled(view.isChecked());
			group.getChildAt(i).setClickable(view.isChecked());
			((EditText) group.getChildAt(i)).setText(null);
		}
	}

	/**
	 * Fills the checkbox labels, field hints and button text with RS.T lookups for the current
	 * language.
	 */
	private void reTranslate() {
		chbPassword.setText(RS.T("Change Password"));
		etCurrentPassword.setHint(RS.T("Current Password"));
		etNewPassword.setHint(RS.T("New Password"));
		etReEnterPassword.setHint(RS.T("Val_ReEnter_New_Password"));
		chbPin.setText(RS.T("Change Service Password"));
		etCurrentPin.setHint(RS.T("Current Service Password"));
		etNewPin.setHint(RS.T("New Service Password"));
		etReEnterPin.setHint(RS.T("Val_ReEnter_New_Svc_Password"));
		btnSubmit.setText(RS.T("Submit"));
	}

	/**
	 * Appends at most one message to sb and returns true only when it appended none. Checks run in
	 * a fixed order (empty current, empty new, same as old, mismatch, length, digits, complexity),
	 * and the first failure wins.
	 */
	private boolean checkForm(boolean isPassword, String sCurrent, String sNew, String sReEnter, StringBuilder sb) {
		// Starts on a new line so this section's message is kept apart from text already in the
		// shared builder.
		if (isAtLineEnd(sb)) {
			sb.append('\n');
		}
		Integer passwordMinLength = appContext.getTradeMgr().getControlManager().getSecuritySetting().getPasswordMinLength();
		// A missing server minimum falls back to 6 characters.
		int nPasswordMinLength = passwordMinLength == null ? 6 : passwordMinLength;

		// PIN bounds default to 4..6 and are replaced by branch parameters parsed from their
		// string form; a value that does not parse keeps the default.
		int nPinMinLength = 4;
		HashMap<String, Object> branchParameters = appContext.getTradeMgr().getControlManager().getBranchSetting().getBranchParameters();
		try {
			Object nClientServicePasswordMinLength = branchParameters.get("nClientServicePasswordMinLength");
			if (nClientServicePasswordMinLength != null) {
				String sMinServicePasswordLength = nClientServicePasswordMinLength.toString();
				nPinMinLength = Integer.parseInt(sMinServicePasswordLength);
			}
		} catch (NumberFormatException e) {
		}

		int nPinMaxLength = 6;
		try {
			Object nClientServicePasswordMaxLength = branchParameters.get("nClientServicePasswordMaxLength");
			if (nClientServicePasswordMaxLength != null) {
				String sMaxServicePasswordLength = nClientServicePasswordMaxLength.toString();
				nPinMaxLength = Integer.parseInt(sMaxServicePasswordLength);
			}
		} catch (NumberFormatException e) {
		}

		String invalidCurrPassword;
		String invalidNewPassword;
		String sameAsOldPassword;
		String unmatchPassword;
		String minLength;
		String maxLength;
		if (isPassword) {
			RS.T("Change Password");
			invalidCurrPassword = RS.T("Err_Invalid_Curr_Password");
			invalidNewPassword = RS.T("Err_Invalid_New_Password");
			sameAsOldPassword = RS.T("Err_Same_As_Old_Password");
			unmatchPassword = RS.T("Err_Unmatch_Password");
			minLength = RS.T("Err_Min_Length").replace("%1", Integer.toString(nPasswordMinLength));
			maxLength = "";
		} else {
			RS.T("Change Service Password");
			invalidCurrPassword = RS.T("Err_Invalid_Curr_Svc_Password");
			invalidNewPassword = RS.T("Err_Invalid_New_Svc_Password");
			sameAsOldPassword = RS.T("Err_Same_As_Old_Svc_Password");
			unmatchPassword = RS.T("Err_Unmatch_Svc_Password");

			// With equal bounds, for example 6 and 6, both too short and too long give the same
			// exact-length message.
			if (nPinMaxLength == nPinMinLength) {
				minLength = RS.T("Err_Svc_Length").replace("%1", Integer.toString(nPinMinLength));
				maxLength = RS.T("Err_Svc_Length").replace("%1", Integer.toString(nPinMaxLength));
			} else {
				minLength = RS.T("Err_Min_Svc_Length").replace("%1", Integer.toString(nPinMinLength));
				maxLength = invalidNewPassword;
			}
		}
		String nonNumericalSvcPin = RS.T("Err_Non_Numerical_Svc_Pin");
		// Example: PIN "12a4" with bounds 4..6 passes both length checks and is stopped by the
		// digits-only check.
		if (TextUtils.isEmpty(sCurrent))// check if password is empty
			sb.append(invalidCurrPassword);
		else if (TextUtils.isEmpty(sNew))
			sb.append(invalidNewPassword);
		else if (sCurrent.equals(sNew))
			sb.append(sameAsOldPassword);
		else if (!sNew.equals(sReEnter))
			sb.append(unmatchPassword);
		else if (isPassword && sNew.length() < nPasswordMinLength)
			sb.append(minLength);
		else if (!isPassword && sNew.length() < nPinMinLength)
			sb.append(minLength);
		else if (!isPassword && sNew.length() > nPinMaxLength)
			sb.append(maxLength);
		else if (!isPassword && !isInteger(sNew))
			sb.append(nonNumericalSvcPin);
		else if (isPassword) {
			// Complexity values other than 1 and 2 accept any password that reached this point.
			if (AppContext.getServerProperties().getPasswordComplexity() != 0) {
				if (AppContext.getServerProperties().getPasswordComplexity() == 1) {
					// Level 1 needs a lowercase letter, an uppercase letter and a digit: "abcDEF"
					// fails and "abcDE1" passes.
					Pattern regex = Pattern.compile("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d).+$");
					if (!regex.matcher(sNew).matches()) {
						sb.append(RS.T("PasswordComplexity_1"));
						return false;
					}
				} else if (AppContext.getServerProperties().getPasswordComplexity() == 2) {
					// Level 2 needs any two of the three classes: "abc123" and "ABCdef" pass,
					// while "abcdef" fails.
					Pattern digitRegex = Pattern.compile("(.*\\d)");
					boolean isDidgitFound = digitRegex.matcher(sNew).find();
					Pattern uppercaseRegex = Pattern.compile("(.*[A-Z])");
					boolean isUpperCaseFound = uppercaseRegex.matcher(sNew).find();
					Pattern lowercaseRegex = Pattern.compile("(.*[a-z])");
					boolean isLowercaseRegex = lowercaseRegex.matcher(sNew).find();

					if (((isDidgitFound && isUpperCaseFound) || (isDidgitFound && isLowercaseRegex) || (isUpperCaseFound && isLowercaseRegex))) {
						return true;
					} else {
						sb.append(RS.T("PasswordComplexity_2"));
						return false;
					}
				}
			}
			return true;

		} else
			return true;
		return false;
	}

	/**
	 * Unchecking a section is how showResult learns that its change succeeded.
	 */
	private void disablePasswordChange() {
		chbPassword.setChecked(false);
		setEditView(chbPassword, lytPassword);
	}

	private void disablePinChange() {
	    chbPin.setChecked(false);
		setEditView(chbPin, lytPin);
	}

	private void popupDialog(CharSequence sTitle, CharSequence sMsg, DialogInterface.OnClickListener listener) {
		// A forced change uses this activity itself, otherwise the parent activity. The dialog is
		// cancelable only when no listener is given, so the one that finishes the activity must be
		// closed with OK.
		new AlertDialog.Builder(bForceChangePassword ?  this : getParent()).setTitle(sTitle).setMessage(sMsg).setCancelable(listener == null)
				.setNeutralButton(RS.T("OK"), listener).show();
	}

	private static boolean isAtLineEnd(CharSequence c) {
		// True for "Err" and false for an empty builder or one ending in a newline, so a separator
		// is added only between messages.
		return !TextUtils.isEmpty(c) && c.charAt(c.length() - 1) != '\n';
	}

	/**
	 * Starts one change request. The reply is handled by changePasswordResult when the task
	 * ends, and next runs after it.
	 */
	private void changePassword(final boolean isPassword, String sCurrent, String sNew, StringBuilder sb, Runnable next) {
		// Separates this request's result from any validation message or earlier result already in
		// sb.
		if (isAtLineEnd(sb)) {
			sb.append('\n');
		}
		// Returns at once; the reply is handled on the UI thread later, and next continues the
		// chain.
		new ChangePasswordTask(bForceChangePassword ? this : getParent(), isPassword, sCurrent, sNew, sb, next).execute();
	}

	/**
	 * Returns true only for reply 1. Reply 10 reports an invalid current value, reply 12 is
	 * reported only for the password, and any other reply, a null response or a thrown error
	 * appends a generic failure.
	 */
	private boolean changePasswordResult(final boolean isPassword, FXResponse response, StringBuilder sb) {

	    boolean success = false;

		try {
			// The task gives null when the trade call threw or the progress dialog cancelled it.
			// A failure message is appended in that case.
			if (response == null) { // request failed
			    success = false;
			    sb.append(RS.T(isPassword ? "Change Password" : "Change Service Password")).append(": ").append(RS.T("Failed"));
			} else {
				switch (response.getReply()) {
				case 1:
					sb.append(RS.T(isPassword ? "Result_Password_Changed" : "Result_Svc_Password_Changed"));
					success = true;
					break;
				case 10:
					sb.append(RS.T(isPassword ? "Err_Invalid_Password" : "Err_Invalid_Svc_Password"));
					break;
				case 12:
					if (isPassword)
						sb.append(RS.T("Err_Used_Password"));
					break;
				default:
					sb.append(RS.T(isPassword ? "Change Password" : "Change Service Password")).append(": ").append(RS.T("Failed"));
					break;
				}
			}

		}
		catch (Throwable t) {
		    Log.e(tag, "Error in changePassword", t);
		    sb.append(RS.T(isPassword ? "Change Password" : "Change Service Password")).append(": ").append(RS.T("Failed"));
		}

		return success;
	}

	/**
	 * Re-applies the box's new checked state to the password fields and clears them.
	 */
	public void chbPassword_onClick(View view) {
		setEditView((Checkable) view, lytPassword);
	}

	/**
	 * Same as above for the PIN fields.
	 */
	public void chbPin_onClick(View view) {
		setEditView((Checkable) view, lytPin);
	}

	public void btnSubmit_onClick(View view) {
		String sCurrentPassword = etCurrentPassword.getText().toString();
		String sNewPassword = etNewPassword.getText().toString();
		String sReEnterPassword = etReEnterPassword.getText().toString();

		String sCurrentPin = etCurrentPin.getText().toString();
		String sNewPin = etNewPin.getText().toString();
		String sReEnterPin = etReEnterPin.getText().toString();

		// Field texts are read before the keyboard is hidden and before any request starts, so the
		// runnables below capture these values.
		UIHelper.hideInputMethod(this);

		final StringBuilder sb = new StringBuilder();

		// Does nothing when neither section is checked. The pin change starts once the password
		// reply is handled, and the dialog shows once both are.
		if (chbPassword.isChecked() || chbPin.isChecked()) {
			// Runs last. If a box is still checked, meaning some step failed or was rejected, the
			// dialog only shows the messages. If every requested change succeeded, both boxes are
			// now clear and OK finishes the activity.
			final Runnable showResult = new Runnable() {
				public void run() {
					if (chbPassword.isChecked() || chbPin.isChecked())
						popupDialog(RS.T("Change Password"), sb, null);
					else
						popupDialog(RS.T("Change Password"), sb, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
									if (which == AlertDialog.BUTTON_NEUTRAL) {
										finishAtivity();
									}
							}
						});
				}
			};
			// Runs after the password step is fully handled; an unchecked or invalid PIN skips
			// straight to the result dialog.
			final Runnable changePin = new Runnable() {
				public void run() {
					if (chbPin.isChecked() && checkForm(false, sCurrentPin, sNewPin, sReEnterPin, sb))
						changePassword(false, sCurrentPin, sNewPin, sb, showResult);
					else
						showResult.run();
				}
			};
			// A password that fails validation still moves on to the PIN step, so both sections'
			// messages end up in one dialog.
			if (chbPassword.isChecked() && checkForm(true, sCurrentPassword, sNewPassword, sReEnterPassword, sb))
				changePassword(true, sCurrentPassword, sNewPassword, sb, changePin);
			else
				changePin.run();
		}
	}

	/**
	 * Outside a forced change this only finishes. In 2FA mode 0, agents go to LoginMultipleClient
	 * and others to TabMain through refreshAllOrderList. Mode 1 goes to OneTimePassword with the
	 * OTP secret passed along. Any other mode leaves the activity open.
	 */
	public void finishAtivity() {
		if (bForceChangePassword) {
			int n2FAMode = getIntent().getIntExtra("com.zalrilio.n2FAMode", 0);
			if (n2FAMode == 0) {
				if (appContext.getUserInfo().getIsAgent()) {
					finish();
					Intent intent = new Intent(this, LoginMultipleClient.class);
					intent.putExtra("com.zalrilio.bFromLogin", true);
					startActivity(intent);
				} else {
				    Intent intent = new Intent(this, TabMain.class);
					appContext.getFEControlMgr().refreshAllOrderList(this, intent, true);
				}
			} else if (n2FAMode == 1) {
			    Intent intent = new Intent(this, OneTimePassword.class);
				intent.putExtra("com.zalrilio.sOTPSecret", getIntent().getStringExtra("com.zalrilio.sOTPSecret"));
				if (appContext.getUserInfo().getIsAgent()) {
				    finish();
				    startActivity(intent);
				} else {
					appContext.getFEControlMgr().refreshAllOrderList(this, intent, true);
				}
			}
		} else {
			finish();
		}
	}

	/**
	 * While a password change is forced, back shows an exit prompt instead of
	 * leaving this activity.
	 */
	@Override
	public void onBackPressed() {
		if (bForceChangePassword) {
			showDialog(DIALOG_EXIT_PROMPT_ID);
		} else {
			finish();
		}
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DIALOG_EXIT_PROMPT_ID:
				// Builds the exit prompt that back shows during a forced change.
				dialog = UIHelper.createExitPromptDialog((this));
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	private boolean isInteger(String input) {
		try {
			// Only ASCII digits pass, at any length.
			return input.matches("[0-9]+");
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Runs one change request off the UI thread behind a progress dialog. Whether it ends normally
	 * or is cancelled, it reports once through finishChange, which keeps the submit chain moving.
	 */
	private class ChangePasswordTask extends ASAsyncTask {

		private final Context context;
		private final boolean isPassword;
		private final String sCurrent;
		private final String sNew;
		private final StringBuilder sb;
		private final Runnable next;

		/**
		 * Holds an exception from the background call; the response then stays null and is
		 * reported as a failure.
		 */
		private Throwable t;

		public ChangePasswordTask(Context context, boolean isPassword, String sCurrent, String sNew, StringBuilder sb, Runnable next) {
			super();
			this.context = context;
			this.isPassword = isPassword;
			this.sCurrent = sCurrent;
			this.sNew = sNew;
			this.sb = sb;
			this.next = next;
		}

		/** Appends the reply's message, leaves the section on success and runs next. */
		private void finishChange(FXResponse response) {
			if (changePasswordResult(isPassword, response, sb)) {
				if (isPassword)
					disablePasswordChange();
				else
					disablePinChange();
			}
			next.run();
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse response = null;
			try {
				response = isPassword ? appContext.getTradeMgr().changePassword(sCurrent, sNew) : appContext.getTradeMgr().changeServicePassword(
				        sCurrent, sNew);
			} catch (Throwable t) {
				this.t = t;
			}
			return response;
		}

		@Override
		protected void onCancelled() {
			hideProgressDialog();
			// Passing null makes the result a failure message while the chain still goes on to
			// next.
			Toast.makeText(context, RS.T("Cancelled"), Toast.LENGTH_SHORT).show();
			finishChange(null);
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(context, RS.T("Change Password"), null, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// A cancelled task reports through onCancelled instead of onPostExecute.
					ChangePasswordTask.this.cancel(true);
				}
			});
		}

		@Override
		protected void onPostExecute(FXResponse result) {
			hideProgressDialog();
			// Logged only; the user sees the generic failure from the null result.
			if (t != null) {
				Log.e(tag, "Error in ChangePasswordTask", t);
			}
			finishChange(result);
		}

	}
}
