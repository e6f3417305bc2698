package com.evsabex.android.TaxiApplication;

import android.os.Bundle;


public class BookRide extends BackPressActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_ride);
	}
}
