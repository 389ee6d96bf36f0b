/*
 * Wraps one FXConsolidateOrderModel as a row item, and each getter either forwards a model field
 * or picks a field by the kind of order the model reports (outstanding, limit open, limit settle,
 * close, pending close, SLTP, pending open, option). The constructor stores the FEControlManager
 * and agent flag first, then calls UpdateWithOpenOrder, which installs the model and works out the
 * row's action label, whether that action is enabled, the renewable flag and the P&L. Later model
 * updates go through UpdateWithOpenOrder again. Display strings for statuses and actions pass
 * through RS.T.
 */
package com.zalrilio.ui.util;

import com.zalrilio.feapp.ui.RS;
import com.zalrilio.model.DecimalHelper;
import com.zalrilio.model.FXBranchCurrency;
import com.zalrilio.model.FXGenOptionPlan;
import com.zalrilio.model.FXGeneralOptionStatusType;
import com.zalrilio.model.FXGeneralOptionType;
import com.zalrilio.model.FXLimitOrderOpenStatusType;
import com.zalrilio.model.FXLimitOrderSettleStatusType;
import com.zalrilio.model.FXOrderCloseStatusType;
import com.zalrilio.model.FXOrderOpenStatusType;
import com.zalrilio.model.abstractmodel.FXConsolidateOrderModel;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

public class FXOrderConsolidateItem implements Serializable, FXOrderItem
{
	public boolean isSection()
	{
		return false;
	}
	
	/**
	 * Only setOrder writes this, and it rejects null, so after construction every getter can
	 * dereference it without a check.
	 */
	protected FXConsolidateOrderModel order;

	public FXConsolidateOrderModel getOrder()
	{
		return order;
	}

	public void setOrder(FXConsolidateOrderModel order)
	{
		if(order == null)
			throw new NullPointerException("Cannot be null");
		
		this.order = order;
	}

	public int getnOrderType()
	{
		return order.getnOrderType();
	}

	public long getnID()
	{
		return order.getnID();
	}

	public long getnLimitID()
	{
		// Limit orders report their limit open ID; every other kind reports the limit stop ID.
		return order.isLimitOrder() ? order.getnLimitOpenID() : order.getnLimitStopID();
	}

	public int getnSettleID()
	{
		return order.getnSettleID();
	}

	public Integer getnTicket()
	{
		return order.getnTicket();
	}

	public Integer getnOrder()
	{
		return order.getnOrder();
	}

	public BigDecimal getnumSize()
	{
		return order.getnSize();
	}
	
	public BigDecimal getnumOrgSize()
	{
		return order.getnOrgOrderSize();
	}

	public BigDecimal getnumOutstandingSize()
	{
		return order.getnOutstandingSize();
	}

	public int getnBranchCode()
	{
		return order.getnBranchCode();
	}

	public String getsClientCode()
	{
		return order.getsClientCode();
	}

	public String getsAgentCode()
	{
		return order.getsAgentCode();
	}
	
	public Timestamp getdtCreate()
	{
		return order.getDtCreate();
	}
	
	public Date getdtCreateTrade()
	{
		return order.getDtCreateTrade();
	}
	
	public Timestamp getdtProcessed(boolean bServerIsCombinedSLTPOrder)
	{
		/* Return DtCreate in SLTP order when server enables combined order between main order and SLTP order. */
		return (order.isSLTPOrder() && bServerIsCombinedSLTPOrder) ? order.getDtCreate() : order.getDtProcessed();
	}
	
	public Date getdtProcessedTrade()
	{
		return order.getDtProcessedTrade();
	}

	public String getsProductName()
	{
		return order.getsProductName();
	}

	public int getnMarketCode()
	{
		return order.getnMarketCode();
	}

