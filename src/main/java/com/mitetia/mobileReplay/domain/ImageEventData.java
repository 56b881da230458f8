package com.mitetia.mobileReplay.domain;

/**
 * Event data for image markers
 * 
 */
public class ImageEventData extends SessionEventData {

    public ImageEventData() {
    }

	@Override
	public String getEventName() {
		// Event name written for image markers.
		return "imageMarker";
	}

}
