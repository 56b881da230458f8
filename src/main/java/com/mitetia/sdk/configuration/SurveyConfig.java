package com.mitetia.sdk.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * A survey and the criteria for inviting to it: at least launchCount launches, at least the given
 * count of each significant event, then a draw passed by poolingPercentage out of 100. The survey
 * counts as finished once its page reaches a URL containing completeUrl.
 */
public class SurveyConfig {
    private String id;
    private String url;
    private String completeUrl;
    /**
     * Absent from the file means 0, which any launch count meets.
     */
    private int launchCount;
    /**
     * An empty map adds no event criteria.
     */
    private Map<String, Integer> significantEvents = new HashMap<String, Integer>();
    /**
     * Default when absent: nextInt(100) is always below 100, so the draw always passes; 0 never
     * passes.
     */
    private int poolingPercentage = 100;

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getCompleteUrl() {
        return completeUrl;
    }

    public int getLaunchCount() {
        return launchCount;
    }

    public Map<String, Integer> getSignificantEvents() {
        return significantEvents;
    }

    public int getPoolingPercentage() {
        return poolingPercentage;
    }
}
