/*
 * Shows one feed entry fetched from /feeds/ plus its feed_id: the member's name, picture, time and
 * stamp count, and also the reward name and the place when the entry has them. The history
 * button's listener reads uid when it is clicked, so it sends whatever show has stored by then.
 * Failed requests go to Home.showFailure. Leaving through back or the up arrow resets Home's sleep
 * and newActivity flags, so that Home does not treat the return as coming back from the
 * background.
 */
package com.zenderen.ChopInkMerchant;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One feed entry, loaded by its "feed_id" extra. With action "feeds" its button opens the
 * member's History; with "history" the screen was opened from there and the button is hidden.
 */
public class ListItem extends ActionBarActivity {

    /**
     * Member id from the loaded entry: show sets it, and the history button passes it on.
     */
    private String uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_item);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        View historyButton = findViewById(R.id.view_history);
        // Any action other than "feeds", including a missing one, hides the button; putting the
        // constant first avoids a null pointer when the extra is absent.
        if (!"feeds".equals(extras.getString("action"))) {
            historyButton.setVisibility(View.GONE);
        }
        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent history = new Intent(ListItem.this, History.class);
                history.putExtra("uid", uid);
                startActivity(history);
            }
        });

        final RestClient client = new RestClient(this);
        // The request is asynchronous, so the fields fill in after onCreate has returned.
        client.get("/feeds/" + extras.getString("feed_id"), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A missing key in show throws partway, so the fields set before it stay and
                    // the rest keep their layout defaults.
                    show(response.getJSONObject("result"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Home.showFailure(ListItem.this, client, errorResponse);
            }
        });
    }

    private void show(JSONObject entry) throws JSONException {
        JSONObject user = entry.getJSONObject("user");
        uid = user.getString("id");
        String pic = user.getString("pic");
        ((TextView) findViewById(R.id.usr_name)).setText(user.getString("username"));
        ((TextView) findViewById(R.id.feed_time)).setText(entry.getString("datetime"));
        ((TextView) findViewById(R.id.no_stamp)).setText(entry.getString("pts") + " Stamps");

        JSONObject action = entry.getJSONObject("action");
        // Only reward actions show the reward line; for other types the view stays as the layout
        // sets it.
        if (action.getString("type").equals("reward")) {
            TextView reward = (TextView) findViewById(R.id.reward_item);
            reward.setText(action.getString("name"));
            reward.setVisibility(View.VISIBLE);
        }
        // place is optional: optJSONObject returns null instead of throwing when the key is
        // absent.
        JSONObject place = entry.optJSONObject("place");
        if (place != null) {
            TextView placeView = (TextView) findViewById(R.id.place);
            placeView.setText(place.getString("name"));
            placeView.setVisibility(View.VISIBLE);
        }

        ImageView picView = (ImageView) findViewById(R.id.usr_pic);
        // An empty picture path loads the bundled male drawable directly; otherwise that drawable
        // is shown until the download arrives.
        if (pic.equals("")) {
            Picasso.with(this).load(R.drawable.male).into(picView);
        } else {
            Picasso.with(this).load(pic).placeholder(R.drawable.male).into(picView);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts as back, so it also clears Home's flags.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Going back to Home is no return from the background.
        Home.sleep = false;
        Home.newActivity = false;
    }
}
