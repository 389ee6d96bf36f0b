package com.zalrilio.quote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.model.DecimalHelper;
import com.zalrilio.model.FXGenOptionPlan;
import com.zalrilio.model.FXGenOptionPricing;
import com.zalrilio.model.FXGeneralOptionStatusType;
import com.zalrilio.position.PendingPosition;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.trade.GenOptionOrderReply;
import com.zalrilio.ui.util.ASAsyncTask;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.GESRadioButton;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.NumberSpinner;
import com.zalrilio.ui.util.TabGroupActivity;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

public class OpenOrder extends BaseActivity implements AdvancedQuote.AdvancedQuoteListener, IFETimerListener {
	@InjectView(R.id.spnOptionStrike) private NumberSpinner spnOptionStrike;
	@InjectView(R.id.tvOptionOptionQuoteValue) private TextView tvOptionOptionQuoteValue;
	@InjectView(R.id.tvOptionPayoutRateValue) private TextView tvOptionPayoutRateValue;

	private AppContext ac;
	private TabGroupActivity parent;

	private int nOptionSelectedSide;
	private int nOptionSelectedStrategy;
	private GESRadioButton selectedRbtnStrike;

	private boolean isLongTermBinary;
	private GESRadioButton selectedRbtnUpperNTL;
	private GESRadioButton selectedRbtnLowerNTL;

	@InjectView(R.id.etPRIInvestmentAmount) private EditText etPRIInvestmentAmount;

	private FXGenOptionPlan selectedGenOptionPlan;

	/**
	 * Side 0 is buy and 1 is sell. Any change rebuilds the strike list for the new combination.
	 */
	public void rbtnOptionBuy_Click(View v) {
		nOptionSelectedSide = 0;
		updateStrikeList();
	}

	public void rbtnOptionSell_Click(View v) {
		nOptionSelectedSide = 1;
		updateStrikeList();
	}

	/**
	 * Strategy 0 is call and 1 is put. Any change rebuilds the strike list.
	 */
	public void rbtnOptionCall_Click(View v) {
		nOptionSelectedStrategy = 0;
		updateStrikeList();
	}

	public void rbtnOptionPut_Click(View v) {
		nOptionSelectedStrategy = 1;
		updateStrikeList();
	}

	private void updateOptionPrice(FXGenOptionPricing genOptionPricing) {
		if (genOptionPricing != null) {
			// The premium is shown without its sign and truncated, never rounded up. For example,
			// -12.3456 with 2 decimals shows "12.34".
			tvOptionOptionQuoteValue.setText(DecimalHelper.toStringFormat(genOptionPricing.getNumOptPremium().abs(), genOptionPricing.getnDecimal(), BigDecimal.ROUND_DOWN));
			if (isLongTermBinary) {
				// Subtracting 100 shows only the return above the stake. For example, a payout
				// rate of 185.567 with 2 return decimals shows 85.56 as a percentage. This needs
				// selectedGenOptionPlan to be set.
				tvOptionPayoutRateValue.setText(DecimalHelper.toPercentageFormat(DecimalHelper.roundDecimal(genOptionPricing.getNumPayoutRate().subtract(new BigDecimal("100")), selectedGenOptionPlan.getnReturnRateDecimal(), BigDecimal.ROUND_DOWN), selectedGenOptionPlan.getnReturnRateDecimal(), true));
			}
		} else {
			// With no pricing, both labels are reset so a stale quote or rate is not left on
			// screen.
			tvOptionOptionQuoteValue.setText(t("Failed to get option detail, retrying..."));
			tvOptionPayoutRateValue.setText(null);
		}
	}

