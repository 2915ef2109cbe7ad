/*
 * Exercises the user API against the backend: when initialize produces the service objects,
 * OpenUDID, email, Facebook, Twitter and stored-token logins, password change and reset, logout,
 * and profile updates. The helpers wrap each call in a Result and wait for it. Many checks use an
 * anonymous Result whose initializer makes the call with itself as the callback. silent() then
 * shows that missing input gets no answer at all rather than a failure.
 */
package com.fennelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fennelia.sdk.entities.Credentials;
import com.fennelia.sdk.entities.User;
import com.fennelia.sdk.entities.UserProfile;
import com.fennelia.util.UtilMisc;

import java.util.Map;

import org.junit.Test;

public class UsersTest extends SdkTest {

	private static FenneliaUsers users() {
		return Fennelia.getUsers();
	}

	private static boolean createUser(String email, String password) throws InterruptedException {
		Credentials credentials = new Credentials();
		credentials.setEmail(email);
		credentials.setPassword(password);
		User user = new User();
		user.setCredentials(credentials);
		Result<Void> created = new Result<Void>();
		users().createUser(user, created);
		return created.get();
	}

	private static boolean loginWithEmail(String email, String password) throws InterruptedException {
		Result<Void> result = new Result<Void>();
		users().loginUserWithEmail(email, password, result);
		return result.get();
	}

	/**
	 * Returns null when the update fails, since value is only set on success.
	 */
	private static UserProfile update(Map<String, Object> profile, boolean overwrite) throws InterruptedException {
		Result<UserProfile> result = new Result<UserProfile>();
		users().updateUser(profile, overwrite, result);
		result.get();
		return result.value;
	}

	@Test
	public void initializeNeedsEverySetting() {
		Fennelia.initialize(KEY, "", backend.getUrl(), VERSION, game);
		// An empty secret makes initialize leave all three services null.
		assertNull(Fennelia.getUsers());
		assertNull(Fennelia.getData());
		assertNull(Fennelia.getDevice());

		Fennelia.initialize(KEY, SECRET, backend.getUrl(), VERSION, game);
		// Once initialized, each getter keeps returning the same instance.
		assertSame(Fennelia.getUsers(), Fennelia.getUsers());
		assertSame(Fennelia.getData(), Fennelia.getData());
		assertSame(Fennelia.getDevice(), Fennelia.getDevice());
	}

	@Test
	public void openUDIDLoginStoresTheSessionAndGetMeLogsIn() throws Exception {
		String token = login();
		// Login also persists the session token under "gd_session_token".
		assertEquals(token, Fennelia.getSharedPreferences().getString("gd_session_token", null));

		Result<UserProfile> me = new Result<UserProfile>();
		users().getMe(me);
		assertTrue(me.get());
		assertTrue(users().isLoggedIn());

		Result<UserProfile> user = new Result<UserProfile>();
		users().getUser(me.value._id, user);
		assertTrue(user.get());
		assertEquals(me.value._id, user.value._id);
		// the same device logs in as the same user
		login();
		users().getMe(me = new Result<UserProfile>());
		assertTrue(me.get());
		assertEquals(user.value._id, me.value._id);

		Result<UserProfile> unknown = new Result<UserProfile>();
		users().getUser("nobody", unknown);
		// An unknown id is answered with a failure.
		assertFalse(unknown.get());
		// An empty id gets no answer at all.
		assertTrue(new Result<UserProfile>() {{ users().getUser("", this); }}.silent());
	}

