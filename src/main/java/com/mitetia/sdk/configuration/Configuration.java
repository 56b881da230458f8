package com.mitetia.sdk.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's settings, read by Gson from mitetia_configuration.json. The field names are the JSON
 * keys; the skip pooling and debug logging flags are set by ForeSee, not read from the file.
 */
public class Configuration {
    private String clientId;
    private boolean sessionReplayEnabled;
    private boolean perfLoggingEnabled;
    /**
     * Transient: Gson neither reads nor writes these, so keys of these names in the file are
     * ignored.
     */
    private transient boolean skipPooling;
    private transient boolean debugLoggingEnabled;
    /**
     * Initialized here, so a file without these keys leaves them empty rather than null.
     */
    private Map<String, String> cpps = new HashMap<String, String>();
    private WebViewMaskingConfig webViewMaskingConfig = new WebViewMaskingConfig();
    private List<SurveyConfig> surveys = new ArrayList<SurveyConfig>();

    public String getClientId() {
        return clientId;
    }

    public boolean isSessionReplayEnabled() {
        return sessionReplayEnabled;
    }

    public boolean isPerfLoggingEnabled() {
        return perfLoggingEnabled;
    }

    public void setSkipPooling(boolean skipPooling) {
        this.skipPooling = skipPooling;
    }

    public boolean shouldSkipPooling() {
        return skipPooling;
    }

    public void setDebugLoggingEnabled(boolean debugLoggingEnabled) {
        this.debugLoggingEnabled = debugLoggingEnabled;
    }

    public boolean isDebugLoggingEnabled() {
        return debugLoggingEnabled;
    }

    /**
     * Custom parameters, passed to each survey as query parameters.
     */
    public Map<String, String> getCpps() {
        // The live map, not a copy; addCpp and removeCpp change what the next survey URL carries.
        return cpps;
    }

    public void addCpp(String key, String value) {
        cpps.put(key, value);
    }

    public void removeCpp(String key) {
        cpps.remove(key);
    }

    public WebViewMaskingConfig getWebViewMaskingConfig() {
        return webViewMaskingConfig;
    }

    public List<SurveyConfig> getSurveys() {
        return surveys;
    }

    /**
     * The configured survey with this id, or null.
     */
    public SurveyConfig getSurvey(String surveyId) {
        for (SurveyConfig survey : surveys) {
            // Every configured survey needs an id, since getId is dereferenced; a null surveyId
            // matches nothing.
            if (survey.getId().equals(surveyId)) {
                return survey;
            }
        }
        return null;
    }
}
