/*
 * Lists TripHistory records as rows of date, start and destination, each value after a black
 * label. getView inflates the caller's row layout only when no recycled view is supplied, caching
 * the three TextViews in a ViewHolder held as the view's tag. On every call it writes the three
 * texts for the requested position. The list given to the constructor is the one ArrayAdapter
 * counts, since getCount is not overridden.
 */
package com.evsabex.android.TaxiApplication.adapter;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.R;
import com.evsabex.android.TaxiApplication.model.TripHistory;

import java.util.ArrayList;
import java.util.List;

public class TripHistory_Adapter extends ArrayAdapter<TripHistory> {
	Activity context;
	int row;
	List<TripHistory> list = new ArrayList<TripHistory>();

	public TripHistory_Adapter(Activity context, int resource,
			List<TripHistory> Historylist) {
		super(context, resource, Historylist);
		this.context = context;
		this.row = resource;
		this.list = Historylist;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Local to the call, so no holder is shared between rows.
		final ViewHolder viewHolder;
		if (convertView == null) {

			LayoutInflater inflator = context.getLayoutInflater();
			convertView = inflator.inflate(row, null);
			viewHolder = new ViewHolder();

			// set ID of the views of each element in the LIST
			viewHolder.txtDate = (TextView) convertView
					.findViewById(R.id.txtDate);
			viewHolder.txtFrom = (TextView) convertView
					.findViewById(R.id.txtfrom);
			viewHolder.txtTo = (TextView) convertView.findViewById(R.id.txtto);
			convertView.setTag(viewHolder);

		} else {

			viewHolder = (ViewHolder) convertView.getTag();
		}

		// All three texts are set on every call, because a recycled row still holds another
		// record's values.
		String label = "<font color=#000000>Date: </font>"
				+ list.get(position).getDate();
		viewHolder.txtDate.setText(Html.fromHtml(label));

		label = "<font color=#000000>From: </font>"
				+ list.get(position).getFrom();
		viewHolder.txtFrom.setText(Html.fromHtml(label));

		label = "<font color=#000000>To: </font>" + list.get(position).getTo();
		viewHolder.txtTo.setText(Html.fromHtml(label));

		return convertView;
	}

	class ViewHolder {

		private TextView txtDate;
		private TextView txtFrom;
		private TextView txtTo;

	}

}
