/*
 * Tests the feed-entry screen and the member history list it links to, building each activity from
 * the intent the previous screen started, so extras pass as the app sends them. openEntry waits
 * until the entry's user name is filled in, since the entry data arrives after setup. The history
 * test pages by calling the list's scroll listener directly, then checks that an entry opened from
 * history hides its history button and that an answer without a readable body only clears the
 * spinner.
 */
package com.zenderen.ChopInkMerchant;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class ListItemTest extends AppTestBase {

    static ListItem openEntry(Intent intent, String username) {
        ListItem entry = Robolectric.buildActivity(ListItem.class, intent).setup().get();
        // android.R.id.content is the activity's root frame, so the name view is found wherever
        // the layout puts it.
        idleUntil(() -> HomeTest.text(entry.findViewById(android.R.id.content), R.id.usr_name).equals(username));
        return entry;
    }

    @Test
    public void tappedFeedRowShowsTheEntryAndOpensTheMembersHistory() {
        Home home = logIn().get();
        ListView list = HomeTest.feed(home);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent intent = nextStarted(home, ListItem.class);
        // Row 0 of the first page carries feed id 48, passed as a string extra.
        assertEquals("48", intent.getStringExtra("feed_id"));

        ListItem entry = openEntry(intent, "henry");
        View content = entry.findViewById(android.R.id.content);
        assertEquals("10 Stamps", HomeTest.text(content, R.id.no_stamp));
        assertEquals("Free Latte", HomeTest.text(content, R.id.reward_item));
        assertEquals("Station Kiosk", HomeTest.text(content, R.id.place));
        assertEquals(View.VISIBLE, content.findViewById(R.id.place).getVisibility());

        entry.findViewById(R.id.view_history).performClick();
        // The history button passes the entry's member id on as uid.
        assertEquals("108", nextStarted(entry, History.class).getStringExtra("uid"));
    }

    @Test
    public void historyPagesAndItsRowOpensTheEntryWithoutHistoryButton() throws Exception {
        logIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), History.class).putExtra("uid", "101");
        History history = Robolectric.buildActivity(History.class, intent).setup().get();
        ListView list = (ListView) history.findViewById(R.id.history_list);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10);

        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        // Reaching the end of ten rows loads the next page, which adds six more for 16.
        scroll.onScroll(list, 0, 10, 10);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idleUntil(() -> list.getAdapter().getCount() == 16);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("2026-12-08 15:45:00", HomeTest.text(row, R.id.history_time));
        list.performItemClick(row, 0, 0);
        Intent item = nextStarted(history, ListItem.class);
        // Rows opened from history carry action history, which hides the history button on the
        // entry screen.
        assertEquals("history", item.getStringExtra("action"));
        ListItem entry = openEntry(item, "amelia");
        assertEquals(View.GONE, entry.findViewById(R.id.view_history).getVisibility());

        // An answer with no JSON body, as when the connection breaks, only takes the spinner away.
        answerAll(500, "{");
        History failed = Robolectric.buildActivity(History.class, intent).setup().get();
        idleUntil(() -> failed.findViewById(R.id.loadingView).getVisibility() == View.GONE);
    }
}
