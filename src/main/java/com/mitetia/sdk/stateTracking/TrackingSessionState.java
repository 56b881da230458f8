/*
 * Events a session state receives; each passes the SessionStateContext so the state can replace
 * itself through setState and announce session start or end.
 */
package com.mitetia.sdk.stateTracking;

import android.app.Application;

public interface TrackingSessionState {
	void onApplicationStarted(Application application, SessionStateContext context);
	
	void onActivityStarted(SessionStateContext context);
	void onActivityResumed(SessionStateContext context);
	void onActivityPaused(SessionStateContext context);
	void onNetworkDisconnected(SessionStateContext context);
	void onSessionTimeout(SessionStateContext context);
}
