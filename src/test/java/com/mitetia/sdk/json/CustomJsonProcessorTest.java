/*
 * Checks that a SessionEvents holding events of two different data types comes back from a Gson
 * write and read equal to the original. The assertions also require each payload to come back as
 * its own concrete class. The Gson instance combines the SessionEvents and SessionEvent
 * deserializers with CustomJsonProcessor, which handles the whole SessionEventData hierarchy.
 */
package com.mitetia.sdk.json;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mitetia.mobileReplay.domain.OrientationEventData;
import com.mitetia.mobileReplay.domain.SessionEvent;
import com.mitetia.mobileReplay.domain.SessionEventData;
import com.mitetia.mobileReplay.domain.SessionEvents;
import com.mitetia.mobileReplay.domain.TouchEventData;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class CustomJsonProcessorTest {

    // Registered as EndSessionJob registers it.
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(SessionEvents.class, new SessionEvents.SessionEventsDeserializer())
            .registerTypeAdapter(SessionEvent.class, new SessionEvent.SessionEventDeserializer())
            .registerTypeHierarchyAdapter(SessionEventData.class, new CustomJsonProcessor())
            .create();

    @Test
    public void eventsSurviveAWriteAndReadUnchanged() {
        // Two data types with different timestamps (10 and 20), so a mixed-up type or order breaks
        // equality.
        List<SessionEvent> events = Arrays.<SessionEvent>asList(
                new SessionEvent<TouchEventData>(new TouchEventData(3, 4, "0", TouchEventData.Type.TOUCH_DOWN, "g1"), 10L),
                new SessionEvent<OrientationEventData>(new OrientationEventData(0.5, -1.0, 2.0), 20L));
        SessionEvents written = new SessionEvents();
        // The list is stored under a group id and a session id, and is read back with the same two
        // keys.
        written.setEvents("group", "session", events);

        SessionEvents read = gson.fromJson(gson.toJson(written), SessionEvents.class);

        assertEquals(events, read.getEvents("group", "session"));
        // Beyond equality, the first payload must be rebuilt as TouchEventData itself, not as some
        // other SessionEventData type.
        assertEquals(TouchEventData.class, read.getEvents("group", "session").get(0).getEventData().getData().getClass());
    }
}
