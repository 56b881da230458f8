/*
 * Wraps one event payload for storage or sending, together with its timestamp, the payload's event
 * name as type, and a format version that starts at CURRENT_VERSION. The no-argument constructor
 * and the setters let a serializer rebuild it field by field. The two-argument constructor derives
 * the type from the payload. Equality and hashing cover all four fields.
 */
package com.mitetia.mobileReplay.domain;

import java.io.Serializable;

/**
 * Wraps one event payload with its time, type (the payload's event name) and format version.
 */
public class SessionEventDataContainer implements Serializable {

    /**
     * Every new container carries this version unless setVersion changes it.
     */
    public static final int CURRENT_VERSION = 1;

    private long timestamp;
    private String type;
    private int version = CURRENT_VERSION;
    private SessionEventData data;

    public SessionEventDataContainer() {
    }

    public SessionEventDataContainer(SessionEventData data, long timestamp) {
        this.data = data;
        this.timestamp = timestamp;
        // The data must not be null here, because its name is read at once. The type is fixed at
        // this point, and a later setData does not change it.
        this.type = data.getEventName();
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public SessionEventData getData() {
        return data;
    }

    public void setData(SessionEventData data) {
        this.data = data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SessionEventDataContainer)) return false;
        SessionEventDataContainer that = (SessionEventDataContainer) o;
        return timestamp == that.timestamp && version == that.version
                && (type == null ? that.type == null : type.equals(that.type))
                && (data == null ? that.data == null : data.equals(that.data));
    }

    @Override
    public int hashCode() {
        // The long timestamp is folded into an int by XORing its halves, and then type, version
        // and data are mixed in with factor 31.
        int result = (int) (timestamp ^ (timestamp >>> 32));
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + version;
        result = 31 * result + (data != null ? data.hashCode() : 0);
        return result;
    }
}
