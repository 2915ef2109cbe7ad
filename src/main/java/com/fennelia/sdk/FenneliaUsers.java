/*
 * Wraps the account endpoints in background tasks. Each public method checks its inputs on the
 * caller's thread, sends one request through FenneliaRequest in doInBackground, and reports only
 * HTTP 200 as success to the FenneliaCallback from onPostExecute. The login methods build a Base64
 * "kind|credential" string. On success they store the returned SessionToken in the sessionToken
 * field and in shared preferences under "gd_session_token"; loginUserWithSessionToken reads that
 * key back and logoutUser removes it. Logout, getUser, getMe and updateUser take their token from
 * sessionToken, so a login must succeed first.
 */
package com.fennelia.sdk;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.fennelia.sdk.entities.SessionToken;
import com.fennelia.sdk.entities.User;
import com.fennelia.sdk.entities.UserProfile;
import com.fennelia.util.Json;
import com.fennelia.util.UtilMisc;
import com.fennelia.util.UtilValidate;

import java.util.Map;

import org.OpenUDID.OpenUDID_manager;
import org.apache.http.HttpStatus;

/**
 * <p>
 * Provides users operations like create a user, login user, update a user.
 * </p>
 */
public class FenneliaUsers {

	private static final String TAG = FenneliaUsers.class.getName();

	/**
	 * Written on the main thread by each login's onPostExecute and cleared by logoutUser; read
	 * from background threads by the requests that act for the current user.
	 */
	private SessionToken sessionToken;
	/**
	 * Profile cached by getMe and reset to null by a successful logout.
	 */
	private UserProfile me;

	/**
	 * Create uninitialized FenneliaUsers objet users operations
	 */
	FenneliaUsers() {

	}

	/**
	 * <p>
	 * Checks is user is logged in into Fennelia database.
	 * </p>
	 * 
	 * @return <code>true</code> is user is logged in, <code>false</code>
	 *         otherwise
	 */
	public boolean isLoggedIn() {
		// The login methods set sessionToken and only logoutUser clears it, so this is true from a
		// successful login on.
		return sessionToken != null;
	}

	/**
	 * <p>
	 * Retrieves Fennelia session token if available. Returns
	 * <code>null</code> if user is not logged in
	 * </p>
	 * 
	 * @return sessionToken
	 */
	public SessionToken getSessionToken() {
		return sessionToken;
	}

	/**
	 * <p>
	 * Creates a user
	 * </p>
	 * 
	 * @param user
	 */
	public void createUser(final User user, final FenneliaCallback<Void> callback) {

		// No input check and no credentials: the body is just the JSON form of user. The callback
		// is always reached, with success(null) or failure(null), on the main thread.
		new AsyncTask<Void, Void, FenneliaResponse>() {

			@Override
			protected FenneliaResponse doInBackground(Void... params) {
				try {
					return FenneliaRequest.post("/account/create", Json.toJson(user).toString());
				} catch (Exception e) {
				}
				// A caught exception turns into a fresh response, so onPostExecute always has a
				// non-null object to test.
				return new FenneliaResponse();
			}

			protected void onPostExecute(FenneliaResponse response) {

				// Only exactly 200 counts as success; any other status, 2xx included, goes to
				// failure.
				if (response.getStatusCode() == HttpStatus.SC_OK) {
					callback.success(null);
				} else {
					callback.failure(null);
				}

				super.onPostExecute(response);
			}

		}.execute();

	}

