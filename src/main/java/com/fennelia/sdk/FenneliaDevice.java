/*
 * Registers a GDDeviceProfile on an AsyncTask: it POSTs the profile as JSON to /device/register
 * with no auth, session token or game id. It calls success(null) only on status 200, and
 * failure(null) otherwise or after any caught exception.
 */
package com.fennelia.sdk;

import android.os.AsyncTask;

import com.fennelia.util.Json;

import org.apache.http.HttpStatus;

public class FenneliaDevice {

	FenneliaDevice() {

	}

	public void registerDevice(final GDDeviceProfile device, final FenneliaCallback<Void> callback) {
		new AsyncTask<Void, Void, FenneliaResponse>() {
			@Override
			protected FenneliaResponse doInBackground(Void... params) {
				FenneliaResponse response;

				try {
					response = FenneliaRequest.post("/device/register", Json.toJson(device).toString(), null,
							null, null);

				} catch (Exception ex) {
					response = new FenneliaResponse();
				}

				return response;
			}

			@Override
			protected void onPostExecute(FenneliaResponse response) {
				if (response.getStatusCode() == HttpStatus.SC_OK) {
					callback.success(null);
				} else {
					callback.failure(null);
				}

				super.onPostExecute(response);
			}
		}.execute();
	}
}
