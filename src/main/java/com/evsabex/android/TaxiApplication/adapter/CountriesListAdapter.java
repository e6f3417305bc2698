package com.evsabex.android.TaxiApplication.adapter;

import java.util.Locale;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.R;

/**
 * Country spinner over "code,ISO" entries whose last entry is the hint; rows
 * show "name (+code)".
 */
public class CountriesListAdapter extends ArrayAdapter<String> {

	private final String[] values;

	public CountriesListAdapter(Context context, String[] values) {
		super(context, R.layout.spinner_layout, values);
		this.values = values;
	}

	/** The hint (last entry) is left out of the count. */
	@Override
	public int getCount() {
		int count = super.getCount();
		// The hint stays in the array but is never shown as a row; an empty array gives 0.
		return count > 0 ? count - 1 : count;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setText(label(values[position]));
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}

	/** The display name of the country with this ISO code. */
	public String getCountryName(String iso) {
		// The name is in the default locale; a code with no known name comes back as the code
		// itself.
		return new Locale("", iso).getDisplayCountry();
	}

	private String label(String entry) {
		// An entry without a comma is shown as it is; "91,IN" shows as "India (+91)".
		String[] parts = entry.split(",");
		if (parts.length < 2)
			return entry;
		return getCountryName(parts[1].trim()) + " (+" + parts[0].trim() + ")";
	}
}
