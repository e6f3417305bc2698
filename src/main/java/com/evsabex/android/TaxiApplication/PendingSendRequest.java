/*
 * Lists pending booking requests stored in the local TaxiDb and lets the user open one. onCreate
 * reads every row through getAllContacts and builds TripHistory items in getAdvBookDetails, which
 * also sets flag to whether any rows existed. A tap is acted on only when flag is true: it cancels
 * the row's notification, deletes the row, removes it from the list, and opens BookLaterRequest
 * when the stored message's notify is 10, otherwise FullDayBookLaterRequest.
 */
package com.evsabex.android.TaxiApplication;

import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evsabex.android.TaxiApplication.Company.BookLaterRequest;
import com.evsabex.android.TaxiApplication.Company.FullDayBookLaterRequest;
import com.evsabex.android.TaxiApplication.Util.TaxiDb;
import com.evsabex.android.TaxiApplication.adapter.PendingReqAdapter;
import com.evsabex.android.TaxiApplication.model.TripHistory;
import com.bugsense.trace.BugSenseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PendingSendRequest extends BackPressActivity {
	PendingReqAdapter adapter;
	List<TripHistory> list = new ArrayList<TripHistory>();
	Cursor cursor;
	int rowid;
	TaxiDb db;
	ListView lv;
	int notify_id,passID,vehicleID;
	String msg,passdetails;
	String Bookid;
	static NotificationManager notificationManager;
	/**
	 * True only when the cursor had rows, so taps on the "no requests" placeholder are ignored.
	 */
	boolean flag=false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pending_send_request);
		BugSenseHandler.initAndStartSession(PendingSendRequest.this, "BUGSENSE_API_KEY");
		lv = (ListView) findViewById(R.id.pendingBooking);
		
		db = TaxiDb.getInstance(this);
		cursor = db.getAllContacts();
		getAdvBookDetails(cursor);		
		
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(flag)
				{
					try {
						//getting from taxi db
						notify_id=Integer.parseInt(list.get(position).getNotify_id());
						notificationManager.cancel(notify_id);
						msg=list.get(position).getMessage();
						passdetails=list.get(position).getPassDetails();
						int rowId=list.get(position).getRowId();
						
						//Deleate from Db
						db.deleatPdetails(rowId);
						adapter.remove(list.get(position));
						adapter.notifyDataSetChanged();
						
						// notify 10 opens BookLaterRequest, and any other value, for example 12,
						// opens FullDayBookLaterRequest. Both get the message as "details", the
						// passenger details, and type "advance".
						if (new JSONObject(msg).getInt("notify") == 10) {											
							Intent notificationIntent = new Intent(PendingSendRequest.this,BookLaterRequest.class);
							notificationIntent.putExtra("details", msg);
							notificationIntent.putExtra("passdetails", passdetails);
							notificationIntent.putExtra("type", "advance");
							startActivity(notificationIntent);
							PendingSendRequest.this.finish();
						}else{
							Intent notificationIntent = new Intent(PendingSendRequest.this,FullDayBookLaterRequest.class);
							notificationIntent.putExtra("details", msg);
							notificationIntent.putExtra("passdetails", passdetails);
							notificationIntent.putExtra("type", "advance");
							startActivity(notificationIntent);
							PendingSendRequest.this.finish();
						}
						
												
					}catch (NullPointerException e) {
						e.printStackTrace();
					}catch (Exception e) {
						e.printStackTrace();
					}				
				}
			}
		});
	}		
	
	
	
	/**
	 * Expects row id in column 0, a passenger-details JSON array in 1, the message in 2 and the
	 * notification id in 3.
	 */
	private void getAdvBookDetails(Cursor cursor) {
		if(cursor!=null && cursor.getCount()>0)
		{
			flag=true;
			if (cursor.moveToFirst()) {
				do {
					try {
						TripHistory pending=new TripHistory();
						pending.setPassDetails(cursor.getString(1));
						pending.setMessage(cursor.getString(2));
						pending.setNotify_id(cursor.getString(3));
						pending.setRowId(cursor.getInt(0));
						
						// The display name comes from the first array element: type "ebs" uses
						// pasName (empty if absent), and any other type uses user_name, which
						// throws if absent. A row that throws is skipped, but flag stays true.
						JSONObject details=new JSONArray(cursor.getString(1)).getJSONObject(0);					
						if(details.getString("type").equals("ebs"))
						{
							pending.setPendingName(details.optString("pasName"));
						}else{
							pending.setPendingName(details.getString("user_name"));
						}												
						list.add(pending);						
					}catch (Exception e) {
						e.printStackTrace();
					}
				}while(cursor.moveToNext());
			}
			// The adapter is stored in the field because the click handler removes items through
			// it.
			adapter=new PendingReqAdapter(this, R.layout.pendingreq, list);
			lv.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}else{
			flag=false;
			// With no rows a one-item placeholder list is shown using a local adapter, and the
			// field stays null; flag false keeps the click handler from using it.
			TripHistory placeholder = new TripHistory();
			placeholder.setPendingName("You dont have any Request");
			list.add(placeholder);
			PendingReqAdapter adapter = new PendingReqAdapter(this,
					R.layout.pendingreq, list);
			lv.setAdapter(adapter);
		}
			
	}	
	
}