	/**
	 * The strike buttons behave as a hand-made radio group: checking one unchecks the previous
	 * one. The button text must parse as a BigDecimal, or a NumberFormatException is thrown.
	 */
	private void rbtnStrike_Click(GESRadioButton rbtn) {
		if (rbtn.isChecked()) {
			if (selectedRbtnStrike != null && selectedRbtnStrike != rbtn) {
				selectedRbtnStrike.setChecked(false);
			}
			selectedRbtnStrike = rbtn;
			String sSelectedStrike = selectedRbtnStrike.getText().toString();
			BigDecimal numSelectedStrike = new BigDecimal(sSelectedStrike);
			spnOptionStrike.setValue(numSelectedStrike);
			updateOptionPricing();
		}
	}

	/**
	 * This is the same manual radio-group rule for the upper bound buttons.
	 */
	private void rbtnUpperNTL_Click(GESRadioButton rbtn) {
		if (rbtn.isChecked()) {
			if (selectedRbtnUpperNTL != null && selectedRbtnUpperNTL != rbtn) {
				selectedRbtnUpperNTL.setChecked(false);
			}
			selectedRbtnUpperNTL = rbtn;
			calculatePRIInvestmentAndInterest(true);
		}
	}

	/**
	 * This is the same manual radio-group rule for the lower bound buttons.
	 */
	private void rbtnLowerNTL_Click(GESRadioButton rbtn) {
		if (rbtn.isChecked()) {
			if (selectedRbtnLowerNTL != null && selectedRbtnLowerNTL != rbtn) {
				selectedRbtnLowerNTL.setChecked(false);
			}
			selectedRbtnLowerNTL = rbtn;
			calculatePRIInvestmentAndInterest(false);
		}
	}

	/**
	 * Plan data must be refreshed before the return rate that depends on it. Expected interest is
	 * skipped while the amount field is empty.
	 */
	private void calculatePRIInvestmentAndInterest(boolean bUpper) {
		updateInvestmentPlanData(bUpper);
		updateInvestmentPlanReturnRate();
		if (etPRIInvestmentAmount.getText().length() > 0) {
			updateExpectedInterest();
		}
	}

	/**
	 * Submits a binary order from values fixed when the task is built, so later edits on the form
	 * do not change what is sent.
	 */
	private class OpenLongTermBinaryOrderTask extends ASAsyncTask {
		private Throwable t;
		private final int nBranchCode;
		private final String sClientCode;
		private final boolean bAgent;
		private final int nMarketCode;
		private final int nStrategy;
		private final BigDecimal nOrderSize;
		private final BigDecimal numSpotReference;
		private final int nPlanID;
		private final BigDecimal numSpreadReference;
		private final int nSide;
		private final BigDecimal numStrike;
		private final BigDecimal numPremium;
		private final BigDecimal numSettlementAmount;
		private final BigDecimal numDelta;
		private final BigDecimal numVega;
		private final BigDecimal numVol;
		private final Timestamp dtExpiryTrade;
		private final int nCutTime;
		private final BigDecimal numPayoutRate;
		private final BigDecimal numOptPremiumRaw;
		private final BigDecimal numPrice;
		private final BigDecimal numMarkupPct1;
		private final BigDecimal numMarkupPct2;
		private final BigDecimal numMarkupPct3;
		private final BigDecimal numExchangeRate1;
		private final BigDecimal numExchangeRate2;
		
