/*
 * Keeps a locally computed floating profit/loss for every outstanding FX and option order, plus
 * per-client totals, refreshed whenever the quote server pushes prices. Quote callbacks lead into
 * recalculateOrderPL, which resolves each affected order's exchange rates, reprices it through
 * calculateOrderPL and getFloatingPL, rebuilds the totals of clients whose orders changed, and
 * then notifies order listeners. getFloatingPL converts the raw price difference into the branch
 * currency, either through a matrix entry (doMatrixCalculation with getExchangeRate) or through a
 * fixed per-currency rate. All cached maps are shared with the public getters and guarded by one
 * read/write lock, while a second lock guards a flag that keeps refresh runs from overlapping.
 */
package com.zalrilio.ui.util;

import android.util.Log;

import com.zalrilio.apicore.FXCalcWorker;
import com.zalrilio.model.CloseExRate;
import com.zalrilio.model.FXBranchCurrency;
import com.zalrilio.model.FXBranchSetting;
import com.zalrilio.model.FXClient;
import com.zalrilio.model.FXClientProductParam;
import com.zalrilio.model.FXGenOptionPlan;
import com.zalrilio.model.FXOrderConsolidate;
import com.zalrilio.model.FXOrderOpen;
import com.zalrilio.model.MatrixPL;
import com.zalrilio.model.ModelConst;
import com.zalrilio.model.OrderFloatingPLDetail;
import com.zalrilio.quote.QuotePriceUpdate;
import com.zalrilio.quote.StreamProductTrading;
import com.zalrilio.trade.listener.QuoteListener;
import com.zalrilio.util.FastArrayList;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Manages Order Floating P&L independent calculation<br>
 * 
 * Listens to quote updates and recalculates the floating P&L of outstanding orders
 * locally, keeping per-order and per-client totals.
 */
public class IFXOrderPLManager implements QuoteListener {
	private static final String tag = "IFXOrderPLManager";
	private FEControlManager FEControlMgr;
	private HashMap<Long, OrderFloatingPLDetail> mapOpenFPL;	// order ID to floating P/L detail
	/**
	 * Client code to the summed floating P/L of that client's outstanding and SL/TP orders; a
	 * client with no entry reads as null through getClientTotalFPL.
	 */
	private HashMap<String, BigDecimal> mapClientTotalFPL;
	/**
	 * Client code to the summed floating P/L of long option orders (side 0), taken from each
	 * order's own floating P/L value rather than from mapOpenFPL.
	 */
	private HashMap<String, BigDecimal> mapClientTotalLongOptionFPL = new HashMap<>();
	/**
	 * Client code to the summed floating P/L of short binary options (binary option type, side 1),
	 * built the same way as the long option totals.
	 */
	private HashMap<String, BigDecimal> mapClientTotalShortBinaryFPL = new HashMap<>();
	/**
	 * True while a recalculateOrderPL run is in progress; read and written only under
	 * m_refreshingLock, so a concurrent call can see it and back off.
	 */
	private boolean bRefreshing = false;
	/**
	 * Monitor that serialises listener notification, so two finished runs never call the listeners
	 * at the same time.
	 */
	private Object lockUpdateOrderListenerUI = new Object();
	/**
	 * Guards mapOpenFPL and the three client-total maps: recalculation and resets take the write
	 * lock, the public getters take the read lock.
	 */
	private ReentrantReadWriteLock m_mapFPLLock=new ReentrantReadWriteLock();
	private ReentrantReadWriteLock.ReadLock m_mapFPLReadLock = m_mapFPLLock.readLock();
	private ReentrantReadWriteLock.WriteLock m_mapFPLWriteLock = m_mapFPLLock.writeLock();
	/**
	 * Guards only bRefreshing and is held just long enough to test or flip the flag, never during
	 * the calculation itself.
	 */
	private ReentrantReadWriteLock m_refreshingLock=new ReentrantReadWriteLock();
	private ReentrantReadWriteLock.ReadLock m_refreshingReadLock = m_refreshingLock.readLock();
	private ReentrantReadWriteLock.WriteLock m_refreshingWriteLock = m_refreshingLock.writeLock();
	
	/**
	 * Seeds a zero total in every map for each client the control manager knows, and only then
	 * registers for quotes, so any quote callback after registration finds initialised maps.
	 */
	public IFXOrderPLManager(FEControlManager FEControlMgr)
	{
		this.FEControlMgr = FEControlMgr;
		mapOpenFPL = new HashMap<Long, OrderFloatingPLDetail>();
		mapClientTotalFPL = new HashMap<String, BigDecimal>();
		resetClientTotalFloatingPLMap(null);
		FEControlMgr.getQSManager().addListener(this); // for order P/L calculation
	}
	
	/**
	 * newQuoteList is ignored; only fullQuoteMap and updatedQuoteList are passed on, and nothing
	 * runs while the control manager has P/L refresh switched off.
	 */
	@Override
	public void onQuoteChange(Map fullQuoteMap, ArrayList updatedQuoteList, ArrayList newQuoteList)
	{
		if (FEControlMgr.isRefreshPLCalc())
			recalculateOrderPL(fullQuoteMap, updatedQuoteList);
	}
	
	/**
	 * After a reconnect, passes two nulls, which recalculateOrderPL treats as a full refresh of
	 * every client against every streaming product.
	 */
	@Override
	public void onQuoteServerResumed()
	{
		if (FEControlMgr.isRefreshPLCalc())
			recalculateOrderPL(null, null);
	}
	
	/**
	 * Losing the quote server leaves the last calculated values in place; nothing is cleared.
	 */
	@Override
	public void onQuoteServerLost() {}
	
