// Stand-in server state: the in-memory tables of the replacement taxi web API (users, locations, bookings, ...).
package com.evsabex.stubs.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {

	private final Map<String, List<JSONObject>> tables = new HashMap<String, List<JSONObject>>();
	private final Map<String, Integer> ids = new HashMap<String, Integer>();
	private final Map<String, List<JSONObject>> pushes = new LinkedHashMap<String, List<JSONObject>>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();

	/** Empties every table (tests start from nothing); ids keep counting, so a new row never takes an old row's id. */
	public synchronized void reset() {
		tables.clear();
		pushes.clear();
		files.clear();
	}

	/** The rows of a table, created empty on first use. */
	public synchronized List<JSONObject> table(String name) {
		List<JSONObject> rows = tables.get(name);
		if (rows == null) {
			rows = new ArrayList<JSONObject>();
			tables.put(name, rows);
		}
		return rows;
	}

	/** The next id of a table, from 1 (radio ids start higher so that they never look like user ids). */
	public synchronized int nextId(String name) {
		int id = ids.containsKey(name) ? ids.get(name) + 1 : ("radio".equals(name) ? 1001 : 1);
		ids.put(name, id);
		return id;
	}

	/** The first row whose field equals the value (compared as text), or null. */
	public synchronized JSONObject find(String table, String field, Object value) {
		for (JSONObject row : table(table)) {
			if (row.has(field) && row.opt(field).toString().equals(String.valueOf(value))) {
				return row;
			}
		}
		return null;
	}

	/** Every row whose field equals the value (compared as text). */
	public synchronized List<JSONObject> findAll(String table, String field, Object value) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject row : table(table)) {
			if (row.has(field) && row.opt(field).toString().equals(String.valueOf(value))) {
				found.add(row);
			}
		}
		return found;
	}

	public JSONObject user(Object userId) {
		return find("users", "user_id", userId);
	}

	/** Queues a push for a user's device (the device id of its last login); the GCM stand-in fetches it. */
	public synchronized void push(JSONObject user, Map<String, String> extras) {
		if (user == null || user.optString("device_id").isEmpty()) {
			return;
		}
		queue(user.optString("device_id"), new JSONObject(extras));
	}

	/** Queues a push whose only extra is "details" (the JSON with its "notify" code). */
	public void push(JSONObject user, JSONObject details) {
		Map<String, String> extras = new HashMap<String, String>();
		extras.put("details", details.toString());
		push(user, extras);
	}

	synchronized void queue(String deviceId, JSONObject message) {
		List<JSONObject> queue = pushes.get(deviceId);
		if (queue == null) {
			queue = new ArrayList<JSONObject>();
			pushes.put(deviceId, queue);
		}
		queue.add(message);
	}

	synchronized List<JSONObject> takePushes(String deviceId) {
		List<JSONObject> queue = pushes.remove(deviceId);
		return queue == null ? new ArrayList<JSONObject>() : queue;
	}

	/** Keeps an uploaded Base64 image and returns its path relative to the web API folder ("" when none). */
	public synchronized String saveImage(String base64, String folder) {
		if (base64 == null || base64.trim().isEmpty()) {
			return "";
		}
		String path = folder + "/" + nextId("files") + ".jpg";
		files.put("/webapi/" + path, Base64.getMimeDecoder().decode(base64.trim()));
		return path;
	}

	synchronized byte[] file(String path) {
		return files.get(path);
	}
}
