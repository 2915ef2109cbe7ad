/*
 * Wraps a list of product entries, each a string-keyed map, and hands back the same list object it
 * received.
 */
package com.fennelia.sdk.events;

import java.util.ArrayList;
import java.util.Map;

public class ProductsRequestedEvent {

	ArrayList<Map<String, Object>> mProductsList;

	public ProductsRequestedEvent(ArrayList<Map<String, Object>> items) {
		mProductsList = items;
	}

	public ArrayList<Map<String, Object>> getProductsList(){
		return mProductsList;
	}

}
