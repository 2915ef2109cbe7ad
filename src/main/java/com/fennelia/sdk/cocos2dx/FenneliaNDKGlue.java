/*
 * Two-way JSON bridge with native code. sendMessageWithParameters passes a JSON object's text to
 * the native handler. receiveCppMessage parses native requests, routes them by their "method"
 * field to BillingPlugin and returns a JSON string reply.
 */
package com.fennelia.sdk.cocos2dx;

import android.util.Log;

import com.fennelia.inapppurchase.BillingPlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FenneliaNDKGlue {

	private static final String TAG = "FenneliaNDKGlue";

	private native static void cppNativeCallHandler(String stringJSONParams);

	public static void sendMessageWithParameters(JSONObject params) {
		cppNativeCallHandler(params.toString());
	}

	// Entry point for JSON messages coming from native code
	public static String receiveCppMessage(String stringJSONParams) {
		// Null input gives "{}"; a parse failure, a missing required field or any other exception
		// from dispatch gives {"errorCode": -4}.
		String retParams = "{}";
		if (stringJSONParams != null) {
			try {
				JSONObject params = new JSONObject(stringJSONParams);
				JSONObject retParamsJson = dispatchNDKCall(params);
				if (retParamsJson == null) {
					retParamsJson = new JSONObject();
				}
				Log.d(TAG, "retParamsJson: " + retParamsJson.toString());
				retParams = retParamsJson.toString();
			} catch (JSONException e) {
				Log.e(TAG, "receiveCppMessage raised exception", e);
				retParams = "{\"errorCode\": -4}";
			} catch (UnsupportedOperationException e) {
				Log.e(TAG, "Unsupported operation", e);
				retParams = "{\"errorCode\": -4}";
			} catch (Exception e) {
				Log.e(TAG, "Unknown exception", e);
				retParams = "{\"errorCode\": -4}";
			}
		}
		return retParams;
	}

	public static JSONObject dispatchNDKCall( JSONObject params ) {
		JSONObject retParams = new JSONObject();
		try {
			// A missing "method" key throws here and ends as errorCode -4, while unknown method
			// names return an empty object. Example:
			// {"method":"BillingPlugin::PurchaseProduct","productId":"p1"} calls
			// PurchaseProduct("p1") and the reply is "{}".
			String methodName = params.getString("method");
			if (methodName.equals("BillingPlugin::StartInAppBilling")) {
				String androidPublicKey = params.getString("androidPublicKey");
				BillingPlugin.StartInAppBilling(androidPublicKey);
			
			} else if (methodName.equals("BillingPlugin::StopInAppBilling")) {
				BillingPlugin.StopInAppBilling();
			
			} else if (methodName.equals("BillingPlugin::PurchaseProduct")) {
				String productId = params.getString("productId");
				BillingPlugin.PurchaseProduct(productId);
			
			} else if (methodName.equals("BillingPlugin::RequestProducts")) {
				JSONArray jsonIdentifiers = params.getJSONArray("productIdentifiers");
				String productIdentifiers[] = {};
				if (jsonIdentifiers != null) {
					productIdentifiers = new String[jsonIdentifiers.length()];
					for (int i = 0; i < jsonIdentifiers.length(); i++) {
						// Each element is converted with toString, so a number such as 7 becomes
						// "7".
						productIdentifiers[i] = jsonIdentifiers.get(i).toString();
					}
				}
				BillingPlugin.RequestProducts(productIdentifiers);
			}
			return retParams;
			
		} catch (JSONException e) {
			// receiveCppMessage catches this wrapped exception in its general Exception branch.
			throw new IllegalArgumentException(e);
		}
	}

}
