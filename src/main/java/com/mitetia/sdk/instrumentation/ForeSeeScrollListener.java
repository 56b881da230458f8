package com.mitetia.sdk.instrumentation;

/**
 * Told that some view scrolled.
 */
public interface ForeSeeScrollListener {

    /**
     * Carries no position, only that a scroll happened.
     */
    void onScroll();
}