	/**
	 * Reprices an open order only when its stored market price (the bid) or a supplied exchange
	 * rate differs from the inputs; a null rate never forces a recalculation. Returns true when
	 * the detail was recomputed and stored under the order ID. Example: a stored bid of 1.1050, an
	 * incoming bid of 1.1050 and unchanged rates return false and keep the cached P/L.
	 */
	private boolean calculateOrderPL(FXOrderOpen order, OrderFloatingPLDetail orderFPL, BigDecimal numBid, BigDecimal numAsk, BigDecimal numExchangeRate1, BigDecimal numExchangeRate2) throws Exception
	{
		boolean bUpdated = false;
		if (orderFPL.getMarketPrice()==null || orderFPL.getMarketPrice().compareTo(numBid)!=0 || (numExchangeRate1!=null && orderFPL.getExchangeRate1().compareTo(numExchangeRate1)!=0) || (numExchangeRate2!=null && (orderFPL.getExchangeRate2()==null || orderFPL.getExchangeRate2().compareTo(numExchangeRate2)!=0)))
		{
			BigDecimal numFPL = getFloatingPL(order.getMarketCode(), order.getOutstandingLot(), order.getSide(), order.getOpenPrice(), numBid, numAsk, FEControlMgr.getProductParam(order.getClientCode(), order.getMarketCode()), FEControlMgr.getBranchSetting(), FEControlMgr.getBranchCurrency(), FEControlMgr.getQSManager().getStreamProductTradingList(), FEControlMgr.getBranchCurrency().getCalcDecimal(), numExchangeRate1, numExchangeRate2);
			orderFPL.setFloatingPL(numFPL);
			orderFPL.setMarketPrice(numBid);
			orderFPL.setExchangeRate1(numExchangeRate1);
			orderFPL.setExchangeRate2(numExchangeRate2);
			mapOpenFPL.put(order.getID(), orderFPL);
			bUpdated = true;
		}
		return bUpdated;
	}
	
	/**
	 * Same change test and update as the open-order version, for consolidated orders; it also
	 * passes the order's unit contract size, so the 14-argument getFloatingPL can use it in place
	 * of the product's contract size. It runs under the map write lock taken in
	 * recalculateOrderPL.
	 */
	private boolean calculateOrderPL(FXOrderConsolidate order, OrderFloatingPLDetail orderFPL, BigDecimal numBid, BigDecimal numAsk, BigDecimal numExchangeRate1, BigDecimal numExchangeRate2)
	{
		boolean bUpdated = false;
		if (orderFPL.getMarketPrice()==null || orderFPL.getMarketPrice()!=numBid || (numExchangeRate1!=null && orderFPL.getExchangeRate1()!=numExchangeRate1) || (numExchangeRate2!=null && orderFPL.getExchangeRate2()!=numExchangeRate2))
		{
			BigDecimal numFPL = getFloatingPL(order.getnMarketCode(), order.getnOutstandingSize(), order.getnSide(), order.getOpenPrice(), numBid, numAsk, FEControlMgr.getProductParam(order.getsClientCode(), order.getnMarketCode()), FEControlMgr.getBranchSetting(), FEControlMgr.getBranchCurrency(), FEControlMgr.getQSManager().getStreamProductTradingList(), FEControlMgr.getBranchCurrency().getCalcDecimal(), numExchangeRate1, numExchangeRate2, order.getnUnitContractSize());
			orderFPL.setFloatingPL(numFPL);
			orderFPL.setMarketPrice(numBid);
			orderFPL.setExchangeRate1(numExchangeRate1);
			orderFPL.setExchangeRate2(numExchangeRate2);
			mapOpenFPL.put(order.getnID(), orderFPL);
			bUpdated = true;
		}
		return bUpdated;
	}
	
