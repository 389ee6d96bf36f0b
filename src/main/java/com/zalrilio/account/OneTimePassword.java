/*
 * Shows a screen where the user enters a one-time password, checks it with the server and then
 * moves on to the next screen. onCreate reads an optional secret key from the launching intent and
 * a help URL from ServerProperties. initLayout then hides the secret-key row and copy button when
 * there is no key, and hides the help button when there is no URL. Submitting rejects an empty
 * entry; otherwise OneTimePasswordTask calls verifyOTP with the login ID, the secret key and the
 * typed code. Reply 1 opens the next screen, and any other reply shows the server's message.
 * Pressing back opens an exit prompt instead of leaving.
 */
package com.zalrilio.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.TabMain;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.ui.util.ASAsyncTask;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.ServerProperties;
import com.zalrilio.ui.util.UIHelper;

/**
 * @(#)OneTimePassword.java
 * 
 * Class OneTimePassword.
 * 
 */
public class OneTimePassword extends BaseActivity {
	private static final String tag = "OneTimePassword";
	/**
	 * Id passed to showDialog in onBackPressed and matched again in onCreateDialog, so the two
	 * uses must agree.
	 */
	private static final int DIALOG_EXIT_PROMPT_ID = 0;

	private AppContext ac;
	/**
	 * Stays null when no help URL is configured; ibtnHelp_onClick starts it directly and relies on
	 * initLayout having hidden the help button in that case.
	 */
	private Intent intentGoogleAuthenicatorHelp;

	// secret key passed in by the caller
	private String s2FASecretKey;

	@InjectView(R.id.tvSecretKeyTitle)
	private TextView tvSecretKeyTitle;

	@InjectView(R.id.tvSecretKey)
	private TextView tvSecretKey;

	@InjectView(R.id.btnSecretKeyCopy)
	private Button btnSecretKeyCopy;

	@InjectView(R.id.etOneTimePassword)
	private EditText etOneTimePassword;

	@InjectView(R.id.ibtnHelp)
	private ImageButton ibtnHelp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// check is initialized or not
		if (getApp().isInitialized() == false)
			return;

		// Layout and injection are skipped by the early return above, so nothing below runs on an
		// uninitialised app.
		setContentView(R.layout.one_time_password);
		// Must follow setContentView so that the annotated view fields can find their views in
		// this layout.
		injectViews();
		localizeViews(R.id.tvOneTimePasswordTitle, R.id.tvSecretKeyTitle, R.id.btnSecretKeyCopy,
				R.id.btnSubmit);
		etOneTimePassword.setHint(RS.T("One-time Password"));

		// Kept for OneTimePasswordTask, which reads the trade manager and user info through it.
		ac = getApp();

		// get extras
		s2FASecretKey = getIntent().getStringExtra("com.zalrilio.sOTPSecret");

		// Get Google Authenticator Help Url
		String sGoogleAuthenicatorHelpUrl = ServerProperties.getInstance().getsOTPInfoUrl();
		// An empty URL is treated like a missing one: no intent is built, so the help button is
		// hidden.
		if (sGoogleAuthenicatorHelpUrl != null && sGoogleAuthenicatorHelpUrl.length() > 0) {
			Uri uri = Uri.parse(sGoogleAuthenicatorHelpUrl);
			this.intentGoogleAuthenicatorHelp = new Intent(Intent.ACTION_VIEW, uri);
		}

