/*
 * Builds the settings page: app version, a PIN switch, profile fields filled from Home's static
 * values, a profile photo and a change-password button. The switch and text fields are published
 * through static fields so Passcode and Home can reach the live views. Home.pinChanged guards the
 * switch. Turning it on starts Passcode only when the guard is true, and turning it off starts
 * CheckPasscode only when it is false. Each launch flips the guard.
 */
package com.zenderen.ChopInkMerchant;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class Setting extends Fragment {

	/**
	 * Replaced each time the view is built; Passcode unchecks it on a cancelled or mismatched
	 * setup.
	 */
	public static Switch passcode_switch ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View myFragmentView = inflater.inflate(R.layout.fragment_setting,
				container, false);

		Log.d("new fragment=", "");
		final String versionName = "2.2.0";
		TextView appVersion = (TextView) myFragmentView.findViewById(R.id.version);
		appVersion.setText(versionName);

		passcode_switch = (Switch) myFragmentView.findViewById(R.id.switch1);
		// The listener is attached after this, so setChecked here triggers nothing; only the guard
		// is primed for the next user change.
		if(Home.passcode == 0){
			Home.pinChanged = true;
			passcode_switch.setChecked( false );
		} else if (Home.passcode == 1) {
			Home.pinChanged = false;
			passcode_switch.setChecked( true );

		}


		passcode_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if ( isChecked ){
					// Trace: the switch is off and pinChanged is true. The user turns it on,
					// Passcode opens and pinChanged becomes false. If Passcode is backed out of,
					// it sets pinChanged true before unchecking, so the else branch below does
					// nothing.
					if (Home.pinChanged) {
						Log.d("Switch State=", "Is checked");
						Intent setup_passcode = new Intent(getActivity(), Passcode.class);
						Home.newActivity = true;
						startActivity(setup_passcode);
						Home.pinChanged = false;
					}

				}
				else {
					Log.d("Switch State=", "NOT checked");
					if (!Home.pinChanged) {
						// The stored PIN from record 1 goes to CheckPasscode as an extra to
						// compare against.
						DatabaseHandler dbs = new DatabaseHandler(getActivity());
						User user = dbs.getUser(1);
						Home.passcode_value = user.getPasscode_value();
						dbs.close();
						Intent check_passcode = new Intent(getActivity(), CheckPasscode.class);
						check_passcode.putExtra("action", "disable");
						check_passcode.putExtra("passcode_value", Home.passcode_value);
						Home.newActivity = true;
						startActivity(check_passcode);
						Home.pinChanged = true;
					}

				}
			}
		});


		// Home's static fields now point at this fragment's views.
		Home.edit_email = (EditText) myFragmentView.findViewById(R.id.edt_email);
		Home.edit_email.setText(Home.email);

		Home.firstName = (EditText) myFragmentView.findViewById(R.id.edt_fname);
		Home.firstName.setText(Home.first_name);

		Home.lastName = (EditText) myFragmentView.findViewById(R.id.edt_lname);
		Home.lastName.setText(Home.last_name);

		Home.mobile = (EditText) myFragmentView.findViewById(R.id.edt_mobile);
		Home.mobile.setText(Home.mobile_no);

		Picasso.with(getActivity().getApplicationContext())
				.load(Home.image_url)
				.placeholder(R.drawable.male)   // optional
				.error(R.drawable.male)      // optional
				.into((ImageView) myFragmentView.findViewById(R.id.profile_image));




		Button button = (Button) myFragmentView.findViewById(R.id.change_password);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent password_intent = new Intent(getActivity(), Password.class);
				startActivity(password_intent);
			}
		});



		return myFragmentView;
	}
}
