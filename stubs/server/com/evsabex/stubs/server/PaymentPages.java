// Stand-in for the billing pages (payments.example): PayPal's /paypal_new/paypal.php and EBS's /ebs/secure.php with
// its /ebs/response.php. It takes no payment: a page answers unpaid, with no way to pay. Only a test's own call
// (approveOne) lets the next page opened succeed once; that page then keeps a paid payment record and leads to the
// success URL that ends with its new payment_master_id.
//
// Table "payments", one row per payment taken: payment_master_id (int), method ("paypal" or "ebs"), amount, payer
// (name), email, phone, address, city, state, postal_code, country, book_ride_id (the bookId once a booking is
// linked, "" before), status "paid".
package com.evsabex.stubs.server;

import org.json.JSONObject;

import java.util.List;

public class PaymentPages {

	static final String HOST = "payments.example";

	/** Lets the next payment page opened take its payment (for tests only: nothing else calls it). */
	public static void approveOne(Store store) {
		store.table("payment_approvals").add(new JSONObject());
	}

	static void register(TaxiServer server) {
		final Store store = server.store;
		server.page(HOST, "/paypal_new/paypal.php", request -> request.get("action").equals("success")
				? result(store, request) : pay(store, request, "paypal", request.get("product_amount"),
						request.get("payer_fname"), request.get("payer_email"), "/paypal_new/paypal.php"));
		server.page(HOST, "/ebs/secure.php", request -> pay(store, request, "ebs", request.get("amount"),
				request.get("name"), request.get("email"), "/ebs/response.php"));
		server.page(HOST, "/ebs/response.php", request -> result(store, request));
	}

	static TaxiServer.Response pay(Store store, TaxiServer.Request request, String method, String amount, String payer,
			String email, String success) throws Exception {
		synchronized (store) {
			List<JSONObject> approvals = store.table("payment_approvals");
			if (approvals.isEmpty()) {
				return page("Payment of " + amount + " not taken", "This payment service takes no payment.");
			}
			approvals.remove(0);
			int id = store.nextId("payments");
			store.table("payments").add(new JSONObject().put("payment_master_id", id).put("method", method)
					.put("amount", amount).put("payer", payer).put("email", email).put("phone", request.get("phone"))
					.put("address", request.get("address")).put("city", request.get("city"))
					.put("state", request.get("state")).put("postal_code", request.get("postal_code"))
					.put("country", request.get("country")).put("book_ride_id", request.get("book_ride_id"))
					.put("status", "paid"));
			// relative: the success page comes by the scheme the payment page came by (https from the app)
			return TaxiServer.Response.redirect(success + "?action=success&payment_master_id=" + id);
		}
	}

	static TaxiServer.Response result(Store store, TaxiServer.Request request) {
		JSONObject payment = store.find("payments", "payment_master_id", request.get("payment_master_id"));
		return payment == null ? page("Payment not found", "No payment " + request.get("payment_master_id") + ".")
				: page("Payment " + payment.opt("payment_master_id") + " paid", "Amount " + payment.optString("amount") + ".");
	}

	static TaxiServer.Response page(String title, String text) {
		return TaxiServer.Response.text("text/html", "<html><head><title>" + title + "</title></head><body><p>" + text
				+ "</p></body></html>");
	}
}
