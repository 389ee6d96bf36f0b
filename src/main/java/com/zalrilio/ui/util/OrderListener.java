package com.zalrilio.ui.util;

/**
 * Order screens register through FEControlManager.addOrderListListener. onOrderListChange comes
 * from FEControlManager when its order lists change; onOrderPLChange from IFXOrderPLManager after a
 * floating P/L recalculation.
 */
public interface OrderListener {

	void onOrderListChange();

	void onOrderPLChange();
}
