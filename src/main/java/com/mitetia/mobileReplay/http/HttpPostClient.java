/*
 * Posts JSON to a URL with Apache HttpClient and reports the outcome through a Callback. The
 * object overloads serialize with one shared Gson instance. The JSON overloads wrap the text in an
 * HttpPost whose body is set by the inherited prepareBody. The protected execute then sends it and
 * maps the status code or exception to onSuccess or onFailure. Overloads without a zip flag pass
 * false.
 */
package com.mitetia.mobileReplay.http;

import android.util.Log;

import com.mitetia.mobileReplay.util.LogUtil;
import com.google.gson.Gson;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;

public class HttpPostClient extends AbstractRestServiceClient {

	private static Gson gson = new Gson();

	@Override
	public void execute(String url, Object object, Callback callback, String contentType) {
		execute(url, object, callback, contentType, false);
	}
	
	@Override
	public void execute(String url, Object object, Callback callback, String contentType, boolean zip) {
		
		String json = gson.toJson(object);
		
		if (json == null) {
			Log.e("FORESEE_CAPTURE", String.format("HTTPPostClient: Error serialising object: %s", object.toString()));
			callback.onFailure(false); 
		}
		 
		executeJson(url, json, callback, contentType, zip);
		
	}
	
	@Override
	public void executeJson(String url, String json, Callback callback, String contentType) {
		executeJson(url, json, callback, contentType, false);
	}
	
	@Override
	public void executeJson(String url, String json, Callback callback, String contentType, boolean zip) {
		
		HttpPost postRequest = new HttpPost(url);
		
		prepareBody(postRequest, json, contentType, zip);

		execute(postRequest, callback);
	}

	/**
	 * Sends the request and tells the callback how it ended.
	 */
	protected void execute(HttpPost postRequest, Callback callback) {
		// A client is obtained from the base class on every call, and its connection manager is
		// shut down in the finally block, so it can't be reused after this method returns.
		HttpClient httpClient = getHttpClient();
		LogUtil.d("Http request to %s", postRequest.getURI());
		HttpResponse response;

		try {
			
			//invokes request to server
			response = httpClient.execute(postRequest);

			int responseCode = response.getStatusLine().getStatusCode();
			// Only 200, 201, 202 and 204 count as success; any other code that reaches here is
			// logged and reported as onFailure(false).
			switch (responseCode) {
			case HttpStatus.SC_OK:
			case HttpStatus.SC_ACCEPTED:
			case HttpStatus.SC_CREATED:
			case HttpStatus.SC_NO_CONTENT:
				callback.onSuccess();
				break;
			default:
				Log.e("FORESEE_CAPTURE", String.format("Service call returned code: %d", responseCode));
				callback.onFailure(false);
				 
			} 
			LogUtil.d("Http response: %d", responseCode);
				
		} catch (Exception e) {
			
			// a failed connection is reported separately from other errors
			if (e.getClass().equals(HttpHostConnectException.class)) {
				callback.onFailure(true);
			} else {
				Log.e("FORESEE_CAPTURE", e.getMessage(), e);		
				callback.onFailure(false);	
			}
			
		} finally {
			// Each call has its own client: closing it releases the connection and its socket.
			httpClient.getConnectionManager().shutdown();
		}
		
		
	}

}
