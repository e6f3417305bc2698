// Stand-in server tasks: accounts (sign-up, login, profiles).
package com.evsabex.stubs.server;

import org.json.JSONObject;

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
			answer.put("companyType", user.has("companyType") ? user.get("companyType") : JSONObject.NULL);
			int role = user.getInt("user_role");
			if (role == 3 || role == 5) {
				answer.put("exist_status", user.optInt("exist_status"));
				JSONObject company = store.user(user.opt("company_userid"));
				if (company != null) {
					answer.put("company_radio_talk_id", company.getInt("radio_talk_id"));
				}
			}
			return answer;
		});

		server.task("userRegistration", request -> {
			if (!"4".equals(request.get("userType"))) {
				return new JSONObject().put("status", 0);
			}
			String login = request.get("autogen_email_id").trim().toLowerCase();
			if (login.isEmpty() || store.find("users", "autogen_email_id", login) != null) {
				return new JSONObject().put("status", 0);
			}
			JSONObject user = newUser(store, 4, login, request.get("password"));
			user.put("user_name", request.get("userName")).put("user_mobile_number", request.get("mobileno"))
					.put("user_email", request.get("emailid")).put("gender", request.get("gender"))
					.put("dob", request.get("dob")).put("user_address", request.get("address"))
					.put("familyemailid", request.get("familyemailid"))
					.put("image_path", store.saveImage(request.get("profilePic"), "profile"));
			return new JSONObject().put("status", 1).put("userid", user.getInt("user_id"));
		});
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
