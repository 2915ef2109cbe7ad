/*
 * Sends create, get, update, delete and search calls under a "/data/<collection>" path, each on
 * its own AsyncTask so the HTTP work in FenneliaRequest runs off the main thread. Each request
 * follows the same shape: build the path in doInBackground and replace any exception with a blank
 * FenneliaResponse. Then, in onPostExecute on the main thread, call success only on status 200 and
 * failure(null) otherwise. When argument checks fail, failure(null) runs at once on the caller's
 * thread and no task starts. Create, update, get and search attach the session token from
 * Fennelia.getUsers().
 */
package com.fennelia.sdk;

import android.os.AsyncTask;
import android.util.Log;

import com.fennelia.util.Json;
import com.fennelia.util.UtilValidate;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;

public class FenneliaData {
	private static final String TAG = "FenneliaData";

	FenneliaData() {

	}

	/**
	 * Posts the entity as JSON to /data/<collection>/create. On 200 the reply JSON, parsed to a
	 * Map, goes to success. An empty collection skips the request.
	 */
	public void create(final String collection, final Map<String, Object> entity, final FenneliaCallback<Map> callback) {
		if (!UtilValidate.isEmpty(collection)) {
			new AsyncTask<Void, Void, FenneliaResponse>() {
				@Override
				protected FenneliaResponse doInBackground(Void... params) {
					FenneliaResponse response;

					try {

						StringBuffer urlBuf = new StringBuffer();
						urlBuf.append("/data/").append(collection).append("/create");

						// Fennelia.getUsers() returns null before initialize, so this line then
						// throws. The catch below turns that, like any network or JSON error, into
						// a blank FenneliaResponse that reaches onPostExecute like a real one.
						response = FenneliaRequest.post(urlBuf.toString(), Json.toJson(entity).toString(), null,
								Fennelia.getUsers().getSessionToken().session_token, null);

					} catch (Exception ex) {
						response = new FenneliaResponse();
					}

					return response;
				}

				@Override
				protected void onPostExecute(FenneliaResponse response) {
					// Only exactly 200 counts as success, so for example a 201 reply still goes to
					// failure(null).
					if (response.getStatusCode() == HttpStatus.SC_OK) {
						Map data = Json.fromJson(response.getJson(), Map.class);
						callback.success(data);
					} else {
						callback.failure(null);
					}

					super.onPostExecute(response);
				}
			}.execute();
		} else {
			Log.w(TAG, "Not enought information for creating an entity");
			callback.failure(null);
		}
	}

	/**
	 * Deletes one entity, for example "users" and "42" give /data/users/delete/42. success
	 * receives null because nothing is parsed from the reply.
	 */
	public void remove(final String collection, final String entityId, final FenneliaCallback<Void> callback) {
		if (!UtilValidate.isEmpty(collection)) {
			new AsyncTask<Void, Void, FenneliaResponse>() {
				@Override
				protected FenneliaResponse doInBackground(Void... params) {
					FenneliaResponse response;

					try {

						StringBuffer urlBuf = new StringBuffer("/data/").append(
								collection).append("/delete/").append(entityId);

						response = FenneliaRequest.delete(urlBuf.toString());

					} catch (Exception ex) {
						response = new FenneliaResponse();
					}

					return response;
				}

				@Override
				protected void onPostExecute(FenneliaResponse response) {
					if (response.getStatusCode() == HttpStatus.SC_OK) {
						callback.success(null);
					} else {
						callback.failure(null);
					}

					super.onPostExecute(response);
				}
			}.execute();
		} else {
			Log.w(TAG, "Not enought information for deleting an entity");
			callback.failure(null);
		}
	}

