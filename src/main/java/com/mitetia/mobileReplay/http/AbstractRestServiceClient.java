package com.mitetia.mobileReplay.http;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * REST Service base client class
 * 
 */
public abstract class AbstractRestServiceClient implements RestServiceClient {

	/**
	 * Builds a new client on every call; the caller shuts it down when its request is done.
	 */
	protected HttpClient getHttpClient() {
		return new DefaultHttpClient();
	}

	protected void prepareBody(HttpPost post, String body, String contentType, boolean isCompressed) {
		try {
			HttpEntity bodyEntity = null;
			if (isCompressed) {
				// Compresses the body bytes in the platform default charset; the second argument
				// is null.
				bodyEntity = AndroidHttpClient.getCompressedEntity(body.getBytes(), null);
			} else {
				// Uncompressed bodies use StringEntity's default charset.
				bodyEntity = new StringEntity(body);
			}
			post.setHeader("Content-Type", contentType);
			post.setEntity(bodyEntity);
		} catch (IOException e) {
			// On IOException the post is left without the header or a body, and the caller is not
			// told.
			Log.e("FORESEE_CAPTURE", e.getMessage(), e);
		}
	}
	
}
