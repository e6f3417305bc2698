package com.evsabex.android.TaxiApplication.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.R;
import com.evsabex.android.TaxiApplication.model.Vehicle;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for vehicles: the closed spinner shows the plate number and drop-down rows show the
 * company name.
 */
public class VehicleListAdapter extends ArrayAdapter<Vehicle> {

	Activity context;
	int row;
	ViewHolder viewHolder = null;
	List<Vehicle> list = new ArrayList<Vehicle>();

	public VehicleListAdapter(Activity context, int resource,
			List<Vehicle> vehiclelist) {
		super(context, resource, vehiclelist);
		this.context = context;
		this.row = resource;
		this.list = vehiclelist;
	}

	/**
	 * Both methods inflate the same row resource and read the DriverName text view, so that layout
	 * must contain it.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {

			LayoutInflater inflator = context.getLayoutInflater();
			convertView = inflator.inflate(row, null);
			viewHolder = new ViewHolder();

			// set ID of the views of each element in the LIST
			viewHolder.VehiclePlateNo = (TextView) convertView
					.findViewById(R.id.DriverName);
			// set tag for each view
			convertView.setTag(viewHolder);
			// The keyed tag is stored but not read back; recycled rows rely on the holder tag.
			convertView.setTag(R.id.txtpayment, viewHolder.VehiclePlateNo);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// show the company name of this row
		viewHolder.VehiclePlateNo.setText(list.get(position).getComanyName());
		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {

			LayoutInflater inflator = context.getLayoutInflater();
			convertView = inflator.inflate(row, null);
			viewHolder = new ViewHolder();

			// set ID of the views of each element in the LIST
			viewHolder.VehiclePlateNo = (TextView) convertView
					.findViewById(R.id.DriverName);
			// set tag for each view
			convertView.setTag(viewHolder);
			convertView.setTag(R.id.txtpayment, viewHolder.VehiclePlateNo);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// show the plate number of this row
		viewHolder.VehiclePlateNo.setText(list.get(position).getPlateNo());
		return convertView;
	}

	/**
	 * Count and items come from the constructor's list, so no hint entry is hidden here.
	 */
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Vehicle getItem(int position) {
		return list.get(position);
	}

	class ViewHolder {
		private TextView VehiclePlateNo;
	}

}
