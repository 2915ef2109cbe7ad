package com.facebook;

import java.util.Date;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3 access token: only the token string is kept.
 */
public final class AccessToken {

	private final String token;

	private AccessToken(String token) {
		this.token = token;
	}

	/** The dates, source and permissions aren't kept. */
	public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
			Date lastRefreshTime, Object accessTokenSource, List<String> permissions) {
		return new AccessToken(accessToken);
	}

	public String getToken() {
		return token;
	}
}
