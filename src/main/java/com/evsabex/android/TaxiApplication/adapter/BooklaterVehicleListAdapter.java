/*
 * Shows vehicles in a list, filling five text rows per vehicle with black-labelled values whose
 * set depends on the type string given at construction. getView inflates the caller's row layout
 * only when no recycled view is offered. It caches that layout's TextViews in a ViewHolder kept as
 * the view's tag, then rewrites every text for the requested position. With type "later" the last
 * two rows show pick-up time and a fixed card payment; with "full" they show hours and days. The
 * list handed in is also given to ArrayAdapter, and getCount and getItem read it directly.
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
import com.evsabex.android.TaxiApplication.model.Vehicle;

import java.util.ArrayList;
import java.util.List;

public class BooklaterVehicleListAdapter extends ArrayAdapter<Vehicle> {

	Activity context;
	int row;
	/**
	 * Shared by every getView call; during a call it points at the holder of the view being filled
	 * in that call.
	 */
	ViewHolder viewHolder = null;
	List<Vehicle> list = new ArrayList<Vehicle>();
	String type;

	public BooklaterVehicleListAdapter(Activity context, int resource,
			List<Vehicle> vehiclelist, String type) {
		super(context, resource, vehiclelist);
		this.context = context;
		this.row = resource;
		this.list = vehiclelist;
		this.type = type;
	}

	@Override
	public android.view.View getView(final int position,
			View convertView, ViewGroup parent) {

		if (convertView == null) {

			LayoutInflater inflator = context.getLayoutInflater();
			convertView = inflator.inflate(row, null);
			viewHolder = new ViewHolder();

			// set ID of the views of each element in the LIST
			viewHolder.txtVehType = (TextView) convertView
					.findViewById(R.id.txtvehicle);
			viewHolder.txtBrand = (TextView) convertView
					.findViewById(R.id.txtbrand);
			viewHolder.txtfare = (TextView) convertView
					.findViewById(R.id.txtfare);
			viewHolder.txtwaiting = (TextView) convertView
					.findViewById(R.id.txtwaiting);
			viewHolder.txtpayment = (TextView) convertView
					.findViewById(R.id.txtpayment);

			// set tag for each view
			convertView.setTag(viewHolder);
			convertView.setTag(R.id.txtvehicle, viewHolder.txtVehType);
			convertView.setTag(R.id.txtbrand, viewHolder.txtBrand);
			convertView.setTag(R.id.txtfare, viewHolder.txtfare);
			convertView.setTag(R.id.txtwaiting, viewHolder.txtwaiting);
			convertView.setTag(R.id.txtpayment, viewHolder.txtpayment);

			// tag each view with its vehicle
			viewHolder.txtVehType.setTag(list.get(position));
			viewHolder.txtBrand.setTag(list.get(position));
			viewHolder.txtfare.setTag(list.get(position));
			viewHolder.txtwaiting.setTag(list.get(position));
			viewHolder.txtpayment.setTag(list.get(position));

		} else {
			// A recycled view keeps its holder as its plain tag, so findViewById is not repeated.
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// tag each view with its row position
		viewHolder.txtVehType.setTag(position);
		viewHolder.txtBrand.setTag(position);
		viewHolder.txtfare.setTag(position);
		viewHolder.txtwaiting.setTag(position);
		viewHolder.txtpayment.setTag(position);

		// A type other than "later" or "full" leaves the texts as they were, so a recycled row
		// keeps the earlier vehicle's text.
		if (type.equals("later")) {
			String label = "<font color=#000000>Type of Vehicle: </font>"
					+ list.get(position).getTypeOfVehicle();
			// Html.fromHtml draws only the label prefix black; the value after it keeps the
			// TextView's own colour.
			viewHolder.txtVehType.setText(Html.fromHtml(label));

			label = "<font color=#000000>Brand Name: </font>"
					+ list.get(position).getBrand();
			viewHolder.txtBrand.setText(Html.fromHtml(label));

			label = "<font color=#000000>Fare Payable: </font>"
					+ list.get(position).getFare();
			viewHolder.txtfare.setText(Html.fromHtml(label));
			label = "<font color=#000000>Pick-up Time: </font>"
					+ list.get(position).getpicTime();
			viewHolder.txtwaiting.setText(Html.fromHtml(label));

			// The payment text is the fixed word Card, whatever the vehicle.
			label = "<font color=#000000>Payment Method:</font>"
					+ "Card";

			viewHolder.txtpayment.setText(Html.fromHtml(label));

		}
		if (type.equals("full")) {
			String label = "<font color=#000000>Type of Vehicle: </font>"
					+ list.get(position).getTypeOfVehicle();
			viewHolder.txtVehType.setText(Html.fromHtml(label));

			label = "<font color=#000000>Brand Name: </font>"
					+ list.get(position).getBrand();
			viewHolder.txtBrand.setText(Html.fromHtml(label));

			label = "<font color=#000000>Fare Payable: </font>"
					+ list.get(position).getFare();
			viewHolder.txtfare.setText(Html.fromHtml(label));
			// The waiting and payment views hold hours and days here; for example 5 hours and 2
			// days give "Hours: 5 Hours" and "No Of Days:2Day".
			label = "<font color=#000000>Hours: </font>"
					+ list.get(position).getVhours() + " Hours";
			viewHolder.txtwaiting.setText(Html.fromHtml(label));

			label = "<font color=#000000>No Of Days:</font>"
					+ list.get(position).getTraveldays() +"Day";
			viewHolder.txtpayment.setText(Html.fromHtml(label));

		}
		return convertView;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Vehicle getItem(int position) {
		return list.get(position);
	}

	class ViewHolder {
		private TextView txtVehType, txtBrand, txtfare, txtwaiting, txtpayment;
	}

}
