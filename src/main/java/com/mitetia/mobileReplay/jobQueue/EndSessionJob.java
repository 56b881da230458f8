/*
 * Finalizes a session's events when it ends. execute reads the recorded event JSON and parses it
 * into SessionEvents. It appends the events that queued jobs wrote to jobQueueEvents.json,
 * persists the merged set, and then asks the repository to prepare the session's captures. If no
 * event JSON exists, nothing happens; if any step throws, the session's data is deleted instead.
 */
package com.mitetia.mobileReplay.jobQueue;

import android.app.Application;
import android.util.Log;

import com.mitetia.mobileReplay.data.SessionRepository;
import com.mitetia.mobileReplay.domain.SessionEvent;
import com.mitetia.mobileReplay.domain.SessionEventData;
import com.mitetia.mobileReplay.domain.SessionEvents;
import com.mitetia.mobileReplay.tasks.DeleteSessionDataTask;
import com.mitetia.sdk.json.CustomJsonProcessor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class EndSessionJob extends AbstractQueueableSessionJob {

	/**
	 * Custom adapters are registered so that SessionEvents, SessionEvent and every
	 * SessionEventData subtype are read through their own deserializers rather than by reflection.
	 */
	private static Gson gson = new GsonBuilder()
		.registerTypeAdapter(SessionEvents.class, new SessionEvents.SessionEventsDeserializer())
		.registerTypeAdapter(SessionEvent.class, new SessionEvent.SessionEventDeserializer())
		.registerTypeHierarchyAdapter(SessionEventData.class, new CustomJsonProcessor())
		.create();
	
	public EndSessionJob(String groupId, String sessionId) {
		super(groupId, sessionId);
	}
	
	public EndSessionJob() {}

	private SessionEvents sessionEvents;

	public SessionEvents getSessionEvents() {
		return sessionEvents;
	}

	public void setSessionEvents(SessionEvents sessionEvents) {
		this.sessionEvents = sessionEvents;
	}

	@Override
	public void execute(Application application,
			SessionRepository sessionRepository) {

		try {
			
			String json = sessionRepository.retrieveSessionEventJson(this.groupId, this.sessionId);
			if (json != null) {
				
				// The anonymous TypeToken subclass keeps the List<SessionEvent> element type that
				// erasure would otherwise lose.
				Type listType = new TypeToken<List<SessionEvent>>() {}.getType();
				List<SessionEvent> sessionEventList = gson.fromJson(json, listType);
				
				sessionEvents = new SessionEvents();
				sessionEvents.setEvents(this.groupId, this.sessionId, sessionEventList);
				
				// retrieve and merge session events recorded by the job queue
				SessionEvents tmp = sessionRepository.retrieveSessionEvents(this.groupId, this.sessionId, "jobQueueEvents.json");		
				// Job-queue events are appended after the recorded ones without reordering; the
				// merge must happen before persisting so the saved file holds both.
				sessionEvents.getEvents(this.groupId, this.sessionId).addAll(tmp.getEvents(this.groupId, this.sessionId));
										
				sessionRepository.persistSessionEvents(this.groupId, this.sessionId, sessionEvents);					
				sessionRepository.prepareSessionCaptures(this.groupId, this.sessionId);
				
			}	
		} catch (Exception e) {
			
			Log.e("FORESEE_DATA_CAPS", "There was a problem saving the capture file. Session will be deleted");
			Log.e("FORESEE_DATA_CAPS", e.toString());
			
			DeleteSessionDataTask task = new DeleteSessionDataTask(application, this.groupId, this.sessionId);
			task.execute();

		}
		
	}
	
	@Override
	public String getShortDescription() {
		return "End session";
	}

	@Override
	public String getDescription() {
		return String.format("[groupId => %s, sessionId => %s]", this.groupId, this.sessionId);
	}

}
