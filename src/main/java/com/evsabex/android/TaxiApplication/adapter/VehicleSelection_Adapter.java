/*
 * Lists vehicles with their details and a checkbox per row that records the order in which the
 * user picks them. getView fills each row from a Vehicle and shows that vehicle's rank and
 * selected flag on its checkbox. onClick, registered on every checkbox, reads the row position
 * from the checkbox tag, updates selected flags and ranks in the list, then redraws all rows. A
 * new pick gets one more than the highest rank in the list; dropping a pick sets its rank to 0 and
 * moves higher selected ranks down by one.
 */
package com.evsabex.android.TaxiApplication.adapter;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evsabex.android.TaxiApplication.R;
import com.evsabex.android.TaxiApplication.model.Vehicle;

import java.util.ArrayList;
import java.util.List;

public class VehicleSelection_Adapter extends ArrayAdapter<Vehicle> implements
		android.view.View.OnClickListener {

	Activity context;
	int row;
	ViewHolder viewHolder = null;
	List<Vehicle> list = new ArrayList<Vehicle>();
	/**
	 * rank and max are rewritten by onClick, but the ranks shown come from each Vehicle, not from
	 * these fields.
	 */
	int rank = 0, max;
	ArrayList<Integer> chRank = new ArrayList<Integer>();

	public VehicleSelection_Adapter(Activity context, int resource,
			List<Vehicle> vehiclelist) {
		super(context, resource, vehiclelist);
		this.context = context;
		this.row = resource;
		this.list = vehiclelist;
	}

	@Override
	public android.view.View getView(final int position, View convertView,
			ViewGroup parent) {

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

			viewHolder.chkrank = (CheckBox) convertView
					.findViewById(R.id.chkrank);

			// set tag for each view
			convertView.setTag(viewHolder);
			convertView.setTag(R.id.chkrank, viewHolder.chkrank);
			convertView.setTag(R.id.txtvehicle, viewHolder.txtVehType);
			convertView.setTag(R.id.txtbrand, viewHolder.txtBrand);
			convertView.setTag(R.id.txtfare, viewHolder.txtfare);
			convertView.setTag(R.id.txtwaiting, viewHolder.txtwaiting);
			convertView.setTag(R.id.txtpayment, viewHolder.txtpayment);

			// tag each view with its vehicle
			viewHolder.chkrank.setTag(list.get(position));
			viewHolder.txtVehType.setTag(list.get(position));
			viewHolder.txtBrand.setTag(list.get(position));
			viewHolder.txtfare.setTag(list.get(position));
			viewHolder.txtwaiting.setTag(list.get(position));
			viewHolder.txtpayment.setTag(list.get(position));

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// tag each view with its row position, read back in onClick
		viewHolder.chkrank.setTag(position);
		viewHolder.txtVehType.setTag(position);
		viewHolder.txtBrand.setTag(position);
		viewHolder.txtfare.setTag(position);
		viewHolder.txtwaiting.setTag(position);
		viewHolder.txtpayment.setTag(position);

		String label = "<font color=#000000>Type of Vehicle: </font>"
				+ list.get(position).getTypeOfVehicle();
		viewHolder.txtVehType.setText(Html.fromHtml(label));

		label = "<font color=#000000>Brand Name: </font>"
				+ list.get(position).getBrand();
		viewHolder.txtBrand.setText(Html.fromHtml(label));

		// Only a "nonmeter" fare method shows a price; any other method shows ON ACTUAL BASIS.
		if (list.get(position).getFareMethod().equals("nonmeter")) {
			label = "<font color=#000000>Fare Payable: </font>"
					+ list.get(position).getPrice();
			viewHolder.txtfare.setText(Html.fromHtml(label));
		} else {
			label = "<font color=#000000>Fare Payable: </font>"
					+ "ON ACTUAL BASIS";
			viewHolder.txtfare.setText(Html.fromHtml(label));
		}
		label = "<font color=#000000>Waiting Pick-up Time: </font>"
				+ list.get(position).getPickupDuration();
		viewHolder.txtwaiting.setText(Html.fromHtml(label));

		label = "<font color=#000000>Payment Method:</font>"
				+ list.get(position).getPayment();
		viewHolder.txtpayment.setText(Html.fromHtml(label));

		// The checkbox label is the vehicle's rank number.
		viewHolder.chkrank.setText("" + list.get(position).getRank());
		viewHolder.chkrank.setOnClickListener(this);
		// Set after the listener, but setChecked does not fire an OnClickListener, so restoring
		// the state here changes no ranks.
		viewHolder.chkrank.setChecked(list.get(position).getSelected());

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

	@Override
	public void onClick(View v) {
		CheckBox cb = (CheckBox) v;
		// The Integer tag set in getView is the position of the vehicle the row currently shows.
		int position = (Integer) cb.getTag();
		// The checkbox has already toggled when onClick runs, so isChecked is the new state.
		if (cb.isChecked()) {
			if (list.get(position).getSelected()) {
				list.get(position).setRank(0);
				rank = rank - 1;
			} else {
				// new selection gets the next rank after the highest one
				int l, highest = 0;
				// For example with ranks 1 and 2 already taken, the scan finds 2 and the newly
				// picked vehicle gets 3.
				for (l = 0; l < list.size(); l++) {
					if (list.get(l).getRank() > highest) {
						highest = list.get(l).getRank();
					}
				}

				rank = highest;
				rank = rank + 1;
				list.get(position).setRank(rank);
			}
			list.get(position).setSelected(true);

		} else {

			if (list.get(position).getSelected()) {
				// deselected: move every higher-ranked selection down by one
				int oldRank = list.get(position).getRank();
				rank = oldRank - 1;

				// For example with ranks 1, 2 and 3 selected and rank 2 dropped, the vehicle at 3
				// becomes 2 and the dropped one gets 0.
				for (int i = 0; i < list.size(); i++) {
					int otherRank = list.get(i).getRank();
					if (list.get(i).getSelected()) {
						if (otherRank > oldRank) {
							list.get(i).setRank(otherRank - 1);
							rank = otherRank - 1;
							// max is only raised here, so it keeps the largest shifted rank seen
							// across calls.
							if (rank > max)
								max = rank;
						}
					}
				}
				list.get(position).setRank(0);
				if (max > rank)
					rank = max;
			}
			list.get(position).setSelected(false);
		}
		// The clicked box is relabelled at once; notifyDataSetChanged then redraws the other rows
		// whose ranks shifted.
		cb.setText("" + list.get(position).getRank());
		notifyDataSetChanged();
	}

	class ViewHolder {
		private TextView txtVehType, txtBrand, txtfare, txtwaiting, txtpayment;
		private CheckBox chkrank;

	}

}
