package com.android.billingclient.api;

/**
 * Stand-in for Google Play billing's purchase flow parameters.
 */
public class BillingFlowParams {

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		/**
		 * The product is not kept.
		 */
		public Builder setSkuDetails(SkuDetails skuDetails) {
			return this;
		}

		public BillingFlowParams build() {
			return new BillingFlowParams();
		}
	}
}