	/**
	 * Recalculate outstanding Order Floating P/L
	 * @param fullQuoteMap full quote map, or null to use the quote manager's map
	 * @param updatedQuoteList updated quotes, or null to recalculate with all streaming products
	 */
	public void recalculateOrderPL(Map fullQuoteMap, ArrayList updatedQuoteList)
	{
			// Check-and-set of bRefreshing under the write lock: a call that arrives while another
			// run is active returns at once, so that tick is skipped, not queued. The finally
			// block at the end clears the flag, including after the early return further down.
			m_refreshingWriteLock.lock();
			if(bRefreshing)
			{
				m_refreshingWriteLock.unlock();
				return;
			}
			bRefreshing = true;
			m_refreshingWriteLock.unlock();
			try{
				
				// Three snapshots are taken: all outstanding orders for rebuilding totals, FX
				// orders to reprice from quotes, and option orders whose P/L is copied from the
				// order itself.
				List<FXOrderConsolidate> allOutstandingOrder = FEControlMgr.getOpenOrderConsolidateList();
				List<FXOrderConsolidate> fxOrder = FEControlMgr.getOpenOrderFXList();
				List<FXOrderConsolidate> optionOrder = FEControlMgr.getOpenOrderGenOptionList(-1);
				
				// Client codes whose totals must be rebuilt; a code may be added several times,
				// which is harmless because the list is only used for contains checks and zero
				// resets.
				FastArrayList listUpdatedClient = new FastArrayList();
				boolean bNeedUpdatePL = false;
				// Both arguments null means a full refresh: every client is marked and totals are
				// rebuilt even if no single order changes.
				if (fullQuoteMap==null && updatedQuoteList==null)	// full quotes
				{
					bNeedUpdatePL = true;
					for (int i=0;i<FEControlMgr.getClientList().size();i++)
						listUpdatedClient.add(FEControlMgr.getClientList().get(i).getClientCode());
				}
				// Without an update list, every streaming product counts as updated; a
				// fullQuoteMap passed by the caller is kept, and only the list is replaced.
				if (updatedQuoteList==null) // full quotes
				{
					if (fullQuoteMap==null)
						fullQuoteMap = FEControlMgr.getQSManager().getFullQuotePriceUpdateMap();
					updatedQuoteList = new ArrayList(FEControlMgr.getQSManager().getStreamProductTradingList());
					if (updatedQuoteList==null)
						return;
				}
					
				// First write-locked phase: reprice FX orders from the quotes and refresh option
				// P/L in mapOpenFPL.
				m_mapFPLWriteLock.lock();
				try{
					// Entries may be QuotePriceUpdate (from quote callbacks) or
					// StreamProductTrading (from the streaming product list); any other object, or
					// a product with no current price, is skipped.
					for (Object obj : updatedQuoteList)
					{
						QuotePriceUpdate update = null;
						if (obj instanceof QuotePriceUpdate)
							update = (QuotePriceUpdate)obj;
						else if (obj instanceof StreamProductTrading)
							update = ((StreamProductTrading)obj).getCurrPrice();
						if (update==null)
							continue;
						// Only outstanding or SL/TP orders on the quoted market code are repriced,
						// so one tick touches only the orders of that product.
						for (FXOrderConsolidate order : fxOrder)
						{
							if (!(order.isOutstandingOrder() || order.isSLTPOrder()) || order.getnMarketCode()!=update.getMarketCode())
							{
								continue;
							}
							// A detail is created the first time an order is seen;
							// calculateOrderPL then stores it, because its null market price
							// always counts as a change.
							OrderFloatingPLDetail orderFPL = null;
							if (mapOpenFPL.containsKey(order.getnID()))
								orderFPL = mapOpenFPL.get(order.getnID());
							if (orderFPL==null)
								orderFPL = initOrderFloatingPLDetail(order);
							BigDecimal numLatestExchangeRate1 = null;
							BigDecimal numLatestExchangeRate2 = null;
							// -1 marks an unused rate slot; with both slots at -1 the rates stay
							// null, and getFloatingPL falls back to its own rate lookup.
							if (orderFPL.getExchangeRateProduct1()!=-1 || orderFPL.getExchangeRateProduct2()!=-1)
							{
								if (orderFPL.getExchangeRateProduct1()!=-1)
								{
									int nMarketCode1 = orderFPL.getExchangeRateProduct1();
									if (nMarketCode1==0)	// 0=current product exchange rate
										nMarketCode1 = order.getnMarketCode();
									// On an indicative quote ("I") a configured closing rate for
									// the slot's market code takes precedence; otherwise, or when
									// there is none, the bid of that currency pair is read from
									// fullQuoteMap by its quote-server description. Errors raised
									// while resolving rates here are not caught per order and end
									// the whole run through the outer catch.
									if (update.getIndicator().equals("I"))
									{	// Reminder: only indicative can change close ex rate
										CloseExRate closeExRate = FEControlMgr.getCloseExRate(nMarketCode1);
										if (closeExRate!=null)
											numLatestExchangeRate1 = closeExRate.getExchangeRate();
									}
									if (numLatestExchangeRate1==null)
									{
										QuotePriceUpdate quoteExRate1 = (QuotePriceUpdate)fullQuoteMap.get(FEControlMgr.getFXCurrencyPair(nMarketCode1).getQSDescription());
										if (quoteExRate1 != null)
											numLatestExchangeRate1 = new BigDecimal(quoteExRate1.getBid());
									}
								}
								// Slot 2 is resolved the same way as slot 1, independently of it.
								if (orderFPL.getExchangeRateProduct2()!=-1)
								{
									int nMarketCode2 = orderFPL.getExchangeRateProduct2();
									if (nMarketCode2==0)	// 0=current product exchange rate
										nMarketCode2 = order.getnMarketCode();
									if (update.getIndicator().equals("I"))
									{	// Reminder: only indicative can change close ex rate
										CloseExRate closeExRate = FEControlMgr.getCloseExRate(nMarketCode2);
										if (closeExRate!=null)
											numLatestExchangeRate2 = closeExRate.getExchangeRate();
									}
									if (numLatestExchangeRate2==null)
									{
										QuotePriceUpdate quoteExRate2 = (QuotePriceUpdate)fullQuoteMap.get(FEControlMgr.getFXCurrencyPair(nMarketCode2).getQSDescription());
										if (quoteExRate2 != null)
											numLatestExchangeRate2 = new BigDecimal(quoteExRate2.getBid());
									}
								}
							}
							// A failure while pricing one order does not stop the loop; it forces
							// totals to be rebuilt and listeners notified, and any earlier detail
							// for that order stays as it was.
							try{
								boolean updated = calculateOrderPL(order, orderFPL, new BigDecimal(update.getBid()), new BigDecimal(update.getAsk()), numLatestExchangeRate1, numLatestExchangeRate2);
								if (updated)
									listUpdatedClient.add(order.getsClientCode());
								// bNeedUpdatePL becomes true at the first changed order and then
								// stays true for the rest of the run.
								if (!bNeedUpdatePL)
									bNeedUpdatePL = updated;
							}catch (Exception e) {
								bNeedUpdatePL = true;
							}
						}
					}
					// Option orders are not priced from quotes: each run copies the order's own
					// P/L (zero when null), and this step alone does not mark the client as
					// changed.
					for (FXOrderConsolidate order : optionOrder)	// option P/L is taken from the order itself
					{
						OrderFloatingPLDetail orderFPL = null;
						if (mapOpenFPL.containsKey(order.getnID()))
							orderFPL = mapOpenFPL.get(order.getnID());
						if (orderFPL==null)
							orderFPL = initOrderFloatingPLDetail(order);
						orderFPL.setFloatingPL(order.getFloatingPL()==null?new BigDecimal("0"):order.getFloatingPL());
						mapOpenFPL.put(order.getnID(), orderFPL);
					}
				}finally{
					m_mapFPLWriteLock.unlock();
				}
				// Second write-locked phase: zero the marked clients' totals, then sum them again
				// from scratch; unmarked clients keep their previous totals. The nested lock
				// inside resetClientTotalFloatingPLMap is allowed because the write lock is
				// reentrant.
				if (bNeedUpdatePL)
				{
					m_mapFPLWriteLock.lock();
					try{
						resetClientTotalFloatingPLMap(listUpdatedClient);
						for (FXOrderConsolidate order : allOutstandingOrder)
						{
							// Example: a marked client with two outstanding orders cached at +120
							// and -50 ends with a total of 70; an order with no entry in
							// mapOpenFPL adds nothing to that total.
							if (listUpdatedClient.contains(order.getsClientCode()) && (order.isOutstandingOrder() || order.isSLTPOrder()))
							{
								OrderFloatingPLDetail orderFPL = mapOpenFPL.get(order.getnID());
								if (orderFPL!=null)
								{
									BigDecimal numTempClientTotalPL = new BigDecimal("0");
									// After the reset every marked client has a zero entry, so the
									// sum starts from zero; a client with no entry would be stored
									// as zero without this order's P/L.
									if (mapClientTotalFPL.containsKey(order.getsClientCode()))
									{
										BigDecimal numTempClientTotalPL1 = mapClientTotalFPL.get(order.getsClientCode());
										if (numTempClientTotalPL1 == null)
											numTempClientTotalPL1 = new BigDecimal("0");
										numTempClientTotalPL = numTempClientTotalPL1.add(orderFPL.getFloatingPL());
									}
									mapClientTotalFPL.put(order.getsClientCode(), numTempClientTotalPL);
								}else if (order.isOption() && order.getnOptionType()!=12 && order.getnOptionType()!=FXGenOptionPlan.N_PRI)
								{}
								// Long options (side 0) add the order's own floating P/L to a
								// separate total, whether or not the order has an entry in
								// mapOpenFPL.
								if (order.isOption() && order.getnSide().equals(new Integer(0))) { //long option
									BigDecimal numTempClientTotalLongOptionFPL = new BigDecimal("0");
									if (mapClientTotalLongOptionFPL.containsKey(order.getsClientCode())){
										numTempClientTotalLongOptionFPL = mapClientTotalLongOptionFPL.get(order.getsClientCode());
										numTempClientTotalLongOptionFPL = numTempClientTotalLongOptionFPL.add(order.getFloatingPL() == null ? new BigDecimal("0") : order.getFloatingPL());
									}
									mapClientTotalLongOptionFPL.put(order.getsClientCode(), numTempClientTotalLongOptionFPL);
								}
								// Short binaries are summed the same way into their own map, using
								// the order's P/L or zero when it is null.
								if (order.isOption() && order.getnOptionType()==FXGenOptionPlan.N_BINARY && order.getnSide().equals(new Integer(1))) { // short binary
									BigDecimal numTempClientTotalShortBinaryFPL = new BigDecimal("0");
									if(mapClientTotalShortBinaryFPL.containsKey(order.getsClientCode())){
										numTempClientTotalShortBinaryFPL = mapClientTotalShortBinaryFPL.get(order.getsClientCode());
										numTempClientTotalShortBinaryFPL = numTempClientTotalShortBinaryFPL.add(order.getFloatingPL() == null ? new BigDecimal("0") : order.getFloatingPL());
									}
									mapClientTotalShortBinaryFPL.put(order.getsClientCode(), numTempClientTotalShortBinaryFPL);
								}
							}
						}
					}finally{
						m_mapFPLWriteLock.unlock();
					}
				}
				// Listeners are called only after the map lock is released, so a listener that
				// reads totals through the getters does not wait on this run.
				if (bNeedUpdatePL)
				{
					updateOrderListenerUI(FEControlMgr.getOrderListListenerList());
				}
			}catch(Exception ex)
			{
				// Any uncaught exception ends the run and is only logged; the inner finally blocks
				// have already released the map lock.
				Log.e(tag, "recalculateOrderPL", ex);
			}finally
			{
				// Runs on every exit path, so the next quote tick can start a new run.
				m_refreshingWriteLock.lock();
				bRefreshing = false;
				m_refreshingWriteLock.unlock();
			}
	}
	
