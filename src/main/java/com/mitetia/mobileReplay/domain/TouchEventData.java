/*
 * Holds one touch point of a gesture, with value equality over all five fields. Two points with
 * the same position, pointer, phase and gesture compare equal and hash alike.
 */
package com.mitetia.mobileReplay.domain;

/**
 * Event data for one touch point of a gesture
 */
public class TouchEventData extends SessionEventData {

    /**
     * Enum values are compared by identity in equals, and each one hashes by its own hashCode.
     */
    public static enum Type {
        TOUCH_DOWN, TOUCH_UP, MOVE, TOUCH_MASKED, UNDEFINED
    }

    private int x;
    private int y;
    private String identifier;
    private Type type;
    private String gestureId;

    public TouchEventData(int x, int y, String identifier, Type type, String gestureId) {
        this.x = x;
        this.y = y;
        this.identifier = identifier;
        this.type = type;
        this.gestureId = gestureId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TouchEventData)) return false;
        TouchEventData that = (TouchEventData) o;
        return x == that.x && y == that.y && type == that.type
                && (identifier == null ? that.identifier == null : identifier.equals(that.identifier))
                && (gestureId == null ? that.gestureId == null : gestureId.equals(that.gestureId));
    }

    @Override
    public int hashCode() {
        // For example, x=2 and y=3 start the hash at 65, and then the identifier, type and gesture
        // id are mixed in with factor 31.
        int result = 31 * x + y;
        result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (gestureId != null ? gestureId.hashCode() : 0);
        return result;
    }

    @Override
    public String getEventName() {
        return "touch";
    }
}
