/*
 * Builds and sends the SDK's HTTP calls, reading key, secret, server URL and version straight from
 * Fennelia's static fields, so Fennelia must be initialized first. Most methods format the current
 * time once, send it as the Date header and pass that same string to SecurityUtil.sign. Along with
 * it they pass the key, secret, HTTP method and URI path, plus body and content type when a body
 * is sent. The result goes in X-Fennelia-Signature. Calls block until the reply arrives and
 * exceptions propagate, so callers run them off the main thread and catch errors.
 */
package com.fennelia.sdk;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.fennelia.sdk.security.SecurityUtil;
import com.fennelia.util.UtilValidate;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Low-level HTTP helpers. Each builds the URL as apiServerUrl + "/" + apiVersion + path, e.g.
 * "server", "v1", "/data/x/get/7" gives "server/v1/data/x/get/7". Each also opens a new
 * AndroidHttpClient and closes it after the response or a failure.
 */
public class FenneliaRequest {

	private static final String TAG = FenneliaRequest.class.getName();

	protected static final String MASTER_APIKEY = "YOUR_MASTER_APIKEY";
	protected static final String MASTER_SECRET = "YOUR_MASTER_SECRET";

	public final static String BASE_URL = "http://localhost:8080";
	private final static String USER_AGENT = "Android";
	public final static String CONTENT_TYPE = "application/json";
	/**
	 * SimpleDateFormat uses the device's default time zone and locale. The Z field adds the zone
	 * offset, so the sent string still pins down one instant.
	 */
	private final static String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss Z";
	private final static String HMAC_SHA1_ALGORITHM = "HmacSHA1";

	public static FenneliaResponse get(String url) throws Exception {
		return get(url, null);
	}

	/**
	 * Adds the session token header only for a non-empty token. get(url) passes null, so it sends
	 * key, date and signature only.
	 */
	public static FenneliaResponse get(String url, String sessionToken) throws Exception {
		Log.d(TAG, "[Api Call] - " + url);
		StringBuffer urlBuf = new StringBuffer(Fennelia.apiServerUrl).
				append("/").append(Fennelia.apiVersion).append(url);
		HttpGet get = new HttpGet(urlBuf.toString());

		// Formatted once and reused for both the Date header and the signature, so the two always
		// match. Formatting twice could straddle a second boundary.
		String currentDate = new SimpleDateFormat(DATE_FORMAT).format(new Date());

		get.addHeader("X-Fennelia-ApiKey", Fennelia.apiKey);
		get.addHeader("Date", currentDate);

		if (!UtilValidate.isEmpty(sessionToken))
			get.addHeader("X-Fennelia-SessionToken", sessionToken);

		String hmac = SecurityUtil.sign(Fennelia.apiKey, Fennelia.secret, currentDate, get.getMethod(), get.getURI().getPath());
		get.addHeader("X-Fennelia-Signature", hmac);

		// Network calls on Android's main thread fail, so this must run on a worker thread, as
		// FenneliaData's doInBackground provides.
		AndroidHttpClient client = AndroidHttpClient.newInstance(USER_AGENT);
		FenneliaResponse response;
		try {
			// FenneliaResponseHandler turns the HTTP reply into the FenneliaResponse whose status
			// and JSON are logged and returned.
			response = client.execute(get, new FenneliaResponseHandler());
		} finally {
			client.close();
		}

		Log.d(TAG, "[Api Response] - " + response.getStatusCode() + " " + response.getJson());

		return response;
	}