	@Test
	public void createdUserLogsInWithEmailAndChangesPassword() throws Exception {
		assertTrue(createUser("ann@example.com", "first"));
		// A wrong password is answered with a failure, not silence.
		assertFalse(loginWithEmail("ann@example.com", "wrong"));
		assertTrue(loginWithEmail("ann@example.com", "first"));

		Result<Void> changed = new Result<Void>();
		users().changePassword("ann@example.com", "first", "second", changed);
		assertTrue(changed.get());
		// After the change only the new password works.
		assertFalse(loginWithEmail("ann@example.com", "first"));
		assertTrue(loginWithEmail("ann@example.com", "second"));

		// a user who forgot the password isn't logged in
		Result<Void> logout = new Result<Void>();
		users().logoutUser(logout);
		assertTrue(logout.get());
		Result<Void> reset = new Result<Void>();
		users().resetPassword("ann@example.com", reset);
		// Reset works while logged out; an unknown email is answered with a failure.
		assertTrue(reset.get());
		users().resetPassword("bob@example.com", reset = new Result<Void>());
		assertFalse(reset.get());

		// nothing is sent for missing input
		assertTrue(new Result<Void>() {{ users().loginUserWithEmail("ann@example.com", "", this); }}.silent());
		assertTrue(new Result<Void>() {{ users().changePassword("ann@example.com", "second", "", this); }}.silent());
		assertTrue(new Result<Void>() {{ users().resetPassword("", this); }}.silent());
	}

	@Test
	public void facebookAndTwitterLoginsMakeTheirUsers() throws Exception {
		Result<Void> facebook = new Result<Void>();
		users().loginUserWithFacebook("fb1", "fbtoken", facebook);
		assertTrue(facebook.get());
		String facebookToken = users().getSessionToken().session_token;

		Result<Void> twitter = new Result<Void>();
		users().loginUserWithTwitter("tw1", "secret", "twtoken", twitter);
		assertTrue(twitter.get());
		// The Twitter login replaces the Facebook session with a different token.
		assertNotEquals(facebookToken, users().getSessionToken().session_token);

		// An empty Facebook token or an empty Twitter secret sends nothing.
		assertTrue(new Result<Void>() {{ users().loginUserWithFacebook("fb1", "", this); }}.silent());
		assertTrue(new Result<Void>() {{ users().loginUserWithTwitter("tw1", "", "twtoken", this); }}.silent());
	}

	@Test
	public void storedSessionLogsInAgainUntilLogout() throws Exception {
		String first = login();
		Result<Void> again = new Result<Void>();
		// Logging in with the stored token gets a new token and stores it in place of the old one.
		users().loginUserWithSessionToken(again);
		assertTrue(again.get());
		String second = users().getSessionToken().session_token;
		assertNotEquals(first, second);
		assertEquals(second, Fennelia.getSharedPreferences().getString("gd_session_token", null));

		Result<Void> logout = new Result<Void>();
		users().logoutUser(logout);
		assertTrue(logout.get());
		// Logout clears the held token, the logged-in state and the stored preference. After that,
		// session login and logout have nothing to send and stay silent.
		assertNull(users().getSessionToken());
		assertFalse(users().isLoggedIn());
		assertFalse(Fennelia.getSharedPreferences().contains("gd_session_token"));
		assertTrue(new Result<Void>() {{ users().loginUserWithSessionToken(this); }}.silent());
		assertTrue(new Result<Void>() {{ users().logoutUser(this); }}.silent());

		// An OpenUDID login still works after logout.
		login();
		assertTrue(users().isLoggedIn());
	}

	@Test
	public void updateMergesOrOverwritesTheProfile() throws Exception {
		login();
		update(UtilMisc.toMap("name", "Ann"), false);
		// Merging keeps the name set first and adds the level.
		UserProfile merged = update(UtilMisc.toMap("level", "3"), false);
		assertEquals("Ann", merged.profile.get("name"));
		assertEquals("3", merged.profile.get("level"));

		// Overwriting replaces the whole profile, so only the level remains.
		UserProfile replaced = update(UtilMisc.toMap("level", "4"), true);
		assertNull(replaced.profile.get("name"));
		assertEquals("4", replaced.profile.get("level"));
	}

	@Test
	public void aWrongSignatureIsRefused() throws Exception {
		// A wrong secret makes every signature mismatch, so the backend refuses the login and the
		// callback gets a failure.
		Fennelia.initialize(KEY, "not the secret", backend.getUrl(), VERSION, game);
		Result<Void> result = new Result<Void>();
		users().loginUserWithOpenUDID(result);
		assertFalse(result.get());
	}
}