	/**
	 * Outstanding and SLTP orders use the open-status table. Otherwise close and pending-close
	 * orders use the close table, limit orders the limit-open table and limit settles the
	 * limit-settle table, and any other kind returns null. A status code missing from the chosen
	 * table also gives null.
	 */
	public String getsOrderStatusDesc()
	{
		if(!order.isOutstandingOrder() && !order.isSLTPOrder())
		{
			if(order.isClose() || order.isPendingClose())
			{
				FXOrderCloseStatusType status = FXOrderCloseStatusType.getCloseStatusType(order.getnOrderStatusType());
				if(status != null)
					return (RS.T(status.getsDesc()));
				else
					return (null);
			}
			else if(order.isLimitOrder())
			{
				FXLimitOrderOpenStatusType status = FXLimitOrderOpenStatusType.getLimitOpenStatusType(order.getnOrderStatusType());
				if(status != null)
					return (RS.T(status.getsDesc()));
				else
					return (null);
			}
			else if(order.isLimitSettle())
			{
				FXLimitOrderSettleStatusType status = FXLimitOrderSettleStatusType.getLimitSettleStatusType(order.getnOrderStatusType());
				if(status != null)
					return (RS.T(status.getsDesc()));
				else
					return (null);
			}
			return null;
		}
		else
		{
			FXOrderOpenStatusType status = FXOrderOpenStatusType.getOpenStatusType(order.getnOrderStatusType());
			if(status != null)
				return (RS.T(status.getsDesc()));
			else
				return (null);
		}
	}

	public BigDecimal getnumPrice()
	{
		return order.getNumPrice();
	}

	public BigDecimal getnumLimitPrice()
	{
		// Limit and stop prices exist only for limit open and limit settle orders; every other
		// kind gets null.
		return (order.isLimitOrder() || order.isLimitSettle()) ? order.getNumLimitPrice() : null;
	}

	public BigDecimal getnumStopPrice()
	{
		return (order.isLimitOrder() || order.isLimitSettle()) ? order.getNumStopPrice() : null;
	}
	
	public BigDecimal getnumTakeProfit()
	{
		// Take profit and stop loss are reported only for limit orders and SLTP orders.
		return (order.isLimitOrder() || order.isSLTPOrder()) ? order.getNumTakeProfit() : null;
	}
	
	public BigDecimal getnumStopLoss()
	{
		return (order.isLimitOrder() || order.isSLTPOrder()) ? order.getNumStopLoss() : null;
	}
	
	public BigDecimal getnumMarketPrice()
	{
		return order.getNumMarketPrice();
	}

	public BigDecimal getnumInterest()
	{
		return order.getNumInterest();
	}

	public BigDecimal getnumBackDateFloatingPL()
	{
		return order.getNumFloatingPL();
	}
	
	public BigDecimal getnumOptionFloatingPL()
	{
		// The option-type checks run only when isOption is true, so a non-option never unboxes its
		// option type here. Only vanilla and binary options expose the floating P&L.
		return (order.isOption() && (order.getnOptionType().intValue() == FXGenOptionPlan.N_VANILLA || order.getnOptionType().intValue() == FXGenOptionPlan.N_BINARY)) ? order.getNumFloatingPL() : null;
	}

	public BigDecimal getnumOrderPL()
	{
		return order.getNumOrderPL();
	}

	public int getnDecimal()
	{
		return order.getnDecimal();
	}

	public BigDecimal getnumCommission()
	{
		// The stored commission is negated for display, so 2.50 becomes -2.50.
		return order.getNumCommission().multiply(new BigDecimal("-1"));
	}
	
	public int getnSide()
	{
		return order.getnSide();
	}

	public int getnOrderStatus()
	{
		return order.getnOrderStatusType();
	}

	private boolean _bRenewable;
	public FXPositionGridData.FXPositionType getPositionType()
	{
		// Only limit settles count as close positions; every other kind is an open position.
		if(order.isLimitSettle())
			return FXPositionGridData.FXPositionType.CLOSE_POSITION;
		else
			return FXPositionGridData.FXPositionType.OPEN_POSITION;
	}

