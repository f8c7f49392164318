/*
 * Shows one reward from the extras it is opened with and redeems it. onCreate copies the extras
 * into static fields, loads the image, titles the bar with the upper-cased type and starts a GPS
 * tracker. confirm_reward asks for confirmation, then posts the reward id, code, current latitude
 * and longitude, and the device maker and model to the reward's redeem endpoint. A reply with a
 * body opens RewardResult and closes this page. A failure whose meta status is 401 clears cookies
 * and leads to LoginActivity, while any other failure only shows a toast.
 */
package com.zenderen.ChopInkMerchant;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RewardPage extends ActionBarActivity {
	TextView Name;
	/**
	 * Static, so they hold the most recently opened reward; the redeem callbacks read them when
	 * the request is built.
	 */
	public static String id,type,name,points,img;
 	GPSTracker gps;
	public static String code;
	public static double lat,lng;
	private LocationManager locationManager;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The default font is set before the layout is inflated, and attachBaseContext wraps the
		// context so inflated text uses it.
		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
				.setDefaultFontPath("fonts/Roboto-Regular.ttf")
				.setFontAttrId(R.attr.fontPath)
				.build());

		setContentView(R.layout.activity_reward_page);
		Name = (TextView) findViewById(R.id.reward_name);
		TextView Points = (TextView) findViewById(R.id.reward_points);
		Intent intent = getIntent();
		final Bundle extras = intent.getExtras();

		// Extras must be present and carry a non-null type, which toUpperCase below dereferences.
		id = extras.getString("id");
		type = extras.getString("type");
		name = extras.getString("name");
		points = extras.getString("points");
		code = extras.getString("code");
		img = extras.getString("img");
		
		
		Name.setText(name);
		// A points value of "5" is shown as "5 Stamps".
		Points.setText(points + " Stamps");

		ImageView itemImage = (ImageView) findViewById(R.id.result_image);

		Picasso.with(getApplicationContext())
		.load(img)
		.placeholder(R.drawable.reward_default)   // optional
		.error(R.drawable.reward_default)      // optional
		.into(itemImage);

		String title_type = type.toUpperCase();
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(title_type);

		Log.d("", code);
		gps = new GPSTracker(RewardPage.this);
		if(gps.canGetLocation()){

			lat = gps.getLatitude();
			lng = gps.getLongitude();

			Log.d("1  latidude: " + lat, "longitude: " + lng);

		}else{
			Log.d("cant connect","GPS");

			// can't get location
			// GPS or Network is not enabled
			// Ask user to enable GPS/network in settings

			gps.showSettingsAlert();
			// Coordinates are read after the settings prompt as well; confirm_reward reads them
			// again before sending.
			lat = gps.getLatitude();
			lng = gps.getLongitude();
			Log.d("2  latidude: " + lat, "longitude: " + lng);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_history, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean refreshActionBarMenu = true;

		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return refreshActionBarMenu;
	}

	@Override
	protected void onDestroy() {
		// Location updates end with the screen, whether or not a redeem succeeded.
		gps.stopUsingGPS();
		super.onDestroy();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	public void confirm_reward(View view) {

		if (isNetworkAvailable()) {

			final String deviceName = Build.MODEL;
			final String deviceMan = Build.MANUFACTURER;
			final ProgressDialog progress = new ProgressDialog(this);



			progress.setMessage("Saving...");


			// Refreshed at tap time so the request carries the tracker's latest values rather than
			// those read in onCreate.
			lat = gps.getLatitude();
			lng = gps.getLongitude();

			Log.d(deviceMan, deviceName);
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

			// Setting Dialog Title
			alertDialog.setTitle("Redeem");

			// Setting Dialog Message
			alertDialog.setMessage("Are you sure you want to proceed?");

			// Setting Positive "Yes" Button
			alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The progress dialog is dismissed on every answer. On a 401 the flow moves
					// to login.
					progress.show();

					// A new client is built for each confirmation and carries the six values added
					// below.
					final RestClient client = new RestClient(getApplicationContext());

					client.addParam("id", id);
					client.addParam("code", code);
					client.addParam("lat", lat);
					client.addParam("lng", lng);
					client.addParam("maker", deviceMan);
					client.addParam("model", deviceName);

					// An id of "42" posts to "/rewards/42/redeem"; the id is also sent as a
					// parameter.
					client.post("/rewards/" + id + "/redeem", new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							Log.d("Create Response",response.toString());
							// Location updates stop as soon as a reply with a body arrives;
							// onDestroy stops them again.
							gps.stopUsingGPS();

							// Stays empty unless meta status is 200, so a reply whose body reports
							// another status still opens RewardResult, showing "Ref #: " with
							// nothing after it.
							String ref = "";
							// Stays a non-empty placeholder when the reply has no img.
							String new_img = "no image";

							try {
								JSONObject jsonObject = response.getJSONObject("meta");
								int status = jsonObject.getInt("status");

								JSONObject result = response.getJSONObject("result");

								if (status == 200) {
									ref = result.getString("ref");
								}

								// Read whatever the status. A missing result or img throws before
								// new_img is replaced, so the placeholder remains.
								new_img = result.getString("img");
								if (new_img.equals("")) {new_img = "no image";}

							} catch (JSONException e) {
								e.printStackTrace();
							}

							Intent reward = new Intent(getApplicationContext(), RewardResult.class);
							reward.putExtra("ref", ref);
							reward.putExtra("type", type);
							reward.putExtra("name", name);
							reward.putExtra("img", new_img);
							progress.dismiss();
							startActivity(reward);

							// Finishing removes this page, so Back from the result screen does not
							// return to it.
							finish();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
							Log.e("DisplayMessage", throwable.toString());
							progress.dismiss();

							try {
								// A failure without a body, e.g. a timeout, reads as one without meta.
								JSONObject meta = (jsonObject == null ? new JSONObject() : jsonObject).getJSONObject("meta");
								int status = meta.getInt("status");
								// A 401 body without msg.body throws here and falls back to the
								// plain toast.
								JSONObject msg = meta.getJSONObject("msg");
								String body = msg.getString("body");

								if (status == 401) {
									// Clearing cookies makes LoginActivity's start-up check show
									// the form instead of treating the user as signed in.
									client.clearCookies();

									AlertDialog.Builder builder = new AlertDialog.Builder(RewardPage.this);
									builder.setTitle(body);
									builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											Intent login = new Intent(getApplicationContext(), LoginActivity.class);
											startActivity(login);
											finish();
											dialog.dismiss();
										}
									});
									AlertDialog alert = builder.create();
									alert.show();
								} else {
									Toast.makeText(getApplicationContext(), "Update Failed.", Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(getApplicationContext(), "Update Failed.", Toast.LENGTH_SHORT).show();
							}


						}
					});

					// The confirmation closes right after the request is sent; the progress dialog
					// stays until a callback dismisses it.
					dialog.dismiss();
				}
			});
			// Setting Negative "NO" Button
			alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			// Showing Alert Message
			AlertDialog alert = alertDialog.create();
			alert.show();


		} else {
			Toast.makeText(getApplicationContext(), "No Internet Access", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Same check as in LoginActivity: true only for an active, connected network.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