		public OpenLongTermBinaryOrderTask(int nBranchCode, String sClientCode, boolean bAgent, int nMarketCode, int nStrategy, BigDecimal nOrderSize, BigDecimal numSpotReference, int nPlanID, BigDecimal numSpreadReference, int nSide, BigDecimal numStrike, BigDecimal numPremium, BigDecimal numSettlementAmount, BigDecimal numDelta, BigDecimal numVega, BigDecimal numVol, Date dtExpiryTrade, int nCutTime, BigDecimal numPayoutRate, BigDecimal numOptPremiumRaw, BigDecimal numPrice, BigDecimal numMarkupPct1, BigDecimal numMarkupPct2, BigDecimal numMarkupPct3, BigDecimal numExchangeRate1, BigDecimal numExchangeRate2) {
			this.nBranchCode = nBranchCode;
			this.sClientCode = sClientCode;
			this.bAgent = bAgent;
			this.nMarketCode = nMarketCode;
			this.nStrategy = nStrategy;
			this.nOrderSize = nOrderSize;
			this.numSpotReference = numSpotReference;
			this.nPlanID = nPlanID;
			this.numSpreadReference = numSpreadReference;
			this.nSide = nSide;
			this.numStrike = numStrike;
			this.numPremium = numPremium;
			this.numSettlementAmount = numSettlementAmount;
			this.numDelta = numDelta;
			this.numVega = numVega;
			this.numVol = numVol;
			// The caller's Date is copied into a new Timestamp, so later changes to that Date do
			// not reach the submitted order. A null expiry throws here, before the task runs.
			this.dtExpiryTrade = new Timestamp(dtExpiryTrade.getTime());
			this.nCutTime = nCutTime;
			this.numPayoutRate = numPayoutRate;
			this.numOptPremiumRaw = numOptPremiumRaw;
			this.numPrice = numPrice;
			this.numMarkupPct1 = numMarkupPct1;
			this.numMarkupPct2 = numMarkupPct2;
			this.numMarkupPct3 = numMarkupPct3;
			this.numExchangeRate1 = numExchangeRate1;
			this.numExchangeRate2 = numExchangeRate2;
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			// Stays null when the call throws, and the error is then reported from the stored
			// throwable.
			FXResponse response = null;
			try {
				response = ac.getTradeMgr().openBinaryOrder(nBranchCode, sClientCode, bAgent, nMarketCode, nStrategy, nOrderSize, numSpotReference, nPlanID, numSpreadReference, nSide, numStrike, numPremium, numSettlementAmount, numDelta, numVega, numVol, dtExpiryTrade, nCutTime, numPayoutRate, numOptPremiumRaw, numPrice, numMarkupPct1, numMarkupPct2, numMarkupPct3, numExchangeRate1, numExchangeRate2);
			} catch (Throwable t) {
				this.t = t;
			}

			return response;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(parent, t("Long Term Binary Order Submission"), null, null);
		}

		@Override
		protected void onPostExecute(FXResponse result) {
			hideProgressDialog();
			// A background error takes priority over the result, which is null in that case
			// anyway.
			if (t != null) {
				Log.e("OpenOrder", "Error in OpenLongTermBinaryOrderTask", t);
				showErrorInDialog(t, parent);
			} else if (result != null) {
				final String title = t("Add Binary Option Reply");
				// Replies of any other type are ignored. The progress dialog is already gone and
				// the form stays open.
				if (result.getObjType().equals("GenOptionOrderReply")) {
					GenOptionOrderReply reply = (GenOptionOrderReply)result.getResponseObj();
					try {
						FXGeneralOptionStatusType status = (reply.getnOptionStatusType() != null ? FXGeneralOptionStatusType.getOptionStatusType(reply.getnOptionStatusType()) : null);
						// An unknown or missing status yields an empty success message.
						final String sSuccessMessage = (status != null ? RS.T(status.getsDesc()) : "");
						boolean isFailEither = false;
						boolean isPendingEither = false;

						// Only a reply code of exactly 1 counts as success. A null code throws
						// here and falls into the generic error dialog below.
						final boolean isFail = (reply.getnReply().intValue() != 1);
						final String message = (!isFail ? sSuccessMessage : RS.T(reply.getsMessage()));
						// A reply with no processed time is treated as pending, whether or not it
						// failed.
						final boolean isPending = (reply.getDtProcessed() == null);

						if (!isFailEither && isFail) {
							isFailEither = true;
						}

						if (!isPendingEither && isPending) {
							isPendingEither = true;
						}

						// Final copies are needed because the click listener below captures them.
						// With a single reply they equal isFail and isPending.
						final boolean isPendingFinal = isPendingEither;
						final boolean isFailFinal = isFailEither;

						// && binds tighter than ||, so the dialog appears for a failure that is
						// not pending, or for every reply when the server property is on.
						// Otherwise the screen closes silently, and that includes a failed reply
						// that is still pending.
						if (isFailFinal && !isPendingFinal || AppContext.getServerProperties().isShowSuccessPendingReply()) {
							new AlertDialog.Builder(parent).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(t("OK-Close"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										// On failure OK only dismisses the dialog, so the order
										// form stays open with its inputs.
										if (!isFailFinal) {
											// The activity finishes before the pending screen is
											// opened through the parent tab group, so Back does
											// not return to this form.
											OpenOrder.this.finish();
											// If Pending, GoTo Pending Position
											if (isPendingFinal) {
												Intent i = new Intent(parent, PendingPosition.class);
												// The vanilla task passes 2 here, so each order kind
												// opens the pending list at its own order type.
												i.putExtra("nDefaultOrderType", 8);
												parent.startChildActivity(PendingPosition.class.getName(), i);
											}
										}
									}
								}
							}).show();
						} else {
							OpenOrder.this.finish();
						}

					} catch (Exception e) {
						// The empty listener means OK only dismisses this dialog and leaves the
						// form open.
						new AlertDialog.Builder(parent).setTitle(title).setMessage(t("Error when submit order")).setCancelable(false).setPositiveButton(t("OK-Close"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
					}
				}
			}
		}
	}
	