	/**
	 * Walks the listener list from the last entry to the first; an exception from one listener is
	 * logged, and the remaining listeners are still called.
	 */
	private void updateOrderListenerUI(List orderListenerList)
	{
		synchronized(lockUpdateOrderListenerUI)
		{
			int i = orderListenerList.size();
			while(i-- > 0)
			{
				try{
					((OrderListener)orderListenerList.get(i)).onOrderPLChange();
				}catch(Exception ex){
					Log.e(tag, "refresh OrderListener.onOrderPLChange", ex);
				}
			}
		}
	}
	
	/**
	 * Builds an empty detail for an open order and, when realtime exchange rates are on, records
	 * which market codes supply its conversion rates. Array position j goes to slot j+1, so with a
	 * single related code only slot 1 is set and slot 2 is left unset.
	 */
	private OrderFloatingPLDetail initOrderFloatingPLDetail(FXOrderOpen order) throws Exception{
		OrderFloatingPLDetail orderFPL = new OrderFloatingPLDetail();
		orderFPL.setOrderID(order.getID());
		if (FEControlMgr.getBranchSetting().isRealtimeExchangeRate())
		{	// Resolve the market codes of the exchange rates used for conversion
			int[] nExchangeRateMarketCode = getRelatedExchangeRateMarketCode(FEControlMgr.getProductParam(order.getClientCode(), order.getMarketCode()), FEControlMgr.getBranchCurrency(), order.getMarketCode());
			if (nExchangeRateMarketCode!=null)
			{
				for (int j=0;j<nExchangeRateMarketCode.length;j++)
				{
					if (nExchangeRateMarketCode[j]!=-1)
					{
						orderFPL.setExchangeRateProduct(j+1, nExchangeRateMarketCode[j]);
					}
				}
			}
		}
		return orderFPL;
	}
	
	/**
	 * Consolidated-order counterpart with the same slot assignment; recalculateOrderPL reads these
	 * slots back to choose a closing rate or a live bid.
	 */
	private OrderFloatingPLDetail initOrderFloatingPLDetail(FXOrderConsolidate order) throws Exception{
		OrderFloatingPLDetail orderFPL = new OrderFloatingPLDetail();
		orderFPL.setOrderID(order.getID());
		if (FEControlMgr.getBranchSetting().isRealtimeExchangeRate())
		{	// Resolve the market codes of the exchange rates used for conversion
			int[] nExchangeRateMarketCode = getRelatedExchangeRateMarketCode(FEControlMgr.getProductParam(order.getClientCode(), order.getMarketCode()), FEControlMgr.getBranchCurrency(), order.getMarketCode());
			if (nExchangeRateMarketCode!=null)
			{
				for (int j=0;j<nExchangeRateMarketCode.length;j++)
				{
					if (nExchangeRateMarketCode[j]!=-1)
					{
						orderFPL.setExchangeRateProduct(j+1, nExchangeRateMarketCode[j]);
					}
				}
			}
		}
		return orderFPL;
	}
	
	/**
	 * With null, drops every cached order detail and all totals, then seeds zero totals for each
	 * current client; with a list, zeros only those clients' three totals and keeps the cached
	 * order details. Every element of the list must be a String client code, or the cast fails.
	 */
	public void resetClientTotalFloatingPLMap(FastArrayList clientCodeList)
	{
		m_mapFPLWriteLock.lock();
		try{
			if (clientCodeList==null)
			{
				mapOpenFPL.clear();
				mapClientTotalFPL.clear();
				mapClientTotalLongOptionFPL.clear();
				mapClientTotalShortBinaryFPL.clear();
				for (FXClient c : FEControlMgr.getClientList())
				{
					mapClientTotalFPL.put(c.getClientCode(), new BigDecimal("0"));
					mapClientTotalLongOptionFPL.put(c.getClientCode(), new BigDecimal("0"));
					mapClientTotalShortBinaryFPL.put(c.getClientCode(), new BigDecimal("0"));
				}
			}else
			{
				for(Object clientCode : clientCodeList)
				{
					mapClientTotalFPL.put((String) clientCode, new BigDecimal("0"));
					mapClientTotalLongOptionFPL.put((String) clientCode, new BigDecimal("0"));
					mapClientTotalShortBinaryFPL.put((String) clientCode, new BigDecimal("0"));
				}
			}
		}finally{
			m_mapFPLWriteLock.unlock();
		}
	}
	
