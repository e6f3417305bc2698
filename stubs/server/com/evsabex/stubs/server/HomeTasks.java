// Stand-in server tasks shared by the homes of every role: positions, duty, adverts, friends.
package com.evsabex.stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

class HomeTasks {

	static void register(final TaxiServer server) {
		final Store store = server.store;

		// Keeps the latest fix of a user, with the one before it (for speed and distance travelled).
		server.task("updateLocation", request -> {
			JSONObject user = store.user(request.get("userId"));
			if (user == null || request.get("latitude").isEmpty()) {
				return new JSONObject().put("status", 0);
			}
			if (user.has("latitude")) {
				user.put("prev_latitude", user.get("latitude")).put("prev_longitude", user.get("longitude"))
						.put("prev_location_time", user.get("location_time"));
			}
			user.put("latitude", request.getDouble("latitude", 0)).put("longitude", request.getDouble("longitude", 0))
					.put("location_time", System.currentTimeMillis());
			return new JSONObject().put("status", 1);
		});

		// A user's last position; no position at all is the plain text "null".
		server.task("getLatLong", request -> {
			JSONObject user = store.user(request.get("userId"));
			if (user == null || !user.has("latitude")) {
				return "null";
			}
			return new JSONObject().put("latitude", user.get("latitude")).put("longitude", user.get("longitude"))
					.put("radio_id", user.get("radio_talk_id"));
		});

		// "0": the app is open, "1": logged out for good.
		server.task("dutyexiststatus", request -> {
			JSONObject user = store.user(request.get("userId"));
			if (user != null) {
				user.put("duty_status", request.get("status"));
			}
			return new JSONObject().put("status", user == null ? 0 : 1);
		});

		// "1": not on duty (no requests come), "0": on duty again; login answers it as exist_status.
		server.task("updateExistStatus", request -> {
			JSONObject user = store.user(request.get("userId"));
			if (user != null) {
				user.put("exist_status", request.getInt("exist_status", 0));
			}
			return new JSONObject().put("status", user == null ? 0 : 1);
		});

		// The adverts stored for a country (and state, where given).
		server.task("getAdvertisement", request -> {
			JSONArray ads = new JSONArray();
			for (JSONObject ad : store.findAll("adverts", "country", request.get("country"))) {
				if (request.get("stateId").isEmpty() || ad.optString("state").isEmpty()
						|| ad.optString("state").equals(request.get("stateId"))) {
					ads.put(new JSONObject().put("img_path", ad.get("img_path")).put("urllink", ad.optString("urllink")));
				}
			}
			return new JSONObject().put("fields", ads.length() == 0 ? "0" : ads);
		});

		// fuserid starts following the user whose login is autogen_email_id.
		server.task("addFriends", request -> {
			JSONObject friend = store.find("users", "autogen_email_id", request.get("autogen_email_id").trim().toLowerCase());
			JSONObject user = store.user(request.get("fuserid"));
			if (friend == null || user == null) {
				return new JSONObject().put("status", 0).put("msg", "No user with this id");
			}
			for (JSONObject row : store.findAll("friends", "fuserid", user.get("user_id"))) {
				if (row.get("frnd_follw_userid").equals(friend.get("user_id"))) {
					return new JSONObject().put("status", 0).put("msg", "Already your friend");
				}
			}
			store.table("friends").add(new JSONObject().put("fuserid", user.get("user_id"))
					.put("frnd_follw_userid", friend.get("user_id")));
			return new JSONObject().put("status", 1).put("msg", "Friend added");
		});
	}
}
