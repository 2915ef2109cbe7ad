/*
 * Plain holder pairing a session token string with its expiration date string.
 */
package com.fennelia.sdk.entities;

public class SessionToken {
	public String session_token;
	public String expiration_date;
}
