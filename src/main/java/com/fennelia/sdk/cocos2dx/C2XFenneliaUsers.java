package com.fennelia.sdk.cocos2dx;

import com.edenicgames.fennelia.sdk.Sample;
import com.fennelia.sdk.Fennelia;
import com.fennelia.sdk.entities.Credentials;
import com.fennelia.sdk.entities.SessionToken;
import com.fennelia.sdk.entities.User;

public class C2XFenneliaUsers {
	
	private static String TAG = "C2XGamedoniaUsers";

	public static boolean isLoggedIn() {
		return Fennelia.getUsers().isLoggedIn();
	}

	public static String getSessionToken() {
		SessionToken sessionToken = Fennelia.getUsers().getSessionToken();
		 // Returns an empty string instead of null when there is no session, so native callers
		 // always get a string.
		 return (sessionToken != null) ? sessionToken.session_token : "";
	}	

	/**
	 * Implemented in native code; receives the pointer given to createUser unchanged.
	 */
	private static native void callback(long callback);

	/**
	 * Builds a local anonymous user and notifies native code
	 * 
	 * @param callback native callback pointer
	 */
	public static void createUser(final long callback) {

		// Create credentials object with a time-based id
		Credentials credentials = new Credentials();
		// The id is the current time in milliseconds, so users created in the same millisecond
		// share it.
		credentials.setOpen_udid(Long.toString(System.currentTimeMillis()));

		// Create new user info
		User user = new User();
		user.setCredentials(credentials);

		new Sample();

		// Callback that user is created
		C2XFenneliaUsers.callback(callback);

	}

}
