package com.mitetia.mobileReplay.session;

public interface SessionManagerFactory {
    /**
     * Creates a SessionManager for the given cid.
     */
    SessionManager createManager(String cid);
}