	/**
	 * Signs only when content is non-empty, because this signature covers the body and its content
	 * type. With empty content the request goes out with key, optional token and Date but no
	 * signature header.
	 */
	public static FenneliaResponse put(String url, String content, String sessionToken) throws Exception {
		Log.d(TAG, "[Api Call] - " + url + " " + content);

		String currentDate = new SimpleDateFormat(DATE_FORMAT).format(new Date());

		StringBuffer urlBuf = new StringBuffer(Fennelia.apiServerUrl).append(
				"/").append(Fennelia.apiVersion).append(url);
		HttpPut put = new HttpPut(urlBuf.toString());

		put.addHeader("X-Fennelia-ApiKey", Fennelia.apiKey);

		if (!UtilValidate.isEmpty(sessionToken))
			put.addHeader("X-Fennelia-SessionToken", sessionToken);

		put.addHeader("Date", currentDate);

		if (!UtilValidate.isEmpty(content)) {
			StringEntity data = new StringEntity(content, "UTF-8");
			put.setEntity(data);

			// The signed content type is read back from the entity, so it is the same value the
			// entity carries on the wire.
			String hmac = SecurityUtil.sign(Fennelia.apiKey, Fennelia.secret, content, data.getContentType().getValue(), currentDate, put.getMethod(), put.getURI().getPath());
			put.addHeader("X-Fennelia-Signature", hmac);
		}

		AndroidHttpClient client = AndroidHttpClient.newInstance(USER_AGENT);
		FenneliaResponse response;
		try {
			response = client.execute(put, new FenneliaResponseHandler());
		} finally {
			client.close();
		}

		Log.d(TAG, "[Api Response] - " + response.getStatusCode() + " " + response.getJson());

		return response;
	}

	/**
	 * Sends only Date and X-Fennelia-ApiKey. The signed form that carries a token is delete(url,
	 * sessionToken). FenneliaData's remove methods call this one.
	 */
	public static FenneliaResponse delete(String url) throws Exception {
		Log.d(TAG, "[Api Call] - " + url);

		String currentDate = new SimpleDateFormat(DATE_FORMAT).format(new Date());

		StringBuffer urlBuf = new StringBuffer(Fennelia.apiServerUrl).append(
				"/").append(Fennelia.apiVersion).append(url);
		HttpDelete delete = new HttpDelete(urlBuf.toString());

		delete.addHeader("Date", currentDate);
		delete.addHeader("X-Fennelia-ApiKey", Fennelia.apiKey);

		AndroidHttpClient client = AndroidHttpClient.newInstance(USER_AGENT);
		FenneliaResponse response;
		try {
			response = client.execute(delete, new FenneliaResponseHandler());
		} finally {
			client.close();
		}

		Log.d(TAG, "[Api Response] - " + response.getStatusCode() + " " + response.getJson());

		return response;
	}

	public static FenneliaResponse delete(String url, String sessionToken) throws Exception {
		Log.d(TAG, "[Api Call] - " + url);

		String currentDate = new SimpleDateFormat(DATE_FORMAT).format(new Date());

		StringBuffer urlBuf = new StringBuffer(Fennelia.apiServerUrl).append(
				"/").append(Fennelia.apiVersion).append(url);
		HttpDelete delete = new HttpDelete(urlBuf.toString());

		delete.addHeader("Date", currentDate);
		delete.addHeader("X-Fennelia-ApiKey", Fennelia.apiKey);

		if (!UtilValidate.isEmpty(sessionToken))
			delete.addHeader("X-Fennelia-SessionToken", sessionToken);

		String hmac = SecurityUtil.sign(Fennelia.apiKey, Fennelia.secret, currentDate, delete.getMethod(), delete.getURI().getPath());
		delete.addHeader("X-Fennelia-Signature", hmac);

		AndroidHttpClient client = AndroidHttpClient.newInstance(USER_AGENT);
		FenneliaResponse response;
		try {
			response = client.execute(delete, new FenneliaResponseHandler());
		} finally {
			client.close();
		}

		Log.d(TAG, "[Api Response] - " + response.getStatusCode() + " " + response.getJson());

		return response;
	}

