/*
 * Turns one stored screenshot into a full-screen replay frame. execute loads the session's events
 * and the named bitmap. It re-saves the bitmap under a name built from the timestamp in the image
 * name. It then appends a DiffSet holding one whole-image diff to the stored diff sets, adds an
 * image event with the same timestamp, and writes the events back.
 */
package com.mitetia.mobileReplay.jobQueue;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.Log;

import com.mitetia.mobileReplay.data.SessionRepository;
import com.mitetia.mobileReplay.domain.DiffSet;
import com.mitetia.mobileReplay.domain.ImageDiff;
import com.mitetia.mobileReplay.domain.ImageEventData;
import com.mitetia.mobileReplay.domain.SessionEvent;
import com.mitetia.mobileReplay.domain.SessionEvents;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageJob extends AbstractQueueableSessionJob {

    /**
     * Stored image to process; the digits before ".jpg" give the frame timestamp.
     */
    private String imageName;
    /**
     * Copied unchanged into the DiffSet built by execute.
     */
    private float scaleFactor;

    public ImageJob(String groupId, String sessionId, String imageName, float scaleFactor) {
        super(groupId, sessionId);
        this.imageName = imageName;
        this.scaleFactor = scaleFactor;
    }

    /**
     * Leaves imageName null and scaleFactor 0 until the setters run; execute needs imageName set,
     * since getTimeStamp matches against it.
     */
    public ImageJob() {}

    public String getDescription() {
        return String.format("[imageName => %s, scaleFactor => %f]", imageName, scaleFactor);
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    @Override
    public void execute(Application application, SessionRepository sessionRepository) {
        // Loaded before the image check so this same object is written back at the end on both
        // branches.
        SessionEvents sessionEvents = sessionRepository.retrieveSessionEvents(groupId, this.sessionId, "jobQueueEvents.json");
        Bitmap image = sessionRepository.retrieveImage(groupId, this.sessionId, this.imageName);
        long timestamp = getTimeStamp(this.imageName);

        if (image != null) {
            DiffSet diffSet = new DiffSet();
            diffSet.setScaleFactor(this.scaleFactor);
            diffSet.setWidth(image.getWidth());
            diffSet.setHeight(image.getHeight());
            diffSet.setTimestamp(timestamp);
            // The single diff below spans the whole bitmap, from (0,0) to its width and height.
            diffSet.setFullScreen(true);

            // For "1700.jpg" the timestamp is 1700, so the diff name is "1700_0" and the file
            // "1700_0.jpg"; the suffix is always 0.
            String diffImageName = String.format("%d_%d", timestamp, 0);
            String imageFileName = String.format("%s.jpg", diffImageName);
            sessionRepository.saveImage(groupId, sessionId, image, imageFileName);
            Log.d("FORESEE_JOB_QUEUE", String.format("Saved single image: %s.", imageFileName));
            ImageDiff diff = new ImageDiff(diffImageName, 0, 0, image.getWidth(), image.getHeight());
            diffSet.addDiff(diff);
            // Read, append, write: the new set goes after every stored set and the whole list is
            // persisted again.
            List<DiffSet> diffSets = sessionRepository.retrieveDiffSets(groupId, this.sessionId);
            diffSets.add(diffSet);
            sessionRepository.persistDiffSets(groupId, this.sessionId, diffSets);

            ImageEventData imageEventData = new ImageEventData();
            // The event holds an empty ImageEventData and shares the diff set's timestamp.
            SessionEvent<ImageEventData> event = new SessionEvent<>(imageEventData, timestamp);
            sessionEvents.getEvents(groupId, this.sessionId).add(event);
        } else {
            Log.d("FORESEE_JOB_QUEUE", String.format("Image %s not found in %s/%s", this.imageName, groupId, this.sessionId));
        }

        // Runs even when the image is missing, rewriting the events file without a new event.
        sessionRepository.persistSessionEvents(groupId, this.sessionId, "jobQueueEvents.json", sessionEvents);

    }

    @Override
    public String getShortDescription() {
        return "Image job";
    }

    // Reads the numeric timestamp from a "<digits>.jpg" file name; -1 if the name doesn't fit.
    private static long getTimeStamp(String inputString) {
        Pattern pattern = Pattern.compile("([\\d]*)(.jpg)");
        Matcher matcher = pattern.matcher(inputString);
        matcher.find();
        // matches() needs the whole name to fit, so "a1700.jpg" or "1700.jpg.tmp" give -1.
        if (matcher.matches() && matcher.groupCount() > 0) {
            return Long.valueOf(matcher.group(1));
        }
        return -1;
    }

}
