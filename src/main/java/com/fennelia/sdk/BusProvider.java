/*
 * Holds one static Otto bus, so every poster and subscriber shares it; the private constructor
 * prevents instances.
 */
package com.fennelia.sdk;

import com.squareup.otto.Bus;

/**
 * The one event bus the SDK posts purchase and product events on. Otto's bus takes posts on the
 * main thread only.
 */
public final class BusProvider {

	private static final Bus BUS = new Bus();

	public static Bus getInstance() {
		return BUS;
	}

	private BusProvider() {

	}
}
