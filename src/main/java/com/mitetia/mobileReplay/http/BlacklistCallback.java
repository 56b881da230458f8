/*
 * Reports a blacklist check's result, or that no result was available.
 */
package com.mitetia.mobileReplay.http;

/**
 * Blacklist callback
 * 
 */
public interface BlacklistCallback {
    public void blacklistServiceCallback(boolean blacklisted);
    public void blacklistUnavailable();
}