	/**
	 * Returns null for an order with no cached detail, for example before any quote for its
	 * product has been processed.
	 */
	public BigDecimal getFloatingPL(long nID)
	{
		m_mapFPLReadLock.lock();
		try{
			OrderFloatingPLDetail floatingPLDetail = mapOpenFPL.get(nID);
			if (floatingPLDetail==null)
				return null;
			return floatingPLDetail.getFloatingPL();
		}finally{
			m_mapFPLReadLock.unlock();
		}
	}
	
	/**
	 * Unregisters from the quote manager before clearing, so later quote callbacks do not refill
	 * the maps; afterwards the total getters return null for every client.
	 */
	public void clearAllFloatingPL()
	{
		FEControlMgr.getQSManager().removeListener(this);
		m_mapFPLWriteLock.lock();
		try{
			mapOpenFPL.clear();
			mapClientTotalFPL.clear();
			mapClientTotalLongOptionFPL.clear();
			mapClientTotalShortBinaryFPL.clear();
		}finally{
			m_mapFPLWriteLock.unlock();
		}
	}
	
	/**
	 * Null for a client code with no entry; after a reset each known client reads as zero.
	 */
	public BigDecimal getClientTotalFPL(String sClientCode)
	{
		m_mapFPLReadLock.lock();
		try{
			return mapClientTotalFPL.get(sClientCode);
		}finally{
			m_mapFPLReadLock.unlock();
		}
	}
	
	/**
	 * Get exchange rate of calculation
	 */
	public BigDecimal getExchangeRate(FXBranchSetting setting, FXBranchCurrency baseCurr, List latestQuotes, int nMarketCode)
	{
		return getExchangeRate(setting, baseCurr, latestQuotes, nMarketCode, null);
	}
	/**
	 * Resolution order: a type-2 closing rate for this exact market code wins; next, when realtime
	 * rates are on, the non-empty bid of the streaming product with this market code; otherwise
	 * the rate stored in the branch setting for that pair. An unlisted market code yields null,
	 * and callers that call doubleValue on the result then throw.
	 */
	public BigDecimal getExchangeRate(FXBranchSetting setting, FXBranchCurrency baseCurr, List latestQuotes, int nMarketCode, CloseExRate closeEx)
	{
		BigDecimal exchangeRate = null;
		if (closeEx!=null && closeEx.getType()==2 && closeEx.getMarketCodeExRate()==nMarketCode)
			exchangeRate = closeEx.getExchangeRate();
		else
		{	
			if (setting.isRealtimeExchangeRate())
			{
				QuotePriceUpdate update = null;
				// The search stops at the first product with this market code that has a current
				// price; if that bid is empty, no live rate is used and the stored rates below
				// apply. latestQuotes must hold StreamProductTrading entries, or the cast fails.
				for (int i=0;i<latestQuotes.size() && update==null;i++)
				{
					StreamProductTrading trading = (StreamProductTrading)latestQuotes.get(i);
					if (trading.getMarketCode()==nMarketCode)
						update = trading.getCurrPrice();
					if (update!=null && update.getBid()!=null && update.getBid().length()>0)
						return new BigDecimal(update.getBid());
				}
			}
			// For USDJPY the stored rate depends on the branch currency: a JPY branch uses the USD
			// rate, and any other branch uses the JPY rate.
			if (nMarketCode==ModelConst.CurrencyPair.USDJPY.getMarketCode().intValue())
				exchangeRate = baseCurr.equals(ModelConst.BranchCurrency.JPY) ? setting.getUSDRate() : setting.getJPYRate();
			else if (nMarketCode==ModelConst.CurrencyPair.CHFJPY.getMarketCode().intValue())
				exchangeRate = setting.getCHFJPYRate();
			else if (nMarketCode==ModelConst.CurrencyPair.CADJPY.getMarketCode().intValue())
				exchangeRate = setting.getCADJPYRate();
			else if (nMarketCode==ModelConst.CurrencyPair.EURUSD.getMarketCode().intValue())
				exchangeRate = setting.getEURRate();
			else if (nMarketCode==ModelConst.CurrencyPair.GBPUSD.getMarketCode().intValue())
				exchangeRate = setting.getGBPRate();
			else if (nMarketCode==ModelConst.CurrencyPair.EURJPY.getMarketCode().intValue())
				exchangeRate = setting.getEURJPYRate();
			else if (nMarketCode==ModelConst.CurrencyPair.GBPJPY.getMarketCode().intValue())
				exchangeRate = setting.getGBPJPYRate();
			else if (nMarketCode==ModelConst.CurrencyPair.EURGBP.getMarketCode().intValue())
				exchangeRate = setting.getEURGBPRate();
			else if (nMarketCode==ModelConst.CurrencyPair.USDIDR.getMarketCode().intValue())
				exchangeRate = setting.getUSDIDRRate();
			else if (nMarketCode==ModelConst.CurrencyPair.AUDUSD.getMarketCode().intValue())
				exchangeRate = setting.getAUDUSDRate();
			else if (nMarketCode==ModelConst.CurrencyPair.EURAUD.getMarketCode().intValue())
				exchangeRate = setting.getEURAUDRate();
			else if (nMarketCode==ModelConst.CurrencyPair.AUDJPY.getMarketCode().intValue())
				exchangeRate = setting.getAUDJPYRate();
			else if (nMarketCode==ModelConst.CurrencyPair.USDCNY.getMarketCode().intValue())
			{
				// For this pair and the ones below, an exception from the getter is swallowed and
				// the method falls through to return null.
				if (setting!=null)
					try{ return setting.getUSDCNYRate(); }catch(Throwable ex){}
			}
			else if (nMarketCode==ModelConst.CurrencyPair.USDTWD.getMarketCode().intValue())
			{
				if (setting!=null)
					try{ return setting.getUSDTWDRate(); }catch(Throwable ex){}
			}
			else if (nMarketCode==ModelConst.CurrencyPair.GBPTWD.getMarketCode().intValue())
			{
				if (setting!=null)
					try{ return setting.getGBPTWDRate(); }catch(Throwable ex){}
			}
			else if (nMarketCode==ModelConst.CurrencyPair.EURTWD.getMarketCode().intValue())
			{
				if (setting!=null)
					try{ return setting.getEURTWDRate(); }catch(Throwable ex){}
			}
			else if (nMarketCode==ModelConst.CurrencyPair.TWDJPY.getMarketCode().intValue())
			{
				if (setting!=null)
					try{ return setting.getTWDJPYRate(); }catch(Throwable ex){}
			}
			else if (nMarketCode==ModelConst.CurrencyPair.USDHKD.getMarketCode().intValue())
			{
				if (setting!=null)
					try{ return setting.getUSDHKDRate(); }catch(Throwable ex){}
			}
			else if (nMarketCode==ModelConst.CurrencyPair.GBPHKD.getMarketCode().intValue())
			{
				if (setting!=null)
					try{ return setting.getGBPHKDRate(); }catch(Throwable ex){}
			}
			else if (nMarketCode==ModelConst.CurrencyPair.EURHKD.getMarketCode().intValue())
			{
				if (setting!=null)
					try{ return setting.getEURHKDRate(); }catch(Throwable ex){}
			}
			else if (nMarketCode==ModelConst.CurrencyPair.HKDJPY.getMarketCode().intValue())
			{
				if (setting!=null)
					try{ return setting.getHKDJPYRate(); }catch(Throwable ex){}
			}
		}
		return exchangeRate;
	}
	
