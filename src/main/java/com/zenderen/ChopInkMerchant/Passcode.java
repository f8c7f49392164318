/*
 * Sets a numeric PIN in two entries: save_passcode keeps the first value, then compares the second
 * with it. A match stores the PIN in user record 1 and sets Home.passcode to 1. A mismatch or the
 * back button turns off the Setting screen's switch and leaves the PIN off. The switch is reached
 * through Setting.passcode_switch, so the Setting fragment must have built its view first.
 */
package com.zenderen.ChopInkMerchant;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Passcode extends ActionBarActivity {
	int passcode_1, passcode_2;
	/**
	 * Step counter, reset to 1 each time the screen is created.
	 */
	public static int attempt;
	EditText passcode_field;
	DatabaseHandler db = new DatabaseHandler(this);
	int max = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_passcode);
		attempt = 1;
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("Turn on PIN");
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_passcode, menu);
		return true;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	public void onBackPressed() {
		// pinChanged is set before unchecking so the switch listener in Setting ignores this
		// change instead of starting the disable check.
		Home.pinChanged = true;
		Switch s = Setting.passcode_switch;
		s.setChecked(false);
		super.onBackPressed();
		Home.sleep = false;
		Home.newActivity = false;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void save_passcode (View view) {
		passcode_field = (EditText) findViewById(R.id.pin_number);

		// Empty or over-long text is no PIN: nothing happens, and the entry can be made again.
		// Leading zeros are lost: "0123" and "123" both give 123.
		int value;
		try {
			value = Integer.parseInt(passcode_field.getText().toString());
		} catch (NumberFormatException e) {
			return;
		}

		if (attempt == 1) {
			passcode_1 = value;
			passcode_field.setText("");
			Toast.makeText(getApplicationContext(), "Please Enter 1 more time.", Toast.LENGTH_SHORT).show(); attempt=2;
		} else if (attempt == 2) {
			passcode_2 = value;

			// For example, 1234 followed by 1243 fails here; the screen closes, and the user must
			// flip the switch again to retry.
			if (passcode_1 == passcode_2) {
				Log.d("Update: ", "Updating ..");
				db.updateUserPasscode(new User(1, "", "",0,1, passcode_2));
				Toast.makeText(getApplicationContext(), "PIN Saved", Toast.LENGTH_SHORT).show();
				db.close();
				finish();
				// finish only schedules the close, so these static updates still run.
				Home.passcode = 1;
				Home.sleep = false;
				Home.newActivity = false;

			} else {
				Toast.makeText(getApplicationContext(), "The PIN code doesn't match", Toast.LENGTH_SHORT).show();
				Switch s = Setting.passcode_switch;
				Home.pinChanged = true;
				s.setChecked(false);
				finish();
				Home.passcode = 0;
				Home.sleep = false;
				Home.newActivity = false;
			}
		}
	}
}
