/*
 * Groups the image diffs taken at one timestamp with the scale factor, size and full-screen flag
 * they share. Diffs are only appended one at a time, and Gson names the flag "fs" in JSON while
 * other fields keep their names.
 */
package com.mitetia.mobileReplay.domain;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class DiffSet {

    private long timestamp;
    private float scaleFactor;
    /**
     * Starts empty rather than null, so addDiff works on a fresh instance.
     */
    private List<ImageDiff> diffs = new ArrayList<ImageDiff>();
    private int width;
    private int height;

    @SerializedName("fs")
    private boolean isFullScreen;


    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void addDiff(ImageDiff diff) {
        diffs.add(diff);
    }

    /**
     * Returns the backing list itself, so changes made through it change this set.
     */
    public List<ImageDiff> getDiffs() {
        return diffs;
    }

    public float getScaleFactor() {
        return scaleFactor;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isFullScreen() {
        return isFullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        isFullScreen = fullScreen;
    }
}