	/**
	 * auth, sessionToken and gameid each become a header (Authorization, X-Fennelia-SessionToken,
	 * gameid) only when non-empty. Date and signature are added only together with a body.
	 */
	public static FenneliaResponse post(String url, String content, String auth, String sessionToken, String gameid) throws Exception {
		Log.d(TAG, "[Api Call] - " + url + " " + content);

		String currentDate = new SimpleDateFormat(DATE_FORMAT).format(new Date());

		StringBuffer urlBuf = new StringBuffer(Fennelia.apiServerUrl).append(
				"/").append(Fennelia.apiVersion).append(url);
		HttpPost post = new HttpPost(urlBuf.toString());

		post.addHeader("X-Fennelia-ApiKey", Fennelia.apiKey);

		if (!UtilValidate.isEmpty(content)) {
			StringEntity data = new StringEntity(content, "UTF-8");
			// Set before signing, so the signed content type is application/json, the same value
			// the entity sends.
			data.setContentType(CONTENT_TYPE);
			post.setEntity(data);

			String hmac = SecurityUtil.sign(Fennelia.apiKey, Fennelia.secret, content, data.getContentType().getValue(), currentDate, post.getMethod(), post.getURI().getPath());
			post.addHeader("X-Fennelia-Signature", hmac);
			post.addHeader("Date", currentDate);
		}

		if (!UtilValidate.isEmpty(auth))
			post.addHeader("Authorization", auth);

		if (!UtilValidate.isEmpty(sessionToken))
			post.addHeader("X-Fennelia-SessionToken", sessionToken);

		if (!UtilValidate.isEmpty(gameid))
			post.addHeader("gameid", gameid);

		AndroidHttpClient client = AndroidHttpClient.newInstance(USER_AGENT);
		FenneliaResponse response;
		try {
			response = client.execute(post, new FenneliaResponseHandler());
		} finally {
			client.close();
		}

		Log.d(TAG, "[Api Response] - " + response.getStatusCode() + " " + response.getJson());

		return response;

	}

	public static FenneliaResponse post(String url, String content) throws Exception {
		return post(url, content, null, null, null);
	}

	/**
	 * Uses Fennelia.apiKey. The three-argument form takes another key for both the header and the
	 * signature, while the secret stays Fennelia.secret.
	 */
	public static FenneliaResponse post(String url, Map<String, Object> multipartContent) throws Exception {
		return post(url, multipartContent, Fennelia.apiKey);
	}

	/**
	 * A multipart/form-data POST: a File or byte[] value becomes a file part, any other value a
	 * text part. The signature covers date, method and path, as for the body-less requests.
	 */
	public static FenneliaResponse post(String url, Map<String, Object> multipartContent, String apikey) throws Exception {
		Log.d(TAG, "[Api Call] - " + url);

		String currentDate = new SimpleDateFormat(DATE_FORMAT).format(new Date());

		StringBuffer urlBuf = new StringBuffer(Fennelia.apiServerUrl).append(
				"/").append(Fennelia.apiVersion).append(url);
		HttpPost post = new HttpPost(urlBuf.toString());

		MultipartEntityBuilder entity = MultipartEntityBuilder.create();
		// Example: {"avatar": File, "raw": byte[], "level": 3} gives two file parts and a text
		// part "3". A null value becomes the text "null" through String.valueOf, and for byte[]
		// the map key also serves as the part's file name.
		for (Map.Entry<String, Object> part : multipartContent.entrySet()) {
			if (part.getValue() instanceof File) {
				entity.addBinaryBody(part.getKey(), (File) part.getValue());
			} else if (part.getValue() instanceof byte[]) {
				entity.addBinaryBody(part.getKey(), (byte[]) part.getValue(), ContentType.DEFAULT_BINARY, part.getKey());
			} else {
				entity.addTextBody(part.getKey(), String.valueOf(part.getValue()), ContentType.create("text/plain", "UTF-8"));
			}
		}
		post.setEntity(entity.build());

		post.addHeader("X-Fennelia-ApiKey", apikey);
		post.addHeader("Date", currentDate);

		String hmac = SecurityUtil.sign(apikey, Fennelia.secret, currentDate, post.getMethod(), post.getURI().getPath());
		post.addHeader("X-Fennelia-Signature", hmac);

		AndroidHttpClient client = AndroidHttpClient.newInstance(USER_AGENT);
		FenneliaResponse response;
		try {
			response = client.execute(post, new FenneliaResponseHandler());
		} finally {
			client.close();
		}

		Log.d(TAG, "[Api Response] - " + response.getStatusCode() + " " + response.getJson());

		return response;
	}
}
