package com.mitetia.sdk.json;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.mitetia.mobileReplay.domain.SessionEventData;

import java.lang.reflect.Type;

/**
 * Writes any SessionEventData with the name of its concrete class under {@link #CLASS_KEY}, and
 * reads it back as that class, so the subtype survives a round trip through JSON.
 */
public class CustomJsonProcessor implements JsonSerializer<SessionEventData>, JsonDeserializer<SessionEventData> {

    private static final String CLASS_KEY = "class";

    // Without the hierarchy adapter, so the fields of the concrete class are written and read.
    private static final Gson plainGson = new Gson();

    @Override
    public JsonElement serialize(SessionEventData src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = plainGson.toJsonTree(src, src.getClass()).getAsJsonObject();
        // The fully qualified name, so moving or renaming an event class makes stored JSON
        // unreadable.
        object.addProperty(CLASS_KEY, src.getClass().getName());
        return object;
    }

    @Override
    public SessionEventData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        try {
            // The stored name must name a SessionEventData subclass, or the cast fails; an unknown
            // class surfaces as JsonParseException.
            return (SessionEventData) plainGson.fromJson(object, Class.forName(object.get(CLASS_KEY).getAsString()));
        } catch (ClassNotFoundException e) {
            throw new JsonParseException(e);
        }
    }
}
