/*
 * Base activity for a Cocos2d-x game. At creation it syncs the OpenUDID, records itself as the
 * running activity and, when Google Play services are available, loads or obtains a GCM
 * registration id. The id and the app version it was issued for are kept through Cocos2dxHelper,
 * and a stored id is reused only while the version matches. Otherwise a background task registers,
 * saves the new pair and passes the id to native code. Static resume and pause counters give a
 * foreground check.
 */
package com.fennelia.sdk.cocos2dx;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.fennelia.util.UtilValidate;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

public abstract class FenneliaCocos2dxActivity extends Cocos2dxActivity {

	static String TAG = FenneliaCocos2dxActivity.class.getSimpleName();
	public static final String PROPERTY_REG_ID = "registration_id";
	static final String PROPERTY_APP_VERSION = "appVersion";
	public final static String EXTRA_MESSAGE = "message";
	static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private static Class<?> activityClass = null;

	String SENDER_ID;
	private static Activity instance;
	GoogleCloudMessaging gcm;
	Context context;
	String regid;

	private static int resumed;
	private static int stopped;

	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		CCFenneliaUtil.initOpenUDID();
		
		context = getApplicationContext();
		
		// GCM
		activityClass = this.getClass();
		instance = this;
		// An empty id starts a background registration, whether it was never stored or was stored
		// for another app version.
		if (checkPlayServices()) {
			SENDER_ID = getSenderID();
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = getRegistrationId(context);

			if (UtilValidate.isEmpty(regid)) {
				registerInBackground();
			}
		}
		
	}
	
	
    /**
     * Implemented in native code; it receives the registration id after it has been stored.
     */
    static native int registerDeviceToken(String token);

	/**
	 * Logs the Base64 SHA-1 digest of every signing certificate of the named package; lookup and
	 * digest failures are only logged.
	 */
	public void generateHashKey(String packageName) {
		    {
		        try {
		            PackageInfo info = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		            for (Signature signature : info.signatures)
		            {
		            	MessageDigest md = MessageDigest.getInstance("SHA");
		            	md.update(signature.toByteArray());
		            	Log.i(">>> Android HashKey: ", Base64.encodeToString(md.digest(), Base64.DEFAULT));
		            }
		        }
		        catch (PackageManager.NameNotFoundException e)
		        {
		            Log.e("Test", e.getMessage());
		        }
		        catch (NoSuchAlgorithmException e) {
		            Log.e("Test", e.getMessage());
		        }

		    }
	}
	
	
	@Override protected void onResume(){
	    super.onResume();
	    // Both counters are static, so they count across every instance of this activity.
	    resumed++;
	    checkPlayServices();
	}


	@Override
	protected void onPause() {
		super.onPause();
		stopped++;
	}


	// GCM
	protected boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Any result other than SUCCESS returns false: a recoverable error shows the Play services
		// dialog with request code 9000, and anything else closes this activity.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}
	
	
	protected void registerInBackground() {
		// gcm.register blocks on the network, so it runs on an AsyncTask. On success the id is
		// saved with the current app version and then sent to native code; failures are logged and
		// dropped.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;
					storeRegistrationId(context, regid); 
					sendRegistrationIdToBackend();
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					Log.e(TAG, msg);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}

				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute(null, null, null);
		
	}
	
	
	protected String getRegistrationId(Context context) {
		String registrationId = Cocos2dxHelper.getStringForKey(
				PROPERTY_REG_ID, "");
		if (UtilValidate.isEmpty(registrationId)) {
			Log.i(TAG, "Registration not found.");
			return "";
		}
		
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = Cocos2dxHelper.getIntegerForKey(
				PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		// The Integer.MIN_VALUE default makes a missing stored version count as a change. Example:
		// an id stored at version 3 with the app now at 4 returns "", and onCreate registers
		// again.
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}
	
	private SharedPreferences getGCMPreferences(Context context) {
		return getSharedPreferences(this.getClass().getSimpleName(), Context.MODE_PRIVATE);
	}

	private void sendRegistrationIdToBackend() {
		FenneliaCocos2dxActivity.registerDeviceToken(regid);
	}

	/**
	 * A failed lookup of this app's own package becomes an unchecked exception.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	
	/**
	 * The id and app version are written together so that getRegistrationId can tell whether the
	 * id belongs to the running version.
	 */
	private void storeRegistrationId(Context context, String regId) {  
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		Cocos2dxHelper.setStringForKey(PROPERTY_REG_ID, regId);
		Cocos2dxHelper.setIntegerForKey(PROPERTY_APP_VERSION, appVersion);
	}

	
	/**
	 * For example, 3 resumes and 2 pauses give true, while 3 and 3 give false.
	 */
	public static boolean isApplicationInForeground(){
	    return resumed > stopped;
	}
	
	private String getSenderID(){
	    ApplicationInfo ai;
	    String senderId = null;
	    try {
	        ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
	        Bundle aBundle = ai.metaData;
	        senderId ="YOUR_GCM_SENDER_ID";
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    return senderId;
	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// Requests an RGB565 surface with no alpha, a 16-bit depth buffer and an 8-bit stencil
		// buffer.
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		// Create the event bridge bound to this GL view
		EventHandlerBridge.Initialize(glSurfaceView);

		return glSurfaceView;
	}
	
	 
	/**
	 * Both statics stay null until the first onCreate, and each later instance replaces them.
	 */
	public static Class<?> getActivityClass () {
		return activityClass;
	}
	
	public static Activity getRunningActivity () {
		return instance;
	}

}
