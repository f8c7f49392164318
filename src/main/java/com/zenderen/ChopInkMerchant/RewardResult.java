/*
 * Shows the outcome of a redeem from the extras RewardPage sends: the reference number, item name
 * and image, with the upper-cased type as the bar title. close_reward finishes the screen and
 * clears Home's sleep and newActivity flags.
 */
package com.zenderen.ChopInkMerchant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RewardResult extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Same font setup as RewardPage, done before the layout is inflated.
		CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
				.setDefaultFontPath("fonts/Roboto-Regular.ttf")
				.setFontAttrId(R.attr.fontPath)
				.build());

		setContentView(R.layout.activity_reward_result);

		Intent intent = getIntent();
		final Bundle extras = intent.getExtras();

		String reference = extras.getString("ref");
		String type = extras.getString("type");
		String name = extras.getString("name");
		String img = extras.getString("img");


		TextView reference_no = (TextView) findViewById(R.id.reference);
		TextView item_name = (TextView) findViewById(R.id.item_name);
		item_name.setText(name);
		// An empty ref, as RewardPage sends when the body status is not 200, shows just "Ref #: ".
		reference_no.setText("Ref #: " + reference);

		Picasso.with(getApplicationContext())
				.load(img)
				.placeholder(R.drawable.reward_default)   // optional
				.error(R.drawable.reward_default)      // optional
				.into((ImageView) findViewById(R.id.congratulation));

		// type must be non-null, or toUpperCase throws before the bar is set.
		String title_type = type.toUpperCase();
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(title_type);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	public void close_reward (View v) {
		finish();
		// The flags are cleared after finish, which only schedules the close.
		Home.sleep = false;
		Home.newActivity = false;
	}
}
