package com.zalrilio.quote;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrilio.AppContext;
import com.zalrilio.R;
import com.zalrilio.account.AllClientInfoListTask;
import com.zalrilio.model.FXBinOption;
import com.zalrilio.model.FXClientInfo;
import com.zalrilio.model.FXClientProductParam;
import com.zalrilio.model.FXOrderConsolidate;
import com.zalrilio.model.FXPAMM;
import com.zalrilio.model.FXPRIOption;
import com.zalrilio.trade.FXResponse;
import com.zalrilio.ui.util.BaseActivity;
import com.zalrilio.ui.util.FEControlManager;
import com.zalrilio.ui.util.InjectView;
import com.zalrilio.ui.util.ListBinder;
import com.zalrilio.ui.util.NumberSpinner;
import com.zalrilio.ui.util.StringHelper;
import com.zalrilio.ui.util.TabGroupActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OpenOrder extends BaseActivity implements
		AdvancedQuote.AdvancedQuoteListener, IFETimerListener {

	/**
	 * Key shared by the row maps and ListBinder, bound to tvClientCode in each PAMM row.
	 */
	private static final String[] FIELDS = { "ClientCode" };
	private AppContext ac;
	private FEControlManager m_feControlMgr;

	// basic order info
	private TabGroupActivity parent;
	private ProductQuote quote;
	private Spinner spnClient;
	@InjectView(R.id.chbLimit)
	private CheckBox chbLimit;
	@InjectView(R.id.lytLimit)
	private LinearLayout lytLimit;
	@InjectView(R.id.etLimitPrice)
	private EditText etLimitPrice;
	@InjectView(R.id.btnLimitPrice)
	private Button btnLimitPrice;
	@InjectView(R.id.chbOco)
	private CheckBox chbOco;
	@InjectView(R.id.rgrpSellBuy)
	private RadioGroup rgrpSellBuy;
	@InjectView(R.id.lytIfDone)
	private LinearLayout lytIfDone;
	@InjectView(R.id.etStopPrice)
	private EditText etStopPrice;
	@InjectView(R.id.etTakeProfit)
	private EditText etTakeProfit;
	@InjectView(R.id.etStopLoss)
	private EditText etStopLoss;
	@InjectView(R.id.btnStopPrice)
	private Button btnStopPrice;
	@InjectView(R.id.btnTakeProfit)
	private Button btnTakeProfit;
	@InjectView(R.id.btnStopLoss)
	private Button btnStopLoss;
	@InjectView(R.id.spnLotSize)
	private NumberSpinner spnLotSize;
	@InjectView(R.id.lytLotSize)
	private LinearLayout lytLotSize;
	@InjectView(R.id.lytMaxDeviation)
	private LinearLayout lytMaxDeviation;

	// PRI Option
	private FXPRIOption dntOption;
	@InjectView(R.id.etPRIInvestmentAmount)
	private EditText etPRIInvestmentAmount;
	@InjectView(R.id.lytSpnPRIDuration)
	private FrameLayout lytSpnPRIDuration;
	@InjectView(R.id.lytPRI)
	private LinearLayout lytPRI;
	private boolean isPRI; // PRI option order mode

	// Short Term Option
	private FXBinOption binOption;
	@InjectView(R.id.lytShortTerm)
	private LinearLayout lytShortTerm;
	@InjectView(R.id.etInvestmentAmount)
	private EditText etInvestmentAmount;
	@InjectView(R.id.rbtnCall)
	private RadioButton rbtnCall;
	@InjectView(R.id.tvMsg)
	private TextView tvMsg;
	private boolean isShortTerm; // short-term option order mode

	// Vanilla Option and Long-Term Binary Option
	@InjectView(R.id.rbtnOptionSell)
	private RadioButton rbtnOptionSell;
	@InjectView(R.id.rbtnOptionCall)
	private RadioButton rbtnOptionCall;
	@InjectView(R.id.lytOptionInvestmentAmount)
	private LinearLayout lytOptionInvestmentAmount;
	private BigDecimal numOptionInvestmentAmount;
	@InjectView(R.id.etOptionInvestmentAmount)
	private EditText etOptionInvestmentAmount;
	@InjectView(R.id.lytOptionDelivery)
	private LinearLayout lytOptionDelivery;
	private BigDecimal numOptionLotSize;
	@InjectView(R.id.spnOptionLotSize)
	private NumberSpinner spnOptionLotSize;
	@InjectView(R.id.lytOptionLotSize)
	private LinearLayout lytOptionLotSize;
	@InjectView(R.id.lytOptionPayoutRate)
	private LinearLayout lytOptionPayoutRate;
	@InjectView(R.id.lytOption)
	private LinearLayout lytOption;
	private int nOptionSelectedStrategy; // 0:call
	private int nOptionSelectedSide; // 1:卖
	private boolean isVanilla; // Vanilla mode
	private boolean isLongTermBinary; // Long-Term Binary mode

	@InjectView(R.id.spnOptionStrike)
	private NumberSpinner spnOptionStrike;

	@InjectView(R.id.tvOptionContractSize)
	private TextView tvOptionContractSize;
	@InjectView(R.id.tvNoticeDesc)
	private TextView tvNoticeDesc;
	@InjectView(R.id.tvNoticeContent)
	private TextView tvNoticeContent;

	private boolean bPRIInitCompleted;
	private int selectedStrategy;

	private String mPrefsName;
	private FXOrderConsolidate renewOrder;

	// PAMM client list
	@InjectView(R.id.lytList)
	private LinearLayout lytList;

	HashMap<String, ClientOrderInfo> clientOrderInfoMap;

	private void setLayout(int checkedId) {
		boolean isMarket = checkedId == R.id.rbtnMarketOpen;
		boolean isLimit = checkedId == R.id.rbtnLimitOpen;
		isPRI = checkedId == R.id.rbtnPRI;
		isShortTerm = checkedId == R.id.rbtnShortTermBinaryOrder;
		isVanilla = checkedId == R.id.rbtnVanilla;
		isLongTermBinary = checkedId == R.id.rbtnLongTermBinaryOrder;
		if (isMarket || isLimit) {
			lytLotSize.setVisibility(View.VISIBLE);
		} else {
			lytLotSize.setVisibility(View.GONE);
		}

		lytMaxDeviation.setVisibility(isMarket &&
				!AppContext.getServerProperties().isHideMaxDeviation() ?
				View.VISIBLE : View.GONE);
		chbLimit.setVisibility(isMarket ? View.VISIBLE : View.GONE);
		// In market mode the limit box is shown unchecked; in limit mode it is checked but hidden.
		chbLimit.setChecked(isLimit);
		lytLimit.setVisibility(isLimit ? View.VISIBLE : View.GONE);
		// If-done fields appear only for limit orders, and only when SLTP is enabled.
		lytIfDone.setVisibility(
				!m_feControlMgr.isSLTP() || !isLimit ? View.GONE : View.VISIBLE
		);

		// Removed before the mode branches so the timer listener stays registered only while
		// short-term mode is selected.
		m_feControlMgr.removeTimerListener(this);
		if (isLimit) {
			rgrpSellBuy.setVisibility(View.VISIBLE);
			lytPRI.setVisibility(View.GONE);
			lytShortTerm.setVisibility(View.GONE);
			lytOption.setVisibility(View.GONE);
			setLimitPrice();
			etLimitPrice.clearFocus();
		} else if (isPRI) {
			// Reset before the PRI option and its duration views are rebuilt.
			bPRIInitCompleted = false;

			dntOption = new FXPRIOption();
			lytSpnPRIDuration.removeAllViews();
			clearDeltaOptions();

			rgrpSellBuy.setVisibility(View.GONE);
			lytPRI.setVisibility(View.VISIBLE);
			lytShortTerm.setVisibility(View.GONE);
			lytOption.setVisibility(View.GONE);
			int nMarketCode;
			// A renewed order keeps its own market, not the one of the current quote.
			if (renewOrder != null) {
				nMarketCode = renewOrder.getnMarketCode();
			} else {
				nMarketCode = quote.getMarketCode();
			}

			final FXClientProductParam cpp = m_feControlMgr.getProductParam(
					(String) spnClient.getSelectedItem(), nMarketCode);
			dntOption.setnProductDecimal(cpp.getDecimal());
			updateSelectedStructure(nMarketCode);

			setPRITotalInvestment(false);
		} else if (isShortTerm) {
			binOption = new FXBinOption();
			m_feControlMgr.addTimerListener(this);

			rgrpSellBuy.setVisibility(View.GONE);
			lytPRI.setVisibility(View.GONE);
			lytShortTerm.setVisibility(View.VISIBLE);
			lytOption.setVisibility(View.GONE);

			rbtnCall.setChecked(true);
			selectedStrategy = 0;

			prepareSelectedOptions();
			setShortTermTotalInvestment();
		} else if (isVanilla) {
			rgrpSellBuy.setVisibility(View.GONE);
			lytPRI.setVisibility(View.GONE);
			lytShortTerm.setVisibility(View.GONE);
			lytOptionInvestmentAmount.setVisibility(View.GONE);
			lytOptionPayoutRate.setVisibility(View.GONE);

			lytOption.setVisibility(View.VISIBLE);
			lytOptionDelivery.setVisibility(View.VISIBLE);
			lytOptionLotSize.setVisibility(View.VISIBLE);
			spnOptionStrike.setValue(BigDecimal.ZERO);
			if (AppContext.getServerProperties().isUseLastTradeLot()) {
				// The stored last lot defaults to 1 when nothing has been saved yet.
				BigDecimal numValue = BigDecimal.valueOf(getSharedPreferences(
						mPrefsName, MODE_PRIVATE).getFloat("LAST_TRADE_LOT", 1));
				spnOptionLotSize.setValue(numValue);
			} else {
				spnOptionLotSize.setValue(BigDecimal.ONE);
			}
			int nMarketCode = quote.getMarketCode();

			rbtnOptionSell.setChecked(true);
			// Side 1 and strategy 0 match the sell and call buttons checked here; keep these pairs
			// in step.
			nOptionSelectedSide = 1;

			rbtnOptionCall.setChecked(true);
			nOptionSelectedStrategy = 0;

			final FXClientProductParam cpp = m_feControlMgr.getProductParam(
					(String) spnClient.getSelectedItem(), nMarketCode);
			tvOptionContractSize.setText(" X " + cpp.getContractSize());

			prepareOptionSelectedOptions();

			if (AppContext.getServerProperties().isShowSellOptionNotice()) {
				tvNoticeDesc.setText("【"+tvNoticeDesc.getText()+"】");
				tvNoticeDesc.setVisibility(View.VISIBLE);
				tvNoticeContent.setVisibility(View.VISIBLE);
			}

		}
		// Long-Term Binary order
		else if (isLongTermBinary) {
			rgrpSellBuy.setVisibility(View.GONE);
			lytPRI.setVisibility(View.GONE);
			lytShortTerm.setVisibility(View.GONE);

			lytOption.setVisibility(View.VISIBLE);
			lytOptionDelivery.setVisibility(View.GONE);
			lytOptionLotSize.setVisibility(View.GONE);
			lytOptionInvestmentAmount.setVisibility(View.VISIBLE);
			lytOptionPayoutRate.setVisibility(View.VISIBLE);
			spnOptionStrike.setValue(BigDecimal.ZERO);
			if (AppContext.getServerProperties().isUseLastTradeLot()) {
				BigDecimal numValue = BigDecimal.valueOf(getSharedPreferences(
						mPrefsName, MODE_PRIVATE).getFloat("LAST_TRADE_LOT", 1));
				spnOptionLotSize.setValue(numValue);
			} else {
				spnOptionLotSize.setValue(BigDecimal.ONE);
			}
			rbtnOptionSell.setChecked(true);
			nOptionSelectedSide = 1;

			rbtnOptionCall.setChecked(true);
			nOptionSelectedStrategy = 0;

			prepareOptionSelectedOptions();
		}
		// Market Order
		else {
			rgrpSellBuy.setVisibility(View.VISIBLE);
			lytPRI.setVisibility(View.GONE);
			lytShortTerm.setVisibility(View.GONE);
			lytOption.setVisibility(View.GONE);
		}
	}


	/**
	 * @param bTextChanged false to fill in the renewed order's investment first
	 */
	private void setPRITotalInvestment(boolean bTextChanged) {
		// On the first fill of a renewal, the investment is taken from the renewed order and
		// locked.
		if (!bTextChanged && renewOrder != null) {
			etPRIInvestmentAmount.setText(renewOrder.getInvest().toString());
			etPRIInvestmentAmount.setEnabled(false);
		}
		// Empty text counts as zero; text that can't be parsed leaves the previous amount in
		// place.
		if (etPRIInvestmentAmount.getText().toString().length() == 0) {
			dntOption.setNumTotalInvestmentAmount(new BigDecimal("0"));
		} else {
			String sInvestmentAmount = etPRIInvestmentAmount.getText().toString();
			BigDecimal numTotalInvestmentAmount = StringHelper.convertStringToBigDecimal(sInvestmentAmount);
			if (numTotalInvestmentAmount != null) {
				dntOption.setNumTotalInvestmentAmount(numTotalInvestmentAmount);
			}
		}
	}

	private void setShortTermTotalInvestment() {
		// Empty text counts as zero; text that can't be parsed leaves the previous amount in
		// place.
		if (etInvestmentAmount.getText().toString().length() == 0) {
			binOption.setNumTotalInvestmentAmount(new BigDecimal("0"));
		} else {
			String sInvestmentAmount = etInvestmentAmount.getText().toString();
			BigDecimal numTotalInvestmentAmount = StringHelper.convertStringToBigDecimal(sInvestmentAmount);
			if (numTotalInvestmentAmount != null) {
				binOption.setNumTotalInvestmentAmount(numTotalInvestmentAmount);
			}
		}
	}

	private void setOptionInvestmentAmount() {
		if (etOptionInvestmentAmount.getText().toString().length() == 0) {
			numOptionInvestmentAmount = new BigDecimal("0");
		} else {
			String sOptionInvestmentAmount = etOptionInvestmentAmount.getText().toString();
			// Can leave the field null when the text can't be parsed.
			numOptionInvestmentAmount = StringHelper.convertStringToBigDecimal(sOptionInvestmentAmount);
			if (numOptionInvestmentAmount == null)
				;
		}
	}

	private void setOptionLotSize() {
		// Empty spinner text counts as a lot size of zero.
		if (spnOptionLotSize.getText().toString().length() != 0) {
			numOptionLotSize = spnOptionLotSize.getValue();
		} else {
			numOptionLotSize = new BigDecimal("0");
		}
	}

	private void setLimitPrice() {
		OrderParam.setPriceFromTag(etLimitPrice, btnLimitPrice);
		// Unless OCO is checked, a limit price and a stop price are exclusive: setting one clears
		// the other.
		if (!chbOco.isChecked()) {
			etStopPrice.setText((CharSequence) null);
		}
	}

	class ClientOrderInfo {
		/**
		 * −1 in both fields means "not set"; the allocation code compares against −1 to tell
		 * allocated clients apart.
		 */
		private BigDecimal nOpenSize = BigDecimal.ONE.negate(); //开仓数量
		private int nCoeff = -1; //客户权重

		public ClientOrderInfo() {
		}

		public ClientOrderInfo(
				int nCoeff) {
			this.nCoeff = nCoeff;
		}

		public void setOpenSize(
				BigDecimal nOpenSize) {
			this.nOpenSize = nOpenSize;
		}

		public void setCoeff(
				int nCoeff) {
			this.nCoeff = nCoeff;
		}

		public BigDecimal getOpenSize() {
			return nOpenSize;
		}

		public int getCoeff() {
			return nCoeff;
		}
	}

	private void pammModeInit() {
		/////////// 账号信息初始化 ///////////
		new AllClientInfoListTask(parent, ac) {
			@Override
			protected void onPostExecute(
					FXResponse result) {
				super.onPostExecute(result);
				// initClientForm must run before the lot sizes are filled in, since
				// setLotSizeTextForPamm finds each client's row by the tag set there.
				if (result != null) {
					OpenOrder.this.initClientForm((List<FXClientInfo>) result
							.getResponseObj());
					OpenOrder.this.setItemLotSizeByBatchSize();
				}
			}

		}.execute();
	}

	private void setItemLotSizeByBatchSize() {
		BigDecimal numSize = getSize();
		// Per-client sizes are only computed for a positive total size; otherwise the rows keep
		// their previous text.
		if (numSize.compareTo(BigDecimal.ZERO) > 0) {
			setLotSizeForPamm(numSize);
			setLotSizeTextForPamm();
		}
	}

	/**
	 * PAMM模式客户表单初始化
	 *
	 * @param clientInfoList
	 */
	private void initClientForm(
			List<FXClientInfo> clientInfoList) {
		// Cleared first so an empty or all-logged-out client list leaves no rows from an earlier
		// load.
		lytList.removeAllViews();
		if (clientInfoList == null || clientInfoList.size() == 0) {
			return;
		}

		// 过滤登录过的客户信息
		List<FXClientInfo> clientInfoList_login = new ArrayList<FXClientInfo>();
		FXClientInfo clientInfo;
		for (Iterator i = clientInfoList.iterator(); i.hasNext(); ) {
			clientInfo = (FXClientInfo) i.next();
			// Only clients with login status 1 get a row.
			if (clientInfo.getLoginStatus() == 1) {
				clientInfoList_login.add(clientInfo);
			}
		}

		if (clientInfoList_login == null || clientInfoList_login.size() == 0) {
			return;
		}

		List<Map<String, String>> clientMap = new ArrayList<Map<String, String>>(
				clientInfoList_login.size());
		for (Iterator i = clientInfoList_login.iterator(); i.hasNext(); ) {
			FXClientInfo info = (FXClientInfo) i.next();
			Map<String, String> map = new HashMap<String, String>(FIELDS.length);
			map.put(FIELDS[0], info.getClientCode());
			clientMap.add(map);
		}
		new ListBinder(ac, clientMap, R.layout.open_order_pamm_itemrow, FIELDS,
				new int[] { R.id.tvClientCode }, lytList, tvMsg);
		// 自动默认权重数量处理
		for (int i = 0; i < clientInfoList_login.size(); i++) {
			View v = lytList.getChildAt(i);
			final FXClientInfo info = clientInfoList_login.get(i);
			// The client code tag is the key setLotSizeTextForPamm uses to match rows to
			// clientOrderInfoMap.
			v.setTag(info.getClientCode());
			EditText etAllocation = (EditText) v
					.findViewById(R.id.etAllocation);
			FXPAMM fxpamm = (FXPAMM) ac.getTradeMgr().getControlManager()
					.getmmModeMap().get(info.getClientCode());
			// The weight is shown only for a client that is both active and in status; the field
			// is display-only either way.
			if (fxpamm.getBClientActive() && fxpamm.getBStatus()) // 当前客户正在交易
			{
				etAllocation.setText(String.valueOf(fxpamm.getNCoeff()));
			} else {
				etAllocation.setText("");
			}
			etAllocation.setEnabled(false);
		}
	}

	/**
	 * 根据下单总手数和权重设置每个客户子开仓手数
	 */
	private void setLotSizeForPamm(
			BigDecimal batchSize) {
		// Rebuilt on every call so clients dropped from the PAMM list don't keep stale sizes.
		clientOrderInfoMap = new HashMap<String, ClientOrderInfo>(); //客户权重数量map表
		int totalCoeff = 0;
		ArrayList<FXPAMM> mmModeList = ac.getTradeMgr().getControlManager().getmmModeList();
		for (int i = 0; i < mmModeList.size(); i++) {
			FXPAMM fxPAMM = (FXPAMM) mmModeList.get(i);
			clientOrderInfoMap.put(fxPAMM.getSClientCode(), new ClientOrderInfo(fxPAMM.getNCoeff()));
			totalCoeff += fxPAMM.getNCoeff();
		}
		BigDecimal orderCount = BigDecimal.ZERO;
		for (int i = 0; i < mmModeList.size(); i++) {
			ClientOrderInfo cInfo = clientOrderInfoMap.get(mmModeList.get(i).getSClientCode());
			// A zero batch, a non-positive weight or a zero weight total leaves the client
			// unallocated, which also keeps the division by totalCoeff away from zero.
			if (batchSize.compareTo(BigDecimal.ZERO) > 0 &&
					cInfo.getCoeff() > 0 && totalCoeff != 0) {

				// Worked example: batch 10, range min 0.1, step 0.1, weights 1 and 2 (total 3).
				// Client one gets (9.9 × 1 / 3 → 3) / 0.1 → 30 steps = 3.0, plus 0.1 = 3.1. Client
				// two gets 19.8 / 3 → 6 → 6.0 + 0.1 = 6.1. The weighted share is truncated to a
				// whole number before the step division, so fractions of a lot are dropped here
				// and handed out by the remainder loop.
				BigDecimal openSize = batchSize.subtract(spnLotSize.getRangeMin())
						.multiply(new BigDecimal(cInfo.getCoeff()))
						.divide(new BigDecimal(totalCoeff), 0, BigDecimal.ROUND_DOWN)
						.divide(spnLotSize.getStep(), 0, BigDecimal.ROUND_DOWN)
						.multiply(spnLotSize.getStep()).add(spnLotSize.getRangeMin());

				orderCount = orderCount.add(openSize);
				cInfo.setOpenSize(openSize);

			} else {
				// −1 marks "no allocation"; setLotSizeTextForPamm shows it as an empty field.
				cInfo.setOpenSize(BigDecimal.ONE.negate());
			}
		}
		// hand out the remaining lots one step at a time to the weighted clients
		BigDecimal orderLeft = batchSize.subtract(orderCount);
		while (orderLeft.compareTo(BigDecimal.ZERO) > 0) {
			boolean bAllocated = false;
			for (int i = 0; i < mmModeList.size() && orderLeft.compareTo(BigDecimal.ZERO) > 0; i++) {
				ClientOrderInfo cInfo = clientOrderInfoMap.get(mmModeList.get(i).getSClientCode());
				BigDecimal openSize = cInfo.getOpenSize();
				// Only clients holding a real size (not the −1 marker) take part, so unweighted
				// clients stay blank.
				if (openSize.compareTo(BigDecimal.ONE.negate()) > 0) {
					cInfo.setOpenSize(openSize.add(spnLotSize.getStep()));
					orderLeft = orderLeft.subtract(spnLotSize.getStep());
					bAllocated = true;
				}
			}
			// Without this break the loop would never end when no client has a positive weight,
			// because nothing would reduce the remainder.
			if (!bAllocated) {
				break;
			}
		}

	}

	private void setLotSizeTextForPamm() {
		// Null until setLotSizeForPamm has run at least once.
		if (clientOrderInfoMap != null) {
			for (int i = 0; i < lytList.getChildCount(); i++) {
				View v = lytList.getChildAt(i);
				if (clientOrderInfoMap.containsKey(v.getTag().toString())) {
					EditText etLotSizeItem = (EditText) v.findViewById(R.id.etLotSizeItem);
					ClientOrderInfo cInfo = clientOrderInfoMap.get(v.getTag().toString());
					if (cInfo.getOpenSize().compareTo(BigDecimal.ONE.negate()) == 0) {
						etLotSizeItem.setText("");
					} else {
						etLotSizeItem.setText(String.valueOf(cInfo.getOpenSize()));
					}
				}
			}
		}
	}

	private void setStopPrice() {
		OrderParam.setPriceFromTag(etStopPrice, btnStopPrice);
		// Unless OCO is checked, setting the stop price clears the limit price.
		if (!chbOco.isChecked()) {
			etLimitPrice.setText((CharSequence) null);
		}
	}

	private void setTakeProfit() {
		OrderParam.setPriceFromTag(etTakeProfit, btnTakeProfit);
	}

	private void setStopLoss() {
		OrderParam.setPriceFromTag(etStopLoss, btnStopLoss);
	}

}
