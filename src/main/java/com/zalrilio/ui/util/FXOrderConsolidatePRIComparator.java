/*
 * Sorts consolidated orders by invest ID, then by invest sequence, both ascending, through one
 * shared lazily created instance.
 */
package com.zalrilio.ui.util;

import com.zalrilio.model.FXOrderConsolidate;

import java.io.Serializable;
import java.util.Comparator;

public class FXOrderConsolidatePRIComparator implements Comparator<FXOrderConsolidate>, Serializable
{
	private static FXOrderConsolidatePRIComparator comparator = null;
	
	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized FXOrderConsolidatePRIComparator getInstance()
	{
		if (comparator == null)
		{
			comparator = new FXOrderConsolidatePRIComparator();
		}
		return comparator;
	}

	@Override
	public int compare(FXOrderConsolidate lhs, FXOrderConsolidate rhs)
	{
		// Subtracting the IDs gives the sign. With equal IDs 5 and sequences 2 and 1 the result is
		// 1, so lhs sorts after rhs.
		int nInvestIdDiff = (lhs.getInvestID().intValue() - rhs.getInvestID().intValue());
		
		if(nInvestIdDiff == 0)
		{			
			nInvestIdDiff = (lhs.getInvestSeq().intValue() - rhs.getInvestSeq().intValue());
		}
		
		return nInvestIdDiff;	
	}
}
