package com.zalrilio.quote;

import java.util.Date;

/**
 * Called once a second by the front end's timer with the server and the local time.
 */
public interface IFETimerListener {

	void OnTimerSecondUpdated(Date serverTime, Date localTime);
}
