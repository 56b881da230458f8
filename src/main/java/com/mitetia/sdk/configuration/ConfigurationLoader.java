package com.mitetia.sdk.configuration;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Loads the Configuration from the asset mitetia_configuration.json, else from the raw resource
 * mitetia_configuration; Gson maps the fields by reflection.
 */
public class ConfigurationLoader extends BaseConfigurationLoader<Configuration> {
    private static ConfigurationLoader instance;

    /**
     * Synchronized so that threads racing on the first call share one loader.
     */
    public static synchronized ConfigurationLoader getInstance() {
        if (instance == null) {
            instance = new ConfigurationLoader();
        }
        return instance;
    }

    @Override
    String getConfigurationFileName() {
        // Base name for both the asset (with .json) and the raw resource.
        return "mitetia_configuration";
    }

    @Override
    Type getConfigurationType() {
        return Configuration.class;
    }

    @Override
    JsonDeserializer<Configuration> getDeserializer() {
        // Null here: no custom adapters, so Gson maps the fields by reflection.
        return null;
    }

    @Override
    JsonSerializer<Configuration> getSerializer() {
        return null;
    }
}
