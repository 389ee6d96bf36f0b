/*
 * Lets a user request a margin withdrawal of at least a minimum taken from server properties.
 * onCreate shows the login ID and that minimum with the branch currency symbol, and routes the
 * submit button to btnSubmit_onClick. That method trims the entry and shows the same message for
 * an empty, unparsable or too-small amount. Otherwise it starts MarginOutTask, which calls
 * AccountWorker.withdraw and wraps the integer result in an FXResponse. handleWithdrawResponse
 * turns null into an error toast, reply 1 into a success toast and closing the screen, and any
 * other reply into a generic error toast.
 */
package com.zalrilio.account;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.apicore.AccountWorker;
import com.zalrilio.apicore.TradeManager;
import com.zalrilio.exception.FXConnectionException;
import com.zalrilio.exception.FXException;
import com.zalrilio.exception.FXProcessException;
import com.zalrilio.exception.FXSessionException;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.ui.util.ASAsyncTask;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.InjectView;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;

public class WithdrawMargin extends BaseActivity {
	private static final String tag = "WithdrawMargin";
	private AppContext ac;
	private FEControlManager feControlMgr;

	@InjectView(R.id.tvAccNo)
	private TextView tvAccNo;
	@InjectView(R.id.tvMinWithdrawAmt)
	private TextView tvMinWithdrawAmt;
	@InjectView(R.id.etWithdrawAmt)
	private EditText etWithdrawAmt;
	@InjectView(R.id.btnSubmit)
	private Button btnSubmit;

