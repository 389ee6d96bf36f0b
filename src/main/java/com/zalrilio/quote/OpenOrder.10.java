package com.zalrilio.quote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.zalrilio.AppContext;
import com.zalrilio.feapp.ui.RS;
import com.zalrilio.model.FXGenOptionSTBPlanReturnRate;
import com.zalrilio.model.FXGeneralOptionStatusType;
import com.zalrilio.position.PendingPosition;
import com.zalrilio.trade.DNTOptionOrderReply;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.trade.GenOptionOrderReply;
import com.zalrilio.ui.util.ASAsyncTask;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.TabGroupActivity;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Screen for opening option orders. Every server call runs in a background task, and its reply is
 * handled on the UI thread. Dialogs and child activities are attached to parent, the hosting tab
 * group.
 */
public class OpenOrder extends BaseActivity implements AdvancedQuote.AdvancedQuoteListener, IFETimerListener {

	/**
	 * Starts as null. All task background calls go through it, so it must be set before any task
	 * runs.
	 */
	private AppContext	ac			= null;

	private TabGroupActivity	parent;

	
	
	private class OptionPricingTask extends ASAsyncTask {
		
		private static final String tag = "OptionPricingTask";
		private final Context context;
		private final int nBranchCode;
		private final int nMarketCode;
		private final int nOptionType;
		private final int nSide; 
		private final int nStrategy; 
		private final Date dtExpiryDate;
		private final BigDecimal numMarketBid;
		private final BigDecimal numMarketAsk;
		private final BigDecimal numStrike;
		private final BigDecimal numTrigger;
		private final BigDecimal numHiTrigger;
		private final BigDecimal numLoTrigger;
		private final BigDecimal numAmount;
		private final int nCutTime;
		private final String sClientCode;
		private final int nPlanID;
		private final boolean bSettle;
		private Throwable t; 
		
		public OptionPricingTask(Context context, int nBranchCode , int nMarketCode, int nOptionType, int nSide,
									int nStrategy, Date dtExpiryDate, BigDecimal numMarketBid, BigDecimal numMarketAsk,
									BigDecimal numStrike, BigDecimal numTrigger, BigDecimal numHiTrigger, BigDecimal numLoTrigger,
									BigDecimal numAmount, int nCutTime, String sClientCode, int nPlanID, boolean bSettle) {
			this.context = context;
			this.nBranchCode = nBranchCode;
			this.nMarketCode = nMarketCode;
			this.nOptionType = nOptionType;
			this.nSide = nSide;
			this.nStrategy = nStrategy;
			this.dtExpiryDate = dtExpiryDate;
			this.numMarketBid = numMarketBid;
			this.numMarketAsk = numMarketAsk;
			this.numStrike = numStrike;
			this.numTrigger = numTrigger;
			this.numHiTrigger = numHiTrigger;
			this.numLoTrigger = numLoTrigger;
			this.numAmount = numAmount;
			this.nCutTime = nCutTime;
			this.sClientCode = sClientCode;
			this.nPlanID = nPlanID;
			this.bSettle = bSettle;
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse response = null;
			// On success the response is returned directly. On any Throwable, the error is kept in
			// t and null is returned, so callers must check t before result.
			try {
				return ac.getTradeMgr().getOptionPricing(nBranchCode, nMarketCode, nOptionType, nSide,
														 nStrategy, dtExpiryDate, numMarketBid, numMarketAsk,
														 numStrike, numTrigger, numHiTrigger, numLoTrigger,
														 numAmount, nCutTime, sClientCode, nPlanID, bSettle);
			} catch (Throwable t) {
				this.t = t;
			}
			return response;
		}

		@Override
		protected void onPreExecute() {}

		@Override
		protected void onPostExecute(FXResponse result) {}
	}

	private class OptionInitTask extends ASAsyncTask {
		
		private static final String tag = "OptionInitTask";
		private final Context context;
		private final int nMarketCode;
		private final int nOptionType;
		private final String sClientCode;
		private Throwable t; 
		
		public OptionInitTask(Context context, int nMarketCode, int nOptionType, String sClientCode) {
			this.context = context;
			this.nMarketCode = nMarketCode;
			this.nOptionType = nOptionType;
			this.sClientCode = sClientCode;
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse response = null;
			try {
				return ac.getTradeMgr().getOptionPlanList(nMarketCode, nOptionType, sClientCode);
			} catch (Throwable t) {
				this.t = t;
			}
			return response;
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog opened here is always closed first in onPostExecute, before any
			// error dialog.
			showProgressDialog(context, RS.T("Option Order Init"), null, null);
		}

		@Override
		protected void onPostExecute(FXResponse result) {
			hideProgressDialog();

			// On success the plan list is not used here.
			if (t != null) {
				Log.e(tag, "Error in Option Order Init", t);
				showErrorInDialog(t, context);

				return;
			}
		}
	}
	
