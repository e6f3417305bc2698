/*
 * Lists TripHistory records, one row each, showing only a black Name label followed by the
 * record's pending name. getView inflates the caller's row layout only for a new view. It keeps
 * that view's single TextView in a ViewHolder stored as the view's tag, and rewrites the text for
 * the requested position on each call.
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

public class PendingReqAdapter extends ArrayAdapter<TripHistory> {
    Activity context;
    int row;
    List<TripHistory> list = new ArrayList<TripHistory>();

    public PendingReqAdapter(Activity context, int resource,
                             List<TripHistory> pendingReqlist) {
        super(context, resource, pendingReqlist);
        this.context = context;
        this.row = resource;
        this.list = pendingReqlist;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Kept local, so each call uses the holder of exactly the view it returns.
        final ViewHolder viewHolder;
        if (convertView == null) {

            LayoutInflater inflator = context.getLayoutInflater();
            convertView = inflator.inflate(row, null);
            viewHolder = new ViewHolder();

            // set ID of the views of each element in the LIST
            viewHolder.txtPendPassName = (TextView) convertView
                    .findViewById(R.id.pendingPassName);
            convertView.setTag(viewHolder);

        } else {

            // A recycled view still shows its previous record until the text below overwrites it.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String label = "<font color=#000000>Name : </font>"
                + list.get(position).getPendingName();
        viewHolder.txtPendPassName.setText(Html.fromHtml(label));
        list.get(position).getRowId();

        return convertView;
    }

    class ViewHolder {

        private TextView txtPendPassName;

    }
}