	/**
	 * <p>
	 * Login anonymous user with OpenUDID
	 * </p>
	 * 
	 */
	public void loginUserWithOpenUDID(final FenneliaCallback<Void> callback) {

		// When OpenUDID is not ready this only logs. No task runs and the callback is never
		// called, so callers must wait for OpenUDID to initialise.
		if (OpenUDID_manager.isInitialized()) {

			new AsyncTask<Void, Void, FenneliaResponse>() {

				@Override
				protected FenneliaResponse doInBackground(Void... params) {

					String openUDID = OpenUDID_manager.getOpenUDID();
					// An empty id skips the request and returns the fresh response, which takes
					// the same status check as a server error.
					if (!UtilValidate.isEmpty(openUDID)) {

						// The string is "silent|" followed by the id. NO_WRAP keeps the Base64
						// output on one line, with no trailing newline.
						StringBuffer authBuf = new StringBuffer("silent|").append(openUDID);
						String auth = Base64.encodeToString(authBuf.toString().getBytes(), Base64.NO_WRAP);
						// The same encoded value goes in the JSON body under "Authorization" and
						// is also passed as the auth argument.
						Map<String, Object> map = UtilMisc.toMap("Authorization", auth);

						try {
							return FenneliaRequest.post("/account/login", Json.toJson(map).toString(),
									auth, null, null);
						} catch (Exception e) {
						}
					} else {
						Log.w(TAG, "Unable to get OpenUDID");
					}

					return new FenneliaResponse();
				}

				protected void onPostExecute(FenneliaResponse response) {

					if (response.getStatusCode() == HttpStatus.SC_OK) {

						sessionToken = Json.fromJson(response.getJson(), SessionToken.class);

						// Store session_token for auto-login
						SharedPreferences.Editor prefEditor = Fennelia.getSharedPreferences().edit();
						prefEditor.putString("gd_session_token", sessionToken.session_token);
						// commit writes before callback.success runs, so the success handler and
						// any later loginUserWithSessionToken see the new token.
						prefEditor.commit();

						callback.success(null);
					} else {
						callback.failure(null);
					}

					super.onPostExecute(response);
				}

			}.execute();

		} else {
			Log.w(TAG, "OpenUDID service not initialized yet");
		}

	}

	/**
	 * <p>
	 * Login user with e-mail
	 * </p>
	 * 
	 * @param email
	 * @param password
	 */
	public void loginUserWithEmail(final String email, final String password, final FenneliaCallback<Void> callback) {

		// There is no else branch: an empty email or password sends nothing, logs nothing and
		// never calls the callback.
		if (!UtilValidate.isEmpty(email) && !UtilValidate.isEmpty(password)) {

			new AsyncTask<Void, Void, FenneliaResponse>() {

				@Override
				protected FenneliaResponse doInBackground(Void... params) {

					StringBuffer authBuf = new StringBuffer("email|").append(email).append("|").append(password);
					String auth = Base64.encodeToString(authBuf.toString().getBytes(), Base64.NO_WRAP);
					Map<String, Object> map = UtilMisc.toMap("Authorization", auth);

					try {
						return FenneliaRequest.post("/account/login", Json.toJson(map).toString(), auth, null, null);
					} catch (Exception e) {
					}
					return new FenneliaResponse();
				}

				protected void onPostExecute(FenneliaResponse response) {

					if (response.getStatusCode() == HttpStatus.SC_OK) {

						sessionToken = Json.fromJson(response.getJson(), SessionToken.class);

						// Store session_token for auto-login
						SharedPreferences.Editor prefEditor = Fennelia.getSharedPreferences().edit();
						prefEditor.putString("gd_session_token", sessionToken.session_token);
						prefEditor.commit();

						callback.success(null);
					} else {
						callback.failure(null);
					}

					super.onPostExecute(response);
				}

			}.execute();

		}
	}

	/**
	 * <p>
	 * Login user with facebook
	 * </p>
	 * 
	 * @param fbuid
	 * @param fbAccessToken
	 */
	public void loginUserWithFacebook(final String fbuid, final String fbAccessToken,
			final FenneliaCallback<Void> callback) {

		// If either value is empty this only logs a warning, with no callback.
		if (!UtilValidate.isEmpty(fbuid) && !UtilValidate.isEmpty(fbAccessToken)) {

			new AsyncTask<Void, Void, FenneliaResponse>() {

				@Override
				protected FenneliaResponse doInBackground(Void... params) {

					// Fields are joined in order: "facebook|" + uid + "|" + access token.
					StringBuffer authBuf = new StringBuffer("facebook|").append(fbuid).append("|")
							.append(fbAccessToken);
					String auth = Base64.encodeToString(authBuf.toString().getBytes(), Base64.NO_WRAP);
					Map<String, Object> map = UtilMisc.toMap("Authorization", auth);

					try {
						return FenneliaRequest.post("/account/login", Json.toJson(map).toString(), auth, null, null);
					} catch (Exception e) {
					}
					return new FenneliaResponse();
				}

				protected void onPostExecute(FenneliaResponse response) {

					if (response.getStatusCode() == HttpStatus.SC_OK) {

						sessionToken = Json.fromJson(response.getJson(), SessionToken.class);

						// Store session_token for auto-login
						SharedPreferences.Editor prefEditor = Fennelia.getSharedPreferences().edit();
						prefEditor.putString("gd_session_token", sessionToken.session_token);
						prefEditor.commit();

						callback.success(null);
					} else {
						callback.failure(null);
					}

					super.onPostExecute(response);
				}

			}.execute();

		} else {
			Log.w(TAG, "Invalid facebook credentials");
		}
	}

