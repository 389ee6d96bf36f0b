/*
 * Sorts consolidated FX order items by a key chosen through setOrder. Each key breaks ties with
 * further fields: product then processed time, date then client code, or side then client code
 * then processed time. There is one shared instance, so the chosen key applies to every caller
 * until it is changed. setOrder must run before sorting, because switching on a null orderBy
 * throws NullPointerException.
 */
package com.zalrilio.ui.util;

import java.io.Serializable;
import java.util.Comparator;

public class FXOrderConsolidateComparator implements Comparator<FXOrderConsolidateItem>, Serializable {

	private static final long serialVersionUID = 6442416918070847801L;

	public enum Order {
		PRODUCT("Product"),
		DATE("Open Date"),
		/**
		 * SIDE carries no description, so desc() returns null for it.
		 */
		SIDE(null);

		private final String desc;

		private Order(String desc) {
			this.desc = desc;
		}

		public String desc() {
			return desc;
		}
	}

	private static FXOrderConsolidateComparator comparator;
	private Order orderBy;

	private FXOrderConsolidateComparator() {
		super();
	}

	public static synchronized FXOrderConsolidateComparator getInstance() {
		if (comparator == null) {
			comparator = new FXOrderConsolidateComparator();
		}
		return comparator;
	}

	public void setOrder(Order orderBy) {
		this.orderBy = orderBy;
	}

	public int compare(FXOrderConsolidateItem lhs, FXOrderConsolidateItem rhs) {
		int ret = 0;
		// All three enum constants have cases, so the default comparison by ID is never reached
		// with the current enum.
		switch (orderBy) {
		case PRODUCT:
			ret = orderByProductName(lhs, rhs);
			// Items with equal product names fall back to processed time, so same-product orders
			// keep chronological order.
			if (ret == 0) {
				ret = orderByOpen(lhs, rhs);
			}
			break;
		case DATE:
			ret = orderByOpen(lhs, rhs);
			if (ret == 0) {
				ret = orderByClientCode(lhs, rhs);
			}
			break;
		case SIDE:
			ret = orderBySide(lhs, rhs);
			if (ret == 0) {
				ret = orderByClientCode(lhs, rhs);
				if (ret == 0) {
					ret = orderByOpen(lhs, rhs);
				}
			}
			break;
		default:
			ret = orderById(lhs, rhs);
		}
		return ret;
	}

	private static int orderByClientCode(FXOrderConsolidateItem lhs, FXOrderConsolidateItem rhs) {
		return lhs.getOrder().getsClientCode().compareTo(rhs.getOrder().getsClientCode());
	}

	private static int orderById(FXOrderConsolidateItem lhs, FXOrderConsolidateItem rhs) {
		return lhs.getOrder().getnID().compareTo(rhs.getOrder().getnID());
	}

	private static int orderByOpen(FXOrderConsolidateItem lhs, FXOrderConsolidateItem rhs) {
		return lhs.getOrder().getDtProcessed().compareTo(rhs.getOrder().getDtProcessed());
	}

	private static int orderByProductName(FXOrderConsolidateItem lhs, FXOrderConsolidateItem rhs) {
		return lhs.getOrder().getsProductName().compareTo(rhs.getOrder().getsProductName());
	}
	
	private static int orderBySide(FXOrderConsolidateItem lhs, FXOrderConsolidateItem rhs) {
		return lhs.getOrder().getnSide().compareTo(rhs.getOrder().getnSide());
	}
}
