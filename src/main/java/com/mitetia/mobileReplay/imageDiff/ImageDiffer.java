/*
 * Wraps a native image comparison. The static block loads the imagecompare library when the class
 * is initialized, failing with UnsatisfiedLinkError if it can't. diff passes both bitmaps, with
 * the stored tolerance and region size, to the native diffImage.
 */
package com.mitetia.mobileReplay.imageDiff;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class ImageDiffer {

	static {
		System.loadLibrary("imagecompare");
	}

	private float tolerance;
	private int regionSize;
	
	public ImageDiffer(float tolerance, int regionSize) {
		this.tolerance = tolerance;
		this.regionSize = regionSize;
	}
	
	private static native Rect[] diffImage(Bitmap bitmap, Bitmap comparisonBitmap, float tolerance, int regionSize);
	
	/**
	 * Returns the regions in which bitmap and comparisonBitmap differ
	 * 
	 * @param bitmap
	 * @param comparisonBitmap
	 */
	public Rect[] diff(Bitmap bitmap, Bitmap comparisonBitmap) {
		return diffImage(bitmap, comparisonBitmap, tolerance, regionSize);
	}
}
