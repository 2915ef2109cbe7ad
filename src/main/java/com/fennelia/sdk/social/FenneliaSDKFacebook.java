/*
 * Bridges a Cocos2d-x game to the Facebook Android SDK through static state. init stores its
 * arguments, builds a Session, migrates any token saved under the older "facebook-session"
 * preferences, and opens the session for reading when the SDK loaded a cached token.
 * isSessionOpen, getAccessToken and closeSessionAndClearTokenInformation all read the shared
 * session field, so init must run first or they throw NullPointerException. Login, reauthorization
 * and dialogs are launched as separate activities carrying their arguments as intent extras. Graph
 * requests run on their own thread.
 */
package com.fennelia.sdk.social;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.Facebook;
import com.fennelia.sdk.cocos2dx.FenneliaCocos2dxActivity;

import java.util.List;

public class FenneliaSDKFacebook {
	
	public static String TAG = "GamedonisSocialFacebook"; 
	/**
	 * Gates only log(); the Log.i call on close bypasses it.
	 */
	private static Boolean PRINT_LOG = true; 
	private static String appID;
    private static String urlSchemeSuffix;
    public static Session session;
    public static Facebook facebook;
    public static LoginActivity facebookLoginActivity;

    public static void log(String message) {
        if (PRINT_LOG) {
            Log.d(TAG, message);
        }
    }
    
    public static void init(String appID, String urlSchemeSuffix) {
    	log("INFO - InitFunction, appID="+appID);
    	    	
    	FenneliaSDKFacebook.appID = appID;
    	FenneliaSDKFacebook.urlSchemeSuffix = urlSchemeSuffix;

    	_init(appID);
    }
    
    /**
     * Builds a fresh Session from the game activity's context. It runs from init and again after
     * every close, so each close replaces the session object.
     */
    private static void _init(String appID) {
    	Context c = FenneliaCocos2dxActivity.getContext();
    	Session s = new Session.Builder(c).setApplicationId(appID).build();
    	// check for sdk2 token and migration required
        SharedPreferences sdk2SavedSession = c.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
        String sdk2Token = sdk2SavedSession.getString("access_token", null);
        if (sdk2Token != null) {
            log("INFO - InitFunction, SDK 2.0 token detected");
            // The old token is cleared before migrating, so the next _init reads null and skips
            // migration.
            SharedPreferences.Editor editor = sdk2SavedSession.edit();
            editor.putString("access_token", null);
            editor.commit();

            AccessToken accessToken = AccessToken.createFromExistingAccessToken(sdk2Token, null, null, null, null);
            
            try {
                // A failure is only logged. On success the migrated session becomes active, and
                // OPENED_TOKEN_UPDATED changes only the log text.
                s.open(accessToken, new Session.StatusCallback(){
					@Override
					public void call(Session session, SessionState state,
							Exception exception) {
						
						if (exception != null) {
			                log("INFO - InitFunction, Session migration failed with error: " + exception.toString());
			            } else {
			                Session.setActiveSession(session);
			                if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
			                    log("INFO - InitFunction, Session opened from migrated token, the token have been updated");
			                } else {
			                    log("INFO - InitFunction, Session opened from migrated token");
			                }
			            }
						
					}
				});
            } catch (UnsupportedOperationException exception) {
                // Caught so init carries on with the session still unopened.
                log("INFO - InitFunction, Session migration failed with error: " + (exception != null ? exception.toString() : "null exception"));
            }
        }
        
        // Assigned whatever the migration outcome, so callers always see this newest object.
        session = s;
        log("INFO - InitFunction, session="+session);
       
        // Only a session in state CREATED_TOKEN_LOADED is made active and opened for read with no
        // request. Any other state leaves it unopened.
        if (SessionState.CREATED_TOKEN_LOADED.equals(s.getState())) {
            Session.setActiveSession(s);
            log("INFO - cachedAccessToken="+s.getAccessToken());

            try{
            	s.openForRead(null);
            }catch (UnsupportedOperationException exception){
                  log("ERROR - Couldn't open session from cached token: " + (exception != null ? exception.toString() : "null exception"));

            } 
            
        }
    	
    }
    

    	public static boolean isSessionOpen() {

        	return session.isOpened();
    	}
    
    
    /**
     * Returns at once, before login finishes; LoginActivity receives the permissions and
     * identifier as extras.
     */
    public static void openSessionWithPermissions(String[] permissions, String identifier) {
        Intent i = new Intent(FenneliaCocos2dxActivity.getContext(), LoginActivity.class);
        i.putExtra("permissions", permissions);
        i.putExtra("type",identifier);
        FenneliaCocos2dxActivity.getContext().startActivity(i);
         
    }
    
    public static void reauthorizeSessionWithPermissions(List<String> permissions, String identifier) {
    	
	    Intent i = new Intent(FenneliaCocos2dxActivity.getContext(), LoginActivity.class);
	    // The list is turned into a String[] so the extra has the same type as in
	    // openSessionWithPermissions. The reauthorize flag is what tells the two apart.
	    i.putExtra("permissions", permissions.toArray(new String[0]));
	    i.putExtra("reauthorize", true);
	    i.putExtra("type",identifier);
	    FenneliaCocos2dxActivity.getContext().startActivity(i);
    	
    }
    
    /**
     * Body lives in native code, which must be loaded before any call.
     */
    public static native void onStatus(String status, String accessToken);
    
    public static void closeSessionAndClearTokenInformation(){
    	
    	// Acts only on a session not yet closed. Re-running _init with the stored appID leaves a
    	// fresh, unopened session rather than the closed one.
    	if (!session.isClosed()){
    		
    		session.closeAndClearTokenInformation();
    		Log.i(TAG,"Facebook Session Closed");
    		
    		_init(appID);
    		
    	}
    	
    }
    
    /**
     * Returns immediately; RequestThread performs the request and receives the callback string as
     * is.
     */
    public static void requestWithGraphPath(String graphPath, Bundle parameters, String httpMethod, String callback){
    	RequestThread r = new RequestThread(graphPath, parameters, httpMethod,callback);
    	r.start();
    };
    
    public static void dialog(String method, Bundle parameters, String callback){
    	// Keys are built from DialogActivity.extraPrefix so DialogActivity can read them back
    	// under the same names.
    	Intent i = new Intent(FenneliaCocos2dxActivity.getContext(), DialogActivity.class);
        i.putExtra(DialogActivity.extraPrefix + ".method", method);
        i.putExtra(DialogActivity.extraPrefix + ".parameters", parameters);
        i.putExtra(DialogActivity.extraPrefix + ".callback", callback);
        FenneliaCocos2dxActivity.getContext().startActivity(i);
    };
    
    
    /**
     * Reflects whichever session the last _init created.
     */
    public static String getAccessToken(){
    	return session.getAccessToken();
    };

}
