/*
 * Performs one blocking Graph API call on its own thread and reports the outcome to a native
 * callback as a JSON message. sendResult is shared with DialogActivity, so both send the same
 * message shape: method plus either result or error.
 */
package com.fennelia.sdk.social;

import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.fennelia.sdk.cocos2dx.FenneliaNDKGlue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one Graph request on FenneliaSDKFacebook.session and sends its result to the named native
 * callback.
 */
public class RequestThread extends Thread {

	private final String graphPath;
	private final Bundle parameters;
	private final String httpMethod;
	private final String callback;

	public RequestThread(String graphPath, Bundle parameters, String httpMethod, String callback) {
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	@Override
	public void run() {
		// executeAndWait blocks, which is why this runs on its own thread. httpMethod must be an
		// exact HttpMethod constant name such as "GET" or "POST"; otherwise valueOf throws on this
		// thread.
		Response response = new Request(FenneliaSDKFacebook.session, graphPath, parameters,
				HttpMethod.valueOf(httpMethod)).executeAndWait();
		FacebookRequestError error = response.getError();
		if (error == null) {
			sendResult(callback, response.getGraphObject().getInnerJSONObject(), null);
		} else {
			sendResult(callback, null, error.getErrorMessage());
		}
	}

	/**
	 * Sends {"method": callback, "result": result}, or {"method": callback, "error": error} when
	 * there is no result.
	 */
	static void sendResult(String callback, JSONObject result, String error) {
		try {
			JSONObject params = new JSONObject();
			params.put("method", callback);
			if (result != null) {
				params.put("result", result);
			} else {
				params.put("error", error);
			}
			FenneliaNDKGlue.sendMessageWithParameters(params);
		} catch (JSONException e) {
			// Rethrown unchecked because the caller is a thread body or a listener and can't
			// declare it.
			throw new IllegalStateException(e);
		}
	}
}
