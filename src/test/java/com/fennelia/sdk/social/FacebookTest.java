/*
 * Tests FenneliaSDKFacebook against the Facebook Session and Request stubs. Each login is queued
 * with Session.answerNextLoginWith before the SDK is called. The activity the SDK then asks for is
 * built by hand, since Robolectric only records the intent. Tokens persist in the stub's shared
 * preferences, so the order of init, login and close matters.
 */
package com.fennelia.sdk.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.Session;
import com.fennelia.sdk.SdkTest;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class FacebookTest extends SdkTest {

	/** Starts the activity that the SDK asked for last. */
	private <T extends Activity> T startAsked(Class<T> type) {
		// Takes one recorded intent and runs its activity through setup(), so it is created,
		// started and resumed.
		return Robolectric.buildActivity(type, shadowOf(game).getNextStartedActivity()).setup().get();
	}

	/**
	 * The token must be queued before the SDK opens the session, because the stub reads and clears
	 * it then; a null token makes the login fail.
	 */
	private LoginActivity logIn(String token) {
		Session.answerNextLoginWith(token);
		FenneliaSDKFacebook.openSessionWithPermissions(new String[] { "email" }, "read");
		return startAsked(LoginActivity.class);
	}

	@Test
	public void loginReauthorizeCacheAndClose() {
		FenneliaSDKFacebook.init("app", "suffix");
		assertFalse(FenneliaSDKFacebook.isSessionOpen());

		// there is no Facebook to log in to here
		assertTrue(logIn(null).isFinishing());
		assertTrue(calls.contains("status CLOSED_LOGIN_FAILED null"));
		assertFalse(FenneliaSDKFacebook.isSessionOpen());

		LoginActivity login = logIn("token1");
		assertSame(login, FenneliaSDKFacebook.facebookLoginActivity);
		assertTrue(login.isFinishing());
		assertTrue(calls.contains("status OPENED token1"));
		assertEquals("token1", FenneliaSDKFacebook.getAccessToken());

		// Reauthorizing keeps token1 and adds publish_actions, reported as OPENED_TOKEN_UPDATED.
		FenneliaSDKFacebook.reauthorizeSessionWithPermissions(Arrays.asList("publish_actions"), "publish");
		startAsked(LoginActivity.class);
		assertTrue(calls.contains("status OPENED_TOKEN_UPDATED token1"));
		assertTrue(FenneliaSDKFacebook.session.getPermissions().contains("publish_actions"));

		// the cached token opens the next session for read
		FenneliaSDKFacebook.init("app", "suffix");
		assertTrue(FenneliaSDKFacebook.isSessionOpen());
		assertSame(FenneliaSDKFacebook.session, Session.getActiveSession());

		FenneliaSDKFacebook.closeSessionAndClearTokenInformation();
		assertFalse(FenneliaSDKFacebook.isSessionOpen());
		assertNull(FenneliaSDKFacebook.getAccessToken());
	}

	@Test
	public void sdk2TokenIsMigrated() {
		// A token left under facebook-session is expected to open the session on init and then be
		// removed from there.
		SharedPreferences sdk2 = game.getSharedPreferences("facebook-session", 0);
		sdk2.edit().putString("access_token", "old").commit();
		FenneliaSDKFacebook.init("app", "suffix");
		assertTrue(FenneliaSDKFacebook.isSessionOpen());
		assertEquals("old", FenneliaSDKFacebook.getAccessToken());
		assertNull(sdk2.getString("access_token", null));
	}

	@Test
	public void graphRequestsAndDialogsAnswerTheirCallbacks() throws Exception {
		FenneliaSDKFacebook.init("app", "suffix");
		Bundle parameters = new Bundle();
		parameters.putString("fields", "name");
		// Before any login, both the Graph request and the dialog answer their callbacks with an
		// error, and the dialog's activity still starts and finishes at once.
		FenneliaSDKFacebook.requestWithGraphPath("me", parameters, "GET", "onMe");
		assertEquals("{\"method\":\"onMe\",\"error\":\"Session is not open\"}", nativeMessage().toString());
		FenneliaSDKFacebook.dialog("feed", parameters, "onFeed");
		assertTrue(startAsked(DialogActivity.class).isFinishing());
		assertEquals("{\"method\":\"onFeed\",\"error\":\"Session is not open\"}", nativeMessage().toString());

		logIn("token1");
		// Once logged in, the stubbed Request echoes path, method and parameters, and the dialog
		// result carries the action and its fields.
		FenneliaSDKFacebook.requestWithGraphPath("me", parameters, "GET", "onMe");
		assertEquals("{\"method\":\"onMe\",\"result\":{\"path\":\"me\",\"method\":\"GET\",\"parameters\":{\"fields\":\"name\"}}}",
				nativeMessage().toString());
		FenneliaSDKFacebook.dialog("feed", parameters, "onFeed");
		startAsked(DialogActivity.class);
		JSONObject dialog = nativeMessage().getJSONObject("result");
		assertEquals("feed name", dialog.getString("action") + " " + dialog.getString("fields"));
	}
}