	/**
	 * Outstanding and close orders show their order number unless they were rejected. Rejected
	 * orders, and limit, settle, pending and SLTP orders, show the ticket negated, so ticket 1234
	 * gives -1234, and a null ticket gives null. Any other kind returns null.
	 */
	public Integer getnTicketNo()
	{
		Integer nOrderRef = null;
		
		if(order.isOutstandingOrder())
		{
			if(order.getnOrderStatusType() != FXOrderOpenStatusType.REJECTED.getType())
				nOrderRef = getnOrder();
			else
				nOrderRef = (getnTicket() != null) ? getnTicket() * -1 : null;
		}
		else if(order.isClose())
		{
			if(order.getnOrderStatusType() != FXOrderCloseStatusType.REJECT.getType())
				nOrderRef = getnOrder();
			else
				nOrderRef = (getnTicket() != null) ? getnTicket() * -1 : null;
		}
		else if(order.isLimitOrder() || order.isLimitSettle() || order.isPendingClose() || order.isSLTPOrder() || order.isPendingOpen())
		{
			nOrderRef = (getnTicket() != null) ? getnTicket() * -1 : null;
		}

		return nOrderRef;
	}

	public String getsBuySell()
	{
		StringBuilder strBuySell = new StringBuilder();

		// The Open or Settle prefix is added for vanilla options, or for any order whose option
		// type is binary. Outstanding and pending-open orders get Open. Side 1 then appends Sell
		// and every other side appends Buy.
		if((getnOrderType() == FEConst.ORDER_TYPE_OPTION && order.getnOptionType().intValue() == FXGenOptionPlan.N_VANILLA) || order.getnOptionType().intValue() == FXGenOptionPlan.N_BINARY)
		{
			if(order.isOutstandingOrder() || order.isPendingOpen())
				strBuySell.append( RS.T("Open") + " ");
			else
				strBuySell.append( RS.T("Settle") + " ");
		}
		
		if (getnSide() == 1)
			strBuySell.append( RS.T("Sell"));
		else
			strBuySell.append( RS.T("Buy"));

		return (strBuySell.toString());
	}

	/**
	 * For non-options, outstanding and SLTP orders report the outstanding size, and limit, settle,
	 * close and pending-close orders report the order size. Among options only vanilla gets a lot,
	 * which is the order size when pending close and the outstanding size otherwise. Every other
	 * case is null.
	 */
	public BigDecimal getnumLot()
	{
		BigDecimal nSize = null;
		
		if(!order.isOption())
		{	
			if(order.isOutstandingOrder() || order.isSLTPOrder())
				nSize = getnumOutstandingSize();
			else if(order.isLimitOrder() || order.isLimitSettle() || order.isClose() || order.isPendingClose())
				nSize = getnumSize();
		}
		else
		{
			if(order.getnOptionType().intValue() == FXGenOptionPlan.N_VANILLA )
			{
				nSize = (order.isOutstandingOrder() || order.isPendingOpen())? getnumOutstandingSize() : (order.isPendingClose()? getnumSize() : getnumOutstandingSize());
			}
		}
		
		return (nSize);
	}
	/**
	 * Limit settles and closes report the order size, SLTP orders report the outstanding size, and
	 * every other kind gets null.
	 */
	public BigDecimal getnumSettleLot()
	{
		BigDecimal nSize = null;
		
		if(order.isLimitSettle() || order.isClose())
		{
			nSize = getnumSize();
		}
		else if(order.isSLTPOrder())
		{
			nSize = getnumOutstandingSize();
		}
		
		return (nSize);
	}

	public String getsExecuteType()
	{
		return (RS.T(order.getsOrderTypeDesc()));
	}
	
	public Date getdtOpenProcessedTrade()
	{
		return (order.getDtOpenProcessedTrade());
	}
	
	public Integer getnOpenTicketNo()
	{
		return (order.getnOpenOrder());
	}
	
	public BigDecimal getnumOpenPrice()
	{
		return (order.getNumOpenPrice());
	}
	
