/*
 * Holds one limit or stop settle order, filled either from an FXResultSet row or from an NRecord
 * message. Both constructors read the same names into the same inherited fields and stamp the same
 * object name and type, so the two sources give interchangeable objects. The getters mostly hand
 * back fields unchanged, often under different names. The two status getters instead turn stored
 * integer codes into type objects through the lookups of FXLimitOrderSettleStatusType and
 * FXOrderType.
 */
package com.zalrilio.model;

import com.zalrilio.model.abstractmodel.FXLimitOrderModel;
import com.zalrilio.msg.MessageException;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;

public class FXLimitOrderSettle extends FXLimitOrderModel
{
    /**
     * Written into sObjName by both constructors, so each instance carries this name whichever
     * source built it.
     */
    public static final String OBJECT_NAME = "FXLimitSettle";
    
    /**
     * Reads each field by name from the result set. A failed lookup surfaces as
     * FieldNotFoundException, so no half-built object is returned. The name list mirrors the
     * NRecord constructor below, so a field added here must be added there too.
     */
    public FXLimitOrderSettle(FXResultSet rst) throws FieldNotFoundException
    {
        sObjName = OBJECT_NAME;
        // Both constructors set nType to 1; the value does not come from the input.
        nType = 1;
        
        nID = rst.getLong("nID");
        nLimitStopID = rst.getInteger("nLimitStopID");
        nOrder = rst.getInteger("nOrder");
        nTicket = rst.getInteger("nTicket");
        dtCreate = rst.getTimestamp("dtCreate");
        dtCreateTrade = rst.getDate("dtCreateTrade");
        dtExecute = rst.getTimestamp("dtExecute");
        dtExecuteTrade = rst.getDate("dtExecuteTrade");
        sClientCode = rst.getString("sClientCode");
        nMarketCode = rst.getInteger("nMarketCode");
        nSide = rst.getInteger("nSide");
        nOpenSide = rst.getInteger("nOpenSide");
        nSettleSide = rst.getInteger("nSettleSide");
        nSize = rst.getBigDecimal("nSize");
        nFilledSize = rst.getBigDecimal("nFilledSize");
        nRemainSize = rst.getBigDecimal("nRemainSize");
        numLimitPrice  = rst.getBigDecimal("numLimitPrice");
        numStopPrice = rst.getBigDecimal("numStopPrice");
        nOrderSettleStatusType = rst.getInteger("nOrderSettleStatusType");
        nOrderSettleType = rst.getInteger("nOrderSettleType");
        dtLimitReached = rst.getTimestamp("dtLimitReached");
        dtLimitReachedTrade = rst.getDate("dtLimitReachedTrade");
        numUpperBarrier = rst.getBigDecimal("numUpperBarrier");
        numLowerBarrier = rst.getBigDecimal("numLowerBarrier");
        dtActivated = rst.getTimestamp("dtActivated");
        sProductName = rst.getString("sProductName");
        nDecimal = rst.getInteger("nDecimal");
        numPrice = rst.getBigDecimal("numPrice");
        nOrderSize = rst.getBigDecimal("nOrderSize");
        dtOutstanding = rst.getTimestamp("dtOutstanding");
        sAgentCode = rst.getString("sAgentCode");
        nAgentGroupType = rst.getInteger("nAgentGroupType");
        nChangeID = rst.getInteger("nChangeID");
    }
    
    /**
     * Same mapping as the result-set constructor, but each value comes from the NRecord tag of the
     * same name. Reading the message may also raise MessageException.
     */
    public FXLimitOrderSettle(NRecord rec) throws FieldNotFoundException, MessageException
    {
        sObjName = OBJECT_NAME;
        nType = 1;
        
        nID = rec.getLongValueByTag("nID");
        nLimitStopID = rec.getIntValueByTag("nLimitStopID");
        nOrder = rec.getIntValueByTag("nOrder");
        nTicket = rec.getIntValueByTag("nTicket");
        dtCreate = rec.getTimestampValueByTag("dtCreate");
        dtCreateTrade = rec.getDateValueByTag("dtCreateTrade");
        dtExecute = rec.getTimestampValueByTag("dtExecute");
        dtExecuteTrade = rec.getDateValueByTag("dtExecuteTrade");
        sClientCode = rec.getStringValueByTag("sClientCode");
        nMarketCode = rec.getIntValueByTag("nMarketCode");
        nSide = rec.getIntValueByTag("nSide");
        nOpenSide = rec.getIntValueByTag("nOpenSide");
        nSettleSide = rec.getIntValueByTag("nSettleSide");
        nSize = rec.getDecimalValueByTag("nSize");
        nFilledSize = rec.getDecimalValueByTag("nFilledSize");
        nRemainSize = rec.getDecimalValueByTag("nRemainSize");
        numLimitPrice  = rec.getDecimalValueByTag("numLimitPrice");
        numStopPrice = rec.getDecimalValueByTag("numStopPrice");
        nOrderSettleStatusType = rec.getIntValueByTag("nOrderSettleStatusType");
        nOrderSettleType = rec.getIntValueByTag("nOrderSettleType");
        dtLimitReached = rec.getTimestampValueByTag("dtLimitReached");
        dtLimitReachedTrade = rec.getDateValueByTag("dtLimitReachedTrade");
        numUpperBarrier = rec.getDecimalValueByTag("numUpperBarrier");
        numLowerBarrier = rec.getDecimalValueByTag("numLowerBarrier");
        dtActivated = rec.getTimestampValueByTag("dtActivated");
        sProductName = rec.getStringValueByTag("sProductName");
        nDecimal = rec.getIntValueByTag("nDecimal");
        numPrice = rec.getDecimalValueByTag("numPrice");
        nOrderSize = rec.getDecimalValueByTag("nOrderSize");
        dtOutstanding = rec.getTimestampValueByTag("dtOutstanding");
        sAgentCode = rec.getStringValueByTag("sAgentCode");
        nAgentGroupType = rec.getIntValueByTag("nAgentGroupType");
        nChangeID = rec.getIntValueByTag("nChangeID");
    }
    
