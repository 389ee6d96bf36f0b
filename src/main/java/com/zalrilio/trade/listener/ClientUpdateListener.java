package com.zalrilio.trade.listener;

import java.util.ArrayList;

/**
 * Receives the client data ControlManager refreshes from the application server. The lists are
 * raw: each holds the model type named in its comment.
 */
public interface ClientUpdateListener {

	/** @param openPositions FXOrderOpen */
	void onOpenPositionChanged(ArrayList openPositions);

	/** @param orderConsolidates FXOrderConsolidate */
	void onOrderConsolidateChanged(ArrayList orderConsolidates);

	void onOrderConsolidateHistChanged();

	/** @param closedPositions FXOrderClose */
	void onClosedPositionChanged(ArrayList closedPositions);

	/** @param limitOpens FXLimitOrderOpen */
	void onLimitOpenChanged(ArrayList limitOpens);

	/** @param limitSettles FXLimitOrderSettle */
	void onLimitSettleChanged(ArrayList limitSettles);

	/** @param clientAccounts FXClientAccount */
	void onClientAccountChanged(ArrayList clientAccounts);

	void onAppServerLost();

	void onAppServerResume();

	void onUserSessionInvalid();

	void onClientSessionInvalid(String[] sClientCode);
}
