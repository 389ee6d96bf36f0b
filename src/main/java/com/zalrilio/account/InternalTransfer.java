/*
 * Runs the internal fund transfer screen, which moves an amount from the current account type to
 * another account type. onCreate fills in the account number and a minimum amount taken from
 * server properties. It also builds a spinner of target types, leaving out the current type and,
 * when a server flag says so, "Forex". Submit checks the typed amount against that minimum, then
 * starts InternalTransferTask, which calls AccountWorker and wraps the integer reply in an
 * FXResponse. onPostExecute either shows a dialog for a recorded runtime error or passes the
 * response to handleTransferResponse, which closes the screen only on reply 1.
 */
package com.zalrilio.account;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.apicore.AccountWorker;
import com.zalrilio.apicore.TradeManager;
import com.zalrilio.exception.FXConnectionException;
import com.zalrilio.exception.FXProcessException;
import com.zalrilio.exception.FXSessionException;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.msg.MessageException;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.ui.util.ASAsyncTask;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.InjectView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;

/**
 * Activity class for internal account transfer screen
 * 
 */
public class InternalTransfer extends BaseActivity {
    private static final String tag = "InternalTransfer";
    private FEControlManager feControlMgr;
    /**
     * Filled in onCreate from the server properties. It is shown after the currency symbol and
     * also used as the lower bound in btnSubmit_onClick, so whole-number minimums are the only
     * ones possible.
     */
    private int minTransferAmmount = 0;
    private AppContext ac;

