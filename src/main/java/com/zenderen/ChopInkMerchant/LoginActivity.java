/*
 * Runs the sign-in flow. onCreate makes sure a local user record exists and loads its passcode
 * flag and value into static fields. checkAuthentication then skips the form when a cookie is
 * already stored. Otherwise the login button hides the keyboard, swaps the form for a spinner and
 * calls callApi, which posts the email and password. A successful reply leads to Home or to
 * CheckPasscode, depending on the static passcode flag, and every failure path shows the form
 * again and hides the spinner.
 */
package com.zenderen.ChopInkMerchant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity{

	EditText email_txt;
	EditText password_txt;
	LinearLayout login_layout;
	/**
	 * Passcode flag shared across instances: 0 opens Home directly, 1 goes through CheckPasscode
	 * first, and any other value starts neither.
	 */
	static int passcode = 0;
	static int passcode_value;

	InputMethodManager imm;
	DatabaseHandler db = new DatabaseHandler(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		email_txt = (EditText) findViewById(R.id.email);
		password_txt = (EditText) findViewById(R.id.password);
		login_layout = (LinearLayout) findViewById(R.id.login_container);
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		String versionName = "2.2.0";
		TextView appVersion = (TextView) findViewById(R.id.login_version);
		appVersion.setText("v " + versionName);
		// getDatabasePath only builds the path; whether the file exists is what tells a first run
		// from a later one.
		File database = getApplicationContext().getDatabasePath("ChopInk_Merchant");

		if(!database.exists()) {
			Log.d("Database", "Not Found");
			// On a first run a blank record with zero fields is stored, and passcode keeps its
			// current static value, which is 0 in a fresh process.
			User user = new User("", "",0,0,0);
			db.addUser(user);

		} else {
			Log.d("Database", "Found");
			// Record id 1 is the one every update call in these files writes.
			User user = db.getUser(1);
			passcode = user.getPasscode();
			passcode_value = user.getPasscode_value();
			db.close(); // Closing database connection
		}

		// Called on both branches, after passcode is loaded, because its routing reads that flag.
		checkAuthentication();
	}

	public void auth_login(View view) {
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		login_layout.setVisibility(View.GONE);
		findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
		// The form stays hidden until callApi gets a reply or finds no network.
		callApi();
	}

	/**
	 * Any stored cookie counts as a session, and the next screen is started once. Without one, the
	 * form is shown and the spinner hidden. Only the last cookie ends up in PHPSESSID, which is
	 * just logged.
	 */
	public void checkAuthentication(){

		String PHPSESSID = "";

		RestClient client = new RestClient(LoginActivity.this);

		List<Cookie> cookies = client.getCookies();
		if( cookies.isEmpty()){
			Log.d("TAG","No cookie stored");
			login_layout.setVisibility(View.VISIBLE);
			findViewById(R.id.loadingPanel).setVisibility(View.GONE);
		} else {
			for (int index = 0; index < cookies.size(); index++) {
				// You can use BasicClientCookie instead and have both key and value in single object
				PHPSESSID = cookies.get(index).getName() + "=" + cookies.get(index).getValue() + ";";
			}

			// With a cookie but no network only the toast is shown; on that path this method
			// changes neither the form nor the spinner.
			if (isNetworkAvailable()) {
				if (passcode == 0) {
					Intent login = new Intent(LoginActivity.this, Home.class);
					startActivity(login);
					finish();
				} else if (passcode == 1) {
					Intent check_passcode = new Intent(LoginActivity.this, CheckPasscode.class);
					check_passcode.putExtra("action", "login");
					startActivity(check_passcode);
				}
			} else {
				Toast.makeText(getApplicationContext(), "No Internet Access", Toast.LENGTH_SHORT).show();
			}
			Log.d("session", PHPSESSID);
		}
	}


	public void callApi(){
		if (isNetworkAvailable()){
			final RestClient client = new RestClient(LoginActivity.this);

			String email = email_txt.getText().toString();
			String password = password_txt.getText().toString();

			client.addParam("email", email);
			client.addParam("password", password);

			client.post("/accounts/login", new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					Log.d("Create Response",response.toString());

					try {
						JSONObject jsonObject = response.getJSONObject("meta");
						int status = jsonObject.getInt("status");
						Intent login = new Intent(LoginActivity.this, Home.class);
						// This status comes from the body's meta object, not the HTTP code. With
						// passcode 0 the record is updated before finishing. With passcode 1,
						// CheckPasscode takes over and this activity stays. Any other status, or a
						// body without it, is a failed login.
						if (status == 200) {
							if (passcode == 0) {
								startActivity(login);
								// Rewrites record 1, passing the loaded passcode and
								// passcode_value back in alongside the new fields.
								db.updateUser(new User(1, "", "", 1, passcode, passcode_value));
								db.close();
								finish();
							} else if (passcode == 1) {
								Intent check_passcode = new Intent(LoginActivity.this, CheckPasscode.class);
								check_passcode.putExtra("action", "login");
								startActivity(check_passcode);
							}

						} else {

							// Non-200 body statuses go through the same onFailure as HTTP errors,
							// so the UI is restored in one place.
							onFailure(statusCode, headers, new JSONException("status " + status), response);
						}

					} catch (JSONException e) {
						e.printStackTrace();
						onFailure(statusCode, headers, e, response);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
					Log.e("DisplayMessage", throwable.toString());
					Toast.makeText(getApplicationContext(),"Email and password does not match.", Toast.LENGTH_SHORT).show();
					// Clearing the cookies keeps a failed attempt from being read as a session by
					// checkAuthentication on the next start.
					client.clearCookies();
					login_layout.setVisibility(View.VISIBLE);
					findViewById(R.id.loadingPanel).setVisibility(View.GONE);
				}
			});
		} else {
			Toast.makeText(getApplicationContext(), "No Internet Access", Toast.LENGTH_SHORT).show();
			login_layout.setVisibility(View.VISIBLE);
			findViewById(R.id.loadingPanel).setVisibility(View.GONE);
		}
	}
	/**
	 * True only when an active network exists and reports itself connected; with no active network
	 * the info is null, so the result is false.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