	/**
	 * <p>
	 * Login user with twitter
	 * </p>
	 * 
	 * @param twuid
	 * @param twTokenSecret
	 * @param twToken
	 */
	public void loginUserWithTwitter(final String twuid, final String twTokenSecret, final String twToken,
			final FenneliaCallback<Void> callback) {

		// All three values are required; otherwise this logs, with no request and no callback.
		if (!UtilValidate.isEmpty(twuid) && !UtilValidate.isEmpty(twTokenSecret) && !UtilValidate.isEmpty(twToken)) {

			new AsyncTask<Void, Void, FenneliaResponse>() {

				@Override
				protected FenneliaResponse doInBackground(Void... params) {

					// Fields are joined as "twitter|uid|tokenSecret|token", in parameter order.
					StringBuffer authBuf = new StringBuffer("twitter|").append(twuid).append("|").append(twTokenSecret)
							.append("|").append(twToken);
					String auth = Base64.encodeToString(authBuf.toString().getBytes(), Base64.NO_WRAP);
					Map<String, Object> map = UtilMisc.toMap("Authorization", auth);

					try {
						return FenneliaRequest.post("/account/login", Json.toJson(map).toString(), auth, null, null);
					} catch (Exception e) {
					}
					return new FenneliaResponse();
				}

				protected void onPostExecute(FenneliaResponse response) {

					if (response.getStatusCode() == HttpStatus.SC_OK) {

						sessionToken = Json.fromJson(response.getJson(), SessionToken.class);

						// Store session_token for auto-login
						SharedPreferences.Editor prefEditor = Fennelia.getSharedPreferences().edit();
						prefEditor.putString("gd_session_token", sessionToken.session_token);
						prefEditor.commit();

						callback.success(null);
					} else {
						callback.failure(null);
					}
					super.onPostExecute(response);
				}

			}.execute();

		} else {
			Log.w(TAG, "Invalid twitter credentials");
		}

	}

	/**
	 * <p>
	 * Login user with the stored session token
	 * </p>
	 */
	public void loginUserWithSessionToken(final FenneliaCallback<Void> callback) {

		// Retrieve stored session token
		final String storedSessionToken = Fennelia.getSharedPreferences().getString("gd_session_token", "");

		// A missing key yields the default "", so before any login or after logoutUser this logs
		// and returns without calling the callback.
		if (!UtilValidate.isEmpty(storedSessionToken)) {

			new AsyncTask<Void, Void, FenneliaResponse>() {

				@Override
				protected FenneliaResponse doInBackground(Void... params) {

					// The stored token is sent back in the "session_token|" form. On success the
					// token in the response overwrites the stored one.
					StringBuffer authBuf = new StringBuffer("session_token|").append(storedSessionToken);
					String auth = Base64.encodeToString(authBuf.toString().getBytes(), Base64.NO_WRAP);
					Map<String, Object> map = UtilMisc.toMap("Authorization", auth);

					try {
						return FenneliaRequest.post("/account/login", Json.toJson(map).toString(), auth, null, null);
					} catch (Exception e) {
					}

					return new FenneliaResponse();
				}

				protected void onPostExecute(FenneliaResponse response) {

					if (response.getStatusCode() == HttpStatus.SC_OK) {

						sessionToken = Json.fromJson(response.getJson(), SessionToken.class);

						// Store session_token for auto-login
						SharedPreferences.Editor prefEditor = Fennelia.getSharedPreferences().edit();
						prefEditor.putString("gd_session_token", sessionToken.session_token);
						prefEditor.commit();

						callback.success(null);
					} else {
						callback.failure(null);
					}

					super.onPostExecute(response);
				}

			}.execute();

		} else {
			Log.w(TAG, "Invalid session token credentials");
		}

	}

