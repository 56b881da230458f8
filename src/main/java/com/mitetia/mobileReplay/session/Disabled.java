package com.mitetia.mobileReplay.session;

/**
 * Persists across restarts, as PendingReactivation and Submitting do; onEnable goes back to Pending.
 */
public class Disabled extends AbstractReplaySessionState {

    @Override
    public boolean shouldPersist() {
        return true;
    }

    @Override
    public void onEnable(SessionStateContext context) {
        context.setState(new Pending());
    }

    /**
     * Submission is ignored while disabled.
     */
    @Override
    public void onSubmit(SessionStateContext context) {
    }
}
