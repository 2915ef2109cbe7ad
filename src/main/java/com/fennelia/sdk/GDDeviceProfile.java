/*
 * Empty profile class that FenneliaDevice serializes as registration JSON.
 */
package com.fennelia.sdk;

public class GDDeviceProfile {

}
