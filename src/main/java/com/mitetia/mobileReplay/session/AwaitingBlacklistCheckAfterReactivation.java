/*
 * Variant used after reactivation. It is given the activity up front, and once the session begins
 * it enters Recording and attaches that activity.
 */
package com.mitetia.mobileReplay.session;

import android.app.Activity;

public class AwaitingBlacklistCheckAfterReactivation extends AwaitingBlacklistCheck {
    private Activity activity;

    public AwaitingBlacklistCheckAfterReactivation(Activity activity){
        super();
        this.activity = activity;
    }

    @Override
    protected void onBeginSessionSuccess(SessionStateContext context){
        context.setState(new Recording());
        context.attach(activity);
    }
}
