/*
 * An immutable status and body pair; without setters, a response can't change after it is built.
 */
package com.fennelia.sdk;

/**
 * Status code and JSON body of one API call. The no-argument response stands for a call that got
 * no answer: its status is 0, never 200.
 */
public class FenneliaResponse {

	private int statusCode;
	private String json;

	public FenneliaResponse() {

	}

	public FenneliaResponse(int statusCode, String json) {
		this.statusCode = statusCode;
		this.json = json;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getJson() {
		return json;
	}
}