    /**
     * Returns nLimitStopID. Several getter names here differ from the fields they return, so check
     * the body before relying on a name.
     */
    public Integer getLimitSettleID()
    {
        return nLimitStopID;
    }
    
    public Long getID()
    {
        return nID;
    }
    
    /**
     * Returns the order number held in nOrder, despite the close wording.
     */
    public Integer getCloseOrder()
    {
        return nOrder;
    }
    
    public Integer getLimitSettleTicket()
    {
        return nTicket;
    }
    
    public Timestamp getCreate()
    {
        return dtCreate;
    }
    
    public Date getCreateTrade()
    {
        return dtCreateTrade;
    }
    
    public Timestamp getExecute()
    {
        return dtExecute;
    }
    
    public Date getExecuteTrade()
    {
        return dtExecuteTrade;
    }
    
    public String getClientCode()
    {
        return sClientCode;
    }
    
    public Integer getMarketCode()
    {
        return nMarketCode;
    }
    
    public Integer getSide()
    {
        return nSide;
    }
    
    public Integer getOpenSide()
    {
        return nOpenSide;
    }
    
    public Integer getSettleSide()
    {
        return nSettleSide;
    }
    
    /**
     * Returns the settle order's nSize. getOpenLot further down returns nOrderSize, which is read
     * separately.
     */
    public BigDecimal getLot()
    {
        return nSize;
    }
    
    public BigDecimal getFilled()
    {
        return nFilledSize;
    }
    
    public BigDecimal getRemain()
    {
        return nRemainSize;
    }
    
    public BigDecimal getLimitPrice()
    {
        return numLimitPrice;
    }
    
    public BigDecimal getStopPrice()
    {
        return numStopPrice;
    }
    
    public Timestamp getLimitReached()
    {
        return dtLimitReached;
    }
    
    public Date getLimitReachedTrade()
    {
        return dtLimitReachedTrade;
    }
    
    /**
     * Checks for null before the lookup because getLimitSettleStatusType takes a primitive int,
     * and unboxing a null Integer would throw. An unlisted code such as 5 also yields null.
     */
    public FXLimitOrderSettleStatusType getLimitOrderSettleStatusType()
    {
        return nOrderSettleStatusType == null ? null : FXLimitOrderSettleStatusType.getLimitSettleStatusType(nOrderSettleStatusType);
    }
    
    /**
     * Passes the stored nOrderSettleType code straight to FXOrderType's lookup, with no null check
     * here.
     */
    public FXOrderType getLimitOrderSettleType()
    {
        return FXOrderType.getOrderType(nOrderSettleType);
    }
    
    public BigDecimal getUpperBarrier()
    {
        return numUpperBarrier;
    }
    
    public BigDecimal getLowerBarrier()
    {
        return numLowerBarrier;
    }
    
    public Timestamp getActivated()
    {
        return dtActivated;
    }
    
    public String getProductName()
    {
        return sProductName;
    }
    
    public Integer getDecimal()
    {
        return nDecimal;
    }
    
    /**
     * The open price is numPrice, read under that name in both constructors. It is separate from
     * the limit and stop prices above.
     */
    public BigDecimal getOpenPrice()
    {
        return numPrice;
    }
    
    public BigDecimal getOpenLot()
    {
        return nOrderSize;
    }

    /**
     * Returns dtOutstanding, read under that name in both constructors.
     */
    public Timestamp getOpen()
    {
        return dtOutstanding;
    }
    
    public String getAgentCode()
    {
        return sAgentCode;
    }

    public Integer getAgentGroupType()
    {
        return nAgentGroupType;
    }
    
    public Integer getChangeID()
    {
        return nChangeID;
    }
}
