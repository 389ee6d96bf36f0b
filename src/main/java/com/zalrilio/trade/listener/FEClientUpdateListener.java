package com.zalrilio.trade.listener;

import java.util.ArrayList;
import java.util.Date;

/**
 * The front end's listener: ControlManager sends it the extra events below and, on a session
 * override, onUserSessionInvalid(int) instead of onUserSessionInvalid().
 */
public interface FEClientUpdateListener extends ClientUpdateListener {

	void onUserSessionInvalid(int status);

	/** @param productParams FXClientProductParam */
	void onClientProductParamChanged(ArrayList productParams);

	void onDailyOrderChanged(ArrayList dailyOrders);

	void onServerTimeChanged(Date serverTime, long serverLocalTimeDiff);

	void onBranchSettingChanged();

	void onOrderListChanged();

	void onPriceRateUpdateMapChanged();

	void onInitClientUpdateThreadIntervals();
}
