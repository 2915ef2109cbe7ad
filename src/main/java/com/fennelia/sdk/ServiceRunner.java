package com.fennelia.sdk;

/**
 * Auxiliary class to manage service thread execution
 * 
 */
public class ServiceRunner {

	/**
	 * Each call starts a new unpooled thread and returns no handle to it.
	 */
	public static void execute(Runnable r) {
		Thread t = new Thread(r);
		t.start();
	}

}
