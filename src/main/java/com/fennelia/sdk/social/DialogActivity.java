/*
 * An activity that exists only to show one Facebook web dialog. It reads the dialog method, its
 * parameters and a native callback name from extras prefixed with its own class name. It sends
 * exactly one result or error to that callback through RequestThread.sendResult, then finishes.
 */
package com.fennelia.sdk.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.widget.WebDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the Facebook dialog that FenneliaSDKFacebook.dialog asks for, sends its result to the named
 * native callback and finishes.
 */
public class DialogActivity extends Activity {

	/**
	 * Callers build the extra keys as this prefix plus ".callback", ".method" or ".parameters".
	 */
	public static final String extraPrefix = DialogActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Final so the anonymous listener can capture it.
		final String callback = intent.getStringExtra(extraPrefix + ".callback");
		new WebDialog.Builder(this, FenneliaSDKFacebook.session, intent.getStringExtra(extraPrefix + ".method"),
				intent.getBundleExtra(extraPrefix + ".parameters"))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						// Only the result or only the error is sent, never both.
						if (error == null) {
							RequestThread.sendResult(callback, toJson(values), null);
						} else {
							RequestThread.sendResult(callback, null, error.getMessage());
						}
						// Finishes after either outcome, so the activity never outlives its
						// dialog.
						finish();
					}
				}).build().show();
	}

	private static JSONObject toJson(Bundle values) {
		JSONObject json = new JSONObject();
		try {
			for (String key : values.keySet()) {
				// JSONObject.wrap turns Bundle values such as arrays and collections into JSON
				// types; the only checked failure, a non-finite number, is rethrown unchecked.
				json.put(key, JSONObject.wrap(values.get(key)));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return json;
	}
}
