package com.facebook.android;

/**
 * Stand-in for the Facebook SDK 2 entry point, which the SDK only declares a field of.
 */
public class Facebook {

}