	/**
	 * <p>
	 * Log out actual user if logged in
	 * </p>
	 */
	public void logoutUser(final FenneliaCallback<Void> callback) {

		if (!UtilValidate.isEmpty(sessionToken)) {

			new AsyncTask<Void, Void, FenneliaResponse>() {

				@Override
				protected FenneliaResponse doInBackground(Void... params) {

					// The token is sent both in the body and as the X-Fennelia-SessionToken
					// header.
					Map<String, Object> map = UtilMisc.toMap("X-Fennelia-SessionToken", sessionToken.session_token);

					try {
						// No Authorization value is sent; the token goes as the session-token
						// argument.
						return FenneliaRequest.post("/account/logout", Json.toJson(map).toString(), null,
								sessionToken.session_token, null);
					} catch (Exception e) {
					}

					return new FenneliaResponse();
				}

				protected void onPostExecute(FenneliaResponse response) {

					if (response.getStatusCode() == HttpStatus.SC_OK) {

						// The fields and the stored key are cleared only on 200. After a failed
						// logout, isLoggedIn stays true and auto-login still works.
						sessionToken = null;
						me = null;

						// Remove session_token for auto-login
						SharedPreferences.Editor prefEditor = Fennelia.getSharedPreferences().edit();
						prefEditor.remove("gd_session_token");
						prefEditor.commit();

						callback.success(null);

					} else {
						callback.failure(null);
					}

					super.onPostExecute(response);
				}

			}.execute();

		} else {
			Log.w(TAG, "You are not logged in!");
		}

	}

	/**
	 * <p>
	 * Retrieve a users's profile information
	 * </p>
	 * 
	 * @param userId
	 */
	public void getUser(final String userId, final FenneliaCallback<UserProfile> callback) {

		// An empty id logs and returns without calling the callback.
		if (!UtilValidate.isEmpty(userId)) {

			new AsyncTask<Void, Void, FenneliaResponse>() {

				@Override
				protected FenneliaResponse doInBackground(Void... params) {

					Map<String, Object> map = UtilMisc.toMap("_id", userId);

					try {
						// Without a login, sessionToken is null here. The NullPointerException is
						// caught below and the caller gets failure(null).
						return FenneliaRequest.post("/account/retrieve", Json.toJson(map).toString(), null,
								sessionToken.session_token, null);
					} catch (Exception e) {
					}

					return new FenneliaResponse();
				}

				protected void onPostExecute(FenneliaResponse response) {

					if (response.getStatusCode() == HttpStatus.SC_OK) {
						// Unlike getMe, the fetched profile is not cached in me.
						UserProfile profile = Json.fromJson(response.getJson(), UserProfile.class);
						callback.success(profile);
					} else {
						callback.failure(null);
					}
					super.onPostExecute(response);
				}

			}.execute();

		} else {
			Log.w(TAG, "Empty userId. Avoiding to ask Fennelia servers");
		}
	}

	/**
	 * <p>
	 * Gets logged in user's (me) information
	 * </p>
	 * <p>
	 * Does nothing if there is no session token
	 * </p>
	 */
	public void getMe(final FenneliaCallback<UserProfile> callback) {

		// There is no else branch: without a token nothing is logged and the callback is never
		// called.
		if (sessionToken != null) {

			new AsyncTask<Void, Void, FenneliaResponse>() {

				@Override
				protected FenneliaResponse doInBackground(Void... params) {

					try {
						// A GET carrying only the token, with no body.
						return FenneliaRequest.get("/account/me", sessionToken.session_token);
					} catch (Exception e) {
					}

					return new FenneliaResponse();
				}

				protected void onPostExecute(FenneliaResponse response) {

					if (response.getStatusCode() == HttpStatus.SC_OK) {
						// The profile is cached in me before the callback sees it.
						me = Json.fromJson(response.getJson(), UserProfile.class);
						callback.success(me);
					} else {
						callback.failure(null);
					}
					super.onPostExecute(response);
				}

			}.execute();

		}
	}