	private class PRIReturnRateInitTask extends ASAsyncTask {
		
		private static final String tag = "PRIReturnRateInitTask";
		private final Context context;
		private final int nPlanID;
		private Throwable t; 
		
		public PRIReturnRateInitTask(Context context, int nPlanID) {
			this.context = context;
			this.nPlanID = nPlanID;
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse response = null;
			try {
				return ac.getTradeMgr().getOptionDNTPlanReturnRateList(nPlanID);
			} catch (Throwable t) {
				this.t = t;
			}
			return response;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(context, RS.T("PRI Return Rate Loading"), null, null);
		}

		@Override
		protected void onPostExecute(FXResponse result) {
			hideProgressDialog();

			if (t != null) {
				Log.e(tag, "Error in PRI Return Rate Loading", t);
				showErrorInDialog(t, context);

				return;
			}
		}
	}
	
	private class PRIOrderInitTask extends ASAsyncTask {
		
		private static final String tag = "PRIOrderInitTask";
		private final Context context;
		private final int nMarketCode;
		private Throwable t; 
		
		public PRIOrderInitTask(Context context, int nMarketCode) {
			this.context = context;
			this.nMarketCode = nMarketCode;
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse response = null;
			try {
				return ac.getTradeMgr().getOptionDNTPlanList(nMarketCode);
			} catch (Throwable t) {
				this.t = t;
			}
			return response;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(context, RS.T("PRI Init"), null, null);
		}

		@Override
		protected void onPostExecute(FXResponse result) {
			hideProgressDialog();

			if (t != null) {
				Log.e(tag, "Error in PRI Order Init", t);
				showErrorInDialog(t, context);

				return;
			}
		}
	}
	
	private class ShortTermBinOrderInitTask extends ASAsyncTask {
		
		private static final String tag = "ShortTermBinOrderInitTask";
		private final Context context;
		private final int nMarketCode;
		private final int nBranchCode;
		private Throwable t; 
		
		public ShortTermBinOrderInitTask(Context context, int nMarketCode, int nBranchCode) {
			this.context = context;
			this.nMarketCode = nMarketCode;
			this.nBranchCode = nBranchCode;
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse response = null;
			try {
				return ac.getTradeMgr().getOptionPlanReturnByTimeSpan(null, null, nMarketCode, 12, nBranchCode);
			} catch (Throwable t) {
				this.t = t;
			}
			return response;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(context, RS.T("Short Binary Init"), null, null);
		}

		@Override
		protected void onPostExecute(FXResponse result) {
			hideProgressDialog();

			if (t != null) {
				Log.e(tag, "Error in Short Term Init", t);
				showErrorInDialog(t, context);

				return;
			}
		}
	}
	
	private class OpenPRIOrderTask extends ASAsyncTask {
		
		private final Long nID;
		private final int nBranchCode;
		private final String sClientCode;
		private final boolean bAgent;
		private final int nMarketCode;
		private final BigDecimal numOrderSize;
		private final BigDecimal numHiTrigger;
		private final BigDecimal numLoTrigger;
		private final BigDecimal numSpotReference;
		private final String sRemark;
		private final int nMaxDevRange; 
		private final int nPlanID;
		private final BigDecimal numPayoutRate;
		private final int nUBSeq;
		private final int nLBSeq;
		private final BigDecimal numSpreadReference;
		private final Timestamp tsExDate;
		private final int nCutTime;
		private Throwable t; 
		
		public OpenPRIOrderTask(Long nID, int nBranchCode , String sClientCode, boolean bAgent, int nMarketCode,
									BigDecimal numOrderSize, BigDecimal numHiTrigger, BigDecimal numLoTrigger,
									BigDecimal numSpotReference, String sRemark, int nMaxDevRange, int nPlanID, BigDecimal numPayoutRate,
									int nUBSeq, int nLBSeq, BigDecimal numSpreadReference, Date dtExDate, int nCutTime) {
			this.nID = nID;
			this.nBranchCode = nBranchCode;
			this.sClientCode = sClientCode;
			this.bAgent = bAgent;
			this.nMarketCode = nMarketCode;
			this.numOrderSize = numOrderSize;
			this.numHiTrigger = numHiTrigger;
			this.numLoTrigger = numLoTrigger;
			this.numSpotReference = numSpotReference;
			this.sRemark = sRemark;
			this.nMaxDevRange = nMaxDevRange;
			this.nPlanID = nPlanID;
			this.numPayoutRate = numPayoutRate;
			this.nUBSeq = nUBSeq;
			this.nLBSeq = nLBSeq;
			this.numSpreadReference = numSpreadReference;
			// dtExDate must not be null. Its millisecond value is taken here, so later changes to
			// the caller's Date do not affect the order.
			this.tsExDate = new Timestamp(dtExDate.getTime());
			this.nCutTime = nCutTime;
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse response = null;
			try {
				return ac.getTradeMgr().openDNTOrder(nID, nBranchCode, sClientCode, bAgent, nMarketCode,
													 numOrderSize, numHiTrigger, numLoTrigger, numSpotReference,
													 sRemark, nMaxDevRange, nPlanID, numPayoutRate, nUBSeq,
													 nLBSeq, numSpreadReference, tsExDate, nCutTime);
			} catch (Throwable t) {
				this.t = t;
			}
			return response;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(parent, OpenOrder.this.t("PRI Order Submission"), null, null);
		}

