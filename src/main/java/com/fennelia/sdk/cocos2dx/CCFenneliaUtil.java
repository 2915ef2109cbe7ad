package com.fennelia.sdk.cocos2dx;

import org.OpenUDID.OpenUDID_manager;
import org.cocos2dx.lib.Cocos2dxActivity;

public class CCFenneliaUtil {

	/**
	 * Called from FenneliaCocos2dxActivity.onCreate right after the superclass setup, so the id
	 * is synced at start-up.
	 */
	public static void initOpenUDID() {
		OpenUDID_manager.sync(Cocos2dxActivity.getContext());
	}

	public static String getOpenUDID() {
		return OpenUDID_manager.getOpenUDID();
	}

	public static native void didReceiveRemoteNotification(CCJMap notification);

	public static native void storeRegistrationId(String registrationId);
	
}
