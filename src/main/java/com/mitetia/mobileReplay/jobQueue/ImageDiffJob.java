/*
 * Turns a pair of stored screenshots into replay diff data. With both names set, executeDiff
 * compares base and comparand through ImageDiffer, saves each changed rectangle cropped from the
 * comparand as its own JPEG, and records them in a DiffSet. With only a comparand, the whole image
 * is saved as one full-screen diff. The DiffSet is appended to the session's stored diff sets, and
 * an image event stamped with the comparand's timestamp is added to jobQueueEvents.json. That file
 * is rewritten at the end in every case and is the one EndSessionJob merges.
 */
package com.mitetia.mobileReplay.jobQueue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.mitetia.mobileReplay.data.SessionRepository;
import com.mitetia.mobileReplay.domain.DiffSet;
import com.mitetia.mobileReplay.domain.ImageDiff;
import com.mitetia.mobileReplay.domain.ImageEventData;
import com.mitetia.mobileReplay.domain.SessionEvent;
import com.mitetia.mobileReplay.domain.SessionEvents;
import com.mitetia.mobileReplay.imageDiff.ImageDiffer;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageDiffJob extends AbstractQueueableSessionJob {

	private String baseImageName;
	private String comparandImageName;
	/**
	 * Copied into each DiffSet unchanged; it plays no part in the comparison itself.
	 */
	private float scaleFactor;
	/**
	 * Rebuilt from diffTolerance and regionSize on every executeDiff, so setter changes made
	 * before execute take effect.
	 */
	private ImageDiffer differ;
	private int diffTolerance;
	private int regionSize;

	public ImageDiffJob(String groupId, String sessionId, String baseImageName,
			String comparandImageName, float scaleFactor, int diffTolerance, int regionSize) {
		super(groupId, sessionId);
		this.baseImageName = baseImageName;
		this.comparandImageName = comparandImageName;
		this.scaleFactor = scaleFactor;
		this.diffTolerance = diffTolerance;
		this.regionSize = regionSize;
	}

	public ImageDiffJob() {}

	public String getBaseImageName() {
		return baseImageName;
	}

	public void setBaseImageName(String baseImageName) {
		this.baseImageName = baseImageName;
	}

	public String getComparandImageName() {
		return comparandImageName;
	}

	public void setComparandImageName(String comparandImageName) {
		this.comparandImageName = comparandImageName;
	}

	public float getScaleFactor() {
		return scaleFactor;
	}

	public void setScaleFactor(float scaleFactor) {
		this.scaleFactor = scaleFactor;
	}

	@Override
	public void execute(Application application,
			SessionRepository sessionRepository) {
		
		executeDiff(sessionRepository);
		
	}

	@Override
	public String getShortDescription() {
		return "Image diff";
	}

	@Override
	public String getDescription() {

		return String.format("[baseImageName => %s, comparandImageName => %s]",
				baseImageName, comparandImageName);
	}

	public int getDiffTolerance() {
		return diffTolerance;
	}

	public void setDiffTolerance(int diffTolerance) {
		this.diffTolerance = diffTolerance;
	}

	public int getRegionSize() {
		return regionSize;
	}

	public void setRegionSize(int regionSize) {
		this.regionSize = regionSize;
	}

	private void executeDiff(SessionRepository sessionRepository) {

		differ = new ImageDiffer(diffTolerance, regionSize);
		
		Log.d("FORESEE_JOB_QUEUE", String.format("Executing diff on %s and %s. Region size = %d", baseImageName, comparandImageName, regionSize));
		
		// Loaded before any work so that new image events can be appended; it is written back at
		// the end even when no diff was recorded.
		SessionEvents sessionEvents = sessionRepository.retrieveSessionEvents(groupId, sessionId, "jobQueueEvents.json");
		
		if (baseImageName != null && comparandImageName != null) {
			
			Bitmap image1 = sessionRepository.retrieveImage(groupId, sessionId, baseImageName);
			Bitmap image2 = sessionRepository.retrieveImage(groupId, sessionId, comparandImageName);
			// Taken from the comparand's file name. A name not of the form digits plus jpg yields
			// -1, giving diff names such as -1_0.
			long timestamp = ImageDiffJob.getTimeStamp(comparandImageName);
			
			if (image1 != null && image2 != null) {
				
				DiffSet diffSet = new DiffSet();
				diffSet.setScaleFactor(scaleFactor);
				// The set is sized to the comparand, and every rectangle is cropped from it, so
				// results must lie inside image2 or createBitmap throws IllegalArgumentException.
				diffSet.setWidth(image2.getWidth());
				diffSet.setHeight(image2.getHeight());
				diffSet.setTimestamp(timestamp);
				diffSet.setFullScreen(false);
				
				Rect[] results = differ.diff(image1, image2);
				
				Log.d("FORESEE_JOB_QUEUE", String.format("%d diffs identified", results.length));
				
				int i = 0;
				for (Rect rect : results) {
					
					// Example: a rect from (10,20) to (110,70) crops a 100 x 50 bitmap whose
					// top-left corner is at (10,20) in the comparand.
					Bitmap cropped = Bitmap.createBitmap(image2, rect.left, rect.top, rect.width(), rect.height());
					
					// Names count from 0 in result order: timestamp 1234 gives 1234_0, 1234_1 and
					// so on, and the ImageDiff keeps the name without the .jpg extension.
					String diffImageName = String.format("%d_%d", timestamp, i);
					String diffImageFileName = String.format("%s.jpg", diffImageName);
					
					sessionRepository.saveImage(groupId, sessionId, cropped, diffImageFileName);
					
					ImageDiff diff = new ImageDiff(diffImageName, rect.left, rect.top, rect.width(), rect.height());
					diffSet.addDiff(diff);
					
					i++;
				}
				
				// A diff with no changed regions adds neither a DiffSet nor an event.
				if (results.length > 0) {		
					
					List<DiffSet> diffSets = sessionRepository.retrieveDiffSets(groupId, sessionId);
					if (diffSets == null) {
						
						Log.w("FORESEE_JOB_QUEUE", "Diff sets not found.");
						
					} else {
					
						diffSets.add(diffSet);
						
						sessionRepository.persistDiffSets(groupId, sessionId, diffSets);
						
						ImageEventData eventData = new ImageEventData();
						SessionEvent<ImageEventData> event = new SessionEvent<ImageEventData>(eventData, timestamp);	

						sessionEvents.getEvents(groupId, sessionId).add(event);
						
					}
					
				}
				
			} else {
				
				if (image1 == null) {
					Log.w("FORESEE_JOB_QUEUE", String.format("Couldn't load %s", baseImageName));
				}
				
				if (image2 == null) {
					Log.w("FORESEE_JOB_QUEUE", String.format("Couldn't load %s", comparandImageName));
				}
			}			

			
		} else {
			
			// Reached when either name is null; only a present comparand is handled, so a job with
			// no comparand just rewrites the event file.
			if (comparandImageName != null) {
			
				Bitmap image2 = sessionRepository.retrieveImage(groupId, sessionId, comparandImageName);
				long timestamp = ImageDiffJob.getTimeStamp(comparandImageName);
				
				if (image2 != null) {
					
					//without a base image the whole comparand image is stored as a full screen diff
					
					String diffImageName = String.format("%d_%d", timestamp, 0);
					String diffImageFileName = String.format("%s.jpg", diffImageName);
					
					sessionRepository.saveImage(groupId, sessionId, image2, diffImageFileName);
					
					ImageDiff diff = new ImageDiff(diffImageName, 0, 0, image2.getWidth(), image2.getHeight());
					
					List<DiffSet> diffSets = sessionRepository.retrieveDiffSets(groupId, sessionId);
					
					DiffSet diffSet = new DiffSet();
					diffSet.setScaleFactor(scaleFactor);
					diffSet.setWidth(image2.getWidth());
					diffSet.setHeight(image2.getHeight());
					diffSet.setTimestamp(timestamp);
					// Marks this set as a full-screen image: its one diff spans the whole
					// comparand from (0,0).
					diffSet.setFullScreen(true);
					diffSet.addDiff(diff);
					
					diffSets.add(diffSet);
										
					sessionRepository.persistDiffSets(groupId, sessionId, diffSets);
					
					ImageEventData eventData = new ImageEventData();
					SessionEvent<ImageEventData> event = new SessionEvent<ImageEventData>(eventData, timestamp);	
									
					sessionEvents.getEvents(groupId, sessionId).add(event);
					
				}
			}			
		}
		
		sessionRepository.persistSessionEvents(groupId, sessionId, "jobQueueEvents.json", sessionEvents);
	}

	/**
	 * Only a whole name of digits, any one character and jpg matches, because matches() tests the
	 * full string: 1234.jpg gives 1234, while shots/1234.jpg gives -1. A name with no digits, such
	 * as .jpg, matches with an empty group, and Long.valueOf then throws NumberFormatException.
	 */
	private static long getTimeStamp(String filePath) {

		Pattern p = Pattern.compile("([\\d]*)(.jpg)");

		Matcher m = p.matcher(filePath);

		m.find();

		long timeStamp = -1;

		if (m.matches() && m.groupCount() > 0) {
			String timeStampStr = m.group(1);
			timeStamp = Long.valueOf(timeStampStr);
		}

		return timeStamp;
	}
}
