/*
 * Tests the Java half of the Cocos2d-x bridge on SdkTest's running game activity. Billing requests
 * enter as JSON through FenneliaNDKGlue.receiveCppMessage, which replies at once. Product lists
 * and purchase outcomes arrive later and are read with nativeMessage, after the stubbed
 * BillingClient answers on the main thread. StartInAppBilling must come first, and each
 * answerNextPurchaseWith is used up by the next purchase.
 */
package com.fennelia.sdk.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.fennelia.sdk.Fennelia;
import com.fennelia.sdk.SdkTest;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;

import org.OpenUDID.OpenUDID_manager;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class BridgeTest extends SdkTest {

	/**
	 * purchaseState 0 is read as purchased by the stubbed Purchase, and orderId is expected back
	 * as transactionIdentifier.
	 */
	private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"gem\",\"purchaseState\":0}";

	/**
	 * Wraps a BillingPlugin method name into the request JSON, so fields must be empty or start
	 * with a comma: receive("PurchaseProduct", ",\"productId\":\"gem\"") sends
	 * {"method":"BillingPlugin::PurchaseProduct","productId":"gem"}.
	 */
	private static String receive(String method, String fields) {
		return FenneliaNDKGlue.receiveCppMessage("{\"method\":\"BillingPlugin::" + method + "\"" + fields + "}");
	}

	/**
	 * Signs with SHA1withRSA over the UTF-8 bytes and encodes the result as Base64 on one line.
	 * Only a signature over the exact purchase JSON verifies against the key given to
	 * StartInAppBilling.
	 */
	private static String sign(KeyPair keys, String data) throws Exception {
		java.security.Signature signer = java.security.Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes("UTF-8"));
		return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
	}

	@Test
	public void nativeMessagesAreDispatched() {
		// A null request and a method outside BillingPlugin get an empty reply, while a missing
		// productId and text that isn't JSON both get errorCode -4.
		assertEquals("{}", FenneliaNDKGlue.receiveCppMessage(null));
		assertEquals("{}", FenneliaNDKGlue.receiveCppMessage("{\"method\":\"Other::call\"}"));
		assertEquals("{\"errorCode\": -4}", receive("PurchaseProduct", ""));
		assertEquals("{\"errorCode\": -4}", FenneliaNDKGlue.receiveCppMessage("not json"));
		assertEquals("{}", receive("StartInAppBilling", ",\"androidPublicKey\":\"key\""));
		assertEquals("{}", receive("StopInAppBilling", ""));
		// billing is stopped: the store can't be asked
		assertEquals("{\"errorCode\": -4}", receive("RequestProducts", ",\"productIdentifiers\":[]"));
	}

	@Test
	public void productsAndPurchasesReachTheNativeSide() throws Exception {
		// A fresh 1024-bit RSA key pair; its public key goes to the bridge as androidPublicKey,
		// X.509-encoded and Base64 on one line.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair keys = generator.generateKeyPair();
		String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		receive("StartInAppBilling", ",\"androidPublicKey\":\"" + publicKey + "\"");
		BillingClient.addProduct(new SkuDetails(
				"{\"productId\":\"gem\",\"title\":\"Gem\",\"description\":\"A gem\",\"price\":\"1.00 EUR\"}"));

		// The request is answered with {} at once, and the list arrives later holding only gem,
		// because coin is not offered.
		assertEquals("{}", receive("RequestProducts", ",\"productIdentifiers\":[\"gem\",\"coin\"]"));
		JSONObject products = nativeMessage();
		assertEquals("FenneliaEventHandler::onProductsRequested", products.getString("method"));
		assertEquals(1, products.getJSONArray("marketItems").length());
		JSONObject gem = products.getJSONArray("marketItems").getJSONObject(0);
		assertEquals("gem Gem A gem 1.00 EUR", gem.getString("identifier") + " " + gem.getString("title") + " "
				+ gem.getString("description") + " " + gem.getString("price"));

		// unpaid: the store cancels; the activity was recreated, as on rotation, with a new GL view
		gameController.recreate();
		// Nothing is queued, so the store cancels, and the reply still reaches the native side
		// after the recreation.
		receive("PurchaseProduct", ",\"productId\":\"gem\"");
		JSONObject cancelled = nativeMessage();
		assertEquals("FenneliaEventHandler::onProductPurchased", cancelled.getString("method"));
		assertFalse(cancelled.getBoolean("success"));
		assertEquals("gem cancelled", cancelled.getString("productIdentifier") + " " + cancelled.getString("status"));

		// A purchase signed over its own JSON gives success, its orderId as transactionIdentifier
		// and the JSON unchanged as receipt.
		BillingClient.answerNextPurchaseWith(new Purchase(PURCHASE, sign(keys, PURCHASE)));
		receive("PurchaseProduct", ",\"productId\":\"gem\"");
		JSONObject paid = nativeMessage();
		assertTrue(paid.getBoolean("success"));
		assertEquals("GPA.1", paid.getString("transactionIdentifier"));
		assertEquals(PURCHASE, paid.getString("receipt"));

		// The signature covers {} rather than the purchase JSON, so verification fails and the
		// purchase is reported unsuccessful.
		BillingClient.answerNextPurchaseWith(new Purchase(PURCHASE, sign(keys, "{}")));
		receive("PurchaseProduct", ",\"productId\":\"gem\"");
		assertFalse(nativeMessage().getBoolean("success"));

		// The queued purchase was used up above and coin isn't offered, so the outcome is failed,
		// not cancelled.
		receive("PurchaseProduct", ",\"productId\":\"coin\"");
		assertEquals("failed", nativeMessage().getString("status"));
	}

	@Test
	public void gameRegistersForPushOncePerAppVersion() throws Exception {
		assertEquals(OpenUDID_manager.getOpenUDID(), CCFenneliaUtil.getOpenUDID());
		assertTrue(OpenUDID_manager.isInitialized());
		assertSame(Game.class, FenneliaCocos2dxActivity.getActivityClass());
		assertSame(game, FenneliaCocos2dxActivity.getRunningActivity());
		// no Play services: the error dialog and no registration
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(calls.isEmpty());

		// Installing a package named as Play services lets a new launch register, and substring(6)
		// strips "token " from the call text.
		PackageInfo services = new PackageInfo();
		services.packageName = "com.google.android.gms";
		shadowOf(game.getPackageManager()).installPackage(services);
		Robolectric.buildActivity(Game.class).setup().pause();
		String first = awaitCall("token ").substring(6);
		assertEquals(first, Cocos2dxHelper.getStringForKey(FenneliaCocos2dxActivity.PROPERTY_REG_ID, ""));
		assertTrue(first.startsWith("YOUR_GCM_SENDER_ID:"));

		// With the same app version there is no new registration; the 300 ms sleep gives a late
		// one time to show in calls.
		calls.clear();
		Robolectric.buildActivity(Game.class).setup().pause();
		Thread.sleep(300);
		assertTrue(calls.isEmpty());

		// Raising versionCode to 7 makes the next launch register anew, giving a different token
		// and storing 7 under appVersion.
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).versionCode = 7;
		Robolectric.buildActivity(Game.class).setup().pause();
		assertNotEquals(first, awaitCall("token ").substring(6));
		assertEquals(7, Cocos2dxHelper.getIntegerForKey("appVersion", 0));
	}

	@Test
	public void hashKeyOfEachSignature() throws Exception {
		// Android's Signature reads its string as hex, so "0102" is the two bytes 1 and 2. The
		// expected log text is their SHA digest in Base64.DEFAULT form, which ends in a newline.
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures =
				new Signature[] { new Signature("0102") };
		game.generateHashKey(game.getPackageName());
		String expected = Base64.encodeToString(MessageDigest.getInstance("SHA").digest(new byte[] { 1, 2 }), Base64.DEFAULT);
		assertEquals(expected, ShadowLog.getLogsForTag(">>> Android HashKey: ").get(0).msg);
	}

	@Test
	public void pushReachesTheGameOrANotification() {
		// The same push first reaches the foreground game as calls. Once the game is paused, it
		// becomes a notification whose tap opens Game with the message under EXTRA_MESSAGE.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Hello")
				.putExtra("from", "42");
		assertTrue(FenneliaCocos2dxActivity.isApplicationInForeground());
		new FenneliaPushReceiver().onReceive(game, push);
		assertTrue(calls.contains("push message=Hello") && calls.contains("push from=42"));

		gameController.pause();
		assertFalse(FenneliaCocos2dxActivity.isApplicationInForeground());
		new FenneliaPushReceiver().onReceive(game, push);
		NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Game.class.getName(), open.getComponent().getClassName());
		assertEquals("Hello", open.getStringExtra(FenneliaCocos2dxActivity.EXTRA_MESSAGE));
		gameController.resume();
	}

	@Test
	public void cocosUsersBridge() throws Exception {
		// The id passes through to the native side as "created 42". After logout the bridge
		// reports no session token and isLoggedIn false.
		C2XFenneliaUsers.createUser(42L);
		assertTrue(calls.contains("created 42"));

		String token = login();
		assertEquals(token, C2XFenneliaUsers.getSessionToken());
		Result<Void> logout = new Result<Void>();
		Fennelia.getUsers().logoutUser(logout);
		assertTrue(logout.get());
		assertEquals("", C2XFenneliaUsers.getSessionToken());
		assertFalse(C2XFenneliaUsers.isLoggedIn());
	}
}
