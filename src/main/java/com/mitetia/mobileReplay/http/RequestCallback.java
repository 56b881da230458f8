/*
 * Callback pair reporting success with a tag or failure with an integer code.
 */
package com.mitetia.mobileReplay.http;

public interface RequestCallback {
	public void onSuccess(String tag);
	public void onFailure(int failCode);
}
