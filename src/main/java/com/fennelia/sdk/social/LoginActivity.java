/*
 * A transparent activity that drives one Facebook login or permission request on the shared
 * session. The intent's extras choose between opening the session and asking an open one for more
 * permissions, and between read and publish permissions. Every status change goes to the native
 * side through FenneliaSDKFacebook.onStatus. While running, the activity registers itself in
 * FenneliaSDKFacebook.facebookLoginActivity and clears that entry on destroy.
 */
package com.fennelia.sdk.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.List;

/**
 * Opens FenneliaSDKFacebook.session with the permissions in its extras, or asks the open session
 * for them when "reauthorize" is set, reports each status change through
 * FenneliaSDKFacebook.onStatus and finishes once the session is open or closed.
 */
public class LoginActivity extends Activity {

	private static final String TAG = "LoginActivity";

	/**
	 * Kept so onActivityResult and onDestroy act on the session this activity opened, even if the
	 * static one is replaced later.
	 */
	private Session session;

	private final Session.StatusCallback statusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Intermediate states are reported too, not only the final one.
			FenneliaSDKFacebook.onStatus(state.name(), session.getAccessToken());
			// Stays open through intermediate states and finishes only once the session is opened
			// or closed.
			if (state.isOpened() || state.isClosed()) {
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FenneliaSDKFacebook.facebookLoginActivity = this;
		session = FenneliaSDKFacebook.session;

		Intent intent = getIntent();
		// The "permissions" extra must be present; Arrays.asList of a null array throws.
		List<String> permissions = Arrays.asList(intent.getStringArrayExtra("permissions"));
		// Any type other than "publish", including a missing one, asks for read permissions.
		boolean publish = "publish".equals(intent.getStringExtra("type"));

		try {
			if (intent.getBooleanExtra("reauthorize", false)) {
				Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(this, permissions);
				request.setCallback(statusCallback);
				if (publish) {
					session.requestNewPublishPermissions(request);
				} else {
					session.requestNewReadPermissions(request);
				}
			} else {
				Session.OpenRequest request = new Session.OpenRequest(this).setPermissions(permissions)
						.setCallback(statusCallback);
				if (publish) {
					session.openForPublish(request);
				} else {
					session.openForRead(request);
				}
			}
		} catch (UnsupportedOperationException exception) {
			Log.e(TAG, "Couldn't ask for permissions: " + exception);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the Facebook login UI's result so the session can complete and call
		// statusCallback.
		session.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Removes the callback first, so a destroyed activity gets no more status calls.
		session.removeCallback(statusCallback);
		FenneliaSDKFacebook.facebookLoginActivity = null;
		super.onDestroy();
	}
}
