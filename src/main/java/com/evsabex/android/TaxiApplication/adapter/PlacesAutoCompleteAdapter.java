package com.evsabex.android.TaxiApplication.adapter;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.evsabex.httputil.HttpUtils;

/**
 * Address suggestions from Google's Places autocomplete web API, limited to
 * countryCode. locationList holds "lng,lat" of each suggestion in the same order.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

	public static String countryCode;
	public static ArrayList<String> locationList = new ArrayList<String>();

	private ArrayList<String> resultList = new ArrayList<String>();

	public PlacesAutoCompleteAdapter(Context context, int resource) {
		super(context, resource);
	}

	@Override
	public int getCount() {
		return resultList.size();
	}

	@Override
	public String getItem(int index) {
		return resultList.get(index);
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				if (constraint != null) {
					ArrayList<String>[] found = autocomplete(constraint.toString());
					filterResults.values = found;
					filterResults.count = found[0].size();
				}
				return filterResults;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if (results != null && results.count > 0) {
					ArrayList<String>[] found = (ArrayList<String>[]) results.values;
					resultList = found[0];
					locationList = found[1];
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
	}

	/** The descriptions and their "lng,lat" from each one's place details ("" when those give no position). */
	@SuppressWarnings("unchecked")
	private static ArrayList<String>[] autocomplete(String input) {
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> places = new ArrayList<String>();
		try {
			String url = "https://maps.googleapis.com/maps/api/place/autocomplete/json?input="
					+ URLEncoder.encode(input, "UTF-8");
			if (countryCode != null && countryCode.length() > 0)
				url += "&components=country:" + URLEncoder.encode(countryCode, "UTF-8");
			url += "&sensor=false";
			JSONArray predictions = new JSONObject(HttpUtils.doGet(url))
					.getJSONArray("predictions");
			for (int i = 0; i < predictions.length(); i++) {
				JSONObject p = predictions.getJSONObject(i);
				names.add(p.optString("description"));
				JSONObject result = new JSONObject(HttpUtils.doGet("https://maps.googleapis.com/maps/api/place/details/json?placeid="
						+ URLEncoder.encode(p.optString("place_id"), "UTF-8") + "&sensor=false")).optJSONObject("result");
				JSONObject geometry = result == null ? null : result.optJSONObject("geometry");
				JSONObject loc = geometry == null ? null : geometry.optJSONObject("location");
				places.add(loc == null ? "" : loc.optString("lng") + "," + loc.optString("lat"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList[] { names, places };
	}
}
