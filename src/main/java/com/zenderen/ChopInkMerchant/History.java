/*
 * Shows a paged list of a member's history entries, loaded from /members/{uid}/history?page=n with
 * the uid taken from the launching intent. api_history appends the entries of each page to the
 * static history_List, rebuilds the adapter over the whole list and scrolls back to the position
 * saved in index and top. The scroll listener asks for the next page when the list comes to rest
 * at its end, and scrollController allows only one request at a time. Pull-to-refresh starts again
 * from page 1 with an empty list. A tap opens ListItem with the entry id read from the hidden hid
 * view, and a 401 answer clears cookies and leads to LoginActivity.
 */
package com.zenderen.ChopInkMerchant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class History extends ActionBarActivity {
    ListView listview;


    /**
     * Member id from the intent extra uid, used to build every history URL.
     */
    public static String uid;
    /**
     * Rows of the list, one map per entry with the keys hid, datetime, pts, type, place and
     * reward; pages are appended, so it holds every page loaded since the last reset.
     */
    public static ArrayList<HashMap<String, String>> history_List;
    /**
     * Number of the last page asked for; it is moved back by one when a request fails or cannot be
     * sent, so the next scroll to the end asks for the same page again.
     */
    public int page = 1;
    public static RelativeLayout progressView;
    public View v;
    /**
     * index and top hold the first visible row and its pixel offset, saved before a new page is
     * requested and used to restore the scroll position after the adapter is replaced.
     */
    public int index;
    public int top;
    private PullToRefreshLayout mPullToRefreshLayout;
    int refreshPosition;
    /**
     * 0 means another page may be requested and 1 means a request is in progress. Every answer and
     * a missing network set it back to 0.
     */
    public int scrollController;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history);

        // The launching intent must carry extras, because getExtras returns null otherwise, and
        // those extras must hold the uid string used in the request URLs.
        Bundle extras = getIntent().getExtras();
        uid = extras.getString("uid");


        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("History");

        listview = (ListView) findViewById(R.id.history_list);

        progressView = (RelativeLayout) findViewById(R.id.historyRelativeLayout);
        // Each new activity starts from an empty list at page 1, with paging open.
        history_List = new ArrayList<HashMap<String, String>>();
        history_List.clear();
        page = 1;
        scrollController = 0;

        api_history(page);

        mPullToRefreshLayout=(PullToRefreshLayout) findViewById(R.id.ptr_layout);

        ActionBarPullToRefresh.from(this)
                // Mark All Children as pullable
                .allChildrenArePullable()
                // Set the OnRefreshListener
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        // Starts over: removes the adapter, shows the loading view, empties the
                        // list and resets the page and the saved position before asking for page 1
                        // again.
                        listview.setAdapter(null);
                        findViewById(R.id.loadingView).setVisibility(View.VISIBLE);
                        page = 1;
                        history_List.clear();
                        index=0;
                        top=1;
                        api_history(page);

                        mPullToRefreshLayout.setRefreshComplete();

                    }
                })
                // Finally commit the setup to our PullToRefreshLayout
                .setup(mPullToRefreshLayout);

        // Styles the pull-to-refresh header with a light background behind its text and a progress
        // bar of height 5 in the color with RGB 37, 116, 140. The local progressView here is the
        // header view and hides the static field of the same name.
        DefaultHeaderTransformer transformer = (DefaultHeaderTransformer) mPullToRefreshLayout.getHeaderTransformer();
        View progressView = transformer.getHeaderView();
        progressView.findViewById(R.id.ptr_text).setBackgroundColor(getResources().getColor(android.R.color.background_light));
        transformer.setProgressBarColor(Color.argb(255, 37, 116, 140));
        transformer.setProgressBarHeight(5);

        index = listview.getFirstVisiblePosition();

        listview.setOnScrollListener(new AbsListView.OnScrollListener() {


            // Latest values reported by onScroll, kept so that isScrollCompleted can test them
            // when the scroll state changes.
            private int currentVisibleItemCount;
            private int currentFirstVisibleItem;
            private int totalItem;
            private int currentScrollState;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.currentScrollState = scrollState;
                this.isScrollCompleted();

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                this.currentFirstVisibleItem = firstVisibleItem;
                this.currentVisibleItemCount = visibleItemCount;
                this.totalItem = totalItemCount;

            }

            // Loads the next page once scrolling has stopped at the end of the list
            private void isScrollCompleted() {
                // The end is reached when every row from the first visible one to the last item
                // fits on screen; for example 20 items, first visible 15 and 5 visible rows give
                // 20 - 15 == 5. Testing only in the idle state means one check for each stop, not
                // one for each scroll frame.
                if (this.totalItem - this.currentFirstVisibleItem == this.currentVisibleItemCount
                        && this.currentScrollState == SCROLL_STATE_IDLE)

                {

                    index = listview.getFirstVisiblePosition();
                    v = listview.getChildAt(0);
                    // top is the first child's offset from the list's top padding, or 0 when the
                    // list has no child.
                    top = (v == null) ? 0 : v.getTop() - listview.getPaddingTop();


                    // scrollController blocks a second request until the answer to this one sets
                    // it back to 0; the scroll bar stays hidden meanwhile.
                    if (scrollController == 0) {
                        scrollController = 1;

                        listview.setVerticalScrollBarEnabled(false);
                        page = page + 1;
                        api_history(page);

                    }

                }
            }


        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The id comes from the row's hid view, which the adapter fills from the map key
                // hid.
                String fid = ((TextView) view.findViewById(R.id.hid)).getText().toString();

                Intent in = new Intent(getApplicationContext(), ListItem.class);
                in.putExtra("feed_id", fid);
                in.putExtra("action","history");

                startActivity(in);

            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                result=true;
                break;
            default:
                result= super.onOptionsItemSelected(item);
        }

        return result;
    }




    /**
     * Loads one page and appends it to history_List. The caller sets page first, and page_number
     * lets the failure paths set page back to page_number - 1. Success, failure and the offline
     * branch all open paging again.
     */
    public void api_history(final int page_number) {
        if (isNetworkAvailable()) {
            progressView.setVisibility(View.VISIBLE);

            final RestClient client = new RestClient(History.this);

            final String page_name = "?page=" + page_number;
            // For uid 42 and page 3 the request path is /members/42/history?page=3.
            final String getURL = "/members/" + uid + "/history" + page_name;

            client.get(getURL, new JsonHttpResponseHandler() {


                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    try {

                        // If the result key is missing, the exception is logged and the adapter is
                        // still rebuilt from the rows already held.
                        final JSONArray jsonArray = response.getJSONArray("result");

                        if (jsonArray != null) {

                            try {
                                // A broken entry stops the loop: entries parsed before it are
                                // kept, and the rest of that page is dropped.
                                final int len = jsonArray.length();
                                for (int i = 0; i < len; i++) {
                                    final JSONObject c = jsonArray.getJSONObject(i);

                                    // Storing  JSON item in a Variable
                                    final int history_id = c.getInt("id");
                                    final String history_txt = Integer.toString(history_id);
                                    final String history_date = c.getString("datetime");
                                    final int point = c.getInt("pts");
                                    final String point_txt = Integer.toString(point);
                                    String place_name;
                                    String reward;

                                    // An entry with no place object, or with a place that has no
                                    // name, is kept with an empty place, which HistoryAdapter
                                    // hides.
                                    try {
                                        final JSONObject place = c.getJSONObject("place");
                                        place_name = place.getString("name");
                                    } catch (final JSONException e) {
                                        e.printStackTrace();
                                        place_name = "";
                                    }

                                    final JSONObject action = c.getJSONObject("action");
                                    final String type = action.getString("type");

                                    // Only reward actions carry a name to show as the reward;
                                    // other types get an empty string, and the adapter hides the
                                    // reward view for them.
                                    if (type.equals("reward")) {
                                        reward = action.getString("name");
                                    } else reward = "";

                                    // Adding value HashMap key => value
                                    HashMap<String, String> map = new HashMap<String, String>();

                                    map.put("hid", history_txt);
                                    map.put("datetime", history_date);
                                    map.put("pts", point_txt);
                                    map.put("type", type);
                                    map.put("place", place_name);
                                    map.put("reward", reward);
                                    history_List.add(map);

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }



                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                            /* Keys used in Hashmap */
                    String[] from = {"datetime", "place", "pts", "reward", "hid"};

                    /* Ids of views in history_item */
                    int[] to = {R.id.history_time, R.id.history_place, R.id.history_stamp, R.id.history_reward, R.id.hid};

							/* Instantiating an adapter to store each items
							   R.layout.history_item defines the layout of each item
							 */
                    final ListAdapter adapter = new HistoryAdapter(getApplicationContext(), history_List, R.layout.history_item, from, to);

							/* Setting the adapter to the listView */
                    listview.setAdapter(adapter);
                    findViewById(R.id.loadingView).setVisibility(View.GONE);
                    listview.setVisibility(View.VISIBLE);
                    refreshPosition = 1;

                    if (refreshPosition == 1) {
                        progressView.setVisibility(View.GONE);
                        listview.setVerticalScrollBarEnabled(true);
                        // Scrolls back to the row and offset saved in index and top before the
                        // request.
                        listview.setSelectionFromTop(index, top);
                        refreshPosition = 0;
                        // Paging opens again only after the new rows are shown.
                        scrollController = 0;
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.e("DisplayMessage", throwable.toString());
                    // Both progress views are hidden and scrolling is enabled again whatever the
                    // cause, before the body is read.
                    progressView.setVisibility(View.GONE);
                    findViewById(R.id.loadingView).setVisibility(View.GONE);
                    // The failed page is asked for again at the next scroll to the end.
                    page = page_number - 1;
                    scrollController = 0;
                    listview.setVerticalScrollBarEnabled(true);
                    // No response body, e.g. on a timeout
                    if (errorResponse == null) {
                        return;
                    }

                    try {
                        Log.d("Create Response", errorResponse.toString());
                        // The body must hold meta with a status and msg.body; if any of these is
                        // missing, the JSON exception is only logged.
                        final JSONObject meta = errorResponse.getJSONObject("meta");
                        final int status = meta.getInt("status");
                        final JSONObject msg = meta.getJSONObject("msg");
                        final String body = msg.getString("body");
                        // On status 401 the stored cookies are cleared and a dialog titled with
                        // msg.body is shown; its OK button starts LoginActivity and finishes this
                        // screen. Other statuses only hide the progress views.
                        if (status == 401) {
                            client.clearCookies();
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    History.this);
                            builder.setTitle(body);

                            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent login = new Intent(getApplicationContext(), LoginActivity.class);
                                    startActivity(login);
                                    finish();
                                }
                            });
                            final AlertDialog alert = builder.create();
                            alert.show();

                        }
                        progressView.setVisibility(View.GONE);
                        findViewById(R.id.loadingView).setVisibility(View.GONE);

                    } catch (JSONException e) {

                        e.printStackTrace();
                    }

                }

            });
        }

        else {

            Toast.makeText(getApplicationContext(),"No Internet Access",Toast.LENGTH_SHORT).show();
            // Without a connection no request is made, and the page is asked for again later.
            findViewById(R.id.loadingView).setVisibility(View.GONE);
            page = page_number - 1;
            scrollController = 0;
            listview.setVerticalScrollBarEnabled(true);


        }
    }

    /**
     * True only when there is a connected active network; when no network is active the result is
     * null and counts as offline.
     */
    private boolean isNetworkAvailable() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
