/*
 * Plays a looping sound from the app's assets as an alarm and shows the journey row whose id
 * arrives in the "RowID" extra, read from TaxiDb. When the "LastAlarm" extra is true, the row is
 * deleted and the button switches to a tracking mode. In that mode a press stores the journey in
 * static Constant fields and shared preferences, then opens DriverLaterLocation; otherwise a press
 * just closes the screen. The button stops the sound, onDestroy releases the player, and back
 * presses only show a hint.
 */
package com.evsabex.android.TaxiApplication;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evsabex.android.TaxiApplication.Util.Constant;
import com.evsabex.android.TaxiApplication.Util.TaxiDb;
import com.evsabex.android.TaxiApplication.model.JourneyDetails;
import com.bugsense.trace.BugSenseHandler;

public class SoundAlert extends Activity{
	
	TextView txtpickup,txtdestination,txtvehicle,txtac,txtBrand,txtmob,txtAdvance,txtpayment,txtGender,txtemail;
	MediaPlayer mediaPlayer;
    JourneyDetails journeyDetails ;
    String passRadioId;
    
    /**
     * Row id of the alarm in TaxiDb; it is 0 when the intent carries no "RowID" extra.
     */
    long id;
    /**
     * True only for the final alarm of a journey; it decides both the row deletion and the button
     * mode.
     */
    boolean lastAlarm;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.sound_alert);
		BugSenseHandler.initAndStartSession(SoundAlert.this, Constant.BugSenseID);
		Intent in = this.getIntent();
		id = in.getLongExtra("RowID", 0);
		lastAlarm = in.getBooleanExtra("LastAlarm", false);
		
		passRadioId = in.getStringExtra("passRadioId");
		
		try {
		 mediaPlayer =new MediaPlayer();
		AssetFileDescriptor descriptor = getAssets().openFd("sample.mp3");
		  // The offset and length are needed because the asset sits inside the package file, so
		  // the raw descriptor covers more than the sound.
		  mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
		  descriptor.close();
		  mediaPlayer.prepare();
		  // Looping means the sound plays until the button handler stops it or the screen closes.
		  mediaPlayer.setLooping(true);
		  mediaPlayer.start();
		  } catch (NullPointerException e) {
		    e.printStackTrace();
		  } catch (Exception e) {
		    e.printStackTrace();
		  }
		
		((TextView)this.findViewById(R.id.txtheader)).setText("Sound Alert");
		((TextView)this.findViewById(R.id.txtsound)).setText("REMINDER");
		
	    TaxiDb db = TaxiDb.getInstance(this);
		// setView and the click handler read from the journey that getAlarmDetails returns.
		journeyDetails = db.getAlarmDetails(id);
		// setView needs journeyDetails set first, and getAlarmDetails must return a journey or
		// every getter call throws.
		setView();
		
		if(lastAlarm){
			// The long row id is narrowed to int for deleat, and the row is removed before the
			// user acts on this screen.
			db.deleat((int)id);
			((TextView)this.findViewById(R.id.txtsound)).setText("Sound Alarm: 15 Minutes Remaining");
			((Button)findViewById(R.id.btnActiveRadio)).setText("Track Passenger On Map");
		}
		findViewById(R.id.btnActiveRadio).setOnClickListener(new View.OnClickListener(){

			
			@Override
			public void onClick(View v) {
				// stop is called only while playing, so a player whose setup threw before start is
				// left alone.
				if(mediaPlayer.isPlaying()){
					mediaPlayer.stop();
				}
				// The mode is read back from the button's own label, so this string must match the
				// text set above exactly.
				if(((Button)findViewById(R.id.btnActiveRadio)).getText().toString().trim().equals("Track Passenger On Map")){
					Constant.destination = journeyDetails.getDesination();
					Constant.origin = journeyDetails.getOrigin();
					Constant.fare = journeyDetails.getPrice();
					Constant.RadioId = passRadioId;
					Constant.bookingid = journeyDetails.getBookid();
					 // These keys are what SplashActivity reads on the next launch;
					 // COM_DRIV_RIDE_STATUS "1" sends a driver back to DriverLaterLocation.
					 SharedPreferences pref = getSharedPreferences("com.evsabex.android.TaxiApplication", MODE_PRIVATE);
				        SharedPreferences.Editor edit = pref.edit();
				        edit.putString("COM_DRIV_DESTINATION", journeyDetails.getDesination());
				        edit.putString("COM_DRIV_ORIGIN", journeyDetails.getOrigin());
				        edit.putString("COM_DRIV_FARE", journeyDetails.getPrice());
				        edit.putString("COM_DRIV_RADIO_ID", passRadioId);
				        edit.putString("COM_DRIV_LAST_ALARM", "true");
				        edit.putString("COM_DRIV_RIDE_STATUS", "1");
				        edit.putString("COM_DRIV_BOOKING_ID", ""+journeyDetails.getBookid());
				        edit.putString("COM_DRIV_TYPE", "later");
				        // commit writes synchronously, so the values are stored before the next
				        // screen starts.
				        edit.commit();
				        Intent in = new Intent(SoundAlert.this,DriverLaterLocation.class);
				        in.putExtra("origin", journeyDetails.getOrigin());
				        in.putExtra("type", "later");
				        startActivity(in);
				        finish();
				}
			else{
				finish();
			}
				
			}
			
		});
	}
	/**
	 * Each field is wrapped in a grey font tag and appended after the label text already in the
	 * view; a null field shows as "null". Payment always shows "Card".
	 */
	private void setView(){
		String text = "<font color=#747474>"+journeyDetails.getPickUpaddress()+"</font>";
		((TextView)this.findViewById(R.id.txtpickup)).append(Html.fromHtml(text));
	   
	    text = "<font color=#747474>"+journeyDetails.getDropAddress()+"</font>";
	    ((TextView)this.findViewById(R.id.txtdestination)).append(Html.fromHtml(text));
	    
	    text = "<font color=#747474>"+journeyDetails.getTypeOfVehicle()+"</font>";
	    ((TextView)this.findViewById(R.id.txtvehicle)).append(Html.fromHtml(text));
	    
	    text = "<font color=#747474>"+journeyDetails.getMode()+"</font>";
	    ((TextView)this.findViewById(R.id.txtac)).append(Html.fromHtml(text));
	    
	    
	    text = "<font color=#747474>"+journeyDetails.getBrand_name()+"</font>";
	    ((TextView)this.findViewById(R.id.txtBrand)).append(Html.fromHtml(text));
	    
	    text = "<font color=#747474>"+journeyDetails.getDriverNo()+"</font>";
	    ((TextView)this.findViewById(R.id.txtmob)).append(Html.fromHtml(text));
	    
	    text = "<font color=#747474>"+journeyDetails.getPrice()+"</font>";
	    ((TextView)this.findViewById(R.id.txtAdvance)).append(Html.fromHtml(text));
	    
	    
	    text="<font color=#747474>Card</font>";
	    ((TextView)this.findViewById(R.id.txtpayment)).append(Html.fromHtml(text));
	    
	    
	    text = "<font color=#747474>"+journeyDetails.getPass_email()+"</font>";
	    ((TextView)this.findViewById(R.id.txtemail)).append(Html.fromHtml(text));
	    
	    
	}
	/** The looping sound ends with the screen, however it is closed. */
	@Override
	protected void onDestroy() {
		// mediaPlayer is null only if its constructor threw.
		if(mediaPlayer!=null){
			mediaPlayer.release();
		}
		super.onDestroy();
	}
	@Override
	public void onBackPressed() {
		
		// super is not called, so the screen can only be left through its button.
		Toast.makeText(SoundAlert.this, "Choose Option From the screen", Toast.LENGTH_LONG).show();
	}
}
