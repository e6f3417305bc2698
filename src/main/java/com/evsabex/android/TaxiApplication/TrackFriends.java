/*
 * Shows the signed-in user's tracked friends as labelled markers on a Google map and keeps
 * refreshing them. onCreate sets up the layout and a search button, then initilizeMap gets the map
 * once and calls showFriends, which starts a getFriendList task and installs a marker click
 * handler. The task posts the user id to the server, refills the per-friend lists, replaces the
 * markers and fits the camera. When the static start flag allows, the task then schedules
 * MyTimerTask to repeat the fetch. A marker click or the search button passes one friend's
 * position, name, id and radio id to TrackFriend as Intent extras.
 */
package com.evsabex.android.TaxiApplication;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Util.ConnectionDetector;
import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.IconGenerator;
import com.evsabex.android.TaxiApplication.Util.SaveSharedPreference;
import com.evsabex.httputil.HttpUtils;
import com.bugsense.trace.BugSenseHandler;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackFriends extends BackPressFragmentActivity {

	JSONObject response, friend;

	JSONArray jsonarr;
	double lat, lng;
	String friendName,friendId;

	/**
	 * These lists are cleared and refilled by each getFriendList result and read by index, both in
	 * onPostExecute and by the search button.
	 */
	ArrayList<Double> arlat = new ArrayList<Double>();
	ArrayList<Double> arlang = new ArrayList<Double>();
	ArrayList<String> arName = new ArrayList<String>();
	ArrayList<String> arId = new ArrayList<String>();
	ArrayList<String> radiolist = new ArrayList<String>();

	ArrayList<LatLng> markerPoints;
	private GoogleMap googleMap;
	LatLngBounds.Builder builder;
	LatLngBounds bounds;
	AutoCompleteTextView search;
	ArrayAdapter<String> adp;
	Timer timer;
	LatLng pos;
	/**
	 * Static, so it is shared by every instance: true means no refresh timer has been scheduled
	 * yet; onPostExecute sets it false after scheduling and onDestroy sets it back.
	 */
	static boolean start = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.track_friends);
        BugSenseHandler.initAndStartSession(TrackFriends.this, "YOUR_BUGSENSE_API_KEY");
		// permitAll lifts StrictMode's penalties, including those for network or disk access on
		// the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		((TextView) findViewById(R.id.txtheader)).setText("Track Your Friends");
		
		search = (AutoCompleteTextView) findViewById(R.id.edtsearch);
		// The field is hidden, but its adapter is still bound to the arName list that each fetch
		// refills.
		search.setVisibility(View.GONE);
		markerlist = new ArrayList<Marker>();
		adp = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, arName);
		markerPoints = new ArrayList<LatLng>();
		builder = new LatLngBounds.Builder();

		// A threshold of 1 shows suggestions after a single typed character.
		search.setThreshold(1);
		search.setAdapter(adp);
		findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
							try{
								Intent in = new Intent(TrackFriends.this,TrackFriend.class);
								Bundle b = new Bundle();
								// Sends the friend at index posit of the lists; if no fetch has
								// filled them yet, get throws IndexOutOfBoundsException, which the
								// generic catch below logs.
								b.putDouble("lat", arlat.get(posit));
								b.putDouble("long", arlang.get(posit));
								b.putString("Name", arName.get(posit));	 
								b.putString("USERID", arId.get(posit));
								b.putString("radio", radiolist.get(posit));
								in.putExtras(b);
								System.out.println(arName.size());
								startActivity(in);
							}
							catch(NumberFormatException e)
							{
								e.printStackTrace();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
					}
				});
		
		try {
			initilizeMap();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// initilizeMap does nothing once googleMap is set, so this only retries when the attempt
		// in onCreate got no map.
		initilizeMap();
	}

	/**
	 * function to load map. If map is not created it will create it for you
	 * */
	private void initilizeMap() {
		if (googleMap == null) {
			SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map);

			// getMap() can return null, for example when the map services are unavailable. The
			// toast covers that case, and showFriends is skipped.
			googleMap = fm.getMap();
			// check if map is created successfully or not
			if (googleMap == null) {
				Toast.makeText(getApplicationContext(),
						"Sorry! unable to create maps", Toast.LENGTH_SHORT)
						.show();
			}
			if (googleMap != null) {
				googleMap.getUiSettings().setZoomControlsEnabled(false);
				googleMap.getUiSettings().setMapToolbarEnabled(true);
				
				showFriends();

			}
		}
		
	}

	private void showFriends() {
		try {
			ConnectionDetector cd = new ConnectionDetector(TrackFriends.this);
			if (cd.isConnectingToInternet()) {
				// With no connection no task runs, so no markers appear and no timer is scheduled,
				// since scheduling happens only in onPostExecute.
				new getFriendList().execute();
			}

		} catch (RejectedExecutionException rejectedExecutionException) {
			rejectedExecutionException.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Set once on the map, so it also handles markers added by later refreshes.
		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {

				Intent in = new Intent(TrackFriends.this, TrackFriend.class);
				
				// title is "name,userId,radioTalkId"; a name may hold commas, so only the last two
				// commas part the fields
				String [] parts = marker.getTitle().split(",(?=[^,]*,[^,]*$)|,(?=[^,]*$)", -1);
				
				// For the title "Ann, Lee,42,7" the split gives "Ann, Lee", "42" and "7"; the -1
				// limit keeps a trailing empty radio id, so parts[2] exists.
				int userid =Integer.parseInt(parts[1]);
				String name =parts[0];
				String radioId =parts[2];
				Bundle b = new Bundle();
				b.putDouble("lat", marker.getPosition().latitude);
				b.putDouble("long", marker.getPosition().longitude);
				b.putString("Name", name);
				b.putString("USERID", userid +"");
				b.putString("radio", radioId);
				in.putExtras(b);
				startActivity(in);

				// Returning false lets the map's default marker handling run as well.
				return false;

			}
		});

	}

	/** The refresh stops with the screen; the next one opened starts its own. */
	@Override
	protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
			// start is reset only by an instance that owned a timer, which lets the next screen
			// schedule its own.
			start = true;
		}
		super.onDestroy();
	}

	ArrayList<Marker> markerlist;

	/**
	 * Runs on the Timer's thread; each tick starts another getFriendList, and a
	 * RejectedExecutionException from the executor is logged.
	 */
	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			 try {
					ConnectionDetector cd = new ConnectionDetector(
							TrackFriends.this);
					if (cd.isConnectingToInternet()) {
						new getFriendList().execute();
					}

			} catch (RejectedExecutionException rejectedExecutionException) {
				rejectedExecutionException.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	MyTimerTask myTimerTask;
	
	int posit;

	private class getFriendList extends AsyncTask<String, String, String> {
		/**
		 * Stays "" if the post fails, so new JSONObject("") in onPostExecute throws JSONException
		 * and the catch logs it.
		 */
		String res = "";

		@Override
		protected String doInBackground(String... params) {

			try {

				HashMap<String, String> map = new HashMap<String, String>();

				map.put("task", "getTrankingFriendsList");
				map.put("userId", "" + SaveSharedPreference.getUserId(TrackFriends.this));
				res = HttpUtils.doPost(map, Constant.REGISTER_API);

			} catch (RejectedExecutionException rejectedExecutionException) {
				rejectedExecutionException.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {

			try {
				// Old markers are removed before parsing, so each result replaces rather than
				// adds; if parsing then fails, the map is left without markers.
				if(markerlist.size() > 0 )
				{
				for (int l = 0; l < markerlist.size(); l++) {
					markerlist.get(l).remove();
				}
				}

				response = new JSONObject(result);
				// optJSONArray returns null when "fields" is absent; the lists are still cleared,
				// and jsonarr.length() then throws the NullPointerException caught below.
				jsonarr = response.optJSONArray("fields");
				arlat.clear();
				arlang.clear();
				arName.clear();
				arId.clear();
				markerlist.clear();
				radiolist.clear();
				
				for (int i = 0; i < jsonarr.length(); i++) {
					friend = jsonarr.optJSONObject(i);
					String latText = friend.optString("latitude");
					// org.json's optString returns the text "null" for a JSON null; a missing key
					// gives "", which parseDouble rejects with NumberFormatException, caught by
					// the generic catch.
					if (latText.equals("null")) {
						// no known position: fall back to a default location
						arlat.add(28.61);
						arlang.add(77.23);
					} else {
						arlat.add(Double.parseDouble(friend
								.optString("latitude")));
						arlang.add(Double.parseDouble(friend
								.optString("longitude")));
					}
					radiolist.add(friend.optString("radio_talk_id"));
					int role = friend.optInt("user_role");
					// Role 5 is labelled by plate_number; roles 2, 3 and 4 by user_name.
					if (role == 3) {
						arName.add(friend.optString("user_name"));
					} else if (role == 5) {
						arName.add(friend.optString("plate_number"));
					} else if (role == 2) {
						arName.add(friend.optString("user_name"));
					} else if (role == 4) {
						arName.add(friend.optString("user_name"));
					}
					// Each friend adds one id and one radio id, so arId and radiolist keep the
					// same index as the coordinate lists.
					arId.add(friend.optString("frnd_follw_userid"));

				}
				Log.e("d", arlat.size() + "");
				for (int k = 0; k < arlat.size(); k++) {
					lat = arlat.get(k);
					lng = arlang.get(k);
					friendName = arName.get(k);					
					friendId = arId.get(k);
					System.out.println(friendName);
					pos = new LatLng(lat, lng);
					IconGenerator factory = new IconGenerator(TrackFriends.this);
					factory.setStyle(IconGenerator.STYLE_BLUE);
					factory.makeIcon(friendName);
					Bitmap icon = factory.makeIcon();
					MarkerOptions options = new MarkerOptions();
					options.position(pos);
					
					// The title must stay in the form "name,userId,radioTalkId", because
					// onMarkerClick splits it at its last two commas.
					options.title(friendName + "," + friendId + ","+ radiolist.get(k));
					options.icon(BitmapDescriptorFactory.fromBitmap(icon));
					markerlist.add(googleMap.addMarker(options));
					// builder is created once in onCreate, so the bounds keep every position
					// included by all earlier refreshes, not just the current one.
					builder.include(pos);
				}
				
				bounds = builder.build();
				// Fits the bounds with 50 px padding; with no positions included, build throws
				// IllegalStateException, which the generic catch logs.
				googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
						builder.build(), 50));
				
			} catch (RejectedExecutionException rejectedExecutionException) {
				rejectedExecutionException.printStackTrace();
			} catch (JSONException e) {
				
				e.printStackTrace();
			} 

			catch (NullPointerException e) {
						
						e.printStackTrace();
					} 
			
			catch (Exception e) {
				
				 e.printStackTrace();
			}

			// start the periodic refresh only once, and not for a screen already closed
			if (start && !isFinishing()) {
				timer = new Timer();
				myTimerTask = new MyTimerTask();
				// Wait 1000 ms before the first refresh, then repeat every 13000 ms. Because start
				// is static, only one screen at a time runs the timer; onDestroy hands it on to
				// the next screen opened.
				timer.schedule(myTimerTask, 1000, 13000);
				// Clearing the flag keeps later results from this or another instance from
				// scheduling a second timer.
				start = false;
			}
		}
	}
}
