package com.evsabex.android.TaxiApplication.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.R;
import com.evsabex.android.TaxiApplication.model.Driver;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for drivers, used either as a plain list or as a spinner whose last entry is a hint.
 */
public class DriverList_Adapter extends ArrayAdapter<Driver> {

	Activity context;
	int row;
	ViewHolder viewHolder = null;
	List<Driver> list = new ArrayList<Driver>();
	boolean isListView;

	/**
	 * This constructor leaves isListView false, so the adapter acts as a spinner and hides the
	 * last item.
	 */
	public DriverList_Adapter(Activity context, int resource,
			List<Driver> driverList) {
		super(context, resource, driverList);
		this.context = context;
		this.row = resource;
		this.list = driverList;
	}

	public DriverList_Adapter(Activity context, int resource,
			List<Driver> driverList, boolean islistview) {
		super(context, resource, driverList);
		this.context = context;
		this.row = resource;
		this.list = driverList;
		this.isListView = islistview;
	}

	@Override
	public int getCount() {

		// As a list every driver is counted, for example 4 drivers give a count of 4; as a spinner
		// they give 3.
		if (isListView) {
			return list.size();
		} else {
			int count = super.getCount();

			/*
			 * When used in a spinner, the last item holds the hint, so it is
			 * left out of the count and never shown in the drop-down.
			 */
			return count > 0 ? count - 1 : count;
		}
	}

	@Override
	public Driver getItem(int position) {
		return list.get(position);
	}

	/**
	 * Drop-down rows use the platform one-line layout rather than the row resource, so the name
	 * view is found under android.R.id.text1.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {

			LayoutInflater inflator = context.getLayoutInflater();
			convertView = inflator.inflate(
					android.R.layout.simple_list_item_1, null);
			viewHolder = new ViewHolder();

			// set ID of the views of each element in the LIST

			viewHolder.DriverName = (TextView) convertView
					.findViewById(android.R.id.text1);

			// set tag for each view
			convertView.setTag(viewHolder);
			// The extra keyed tag is stored beside the holder; the recycled path reads only the
			// holder.
			convertView.setTag(R.id.DriverName, viewHolder.DriverName);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// show the driver name of this row
		viewHolder.DriverName.setText(list.get(position).getName());
		return convertView;
	}

	/**
	 * Closed-spinner and list rows use the row resource passed in, which must contain a DriverName
	 * text view.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {

			LayoutInflater inflator = context.getLayoutInflater();
			convertView = inflator.inflate(row, null);
			viewHolder = new ViewHolder();

			// set ID of the views of each element in the LIST

			viewHolder.DriverName = (TextView) convertView
					.findViewById(R.id.DriverName);

			// set tag for each view
			convertView.setTag(viewHolder);
			convertView.setTag(R.id.DriverName, viewHolder.DriverName);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// show the driver name of this row
		viewHolder.DriverName.setText(list.get(position).getName());
		return convertView;
	}

	class ViewHolder {
		private TextView DriverName;
	}

}
