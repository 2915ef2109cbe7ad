/*
 * Listens on the SDK event bus for purchase and product-list events and turns each into a JSON
 * message whose "method" field names the native handler. Each message is handed to FenneliaNDKGlue
 * on the GL thread by queueing a Runnable on the stored view. Initialize creates a single shared
 * instance, and that instance is registered on the bus only when it is constructed.
 */
package com.fennelia.sdk.cocos2dx;

import android.opengl.GLSurfaceView;

import com.fennelia.sdk.BusProvider;
import com.fennelia.sdk.events.ItemPurchasedEvent;
import com.fennelia.sdk.events.ProductsRequestedEvent;
import com.squareup.otto.Subscribe;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventHandlerBridge {

	private GLSurfaceView mGLThread = null;
	private static EventHandlerBridge _instance = null;

	/**
	 * Registration happens at construction, so every new instance would receive events; Initialize
	 * keeps this to one instance.
	 */
	public EventHandlerBridge(GLSurfaceView gls) {
		mGLThread = gls;
		BusProvider.getInstance().register(this);
	}

	/**
	 * Only the first call creates an instance. Later calls, from a recreated activity, point it at
	 * the new GL view.
	 */
	public static void Initialize(GLSurfaceView gls) {
		if (_instance == null) {
			_instance = new EventHandlerBridge(gls);
		} else {
			_instance.mGLThread = gls;
		}
	}

	@Subscribe
	public void onItemPurchased(final ItemPurchasedEvent itemPurchasedEvent) {
		// The JSON is built inside the queued Runnable, so native code gets the message on the GL
		// thread rather than on the bus thread.
		mGLThread.queueEvent(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject params = new JSONObject();
					params.put("method", "FenneliaEventHandler::onProductPurchased");
					params.put("productIdentifier", itemPurchasedEvent.getIdentifier());
					params.put("transactionIdentifier", itemPurchasedEvent.getTransactionId());
					params.put("receipt", itemPurchasedEvent.getReceipt());					
					params.put("success", itemPurchasedEvent.isSuccess());
					params.put("status", itemPurchasedEvent.getStatus());
					params.put("message", itemPurchasedEvent.getMessage());
					FenneliaNDKGlue.sendMessageWithParameters(params);
				} catch (JSONException e) {
					// A JSONException from put is rethrown unchecked on the GL thread, where
					// nothing in this class catches it.
					throw new IllegalStateException(e);
				}
			}

		});
	}

	@Subscribe
	public void onProductsRequested(final ProductsRequestedEvent productsRequestedEvent) {

		mGLThread.queueEvent(new Runnable() {

			@Override
			public void run() {
				try {					
					JSONArray list = new JSONArray();
					// Copying a product map also removes its entries through the iterator, so the
					// event's maps are empty afterwards.
					for (Map<String, Object> map : productsRequestedEvent.getProductsList()) {
						JSONObject product = new JSONObject(); 
					    Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
					    while (it.hasNext()) {
					        Map.Entry<String, Object> pairs = it.next();
					        product.put(pairs.getKey(), pairs.getValue());
					        it.remove();
					    }
					    list.put(product);
					}
					
					JSONObject params = new JSONObject();
					params.put("method", "FenneliaEventHandler::onProductsRequested");
					params.put("marketItems", list);
					FenneliaNDKGlue.sendMessageWithParameters(params);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

}
