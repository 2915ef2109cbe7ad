package com.edenicgames.fennelia.sdk;

/**
 * Constructed by C2XFenneliaUsers.createUser; it holds nothing.
 */
public class Sample {

}