	/**
	 * Submits a vanilla order from values fixed when the task is built. It differs from the binary
	 * task in sending a delivery type instead of a payout rate.
	 */
	private class OpenVanillaOrderTask extends ASAsyncTask {
		private Throwable t;
		private final int nBranchCode;
		private final String sClientCode;
		private final boolean bAgent;
		private final int nMarketCode;
		private final int nStrategy;
		private final BigDecimal nOrderSize;
		private final BigDecimal numSpotReference;
		private final int nPlanID;
		private final BigDecimal numSpreadReference;
		private final int nDeliveryType;
		private final int nSide;
		private final BigDecimal numStrike;
		private final BigDecimal numPremium;
		private final BigDecimal numSettlementAmount;
		private final BigDecimal numDelta;
		private final BigDecimal numVega;
		private final BigDecimal numVol;
		private final Timestamp dtExpiryTrade;
		private final int nCutTime;
		private final BigDecimal numOptPremiumRaw;
		private final BigDecimal numPrice;
		private final BigDecimal numMarkupPct1;
		private final BigDecimal numMarkupPct2;
		private final BigDecimal numMarkupPct3;
		private final BigDecimal numExchangeRate1;
		private final BigDecimal numExchangeRate2;
		
		public OpenVanillaOrderTask(int nBranchCode, String sClientCode, boolean bAgent, int nMarketCode, int nStrategy, BigDecimal nOrderSize, BigDecimal numSpotReference, int nPlanID, BigDecimal numSpreadReference, int nDeliveryType, int nSide, BigDecimal numStrike, BigDecimal numPremium, BigDecimal numSettlementAmount, BigDecimal numDelta, BigDecimal numVega, BigDecimal numVol, Date dtExpiryTrade, int nCutTime, BigDecimal numOptPremiumRaw, BigDecimal numPrice, BigDecimal numMarkupPct1, BigDecimal numMarkupPct2, BigDecimal numMarkupPct3, BigDecimal numExchangeRate1, BigDecimal numExchangeRate2) {
			this.nBranchCode = nBranchCode;
			this.sClientCode = sClientCode;
			this.bAgent = bAgent;
			this.nMarketCode = nMarketCode;
			this.nStrategy = nStrategy;
			this.nOrderSize = nOrderSize;
			this.numSpotReference = numSpotReference;
			this.nPlanID = nPlanID;
			this.numSpreadReference = numSpreadReference;
			this.nDeliveryType = nDeliveryType;
			this.nSide = nSide;
			this.numStrike = numStrike;
			this.numPremium = numPremium;
			this.numSettlementAmount = numSettlementAmount;
			this.numDelta = numDelta;
			this.numVega = numVega;
			this.numVol = numVol;
			// The caller's Date is copied into a new Timestamp, so later changes to it do not
			// alter the order. A null expiry throws here.
			this.dtExpiryTrade = new Timestamp(dtExpiryTrade.getTime());
			this.nCutTime = nCutTime;
			this.numOptPremiumRaw = numOptPremiumRaw;
			this.numPrice = numPrice;
			this.numMarkupPct1 = numMarkupPct1;
			this.numMarkupPct2 = numMarkupPct2;
			this.numMarkupPct3 = numMarkupPct3;
			this.numExchangeRate1 = numExchangeRate1;
			this.numExchangeRate2 = numExchangeRate2;
		}
		
		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse response = null;
			try {
				response = ac.getTradeMgr().openVanillaOrder(nBranchCode, sClientCode, bAgent, nMarketCode, nStrategy, nOrderSize, numSpotReference, nPlanID, numSpreadReference, nDeliveryType, nSide, numStrike, numPremium, numSettlementAmount, numDelta, numVega, numVol, dtExpiryTrade, nCutTime, numOptPremiumRaw, numPrice, numMarkupPct1, numMarkupPct2, numMarkupPct3, numExchangeRate1, numExchangeRate2);
			} catch (Throwable t) {
				this.t = t;
			}
			
