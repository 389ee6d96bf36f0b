/*
 * Runs the sign-in screen: it builds the form from server properties, restores the last login ID,
 * language and channel from preferences, and shows optional buttons and links only when their
 * settings are present. Choosing a language switches the resource bundle, re-labels every control
 * and rebuilds the channel spinner while keeping the current channel. Pressing login checks the
 * inputs, logs out any user still held, and builds a TradeManager for the selected channel, adding
 * cross-server clusters when the channel is marked for it. It then runs LoginTask off the UI
 * thread. The server reply decides the next screen, which starts through the FE control manager,
 * after an optional account-type switch.
 */
package com.zalrilio.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.TabMain;
import com.zalrilio.apicore.ControlManager;
import com.zalrilio.apicore.TradeManager;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.model.FXLogin;
import com.zalrilio.model.FXUserInfo;
import com.zalrilio.news.Announcement;
import com.zalrilio.quote.QuoteOnly;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.ui.util.ASAsyncTask;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.Preferences;
import com.zalrilio.ui.util.ServerProperties;
import com.zalrilio.ui.util.StatusMessageConst;
import com.zalrilio.ui.util.UIHelper;

import java.util.Arrays;

public class Login extends BaseActivity {
	private static final String tag = Login.class.getSimpleName();
	/**
	 * Both settings objects are read once, when the class loads, and are shared by every instance
	 * of this screen.
	 */
	private static final Preferences preferences = AppContext.getPreferences();
	private static final ServerProperties serverProperties = AppContext.getServerProperties();

	private AppContext ac;
	/**
	 * Index of the channel the user last picked. spChannel_Init(null) uses it to keep the same
	 * channel selected when the spinner is rebuilt after a language change.
	 */
	private int nCurrentChannel;

	private TextView tvLoginID;
	private TextView tvPassword;
	private TextView tvLanguage;
	private TextView tvChannel;
	private TextView tvRegister;
	private TextView tvForgotPwd;
	private EditText etLoginID;
	private EditText etPassword;
	private CheckBox chbOverride;

	private Button btnLogin;
	private Button btnQuote;
	private Button btnAnnouncement;
	private Button btnAboutUs;

