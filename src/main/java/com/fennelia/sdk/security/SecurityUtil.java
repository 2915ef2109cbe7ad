/*
 * Computes request signatures. The secret is only the HMAC key and is never part of the signed
 * text; the signed text is the other arguments joined by newlines, in a fixed order per overload.
 */
package com.fennelia.sdk.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signatures: Base64 of an HMAC-SHA1, keyed with the secret, over every argument joined by
 * new lines.
 */
public class SecurityUtil {

	private final static String HMAC_SHA1_ALGORITHM = "HmacSHA1";

	/**
	 * Signed order: apiKey, content, contentType, date, method, path.
	 */
	public static String sign(String apiKey, String secret, String content, String contentType, String date,
			String method, String path) throws Exception {
		return hmac(secret, apiKey, content, contentType, date, method, path);
	}

	/**
	 * For requests without a body. For example, key "k", date "D", GET and path "/v1/x" sign the
	 * text "k\nD\nGET\n/v1/x".
	 */
	public static String sign(String apiKey, String secret, String date, String method, String path) throws Exception {
		return hmac(secret, apiKey, date, method, path);
	}

	private static String hmac(String secret, String... parts) throws Exception {
		Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
		mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), HMAC_SHA1_ALGORITHM));
		// Both the key and the message are UTF-8 bytes, so non-ASCII input signs the same on every
		// platform.
		byte[] digest = mac.doFinal(String.join("\n", parts).getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(digest);
	}
}
