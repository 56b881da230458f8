/*
 * Bundles one captured screen bitmap with its capture time, scale factor and the session group and
 * session it belongs to. scaleFactor has neither getter nor setter, so it can only be given
 * through the constructor.
 */
package com.mitetia.mobileReplay.domain;

import android.graphics.Bitmap;

public class ScreenCap {

    private Bitmap bitmap;
    private long timeStamp;
    private String sessionGroupId;
    private String sessionId;
    private float scaleFactor;

    /**
     * There is no no-argument constructor, so every instance starts with all five values; the
     * bitmap is kept by reference.
     */
    public ScreenCap(final Bitmap bitmap, final float scaleFactor, final String sessionGroupId,
                     final String sessionId, final long timeStamp) {
        super();
        this.bitmap = bitmap;
        this.scaleFactor = scaleFactor;
        this.sessionGroupId = sessionGroupId;
        this.sessionId = sessionId;
        this.timeStamp = timeStamp;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getSessionGroupId() {
        return sessionGroupId;
    }

    public void setSessionGroupId(String sessionGroupId) {
        this.sessionGroupId = sessionGroupId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
