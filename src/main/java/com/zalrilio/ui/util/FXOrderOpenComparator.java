/*
 * Sorts open orders by the key chosen with setOrder, breaking ties with secondary keys. One
 * instance is shared through getInstance, so setOrder changes the ordering for every caller that
 * uses it, and it must be called before sorting.
 */
package com.zalrilio.ui.util;

import com.zalrilio.model.FXOrderOpen;

import java.io.Serializable;
import java.util.Comparator;

public class FXOrderOpenComparator implements Comparator<FXOrderOpen>, Serializable
{
	private static final long serialVersionUID = 6442416918070847801L;
	private static FXOrderOpenComparator comparator = null;
	/**
	 * Chosen key for compare. The switch needs it to be non-null.
	 */
	private Order orderBy;

	/**
	 * Sort keys, each with a display label. SIDE has a null label.
	 */
	public enum Order
	{
			
		PRODUCT("Product"),
		DATE("Open Date"),
		SIDE(null),
		;

		private final String desc;

		private Order(String desc)
		{
			this.desc = desc;
		}

		public String desc()
		{
			return desc;
		}
	}

	private FXOrderOpenComparator()
	{}

	public static synchronized FXOrderOpenComparator getInstance()
	{
		if (comparator == null)
		{
			comparator = new FXOrderOpenComparator();
		}
		return comparator;
	}

	/**
	 * Changes the key on the shared instance for all its users.
	 */
	public void setOrder(Order orderBy)
	{
		this.orderBy = orderBy;
	}

	@Override
	public int compare(FXOrderOpen lhs, FXOrderOpen rhs)
	{
		int r;
		switch (this.orderBy)
		{

			
			// Product name first, then open value.
			case PRODUCT:
			{
				r = orderByProductName(lhs, rhs);
				if (r == 0)
				{
					r = orderByOpen(lhs, rhs);
				}
				break;
			}
			// Open value first, then client code.
			case DATE:
			{
				r = orderByOpen(lhs, rhs);
				if (r == 0)
				{
					r = orderByClientCode(lhs, rhs);
				}
				break;
			}

			// Side first, then client code, and only when both match the open value.
			case SIDE:
			{
				r = orderBySide(lhs, rhs);
				if (r == 0)
				{
					int rClient = orderByClientCode(lhs, rhs);
					if(rClient != 0)
						r = rClient;
					else r = orderByOpen(lhs, rhs);
				}
				break;
			}

			// Any key without its own case sorts by order ID.
			default:
			{
				r = orderById(lhs, rhs);
				break;
			}
		}
		return r;
	}

	private static int orderByClientCode(FXOrderOpen lhs, FXOrderOpen rhs)
	{
		return lhs.getClientCode().compareTo(rhs.getClientCode());
	}

	private static int orderById(FXOrderOpen lhs, FXOrderOpen rhs)
	{
		return lhs.getID().compareTo(rhs.getID());
	}

	private static int orderByOpen(FXOrderOpen lhs, FXOrderOpen rhs)
	{
		return lhs.getOpen().compareTo(rhs.getOpen());
	}

	private static int orderByProductName(FXOrderOpen lhs, FXOrderOpen rhs)
	{
		return lhs.getProductName().compareTo(rhs.getProductName());
	}

	private static int orderBySide(FXOrderOpen lhs, FXOrderOpen rhs)
	{
		return lhs.getSide().compareTo(rhs.getSide());
	}
}
