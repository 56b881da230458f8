/*
 * Wraps one piece of session event data and its timestamp in a container, and rebuilds such events
 * from JSON. On read, the deserializer copies the container's timestamp, type and version, then
 * passes the inner data object to a Gson instance whose hierarchy adapter picks the concrete event
 * data class. Equality and hash depend only on the container.
 */
package com.mitetia.mobileReplay.domain;

import com.mitetia.sdk.json.CustomJsonProcessor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Map;

/**
 * Represents a single session event POJO
 * 
 */
public class SessionEvent<T extends SessionEventData> implements Serializable {

    /**
     * The adapter is registered for SessionEventData and every subtype, so fromJson on the base
     * class is routed through that processor.
     */
    private static Gson gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(SessionEventData.class, new CustomJsonProcessor()).create();

    private SessionEventDataContainer eventData;

    public SessionEvent() {
    }

    /**
     * T is checked only at compile time; the container stores the data with the given timestamp.
     */
    public SessionEvent(T data, long timestamp) {
        this.eventData = new SessionEventDataContainer(data, timestamp);
    }

    public SessionEventDataContainer getEventData() {
        return eventData;
    }

    public void setEventData(SessionEventDataContainer eventData) {
        this.eventData = eventData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance is never equal to a plain
        // SessionEvent.
        if (o == null || getClass() != o.getClass()) return false;

        final SessionEvent that = (SessionEvent) o;

        // Events without data, as after the no-argument constructor, are equal to each other.
        if (eventData != null ? !eventData.equals(that.eventData) : that.eventData != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return eventData != null ? eventData.hashCode() : 0;
    }

    public static class SessionEventDeserializer implements JsonDeserializer<SessionEvent<?>> {
        @Override
        public SessionEvent<?> deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext)
                throws JsonParseException {
            // Parses the root as a map from field name to JSON object; only the "eventData" entry
            // is used.
            Type eventType = new TypeToken<Map<String, JsonObject>>() {
            }.getType();
            Map<String, JsonObject> root = gson.fromJson(jsonElement, eventType);
            // A missing "eventData", "timestamp", "type", "version" or "data" key yields null here
            // or below and so a NullPointerException, not a JsonParseException.
            JsonObject eventDataContainerObject = root.get("eventData").getAsJsonObject();
            SessionEventDataContainer container = new SessionEventDataContainer();
            container.setTimestamp(eventDataContainerObject.get("timestamp").getAsLong());
            container.setType(eventDataContainerObject.get("type").getAsString());
            container.setVersion(eventDataContainerObject.get("version").getAsInt());
            JsonObject dataObject = eventDataContainerObject.get("data").getAsJsonObject();
            // Asking for the base class lets the registered adapter choose the concrete subtype.
            SessionEventData sessionEventData = gson.fromJson(dataObject, SessionEventData.class);
            container.setData(sessionEventData);
            SessionEvent sessionEvent = new SessionEvent();
            // The nested class sets the field directly, and the event is built with a raw type.
            sessionEvent.eventData = container;
            return sessionEvent;
        }
    }

}