    @InjectView(R.id.tvAccNo)
    private TextView tvAccNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.internal_transfer);
        injectViews();

        ac = getApp();
        feControlMgr = ac.getFEControlMgr();
        TextView tvAccNo = (TextView) findViewById(R.id.tvAccNo);
        tvAccNo.setText(ac.getUserInfo().getUserCode());
        minTransferAmmount = AppContext.getServerProperties()
                .getMarginOutMultiply();
        TextView tvMinTransAmt = (TextView) findViewById(R.id.tvMinTransAmt);
        tvMinTransAmt.setText(feControlMgr.getBranchCurrency().getSymbol()
                + minTransferAmmount);

        TextView tvCurrencySymbol = (TextView) findViewById(R.id.tvCurrencySymbol);
        tvCurrencySymbol.setText(feControlMgr.getBranchCurrency().getSymbol()
                + " ");

        // INIT SPINNER DROP DOWN LISTBOX FOR 'TRANS TO ACCOUNT'
        ArrayList<String> accountTypeList = new ArrayList<String>(getApp()
                .getTradeMgr().getControlManager().getAccountTypeList());
        // remove matches by value and does nothing if "Forex" is not in the list.
        if (AppContext.getServerProperties().isForexBranchHide())
            accountTypeList.remove("Forex");
        // Dropping the current type keeps the source account out of the target choices; if that
        // type is absent, the list is unchanged.
        accountTypeList.remove(getApp().getTradeMgr().getControlManager()
                .getCurrentAccountType());

        FrameLayout lyt = (FrameLayout) findViewById(R.id.lytSpnTransToAcc);
        // The spinner comes from its own layout and is placed into the frame layout at
        // lytSpnTransToAcc below.
        Spinner s = (Spinner) LayoutInflater.from(getParent()).inflate(
                R.layout.drop_down_spinner, null);
        // Kept in step with the adapter: index y of the adapter shows t() of the value stored at
        // index y here. For types A, B and C with B current, the spinner shows t(A) and t(C), and
        // position 1 resolves to C when the task sends it.
        List<CharSequence> listSpnrActualValues = new ArrayList<CharSequence>();
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (int y = 0; y < accountTypeList.size(); y++) {
            adapter.add(t(accountTypeList.get(y)));
            listSpnrActualValues.add(accountTypeList.get(y));
        }
        s.setAdapter(adapter);
        lyt.addView(s);

        TextView accNoTitle = (TextView) findViewById(R.id.tvAccNoTitle);
        accNoTitle.setText(t("Account No."));
        TextView minTransAmtTitle = (TextView) findViewById(R.id.tvMinTransAmtTitle);
        minTransAmtTitle.setText(t("Minimum Transfer Amount"));
        TextView transAmtTitle = (TextView) findViewById(R.id.tvTransAmtTitle);
        transAmtTitle.setText(t("Transfer Amount"));
        TextView transToAccTitle = (TextView) findViewById(R.id.tvTransToAccTitle);
        transToAccTitle.setText(t("Account"));

        final EditText transAmt = (EditText) findViewById(R.id.etTrasAmt);
        transAmt.setHint(t("Amount"));
        // Posting the focus request puts it on the view's message queue, so it runs after onCreate
        // has returned.
        transAmt.post(new Runnable() {

            @Override
            public void run() {
                transAmt.requestFocus();
            }
        });

        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setText(t("Cancel"));
        Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setText(t("Submit"));
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes input that is only spaces count as empty in btnSubmit_onClick.
                String tv = transAmt.getText().toString().trim();
                try {
                    btnSubmit_onClick(v, s, listSpnrActualValues, tv);
                } catch (InterruptedException e) {
                    Log.e(tag,
                            "Error processing internal transfer - InterruptedException");
                } catch (ExecutionException e) {
                    Log.e(tag,
                            "Error processing internal transfer - ExcustionException");
                }
            }
        });
    }

    public void btnCancel_onClick(View v) {
        finish();
    }

    /**
     * Validates the amount text and starts the transfer only when it passes. Empty text, text that
     * is not a number, and numbers below the minimum all get the same minimum-amount message. With
     * a minimum of 100, "abc" fails parsing, "99.99" fails the comparison, and "100" starts the
     * task.
     */
    public void btnSubmit_onClick(final View v, Spinner spnr,
            List liSpnrActualValues, String sTransAmt)
            throws InterruptedException, ExecutionException {
        // replaceAll treats '$' and '\' in the replacement as special, so the whole text is
        // quoted; a symbol such as "$" or "US$" is inserted literally.
        String minTransferWithCurrencySymbol = Matcher.quoteReplacement(
                feControlMgr.getBranchCurrency().getSymbol()
                + String.valueOf(minTransferAmmount));
        // Empty text is caught here so that BigDecimal is never asked to parse "".
        if (sTransAmt.equalsIgnoreCase("")) {
            Toast.makeText(
                    getApplicationContext(),
                    t("Val_Internal_Transfer_Min").replaceAll("%1",
                            minTransferWithCurrencySymbol), Toast.LENGTH_LONG)
                    .show();

        } else {
            // The text must be a plain decimal such as 100 or 100.50; anything else gets the
            // minimum-amount message.
            BigDecimal numTransAmt;
            try {
                numTransAmt = new BigDecimal(sTransAmt);
            } catch (NumberFormatException e) {
                Toast.makeText(
                        getApplicationContext(),
                        t("Val_Internal_Transfer_Min").replaceAll("%1",
                                minTransferWithCurrencySymbol),
                        Toast.LENGTH_LONG).show();
                return;
            }
            // compareTo ignores scale, so "100.00" counts as equal to a minimum of 100 and passes.
            if (numTransAmt.compareTo(new BigDecimal(minTransferAmmount)) < 0) {
                Toast.makeText(
                        getApplicationContext(),
                        t("Val_Internal_Transfer_Min").replaceAll("%1",
                                minTransferWithCurrencySymbol),
                        Toast.LENGTH_LONG).show();
            } else {
                // The spinner and the parallel list are passed on, so the chosen target is read
                // when the task runs rather than now.
                InternalTransferTask itt = new InternalTransferTask(this,
                        ac.getTradeMgr(), spnr, liSpnrActualValues, numTransAmt);
                // The reply is handled in onPostExecute once the server call has finished.
                itt.execute();
            }
        }

    }

    /**
     * Shows the server reply of a finished transfer.
     */
    private void handleTransferResponse(FXResponse response) {
        // A null response means doInBackground caught one of the session, connection, process or
        // message exceptions. Runtime exceptions are routed to the error dialog instead.
        if (response == null) {
            Toast.makeText(this,
                    t("Error - Unable to process Internal Transfer"),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Reply 1 is the only success case. Codes 10 to 16 and any other value all show the same
        // generic error, and the screen stays open.
        switch (response.getReply()) {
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
        case 1:
            Toast.makeText(this, t("Success"), Toast.LENGTH_LONG)
                    .show();
            // The screen closes only after a successful transfer; every error path leaves it open
            // for another try.
            finish();
            break;
        default:
            Toast.makeText(this, t("Error"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A non-static inner class, so it reads the activity's ac and calls handleTransferResponse on
     * the activity that started it.
     */
    public class InternalTransferTask extends ASAsyncTask {
        private final Context context;
        private final TradeManager tradeMgr;
        private final Spinner spnr;
        private List liSpnrActualValues;
        /**
         * Set only in doInBackground when a RuntimeException is caught; onPostExecute checks it to
         * pick the error dialog over the reply handling.
         */
        private Throwable t;
        private BigDecimal numTransferAmt;

        public InternalTransferTask(Context context, TradeManager tradeMgr,
                Spinner spnr, List liSpnrActualValues, BigDecimal numTransferAmt) {
            this.context = context;
            this.tradeMgr = tradeMgr;
            this.spnr = spnr;
            this.numTransferAmt = numTransferAmt;
            this.liSpnrActualValues = liSpnrActualValues;
        }

        /**
         * Sends the user code, branch code, the raw account type at the spinner's selected
         * position and the amount. Any caught failure becomes a null response.
         */
        @Override
        protected FXResponse doInBackground(Void... params) {
            FXResponse response = null;
            try {
                int reply = AccountWorker.clientFundInternalTransfer(
                        ac.getTradeMgr().getControlManager(),
                        ac.getUserInfo().getIsAgent(), ac.getUserInfo()
                                .getUserCode(), tradeMgr.getControlManager()
                                .getBranchCode(),
                        (String) liSpnrActualValues.get(spnr
                                .getSelectedItemPosition()), numTransferAmt);
                // The integer reply is wrapped so that handleTransferResponse can switch on
                // getReply().
                response = new FXResponse();
                response.setReply(reply);
            } catch (FXSessionException e) {
                // Checked failures are not recorded in t, so they reach handleTransferResponse as
                // null and show the unable-to-process message.
                response = null;
            } catch (FXConnectionException e) {
                response = null;
            } catch (FXProcessException e) {
                response = null;
            } catch (MessageException e) {
                response = null;
            } catch (RuntimeException e) {
                // The exception is kept so that onPostExecute can log it and show it.
                t = e;
                response = null;
            }

            return response;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog opens before the server call, and onPostExecute closes it.
            showProgressDialog(context, RS.T("Account"), null, null);
        }

        @Override
        protected void onPostExecute(FXResponse result) {
            // The dialog is closed first so that it is gone on both the error path and the reply
            // path.
            hideProgressDialog();
            if (t != null) {
                Log.e(tag, "Error in InternalTransferTask", t);
                showErrorInDialog(t, context);
            } else {
                handleTransferResponse(result);
            }
        }
    }
}
