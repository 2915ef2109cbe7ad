/*
 * Base for SDK tests: each test gets a fresh backend, a fresh game activity and an initialized
 * SDK, and everything is torn down afterwards. The classes named in @Config are instrumented, so
 * their native methods can be shadowed. Each shadow appends a text record such as "cpp <json>" or
 * "push k=v" to the shared calls list instead of calling into native code. Helpers wait by
 * draining the main looper until a callback or a recorded call shows up.
 */
package com.fennelia.sdk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fennelia.backend.FenneliaBackend;
import com.fennelia.sdk.cocos2dx.C2XFenneliaUsers;
import com.fennelia.sdk.cocos2dx.CCFenneliaUtil;
import com.fennelia.sdk.cocos2dx.CCJMap;
import com.fennelia.sdk.cocos2dx.FenneliaCocos2dxActivity;
import com.fennelia.sdk.cocos2dx.FenneliaNDKGlue;
import com.fennelia.sdk.social.FenneliaSDKFacebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * A game started under Robolectric against the backend stand-in, with the game's native side stood
 * in by shadows of the native methods, which record each call in {@link #calls}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = { "com.fennelia.sdk.cocos2dx.FenneliaNDKGlue", "com.fennelia.sdk.cocos2dx.CCFenneliaUtil",
		"com.fennelia.sdk.cocos2dx.C2XFenneliaUsers", "com.fennelia.sdk.cocos2dx.FenneliaCocos2dxActivity",
		"com.fennelia.sdk.social.FenneliaSDKFacebook" }, shadows = { SdkTest.Glue.class, SdkTest.Util.class,
				SdkTest.Users.class, SdkTest.ActivityNatives.class, SdkTest.FacebookNatives.class })
public abstract class SdkTest {
	protected static final String KEY = "key", SECRET = "secret", VERSION = "v1";
	// Written by shadows on whichever thread makes the native call and read by the test thread;
	// cleared at the start of every test.
	protected static final List<String> calls = new CopyOnWriteArrayList<String>();

	// An empty concrete subclass that Robolectric can build as an activity.
	public static class Game extends FenneliaCocos2dxActivity {
	}

	protected FenneliaBackend backend;
	protected ActivityController<Game> gameController;
	protected Game game;

	@Before
	public void startGame() throws Exception {
		calls.clear();
		backend = new FenneliaBackend(0, KEY, SECRET, VERSION);
		// setup runs the activity through create, start and resume before the SDK is initialized.
		gameController = Robolectric.buildActivity(Game.class).setup();
		game = gameController.get();
		Fennelia.initialize(KEY, SECRET, backend.getUrl(), VERSION);
	}

	@After
	public void stopGame() {
		// The activity is taken down its lifecycle before the backend stops.
		gameController.pause().stop().destroy();
		backend.stop();
	}

	/** Runs the main looper until the value is there, for ten seconds at most. */
	protected static <T> T await(Supplier<T> value) throws InterruptedException {
		for (int i = 0; i < 1000 && value.get() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A timeout fails the test here. The supplier is called again for the return value, so it
		// must keep answering once it has answered.
		assertNotNull(value.get());
		return value.get();
	}

	/** The first native call recorded that starts with the prefix. */
	protected static String awaitCall(String prefix) throws InterruptedException {
		// Finds the earliest matching record without removing any.
		return await(() -> calls.stream().filter(call -> call.startsWith(prefix)).findFirst().orElse(null));
	}

	/** The next message the native side gets. */
	protected static JSONObject nativeMessage() throws Exception {
		// Drops the 4-character "cpp " prefix before parsing, then clears every record, so the
		// next call waits for a newer message.
		JSONObject message = new JSONObject(awaitCall("cpp ").substring(4));
		calls.clear();
		return message;
	}

	/** Records whether a callback answered, and with what. */
	public static class Result<T> extends FenneliaCallback<T> {
		/**
		 * null until answered, then true or false; volatile because callbacks may run off the test
		 * thread.
		 */
		public volatile Boolean ok;
		public volatile T value;

		@Override
		public void success(T value) {
			this.value = value;
			ok = true;
		}

		@Override
		public void failure(T value) {
			ok = false;
		}

		/**
		 * Waits for an answer and returns whether it was a success.
		 */
		public boolean get() throws InterruptedException {
			return await(() -> ok);
		}

		/** True when the callback hasn't answered after the main looper ran. */
		public boolean silent() throws InterruptedException {
			// Waits 200 ms and drains the looper once; an answer arriving later than that still
			// counts as silent.
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
			return ok == null;
		}
	}

	/** Logs in with OpenUDID and answers the session token. */
	protected static String login() throws InterruptedException {
		Result<Void> result = new Result<Void>();
		Fennelia.getUsers().loginUserWithOpenUDID(result);
		result.get();
		// Returns the token the SDK now holds, not one the callback delivered.
		return Fennelia.getUsers().getSessionToken().session_token;
	}

	@Implements(FenneliaNDKGlue.class)
	public static class Glue {
		@Implementation
		protected static void cppNativeCallHandler(String json) {
			calls.add("cpp " + json);
		}
	}

	@Implements(CCFenneliaUtil.class)
	public static class Util {
		@Implementation
		protected static void didReceiveRemoteNotification(CCJMap notification) {
			// Records one "push key=value" entry per map entry, in the map's iteration order.
			notification.startIterator();
			while (notification.next()) {
				calls.add("push " + notification.getCurrentKey() + "=" + notification.getCurrentValue());
			}
		}
	}

	@Implements(C2XFenneliaUsers.class)
	public static class Users {
		@Implementation
		protected static void callback(long callback) {
			// Records the native callback handle passed in.
			calls.add("created " + callback);
		}
	}

	@Implements(FenneliaCocos2dxActivity.class)
	public static class ActivityNatives extends ShadowActivity {
		@Implementation
		protected static int registerDeviceToken(String token) {
			calls.add("token " + token);
			// Always reports 0 as the native result.
			return 0;
		}
	}

	@Implements(FenneliaSDKFacebook.class)
	public static class FacebookNatives {
		@Implementation
		protected static void onStatus(String status, String accessToken) {
			// Records the status name with the access token, which may be null before login.
			calls.add("status " + status + " " + accessToken);
		}
	}
}
