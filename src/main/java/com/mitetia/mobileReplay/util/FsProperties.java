/*
 * Reads the mobileReplay.properties classpath resource once, on the first instance() call, and
 * exposes its values through getters. Base URL and version are required: if either is missing, or
 * the base URL is empty, construction throws a RuntimeException. The storage and free-space limits
 * and the logging level fall back to defaults when absent or unparsable, and the content type
 * falls back to "text/plain".
 */
package com.mitetia.mobileReplay.util;

import com.mitetia.mobileReplay.data.CapacityMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FsProperties {

    private String env;
    protected String urlBase;

    public String getEnv() {
        return this.env;
    }

    public String getUrlBase() {
        return this.urlBase ;
    }

    public String getVersion() {
        return version;
    }

    public int getJsonVersion() {
        return jsonVersion;
    }

    private String version;
    private int jsonVersion;

    private float storageLimit;
    private float freeSpaceLimit;
    private int loggingLevel;
    private String eventContentType;

    /**
     * lazyInitializeProperties treats a non-null value here as the sign that loading has already
     * happened.
     */
    private Properties properties;

    // singleton pattern
    private static FsProperties instance;


    /**
     * Replaces the version read from the file for later getVersion calls.
     */
    public void setVersion(String version) {
        this.version = version;
    }

    public float getStorageLimit() {
        return storageLimit;
    }

    public float getFreeSpaceLimit() {
        return freeSpaceLimit;
    }

    public int getLoggingLevel() {
        return loggingLevel;
    }

    public String getEventContentType() {
        return eventContentType;
    }

    /**
     * Builds the instance on the first call; if construction throws, the field stays null and the
     * next call tries loading again.
     */
    public static FsProperties instance() {

        if (instance == null) {
            instance = new FsProperties();
        }

        return instance;
    }

    private FsProperties() {
        lazyInitializeProperties();
    }

    private void lazyInitializeProperties() {
        if (this.properties == null) {
            this.properties = new Properties();
            InputStream input = null;

            try {

                input = this.getClass().getClassLoader().getResourceAsStream("mobileReplay.properties");
                if (input == null) {
                    LogUtil.d("Unable to load properties");
                }

                this.properties.load(input);

            } catch (IOException e) {
                LogUtil.err("Unable to load properties. %s", e, e.getMessage());
            } finally {
                // Closes the stream whatever happened; a failure while closing is ignored.
                if (null != input) {
                    try {
                        input.close();
                    } catch (Exception ignored) { }
                }
            }

            this.urlBase = this.properties.getProperty("service.baseUrl");
            // An empty value counts as missing.
            if ((this.urlBase == null) || (this.urlBase.equals(""))) {
                LogUtil.d("'service.baseUrl' key not found in properties file");
                throw new RuntimeException("urlBase not found");
            }

            this.version = this.properties.getProperty("service.version", null);
            if (this.version == null) {
                LogUtil.d("'service.version' key not found in properties file");
                throw new RuntimeException("version not found");
            }

            // A missing key yields -1.
            this.jsonVersion = Integer.parseInt(this.properties.getProperty("service.jsonVersion", "-1"));

            try {
                // A missing key makes getProperty return null and parseFloat throw
                // NullPointerException, hence the second catch; "abc" and an absent key both end
                // in the CapacityMonitor default.
                this.storageLimit = Float.parseFloat(this.properties.getProperty("service.storageLimit"));
            } catch (NumberFormatException | NullPointerException e) {
                // fallback to default
                this.storageLimit = CapacityMonitor.DEFAULT_STORAGE_LIMIT_ABSOLUTE;
            }

            try {
                this.freeSpaceLimit = Float.parseFloat(this.properties.getProperty("service.freeSpaceLimit"));
            } catch (NumberFormatException | NullPointerException e) {
                // fallback to default
                this.freeSpaceLimit = CapacityMonitor.DEFAULT_MIN_FREE_SPACE_PERCENTAGE;
            }

            try {
                // Integer.parseInt(null) throws NumberFormatException, so an absent or bad value
                // sets level 0.
                this.loggingLevel = Integer.parseInt(this.properties.getProperty("service.loggingLevel"));
            } catch (Exception e) {
                this.loggingLevel = 0;
            }

            try {
                // A missing key falls back to "text/plain".
                this.eventContentType = this.properties.getProperty("service.eventContentType", "text/plain");
            } catch (Exception e) {
                this.eventContentType = "text/plain";
            }

        }
    }
}
