/*
 * Requests are handled one at a time, since handle is synchronized over the shared user, session,
 * collection and device maps. route reads the body, checks the API key and any signature, then
 * dispatches on the path segment after /{apiVersion}: account, data/{collection}/{op}[/{id}], or
 * device/register. A thrown Status becomes its code with an empty body, any other exception
 * becomes 500, and a result is sent as JSON with 200. Nothing is persisted, so all users and
 * sessions vanish with the process.
 */
package com.fennelia.backend;

import com.fennelia.sdk.security.SecurityUtil;
import com.fennelia.util.Json;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Fennelia backend, a game's server that isn't rebuilt here: a plain in-process
 * HTTP server on this machine's loopback, everything kept in memory, serving under /{apiVersion}
 * the account, data and device paths the SDK calls. Every request needs the API key it was started
 * with, a signature that is sent must check, and the calls the SDK sends with a session token need
 * a live one; each failure answers 401.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class FenneliaBackend {

	private final String apiKey;
	private final String secret;
	private final String prefix;
	private final HttpServer server;

	private final Map<String, Map> users = new LinkedHashMap<String, Map>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, Map<String, Map>> collections = new HashMap<String, Map<String, Map>>();
	private final List<Map> devices = new ArrayList<Map>();

	/** A failed request: answered with this status and no body. */
	private static class Status extends Exception {
		final int code;

		Status(int code) {
			this.code = code;
		}
	}

	/** Starts serving on the given port of the loopback address; 0 takes a free one. */
	public FenneliaBackend(int port, String apiKey, String secret, String apiVersion) throws IOException {
		this.apiKey = apiKey;
		this.secret = secret;
		this.prefix = "/" + apiVersion;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(prefix + "/", this::handle);
		server.start();
	}

	/** The server URL to hand to Fennelia.initialize. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] answer = new byte[0];
		try {
			answer = Json.toJson(route(exchange)).getBytes(StandardCharsets.UTF_8);
		} catch (Status failure) {
			status = failure.code;
		} catch (Exception e) {
			status = 500;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private Object route(HttpExchange exchange) throws Exception {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		checkSignature(exchange, body, method, path);

		String[] parts = path.substring(prefix.length()).split("/");
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		Map json = body.isEmpty() ? new HashMap() : Json.fromJson(body, Map.class);
		String op = parts.length > 2 ? parts[2] : "";

		if (parts[1].equals("account")) {
			return account(exchange, op, parts.length > 3 ? parts[3] : "", method, json);
		} else if (parts[1].equals("data") && parts.length > 3) {
			Map<String, Map> collection = collections.computeIfAbsent(op, name -> new LinkedHashMap<String, Map>());
			return data(exchange, collection, parts[3], parts.length > 4 ? parts[4] : null, method, json, query);
		} else if (parts[1].equals("device") && op.equals("register")) {
			devices.add(json);
			return new HashMap();
		}
		throw new Status(404);
	}

	private void checkSignature(HttpExchange exchange, String body, String method, String path) throws Exception {
		if (!apiKey.equals(header(exchange, "X-Fennelia-ApiKey"))) {
			throw new Status(401);
		}
		String signature = header(exchange, "X-Fennelia-Signature");
		if (signature != null) {
			String date = header(exchange, "Date");
			String expected = body.isEmpty() ? SecurityUtil.sign(apiKey, secret, date, method, path)
					: SecurityUtil.sign(apiKey, secret, body, header(exchange, "Content-Type"), date, method, path);
			if (!expected.equals(signature)) {
				throw new Status(401);
			}
		}
	}

	private Object account(HttpExchange exchange, String op, String subOp, String method, Map json) throws Exception {
		String auth = header(exchange, "Authorization");
		if (op.equals("create")) {
			Map user = newUser((Map) json.get("credentials"));
			return Map.of("_id", user.get("_id"));
		} else if (op.equals("login")) {
			return login(auth);
		} else if (op.equals("password") && subOp.equals("change") && auth != null) {
			String[] email = credentials(auth);
			Map credentials = (Map) emailUser(email).get("credentials");
			credentials.put("password", json.get("password"));
			return new HashMap();
		} else if (op.equals("password") && subOp.equals("reset")) {
			found(find("email", json.get("email")));
			return new HashMap();
		}

		Map user = users.get(sessions.get(token(exchange)));
		if (op.equals("logout")) {
			sessions.remove(token(exchange));
			return new HashMap();
		} else if (op.equals("me")) {
			return profile(user);
		} else if (op.equals("retrieve")) {
			return profile(found(users.get(json.get("_id"))));
		} else if (op.equals("update")) {
			Map profile = (Map) user.get("profile");
			if (method.equals("PUT")) {
				profile.clear();
			}
			profile.putAll(json);
			return profile(user);
		}
		throw new Status(404);
	}

	/** Answers a new session for the user that the Authorization header names. */
	private Object login(String auth) throws Exception {
		String[] credentials = credentials(auth);
		Map user;
		switch (credentials[0]) {
		case "silent":
			user = findOrCreate("open_udid", credentials[1]);
			break;
		case "email":
			user = emailUser(credentials);
			break;
		case "facebook":
			user = findOrCreate("fb_uid", credentials[1]);
			break;
		case "twitter":
			user = findOrCreate("tw_uid", credentials[1]);
			break;
		case "session_token":
			user = users.get(sessions.remove(credentials[1]));
			break;
		default:
			user = null;
		}
		if (user == null) {
			throw new Status(401);
		}
		String token = UUID.randomUUID().toString();
		sessions.put(token, (String) user.get("_id"));
		Map<String, Object> session = new HashMap<String, Object>();
		session.put("session_token", token);
		// The expiry is only reported, as milliseconds since the epoch 24 hours ahead; token()
		// never checks it, so a session here lasts until logout or until a session_token login
		// swaps it for a new one.
		session.put("expiration_date", String.valueOf(System.currentTimeMillis() + 24L * 3600 * 1000));
		return session;
	}

	private Object data(HttpExchange exchange, Map<String, Map> collection, String op, String id, String method,
			Map json, Map<String, String> query) throws Exception {
		if (op.equals("delete")) {
			if (id != null) {
				found(collection.remove(id));
			} else if ("true".equals(query.get("all"))) {
				collection.clear();
			} else if (query.containsKey("keys")) {
				for (String key : query.get("keys").split(",")) {
					collection.remove(key);
				}
			}
			return new HashMap();
		}

		token(exchange);
		if (op.equals("create")) {
			json.put("_id", UUID.randomUUID().toString());
			collection.put((String) json.get("_id"), json);
			return json;
		} else if (op.equals("get") && id != null) {
			return found(collection.get(id));
		} else if (op.equals("update")) {
			Map entity = found(collection.get(json.get("_id")));
			if (method.equals("POST")) {
				entity.clear();
			}
			entity.putAll(json);
			return entity;
		} else if (op.equals("search")) {
			return search(collection, query);
		}
		throw new Status(404);
	}

	/** The entities whose fields equal the query's, sorted, then skipped and limited. */
	private List<Map> search(Map<String, Map> collection, Map<String, String> query) {
		Map<String, Object> match = Json.fromJson(query.getOrDefault("query", "{}"), Map.class);
		List<Map> found = new ArrayList<Map>();
		for (Map entity : collection.values()) {
			if (entity.entrySet().containsAll(match.entrySet())) {
				found.add(entity);
			}
		}
		String sort = query.get("sort");
		if (sort != null) {
			String field = sort.replaceFirst("^-", "");
			Comparator<Map> order = Comparator.comparing(entity -> (Comparable) entity.get(field),
					Comparator.nullsFirst(Comparator.naturalOrder()));
			found.sort(sort.startsWith("-") ? order.reversed() : order);
		}
		// With 5 matches, skip=2 and limit=2 return matches 2 and 3; a limit of 0 or none keeps
		// everything after the skip, and a skip past the end gives an empty list.
		int skip = Math.min(found.size(), Integer.parseInt(query.getOrDefault("skip", "0")));
		int limit = Integer.parseInt(query.getOrDefault("limit", "0"));
		found = found.subList(skip, limit > 0 ? Math.min(found.size(), skip + limit) : found.size());
		return found;
	}

	private String token(HttpExchange exchange) throws Status {
		String token = header(exchange, "X-Fennelia-SessionToken");
		if (token == null || !sessions.containsKey(token)) {
			throw new Status(401);
		}
		return token;
	}

	private Map emailUser(String[] credentials) throws Status {
		Map user = find("email", credentials[1]);
		if (user == null || credentials.length < 3 || !credentials[2].equals(((Map) user.get("credentials")).get("password"))) {
			throw new Status(401);
		}
		return user;
	}

	private Map findOrCreate(String field, String value) {
		Map user = find(field, value);
		return user != null ? user : newUser(new HashMap(Map.of(field, value)));
	}

	private Map find(String field, Object value) {
		for (Map user : users.values()) {
			if (value != null && value.equals(((Map) user.get("credentials")).get(field))) {
				return user;
			}
		}
		return null;
	}

	private Map newUser(Map credentials) {
		Map user = new HashMap();
		user.put("_id", UUID.randomUUID().toString());
		user.put("credentials", credentials == null ? new HashMap() : credentials);
		user.put("profile", new HashMap());
		users.put((String) user.get("_id"), user);
		return user;
	}

	private static Map profile(Map user) {
		Map profile = new HashMap();
		profile.put("_id", user.get("_id"));
		profile.put("profile", user.get("profile"));
		return profile;
	}

	private static Map found(Map entity) throws Status {
		if (entity == null) {
			throw new Status(404);
		}
		return entity;
	}

	private static String[] credentials(String auth) throws Status {
		if (auth == null) {
			throw new Status(401);
		}
		return new String(Base64.getDecoder().decode(auth), StandardCharsets.UTF_8).split("\\|");
	}

	private static String header(HttpExchange exchange, String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] keyValue = pair.split("=", 2);
				query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
						keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}
}