		@Override
		protected void onPostExecute(FXResponse result) {
			hideProgressDialog();

			// Errors are checked before the result, because a failed call also yields a null
			// result.
			if (t != null) {
				Log.e("OpenOrder", "Error in OpenPRIOrderTask", t);
				showErrorInDialog(t, parent);
			} else if(result != null) {
				final String title = OpenOrder.this.t("Add PRI Reply");
				
				// Replies of any other object type are ignored. The progress dialog is already
				// gone and the screen stays open.
				if (result.getObjType().equals("DNTOptionOrderReply")) {
					DNTOptionOrderReply reply = (DNTOptionOrderReply)result.getResponseObj();
					
					try {
						final FXGeneralOptionStatusType status = reply.getnOptionStatusType() != null ? FXGeneralOptionStatusType.getOptionStatusType(reply.getnOptionStatusType()) : null;
						final String sSuccessMessage = status != null ? RS.T(status.getsDesc()) : "";
						
						// Only a reply code of exactly 1 counts as success. A null reply code
						// throws here and ends in the generic error dialog below.
						final boolean isFail = reply.getnReply().intValue() != 1;
						final String message = !isFail ? sSuccessMessage : RS.T(reply.getsMessage());
						// A reply with no processed time is treated as pending. That sends the
						// user to the pending list after closing instead of just finishing.
						final boolean isPending = reply.getDtProcessed() == null;
						
						boolean isFailEither = false, isPendingEither = false;
						
						// With one reply, these flags end up equal to isFail and isPending.
						if (!isFailEither && isFail) isFailEither = true;
						if (!isPendingEither && isPending) isPendingEither = true;
						
						final boolean isFailFinal = isFailEither, isPendingFinal = isPendingEither;
						
						// Reads as (fail and not pending) or the server flag. When the flag is
						// off, a success, or a failure that is still pending, finishes the screen
						// with no dialog.
						if (isFailFinal && !isPendingFinal || AppContext.getServerProperties().isShowSuccessPendingReply()) {
							new AlertDialog.Builder(parent)
									.setTitle(title)
									.setMessage(message)
									.setCancelable(false)
									.setPositiveButton(OpenOrder.this.t("OK-Close"), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Only a non-failed reply closes this screen. After a
											// failure the dialog just dismisses, so the entered
											// order stays open for another try.
											if(which == DialogInterface.BUTTON_POSITIVE && !isFailFinal) {
												finish();
												
												if (isPendingFinal) {
													Intent i = new Intent(parent, PendingPosition.class);
													// This PRI path opens the pending list with order
													// type 11. The binary path uses 12.
													i.putExtra("nDefaultOrderType", 11);
													
													parent.startChildActivity(PendingPosition.class.getName(), i);
												}
											}
										}
									})
									.show();
						} else {
							finish();
						}
					} catch (Exception e) {
						new AlertDialog.Builder(parent)
								.setTitle(title)
								.setMessage(OpenOrder.this.t("Error when submit order"))
								.setCancelable(false)
								.setPositiveButton(OpenOrder.this.t("OK-Close"), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								})
								.show();
					}
				}
			}
		}
	}
	
	private class OpenShortTermBinaryOrderTask extends ASAsyncTask {
		
		private final int nBranchCode;
		private final String sClientCode;
		private final boolean bAgent;
		private final int nMarketCode;
		/**
		 * Must not be null. Its strategy is read in onPreExecute, and its plan and duration are
		 * read in the background call.
		 */
		private final FXGenOptionSTBPlanReturnRate selectedBinReturnRate;
		private final BigDecimal numOrderSize;
		private final Date dtExpiryTimeAtSubmission;
		private final BigDecimal numSpotReference;
		private final BigDecimal numReturnRate;
		private final BigDecimal numSpreadReference;
		private final BigDecimal numOptPremium;
		private final Timestamp tsExDate;
		private Throwable t; 
				
		public OpenShortTermBinaryOrderTask(int nBranchCode , String sClientCode, boolean bAgent, int nMarketCode,
												FXGenOptionSTBPlanReturnRate selectedBinReturnRate, BigDecimal numOrderSize,
												Date dtExpiryTimeAtSubmission, BigDecimal numSpotReference, BigDecimal numReturnRate,
												BigDecimal numSpreadReference, BigDecimal numOptPremium) {
			this.nBranchCode = nBranchCode;
			this.sClientCode = sClientCode;
			this.bAgent = bAgent;
			this.nMarketCode = nMarketCode;
			this.selectedBinReturnRate = selectedBinReturnRate;
			this.numOrderSize = numOrderSize;
			this.dtExpiryTimeAtSubmission = dtExpiryTimeAtSubmission;
			this.numSpotReference = numSpotReference;
			this.numReturnRate = numReturnRate;
			this.numSpreadReference = numSpreadReference;
			this.numOptPremium = numOptPremium;
			// The server trade date is read once, when the task is built on the calling thread,
			// not when the request is sent.
			this.tsExDate = new Timestamp(ac.getUser_2().getServerTradeDate().getTime());
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse response = null;
			try {				
				return ac.getTradeMgr().openBinOrder(nBranchCode, sClientCode, bAgent, nMarketCode,
													 selectedBinReturnRate.getnStrategy(), numOrderSize, dtExpiryTimeAtSubmission.getHours()*100+dtExpiryTimeAtSubmission.getMinutes(),
													 numSpotReference, selectedBinReturnRate.getnPlanID(), numReturnRate,
													 numSpreadReference, dtExpiryTimeAtSubmission.getSeconds(),
													 selectedBinReturnRate.getnTotalSeconds(), numOptPremium, tsExDate);
			} catch (Throwable t) {
				this.t = t;
			}
			return response;
		}

		@Override
		protected void onPreExecute() {
			// Strategy 0 is shown as a call and any other value as a put. The same value is sent
			// as the order strategy.
			final String title = selectedBinReturnRate.getnStrategy()==0?"Call":"Put";
			showProgressDialog(parent, OpenOrder.this.t(title), null, null);
		}

		@Override
		protected void onPostExecute(FXResponse result) {
			hideProgressDialog();

			if (t != null) {
				Log.e("OpenOrder", "Error in OpenShortTermBinaryOrderTask", t);
				showErrorInDialog(t, parent);
			} else if(result != null) {
				final String title = OpenOrder.this.t("Add Binary Option Reply");
				
				if (result.getObjType().equals("GenOptionOrderReply")) {
					GenOptionOrderReply reply = (GenOptionOrderReply)result.getResponseObj();
					
					try {
						// Auto-unboxing throws on a null reply code, and the catch below handles
						// it.
						final int nReply = reply.getnReply();
						final FXGeneralOptionStatusType status = reply.getnOptionStatusType() != null ? FXGeneralOptionStatusType.getOptionStatusType(reply.getnOptionStatusType()) : null;
						final String sSuccessMessage = status != null ? RS.T(status.getsDesc()) : "";
						final boolean isFail = reply.getnReply().intValue() != 1;
						final String message = !isFail ? sSuccessMessage : RS.T(reply.getsMessage());
						final boolean isPending = reply.getDtProcessed() == null;
						
						boolean isFailEither = false, isPendingEither = false;
						
						if (!isFailEither && isFail) isFailEither = true;
						if (!isPendingEither && isPending) isPendingEither = true;
						
						final boolean isFailFinal = isFailEither, isPendingFinal = isPendingEither;
						
						// Reply code 810 refreshes the selected options before any dialog is
						// shown, whether or not the order failed.
						if(nReply == 810) {
							prepareSelectedOptions();
						}
						
						// Same rule as the PRI reply: a dialog appears only for a failure that is
						// not pending, or when the server flag is set.
						if (isFailFinal && !isPendingFinal || AppContext.getServerProperties().isShowSuccessPendingReply()) {
							new AlertDialog.Builder(parent)
									.setTitle(title)
									.setMessage(message)
									.setCancelable(false)
									.setPositiveButton(OpenOrder.this.t("OK-Close"), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if(which == DialogInterface.BUTTON_POSITIVE && !isFailFinal) {
												finish();
												
												if (isPendingFinal) {
													Intent i = new Intent(parent, PendingPosition.class);
													// The binary path opens the pending list with order
													// type 12.
													i.putExtra("nDefaultOrderType", 12);
													
													parent.startChildActivity(PendingPosition.class.getName(), i);
												}
											}
										}
									})
									.show();
						} else {
							finish();
						}
					} catch (Exception e) {
						new AlertDialog.Builder(parent)
								.setTitle(title)
								.setMessage(OpenOrder.this.t("Error when submit order"))
								.setCancelable(false)
								.setPositiveButton(OpenOrder.this.t("OK-Close"), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								})
								.show();
					}
				}
			}
		}
	}
}
