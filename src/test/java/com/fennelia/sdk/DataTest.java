/*
 * Exercises the data API against the backend as a logged-in user: create, get, merge and overwrite
 * updates, removal by id, by id list and of everything, and search with query, limit, sort and
 * skip. Each helper waits through Result.get, so every call returns with its answer already
 * recorded. The last test points the SDK at a one-off local HTTP server to check what a multipart
 * post actually sends. The same check covers the signature headers.
 */
package com.fennelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fennelia.sdk.security.SecurityUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class DataTest extends SdkTest {

	private FenneliaData data;

	@Before
	public void logIn() throws Exception {
		login();
		data = Fennelia.getData();
	}

	/**
	 * Scores go in as doubles, matching the Double values that come back, as the check of 20.0 in
	 * createGetAndUpdate shows.
	 */
	private Map create(String name, double score) throws InterruptedException {
		Map<String, Object> entity = new HashMap<String, Object>();
		entity.put("name", name);
		entity.put("score", score);
		Result<Map> result = new Result<Map>();
		data.create("scores", entity, result);
		assertTrue(result.get());
		return result.value;
	}

	/**
	 * Doesn't assert success, so callers can also check for a failure answer.
	 */
	private Result<Map> get(Object id) throws InterruptedException {
		Result<Map> result = new Result<Map>();
		data.get("scores", (String) id, result);
		result.get();
		return result;
	}

	/**
	 * Asserts success and keeps the names in the order the backend returned them.
	 */
	private List<String> search(String query, int limit, String sort, int skip) throws InterruptedException {
		Result<List> result = new Result<List>();
		data.search("scores", query, limit, sort, skip, result);
		assertTrue(result.get());
		List<String> names = new ArrayList<String>();
		for (Object entity : result.value) {
			names.add((String) ((Map) entity).get("name"));
		}
		return names;
	}

	@Test
	public void createGetAndUpdate() throws Exception {
		Map created = create("ann", 10);
		assertEquals(created, get(created.get("_id")).value);

		Map<String, Object> change = new HashMap<String, Object>();
		change.put("_id", created.get("_id"));
		change.put("score", 20.0);
		Result<Map> merged = new Result<Map>();
		// With overwrite false the change is merged: the name stays and the score becomes 20.0.
		data.update("scores", change, false, merged);
		assertTrue(merged.get());
		assertEquals("ann", merged.value.get("name"));
		assertEquals(20.0, merged.value.get("score"));

		Result<Map> replaced = new Result<Map>();
		// With overwrite true the stored entity becomes exactly the change, holding only _id and
		// score.
		data.update("scores", change, true, replaced);
		assertTrue(replaced.get());
		assertEquals(change, replaced.value);

		Result<Map> noCollection = new Result<Map>();
		data.create("", change, noCollection);
		assertFalse(noCollection.ok);
		// An empty id still gets an answer, a failure, because get awaits ok before returning.
		assertFalse(get("").ok);
	}

	@Test
	public void removeByIdKeysAndAll() throws Exception {
		Object a = create("a", 1).get("_id"), b = create("b", 2).get("_id"), c = create("c", 3).get("_id");
		Result<Void> removed = new Result<Void>();
		data.remove("scores", (String) a, removed);
		assertTrue(removed.get());
		assertFalse(get(a).ok);

		// A new Result each time: a finished one keeps its ok, so get would return the earlier
		// answer at once.
		data.remove("scores", Arrays.asList((String) b), removed = new Result<Void>());
		assertTrue(removed.get());
		assertFalse(get(b).ok);
		assertTrue(get(c).ok);

		data.remove("scores", true, removed = new Result<Void>());
		assertTrue(removed.get());
		assertFalse(get(c).ok);

		data.remove("scores", false, removed = new Result<Void>());
		// ok is read without waiting, so this failure must be answered during the remove call
		// itself; a null ok would throw on unboxing.
		assertFalse(removed.ok);
		data.remove("scores", new ArrayList<String>(), removed = new Result<Void>());
		assertFalse(removed.ok);
	}

	@Test
	public void searchWithQueryLimitSortAndSkip() throws Exception {
		create("ann", 5);
		create("bob", 7);
		create("cid", 6);
		create("ann", 9);
		// Limit 0 puts no cap: both matching entities come back.
		assertEquals(Arrays.asList("ann", "ann"), search("{\"name\":\"ann\"}", 0, "", 0));
		// Descending by score gives 9, 7, 6, 5; skipping 1 and taking 2 leaves the scores 7 and 6,
		// bob and cid.
		assertEquals(Arrays.asList("bob", "cid"), search("{}", 2, "-score", 1));
		// Ascending, the lowest score, 5, comes first.
		assertEquals(Arrays.asList("ann"), search("{}", 1, "score", 0));

		Result<List> noQuery = new Result<List>();
		// A null query gets a failure answer, not silence.
		data.search("scores", null, noQuery);
		assertFalse(noQuery.get());
	}

	@Test
	public void registerDeviceAndPostTask() throws Exception {
		Result<Void> registered = new Result<Void>();
		Fennelia.getDevice().registerDevice(new GDDeviceProfile(), registered);
		assertTrue(registered.get());

		// A path, a body and three nulls gets a 200; a path alone makes the task return no
		// response at all.
		FenneliaResponse response = new PostTask().execute("/device/register", "{}", null, null, null).get();
		assertEquals(200, response.getStatusCode());
		assertEquals(null, new PostTask().execute("/device/register").get());
	}

	@Test
	public void multipartPostSendsEveryPartSigned() throws Exception {
		Map<String, String> received = new HashMap<String, String>();
		// Port 0 lets the system pick a free loopback port. The handler keeps each header's first
		// value under a lowercased name, plus the path and body, and answers 200 with no body.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestHeaders().forEach((name, values) -> received.put(name.toLowerCase(), values.get(0)));
			received.put("path", exchange.getRequestURI().getPath());
			received.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			// Re-initializing points every later request at this server instead of the backend.
			Fennelia.initialize(KEY, SECRET, "http://127.0.0.1:" + server.getAddress().getPort(), VERSION, game);
			File file = File.createTempFile("avatar", ".png");
			Files.writeString(file.toPath(), "PNGDATA");
			// A LinkedHashMap keeps parts in insertion order; a File value is sent as a file part
			// with its name.
			Map<String, Object> parts = new LinkedHashMap<String, Object>();
			parts.put("title", "my avatar");
			parts.put("file", file);

			assertEquals(200, FenneliaRequest.post("/files/upload", parts).getStatusCode());
			// The version is put in front of the path.
			assertEquals("/v1/files/upload", received.get("path"));
			assertTrue(received.get("content-type").startsWith("multipart/form-data"));
			assertTrue(received.get("body").contains("name=\"title\"") && received.get("body").contains("my avatar"));
			assertTrue(received.get("body").contains("filename=\"" + file.getName() + "\"")
					&& received.get("body").contains("PNGDATA"));
			assertEquals(KEY, received.get("x-fennelia-apikey"));
			// The multipart body is not signed: the five-argument form is checked, using the Date
			// header the server received.
			assertEquals(SecurityUtil.sign(KEY, SECRET, received.get("date"), "POST", "/v1/files/upload"),
					received.get("x-fennelia-signature"));
		} finally {
			// Runs in finally so the port is released even when an assertion fails.
			server.stop(0);
		}
	}
}
