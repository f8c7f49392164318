/*
 * Tests redeeming a reward on RewardPage, opened with the extras Home sets for a scanned code.
 * redeem confirms and presses the dialog's positive button; the tests then read the form the stub
 * server recorded, the RewardResult screen built from the intent the page starts, and the toasts
 * of failed answers. Location comes from Robolectric's location manager shadow: a simulated fix is
 * sent as lat and lng, and with both providers off the page offers the GPS settings dialog and
 * still sends the redeem.
 */
package com.zenderen.ChopInkMerchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class RewardPageTest extends AppTestBase {

    /** Opens RewardPage as Home does for a scanned code of reward 1, and confirms the redeem. */
    static RewardPage redeem() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RewardPage.class)
                .putExtra("id", "1").putExtra("type", "reward").putExtra("name", "Free Coffee")
                .putExtra("points", "8").putExtra("code", "RW-1001").putExtra("img", "no image");
        RewardPage page = Robolectric.buildActivity(RewardPage.class, intent).setup().get();
        page.confirm_reward(null);
        // The confirmation is the latest dialog shown; its positive button sends the redeem
        // request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return page;
    }

    @Test
    public void redeemPostsLocationAndDeviceAndShowsTheRefAndASpentCodeFails() {
        logIn();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1.3521);
        fix.setLongitude(103.8198);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix);

        RewardPage page = redeem();
        Intent result = nextStarted(page, RewardResult.class);
        // server.redemptions keeps each posted form in order, so index 0 is this test's first
        // redeem.
        Map<String, String> form = server.redemptions.get(0);
        // Coordinates arrive as decimal strings, and maker and model come from Build.
        assertEquals("1.3521", form.get("lat"));
        assertEquals("103.8198", form.get("lng"));
        assertEquals(Build.MANUFACTURER, form.get("maker"));
        assertEquals(Build.MODEL, form.get("model"));
        RewardResult shown = Robolectric.buildActivity(RewardResult.class, result).setup().get();
        assertEquals("Ref #: R5001", ((TextView) shown.findViewById(R.id.reference)).getText().toString());
        assertEquals("Free Coffee", ((TextView) shown.findViewById(R.id.item_name)).getText().toString());

        // Redeeming the same code again is refused and shows the failure toast.
        redeem();
        idleUntil(() -> "Update Failed.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anAnswerWithoutBodyFailsAndOneWithoutResultStillShowsTheResult() throws Exception {
        // A body that is not valid JSON counts as a failed redeem.
        answerAll(500, "{");
        redeem();
        idleUntil(() -> "Update Failed.".equals(ShadowToast.getTextOfLatestToast()));

        // A success with no result object still opens the result screen, with nothing after the
        // reference label.
        answerAll(200, "{\"meta\":{\"status\":200}}");
        RewardPage page = redeem();
        RewardResult shown = Robolectric.buildActivity(RewardResult.class, nextStarted(page, RewardResult.class)).setup().get();
        assertEquals("Ref #: ", ((TextView) shown.findViewById(R.id.reference)).getText().toString());
    }

    @Test
    public void withoutLocationTheSettingsAreOfferedAndZeroIsSent() {
        logIn();
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        RewardPage page = redeem();
        nextStarted(page, RewardResult.class);
        // With no provider on, the latitude is sent as 0.0 rather than left out.
        assertEquals("0.0", server.redemptions.get(0).get("lat"));
        assertTrue(ShadowAlertDialog.getShownDialogs().stream()
                .anyMatch(d -> "GPS settings".equals(shadowOf((AlertDialog) d).getTitle().toString())));
    }
}
