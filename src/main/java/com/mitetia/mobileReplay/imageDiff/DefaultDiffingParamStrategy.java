/*
 * Derives diffing parameters from the default display: the region size is computed once from the
 * screen area and cached, and the tolerance is fixed at zero.
 */
package com.mitetia.mobileReplay.imageDiff;

import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

public class DefaultDiffingParamStrategy implements DiffingParamStrategy {
	
	private WindowManager windowManager;
	private int regionSize;
	
	public DefaultDiffingParamStrategy(WindowManager windowManager) {		
		// Integer.MIN_VALUE marks the size as not yet computed; getDiffRegionSize replaces it on
		// the first call.
		regionSize = Integer.MIN_VALUE;
		this.windowManager = windowManager;
	}

	protected int determineRegionSize() {
		
		Display display = windowManager.getDefaultDisplay();
		
		int width, height;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			//these methods weren't available before API 13
			Point size = new Point();
			display.getSize(size);
			width = size.x;
			height = size.y;			
		} else {
			width = display.getWidth();
			height = display.getHeight();	
		}

		// This is the side of a square covering 1% of the screen area: 1080 x 1920 gives
		// sqrt(20736) = 144.
		int result = (int) Math.round(Math.sqrt(width * height * .01f));
		Log.d("FORESEE_CAPTURE", String.format("Calculating diff region size for %d x %d => %d", width, height, result));
		
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.mitetia.mobileReplay.imageDiff.DiffingParamStrategy#getDiffRegionSize()
	 */
	@Override
	public int getDiffRegionSize() {
		
		if (regionSize == Integer.MIN_VALUE) {
			regionSize = determineRegionSize();
		}
		
		return regionSize;
	}

	/* (non-Javadoc)
	 * @see com.mitetia.mobileReplay.imageDiff.DiffingParamStrategy#getTolerance()
	 */
	@Override
	public int getTolerance() {
		
		return 0;// no tolerance
	}
	
	

}
