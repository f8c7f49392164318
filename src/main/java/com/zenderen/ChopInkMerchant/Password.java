/*
 * Changes the account password from a two-field form whose button calls save_password. An empty
 * field stops the request with a toast. Otherwise both values are posted to /accounts/password:
 * success closes the screen through onBackPressed, and failure goes to Home.showFailure. Leaving
 * resets Home's sleep and newActivity flags.
 */
package com.zenderen.ChopInkMerchant;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Changes the account's password: the current one and the new one are posted to the server.
 */
public class Password extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        setTitle("Change password");
    }

    public void save_password(View view) {
        String password = ((EditText) findViewById(R.id.current_password)).getText().toString();
        String newPassword = ((EditText) findViewById(R.id.new_password)).getText().toString();
        // No length or match check happens here; the server judges the new password.
        if (password.equals("") || newPassword.equals("")) {
            Toast.makeText(this, "Please fill in both passwords.", Toast.LENGTH_SHORT).show();
            return;
        }

        // A new client for each attempt, so parameters from an earlier attempt are not sent again.
        final RestClient client = new RestClient(this);
        client.addParam("password", password);
        client.addParam("new_password", newPassword);
        client.post("/accounts/password", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Toast.makeText(getApplicationContext(), "Password changed.", Toast.LENGTH_SHORT).show();
                // Closing through onBackPressed also clears Home's flags.
                onBackPressed();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Home.showFailure(Password.this, client, errorResponse);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Going back to Home is no return from the background.
        Home.sleep = false;
        Home.newActivity = false;
    }
}
