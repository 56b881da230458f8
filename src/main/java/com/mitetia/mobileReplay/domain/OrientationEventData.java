/*
 * Holds one orientation reading as three angles and gives it value equality, so two readings with
 * the same azimuth, pitch and roll compare equal and hash alike.
 */
package com.mitetia.mobileReplay.domain;

/**
 * Event data for the device orientation read from the sensors, in degrees
 */
public class OrientationEventData extends SessionEventData {

    private double azimuth;
    private double pitch;
    private double roll;

    public OrientationEventData(double azimuth, double pitch, double roll) {
        this.azimuth = azimuth;
        this.pitch = pitch;
        this.roll = roll;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OrientationEventData)) return false;
        OrientationEventData that = (OrientationEventData) o;
        // Double.compare counts NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // the bit-based hashCode below.
        return Double.compare(azimuth, that.azimuth) == 0 && Double.compare(pitch, that.pitch) == 0
                && Double.compare(roll, that.roll) == 0;
    }

    @Override
    public int hashCode() {
        // The raw bits of each angle are mixed as a long with factor 31, then the high and low
        // halves are XORed into an int.
        long bits = Double.doubleToLongBits(azimuth);
        bits = 31 * bits + Double.doubleToLongBits(pitch);
        bits = 31 * bits + Double.doubleToLongBits(roll);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String getEventName() {
        return "deviceOrientation";
    }
}
