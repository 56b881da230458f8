/*
 * Reports success or failure of a request, failure carrying a retry flag.
 */
package com.mitetia.mobileReplay.http;

/**
 * REST Service Callback
 * 
 */
public interface Callback {
    public void onSuccess();
    public void onFailure(boolean retry);
}