	/**
	 * Zero until onCreate sets it; the same value drives the displayed minimum, the validation
	 * message and the comparison.
	 */
	private int minTransferAmmount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.margin_out);

		injectViews();
		localizeViews(R.id.tvAccNoTitle, R.id.tvMinWithdrawAmtTitle, R.id.tvWithdrawAmtTitle,
				R.id.btnCancel, R.id.btnSubmit);
		ac = getApp();
		feControlMgr = ac.getFEControlMgr();
		tvAccNo.setText(ac.getUserInfo().getLoginID());

		// getMarginOutMultiply is used as the minimum withdrawal amount.
		minTransferAmmount = AppContext.getServerProperties().getMarginOutMultiply();
		// The symbol and number are joined directly, so symbol "$" and a minimum of 100 display
		// "$100".
		tvMinWithdrawAmt.setText(feControlMgr.getBranchCurrency().getSymbol()
				+ minTransferAmmount);
		TextView tvCurrencySymbol = (TextView) findViewById(R.id.tvCurrencySymbol);
		// The trailing space separates the symbol from the amount field next to it.
		tvCurrencySymbol.setText(feControlMgr.getBranchCurrency().getSymbol() + " ");

		etWithdrawAmt.setHint(t("Amount"));

		// Set Submit Handler
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			// onClick cannot throw checked exceptions, so those declared by btnSubmit_onClick
			// are logged here.
			@Override
			public void onClick(View l) {
				try {
					btnSubmit_onClick(l);
				} catch (InterruptedException e) {
					Log.e(tag, "Error processing WithdrawMargin - InterruptedException");
				} catch (ExecutionException e) {
					Log.e(tag, "Error processing WithdrawMargin - ExcustionException");
				}
			}
		});
	}

	public void btnCancel_onClick(View v) {
		finish();
	}

	public void btnSubmit_onClick(View v) throws InterruptedException, ExecutionException {

		// replaceAll treats '$' and '\' in the replacement as special, so the whole text is quoted.
		// For example, symbol "$" and minimum 100 give a replacement that inserts "$100".
		String minTransferWithCurrencySymbol = Matcher.quoteReplacement(
				feControlMgr.getBranchCurrency().getSymbol() + minTransferAmmount);

		// Trimming makes an entry of spaces count as empty; for example, " 50 " becomes "50".
		String sWithdrawAmt = etWithdrawAmt.getText().toString().trim();
		if (sWithdrawAmt.equalsIgnoreCase("")) {

			Toast.makeText(
					getApplicationContext(),
					t("Val_Amount_Must_Greater_Min").replaceAll("%1",
							minTransferWithCurrencySymbol), Toast.LENGTH_LONG).show();

			// To stop the following logic
			return;
		}

		BigDecimal numWithdrawAmt;
		try {
			// BigDecimal accepts forms like "100.50" or "1e3"; text such as "abc" throws and gets
			// the same message as an empty entry.
			numWithdrawAmt = new BigDecimal(sWithdrawAmt);
		} catch (NumberFormatException e) {
			Toast.makeText(
					getApplicationContext(),
					t("Val_Amount_Must_Greater_Min").replaceAll("%1",
							minTransferWithCurrencySymbol), Toast.LENGTH_LONG).show();
			return;
		}

		// Only amounts strictly below the minimum are rejected: with a minimum of 100, 99.99 is
		// refused and 100 is accepted.
		if (numWithdrawAmt.compareTo(new BigDecimal(minTransferAmmount)) < 0) {

			Toast.makeText(
					getApplicationContext(),
					t("Val_Amount_Must_Greater_Min").replaceAll("%1",
							minTransferWithCurrencySymbol), Toast.LENGTH_LONG).show();

			// To stop the following logic
			return;
		}

		// The progress dialog is attached to the parent activity. The task passes its reply to
		// handleWithdrawResponse when it finishes.
		new MarginOutTask(getParent(), ac.getTradeMgr(), numWithdrawAmt).execute();
	}

	/**
	 * A null response comes from the task when withdraw threw one of the exceptions it catches.
	 */
	private void handleWithdrawResponse(FXResponse response) {
		if (response == null) {
			Toast.makeText(this, t("Error - Unable to process WithdrawMargin"),
					Toast.LENGTH_LONG).show();
		} else
			switch (response.getReply()) {

			// Only reply 1 closes the screen; every other reply leaves the entry in place for
			// another try.
			case 1:
				// Success
				Toast.makeText(this, t("Success"), Toast.LENGTH_LONG).show();
				finish();
				break;
			// Replies 10 to 16 and any other value all show the same generic error toast, so they
			// are not told apart here.
			case 10:
				Toast.makeText(this, t("Error"), Toast.LENGTH_LONG).show();
				break;
			case 11:
				Toast.makeText(this, t("Error"), Toast.LENGTH_LONG).show();
				break;
			case 12:
				Toast.makeText(this, t("Error"), Toast.LENGTH_LONG).show();
				break;
			case 13:
				Toast.makeText(this, t("Error"), Toast.LENGTH_LONG).show();
				break;
			case 14:
				Toast.makeText(this, t("Error"), Toast.LENGTH_LONG).show();
				break;
			case 15:
				Toast.makeText(this, t("Error"), Toast.LENGTH_LONG).show();
				break;
			case 16:
				Toast.makeText(this, t("Error"), Toast.LENGTH_LONG).show();
				break;
			default:
				Toast.makeText(this, t("Error"), Toast.LENGTH_LONG).show();
				break;
			}

	}

	/**
	 * Uses the enclosing activity's ac and handleWithdrawResponse, so it must run while that
	 * activity exists.
	 */
	public class MarginOutTask extends ASAsyncTask {
		private final Context context;
		private final TradeManager tradeMgr;
		private Throwable t;
		private BigDecimal numWithdrawAmt;

		/**
		 * The context given is the parent activity, and the progress dialog is shown on it.
		 */
		public MarginOutTask(Context context, TradeManager tradeMgr, BigDecimal numWithdrawAmt) {
			this.context = context;
			this.tradeMgr = tradeMgr;
			this.numWithdrawAmt = numWithdrawAmt;
		}

		@Override
		protected FXResponse doInBackground(Void... arg0) {
			FXResponse result = null;

			try {
				// Sends the agent flag, the user code and the amount fixed at construction; the
				// integer reply becomes the FXResponse reply code.
				int iResult = AccountWorker.withdraw(ac.getTradeMgr().getControlManager(), ac
						.getUserInfo().getIsAgent(), ac.getUserInfo().getUserCode(), this.numWithdrawAmt,
						"");
				result = new FXResponse();
				result.setReply(iResult);
			} catch (FXSessionException e) {
				result = null;
			} catch (FXConnectionException e) {
				result = null;
			} catch (FXProcessException e) {
				result = null;
			} catch (IOException e) {
				e.printStackTrace();
				result = null;
			} catch (FXException e) {
				e.printStackTrace();
				result = null;
			}

			return result;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(this.context, RS.T("Margin Withdrawal"), null, null);
		}

		@Override
		protected void onPostExecute(FXResponse result) {
			hideProgressDialog();

			if (t != null) {
				Log.e(tag, "Error in MarginOutTask", t);
				showErrorInDialog(t, context);
			}
			// Runs after the progress dialog is hidden, so the toasts are not covered by it.
			handleWithdrawResponse(result);
		}

	}
}
