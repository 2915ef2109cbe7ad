package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3 session, a sign-in service that isn't rebuilt: there is no
 * Facebook to log in to, so a login with no cached token fails, unless a test's own call gives the
 * token to answer with. Tokens are cached per application id in shared preferences. Callbacks are
 * called at once, on the calling thread.
 */
public class Session {

	private static final String TOKEN_CACHE = "com.facebook.SharedPreferencesTokenCachingStrategy";

	private static Session activeSession;
	private static String nextLoginToken;

	private final SharedPreferences cache;
	private final String applicationId;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final List<String> permissions = new ArrayList<String>();
	private SessionState state;
	private String token;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/** Stand-in only, for tests: the next login is granted with this token. */
	public static void answerNextLoginWith(String accessToken) {
		nextLoginToken = accessToken;
	}

	private Session(Context context, String applicationId) {
		this.cache = context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
		this.applicationId = applicationId;
		this.token = cache.getString(applicationId, null);
		this.state = token != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	public static class Builder {
		private final Context context;
		private String applicationId;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(context, applicationId);
		}
	}

	public static class OpenRequest {
		private List<String> permissions = new ArrayList<String>();
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest extends OpenRequest {
		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			super(activity);
			setPermissions(permissions);
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public String getAccessToken() {
		return token;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public void open(AccessToken accessToken, StatusCallback callback) {
		callbacks.add(callback);
		grant(accessToken.getToken(), SessionState.OPENED);
	}

	public void openForRead(OpenRequest request) {
		open(request);
	}

	public void openForPublish(OpenRequest request) {
		open(request);
	}

	private void open(OpenRequest request) {
		if (request != null) {
			add(request);
		}
		// Only a session in CREATED_TOKEN_LOADED reuses its token. From any other state, even an
		// open or closed one, the queued login token is taken and cleared, whereas the Facebook
		// SDK throws for a session that is already opened or closed.
		String granted = state == SessionState.CREATED_TOKEN_LOADED ? token : nextLoginToken;
		nextLoginToken = null;
		if (granted != null) {
			grant(granted, SessionState.OPENED);
		} else {
			setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Log in attempt failed"));
		}
	}

	public void requestNewReadPermissions(NewPermissionsRequest request) {
		requestNewPermissions(request);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		requestNewPermissions(request);
	}

	private void requestNewPermissions(NewPermissionsRequest request) {
		if (!isOpened()) {
			throw new UnsupportedOperationException("Session: new permissions need an open session");
		}
		add(request);
		grant(token, SessionState.OPENED_TOKEN_UPDATED);
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/** No Facebook activity runs here, so no result is for the session. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		cache.edit().remove(applicationId).commit();
		token = null;
		setState(SessionState.CLOSED, null);
	}

	private void add(OpenRequest request) {
		if (request.callback != null) {
			callbacks.add(request.callback);
		}
		// Permissions are only ever appended, so a repeated one is listed twice, and closing keeps
		// them.
		permissions.addAll(request.permissions);
	}

	private void grant(String accessToken, SessionState newState) {
		token = accessToken;
		cache.edit().putString(applicationId, accessToken).commit();
		setState(newState, null);
	}

	private void setState(SessionState newState, Exception exception) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, newState, exception);
		}
	}
}
