/*
 * Builds one client's account snapshot for a past date from an NRecord. It reads each amount by
 * tag, then derives the closing balance and effective margin from those parts. The three
 * commission tags are negated as they are read. Credit and settlement limit fall back to zero when
 * absent, while any other missing tag ends construction with FieldNotFoundException. Amount
 * getters round to nCalcDecimal places half-up, and several of them turn a null part into zero
 * first.
 */
package com.zalrilio.model;

import com.zalrilio.model.abstractmodel.FXClientAccountModel;
import com.zalrilio.msg.rec.FieldNotFoundException;
import com.zalrilio.msg.rec.NRecord;

import java.math.BigDecimal;
import java.sql.Date;

public class FXClientAccountBackDate extends FXClientAccountModel{

	public FXClientAccountBackDate(NRecord rec) throws FieldNotFoundException 
	{
		super();
	
		// A missing tag is rethrown to the caller, so no partly read snapshot is returned.
		try 
		{
			sObjName = "FXClientAccount";
			
			sClientCode = rec.getStringValueByTag("sClientCode");
			// The snapshot date comes from the dtRecordTrade tag.
			dtDate = rec.getDateValueByTag("dtRecordTrade");
			
			numStorageAdjustment = 	rec.getDecimalValueByTag("numAdjustment");
			numPerformanceFees = 	rec.getDecimalValueByTag("numPerformanceFees");
			// Commission, agent commission and client commission are held negated, so a record
			// value of 5 is kept as -5. Agent and client commission are later added into the
			// balance, which deducts them.
			numCommission = 		rec.getDecimalValueByTag("numCommission").multiply(new BigDecimal("-1"));
			numAgentCommission  = 	rec.getDecimalValueByTag("numAgentCommission").multiply(new BigDecimal("-1"));
			numClientCommission = 	rec.getDecimalValueByTag("numClientCommission").multiply(new BigDecimal("-1"));
			numInterest = 			rec.getDecimalValueByTag("numInterest");
			numPL = 				rec.getDecimalValueByTag("numPL");
			numBOE =  				rec.getDecimalValueByTag("numBOE");
			// The record's numBalance tag is kept as the opening balance; the numBalance field
			// itself is recomputed from it below.
			numPreBalance =   		rec.getDecimalValueByTag("numBalance");
			numProjectedMargin = 	rec.getDecimalValueByTag("numProjectedMargin");
			numFloatingPL = 		rec.getDecimalValueByTag("numFloatingPL");
			// This value is overwritten below once all the parts are read.
			numEM =  				rec.getDecimalValueByTag("numEM");
			numMarginDeposit = 		rec.getDecimalValueByTag("numDeposit");
			numMarginWithdrawal = 	rec.getDecimalValueByTag("numWithdrawal");
			numNM = 				rec.getDecimalValueByTag("numNecessaryMargin");
			
			sCurrDesc =  			rec.getStringValueByTag("sCurrencyDescription");
			sFirstName =   			rec.getStringValueByTag("sFirstName");
			sLastName =   			rec.getStringValueByTag("sLastName");

			numDividend = 			rec.getDecimalValueByTag("numDividend");
			numPremium = 			rec.getDecimalValueByTag("numPremium");
			
			// Sets the scale that every amount getter rounds to.
			nCalcDecimal = 			rec.getIntValueByTag("nCalcDecimal");
			
			sBranchName = 			rec.getStringValueByTag("sBranchName");
			
			numLockAmount = 		rec.getDecimalValueByTag("numLockAmount");
			numOptPremium= 			rec.getDecimalValueByTag("numOptPremium");
			numOptLongFloatingPL = 	rec.getDecimalValueByTag("numOptLongFloatingPL");
			
			numOptShortFloatingPL = 	rec.getDecimalValueByTag("numOptShortFloatingPL");
			numOptShortBinaryPayout = 	rec.getDecimalValueByTag("numOptShortBinaryPayout");
			numOptShortBinaryFloatingPL = rec.getDecimalValueByTag("numOptShortBinaryFloatingPL");
			numOptNM = 				rec.getDecimalValueByTag("numOptNM");
			
			numOptFloatingLockAmount =  rec.getDecimalValueByTag("numOptFloatingLockAmount");
			
			// credit and settlement limit may be absent from the record
			try
			{
				// A missing numSettlementLimit also discards an already read numCredit, because
				// the catch resets both to zero.
				numCredit =  			rec.getDecimalValueByTag("numCredit");
				numSettlementLimit =  			rec.getDecimalValueByTag("numSettlementLimit");
			}
			catch (FieldNotFoundException e)
			{
				numCredit = BigDecimal.ZERO;
				numSettlementLimit = BigDecimal.ZERO;
			}
			
			// Every part here must be non-null, since BigDecimal.add throws on a null argument.
			// Example: previous 1000, deposit 200, withdrawal 50, P/L 30, client commission -5 and
			// all else 0 gives 1000+200-50+30-5 = 1175. numCommission and numPremium are not part
			// of this sum.
			numBalance = numPreBalance.add(numMarginDeposit).subtract(numMarginWithdrawal).add(numPL).
					add(numInterest).add(numClientCommission).
					add(numAgentCommission).add(numBOE).add(numDividend).
					add(numStorageAdjustment).add(numPerformanceFees).
					add(numOptPremium);
			
			// Runs after the balance so it builds on the derived value, and null parts count as
			// zero here. Continuing the example, floating P/L 25 and lock amount 100 give
			// 1175+25-100 = 1100.
			numEM = numBalance.add(numFloatingPL == null ? BigDecimal.ZERO : numFloatingPL).
					add(numOptLongFloatingPL == null ? BigDecimal.ZERO : numOptLongFloatingPL).
					add(numOptShortFloatingPL == null ? BigDecimal.ZERO : numOptShortFloatingPL).
					subtract(numLockAmount == null ? BigDecimal.ZERO : numLockAmount).
					subtract(numOptFloatingLockAmount == null ? BigDecimal.ZERO: numOptFloatingLockAmount);
			
		} 
		catch (FieldNotFoundException e) 
		{
			throw e;
		}
	}	
	
