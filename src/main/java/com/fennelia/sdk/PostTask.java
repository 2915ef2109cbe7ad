/*
 * Sends one HTTP POST to the API on a background thread and returns the handler's
 * FenneliaResponse, or null if anything throws. Callers pass five strings in a fixed order: path,
 * body, Authorization value, session token and game id. An empty one adds no header.
 */
package com.fennelia.sdk;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import com.fennelia.sdk.security.SecurityUtil;
import com.fennelia.util.UtilValidate;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;

/**
 * Auxiliary class for asynchronous API calls
 * 
 */
public class PostTask extends AsyncTask<String, Integer, FenneliaResponse> {

	private static Logger log = Logger.getLogger(PostTask.class.getName());
	private static final String USER_AGENT = "Android";
	private static final String DATE_FORMAT = "dd/MM/yyyy HH:mm:ss Z";

	@Override
	protected FenneliaResponse doInBackground(String... params) {

		try {

			// Fewer than five params throw here and end in the null return.
			String url = params[0];
			String content = params[1];
			String auth = params[2];
			String sessionToken = params[3];
			String gameid = params[4];

			// content may carry credentials, so only the url is logged
			log.info("[Api Call] - " + url);

			// compute date
			SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
			String currentDate = formatter.format(new Date());

			// The URL is apiServerUrl, a slash, apiVersion, then the path, so a path such as
			// "/account/login" supplies its own leading slash.
			StringBuffer urlBuf = new StringBuffer(Fennelia.apiServerUrl).append("/").append(Fennelia.apiVersion)
					.append(url);

			HttpPost post = new HttpPost(urlBuf.toString());

			post.addHeader("X-Fennelia-ApiKey", Fennelia.apiKey);

			// The signature and Date header are added only for a non-empty body. Both use the same
			// currentDate, and the signature also covers the key, secret, body, content type,
			// method and URI path.
			if (!UtilValidate.isEmpty(content)) {
				StringEntity data = new StringEntity(content, "UTF-8");
				post.setEntity(data);

				// compute signature
				String hmac = SecurityUtil.sign(Fennelia.apiKey, Fennelia.secret, content, data.getContentType()
						.getValue(), currentDate, post.getMethod(), post.getURI().getPath());

				post.addHeader("X-Fennelia-Signature", hmac);
				post.addHeader("Date", currentDate);
			}

			if (!UtilValidate.isEmpty(auth)) {
				post.addHeader("Authorization", auth);
			}

			if (!UtilValidate.isEmpty(sessionToken)) {
				post.addHeader("X-Fennelia-SessionToken", sessionToken);
			}

			if (!UtilValidate.isEmpty(gameid)) {
				post.addHeader("gameid", gameid);
			}

			// A new client is created for every call, and closed after it.
			AndroidHttpClient client = AndroidHttpClient.newInstance(USER_AGENT);
			try {
				return client.execute(post, new FenneliaResponseHandler());
			} finally {
				client.close();
			}

		} catch (Exception ex) {
			log.error(ex.getMessage());
			return null;
		}

	}

	@Override
	protected void onPostExecute(FenneliaResponse result) {

	}

}
