// Stand-in server tasks: accounts (sign-up, login, profiles).
package com.evsabex.stubs.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class AccountTasks {

	static void register(final TaxiServer server) {
		final Store store = server.store;

		server.task("userLogin", request -> {
			JSONObject user = store.find("users", "autogen_email_id", request.get("userLoginName").trim().toLowerCase());
			JSONObject answer = new JSONObject();
			if (user == null || !user.optString("password").equals(request.get("password"))) {
				// The app reads userRole and userid before status, so they come with a refusal too.
				return answer.put("status", 0).put("userRole", 0).put("userid", 0);
			}
			user.put("device_id", request.get("deviceId"));
			answer.put("status", 1).put("userRole", user.getInt("user_role")).put("userid", user.getInt("user_id"))
					.put("radio_talk_id", user.getInt("radio_talk_id"));
			JSONObject company = store.user(user.opt("company_userid"));
			JSONObject typed = company != null ? company : user;
			answer.put("companyType", typed.has("companyType") ? typed.get("companyType") : JSONObject.NULL);
			int role = user.getInt("user_role");
			if (role == 3 || role == 5) {
				answer.put("exist_status", user.optInt("exist_status"));
				if (company != null) {
					answer.put("company_radio_talk_id", company.getInt("radio_talk_id"));
				}
			}
			return answer;
		});

		server.task("userRegistration", request -> {
			int type = request.getInt("userType", 0);
			if (type == 3 || type == 5) {
				return registerFleet(store, request, type);
			}
			String login = request.get("autogen_email_id").trim().toLowerCase();
			if ((type != 2 && type != 4) || login.isEmpty() || store.find("users", "autogen_email_id", login) != null) {
				return new JSONObject().put("status", 0);
			}
			JSONObject user = newUser(store, type, login, request.get("password"));
			user.put("user_name", request.get("userName")).put("user_mobile_number", request.get("mobileno"))
					.put("user_email", request.get("emailid")).put("gender", request.get("gender"))
					.put("dob", request.get("dob")).put("user_address", request.get("address"))
					.put("familyemailid", request.get("familyemailid"))
					.put("image_path", store.saveImage(request.get("profilePic"), "profile"));
			if (type == 2) {
				user.put("companyType", request.getInt("companyType", 1));
			}
			return new JSONObject().put("status", 1).put("userid", user.getInt("user_id"));
		});
	}

	/**
	 * A company's batch of vehicles (userType 5, one row per plate, every "name[]" field kept under its name) or of
	 * drivers (userType 3). Rows whose login or plate is taken fail and come back by plate or driver name.
	 */
	static JSONObject registerFleet(Store store, TaxiServer.Request request, int type) throws Exception {
		JSONObject company = store.user(request.get("company_userid"));
		List<String> logins = request.list("autogen_email_id");
		List<String> failed = new ArrayList<String>();
		for (int i = 0; i < logins.size(); i++) {
			String login = logins.get(i).trim().toLowerCase();
			String plate = value(request, "plate_number", i);
			boolean taken = store.find("users", "autogen_email_id", login) != null
					|| type == 5 && (plate.isEmpty() || !store.findAll("vehicles", "plate_number", plate).isEmpty());
			if (company == null || login.isEmpty() || taken) {
				failed.add(type == 5 ? plate : value(request, "userName", i));
				continue;
			}
			JSONObject user = newUser(store, type, login, value(request, "password", i));
			user.put("company_userid", company.getInt("user_id"));
			for (String field : request.params.keySet()) {
				if (request.list(field).size() == logins.size() && !field.equals("password")) {
					user.put(field, value(request, field, i));
				}
			}
			String photo = type == 5 ? "image" : "profilePic";
			user.put("image_path", store.saveImage(value(request, photo, i), type == 5 ? "vehicle" : "driver")).remove(photo);
			if (type == 3) {
				user.put("user_name", value(request, "userName", i)).put("user_mobile_number", value(request, "mobileno", i));
			} else {
				user.put("user_name", plate);
				store.table("vehicles").add(user);
			}
		}
		JSONObject answer = new JSONObject().put("status", failed.size() < logins.size() ? 1 : 0).put("failcount", failed.size());
		return failed.isEmpty() ? answer : answer.put(type == 5 ? "plate_number" : "username", String.join(",", failed));
	}

	static String value(TaxiServer.Request request, String field, int row) {
		List<String> values = request.list(field);
		return row < values.size() ? values.get(row) : "";
	}

	/** A new account row: its own user id and radio (SIP) id. */
	static JSONObject newUser(Store store, int role, String login, String password) throws Exception {
		JSONObject user = new JSONObject();
		user.put("user_id", store.nextId("users")).put("user_role", role).put("autogen_email_id", login)
				.put("password", password).put("radio_talk_id", store.nextId("radio")).put("exist_status", 0);
		store.table("users").add(user);
		return user;
	}
}
