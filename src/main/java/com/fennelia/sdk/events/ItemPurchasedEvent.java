/*
 * Carries the outcome of an item purchase. The success flag is fixed when the event is built.
 * Status, identifier, transaction id, receipt and message are set afterwards and stay null until
 * set.
 */
package com.fennelia.sdk.events;

public class ItemPurchasedEvent {

	private boolean mSuccess;
	private String mStatus;
	private String mIdentifier;
	private String mTransactionId;
	private String mReceipt;
	private String mMessage;


	/**
	 * There is no setter for success, so this constructor is the only place it is decided.
	 */
	public ItemPurchasedEvent(boolean succeedPurchase){

		this.mSuccess = succeedPurchase;

	}
	public boolean isSuccess() {
		return mSuccess;
	}


	public String getStatus() {
		return mStatus;
	}


	public void setStatus(String mStatus) {
		this.mStatus = mStatus;
	}


	public String getIdentifier() {
		return mIdentifier;
	}


	public void setIdentifier(String mIdentifier) {
		this.mIdentifier = mIdentifier;
	}

	public String getTransactionId() {
		return mTransactionId;
	}


	public void setTransactionId(String mTransactionId) {
		this.mTransactionId = mTransactionId;
	}


	public String getReceipt() {
		return mReceipt;
	}


	public void setReceipt(String mReceipt) {
		this.mReceipt = mReceipt;
	}


	public String getMessage() {
		return mMessage;
	}


	public void setMessage(String mMessage) {
		this.mMessage = mMessage;
	}

}
