/*
 * Two public flags, debug and push, passed to initializeWithOptions.
 */
package com.fennelia.sdk;

public class GDOptions {

    public boolean debug;
    public boolean push;

}