	/**
	 * Builds "<open date> #<open order> <open price> X <open size>". The date and space are left
	 * out when there is no open date, so open order 1001 with size 10000 reads "#1001 <price> X
	 * 10000". The price is rounded to getnDecimal places. Any exception during formatting leaves
	 * the empty string.
	 */
	public String getsToSettle()
	{
		String strToSettle = "";
		try{
			
		       
			if( order.isClose() ||
				order.isLimitSettle() ||
				order.isPendingClose() ||
				order.isSLTPOrder() )
			{	 
				strToSettle =(order.getDtOpenProcessedTrade() != null ? FEConst.serverDateFormat.format(order.getDtOpenProcessedTrade()) + " #" : "#") +
									  order.getnOpenOrder() + " " +							  
									  DecimalHelper.round(order.getNumOpenPrice(), getnDecimal()) + " X " +
									  order.getnOpenSize();
			}
		}
			catch(Exception e){}
			
			return strToSettle;
	}
	
	public Integer getnInvestID()
	{
		return (order.getnInvestID());
	}
		
	public String getsTenor()
	{
		// Option type 12 shows its span in seconds, for example "30s". Every other type shows the
		// period duration.
		return order.getnOptionType().intValue() == 12 ? getsTimeSpanSecond() : getsPeriodDuration();
	}
	
	public String getsTimeSpanSecond()
	{
		return (order.getnTimeSpanSecond() != null ? order.getnTimeSpanSecond()+"s" : null);
	}
	
	public String getsPeriodDuration()
	{
		// Non-options get null. PRI options add the period count, so a duration of 3 of type "D"
		// with period 4 gives "3DX4", and other options give "3D".
		return (order.isOption() ? (order.getnOptionType().intValue() == FXGenOptionPlan.N_PRI ? 
				 String.format("%d%sX%d", order.getnPeriodDuration(), order.getsDurationType(), order.getnPeriod()) :
				 String.format("%d%s", order.getnPeriodDuration(), order.getsDurationType())) :  null);
	}
	
	public BigDecimal getnumInvest()
	{
		// Vanilla options have no invest amount here and return null.
		return (order.getnOptionType().intValue() == FXGenOptionPlan.N_VANILLA ? null : order.getNumInvest());
	}
	
	public Integer getnInvestSeq()
	{
		return (order.getnInvestSeq());
	}
	
	public Timestamp dtOptionExpiry()
	{
		return (order.getDtOptionExpiry());
	}
	
	public BigDecimal numHiTrigger()
	{
		return (order.getNumHiTrigger());
	}
	
	public BigDecimal getnumLoTrigger()
	{
		return (order.getNumLoTrigger());
	}
	
	public BigDecimal getnumPayoutRate()
	{
		return (order.getnumPayoutRate());
	}
	
	/**
	 * Outstanding orders use the option-status table and stay null when the option status is
	 * missing or unknown. For option type 12 the text becomes "Processing" in two cases: an
	 * EFFECTIVE status once the manager's local time is past expiry, or a positive outstanding
	 * size under any other status. Otherwise it is the translated status text. Orders that are not
	 * outstanding fall back to getsOrderStatusDesc.
	 */
	public String getsOptionStatusDesc()
	{
		String optionStatus = null;
		
		if(order.isOutstandingOrder())
		{
			if(order.getnOptionStatusType() != null)
			{
				FXGeneralOptionStatusType status = FXGeneralOptionStatusType.getOptionStatusType(order.getnOptionStatusType());
				if(status != null)
				{
					optionStatus = (order.getnOptionType().intValue() == 12) ?
							((status.getnType() == FXGeneralOptionStatusType.EFFECTIVE.getnType() && feControlMgr.getCurrentLocalTime().compareTo( order.getDtOptionExpiry()) > 0 )? RS.T("Processing"):
                               ((order.getnOutstandingSize() != null && order.getnOutstandingSize().compareTo(new BigDecimal("0")) > 0) && status.getnType() != FXGeneralOptionStatusType.EFFECTIVE.getnType() ? RS.T("Processing"):
                          RS.T(status.getsDesc()))) :
                          RS.T(status.getsDesc());
				}
			}
		}
		else
		{
			optionStatus = getsOrderStatusDesc();
		}

		return (optionStatus);
	}
	
