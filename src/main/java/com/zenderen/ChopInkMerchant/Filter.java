/*
 * Screen where the user picks a date, an outlet and a sort order for filtering, writing each
 * choice into static fields of Dashboard so the choices outlive this activity. onCreate installs
 * the default font, starts fetching the outlet list from /places/me into the static arrays
 * place_List and place_List_id, and shows any choices already stored in Dashboard. The date picker
 * reports back through onDateSet, while the outlet and sort dialogs write into Dashboard from
 * their click handlers. The reset action in the menu clears the shown text and the date and outlet
 * flags and sets the sort back to latest. Leaving through the back key or the up arrow also sets
 * two Home flags to false.
 */
package com.zenderen.ChopInkMerchant;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Filter extends ActionBarActivity implements DatePickerDialog.OnDateSetListener {

    /**
     * Labels offered by the sort dialog; the chosen label itself, not its index, is stored in
     * Dashboard.sort.
     */
    public static String sort_order[] = {"least","most","oldest","latest"} ;
    String filter_date;
    /**
     * Outlet names and their ids at matching indexes, filled by getPlaces; one dialog index
     * selects both, so the two arrays must keep the same length and order.
     */
    public static String[] place_List;
    public static int[] place_List_id;
    TextView textView;
    TextView txtview_outlet;
    TextView txtview_sort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Registers Roboto Regular as the default font for the Calligraphy wrapper that
        // attachBaseContext installs around this activity's context.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Roboto-Regular.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );


        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_filter);

        textView = (TextView) findViewById(R.id.filter_date);
        txtview_outlet = (TextView) findViewById(R.id.filter_outlet);
        txtview_sort = (TextView) findViewById(R.id.filter_sort);
        // Starts the asynchronous request whose answer fills place_List and place_List_id.
        getPlaces();

        // Dashboard keeps earlier choices in static fields, so the values picked on a previous
        // visit to this screen are shown again.
        if(Dashboard.dateChosen)
            textView.setText(Dashboard.date);

        // Dashboard.position is the dialog index saved in outletSelection, used here to look the
        // outlet name up again.
        if(Dashboard.outletChosen)
                txtview_outlet.setText(place_List[Dashboard.position]);

        if(Dashboard.sortChosen) {
            if(Dashboard.sort!="latest")
                txtview_sort.setText(Dashboard.sort);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        String true_month = "" + (month + 1);
        String true_day = "" + day;
        if ((month + 1) < 10) {
            true_month = "0" + (month + 1);
        }
        if (day < 10) {
            true_day = "0" + day;
        }
        filter_date = "" + year + "-" + true_month + "-" + true_day;
        // The date and its flag go into Dashboard so the choice is kept after this activity
        // finishes.
        Dashboard.date = filter_date;
        Dashboard.dateChosen = true;

        textView.setText(filter_date);




    }


    private void showActionBar() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.filter_custom, null);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(v);

    }


    /**
     * Finishes directly, so unlike onBackPressed it leaves the Home flags unchanged.
     */
    public void backToAction(View v) {
        finish();
    }


    /**
     * Asks for confirmation first; YES empties all three text views, clears the date and outlet
     * flags and sets the sort to latest, while NO only closes the dialog.
     */
    public void clearSelection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(Filter.this);
        builder.setTitle("Clear selection?");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {

            @Override

            public void onClick(DialogInterface dialog, int which) {
                textView.setText("");
                txtview_outlet.setText("");
                txtview_sort.setText("");
                Dashboard.dateChosen=false;
                Dashboard.outletChosen=false;
                Dashboard.sort="latest";
                dialog.dismiss();
            }

        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

            @Override

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_filter, menu);


        // The reset item shows an action view, so its click is caught by a listener set on that
        // view, which opens the confirmation dialog.
        MenuItem item = menu.findItem(R.id.reset);
        item.getActionView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clearSelection();
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate goes through onBackPressed, so the Home flags are
            // reset the same way as for the back key.
            case android.R.id.home:
                onBackPressed();
                result=true;
                break;
            default:
                result= super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Both Home flags are set to false on every exit through the back key or the up arrow.
        Home.sleep=false;
        Home.newActivity=false;
    }

    public void showDatePickerDialog(View v) {
        DialogFragment newFragment = new DatePickerFragment();
        newFragment.show(getFragmentManager(), "datePicker");
    }


    /**
     * Lists the outlet names; the chosen index picks the matching id from place_List_id for
     * Dashboard.outlet and is kept in Dashboard.position, so picking the second name stores index
     * 1 and place_List_id[1].
     */
    public void outletSelection(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Filter.this);
        builder.setTitle("Select An Outlet");
        builder.setItems(place_List, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {


                int idNumber = place_List_id[which];
                txtview_outlet.setText(place_List[which]);
                Dashboard.outletChosen=true;
                Dashboard.outlet=idNumber;
                Dashboard.position=which;

            }


        });
        builder.show();
    }
    /**
     * Stores the label text, such as oldest, in Dashboard.sort and marks the sort as chosen.
     */
    public void sortingSelection(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Filter.this);
        builder.setTitle("Select sort order");
        builder.setItems(sort_order, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                txtview_sort.setText(sort_order[which]);
                Dashboard.sortChosen=true;
                Dashboard.sort=sort_order[which];

            }
        });
        builder.show();
    }

    /**
     * Sends the request only when a network is connected; otherwise it shows a toast and leaves
     * both arrays as they were.
     */
    public void getPlaces(){
        if (isNetworkAvailable()) {

            RestClient client = new RestClient(Filter.this);
            client.get("/places/me", new JsonHttpResponseHandler() {
                @Override
                // Fills the outlet names and ids from the result list
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        JSONObject meta = response.getJSONObject("meta");
                        JSONArray results = response.getJSONArray("result");
                        int status = meta.getInt("status");

                        // The status inside meta is checked as well as the HTTP code; when it is
                        // not 200 the earlier arrays are kept.
                        if (status == 200) {
                            if (results != null) {
                                int len = results.length();
                                // Both arrays are replaced with new ones of the same length. If a
                                // key is missing inside the loop, parsing stops with a logged
                                // stack trace and the remaining entries stay null or 0.
                                place_List=new String[len];
                                place_List_id=new int[len];

                                for (int i = 0; i < len; i++) {
                                    JSONObject c = results.getJSONObject(i);
                                    int place_id = c.getInt("id");
                                    String place_name = c.getString("name");
                                    place_List_id[i]=place_id;
                                    place_List[i]=place_name;


                        }
                    }
                }
                    } catch (JSONException e) {

                        e.printStackTrace();

                    }}

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Failures are only logged, and the outlet arrays keep whatever they held
                        // before.
                        Log.e("DisplayMessage", throwable.toString());
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                        Log.e("DisplayMessage", throwable.toString());
                    }
                });}

        else{
            Toast.makeText(getApplicationContext(),"No Internet Access",Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * True only when there is an active network that reports itself connected; a null result, as
     * when no network is active, counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }



}
