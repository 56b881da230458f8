package com.mitetia.mobileReplay.session;

/**
 * The only state here that persists besides PendingReactivation; only onEnable leaves it.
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