	public BigDecimal getnumPayout()
	{
		return (order.getNumPayout());
	}
	
	public boolean is_bRenewable()
	{
		return _bRenewable;
	}
	
	public void set_bRenewable(Boolean _bRenewable)
	{
		// A null flag is stored as false.
		this._bRenewable = (_bRenewable == null) ? false : _bRenewable.booleanValue();
	}
	
	/**
	 * Supplies the branch currency, current local time, pending market-settle sizes and floating
	 * P&L. The constructor sets it before UpdateWithOpenOrder reads it.
	 */
	private FEControlManager feControlMgr;
	
	public String getsConsolidateOrderDesc()
	{
		if(order.isOption())
			return getsOptionDesc();
		else
			return getsOptionDesc();
	}
	
	/**
	 * Options read "Position <invest ID>: <product> (<period>) <amount>", with the amount
	 * formatted in the branch currency's symbol and calculation decimals. Non-options get an empty
	 * string.
	 */
	public String getsOptionDesc()
	{
		String strDesc = "";
		
		if(order.isOption())
		{
			FXBranchCurrency bc = feControlMgr.getBranchCurrency();
			strDesc = RS.T("Position") + " " + order.getnInvestID() + ": " + order.getsProductName() + " (" + order.getsPeriodDuration() + ") " +
					  DecimalHelper.toCurrencyFormat(bc.getSymbol(), order.getNumInvest(), bc.getCalcDecimal().intValue(), true);
		}
		
		return strDesc;
	}
	
	/**
	 * Only outstanding orders get a description, and every other kind gets "". The price uses the
	 * default locale with exactly getnDecimal fraction digits, so 1234.5 with 3 decimals prints
	 * "1,234.500" in an English locale. When bAgent is true the text starts with the client code
	 * and a colon.
	 */
	public String getsOrderDesc(boolean bAgent, String sOpenDisplayStr)
	{
		String strDesc = "";
		
		if(order.isOutstandingOrder())
		{
			DecimalFormat nfi = (DecimalFormat)NumberFormat.getInstance();
			nfi.setMaximumFractionDigits(order.getnDecimal());
			nfi.setMinimumFractionDigits(order.getnDecimal());
			strDesc = String.format("%s %s %s # %s @ %s (%d)", 
					(bAgent ? order.getsClientCode() + ":" : ""), 
					sOpenDisplayStr, getsBuySell(), getnumSize().toString(), nfi.format(getnumPrice()), getnTicketNo());
		}
		
		return strDesc;		
	}
		
	public String getsOptionType()
	{
		// The description comes straight from the option-type table, without RS.T.
		return FXGeneralOptionType.getOptionType(order.getnOptionType()).getsDesc();
	}
	
	public int getnReturnRateDecimal()
	{
		// Falls back to 2 decimals when the model has no return-rate decimal.
		return (order.getnReturnRateDecimal()==null ? 2 : order.getnReturnRateDecimal().intValue());
	}
	
	public Timestamp getdtOptionHit()
	{
		return order.getDtOptionHit();
	}

	public BigDecimal getnumOptionHitPrice()
	{
		return order.getNumOptionHitPrice();
	}
	
	public String getsStrategy()
	{
		// Strategy 0 is Call, any other value is Put, and no strategy gives null.
		return (order.getnStrategy() != null ? (order.getnStrategy() == 0 ? RS.T("Call") : RS.T("Put")) : null);
	}
	
	public Integer getnTimeSpanSecond()
	{ 
		// A missing span is reported as 0 seconds.
		return (order.getnTimeSpanSecond() != null ? order.getnTimeSpanSecond() : Integer.valueOf(0));
	}	
	
	public BigDecimal getnumStrikePrice()
	{
		return (order.getNumStrikePrice());
	}
	
