package com.fennelia.sdk;

import android.os.AsyncTask;

import com.fennelia.util.Json;

public class FenneliaDevice {

	FenneliaDevice() {

	}

	/**
	 * Registers without a session token or auth header. The device is serialized to JSON, and the
	 * callback only learns success or failure.
	 */
	public void registerDevice(final GDDeviceProfile device, final FenneliaCallback<Void> callback) {
		new AsyncTask<Void, Void, FenneliaResponse>() {
			@Override
			protected FenneliaResponse doInBackground(Void... params) {
				FenneliaResponse response;

				try {
					StringBuffer urlBuf = new StringBuffer("/device/register");

					response = FenneliaRequest.post(urlBuf.toString(), Json.toJson(device).toString(), null,
							null, null);

				} catch (Exception ex) {
					response = new FenneliaResponse();
				}

				return response;
			}

			@Override
			protected void onPostExecute(FenneliaResponse response) {
				if (response.getStatusCode() == 200) {
					callback.success(null);
				} else {
					callback.failure(null);
				}

				super.onPostExecute(response);
			}
		}.execute();
	}
}
