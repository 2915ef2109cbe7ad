/*
 * Turns every HTTP answer, errors included, into a FenneliaResponse instead of throwing for a
 * non-2xx status.
 */
package com.fennelia.sdk;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Builds a FenneliaResponse from the HTTP status and body, whatever the status is.
 */
public class FenneliaResponseHandler implements ResponseHandler<FenneliaResponse> {

	@Override
	public FenneliaResponse handleResponse(HttpResponse response) throws IOException {
		// A response with no entity gives a null json rather than an empty string; the body is
		// read as UTF-8.
		String json = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
		return new FenneliaResponse(response.getStatusLine().getStatusCode(), json);
	}
}