	/** Removes a list of entity objects*/
	public void remove(final String collection, final List<String> keys, final FenneliaCallback<Void> callback) {
		// Needs a non-empty collection and at least one key. A null or empty list reports
		// failure(null) without a request.
		if (!UtilValidate.isEmpty(collection) && keys != null && !keys.isEmpty()) {
			new AsyncTask<Void, Void, FenneliaResponse>() {
				@Override
				protected FenneliaResponse doInBackground(Void... params) {
					FenneliaResponse response;

					try {
						StringBuffer strKeys = new StringBuffer();

						// count++ > 0 is false only for the first key, so commas go between keys
						// and never in front: [a, b, c] gives "a,b,c".
						int count=0;
						for(String key : keys) {
							if (count++>0){
								strKeys.append(",");
							}
							strKeys.append(key);
						}

						// With collection "x" and those keys, the path is
						// /data/x/delete?keys=a,b,c.
						StringBuffer urlBuf = new StringBuffer("/data/").append(
								collection).append("/delete?keys=").append(strKeys.toString());

						// Returns straight from the try, so the shared return below is reached
						// only after an exception.
						return FenneliaRequest.delete(urlBuf.toString());

					} catch (Exception ex) {
						response = new FenneliaResponse();
					}

					return response;
				}

				@Override
				protected void onPostExecute(FenneliaResponse response) {
					if (response.getStatusCode() == HttpStatus.SC_OK) {
						callback.success(null);
					} else {
						callback.failure(null);
					}

					super.onPostExecute(response);
				}
			}.execute();
		} else {
			Log.w(TAG, "Not enought information for deleting the entities");
			callback.failure(null);
		}
	}

	/** Removes all entity objects of this collection*/
	public void remove(final String collection, final boolean all, final FenneliaCallback<Void> callback) {
		// The request goes out only when all is true. Passing false reports failure(null) without
		// contacting the server, the same as an empty collection.
		if (!UtilValidate.isEmpty(collection) && all) {
			new AsyncTask<Void, Void, FenneliaResponse>() {
				@Override
				protected FenneliaResponse doInBackground(Void... params) {
					FenneliaResponse response;

					try {
						StringBuffer urlBuf = new StringBuffer("/data/").append(
								collection).append("/delete?all=true");

						response = FenneliaRequest.delete(urlBuf.toString());

					} catch (Exception ex) {
						response = new FenneliaResponse();
					}

					return response;
				}

				@Override
				protected void onPostExecute(FenneliaResponse response) {
					if (response.getStatusCode() == HttpStatus.SC_OK) {
						callback.success(null);
					} else {
						callback.failure(null);
					}

					super.onPostExecute(response);
				}
			}.execute();
		} else {
			Log.w(TAG, "Not enought information for deleting the entities");
			callback.failure(null);
		}
	}

	/**
	 * overwrite picks the HTTP verb for the same /data/<collection>/update path: false sends PUT,
	 * true sends POST. Both send the entity as JSON with the session token, and both parse a 200
	 * reply to a Map. A null entity or empty collection reports failure(null) at once.
	 */
	public void update(final String collection, final Map entity, final boolean overwrite, final FenneliaCallback<Map> callback) {
		if (!UtilValidate.isEmpty(collection) && entity != null) {
			if (!overwrite) {
				new AsyncTask<Void, Void, FenneliaResponse>() {
					@Override
					protected FenneliaResponse doInBackground(Void... params) {
						FenneliaResponse response;

						try {

							StringBuffer urlBuf = new StringBuffer("/data/").append(
									collection).append("/update");

							response = FenneliaRequest.put(urlBuf.toString(), Json.toJson(entity).toString(),
									Fennelia.getUsers().getSessionToken().session_token);

						} catch (Exception ex) {
							response = new FenneliaResponse();
						}

						return response;
					}

					@Override
					protected void onPostExecute(FenneliaResponse response) {
						if (response.getStatusCode() == HttpStatus.SC_OK) {
							Map data = Json.fromJson(response.getJson(), Map.class);
							callback.success(data);
						} else {
							callback.failure(null);
						}

						super.onPostExecute(response);
					}
				}.execute();
			} else {
				new AsyncTask<Void, Void, FenneliaResponse>() {
					@Override
					protected FenneliaResponse doInBackground(Void... params) {
						FenneliaResponse response;

						try {

							StringBuffer urlBuf = new StringBuffer("/data/").append(collection).append("/update");

							response = FenneliaRequest.post(urlBuf.toString(), Json.toJson(entity).toString(), null,
									Fennelia.getUsers().getSessionToken().session_token, null);

						} catch (Exception ex) {
							response = new FenneliaResponse();
						}

						return response;
					}

					@Override
					protected void onPostExecute(FenneliaResponse response) {
						if (response.getStatusCode() == HttpStatus.SC_OK) {
							Map data = Json.fromJson(response.getJson(), Map.class);
							callback.success(data);
						} else {
							callback.failure(null);
						}

						super.onPostExecute(response);
					}
				}.execute();
			}
		} else {
			Log.w(TAG, "Not enought information for updating an entity");
			callback.failure(null);
		}
	}