			return response;
		}
		
		@Override
		protected void onPreExecute() {
			showProgressDialog(parent, t("Vanilla Order Submission"), null, null);
		}
		
		@Override
		protected void onPostExecute(FXResponse result) {
			hideProgressDialog();
			if (t != null) {
				Log.e("OpenOrder", "Error in OpenVanillaOrderTask", t);
				showErrorInDialog(t, parent);
			} else if (result != null) {
				final String title = t("Add General Option Reply");
				if (result.getObjType().equals("GenOptionOrderReply")) {
					GenOptionOrderReply reply = (GenOptionOrderReply)result.getResponseObj();
					try {
						FXGeneralOptionStatusType status = (reply.getnOptionStatusType() != null ? FXGeneralOptionStatusType.getOptionStatusType(reply.getnOptionStatusType()) : null);
						final String sSuccessMessage = (status != null ? RS.T(status.getsDesc()) : "");
						boolean isFailEither = false;
						boolean isPendingEither = false;
						
						final boolean isFail = (reply.getnReply().intValue() != 1);
						final String message = (!isFail ? sSuccessMessage : RS.T(reply.getsMessage()));
						final boolean isPending = (reply.getDtProcessed() == null);
						
						if (!isFailEither && isFail) {
							isFailEither = true;
						}
						
						if (!isPendingEither && isPending) {
							isPendingEither = true;
						}
						
						final boolean isPendingFinal = isPendingEither;
						final boolean isFailFinal = isFailEither;
						
						if (isFailFinal && !isPendingFinal || AppContext.getServerProperties().isShowSuccessPendingReply()) {
							new AlertDialog.Builder(parent).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(t("OK-Close"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										if (!isFailFinal) {
											OpenOrder.this.finish();
											// If Pending, GoTo Pending Position
											if (isPendingFinal) {
												Intent i = new Intent(parent, PendingPosition.class);
												i.putExtra("nDefaultOrderType", 2);
												parent.startChildActivity(PendingPosition.class.getName(), i);
											}
										}
									}
								}
							}).show();
						} else {
							OpenOrder.this.finish();
						}
						
					} catch (Exception e) {
						new AlertDialog.Builder(parent).setTitle(title).setMessage(t("Error when submit order")).setCancelable(false).setPositiveButton(t("OK-Close"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
					}
				}
			}
		}
	}
}