	public String getClientCode(){
		return sClientCode;
	}
	
	public Date getDate(){
		return dtDate;
	}
	
	
	public BigDecimal getCommission(){
		// Returns the negated commission. With nCalcDecimal 2, -1.005 rounds half-up, away from
		// zero, to -1.01.
		return numCommission.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	
	public BigDecimal getInterest(){
		return numInterest.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}
	
	public BigDecimal getPL(){
		return numPL.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	public BigDecimal getProjectedMargin(){
		
		// A null projected margin stays null here instead of becoming zero.
		return numProjectedMargin == null ? null : numProjectedMargin.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}
	
	public BigDecimal getFloatingPL(){
		return numFloatingPL.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	public BigDecimal getBalance(){
		// Returns the derived balance; the record's own numBalance tag is returned by
		// getPreviousBalance.
		return numBalance.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}
	
	public BigDecimal getNecessaryMargin(){
		return numNM.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);	
	}
	
	public BigDecimal getEffectiveMargin(){
		// Returns the effective margin computed in the constructor, not the numEM tag that was
		// read first.
		return numEM.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	public BigDecimal getStorageAdjustment(){
		return numStorageAdjustment.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}
	
	public BigDecimal getAgentCommission(){
		return numAgentCommission.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}
	
	public BigDecimal getMarginDeposit(){
		return numMarginDeposit.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}
	
	public BigDecimal getMarginWithdrawal(){
		return numMarginWithdrawal.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	public BigDecimal getBOE(){
		return numBOE.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}	
	
	public BigDecimal getDividend(){
		return numDividend.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}

	public BigDecimal getPerformanceFees(){
		return numPerformanceFees.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}
	
	public BigDecimal getPremium(){
		// A null premium yields zero at the same scale, so this never returns null.
		return numPremium ==null ?  BigDecimal.ZERO.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP) :numPremium.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}
	
	public String getFirstName(){
		return sFirstName;
	}
	
	public String getLastName(){
		return sLastName;
	}
	
	public String getBranchCurrency(){
		return sCurrDesc;
	}
	
	public String getBranchName(){
		return sBranchName;
	}
	
	public BigDecimal getPreviousBalance(){
		return numPreBalance.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}
	
	public BigDecimal getLockAmount(){
		return numLockAmount == null ? BigDecimal.ZERO.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP) : numLockAmount.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}
	
	public BigDecimal getFloatingLockAmount(){
		
		return numOptFloatingLockAmount == null ? BigDecimal.ZERO.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP) : numOptFloatingLockAmount.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}
	
	public BigDecimal getOptionPremium(){
		return numOptPremium == null ? BigDecimal.ZERO.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP) : numOptPremium.setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}
	
	public BigDecimal getOptionFloatingPL(){
		// Sums long and short option floating P/L with nulls as zero; 10 and -4 give 6 before
		// rounding.
		return (numOptLongFloatingPL == null ? BigDecimal.ZERO : numOptLongFloatingPL).
			   add(numOptShortFloatingPL == null ? BigDecimal.ZERO : numOptShortFloatingPL).
			   setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}
	
	public BigDecimal getLongOptionFloatingPL(){
		return (numOptLongFloatingPL == null ? BigDecimal.ZERO : numOptLongFloatingPL).setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}
	
	public BigDecimal getShortBinaryPayout(){
		return (numOptShortBinaryPayout == null ? BigDecimal.ZERO : numOptShortBinaryPayout).setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}
	
	public BigDecimal getShortBinaryPayoutFloatingPL(){
		// Adds the short binary payout to its floating P/L; 50 and -20 give 30.
		return (numOptShortBinaryPayout == null ? BigDecimal.ZERO : numOptShortBinaryPayout).
			   add(numOptShortBinaryFloatingPL == null ? BigDecimal.ZERO : numOptShortBinaryFloatingPL).
			   setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}
	
	public BigDecimal getOptionNM(){
		return (numOptNM == null ? BigDecimal.ZERO : numOptNM).
			   setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}
	
	public BigDecimal getCredit(){
		// A null credit is reported as zero at the calculation scale.
		return (numCredit == null ? BigDecimal.ZERO : numCredit).
			   setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}
	
	public BigDecimal getSettlementLimit(){
		// Settlement limit follows the same rule, so a record without the tag reads as zero here.
		return (numSettlementLimit == null ? BigDecimal.ZERO : numSettlementLimit).
			   setScale(nCalcDecimal, BigDecimal.ROUND_HALF_UP);
	}
}