		initLayout();
	}

	/**
	 * Depends on onCreate having set s2FASecretKey and the help intent first.
	 */
	private void initLayout() {
		if (s2FASecretKey != null && !TextUtils.isEmpty(s2FASecretKey))
			tvSecretKey.setText(s2FASecretKey);
		else {
			tvSecretKeyTitle.setVisibility(View.GONE);
			tvSecretKey.setVisibility(View.GONE);
			btnSecretKeyCopy.setVisibility(View.GONE);
		}

		// hide the help button when no help url is configured
		if (intentGoogleAuthenicatorHelp == null) {
			ibtnHelp.setVisibility(View.GONE);
		}

	}

	public void ibtnHelp_onClick(View view) {
		this.startActivity(this.intentGoogleAuthenicatorHelp);
	}

	private void popupDialog(CharSequence sTitle, CharSequence sMsg,
			android.content.DialogInterface.OnClickListener listener) {
		// Without a listener the dialog can be dismissed with back; with one, the user must press
		// OK so that the listener runs. Every shown call passes null.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(sTitle)
				.setMessage(sMsg).setCancelable(listener == null)
				.setNeutralButton(RS.T("OK"), listener);
		builder.show();
	}

	/**
	 * Copies the text shown in tvSecretKey; the copy button is hidden when no key was passed.
	 */
	public void btnSecretKeyCopy_onClick(View view) {

		// Gets a handle to the clipboard service.
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

		// Creates a new text clip to put on the clipboard
		ClipData clip = ClipData.newPlainText("A secret key for one-time password generation",
				tvSecretKey.getText().toString());

		// Set the clipboard's primary clip.
		clipboard.setPrimaryClip(clip);

		Toast toast = Toast.makeText(getApplicationContext(), RS.T("Secret key copy success"),
				Toast.LENGTH_SHORT);
		toast.show();

	}

	public void btnSubmit_onClick(View view) {

		// The keyboard is closed before any prompt or progress dialog appears over it.
		UIHelper.hideInputMethod(this);

		String sOneTimePassword = etOneTimePassword.getText().toString();

		// Prevent the user to use empty password.
		if (sOneTimePassword.length() == 0) {
			popupDialog(RS.T("OTP Authentication"),
					RS.T("Please enter the One-Time Password in your Google Authenticator"), null);
			return;
		}

		new OneTimePasswordTask(this, sOneTimePassword).execute();
	}

	/**
	 * Reads ac and s2FASecretKey from the enclosing activity, so it must only run after onCreate
	 * has set them.
	 */
	private class OneTimePasswordTask extends ASAsyncTask {
		private final Context context;
		private final String sOneTimePassword;
		/**
		 * Holds a failure from doInBackground so that onPostExecute can report it.
		 */
		private Throwable t;

		public OneTimePasswordTask(Context context, String password) {
			super();
			this.context = context;
			this.sOneTimePassword = password;

		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse resp = null;

			try {
				// s2FASecretKey may be null here when the intent carried no key.
				resp = ac.getTradeMgr().verifyOTP(ac.getUserInfo().getLoginID(), s2FASecretKey,
						sOneTimePassword);
			} catch (Throwable t) {
				this.t = t;
			}

			return resp;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(this.context, RS.T("Verifying"), null, null);
		}

		@Override
		protected void onPostExecute(FXResponse resp) {
			hideProgressDialog();

			// When the call throws, resp stays null, so the error is logged and shown in a
			// dialog.
			if (t != null) {
				Log.e(tag, "Error in OneTimePasswordTask", t);
				showErrorInDialog(t, context);
			}

			if (resp != null) {

				// Only reply 1 counts as verified; for any other reply the server's message is
				// translated through RS.T and shown, and the user stays on this screen.
				if (resp.getReply() == 1) {
					finishAtivity();
				} else {
					popupDialog(RS.T("OTP Authentication"), RS.T(resp.getMessage()), null);
				}
			}

		}
	}

	/**
	 * finish only marks this activity to close, so the startActivity below still runs and the next
	 * screen replaces this one.
	 */
	public void finishAtivity() {
		finish();

		Intent intentSuccess;
		// Agents go to LoginMultipleClient with bFromLogin set to true; every other user goes
		// straight to TabMain.
		if (ac.getUserInfo().getIsAgent()) {
			intentSuccess = new Intent(this, LoginMultipleClient.class);
			intentSuccess.putExtra("com.zalrilio.bFromLogin", true);
		}

		else
			intentSuccess = new Intent(this, TabMain.class);
		startActivity(intentSuccess);
	}

	@Override
	public void onBackPressed() {
		showDialog(DIALOG_EXIT_PROMPT_ID);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case DIALOG_EXIT_PROMPT_ID:
			dialog = UIHelper.createExitPromptDialog(this);
			break;
		default:
			// Ids other than the exit prompt fall back to the base class.
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

}