	/**
	 * If collection or entityId is empty, no request is made and failure is reported.
	 */
	public void get(final String collection, final String entityId, final FenneliaCallback<Map> callback) {
		if (!UtilValidate.isEmpty(collection) && !UtilValidate.isEmpty(entityId)) {
			new AsyncTask<Void, Void, FenneliaResponse>() {
				@Override
				protected FenneliaResponse doInBackground(Void... params) {
					FenneliaResponse response;

					try {

						// For example "users" and "42" give /data/users/get/42, sent as a signed
						// GET with the session token.
						StringBuffer urlBuf = new StringBuffer("/data/").append(
								collection).append("/get/").append(entityId);

						response = FenneliaRequest.get(urlBuf.toString(),
								Fennelia.getUsers().getSessionToken().session_token);

					} catch (Exception ex) {
						response = new FenneliaResponse();
					}

					return response;
				}

				@Override
				protected void onPostExecute(FenneliaResponse response) {
					if (response.getStatusCode() == HttpStatus.SC_OK) {
						Map data = Json.fromJson(response.getJson(), Map.class);
						callback.success(data);
					} else {
						callback.failure(null);
					}

					super.onPostExecute(response);
				}
			}.execute();
		} else {
			Log.w(TAG, "Not enought information for getting an entity");
			callback.failure(null);
		}
	}

	/**
	 * The shorter overloads pass limit 0, sort "" and skip 0, and each of those values leaves its
	 * parameter out of the URL.
	 */
	public void search(final String collection, final String query, final FenneliaCallback<List> callback) {
		search(collection, query, 0, "", 0, callback);
	}

	public void search(final String collection, final String query, final int limit, final FenneliaCallback<List> callback) {
		search(collection, query, limit, "", 0, callback);
	}

	public void search(final String collection, final String query, final int limit, final String sort, final FenneliaCallback<List> callback) {
		search(collection, query, limit, sort, 0, callback);
	}

	/**
	 * No argument is checked before the task starts. A null query makes URLEncoder.encode throw in
	 * doInBackground, and that is caught like any other error and ends in failure(null) only if
	 * the blank response is not 200.
	 */
	public void search(final String collection, final String query, final int limit, final String sort, final int skip, final FenneliaCallback<List> callback) {
		new AsyncTask<Void, Void, FenneliaResponse>() {
			@Override
			protected FenneliaResponse doInBackground(Void... params) {
				FenneliaResponse response = null;
				try {
					// query is URL-encoded as UTF-8: collection "x" and query "a b" give
					// /data/x/search?query=a+b.
					StringBuffer urlBuf = new StringBuffer("/data/").append(collection).append("/search?query=").append(URLEncoder.encode(query,"UTF-8"));

					// Optional parameters are appended only when set: limit 10, sort "" and skip
					// 20 add &limit=10&skip=20. A zero or negative limit or skip is left out.
					if (limit > 0)
						urlBuf.append("&limit=").append(limit);

					if (!UtilValidate.isEmpty(sort))
						urlBuf.append("&sort=").append(sort);

					if (skip > 0)
						urlBuf.append("&skip=").append(skip);

					response = FenneliaRequest.get(urlBuf.toString(),
							Fennelia.getUsers().getSessionToken().session_token);

				} catch (Exception ex) {
					response = new FenneliaResponse();
				}

				return response;
			}

			@Override
			protected void onPostExecute(FenneliaResponse response) {
				if (response.getStatusCode() == HttpStatus.SC_OK) {
					// A 200 body is parsed as a JSON array into the List handed to success.
					List data = Json.fromJson(response.getJson(), List.class);
					callback.success(data);
				} else {
					callback.failure(null);
				}

				super.onPostExecute(response);
			}
		}.execute();
	}

}