	/**
	 * Works out which market codes supply the conversion rates for a product, using the same
	 * matrix lookup as getFloatingPL. Missing product parameters default to conversion type 0,
	 * currency type 3 and master type 1. Returns null when master type is 3 or no rule matches;
	 * otherwise one or two codes. Example: a matrix entry with currency1 5 and currency2 0 yields
	 * {5}, and with both positive it yields {currency1, currency2}.
	 */
	public int[] getRelatedExchangeRateMarketCode(FXClientProductParam param, FXBranchCurrency branchCurrency, int nMarketCode)
	{
		int[] nExchgRateMarketCode = null;
		int nConversionType = 0;
		int nCurrencyType = 3;
		int nMasterType = 1;
		if (param!=null)
		{
			if (param.getConversionType()!=null)
				nConversionType = param.getConversionType();
			if (param.getCurrencyType()!=null)
				nCurrencyType = param.getCurrencyType();
			if (param.getMasterType()!=null)
				nMasterType = param.getMasterType();
		}
		if (nMasterType==3)	// master type 3 needs no exchange rate
			nExchgRateMarketCode = null;
		else
		{
			if (branchCurrency.equals(ModelConst.BranchCurrency.IDR) && nMasterType == 0)
				nExchgRateMarketCode = new int[]{ModelConst.CurrencyPair.USDIDR.getMarketCode()};
			else
			{
				// Conversion type 1 looks up the matrix by currency type with market code 0; any
				// other conversion type looks it up by the product's market code with currency
				// type 0.
				MatrixPL matrixPL = FEControlMgr.getMatrixPL(branchCurrency.getBranchCurrencyType(), nConversionType==1 ? nCurrencyType : 0, nConversionType==1 ? 0 : nMarketCode);
				if (matrixPL!=null)
				{
					// Values of 0 or less are not taken as rate products; an entry whose only
					// positive value is currency2 yields a one-element array holding currency2,
					// which then goes into slot 1.
					if (matrixPL.getCurrency1().intValue()>0)
						nExchgRateMarketCode = new int[]{matrixPL.getCurrency1()};
					if (matrixPL.getCurrency2().intValue()>0)
					{
						if (nExchgRateMarketCode!=null)
						{
							int[] temp = new int[nExchgRateMarketCode.length+1];
							System.arraycopy(nExchgRateMarketCode, 0, temp, 0, nExchgRateMarketCode.length);
							temp[nExchgRateMarketCode.length] = matrixPL.getCurrency2();
							nExchgRateMarketCode = temp;
						}else
							nExchgRateMarketCode = new int[]{matrixPL.getCurrency2()};
					}
				}
				else if (branchCurrency.equals(ModelConst.BranchCurrency.JPY))
					nExchgRateMarketCode = new int[]{ModelConst.CurrencyPair.USDJPY.getMarketCode()};
				else if (branchCurrency.equals(ModelConst.BranchCurrency.EUR))
					nExchgRateMarketCode = new int[]{ModelConst.CurrencyPair.EURUSD.getMarketCode()};
				else if (branchCurrency.equals(ModelConst.BranchCurrency.GBP))
					nExchgRateMarketCode = new int[]{ModelConst.CurrencyPair.GBPUSD.getMarketCode()};
			}
		}
		return nExchgRateMarketCode;
	}
	
