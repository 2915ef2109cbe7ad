/*
 * Wraps Google Play billing for the native game side through static state shared by every call.
 * StartInAppBilling must run first: it stores the public key and creates the client that
 * RequestProducts and PurchaseProduct use. PurchaseProduct looks up the product and launches the
 * store flow. The outcome then reaches purchasesListener, which checks each purchase's signature
 * against the key and posts an ItemPurchasedEvent. Failures before the flow starts post the same
 * event type directly, so subscribers see a single kind of result for every attempt.
 */
package com.fennelia.inapppurchase;

import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.fennelia.sdk.BusProvider;
import com.fennelia.sdk.cocos2dx.FenneliaCocos2dxActivity;
import com.fennelia.sdk.events.ItemPurchasedEvent;
import com.fennelia.sdk.events.ProductsRequestedEvent;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * In-app billing on Google Play for the native side. Results come back as ItemPurchasedEvent and
 * ProductsRequestedEvent on the bus; billing answers on the main thread, where they are posted.
 */
public class BillingPlugin {

	private static final String TAG = "BillingPlugin";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * Base64 of an X.509-encoded RSA key, decoded again on every verifyPurchase call.
	 */
	private static String publicKey;
	private static BillingClient billingClient;
	/**
	 * The id passed to the latest PurchaseProduct call; only used to label failure events, because
	 * a failed update carries no purchase to name the product.
	 */
	private static String purchasingProductId;

	private static final PurchasesUpdatedListener purchasesListener = new PurchasesUpdatedListener() {
		@Override
		public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
			// A non-OK code, or OK with no purchase list, is one failure. Only USER_CANCELED
			// reports "cancelled"; every other code reports "failed".
			if (result.getResponseCode() != BillingResponseCode.OK || purchases == null) {
				String status = result.getResponseCode() == BillingResponseCode.USER_CANCELED ? "cancelled" : "failed";
				postPurchase(false, purchasingProductId, null, null, status, result.getDebugMessage());
				return;
			}
			// Each purchase in the update posts its own event, named by its first SKU only. A
			// purchase that is not yet PURCHASED, such as a pending one, posts a failure with
			// "Purchase not verified" without checking its signature.
			for (Purchase purchase : purchases) {
				boolean verified = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
						&& verifyPurchase(purchase.getOriginalJson(), purchase.getSignature());
				postPurchase(verified, purchase.getSkus().get(0), purchase.getOrderId(), purchase.getOriginalJson(),
						verified ? "purchased" : "failed", verified ? result.getDebugMessage() : "Purchase not verified");
			}
		}
	};

	public static void StartInAppBilling(String androidPublicKey) {
		publicKey = androidPublicKey;
		// The listener attached here receives every purchase update this client produces,
		// including those from launchBillingFlow.
		billingClient = BillingClient.newBuilder(Cocos2dxActivity.getContext()).setListener(purchasesListener)
				.enablePendingPurchases().build();
		// The setup result and disconnects are only logged; nothing reconnects here.
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult result) {
				Log.i(TAG, "Billing setup finished: " + result.getResponseCode());
			}

			@Override
			public void onBillingServiceDisconnected() {
				Log.w(TAG, "Billing service disconnected");
			}
		});
	}

	/**
	 * Nulls the client, so a second call does nothing.
	 */
	public static void StopInAppBilling() {
		if (billingClient != null) {
			billingClient.endConnection();
			billingClient = null;
		}
	}

	/**
	 * Posts one map per product the store knows, with its identifier, title, description and price.
	 */
	public static void RequestProducts(String[] productIdentifiers) {
		// One map per SkuDetails returned. The event is posted even when no product matched, as an
		// empty list.
		billingClient.querySkuDetailsAsync(skuDetailsParams(productIdentifiers), (result, details) -> {
			ArrayList<Map<String, Object>> products = new ArrayList<Map<String, Object>>();
			for (SkuDetails detail : details) {
				Map<String, Object> product = new HashMap<String, Object>();
				product.put("identifier", detail.getSku());
				product.put("title", detail.getTitle());
				product.put("description", detail.getDescription());
				product.put("price", detail.getPrice());
				products.add(product);
			}
			BusProvider.getInstance().post(new ProductsRequestedEvent(products));
		});
	}

	/**
	 * Starts the store's purchase flow on the running activity; purchasesListener posts the outcome.
	 */
	public static void PurchaseProduct(final String productId) {
		purchasingProductId = productId;
		// The product id is queried on its own, and the first detail returned launches the flow.
		billingClient.querySkuDetailsAsync(skuDetailsParams(productId), (result, details) -> {
			if (details.isEmpty()) {
				postPurchase(false, productId, null, null, "failed", "Unknown product " + productId);
				return;
			}
			BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).build();
			BillingResult launched = billingClient.launchBillingFlow(FenneliaCocos2dxActivity.getRunningActivity(), params);
			// Only a launch that fails is reported here; a launched flow reports through
			// purchasesListener.
			if (launched.getResponseCode() != BillingResponseCode.OK) {
				postPurchase(false, productId, null, null, "failed", launched.getDebugMessage());
			}
		});
	}

	/**
	 * Varargs lets a single id or a whole array through. The type is always INAPP, so only
	 * one-time products are queried.
	 */
	private static SkuDetailsParams skuDetailsParams(String... productIdentifiers) {
		return SkuDetailsParams.newBuilder().setSkusList(Arrays.asList(productIdentifiers))
				.setType(BillingClient.SkuType.INAPP).build();
	}

	/**
	 * Failure events carry null transaction id and receipt.
	 */
	private static void postPurchase(boolean success, String identifier, String transactionId, String receipt,
			String status, String message) {
		ItemPurchasedEvent event = new ItemPurchasedEvent(success);
		event.setIdentifier(identifier);
		event.setTransactionId(transactionId);
		event.setReceipt(receipt);
		event.setStatus(status);
		event.setMessage(message);
		BusProvider.getInstance().post(event);
	}

	/**
	 * Checks the store's signature of the purchase JSON against the game's public key.
	 */
	private static boolean verifyPurchase(String signedData, String signature) {
		// Any exception, such as a missing or malformed key or signature, is logged and counted as
		// not verified, never thrown.
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
			verifier.initVerify(key);
			// The signature covers the UTF-8 bytes of the purchase JSON exactly as the store
			// returned it, so the string must not be re-serialized first.
			verifier.update(signedData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Purchase signature not verified", e);
			return false;
		}
	}
}
