/*
 * Holds a blacklisted session. A submit moves it to PendingReactivation and a timeout moves it
 * back to Pending; every other event keeps the base defaults.
 */
package com.mitetia.mobileReplay.session;

import android.app.Application;

public class Blacklisted extends AbstractReplaySessionState {

    @Override
    public void onSubmit(SessionStateContext context) {
        context.setState(new PendingReactivation());
    }

    @Override
    public void onTimeout(Application application, SessionStateContext context) {
        context.setState(new Pending());
    }
}
