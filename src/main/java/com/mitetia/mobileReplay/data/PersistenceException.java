package com.mitetia.mobileReplay.data;

/**
 * Session data could not be written.
 */
public class PersistenceException extends Exception {

    /**
     * Callers pass the failing IOException as the cause.
     */
    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
