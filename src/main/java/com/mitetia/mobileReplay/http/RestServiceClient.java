/*
 * Contract for sending an object or a prepared JSON string to a URL with a content type and
 * reporting through a Callback; each form has a variant that also takes a zip flag.
 */
package com.mitetia.mobileReplay.http;

public interface RestServiceClient {

	public abstract void execute(String url, Object object, Callback callback, String contentType);

	public abstract void execute(String url, Object object, Callback callback, String contentType, boolean zip);

	public abstract void executeJson(String url, String json, Callback callback, String contentType);

	public abstract void executeJson(String url, String json, Callback callback, String contentType, boolean zip);

}
