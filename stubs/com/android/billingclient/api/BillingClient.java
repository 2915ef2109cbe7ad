package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play billing: no store is reached. It knows no product and cancels every
 * purchase, unless a test's own call gives it a product or the purchase to answer with. Like the
 * real client, it answers its listeners on the main thread.
 */
public class BillingClient {

	public static final class BillingResponseCode {
		public static final int SERVICE_DISCONNECTED = -1;
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
	}

	public static final class SkuType {
		public static final String INAPP = "inapp";
	}

	private static final List<SkuDetails> products = new ArrayList<SkuDetails>();
	private static Purchase nextPurchase;

	private final PurchasesUpdatedListener purchasesListener;
	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private boolean ready;

	/** Stand-in only, for tests: the store now offers this product. */
	public static void addProduct(SkuDetails product) {
		products.add(product);
	}

	/** Stand-in only, for tests: the next purchase flow answers with this purchase. */
	public static void answerNextPurchaseWith(Purchase purchase) {
		nextPurchase = purchase;
	}

	private BillingClient(PurchasesUpdatedListener purchasesListener) {
		this.purchasesListener = purchasesListener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	/**
	 * Setup always succeeds here and onBillingServiceDisconnected is never called, unlike Play's
	 * client, whose setup can fail.
	 */
	public void startConnection(final BillingClientStateListener listener) {
		ready = true;
		mainThread.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
	}

	public void endConnection() {
		ready = false;
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
		final BillingResult result = result();
		final List<SkuDetails> found = new ArrayList<SkuDetails>();
		for (SkuDetails product : products) {
			if (ready && params.getSkusList().contains(product.getSku())) {
				found.add(product);
			}
		}
		mainThread.post(() -> listener.onSkuDetailsResponse(result, found));
	}

	/**
	 * The activity and params are ignored: any product gets the purchase queued by
	 * answerNextPurchaseWith, or else USER_CANCELED, and no purchase screen is shown as in Play's
	 * client.
	 */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		final BillingResult launched = result();
		if (launched.getResponseCode() == BillingResponseCode.OK) {
			final Purchase purchase = nextPurchase;
			nextPurchase = null;
			mainThread.post(() -> {
				if (purchase != null) {
					List<Purchase> purchases = new ArrayList<Purchase>();
					purchases.add(purchase);
					purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
				} else {
					purchasesListener.onPurchasesUpdated(
							new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled the purchase"), null);
				}
			});
		}
		return launched;
	}

	private BillingResult result() {
		return ready ? new BillingResult(BillingResponseCode.OK, "")
				: new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected");
	}
}
