package com.zalrilio.ui.util;

/**
 * A row of the open position listing: an order row or a section header row.
 */
public interface FXOrderItem {

	boolean isSection();
}
