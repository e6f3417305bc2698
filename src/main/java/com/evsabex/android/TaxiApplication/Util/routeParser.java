package com.evsabex.android.TaxiApplication.Util;

import com.evsabex.httputil.HttpUtils;

/** Fetches a Directions answer. */
public class routeParser {

	public routeParser() {
	}

	/** The body of url, or null when nothing came back. */
	public String getJSONFromUrl(String url) {
		String json = HttpUtils.doGet(url);
		// An empty body becomes null, so callers test one value.
		return json.length() == 0 ? null : json;
	}
}
