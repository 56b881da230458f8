package com.mitetia.mobileReplay.services;

import com.mitetia.mobileReplay.util.FsProperties;

import roboguice.service.RoboIntentService;

/**
 * Abstract IntentService base class for the Foresee Mobile Replay SDK.
 * <p/>
 * Provides lazy initialization of the URL base from FsProperties.
 */
public abstract class ReplayIntentService extends RoboIntentService {

    protected String urlBase;

    public ReplayIntentService(String name) {
        super(name);
    }

    /**
     * Must be called before urlBase is used; until then it is null.
     */
    protected void lazyInitializeProperties() {
        urlBase = FsProperties.instance().getUrlBase();
    }
}
