/*
 * Shows one radio call and controls it through the application's shared AbtoPhone. The intent
 * extras set the first caption and the buttons. After that, the phone's connected listener changes
 * the caption and shows only End, and its disconnected listener closes the screen. The three
 * buttons pass straight to answerCall, rejectCall and hangUp, and any RemoteException is only
 * logged.
 */
package com.evsabex.android.TaxiApplication;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.OnCallConnectedListener;
import org.welrivel.sdk.OnCallDisconnectedListener;

/**
 * The radio call screen, opened by CallHandelingService with the extras send_video, incoming,
 * call_id and remote_contact. An incoming call is answered or rejected here, a call in progress
 * ended; the screen closes when the call is disconnected. AbtoPhone acts on its active call.
 */
public class CallHandelingActivity extends BackPressActivity {

	private AbtoPhone abtoPhone;
	private TextView callState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_handeling);
		((TextView) findViewById(R.id.txtheader)).setText("Radio Talk");
		// The application object must be an AbtoApplication, otherwise this cast throws
		// ClassCastException.
		abtoPhone = ((AbtoApplication) getApplication()).getAbtoPhone();
		// Missing extras default to false, so an intent without them is shown as an outgoing call
		// without video.
		final boolean incoming = getIntent().getBooleanExtra("incoming", false);
		final boolean sendVideo = getIntent().getBooleanExtra("send_video", false);
		final String remoteContact = getIntent().getStringExtra("remote_contact");
		callState = (TextView) findViewById(R.id.callState);
		// For example, incoming true with remote_contact "<sip:42@host>" gives "Incoming call from
		// <sip:42@host>". A missing remote_contact shows as "null".
		callState.setText((incoming ? "Incoming call from " : "Calling ") + remoteContact);
		showButtons(incoming);

		// The listeners are set on the shared phone object, not on this screen, so they stay with
		// the phone after the screen is gone.
		abtoPhone.setCallConnectedListener(new OnCallConnectedListener() {
			public void onCallConnected(String remoteContact) {
				callState.setText("Connected to " + remoteContact);
				showButtons(false);
			}
		});
		abtoPhone.setCallDisconnectedListener(new OnCallDisconnectedListener() {
			public void onCallDisconnected(String remoteContact, int callId, int statusCode) {
				// Any disconnect, whatever its status code, closes the screen.
				finish();
			}
		});

		findViewById(R.id.answerCall).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// sendVideo comes from the send_video extra and decides whether the answered
					// call sends video.
					abtoPhone.answerCall(200, sendVideo);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		findViewById(R.id.rejectCall).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					abtoPhone.rejectCall();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
		findViewById(R.id.hangUp).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					abtoPhone.hangUp();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/** Answer and Reject while an incoming call rings, End otherwise. */
	private void showButtons(boolean ringing) {
		// For example, ringing true shows Answer and Reject and hides End. False does the reverse.
		findViewById(R.id.answerCall).setVisibility(ringing ? View.VISIBLE : View.GONE);
		findViewById(R.id.rejectCall).setVisibility(ringing ? View.VISIBLE : View.GONE);
		findViewById(R.id.hangUp).setVisibility(ringing ? View.GONE : View.VISIBLE);
	}
}
