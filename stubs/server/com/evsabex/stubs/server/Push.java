// Stand-in for the GCM push service: hands out registration ids and keeps each device's pushes until the
// device's GCM stand-in (com.google.android.gcm.GCMPushConnection) fetches them.
package com.evsabex.stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

class Push {

	static void register(final TaxiServer server) {
		server.page("taxiapp.example", "/gcm/register", request -> {
			synchronized (server.store) {
				String id = "device-" + server.store.nextId("devices") + "-" + request.get("app").hashCode();
				return TaxiServer.Response.text("text/plain", id);
			}
		});
		server.page("taxiapp.example", "/gcm/fetch", request -> {
			JSONArray messages = new JSONArray();
			for (JSONObject message : server.store.takePushes(request.get("regId"))) {
				messages.put(message);
			}
			return TaxiServer.Response.text("application/json", messages.toString());
		});
		// The app server's own device registry (pushnotification.ServerUtilities).
		server.task("registerDevice", request -> {
			if (server.store.find("devices", "regId", request.get("regId")) == null) {
				server.store.table("devices").add(new JSONObject().put("regId", request.get("regId")).put("name", request.get("name")));
			}
			return new JSONObject().put("status", 1);
		});
		server.task("unregisterDevice", request -> {
			JSONObject device = server.store.find("devices", "regId", request.get("regId"));
			return new JSONObject().put("status", device != null && server.store.table("devices").remove(device) ? 1 : 0);
		});
	}
}