	/**
	 * <p>
	 * Update actual user information.
	 * </p>
	 * 
	 * @param profile
	 *            user profile to update
	 * @param overwrite
	 *            <code>true</code> to do a complete information replace or
	 *            <code>false</code> to do a partial update
	 */
	public void updateUser(final Map<String, Object> profile, final boolean overwrite,
			final FenneliaCallback<UserProfile> callback) {

		// false sends a POST for a partial update; true sends a PUT to the same path for a full
		// replace. Both serialise the map as given and need a login; without one, the token lookup
		// throws and ends in failure(null).
		if (!overwrite) {

			new AsyncTask<Void, Void, FenneliaResponse>() {

				@Override
				protected FenneliaResponse doInBackground(Void... params) {

					try {
						return FenneliaRequest.post("/account/update", Json.toJson(profile).toString(), null,
								sessionToken.session_token, null);
					} catch (Exception e) {
					}

					return new FenneliaResponse();
				}

				protected void onPostExecute(FenneliaResponse response) {

					if (response.getStatusCode() == HttpStatus.SC_OK) {
						UserProfile profile = Json.fromJson(response.getJson(), UserProfile.class);
						callback.success(profile);
					} else {
						callback.failure(null);
					}
					super.onPostExecute(response);
				}

			}.execute();

		} else {

			new AsyncTask<Void, Void, FenneliaResponse>() {

				@Override
				protected FenneliaResponse doInBackground(Void... params) {

					try {
						return FenneliaRequest.put("/account/update", Json.toJson(profile).toString(),
								sessionToken.session_token);
					} catch (Exception e) {
					}

					return new FenneliaResponse();
				}

				protected void onPostExecute(FenneliaResponse response) {

					if (response.getStatusCode() == HttpStatus.SC_OK) {
						UserProfile profile = Json.fromJson(response.getJson(), UserProfile.class);
						callback.success(profile);
					} else {
						callback.failure(null);
					}
					super.onPostExecute(response);
				}

			}.execute();

		}
	}

	/**
	 * <p>
	 * Change password for user with email <code>email</code>.
	 * </p>
	 * 
	 * @param email
	 * @param currentPassword
	 * @param newPassword
	 */
	public void changePassword(final String email, final String currentPassword, final String newPassword,
			final FenneliaCallback<Void> callback) {

		if (!UtilValidate.isEmpty(email) && !UtilValidate.isEmpty(currentPassword)
				&& !UtilValidate.isEmpty(newPassword)) {

			new AsyncTask<Void, Void, FenneliaResponse>() {

				@Override
				protected FenneliaResponse doInBackground(Void... params) {

					// Authenticates with the current email and password, in the same "email|..."
					// form loginUserWithEmail uses, while the body carries only the new password.
					// No session token is sent, so this does not need a login.
					StringBuffer authBuf = new StringBuffer("email|").append(email).append("|")
							.append(currentPassword);
					String auth = Base64.encodeToString(authBuf.toString().getBytes(), Base64.NO_WRAP);
					Map<String, Object> map = UtilMisc.toMap("password", newPassword);

					try {
						return FenneliaRequest.post("/account/password/change", Json.toJson(map).toString(), auth,
								null, null);
					} catch (Exception e) {
					}

					return new FenneliaResponse();
				}

				protected void onPostExecute(FenneliaResponse response) {

					if (response.getStatusCode() == HttpStatus.SC_OK) {
						callback.success(null);
					} else {
						callback.failure(null);
					}

					super.onPostExecute(response);
				}

			}.execute();

		} else {
			Log.w(TAG, "Missing information to perform password change.");
		}

	}

	/**
	 * <p>
	 * Reset user password with email address <code>email</code>.
	 * </p>
	 * 
	 * @param email
	 */
	public void resetPassword(final String email, final FenneliaCallback<Void> callback) {

		if (!UtilValidate.isEmpty(email)) {

			new AsyncTask<Void, Void, FenneliaResponse>() {

				@Override
				protected FenneliaResponse doInBackground(Void... params) {

					Map<String, Object> map = UtilMisc.toMap("email", email);

					try {
						// The email goes in the body, with no Authorization header and no session
						// token, since the user who resets is not logged in.
						return FenneliaRequest.post("/account/password/reset", Json.toJson(map).toString());
					} catch (Exception e) {
					}

					return new FenneliaResponse();
				}

				protected void onPostExecute(FenneliaResponse response) {

					if (response.getStatusCode() == HttpStatus.SC_OK) {
						callback.success(null);
					} else {
						callback.failure(null);
					}

					super.onPostExecute(response);
				}

			}.execute();

		} else {
			Log.w(TAG, "email field is required to reset password");
		}

	}

}
