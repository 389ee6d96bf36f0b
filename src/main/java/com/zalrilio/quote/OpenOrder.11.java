package com.zalrilio.quote;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.zalrilio.AppContext;
import com.zalrilio.position.PendingPosition;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.trade.LimitOrderReply;
import com.zalrilio.trade.LimitType;
import com.zalrilio.trade.MarketOrderReply;
import com.zalrilio.trade.OrderSide;
import com.zalrilio.trade.PriceType;
import com.zalrilio.ui.util.ASAsyncTask;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.StatusMessageConst;
import com.zalrilio.ui.util.TabGroupActivity;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Screen that submits new open orders, either for one account (OpenOrderTask) or for several
 * accounts at once (OpenOrdersTask), and reports the replies.
 */
public class OpenOrder extends BaseActivity implements AdvancedQuote.AdvancedQuoteListener,
		IFETimerListener {

	private ProductQuote quote;
	private AppContext ac;
	private TabGroupActivity parent;

	/**
	 * Opens the same product and side for several accounts. Type 0 sends market orders and type 2
	 * sends limit opens. Any other type fails.
	 */
	private class OpenOrdersTask extends ASAsyncTask {
		private final int nOrderOpenType;
		private final String sProductName;
		private final String[] sClientCode;
		private final BigDecimal[] nSize;
		private final OrderSide nSide;
		private final String sRefID;
		private final BigDecimal numPrice;
		private final BigDecimal numLimitPrice;
		private final BigDecimal numStopPrice;
		private final int nPriceDev;
		private final PriceType nPriceType;
		private final LimitType nLimitType;
		private final BigDecimal numTakeProfit;
		private final BigDecimal numStopLoss;
		private Throwable t;

		public OpenOrdersTask(final int nOrderOpenType,
				final String sProductName, final ArrayList<BigDecimal> nSize,
				final OrderSide nSide, final ArrayList<String> sClientCode,
				final String sRefID, final BigDecimal numPrice,
				final BigDecimal numLimitPrice,
				final BigDecimal numStopPrice,
				final int nPriceDev, final PriceType nPriceType,
				final LimitType nLimitType, final BigDecimal numTakeProfit, final BigDecimal numStopLoss) {
			this.nOrderOpenType = nOrderOpenType;
			this.sProductName = sProductName;
			// The lists are copied into arrays because the trade manager calls take arrays. Index
			// i of sClientCode and index i of nSize describe the same account.
			this.sClientCode = new String[sClientCode.size()];
			for (int i = 0; i < sClientCode.size(); i++){
				this.sClientCode[i] = sClientCode.get(i);
			}
			this.nSize = new BigDecimal[nSize.size()];
			for (int i = 0; i < nSize.size(); i++) {
				this.nSize[i] = nSize.get(i);
			}
			this.nSide = nSide;
			this.sRefID = sRefID;
			this.numPrice = numPrice;
			this.numLimitPrice = numLimitPrice;
			this.numStopPrice = numStopPrice;
			this.nPriceDev = nPriceDev;
			this.nPriceType = nPriceType;
			this.nLimitType = nLimitType;
			this.numTakeProfit = numTakeProfit;
			this.numStopLoss = numStopLoss;
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse response = null;
			try {
				switch (nOrderOpenType) {
				case 0:
					// The batch ID must be obtained before the orders are sent, because the same
					// ID is passed to openMarketOrders. It is sized by the number of client codes.
					final int nBatchID = ac.getTradeMgr().getBatchID(true,
							sClientCode.length, numPrice, nSide.getType(),
							ac.getTradeMgr().getControlManager(), sClientCode,
							nSize, quote.getMarketCode());
					response = ac.getTradeMgr().openMarketOrders(sProductName,
							nSize, nSide, sClientCode, sRefID, nBatchID,
							numPrice, numLimitPrice, numStopPrice, nPriceDev,
							nPriceType, nLimitType);
					break;
				case 2:
					response = ac.getTradeMgr().setLimitOpens(sClientCode,
							sProductName, nSide, nSize, nLimitType,
							numLimitPrice, numStopPrice, numStopLoss, numTakeProfit);
					break;
				default:
					// An unknown order type is caught below like any other failure, so the user
					// sees it as an error dialog.
					throw new IllegalArgumentException();
				}
			} catch (Throwable t) {
				this.t = t;
			}
			return response;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(parent, t(nSide == OrderSide.BUY ? "Buy"
					: "Sell"), null, null);
		}

		@Override
		protected void onPostExecute(final FXResponse result) {
			if (t != null) {
				Log.e("OpenOrder", "Error in openOrder", t);
				showErrorInDialog(t, parent);
			} else if (result != null) {
				String title = t(nOrderOpenType == 0 ? "Add Market Open Reply"
						: "Add Limit Open Reply");
				boolean isFailEither = false;
				boolean isPendingEither = false;
				String message = t("Product") + ": " + sProductName;
				message = message + "\n" + t("B/S") + ": "
						+ t(nSide == OrderSide.BUY ? "Buy" : "Sell");
				switch (nOrderOpenType) {
				case 0:
					FXResponse[] fxResponse = (FXResponse[]) result
							.getResponseObj();
					// Reply i is labelled with sClientCode[i] and nSize[i]. The reply array must
					// therefore be no longer than the client list and in the same order.
					for (int i = 0; i < fxResponse.length; i++) {
						message = message + "\n";
						message = message + "\n" + t("Account No.") + ":"
								+ sClientCode[i];
						final MarketOrderReply reply = (MarketOrderReply) fxResponse[i]
								.getResponseObj();
						message = message
								+ "\n"
								+ t("Reply")
								+ ":"
								+ StatusMessageConst.getOrderReturnMessage(ac
										.getResourceBundle(),
										reply.getResult() != null ? reply
												.getResult() : -1, reply
												.getMessage(),
										reply.getLimitVariation() != null ? reply
												.getLimitVariation().toString()
												: "", reply.getReply() != null ? reply
												.getReply() : -1, 0);
						// A missing manual flag means not pending.
						final boolean isPending = reply.getManual() != null ? reply.getManual() :false;
						final boolean isFail = reply.getResult() != 1;
						if (!isFailEither && isFail){
							isFailEither = true;
						}
						if (!isPendingEither && isPending){
							isPendingEither = true;
						}
						message = message
								+ "\n"
								+ t("Status")
								+ ":"
								+ (isPending ? t("Pending") : (isFail ? t("Error")
										: t("Success")));
						message = message
								+ "\n"
								+ t("Ticket No.")
								+ ":"
								+ (reply.getTicket() != null ? reply.getTicket()
										: t("N/A"));
						message = message
								+ "\n"
								+ t("Order No.")
								+ ":"
								+ (reply.getOrder() != null ? reply.getOrder()
										: t("N/A"));
						message = message + "\n" + t("Price") + ":"
								+ reply.getOrderPrice();
						message = message + "\n" + t("Lot Size") + ":"
								+ nSize[i];
					}
					break;
				case 2:
					fxResponse = (FXResponse[]) result.getResponseObj();
					for (int i = 0; i < fxResponse.length; i++) {
						message = message + "\n";
						final LimitOrderReply reply = (LimitOrderReply) fxResponse[i]
								.getResponseObj();
						message = message
								+ "\n"
								+ t("Ticket No.")
								+ ":"
								+ (reply.getTicket() != null ? reply.getTicket()
										: t("N/A"));
						message = message + "\n"
								+ t("Account No.") + ":" + sClientCode[i];
						message = message + "\n" + t("Lot Size") + ":"
								+ nSize[i];
						message = message
								+ "\n"
								+ t("Reply")
								+ ":"
								+ StatusMessageConst.getOrderReturnMessage(ac
										.getResourceBundle(),
										reply.getResult() != null ? reply
												.getResult() : -1, reply
												.getMessage(),
										reply.getLimitVariation() != null ? reply
												.getLimitVariation().toString()
												: "0", reply.getReply() != null ? reply
												.getReply() : -1,
										2);
						final boolean isFail = reply.getResult() != 1;
						if (!isFailEither && isFail){
							isFailEither = true;
						}
					}
					break;
				}
				// These are final copies so the anonymous click listener can read them.
				final boolean isPendingFinal = isPendingEither;
				final boolean isFailFinal = isFailEither;
				hideProgressDialog();
				// The screen closes without a dialog when nothing failed, or something is pending,
				// and the server turns off success/pending replies. Otherwise the reply text is
				// shown.
				if ((!isFailFinal || isPendingFinal) && !AppContext.getServerProperties().isShowSuccessPendingReply()){
					finish();
				} else {
					new AlertDialog.Builder(parent).setTitle(title)
							.setMessage(message).setCancelable(false)
							.setPositiveButton(t("OK-Close"),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// OK closes the screen only when no account failed.
											// After a failure the order screen stays open.
											if (which == DialogInterface.BUTTON_POSITIVE && !isFailFinal) {
												finish();
												if (isPendingFinal){
													Intent i = new Intent(parent, PendingPosition.class);
													// The pending list is opened with order type 101 as
													// its default filter.
													i.putExtra("nDefaultOrderType", 101);
													parent
															.startChildActivity(PendingPosition.class
																	.getName(),
																	i);
												}
											}
										}
									}).show();
				}

			}
		}
	}
	/**
	 * Opens one order for one account. Type 0 sends a market order and type 2 sends a limit open.
	 * Any other type fails.
	 */
	private class OpenOrderTask extends ASAsyncTask {
		private final int nOrderOpenType;
		private final String sProductName;
		private final BigDecimal nSize;
		private final OrderSide nSide;
		private final String sClientCode;
		private final String sRefID;
		private final BigDecimal numPrice;
		private final BigDecimal numLimitPrice;
		private final BigDecimal numStopPrice;
		private final int nPriceDev;
		private final PriceType nPriceType;
		private final LimitType nLimitType;
		private final BigDecimal numTakeProfit;
		private final BigDecimal numStopLoss;
		private Throwable t;

		public OpenOrderTask(final int nOrderOpenType,
				final String sProductName, final BigDecimal nSize,
				final OrderSide nSide, final String sClientCode,
				final String sRefID, final BigDecimal numPrice,
				final BigDecimal numLimitPrice,
				final BigDecimal numStopPrice,
				final int nPriceDev, final PriceType nPriceType,
				final LimitType nLimitType, final BigDecimal numTakeProfit, final BigDecimal numStopLoss) {
			this.nOrderOpenType = nOrderOpenType;
			this.sProductName = sProductName;
			this.nSize = nSize;
			this.nSide = nSide;
			this.sClientCode = sClientCode;
			this.sRefID = sRefID;
			this.numPrice = numPrice;
			this.numLimitPrice = numLimitPrice;
			this.numStopPrice = numStopPrice;
			this.nPriceDev = nPriceDev;
			this.nPriceType = nPriceType;
			this.nLimitType = nLimitType;
			this.numTakeProfit = numTakeProfit;
			this.numStopLoss = numStopLoss;
		}

		@Override
		protected FXResponse doInBackground(Void... params) {
			FXResponse response = null;
			try {
				switch (nOrderOpenType) {
				case 0:
					response = ac.getTradeMgr().openMarketOrder(sProductName,
							nSize, nSide, sClientCode, sRefID, numPrice,
							numLimitPrice, numStopPrice, nPriceDev,
							nPriceType, nLimitType);
					break;
				case 2:
					response = ac.getTradeMgr().setLimitOpen(sClientCode,
							sProductName, nSide, nSize, nLimitType,
							numLimitPrice, numStopPrice, numStopLoss, numTakeProfit);
					break;
				default:
					throw new IllegalArgumentException();
				}
			} catch (Throwable t) {
				this.t = t;
			}
			return response;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(parent, t(nSide == OrderSide.BUY ? "Buy"
					: "Sell"), null, null);
		}

		@Override
		protected void onPostExecute(final FXResponse result) {
			// The progress dialog is hidden before either the error or the reply is shown.
			hideProgressDialog();
			if (t != null) {
				Log.e("OpenOrder", "Error in openOrder", t);
				showErrorInDialog(t, parent);
			} else if (result != null) {
				String title = t(nOrderOpenType == 0 ? "Add Market Open Reply"
						: "Add Limit Open Reply");
				String message = null;
				boolean isPending  = false;
				// Success comes from the outer response's reply code, not from the result code
				// inside the order reply.
				boolean success = result.getReply() == 1;
				switch (nOrderOpenType) {
				case 0:
					final MarketOrderReply reply = (MarketOrderReply) result
							.getResponseObj();
					message = StatusMessageConst
							.getOrderReturnMessage(
									ac.getResourceBundle(),
									reply.getResult() != null ? reply
											.getResult() : -1, reply
											.getMessage(), reply
											.getLimitVariation() != null ? reply
											.getLimitVariation().toString()
											: "", reply.getReply() != null ? reply
											.getReply() : -1, 0);
					isPending = reply.getManual() != null ? reply.getManual() :false;
					// For a pending market order, the status text replaces the server message.
					if (isPending){
						message = t("Pending");
					}
					break;
				case 2:
					final LimitOrderReply limitReply = (LimitOrderReply) result
							.getResponseObj();
					message = StatusMessageConst
							.getOrderReturnMessage(ac
									.getResourceBundle(),
									limitReply.getResult() != null ? limitReply
											.getResult() : -1,
											limitReply.getMessage(),
											limitReply.getLimitVariation() != null ? limitReply
											.getLimitVariation().toString()
											: "0",
											limitReply.getReply() != null ? limitReply
													.getReply() : -1,
													2);
					break;
				}
				// The screen closes without a dialog when the order succeeded or is pending, and
				// the server turns off success/pending replies.
				if ((success || isPending) && !AppContext.getServerProperties().isShowSuccessPendingReply()){
					finish();
				} else {
					final boolean isPendingFinal = isPending;
					final boolean successFinal = success;
					new AlertDialog.Builder(parent).setTitle(title)
							.setMessage(message).setCancelable(false)
							.setPositiveButton(t("OK-Close"),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// OK closes the screen only on success. A pending
											// order then opens the pending position list with no
											// extra filter.
											if (which == DialogInterface.BUTTON_POSITIVE && successFinal) {
												finish();
												if (isPendingFinal){
													parent
															.startChildActivity(PendingPosition.class
																	.getName(),
																	new Intent(
																			parent,
																			PendingPosition.class));
												}
											}
										}
									}).show();
				}
			}
		}
	}

	/**
	 * Holds an open size and a coefficient for a client. The open size stays -1 until setOpenSize
	 * is called.
	 */
	class ClientOrderInfo {
		private BigDecimal nOpenSize;
		private int nCoeff;

		public ClientOrderInfo() {
			nOpenSize = BigDecimal.ONE.negate();
			nCoeff = -1;
		}

		public ClientOrderInfo(final int nCoeff) {
			nOpenSize = BigDecimal.ONE.negate();
			this.nCoeff = nCoeff;
		}

		public void setOpenSize(final BigDecimal nOpenSize) {
			this.nOpenSize = nOpenSize;
		}

		public void setCoeff(final int nCoeff) {
			this.nCoeff = nCoeff;
		}

		public BigDecimal getOpenSize() {
			return nOpenSize;
		}

		public int getCoeff() {
			return nCoeff;
		}
	}
}
