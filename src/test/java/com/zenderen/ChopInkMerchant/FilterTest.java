package com.zenderen.ChopInkMerchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class FilterTest extends AppTestBase {

    /**
     * Clicks the row at index in the most recent AlertDialog, so it must come right after the call
     * that opened that dialog.
     */
    static void pickItem(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    static void clickActionView(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view with that text; if none is shown, the get throws and the test
        // fails.
        found.get(0).performClick();
    }

    @Test
    public void pickedFiltersReloadTheFeedAndClearResetsThem() {
        // Filter's outlet list is static and survives earlier tests, so it is cleared to make the
        // wait below meaningful.
        Filter.place_List = null;
        Home home = logIn().get();
        ListView list = HomeTest.feed(home);
        clickActionView(home, "Filter");
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        Filter filter = Robolectric.buildActivity(Filter.class, started.intent).setup().get();
        idleUntil(() -> Filter.place_List != null);
        // Row 1 is the row that pickItem(1) chooses below.
        assertEquals("Harbour Mall", Filter.place_List[1]);

        filter.showDatePickerDialog(null);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 11 appears as 12 in the stored date string.
        picker.updateDate(2026, 11, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the pending date-set callback before the next dialog opens.
        shadowOf(Looper.getMainLooper()).idle();
        filter.outletSelection(null);
        pickItem(1);
        filter.sortingSelection(null);
        pickItem(2);
        assertEquals("2026-12-05", Dashboard.date);
        // Row 1 of the outlet dialog is expected to be stored as outlet 2, so the stored value is
        // not the row index.
        assertEquals(2, Dashboard.outlet);
        assertEquals("oldest", Dashboard.sort);
        assertEquals("Harbour Mall", ((TextView) filter.findViewById(R.id.filter_outlet)).getText().toString());

        filter.onBackPressed();
        // The test itself hands Home a canceled result, and the reload checked below follows from
        // that.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        idleUntil(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("26", HomeTest.text(list.getAdapter().getView(0, null, list), R.id.fid));
        assertEquals("29", HomeTest.text(list.getAdapter().getView(1, null, list), R.id.fid));

        clickActionView(filter, "Clear");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Clear asks for confirmation first, and only the positive button resets the filters.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Dashboard.dateChosen);
        assertFalse(Dashboard.outletChosen);
        assertEquals("latest", Dashboard.sort);
        // The date field is emptied too, while sort goes back to its default.
        assertEquals("", ((TextView) filter.findViewById(R.id.filter_date)).getText().toString());
    }
}
