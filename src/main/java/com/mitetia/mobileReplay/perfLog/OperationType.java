package com.mitetia.mobileReplay.perfLog;

/***
 * Types of operations to log time for
 */
public class OperationType {
	/**
	 * Values are sent as the operation name, so they appear as written in the logs.
	 */
	public static final String IMAGE_CAPTURE = "Image capture";
	public static final String IMAGE_DIFF = "Image diff";
}
