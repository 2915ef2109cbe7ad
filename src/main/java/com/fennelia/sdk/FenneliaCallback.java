/*
 * Result hook with one success and one failure method, both typed T.
 */
package com.fennelia.sdk;

public abstract class FenneliaCallback <T> {
    public abstract void success(T callback_param);
    public abstract void failure(T callback_param);
}
