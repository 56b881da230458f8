/*
 * Keeps session events in a concurrent map keyed by "group/session" strings, and rebuilds the
 * whole collection from JSON. getEvents and setEvents both derive the key through
 * getKeyForSession, so the same id pair always reaches the same entry. The static Gson registers
 * the SessionEvent deserializer and the event data processor, so a map of event lists decodes down
 * to concrete event data.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents session events collection POJO
 * 
 */
public class SessionEvents implements Serializable {

    private static Gson gson = new GsonBuilder()
            .registerTypeAdapter(SessionEvent.class, new SessionEvent.SessionEventDeserializer())
            .registerTypeHierarchyAdapter(SessionEventData.class, new CustomJsonProcessor()).create();

    /**
     * ConcurrentHashMap makes single gets and puts thread-safe and rejects null keys and values;
     * the lists stored in it are plain ArrayLists with no locking of their own.
     */
    private Map<String, List<SessionEvent>> eventsMap = new ConcurrentHashMap<String, List<SessionEvent>>();

    public Map<String, List<SessionEvent>> getEventsMap() {
        return eventsMap;
    }

    public void setEventsMap(Map<String, List<SessionEvent>> eventsMap) {
        // Copies into a new map, so later changes to the caller's map are not seen here; a null
        // map or any null value throws NullPointerException.
        this.eventsMap = new ConcurrentHashMap<String, List<SessionEvent>>(eventsMap);
    }

    /**
     * Creates and stores an empty list on first access; synchronized, so two threads asking for
     * the same new session get the same list.
     */
    public synchronized List<SessionEvent> getEvents(final String sessionGroupId, final String sessionId) {
        // Example: group "g1" and session "s1" give key "g1/s1"; null ids become "null/null".
        final String key = getKeyForSession(sessionGroupId, sessionId);
        List<SessionEvent> sessionEvents = eventsMap.get(key);
        if (sessionEvents == null) {
            sessionEvents = new ArrayList<SessionEvent>();
            eventsMap.put(key, sessionEvents);
        }
        return sessionEvents;
    }

    public void setEvents(final String sessionGroupId, final String sessionId, final List<SessionEvent> events) {
        final String key = getKeyForSession(sessionGroupId, sessionId);
        // A null list makes ConcurrentHashMap throw NullPointerException.
        eventsMap.put(key, events);
    }

    public String getKeyForSession(final String sessionGroupId, final String sessionId) {
        // Ids containing "/" can collide: ("a/b", "c") and ("a", "b/c") both give "a/b/c".
        return String.format("%s/%s", sessionGroupId, sessionId);
    }


    public static class SessionEventsDeserializer implements JsonDeserializer {

        @Override
        public Object deserialize(final JsonElement jsonElement, final Type type,
                                  final JsonDeserializationContext jsonDeserializationContext)
                throws JsonParseException {
            JsonObject rootObject = jsonElement.getAsJsonObject();
            Type mapType = new TypeToken<Map<String, List<SessionEvent>>>() {
            }.getType();
            JsonElement mapElement = rootObject.get("eventsMap");
            // Each list element goes through the SessionEvent deserializer registered on the
            // static Gson.
            Map<String, List<SessionEvent>> eventsMap = gson.fromJson(mapElement, mapType);
            SessionEvents sessionEvents = new SessionEvents();
            // If "eventsMap" is absent, fromJson returns null and this call throws
            // NullPointerException.
            sessionEvents.setEventsMap(eventsMap);
            return sessionEvents;
        }
    }
}
