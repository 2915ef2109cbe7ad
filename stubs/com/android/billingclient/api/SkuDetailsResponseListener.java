package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Google Play billing's product details listener.
 */
public interface SkuDetailsResponseListener {
	void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
