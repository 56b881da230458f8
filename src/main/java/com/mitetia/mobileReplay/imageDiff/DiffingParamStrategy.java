/*
 * Supplies the region size and tolerance that configure image diffing.
 */
package com.mitetia.mobileReplay.imageDiff;

public interface DiffingParamStrategy {

	int getDiffRegionSize();

	int getTolerance();
}
