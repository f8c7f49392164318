/*
 * Shows a PIN prompt and acts on a correct entry according to the "action" extra. In "disable"
 * mode the PIN to match comes from the launching intent, and a match clears the stored PIN through
 * DatabaseHandler. In any other mode the PIN is read from user 1 in the database, and in "login"
 * mode a match also calls userLogout and opens Home. The static action field is set in onCreate
 * and read later by both auth_passcode and onBackPressed.
 */
package com.zenderen.ChopInkMerchant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CheckPasscode extends ActionBarActivity {

    /**
     * Built with this activity as its context when the instance is constructed, before onCreate
     * runs. It is used and closed only after a correct PIN.
     */
    DatabaseHandler db = new DatabaseHandler(this);
    /**
     * Holds the PIN to match. It stays 0 until onCreate fills it from the extra or from user 1.
     */
    public int passcode_value = 0;
    EditText passcode_field;
    /**
     * Static, so the value is shared by all instances. It keeps the last action read in onCreate,
     * which onBackPressed and auth_passcode then test.
     */
    public static String action="check";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_passcode);

        Bundle extra = this.getIntent().getExtras();
        String actionOnOFF;
        action = extra.getString("action");
            // Any action other than "disable", such as "login" or "check", takes the PIN stored
            // for user 1.
            if( action.equals("disable")){
                passcode_value = extra.getInt("passcode_value");
                actionOnOFF ="Turn off PIN";
                Log.d("The Passcode TURN OFF:", "from the extra");
            }
            else{
                DatabaseHandler db2 = new DatabaseHandler(this);
                User user = db2.getUser(1);
                passcode_value = user.getPasscode_value();
                db2.close();
                actionOnOFF ="PIN";
                Log.d("The Passcode is AUTH:", "from user 1");
            }

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(actionOnOFF);

    }

    @Override
    public void onBackPressed() {
        // Back is acted on only in disable mode. In every other mode the press is consumed without
        // calling super, so the prompt cannot be left with Back.
        if (action.equals("disable")) {
            Home.pinChanged = false;
            // Leaving without entering the PIN puts the settings switch back to checked, since the
            // PIN stays on.
            Setting.passcode_switch.setChecked(true);
            super.onBackPressed();
            Home.pinChanged = false;
            Home.sleep = false;
            Home.newActivity = false;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Lets Calligraphy apply its fonts to the views this activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }



    public void auth_passcode(View view){

        Log.d("The Passcode is :", "checked");
        passcode_field = (EditText) findViewById(R.id.input_passcode);
        // The text is compared as an int, so leading zeros are ignored: "0012" matches a stored
        // 12. An empty or over-long entry matches no PIN.
        int input_passcode_value;
        try {
            input_passcode_value = Integer.parseInt(passcode_field.getText().toString());
        } catch (NumberFormatException e) {
            input_passcode_value = -1;
        }

            // A miss is any value other than the stored PIN, including -1 from unparseable text.
            if (input_passcode_value == passcode_value) {

                if (action.equals("login")) {
                    Intent login = new Intent(CheckPasscode.this, Home.class);
                    // Calls userLogout with a User built from (1, 1) before Home is opened.
                    db.userLogout(new User(1, 1));
                    db.close();
                    startActivity(login);
                }
                 else if (action.equals("disable")) {
                    Home.passcode = 0;
                    // Zeroes Home.passcode and passes updateUserPasscode a User for id 1 with
                    // zeroed fields.
                    db.updateUserPasscode(new User(1, "", "", 0, 0, 0));
                    db.close();
                 }
                // Every correct entry closes the prompt, including in "check" mode where nothing
                // else is done.
                finish();
                Home.sleep = false;
                Home.newActivity = false;

            } else {
                Toast.makeText(CheckPasscode.this, "Wrong PIN code !!", Toast.LENGTH_SHORT).show();
                passcode_field.setText("");
                Home.passcode = 1;
            }
    }

}
