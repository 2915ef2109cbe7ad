package com.facebook;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph request: no Graph API is reached. An open session gets
 * back what the request was given, as {"path", "method", "parameters"}.
 */
public class Request {

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
	}

	public Response executeAndWait() {
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError("Session is not open"));
		}
		try {
			final JSONObject json = new JSONObject().put("path", graphPath).put("method", httpMethod.name())
					.put("parameters", toJson(parameters));
			return new Response(() -> json, null);
		} catch (JSONException e) {
			return new Response(null, new FacebookRequestError(e.getMessage()));
		}
	}

	static JSONObject toJson(Bundle bundle) throws JSONException {
		JSONObject json = new JSONObject();
		if (bundle != null) {
			for (String key : bundle.keySet()) {
				json.put(key, String.valueOf(bundle.get(key)));
			}
		}
		return json;
	}
}
