package com.mitetia.sdk.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * Which elements of registered WebViews to mask and unmask: each map goes from a part of the page
 * URL to a CSS selector.
 */
public class WebViewMaskingConfig {
    /**
     * Initialized so that a config without these keys yields empty maps, not null.
     */
    private Map<String, String> masked = new HashMap<String, String>();
    private Map<String, String> unmasked = new HashMap<String, String>();

    public Map<String, String> getMasked() {
        return masked;
    }

    public Map<String, String> getUnmasked() {
        return unmasked;
    }
}