	/**
	 * Floating P/L of an open order, or null if any input is missing
	 */
	public BigDecimal getFloatingPL(FXOrderOpen order, BigDecimal numBid, BigDecimal numAsk, FXClientProductParam param, FXBranchSetting setting, FXBranchCurrency baseCurr, List latestQuotes) throws Exception
	{
		// Besides the null checks, it rounds to the branch currency's calculation decimals and
		// passes no preset exchange rates.
		if (order==null || numBid==null || numAsk==null || param==null || setting==null || baseCurr==null)
			return null;
		return getFloatingPL(order.getMarketCode(), order.getOutstandingLot(), order.getSide(), order.getOpenPrice(), numBid, numAsk, param, setting, baseCurr, latestQuotes, baseCurr.getCalcDecimal());
	}
	/**
	 * Same calculation with no preset rates, so every rate is looked up through getExchangeRate.
	 */
	public BigDecimal getFloatingPL(int nMarketCode, BigDecimal nSize, int nSide, BigDecimal numPrice, BigDecimal numBid, BigDecimal numAsk, FXClientProductParam param, FXBranchSetting setting, FXBranchCurrency baseCurr, List latestQuotes, int nPLScale) throws Exception
	{
		return getFloatingPL(nMarketCode, nSize, nSide, numPrice, numBid, numAsk, param, setting, baseCurr, latestQuotes, nPLScale, null, null);
	}
	/**
	 * Computes size × contract size × price move, then converts the result to the branch currency.
	 * Side 0 closes at the bid, giving bid − open; any other side closes at the ask, giving open −
	 * ask. Example: 2 lots × 100000 × (1.1050 − 1.1000) = 1000; a JPY branch with no matrix entry
	 * and a rate of 150 gives 150000, and an EUR branch with a rate of 1.25 gives 800.
	 */
	public BigDecimal getFloatingPL(int nMarketCode, BigDecimal nSize, int nSide, BigDecimal numPrice, BigDecimal numBid, BigDecimal numAsk, FXClientProductParam param, FXBranchSetting setting, FXBranchCurrency baseCurr, List latestQuotes, int nPLScale, BigDecimal numExchangeRate1, BigDecimal numExchangeRate2) throws Exception
	{
		if (numPrice==null || numBid==null || numAsk==null || param==null || setting==null || baseCurr==null)
			return null;// without price quote, FPL cannot be calculated
		double numPL = nSize.multiply(new BigDecimal(param.getContractSize())).doubleValue();
		double numSettlePrice = 0.0d;	// Settle price is price to bid/sell in order to close the order
		if (nSide==0)
		{
			numPL *= numBid.subtract(numPrice).doubleValue();
			numSettlePrice = numBid.doubleValue();
		}else
		{
			numPL *= numPrice.subtract(numAsk).doubleValue();
			numSettlePrice = numAsk.doubleValue();
		}
		int nConversionType = 0;
		int nCurrencyType = 3;
		int nMasterType = 1;
		if (param!=null)
		{
			if (param.getConversionType()!=null)
				nConversionType = param.getConversionType();
			if (param.getCurrencyType()!=null)
				nCurrencyType = param.getCurrencyType();
			if (param.getMasterType()!=null)
				nMasterType = param.getMasterType();
		}
		// Master type 3 returns zero before any conversion or matrix lookup.
		if (nMasterType==3)	// master type 3 gives zero FPL
			return BigDecimal.ZERO;
		// In an IDR branch a non-CFD product (master type other than 1 or 2) is first multiplied
		// by the USDIDR rate, using rate 1 when it is passed; the matrix or currency steps below
		// still apply afterwards.
		if (baseCurr.equals(ModelConst.BranchCurrency.IDR) && !isCFD(nMasterType))
			numPL *= numExchangeRate1!=null ? numExchangeRate1.doubleValue() : getExchangeRate(setting, baseCurr, latestQuotes, ModelConst.CurrencyPair.USDIDR.getMarketCode()).doubleValue();
		// A matrix entry, when found, replaces the fixed per-currency rules, and on that path
		// rates come from getExchangeRate. Operator 2 runs only when operator 1 is positive.
		// Example: operator1 2 with currency1 0 divides by the settle price, which is the bid for
		// a long order. A branch currency that has no matrix entry and is not listed below is left
		// unconverted.
		MatrixPL matrixPL = FEControlMgr.getMatrixPL(baseCurr.getBranchCurrencyType(), nConversionType==1 ? nCurrencyType : 0, nConversionType==1 ? 0 : nMarketCode);
		if (matrixPL!=null)
		{
			if (matrixPL.getOperator1().intValue()>0)
			{
				numPL = doMatrixCalculation(numPL, numSettlePrice, matrixPL.getOperator1(), matrixPL.getCurrency1(), setting, baseCurr, latestQuotes);
				if (matrixPL.getOperator2().intValue()>0)
					numPL = doMatrixCalculation(numPL, numSettlePrice, matrixPL.getOperator2(), matrixPL.getCurrency2(), setting, baseCurr, latestQuotes);
			}
		}
		else if (baseCurr.equals(ModelConst.BranchCurrency.JPY))
			numPL *= numExchangeRate1!=null ? numExchangeRate1.doubleValue() : getExchangeRate(setting, baseCurr, latestQuotes, ModelConst.CurrencyPair.USDJPY.getMarketCode()).doubleValue();
		else if (baseCurr.equals(ModelConst.BranchCurrency.EUR))
			numPL /= numExchangeRate1!=null ? numExchangeRate1.doubleValue() : getExchangeRate(setting, baseCurr, latestQuotes, ModelConst.CurrencyPair.EURUSD.getMarketCode()).doubleValue();
		else if (baseCurr.equals(ModelConst.BranchCurrency.GBP))
			numPL /= numExchangeRate1!=null ? numExchangeRate1.doubleValue() : getExchangeRate(setting, baseCurr, latestQuotes, ModelConst.CurrencyPair.GBPUSD.getMarketCode()).doubleValue();
		else if (baseCurr.equals(ModelConst.BranchCurrency.CNY))
			numPL *= numExchangeRate1!=null ? numExchangeRate1.doubleValue() : getExchangeRate(setting, baseCurr, latestQuotes, ModelConst.CurrencyPair.USDCNY.getMarketCode()).doubleValue();
		else if (baseCurr.equals(ModelConst.BranchCurrency.TWD))
			numPL *= numExchangeRate1!=null ? numExchangeRate1.doubleValue() : getExchangeRate(setting, baseCurr, latestQuotes, ModelConst.CurrencyPair.USDTWD.getMarketCode()).doubleValue();
		else if (baseCurr.equals(ModelConst.BranchCurrency.HKD))
			numPL *= numExchangeRate1!=null ? numExchangeRate1.doubleValue() : getExchangeRate(setting, baseCurr, latestQuotes, ModelConst.CurrencyPair.USDHKD.getMarketCode()).doubleValue();
		// The arithmetic above is done in double, and this half-up rounding to nPLScale is the
		// only rounding step.
		return new BigDecimal(numPL).setScale(nPLScale, BigDecimal.ROUND_HALF_UP);
	}

