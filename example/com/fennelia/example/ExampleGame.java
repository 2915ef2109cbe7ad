/*
 * Runs the sample game end to end inside a JVM test: the test starts a local backend and builds
 * the activity, and the activity's onCreate chains three calls, each started from the previous
 * one's success. Print records the first answer it is allowed to record in the shared static
 * printed field. The test keeps running the main looper until that field is set, then stops the
 * backend. Login and create override success, so printed is set only by the final read-back or by
 * an earlier failure.
 */
package com.fennelia.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.fennelia.backend.FenneliaBackend;
import com.fennelia.sdk.Fennelia;
import com.fennelia.sdk.FenneliaCallback;
import com.fennelia.sdk.cocos2dx.FenneliaCocos2dxActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: a game activity, started under Robolectric against the backend stand-in,
 * logs in with OpenUDID, creates a data entity, reads it back and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

	/**
	 * Static because Robolectric constructs Game itself, so the URL can't be passed in; play sets
	 * it before the activity is built.
	 */
	static String serverUrl;
	/**
	 * Stays null until the chain ends or fails; volatile because callbacks may write it off the
	 * test thread while the loop reads it.
	 */
	static volatile String printed;

	public static class Game extends FenneliaCocos2dxActivity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Runs after super.onCreate, so the SDK is set up against the running activity.
			Fennelia.initialize("example-key", "example-secret", serverUrl, "v1");
			Fennelia.getUsers().loginUserWithOpenUDID(new Print<Void>("login") {
				@Override
				public void success(Void nothing) {
					Map<String, Object> score = new HashMap<String, Object>();
					score.put("player", "ann");
					score.put("points", 120);
					Fennelia.getData().create("scores", score, new Print<Map>("create") {
						@Override
						public void success(Map created) {
							// The "_id" the backend gave the new entity is the key used to read
							// the same entity back.
							Fennelia.getData().get("scores", (String) created.get("_id"), new Print<Map>("read back"));
						}
					});
				}
			});
		}
	}

	/** Prints what a call answered. */
	static class Print<T> extends FenneliaCallback<T> {
		private final String call;

		Print(String call) {
			this.call = call;
		}

		@Override
		public void success(T answer) {
			printed = call + ": " + answer;
			System.out.println(printed);
		}

		@Override
		public void failure(T answer) {
			printed = call + " failed";
			System.out.println(printed);
		}
	}

	@Test
	public void play() throws Exception {
		FenneliaBackend backend = new FenneliaBackend(0, "example-key", "example-secret", "v1");
		serverUrl = backend.getUrl();
		try {
			Robolectric.buildActivity(Game.class).setup();
			// Up to 1000 rounds of 10 ms: each round drains the main looper so that queued
			// callbacks can run.
			for (int i = 0; i < 1000 && printed == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		} finally {
			// Runs in finally so the backend's server is released even when building the activity
			// throws.
			backend.stop();
		}
	}
}