	public BigDecimal getnumPriceWhenExpired()
	{
		return (order.getNumExpirePrice());
	}
	
	public BigDecimal getnumOptPremiumOpen()
	{
		return order.getNumOptPremiumOpen();
	}
	
	public BigDecimal getnumOptPremium()
	{
		return order.getNumOptPremium();
	}
	
	/**
	 * Delivery type 1 is "Cash" and 0 is "Position", both untranslated. Any other value gives
	 * null.
	 */
	public String getsDelivery()
	{
		String sDelivery = null;
		if(order.getnDeliveryType() == 1){
			sDelivery = "Cash";
		}else if(order.getnDeliveryType() == 0){
			sDelivery = "Position";
		}
		return sDelivery;
	}
	
	/**
	 * feControlMgr and bAgent must be assigned before UpdateWithOpenOrder, because it uses both.
	 */
	public FXOrderConsolidateItem(FXConsolidateOrderModel order, int nPos, FEControlManager feControlMgr, boolean bAgent)
	{
		this.feControlMgr = feControlMgr;
		this.bAgent = bAgent;
		this.UpdateWithOpenOrder(order, nPos);
	}

	/**
	 * nPos, sAction, isActionEnabled and numPL are written only by UpdateWithOpenOrder and
	 * updateFloatingPL.
	 */
	private int nPos;
	private String sAction;
	private boolean isActionEnabled;
	private BigDecimal numPL;
	private boolean bAgent;

	public void UpdateWithOpenOrder(FXConsolidateOrderModel order, int nPos)
	{
		boolean bStatusUpdated = false;
		if (((this.order == null) || (this.order.getnOrderStatusType() != order.getnOrderStatusType()) || 
				(this.order.getnOptionStatusType() != order.getnOptionStatusType() ))){
			
			
			bStatusUpdated = true;
		}
			
		this.setOrder(order);

		this.nPos = nPos;

		// Outstanding orders allow Settle only while the manager reports a pending market-settle
		// size of exactly zero for this order ID. Kinds not matched below keep the action values
		// from the previous call.
		if (this.order.isOutstandingOrder())
		{
			this.isActionEnabled = feControlMgr.getMarketSettlePendingSize(order.getnID()).compareTo(new BigDecimal("0")) == 0;
			this.sAction = RS.T("Settle");
		}
		else if (this.order.isLimitOrder())
		{
			this.isActionEnabled = (getnOrderStatus() != FXLimitOrderOpenStatusType.LP_PENDING.getType());
			this.sAction = RS.T("Amend") + "/" + RS.T("Cancel");
		}
		else if (this.order.isLimitSettle())
		{
			// Limit settles are checked against the limit-open table's LP_PENDING status, the same
			// as limit orders.
			this.isActionEnabled = (getnOrderStatus() != FXLimitOrderOpenStatusType.LP_PENDING.getType());
			this.sAction = RS.T("Amend") + "/" + RS.T("Cancel");
		}
		else if (this.order.isClose())
		{
			// Closed orders take their realised P&L from the model and never enable an action.
			this.numPL = this.order.getNumPL();
			this.isActionEnabled = false;
		}

		// For outstanding and SLTP orders this replaces numPL with the manager's floating P&L.
		updateFloatingPL();
		
		// Renewable holds only when the model says true and the item is not for an agent. A null
		// model flag keeps the previous value.
		if(this.order.isbRenewable() != null)
			this.set_bRenewable(this.order.isbRenewable() == true && !bAgent ? true : false);
	}
	
	/**
	 * Only outstanding and SLTP orders are refreshed, and other kinds keep whatever numPL already
	 * holds.
	 */
	public void updateFloatingPL()
	{
		if(this.order.isOutstandingOrder() || this.order.isSLTPOrder())
		{
			BigDecimal numFloatingPL = feControlMgr.getOrderFloatingPL(order.getnID());
			
			numPL = numFloatingPL;
		}
	}
}