	private String[] sLanguage;
	private String[] sChannelNames;
	private Spinner spLanguage;
	private Spinner spChannel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the app is not initialized, no layout is set and every view field stays null.
		if (getApp().isInitialized()) {
			setContentView(R.layout.login);
			ac = getApp();
			getActionBar().hide();

			tvLoginID = (TextView) findViewById(R.id.tvLoginID);
			tvPassword = (TextView) findViewById(R.id.tvPassword);
			tvLanguage = (TextView) findViewById(R.id.tvLanguage);
			tvChannel = (TextView) findViewById(R.id.tvChannel);
			tvRegister = (TextView) findViewById(R.id.tvRegister);
			tvForgotPwd = (TextView) findViewById(R.id.tvForgotPwd);

			etLoginID = (EditText) findViewById(R.id.etLoginID);
			etPassword = (EditText) findViewById(R.id.etPassword);

			spLanguage = (Spinner) findViewById(R.id.spLanguage);
			spChannel = (Spinner) findViewById(R.id.spChannel);

			chbOverride = (CheckBox) findViewById(R.id.chbOverride);

			btnLogin = (Button) findViewById(R.id.btnLogin);
			btnQuote = (Button) findViewById(R.id.btnQuote);
			btnAnnouncement = (Button) findViewById(R.id.btnAnnouncement);
			btnAboutUs = (Button) findViewById(R.id.btnAboutUs);
			sChannelNames = serverProperties.getChannelNames();

			// The About Us button is shown if at least one of the three language texts is
			// non-empty.
			boolean isAboutUsShow = TextUtils.isEmpty(serverProperties.getAboutUs_en()) == false || TextUtils.isEmpty(serverProperties.getAboutUs_zh_GB()) == false
					|| TextUtils.isEmpty(serverProperties.getAboutUs_zh_TW()) == false;
			btnAboutUs.setVisibility(isAboutUsShow ? View.VISIBLE : View.GONE);
			tvRegister.setVisibility(TextUtils.isEmpty(serverProperties.getRegisterUrl()) == false ? View.VISIBLE : View.GONE);
			// LinkMovementMethod makes the HTML anchors set in reTranslate open when tapped, not
			// just show as styled text.
			tvRegister.setMovementMethod(LinkMovementMethod.getInstance());
			tvForgotPwd.setVisibility(TextUtils.isEmpty(serverProperties.getForgotPwdWebsite()) == false ? View.VISIBLE : View.GONE);
			tvForgotPwd.setMovementMethod(LinkMovementMethod.getInstance());

			etLoginID.setText(preferences.get("sLoginID", null));

			btnQuote_init();
			initListeners();
			// The language falls back to the server default, but the channel has no default here:
			// a null preference leaves spChannel_Init on nCurrentChannel, which is 0 at this
			// point.
			spLanguage_Init(preferences.get("sLangCode", serverProperties.getDefaultLangCode()));
			// This stores the restored channel in nCurrentChannel, so the spChannel_Init(null)
			// call inside reTranslate keeps that channel selected.
			spChannel_Init(preferences.get("sChannel", null));

			spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					spLanguage_onItemSelected(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
			spChannel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The spinner already reports the new position when this runs, so the
					// announcement button follows the newly chosen channel.
					btnAnnouncement_Init();
					nCurrentChannel = position;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			// The flag is reset on the activity's own intent before the dialog is shown, so a
			// later onCreate that reads the same intent does not show it again.
			if (getIntent().getBooleanExtra("overrided", false)) {
				getIntent().putExtra("overrided", false);
				showDialog(DIALOG_SESSION_OVERRIDED_ID);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_SESSION_OVERRIDED_ID:
			// Builds the managed dialog that showDialog requests in onCreate; any other ID goes to
			// the base class.
			dialog = new AlertDialog.Builder(this).setMessage(t("Err_Invalid_Session_Override")).setTitle(t("Error")).setNeutralButton(t("OK"), null).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown on this screen.
		return false;
	}

	private void initListeners() {
		// One listener serves both fields and highlights the matching label through setSelected
		// while its field has focus.
		View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				switch (v.getId()) {
				case R.id.etLoginID:
					tvLoginID.setSelected(hasFocus);
					break;
				case R.id.etPassword:
					tvPassword.setSelected(hasFocus);
					break;
				default:
					break;
				}
			}
		};
		// The login ID label starts highlighted, before any focus event arrives.
		tvLoginID.setSelected(true);
		etLoginID.setOnFocusChangeListener(focusListener);
		etPassword.setOnFocusChangeListener(focusListener);
		etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Action 0 is EditorInfo.IME_NULL, which comes with a key event. Pressing Enter in
				// the password field runs the same path as the login button. Returning false lets
				// default handling continue.
				if (actionId == 0 && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					btnLogin_onClick(v);
				}
				return false;
			}
		});
	}

	/**
	 * Shows each language code through RS.T and selects the one that equals the preference. If
	 * none matches, index 0 stays. Example: codes {A, B, C} with preference B select position 1.
	 */
	private void spLanguage_Init(String sPreferencesLang) {
		// Language
		sLanguage = serverProperties.getAvailableLanguageCode();
		String[] sLanguageTranslated = new String[sLanguage.length];
		int nPreferencesLang = 0;
		for (int i = 0; i < sLanguageTranslated.length; i++) {
			sLanguageTranslated[i] = RS.T(sLanguage[i]);
			if (sLanguage[i].equals(sPreferencesLang)) {
				nPreferencesLang = i;
			}
		}
		UIHelper.initSpinner(this, Arrays.asList(sLanguageTranslated), spLanguage);
		spLanguage.setSelection(nPreferencesLang);

	}

	private void spLanguage_onItemSelected(int position) {
		// Language
		ac.getResourceBundle().set(sLanguage[position]);
		reTranslate();

	}

	private void reTranslate() {
		// These two app variants label the first field "User code" instead of "Login ID".
		if (AppContext.isHorizon() || AppContext.isTradesquare()) {
			tvLoginID.setText(RS.T("User code"));
		} else {
			tvLoginID.setText(RS.T("Login ID"));
		}
		tvPassword.setText(RS.T("Password"));
		tvLanguage.setText(RS.T("Language"));
		tvChannel.setText(RS.T("Server"));
		// The link target is the configured URL itself. The forgot-password link also gets the
		// current language code as a lang query parameter.
		tvRegister.setText(Html.fromHtml("<a href=\"" + serverProperties.getRegisterUrl() + "\">" + RS.T("Register") + "</a>"));
		tvForgotPwd.setText(Html.fromHtml("<a href=\"" + serverProperties.getForgotPwdWebsite() + "?lang=" + ac.getResourceBundle().getLangCode() + "\">" + RS.T("Forgot Password?") + "</a>"));

		chbOverride.setText(RS.T("Override"));

		btnLogin.setText(RS.T("Login"));
		btnQuote.setText(RS.T("Quote Only"));
		btnAnnouncement.setText(RS.T("What's New"));

		spLanguage.setPrompt(RS.T("Language"));
		spChannel.setPrompt(RS.T("Server"));
		// Passing null rebuilds the channel names in the new language without changing the
		// selected channel.
		spChannel_Init(null);
	}

	/**
	 * The position defaults to 0 and becomes the index of the last name equal to the preference. A
	 * null preference never matches, and nCurrentChannel is selected instead. Example: names {X,
	 * Y} with preference "Y" select 1. With null and nCurrentChannel 1, it also selects 1.
	 */
	private void spChannel_Init(String sPreferencesChannel) {
		// Channel
		int position = 0; // Get Default Channel
		String[] sTranslatedChanelNames = new String[sChannelNames.length];
		for (int i = 0; i < sChannelNames.length; i++) {
			if (sChannelNames[i].equals(sPreferencesChannel)) {
				position = i;
			}
			if (AppContext.isHorizon() || AppContext.isTradesquare()) {
				// For these two variants only the Live and Demo parts of each name are replaced.
				// Other channels translate the whole name.
				sTranslatedChanelNames[i] = sChannelNames[i].replace(RS.T("Live"), RS.T("Live Account")).replace(RS.T("Demo"), RS.T("Demo"));
			} else {
				sTranslatedChanelNames[i] = RS.T(sChannelNames[i]);
			}

		}
		UIHelper.initSpinner(this, Arrays.asList(sTranslatedChanelNames), spChannel);
		spChannel.setSelection(sPreferencesChannel == null ? nCurrentChannel : position, true);
		// Syncs the stored index with what the spinner actually shows after the rebuild.
		nCurrentChannel = spChannel.getSelectedItemPosition();
		spChannel.invalidate();

	}

	private void initTradeManager() {
		// Every per-channel array below is indexed by this same spinner position. Their rows must
		// therefore be in the same order as getChannelNames.
		int position = spChannel.getSelectedItemPosition();
		// The chosen index is also stored on the shared server properties for code that reads the
		// channel later.
		serverProperties.setSelectedChannelIndex(position);

		// TCP App Server
		String[] sASHost = serverProperties.getASHosts()[position];
		int[] nASFromPort = serverProperties.getASFromPorts()[position];
		int[] nASToPort = serverProperties.getASToPorts()[position];
		boolean[] enableSSL = serverProperties.getASSslEnabled()[position];

		// Message Server
		String[] sMSHost = serverProperties.getMSHosts()[position];
		int[] nMSFromPort = serverProperties.getMSFromPorts()[position];
		int[] nMSToPort = serverProperties.getMSToPorts()[position];

		// Announcement Server
		String[] sAnnouncementHost = serverProperties.getAnnouncementHosts()[position];

		// Quote Server
		String[] sQSHost = serverProperties.getQSHosts()[position];
		int[] nQSFromPort = serverProperties.getQSFromPorts()[position];
		int[] nQSToPort = serverProperties.getQSToPorts()[position];

		// Setting
		TradeManager trageMgr = new TradeManager(sASHost, nASFromPort, nASToPort, enableSSL, sQSHost, nQSFromPort, nQSToPort, sAnnouncementHost);
		ac.setTradeMgr(trageMgr);

		// Cross Server
		if (serverProperties.isCrossServer()[position]) {
			// Entry 0 is the map key for the selected channel's own servers, and entry 1 is the
			// key for the switch servers.
			String[] switchServer = serverProperties.getSwitchServer()[position];

			// TCP App Server
			String[] sSwitchASHost = serverProperties.getSwitchASHosts()[position];
			int[] nSwitchASFromPort = serverProperties.getSwitchASFromPorts()[position];
			int[] nSwitchASToPort = serverProperties.getSwitchASToPorts()[position];
			boolean[] switchEnableSSL = serverProperties.getSwitchASSslEnabled()[position];

			// Message Server
			String[] sSwitchMSHost = serverProperties.getSwitchMSHosts()[position];
			int[] nSwitchMSFromPort = serverProperties.getSwitchMSFromPorts()[position];
			int[] nSwitchMSToPort = serverProperties.getSwitchMSToPorts()[position];

			// Announcement Server
			String[] sSwitchAnnouncementHost = serverProperties.getSwitchAnnouncementHosts()[position];

			// Quote Server
			String[] sSwitchQSHost = serverProperties.getSwitchQSHosts()[position];
			int[] nSwitchQSFromPort = serverProperties.getSwitchQSFromPorts()[position];
			int[] nSwitchQSToPort = serverProperties.getSwitchQSToPorts()[position];

			// Setting
			ControlManager controlMgr = ac.getTradeMgr().getControlManager();
			ControlManager.ServerCluster sc;

			// Original Server
			if (!controlMgr.getServerClusterMap().containsKey(switchServer[0])) {
				sc = new ControlManager.ServerCluster(
						sASHost,
						nASFromPort,
						nASToPort,
						enableSSL,
						sMSHost,
						nMSFromPort,
						nMSToPort,
						sAnnouncementHost,
						sQSHost,
						nQSFromPort,
						nQSToPort);
				controlMgr.addServerClusterMap(switchServer[0], sc);
			}

			// Cross Server
			if (!controlMgr.getServerClusterMap().containsKey(switchServer[1])) {
				sc = new ControlManager.ServerCluster(
						sSwitchASHost,
						nSwitchASFromPort,
						nSwitchASToPort,
						switchEnableSSL,
						sSwitchMSHost,
						nSwitchMSFromPort,
						nSwitchMSToPort,
						sSwitchAnnouncementHost,
						sSwitchQSHost,
						nSwitchQSFromPort,
						nSwitchQSToPort);
				controlMgr.addServerClusterMap(switchServer[1], sc);
			}
		}
	}

	/**
	 * Saves what onCreate restores next time: the login ID fills the field, and the language and
	 * channel codes preselect the spinners. The password is not stored.
	 */
	private void onLoginSuccess(String sLoginID, String sLanguage, String sChannel) {
		preferences.put("sLoginID", sLoginID);
		preferences.put("sLangCode", sLanguage);
		preferences.put("sChannel", sChannel);
	}

	/**
	 * All inputs are captured when the task is created, so edits made while the request runs do
	 * not change it.
	 */
	private class LoginTask extends ASAsyncTask {

		private static final String tag = "LoginTask";
		private final Context context;
		private final String sLoginID;
		private final String sPassword;
		private final boolean bOverride;
		private final String sLanguage;
		private final String sPlatform;
		private final String sChannel;
		/**
		 * Holds any error from the background thread so that onPostExecute can report it on the UI
		 * thread.
		 */
		private Throwable t;

		public LoginTask(Context context, String sLoginID, String sPassword, boolean bOverride, String sLanguage, String sPlatform, String sChannel) {
			super();
			this.context = context;
			this.sLoginID = sLoginID;
			this.sPassword = sPassword;
			this.bOverride = bOverride;
			this.sLanguage = sLanguage;
			this.sPlatform = sPlatform;
			this.sChannel = sChannel;
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse response = null;
			try {
				ac.getTradeMgr().connectToAppServer();
				// The platform and channel are sent as one string joined by a dash. Example:
				// platform "P" and channel "C" give "P-C".
				response = ac.getTradeMgr().loginUserByFrontEnd(sLoginID, sPassword, bOverride, sPlatform + "-" + sChannel);
			} catch (Throwable t) {
				this.t = t;
			}
			return response;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(context, RS.T("Login"), null, null);
		}

		@Override
		protected void onPostExecute(FXResponse result) {
			// The progress dialog is hidden first, so error and reply dialogs are not left behind
			// it.
			hideProgressDialog();
			if (t != null) {
				Log.e(tag, "Error in loginUser", t);
				showErrorInDialog(t, context);
			}
			if (result != null) {
				Intent nextIntent;
				FXLogin fxLogin;
				// Only the reply codes listed below get their own handling. Any other code shows
				// the server's message, passed through RS.T.
				switch (result.getReply()) {
				case 1:
					Login.this.onLoginSuccess(sLoginID, sLanguage, sChannel);
					fxLogin = (FXLogin) result.getResponseObj();
					ac.setUser(new FXUserInfo(fxLogin));
					int nSecurityStatus = fxLogin.getSecurityStatus();
					Integer n2FAMode = fxLogin.get2FAMode();
					// Security status -3 or -1 forces a password change. The 2FA mode and OTP
					// secret go along with it, and init gets true as its last argument.
					if (nSecurityStatus == -3
							|| nSecurityStatus == -1) {
						nextIntent = new Intent(context, ChangePassword.class);
						nextIntent.putExtra("com.zalrilio.bForceChangePassword", true);
						nextIntent.putExtra("com.zalrilio.n2FAMode", fxLogin.get2FAMode());
						nextIntent.putExtra("com.zalrilio.sOTPSecret", fxLogin.getOTPSecret());
						ac.getFEControlMgr().init(Login.this, nextIntent, true, true);
					} else {
						// The null check comes first, because comparing a null Integer with 1
						// would throw when unboxed.
						if (n2FAMode != null && n2FAMode == 1) {
							nextIntent = new Intent(context, OneTimePassword.class);
							nextIntent.putExtra("com.zalrilio.sOTPSecret", fxLogin.getOTPSecret());
						} else {
							nextIntent = new Intent(context, LoginMultipleClient.class);
							nextIntent.putExtra("com.zalrilio.bFromLogin", true);
						}
						ac.getFEControlMgr().init(Login.this, nextIntent, true, false);
					}
					break;
				// This follows the same flow as reply 1, but status -4 also forces a password
				// change. A normal login opens TabMain instead of LoginMultipleClient, and every
				// path first goes through switchToLastAccountType.
				case 2:
					Login.this.onLoginSuccess(sLoginID, sLanguage, sChannel);
					fxLogin = (FXLogin) result.getResponseObj();
					nextIntent = new Intent();
					ac.setUser(new FXUserInfo(fxLogin));
					nSecurityStatus = fxLogin.getSecurityStatus();
					n2FAMode = fxLogin.get2FAMode();
					if (nSecurityStatus == -3
							|| nSecurityStatus == -4
							|| nSecurityStatus == -1) {
						nextIntent.setClass(context, ChangePassword.class);
						nextIntent.putExtra("com.zalrilio.bForceChangePassword", true);
						nextIntent.putExtra("com.zalrilio.n2FAMode", fxLogin.get2FAMode());
						nextIntent.putExtra("com.zalrilio.sOTPSecret", fxLogin.getOTPSecret());
						switchToLastAccountType(nextIntent, true);
					} else {
						if (n2FAMode != null && n2FAMode == 1) {
							nextIntent.setClass(context, OneTimePassword.class);
							nextIntent.putExtra("com.zalrilio.sOTPSecret", fxLogin.getOTPSecret());
						} else {
							nextIntent.setClass(context, TabMain.class);
						}
						switchToLastAccountType(nextIntent, false);
					}
					break;
				case 10:
					showAlertDialog(StatusMessageConst.getUserLoginDesc(ac.getResourceBundle(), result.getReply()));
					// For this reply the password is cleared and focused, so the user can type it
					// again.
					etPassword.setText(null);
					etPassword.requestFocus();
					break;
				case 11:
					showAlertDialog(StatusMessageConst.getUserLoginDesc(ac.getResourceBundle(), result.getReply()));
					break;
				case 13:
					showAlertDialog(StatusMessageConst.getUserLoginDesc(ac.getResourceBundle(), result.getReply()));
					// Show check box
					chbOverride.setVisibility(View.VISIBLE);
					chbOverride.setChecked(true);
					etPassword.requestFocus();
					break;
				case 17:
					showAlertDialog(StatusMessageConst.getUserLoginDesc(ac.getResourceBundle(), result.getReply()));
					// Show check box
					chbOverride.setVisibility(View.VISIBLE);
					chbOverride.setChecked(true);
					etPassword.requestFocus();
					break;
				default:
					showAlertDialog(RS.T(result.getMessage()));
					break;
				}
			}
		}
	}

	private void showAlertDialog(CharSequence message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(RS.T("Login"));
		builder.setMessage(message);
		builder.setNeutralButton(RS.T("OK"), null);
		builder.show();
	}

	public void btnAboutUs_onClick(View v) {
		UIHelper.hideInputMethod(this);
		Intent intent = new Intent(this, AboutUs.class);
		startActivity(intent);
	}

	public void btnLogin_onClick(View view) {
		// All inputs are read before validation. The spinners must already be filled, because
		// their positions index the language and channel arrays.
		final String sLoginID = etLoginID.getText().toString();
		final String sPassword = etPassword.getText().toString();
		final boolean bOverride = chbOverride.isChecked();
		final String sLang = sLanguage[spLanguage.getSelectedItemPosition()];
		final String sPlatform = serverProperties.getPlatform();
		final String sChannel = sChannelNames[spChannel.getSelectedItemPosition()];
		UIHelper.hideInputMethod(this);
		// Only the first missing value is reported: an empty login ID is checked before the
		// password.
		if (sLoginID.length() == 0) {
			Toast.makeText(this, t("Val_Enter_Usercode"), Toast.LENGTH_SHORT).show();
		} else if (sPassword.length() == 0) {
			Toast.makeText(this, t("Val_Enter_Password"), Toast.LENGTH_SHORT).show();
		} else {
			if (ac.getUserInfo() != null) // The previous user has not logged out yet
			{
				Log.e(tag, "The previous user is not logged out yet.");
				// The logout runs asynchronously and is not awaited before the new login starts.
				ac.asyncLogoutUser();
			}

			// Clear MarginInSite and MarginOutSite
			serverProperties.setsMarginInSite(null);
			serverProperties.setsMarginOutSite(null);

			// Initialize Trade Manager
			initTradeManager();

			// Login Task
			new LoginTask(this, sLoginID, sPassword, bOverride, sLang, sPlatform, sChannel).execute();
		}
	}

	public void btnQuote_onClick(View view) {
		UIHelper.hideInputMethod(this);
		Intent intent = new Intent(this, QuoteOnly.class);
		startActivity(intent);
	}

	private void btnQuote_init() {
		// The button is hidden when the URL is null or empty, since TextUtils.isEmpty covers both.
		String quoteOnlyUrl = serverProperties.getQuoteOnlyUrl();
		if (TextUtils.isEmpty(quoteOnlyUrl)) {
			btnQuote.setVisibility(View.GONE);
		} else {
			btnQuote.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * When the current and last account types are both known and differ, the next screen starts
	 * only after SwitchAccountTask has finished, from its onPostExecute. Otherwise it starts at
	 * once. The flag is passed on as init's fourth argument.
	 */
	public void switchToLastAccountType(final Intent nextIntent, final boolean bForceChangePassword) {
		String sCurrentAccountType = ac.getTradeMgr().getControlManager().getCurrentAccountType();
		String sLastAccountType = ac.getTradeMgr().getControlManager().getLastAccountType();
		if (sCurrentAccountType != null && sLastAccountType != null && !sCurrentAccountType.equals(sLastAccountType)) {
			SwitchAccountTask task = new SwitchAccountTask(this, ac, sLastAccountType, false) {
				@Override
				protected void onPostExecute(FXResponse res) {
					super.onPostExecute(res);
					Login.this.ac.getFEControlMgr().init(Login.this, nextIntent, true, bForceChangePassword);
				}
			};
			task.execute();
		} else {
			ac.getFEControlMgr().init(this, nextIntent, true, bForceChangePassword);
		}
	}

	public void btnAnnouncement_onClick(View view) {
		UIHelper.hideInputMethod(this);
		Intent intent = new Intent(this, Announcement.class);
		System.out.println("announcementHost: " + serverProperties.getURLAnnouncements()[spChannel.getSelectedItemPosition()][0]);
		intent.putExtra("language", sLanguage[spLanguage.getSelectedItemPosition()]);
		// Only the first announcement URL of the selected channel is passed, together with the
		// selected language code.
		intent.putExtra("announcementHost", serverProperties.getURLAnnouncements()[spChannel.getSelectedItemPosition()][0]);
		startActivity(intent);
	}

	private void btnAnnouncement_Init() {
		boolean bAnnouncementShow;
		// Runs on every channel selection: the button is shown only when the first announcement
		// URL for that channel is non-empty.
		if (!serverProperties.getURLAnnouncements()[spChannel.getSelectedItemPosition()][0].equals("")) {
			bAnnouncementShow = true;
		} else {
			bAnnouncementShow = false;
		}
		if (bAnnouncementShow) {
			btnAnnouncement.setVisibility(View.VISIBLE);
		} else {
			btnAnnouncement.setVisibility(View.GONE);
		}

	}

	/**
	 * This ID is used both by showDialog in onCreate and by the switch in onCreateDialog.
	 */
	private static final int DIALOG_SESSION_OVERRIDED_ID = 0;

}
