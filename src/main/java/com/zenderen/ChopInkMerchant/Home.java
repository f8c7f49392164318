package com.zenderen.ChopInkMerchant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Main screen. The drawer switches the content between the Dashboard feed, the reward scanner and
 * the Setting fragment. The static fields are shared with the other screens.
 */
public class Home extends ActionBarActivity implements ZXingScannerView.ResultHandler {

    /** True while the PIN switch is off, so that turning it on opens the PIN setup. */
    public static boolean pinChanged;
    /**
     * Set when Home stops while newActivity is unset: the app went to the background. Screens
     * opened over Home without newActivity clear it when they go back.
     */
    public static boolean sleep;
    /** Set before a screen of the app is opened over Home, so that Home's stop is not taken for sleep. */
    public static boolean newActivity;
    public static int passcode;
    public static int passcode_value;
    public static EditText edit_email, firstName, lastName, mobile;
    public static String email, first_name, last_name, mobile_no, image_url;

    /** Drawer rows, in the order of the sections array. */
    private static final int DASHBOARD = 0, SCAN = 1;

    private String[] sections;
    private NavigationDrawerAdapter drawerAdapter;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ActionBarDrawerToggle drawerToggle;
    private FrameLayout content;
    private CustomScannerView scannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        DatabaseHandler db = new DatabaseHandler(this);
        User user = db.getUser(1);
        passcode = user.getPasscode();
        passcode_value = user.getPasscode_value();
        db.close();

        content = (FrameLayout) findViewById(R.id.content_frame);
        scannerView = new CustomScannerView(this);

        sections = getResources().getStringArray(R.array.sections);
        drawerAdapter = new NavigationDrawerAdapter(this, android.R.layout.simple_list_item_1, sections);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadProfile();
        selectItem(DASHBOARD);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /** Shows the part of the chosen drawer row and marks the row. */
    private void selectItem(int position) {
        drawerAdapter.setSelectedItem(position);
        drawerAdapter.notifyDataSetChanged();

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (position == SCAN) {
            Fragment current = fragmentManager.findFragmentById(R.id.content_frame);
            if (current != null) {
                fragmentManager.beginTransaction().remove(current).commit();
            }
            if (!isScanning()) {
                content.addView(scannerView);
                startScanner();
            }
        } else {
            if (isScanning()) {
                scannerView.stopCamera();
                content.removeView(scannerView);
            }
            Fragment fragment = position == DASHBOARD ? new Dashboard() : new Setting();
            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
        setTitle(sections[position]);
        drawerLayout.closeDrawer(drawerList);
    }

    private boolean isScanning() {
        return scannerView.getParent() != null;
    }

    private void startScanner() {
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        newActivity = false;
        // Back from the background with the PIN on: the PIN is asked before Home can be used.
        if (sleep && passcode == 1) {
            Intent check_passcode = new Intent(this, CheckPasscode.class);
            check_passcode.putExtra("action", "check");
            startActivity(check_passcode);
        }
        if (isScanning()) {
            startScanner();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isScanning()) {
            scannerView.stopCamera();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!newActivity) {
            sleep = true;
        }
    }

    /** A decoded code is looked up; a reward opens RewardPage, anything else lets scanning go on. */
    @Override
    public void handleResult(Result rawResult) {
        final String code = rawResult.getText();
        final RestClient client = new RestClient(this);
        client.get("/rewards?code=" + Uri.encode(code), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    JSONObject reward = response.getJSONObject("result");
                    String img = reward.getString("img");
                    Intent intent = new Intent(Home.this, RewardPage.class);
                    intent.putExtra("id", reward.getString("id"));
                    intent.putExtra("type", reward.getString("type"));
                    intent.putExtra("name", reward.getString("name"));
                    intent.putExtra("points", reward.getString("pts"));
                    intent.putExtra("code", code);
                    // Picasso rejects an empty path, so RewardPage gets a placeholder as RewardResult does.
                    intent.putExtra("img", img.equals("") ? "no image" : img);
                    newActivity = true;
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                    scannerView.resumeCameraPreview(Home.this);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showFailure(Home.this, client, errorResponse);
                scannerView.resumeCameraPreview(Home.this);
            }
        });
    }

    /** Loads the profile that Setting shows; fields Setting already shows are filled in too. */
    private void loadProfile() {
        new RestClient(this).get("/accounts/me", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    JSONObject profile = response.getJSONObject("result");
                    email = profile.getString("email");
                    first_name = profile.getString("first_name");
                    last_name = profile.getString("last_name");
                    mobile_no = profile.getString("mobile");
                    image_url = profile.getString("pic");
                    // Picasso rejects an empty path; a placeholder shows Setting's error drawable.
                    if (image_url.equals("")) {
                        image_url = "no image";
                    }
                    if (edit_email != null) {
                        edit_email.setText(email);
                        firstName.setText(first_name);
                        lastName.setText(last_name);
                        mobile.setText(mobile_no);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the server's message for a failed request. On 401 the cookies are cleared and the
     * dialog's OK opens LoginActivity, as on the other screens.
     */
    static void showFailure(final Activity activity, RestClient client, JSONObject response) {
        if (response == null) {
            Toast.makeText(activity, "No Internet Access", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject meta = response.getJSONObject("meta");
            String body = meta.getJSONObject("msg").getString("body");
            if (meta.getInt("status") != 401) {
                Toast.makeText(activity, body, Toast.LENGTH_SHORT).show();
                return;
            }
            client.clearCookies();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(body);
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    activity.startActivity(new Intent(activity, LoginActivity.class));
                    activity.finish();
                }
            });
            builder.create().show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