	/**
	 * Consolidated-order version of the same formula: nUnitContractSize, when given, replaces the
	 * product's contract size, and the price difference is taken in double. The branch and matrix
	 * steps match the 13-argument version, with the CFD test taken from FXCalcWorker. Example: a
	 * short of 3 units × 1000 × (1.2000 − 1.1950) gives 15 before conversion.
	 */
	public BigDecimal getFloatingPL(int nMarketCode, BigDecimal nSize, int nSide, BigDecimal numPrice, BigDecimal numBid, BigDecimal numAsk, FXClientProductParam param, FXBranchSetting setting, FXBranchCurrency baseCurr, List<StreamProductTrading> latestQuotes, int nPLScale, BigDecimal numExchangeRate1, BigDecimal numExchangeRate2, Integer nUnitContractSize)
	{
		if (numPrice==null || numBid==null || numAsk==null || param==null || setting==null || baseCurr==null)
			return null;// without price quote, FPL cannot be calculated
		double numPL = nSize.doubleValue() * (nUnitContractSize!=null ? nUnitContractSize : param.getContractSize().intValue());
		double numSettlePrice = 0.0d;	// Settle price is price to bid/sell in order to close the order
		if (nSide==0)
		{
			numPL *= numBid.doubleValue()-numPrice.doubleValue();
			numSettlePrice = numBid.doubleValue();
		}else
		{
			numPL *= numPrice.doubleValue()-numAsk.doubleValue();
			numSettlePrice = numAsk.doubleValue();
			}
		int nConversionType = 0;
		int nCurrencyType = 3;
		int nMasterType = 1;
		if (param!=null)
		{
			if (param.getConversionType()!=null)
				nConversionType = param.getConversionType();
			if (param.getCurrencyType()!=null)
				nCurrencyType = param.getCurrencyType();
			if (param.getMasterType()!=null)
				nMasterType = param.getMasterType();
			}
		if (nMasterType == 3)	// master type 3 gives zero FPL
			return new BigDecimal("0");
		if (baseCurr.equals(ModelConst.BranchCurrency.IDR) && !FXCalcWorker.isCFD(nMasterType))
			numPL *= numExchangeRate1!=null ? numExchangeRate1.doubleValue() : getExchangeRate(setting, baseCurr, latestQuotes, ModelConst.CurrencyPair.USDIDR.getMarketCode()).doubleValue();
		MatrixPL matrixPL = FEControlMgr.getMatrixPL(baseCurr.getBranchCurrencyType(), nConversionType==1 ? nCurrencyType : 0, nConversionType==1 ? 0 : nMarketCode);
		if (matrixPL!=null)
		{
			if (matrixPL.getOperator1().intValue()>0)
			{
				numPL = doMatrixCalculation(numPL, numSettlePrice, matrixPL.getOperator1(), matrixPL.getCurrency1(), setting, baseCurr, latestQuotes);
				if (matrixPL.getOperator2().intValue()>0)
					numPL = doMatrixCalculation(numPL, numSettlePrice, matrixPL.getOperator2(), matrixPL.getCurrency2(), setting, baseCurr, latestQuotes);
			}
		}
		else if (baseCurr.equals(ModelConst.BranchCurrency.JPY))
			numPL *= numExchangeRate1!=null ? numExchangeRate1.doubleValue() : getExchangeRate(setting, baseCurr, latestQuotes, ModelConst.CurrencyPair.USDJPY.getMarketCode()).doubleValue();
		else if (baseCurr.equals(ModelConst.BranchCurrency.EUR))
			numPL /= numExchangeRate1!=null ? numExchangeRate1.doubleValue() : getExchangeRate(setting, baseCurr, latestQuotes, ModelConst.CurrencyPair.EURUSD.getMarketCode()).doubleValue();
		else if (baseCurr.equals(ModelConst.BranchCurrency.GBP))
			numPL /= numExchangeRate1!=null ? numExchangeRate1.doubleValue() : getExchangeRate(setting, baseCurr, latestQuotes, ModelConst.CurrencyPair.GBPUSD.getMarketCode()).doubleValue();
		else if (baseCurr.equals(ModelConst.BranchCurrency.CNY))
			numPL *= numExchangeRate1!=null ? numExchangeRate1.doubleValue() : getExchangeRate(setting, baseCurr, latestQuotes, ModelConst.CurrencyPair.USDCNY.getMarketCode()).doubleValue();
		else if (baseCurr.equals(ModelConst.BranchCurrency.TWD))
			numPL *= numExchangeRate1!=null ? numExchangeRate1.doubleValue() : getExchangeRate(setting, baseCurr, latestQuotes, ModelConst.CurrencyPair.USDTWD.getMarketCode()).doubleValue();
		else if (baseCurr.equals(ModelConst.BranchCurrency.HKD))
			numPL *= numExchangeRate1!=null ? numExchangeRate1.doubleValue() : getExchangeRate(setting, baseCurr, latestQuotes, ModelConst.CurrencyPair.USDHKD.getMarketCode()).doubleValue();
		return new BigDecimal(numPL).setScale(nPLScale, BigDecimal.ROUND_HALF_UP);
	}
	
	/**
	 * Operator 1 multiplies by the rate, operator 2 divides, and any other value leaves the P/L
	 * unchanged; currency 0 uses the settle price instead of a looked-up rate. A null from
	 * getExchangeRate makes doubleValue throw, and the exception reaches the caller.
	 */
	private Double doMatrixCalculation(Double numPL, Double numSettlePrice, int nOperator, int nCurrency, FXBranchSetting setting, FXBranchCurrency baseCurr, List latestQuotes, CloseExRate closeEx)
	{
		Double numExchangeRate = nCurrency==0 ? numSettlePrice : getExchangeRate(setting, baseCurr, latestQuotes, nCurrency, closeEx).doubleValue();	// matrix currency 0 uses the settle price
		if (nOperator==1)
			numPL *= numExchangeRate;
		else if (nOperator==2)
			numPL /= numExchangeRate;
		return numPL;
	}
	
	/**
	 * Overload without a closing rate, so getExchangeRate skips the type-2 closing-rate check.
	 */
	private Double doMatrixCalculation(Double numPL, Double numSettlePrice, int nOperator, int nCurrency, FXBranchSetting setting, FXBranchCurrency baseCurr, List latestQuotes)
	{
		return doMatrixCalculation(numPL, numSettlePrice, nOperator, nCurrency, setting, baseCurr, latestQuotes, null);
	}

	/**
	 * Master types 1 and 2 count as CFD; in IDR branches getFloatingPL skips the USDIDR
	 * multiplication for them.
	 */
	public static boolean isCFD(int nMasterType) {
		return nMasterType == 1 || nMasterType == 2;
	}

	/**
	 * Null for a client with no entry; after a reset each known client reads as zero until long
	 * options are summed again.
	 */
	public BigDecimal getClientTotalLongOptionFPL(String sClientCode){
		m_mapFPLReadLock.lock();
		try {
			return mapClientTotalLongOptionFPL.containsKey(sClientCode) ? mapClientTotalLongOptionFPL.get(sClientCode) : null;
		} finally {
			m_mapFPLReadLock.unlock();
		}
	}

	/**
	 * Null for a client with no entry; totals are rebuilt only for the clients marked in a
	 * recalculation run.
	 */
	public BigDecimal getClientTotalShortBinaryFPL(String sClientCode){
		m_mapFPLReadLock.lock();
		try {
			return mapClientTotalShortBinaryFPL.containsKey(sClientCode) ? mapClientTotalShortBinaryFPL.get(sClientCode) : null;
		} finally {
			m_mapFPLReadLock.unlock();
		}
	}

}
