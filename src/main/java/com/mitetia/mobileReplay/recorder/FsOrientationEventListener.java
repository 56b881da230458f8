/*
 * Turns accelerometer and magnetic-field readings into azimuth, pitch and roll, and publishes them
 * as session events for a fixed session group and id. Each sensor callback stores a copy of the
 * latest reading for its type, and once both types have arrived, every later callback computes an
 * orientation. The first orientation is always published. After that, a reading is considered only
 * once at least 500 ms have passed, and it is published only if some angle moved by 10 degrees or
 * more.
 */
package com.mitetia.mobileReplay.recorder;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.mitetia.mobileReplay.domain.OrientationEventData;
import com.mitetia.mobileReplay.domain.SessionEvent;

import java.util.Date;

/**
 * <p>
 * Listens for device orientation changes and captures, where it builds an
 * {@link OrientationEventData} object for publishing with applicable session group and id
 * </p>
 *
 */
public class FsOrientationEventListener implements SensorEventListener {

    private static final int MATRIX_SIZE = 9;

    private float[] accelerometerValues;
    private float[] magneticValues;
    /**
     * Long.MIN_VALUE marks that no orientation has been seen yet; after that it holds the time of
     * the last considered reading.
     */
    private long timestamp = Long.MIN_VALUE;
    /**
     * Last considered angles, in radians as returned by SensorManager.getOrientation, used as the
     * baseline for the change checks.
     */
    private double currentAzimuth;
    private double currentPitch;
    private double currentRoll;
    private EventPublisher eventPublisher;
    private String sessionGroupId;
    private String sessionId;

    /**
     * Construct a new {@code FsOrientationEventListener} with the applicable
     * event source and an {@link EventPublisher} that can be used to
     * persist the captured event locally or forward it to a web service
     *
     * @param sessionGroupId the event source
     * @param sessionId the session ID
     * @param eventPublisher an eventPublisher to store/forward the captured {@code
     *                       SessionEvent<OrientationEventData>}
     */
    public FsOrientationEventListener(String sessionGroupId, String sessionId, EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
        this.sessionGroupId = sessionGroupId;
        this.sessionId = sessionId;
    }

    public synchronized void onSensorChanged(SensorEvent event) {
        switch(event.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:
                // Copied because the framework may reuse the event's values array between
                // callbacks.
                this.magneticValues = event.values.clone();
                break;
            case Sensor.TYPE_ACCELEROMETER:
                this.accelerometerValues = event.values.clone();
                break;
        }

        // Events of other sensor types leave both arrays unchanged, but they still trigger a
        // computation once both are set.
        if(this.magneticValues != null && this.accelerometerValues != null) {
            captureOrientation();
        }
    }

    private void captureOrientation() {
        float[] rotationMatrixR = new float[MATRIX_SIZE];

        // Builds the 3x3 rotation matrix (nine floats) from the gravity and geomagnetic vectors;
        // the inclination matrix is not requested.
        SensorManager.getRotationMatrix(rotationMatrixR, null,
                this.accelerometerValues, this.magneticValues);

        float[] orientation = new float[3];
        SensorManager.getOrientation(rotationMatrixR, orientation);
        onOrientationEvent(orientation);
    }

    private void onOrientationEvent(float[] orientationValues) {
        long currentTimestamp = new Date().getTime();

        if (timestamp == Long.MIN_VALUE) {
            timestamp = new Date().getTime();
            currentAzimuth = orientationValues[0];
            currentPitch = orientationValues[1];
            currentRoll = orientationValues[2];
            publishOrientation(currentTimestamp, orientationValues);

        } else if ((currentTimestamp - timestamp) >= 500) {
            double azimuth = orientationValues[0];
            double pitch = orientationValues[1];
            double roll = orientationValues[2];

            // Bitwise | evaluates all three checks, and any one angle past the threshold publishes
            // all three.
            boolean valueChanged = isSignificantChange(this.currentAzimuth, azimuth) |
                    isSignificantChange(this.currentPitch, pitch) |
                    isSignificantChange(this.currentRoll, roll);

            if (valueChanged) {
                publishOrientation(currentTimestamp, orientationValues);
            }

            // The baseline and time reset after every considered reading, even an unpublished one,
            // so change is measured only against the previous window. For example, two successive
            // 6-degree moves are never published.
            timestamp = new Date().getTime();
            this.currentAzimuth = orientationValues[0];
            this.currentPitch = orientationValues[1];
            this.currentRoll = orientationValues[2];
        }
    }

    private void publishOrientation(long currentTimestamp, float[] orientationValues) {
        double currentAzimuth = radiansToDegrees(orientationValues[0]);
        double currentPitch = radiansToDegrees(orientationValues[1]);
        double currentRoll = radiansToDegrees(orientationValues[2]);
        // Azimuth and pitch are sign-flipped but roll is not; for example, an azimuth of 0.5 rad
        // becomes about -28.6 degrees.
        currentAzimuth *= -1;
        currentPitch *= -1;

        OrientationEventData eventData = new OrientationEventData(currentAzimuth, currentPitch, currentRoll);
        SessionEvent<OrientationEventData> event = new SessionEvent<>(eventData, currentTimestamp);
        this.eventPublisher.publishSessionEvent(this.sessionGroupId, this.sessionId, event);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        //not implemented
    }

    private static double degreesToRadians(double degrees) {
        return degrees * Math.PI / 180.0;
    }

    private static double radiansToDegrees(double radians) {
        return radians * 180.0 / Math.PI;
    }

    private static boolean isSignificantChange(double currentRotation, double newRotation) {
        // The threshold is 10 degrees in radians, about 0.1745, because the compared values are
        // still in radians.
        return Math.abs(currentRotation - newRotation) >= degreesToRadians(10);
    }
}
