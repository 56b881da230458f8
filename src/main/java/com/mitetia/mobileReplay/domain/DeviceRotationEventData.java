/*
 * Carries one device orientation change as session event data: the orientation plus the width and
 * height then in effect, reported under the event name "interfaceOrientation". equals and hashCode
 * both use exactly these three fields, so they agree for any two instances.
 */
package com.mitetia.mobileReplay.domain;

/**
 * Event data for device orientation changes
 * 
 */
public class DeviceRotationEventData extends SessionEventData {

    public static enum RotationType {
        /**
         * Each constant's label equals its own name, which toString returns.
         */
        LEFT("LEFT"), RIGHT("RIGHT"), PORTRAIT("PORTRAIT"), DOWN("DOWN"), UNDEFINED("UNDEFINED");
        private String type;

        private RotationType(String type) {
            this.type = type;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Enum#toString()
         */
        @Override
        public String toString() {
            return type;
        }
    }

    private RotationType orientation;

    private int width;
    
    private int height;

    /**
     * Parameter order is height, orientation, width, so swapping the two ints still compiles and
     * silently stores them the wrong way round.
     */
    public DeviceRotationEventData(final int height, final RotationType orientation, final int width) {
        super();
        this.height = height;
        this.orientation = orientation;
        this.width = width;
    }
    
    /**
     * Leaves orientation null and both sizes 0, a state equals and hashCode both accept.
     */
    public DeviceRotationEventData() {
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public RotationType getOrientation() {
        return orientation;
    }

    public void setOrientation(RotationType orientation) {
        this.orientation = orientation;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DeviceRotationEventData)) return false;

        final DeviceRotationEventData eventData = (DeviceRotationEventData) o;

        if (height != eventData.height) return false;
        if (width != eventData.width) return false;
        // Enum constants are singletons, so comparing references is exact and also counts two null
        // orientations as equal.
        if (orientation != eventData.orientation) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // A null orientation, as after the no-argument constructor, hashes as 0, matching equals.
        int result = orientation != null ? orientation.hashCode() : 0;
        // Example: with a null orientation, width 2 and height 3, the result is (0*31+2)*31+3 =
        // 65.
        result = 31 * result + width;
        result = 31 * result + height;
        return result;
    }

	@Override
	public String getEventName() {
		return "interfaceOrientation";
	}
}
