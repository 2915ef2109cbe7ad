/*
 * Holds only the credentials a new account is created with, and has no getter.
 */
package com.fennelia.sdk.entities;

/**
 * A user account as createUser sends it.
 */
public class User {
	private Credentials credentials;

	public void setCredentials(Credentials credentials) {
		this.credentials = credentials;
	}
}
