package com.mitetia.mobileReplay.session;

public interface SessionManagerFactory {
    /**
     * Creates a SessionManager for the given receiptId.
     */
    SessionManager createManager(String receiptId);
}
