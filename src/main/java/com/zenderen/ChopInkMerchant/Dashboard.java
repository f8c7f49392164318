/*
 * Lists a paged feed fetched from the server's "/feeds" endpoint, with pull-to-refresh, keyword
 * search and a separate Filter screen. The filter state is held in static fields that onCreateView
 * resets and api_feeds turns into query parameters. Search submit, pull-to-refresh and a return
 * from the Filter screen each clear the list and reload page 1. Scrolling to the bottom loads the
 * next page, guarded by scrollController. Each successful answer appends rows to feeds_List,
 * rebuilds the adapter and restores the scroll spot saved in index and top. Each failure winds
 * page back, so that page is requested again.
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
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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

public class Dashboard extends Fragment {

    public View v;
    public static RelativeLayout progressView;
    /**
     * 1 while a next-page request is in flight and 0 otherwise. It stops repeated end-of-list
     * events from starting overlapping loads.
     */
    public int scrollController;
    public static boolean dateChosen = false;
    public static boolean outletChosen = false;
    public static boolean keywordChosen = false;
    /**
     * Set true at every reset shown here, so a sort parameter goes with each request.
     */
    public static boolean sortChosen = true;


    public static String sort = "latest";
    public static String filter = "";
    public static String keyword = "";
    /**
     * The last page requested, counted from 1.
     */
    public int page = 1;
    /**
     * index and top together give the first visible row and its pixel offset. They are saved
     * before a next-page load and reapplied once the list is rebuilt. Resets set them to 0 and 1.
     */
    public int index;
    public int top;
    public static int outlet;
    public static String date;
    /**
     * Static and accumulated across pages until a reset clears it. Each map holds the keys fid,
     * username, datetime, pts, pic, type, place and reward.
     */
    public static ArrayList<HashMap<String, String>> feeds_List;

    int refreshPosition;

    ListView listview;
    public static int position;
    private PullToRefreshLayout mPullToRefreshLayout;
    SearchView search;
    View view;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        getActivity().getMenuInflater().inflate(R.menu.home, menu);
        final MenuItem item = menu.findItem(R.id.filter_feeds);
        // Clears the keyword flag before the Filter screen opens, so a previous search is not sent
        // with the filtered reload.
        item.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                keywordChosen = false;
                filter_feeds(item);
            }
        });
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {


        // Each new view starts unfiltered and sorted by latest. The old keyword text stays stored
        // but is not sent while keywordChosen is false.
        dateChosen = false;
        outletChosen = false;
        sortChosen = true;
        keywordChosen = false;
        date = "";
        sort = "latest";
        filter = "";

        view = inflater.inflate(R.layout.fragment_home, container, false);

        feeds_List = new ArrayList<HashMap<String, String>>();
        listview = (ListView) view.findViewById(android.R.id.list);
        view.findViewById(R.id.loadingView).setVisibility(View.VISIBLE);

        search = (SearchView) view.findViewById(R.id.searchView);
        search.setQueryHint("keyword");
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                dateChosen = false;
                outletChosen = false;
                sortChosen = true;
                keywordChosen = true;
                keyword = query;

                // Drops the adapter and shows the full-screen loader, then restarts from page 1
                // with the list position reset.
                listview.setAdapter(null);
                view.findViewById(R.id.loadingView).setVisibility(View.VISIBLE);
                page = 1;
                feeds_List.clear();
                index = 0;
                top = 1;
                api_feeds(page);
                // Empties and collapses the search box. The query itself is kept in the static
                // keyword field.
                search.setQuery("", false);
                search.setIconified(true);

                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        feeds_List.clear();
        page = 1;
        scrollController = 0;
        api_feeds(page);

        progressView = (RelativeLayout) view.findViewById(R.id.InnerRelativeLayout);
        mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);

        // Now setup the PullToRefreshLayout
        ActionBarPullToRefresh.from(getActivity())
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View v) {
                        listview.setAdapter(null);
                        view.findViewById(R.id.loadingView).setVisibility(View.VISIBLE);
                        page=1;
                        feeds_List.clear();
                        index = 0;
                        top = 1;
                        api_feeds(page);
                        // Ends the pull header at once. The loader made visible above marks the
                        // fetch until a response or the offline path hides it.
                        mPullToRefreshLayout.setRefreshComplete();
                    }
                })

                .allChildrenArePullable()
                .setup( mPullToRefreshLayout );

        DefaultHeaderTransformer ht = (DefaultHeaderTransformer) mPullToRefreshLayout.getHeaderTransformer();
        ht.getHeaderView().findViewById(R.id.ptr_text).setBackgroundColor(getResources().getColor(android.R.color.background_light));
        // Opaque colour with RGB 37, 116, 140, drawn as a 5 px bar.
        ht.setProgressBarColor(Color.argb(255, 37, 116, 140));
        ht.setProgressBarHeight(5);


        index = listview.getFirstVisiblePosition();
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int currentVisibleItemCount;
            private int currentScrollState;
            private int currentFirstVisibleItem;
            private int totalItem;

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
            private void isScrollCompleted() {
                // The end is reached when the rows from the first visible one to the last fill the
                // visible count. For example, with 20 rows, first visible 15 and 5 visible, 20 -
                // 15 = 5. The test only runs on a scroll-state change, using the values onScroll
                // last stored.
                if (totalItem - currentFirstVisibleItem == currentVisibleItemCount) {
                    if (currentScrollState == SCROLL_STATE_IDLE) {
                        // Reached the end of the list: remember position and load the next page
                        index = listview.getFirstVisiblePosition();
                        v = listview.getChildAt(0);
                        // Offset of the first child from the list's top padding, or 0 if no child
                        // exists. setSelectionFromTop uses it to put the list back after the new
                        // adapter is set.
                        top = (v == null) ? 0 : (v.getTop() - listview.getPaddingTop());

                        Log.d("this is", "the end");
                        progressView.setVisibility(View.VISIBLE);

                        // Guard so only one page request is started at a time. Every answer and
                        // a missing network reset it to 0.
                        if( scrollController == 0 ) {
                            scrollController = 1;
                            listview.setVerticalScrollBarEnabled(false);
                            page++;
                            api_feeds(page);
                        }
                    }
                }
            }
        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView,
                                    int position, long id)
            {
                TextView fidView = (TextView) itemView.findViewById(R.id.fid);
                String fid = fidView.getText().toString();

                Intent in = new Intent(getActivity(),ListItem.class);
                in.putExtra("feed_id", fid);
                in.putExtra("action","feeds");
                startActivity(in);

            }
        });

        return view;

    }

    /**
     * Does nothing remote when offline. It only shows a toast and rolls page back.
     */
    public void api_feeds(int page_number) {

        if (isNetworkAvailable()) {

            final RestClient client = new RestClient(getActivity());
            final String page_name = "?page=" + page_number;
            // Rebuilt on every call from the flags. For example, page 2 with a date and the
            // default sort gives "?page=2&date=<date>&sort=latest". Only the keyword is
            // URL-encoded ("ice cream" becomes "ice+cream"). The raw keyword is used if UTF-8
            // encoding throws.
            filter = "";

            if (dateChosen) {
                filter = filter + "&date=" + date;
            }
            if (outletChosen) {
                filter = filter + "&place=" + outlet;
            }
            if (sortChosen) {
                filter = filter + "&sort=" + sort;
            }
            if (keywordChosen) {
                try {
                    filter = filter + "&keyword=" + URLEncoder.encode(keyword, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    filter = filter + "&keyword=" + keyword;
                }
            }

            String getURL = "/feeds" + page_name + filter;
            Log.d("URL= ", getURL);

            client.get(getURL, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    Log.d("Create Response", response.toString());
                    String place_name = "";
                    JSONArray jsonArray = null;
                    try {
                        // A missing "result" key throws and is caught below. The adapter is still
                        // rebuilt from the rows already held.
                        jsonArray = response.getJSONArray("result");
                        if (jsonArray != null) {
                            JSONObject c;
                            try {
                                int len = jsonArray.length();
                                // A JSONException on any row ends the loop. Rows added before it
                                // stay in the list.
                                for (int i = 0; i < len; i++) {
                                    c = jsonArray.getJSONObject(i);
                                    int feed_id = c.getInt("id");
                                    String feed_txt = Integer.toString(feed_id);
                                    String feed_date = c.getString("datetime");
                                    int point = c.getInt("pts");
                                    String point_txt = Integer.toString(point);

                                    JSONObject user = c.getJSONObject("user");
                                    String usr_name = user.getString("username");
                                    String pic = user.getString("pic");
                                    try {

                                        // A missing place gives "", and the adapter then hides the
                                        // place line for that row.
                                        JSONObject place = c.getJSONObject("place");
                                        place_name = place.getString("name");

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        place_name = "";

                                    }

                                    // The reward name is filled only for entries whose type is
                                    // "reward". All other entries store "".
                                    JSONObject action = c.getJSONObject("action");

                                    String type = action.getString("type");
                                    String reward = "";
                                    if (type.equals("reward")) {
                                        reward = action.getString("name");
                                    }

                                    // pic, type and place are not bound to text views.
                                    // ExtendedSimpleAdapter reads them itself in getView.
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("fid", feed_txt);
                                    map.put("username", usr_name);
                                    map.put("datetime", feed_date);
                                    map.put("pts", point_txt);
                                    map.put("pic", pic);
                                    map.put("type", type);
                                    map.put("place", place_name);
                                    map.put("reward", reward);
                                    feeds_List.add(map);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A new adapter is built over the whole accumulated list for every page. This
                    // loses the scroll spot, which is why it is restored just below.
                    ListAdapter adapter = new ExtendedSimpleAdapter(getActivity(), feeds_List, R.layout.feed_item, new String[]{"username", "datetime", "pts", "reward", "place", "fid"}, new int[]{R.id.usr_name, R.id.feed_time, R.id.no_stamp, R.id.reward_item, R.id.place, R.id.fid});
                    listview.setAdapter(adapter);
                    view.findViewById(R.id.loadingView).setVisibility(View.GONE);
                    listview.setVisibility(View.VISIBLE);
                    refreshPosition = 1;

                    // Runs after each successful answer. It hides the footer progress, re-enables
                    // the scrollbar, restores the saved position and frees the page guard.
                    if (refreshPosition == 1) {
                        progressView.setVisibility(View.GONE);
                        listview.setVerticalScrollBarEnabled(true);
                        listview.setSelectionFromTop(index, top);
                        refreshPosition = 0;
                        scrollController = 0;
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                    Log.e("DisplayMessage", throwable.toString());
                    progressView.setVisibility(View.GONE);
                    view.findViewById(R.id.loadingView).setVisibility(View.GONE);
                    // The failed page is asked for again at the next scroll to the end.
                    page = page_number - 1;
                    scrollController = 0;
                    listview.setVerticalScrollBarEnabled(true);
                    // No response body, e.g. on a timeout
                    if (jsonObject == null) {
                        return;
                    }
                    try {
                        Log.d("Create Response", jsonObject.toString());
                        JSONObject meta;
                        meta = jsonObject.getJSONObject("meta");
                        int status = meta.getInt("status");
                        JSONObject msg = meta.getJSONObject("msg");
                        String body = msg.getString("body");
                        // Expects a body shaped like {"meta":{"status":…,"msg":{"body":…}}}, and a
                        // missing key is only logged. On 401 the cookies are cleared and a dialog
                        // titled with the body text is shown. Its OK button opens LoginActivity
                        // and finishes the host activity.
                        if (status == 401) {
                            client.clearCookies();

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(body);
                            builder.setNegativeButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            Intent login = new Intent(getActivity(), LoginActivity.class);
                                            startActivity(login);
                                            getActivity().finish();
                                        }
                                    });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                        progressView.setVisibility(View.GONE);
                            view.findViewById(R.id.loadingView).setVisibility(View.GONE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        }
        else{
            // Same rollback as a failed request. For example, a failed page 3 sets page to 2, and
            // the next end-of-list scroll asks for 3 again.
            Toast.makeText(getActivity(), "No Internet Access", Toast.LENGTH_SHORT).show();
            view.findViewById(R.id.loadingView).setVisibility(View.GONE);
            view.findViewById(R.id.InnerRelativeLayout).setVisibility(View.GONE);
            page = page_number - 1;
            scrollController = 0;
            listview.setVerticalScrollBarEnabled(true);

        }
    }

    /**
     * Clears the search box and opens Filter with request code 1, which onActivityResult waits
     * for.
     */
    public void filter_feeds(MenuItem item) {
        search.setQuery("", false);
        search.setIconified(true);

        Intent feed_intent = new Intent(getActivity(), Filter.class);
        startActivityForResult(feed_intent, 1);
        getActivity().overridePendingTransition(R.anim.enter, R.anim.exit);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Reloads page 1 whatever the result code, including when Filter was left by cancelling.
        if (requestCode == 1 )  {
            Log.d("I am" ,"Back");
            listview.setAdapter(null);
            view.findViewById(R.id.loadingView).setVisibility(View.VISIBLE);
            page=1;
            feeds_List.clear();
            index = 0;
            top = 1;
            api_feeds(page);

        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

}
