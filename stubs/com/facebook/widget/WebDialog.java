package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

/**
 * Stand-in for the Facebook SDK's web dialog: nothing is shown. With an open session it completes
 * at once with its parameters and its action; otherwise with an error.
 */
public class WebDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private final Session session;
	private final String action;
	private final Bundle parameters;
	private OnCompleteListener listener;

	private WebDialog(Session session, String action, Bundle parameters) {
		this.session = session;
		this.action = action;
		this.parameters = parameters;
	}

	public static class Builder {
		private final WebDialog dialog;

		/**
		 * The context is ignored, and an unopened session fails only at show, through the
		 * listener, where the SDK's builder throws.
		 */
		public Builder(Context context, Session session, String action, Bundle parameters) {
			dialog = new WebDialog(session, action, parameters);
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			dialog.listener = listener;
			return this;
		}

		public WebDialog build() {
			return dialog;
		}
	}

	public void show() {
		if (session == null || !session.isOpened()) {
			listener.onComplete(null, new FacebookException("Session is not open"));
			return;
		}
		Bundle values = parameters == null ? new Bundle() : new Bundle(parameters);
		values.putString("action", action);
		listener.onComplete(values, null);
	}
}
