/*
 * Drives the Home activity under Robolectric after a login: the left drawer swaps the content
 * frame between the dashboard fragment, a scanner view and the settings fragment, and the feed
 * list pages, filters by keyword and reacts to a lost session. Small static helpers read the
 * content fragment, wait for the feed, click drawer rows and find views by type, and ListItemTest,
 * PasscodeTest and PasswordTest reuse some of them. The scanner test builds an NV21 camera frame
 * holding a ZXing QR code and pushes it through the shadow camera's preview callback, so the app
 * decodes a real image. The feed test pages by calling the list's own scroll listener directly,
 * and sets the static Dashboard.sort so that one page request fails.
 */
package com.zenderen.ChopInkMerchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SearchView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import me.dm7.barcodescanner.core.CameraPreview;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import stubserver.MerchantServer;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

public class HomeTest extends AppTestBase {

    /**
     * Gives null while the scanner is shown, because that screen is a view added to the frame, not
     * a fragment.
     */
    static Fragment content(Home home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The list view exists once Home is set up, so the wait is for an adapter holding at least one
     * row; callers can then read rows without racing the first feed request.
     */
    static ListView feed(Home home) {
        ListView list = (ListView) home.findViewById(android.R.id.list);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The click goes through the ListView so its item-click listener runs, and the main looper is
     * drained so that the fragment change or view swap it starts is done before the caller looks.
     */
    static void pickDrawerRow(Home home, int position) {
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Registers one back-facing camera at id 0 with the shadow camera, so the scanner row has a
     * camera to open.
     */
    static void addBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
    }

    @Test
    public void drawerRowsSwitchTheContent() {
        addBackCamera();
        Home home = logIn().get();
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        // Three rows: dashboard at 0, scanner at 1, settings at 2; the label carries four leading
        // spaces as the adapter renders it.
        assertEquals(3, drawer.getAdapter().getCount());
        assertEquals("    Dashboard", text(drawer.getAdapter().getView(0, null, drawer), android.R.id.text1));
        assertTrue(content(home) instanceof Dashboard);

        pickDrawerRow(home, 1);
        FrameLayout frame = (FrameLayout) home.findViewById(R.id.content_frame);
        // The scanner is the frame's last child, not a fragment, which is why no fragment is found
        // in the frame next.
        assertTrue(frame.getChildAt(frame.getChildCount() - 1) instanceof CustomScannerView);
        assertEquals(null, content(home));

        pickDrawerRow(home, 2);
        assertTrue(content(home) instanceof Setting);
        // The picked row is drawn in the app's green, and moving to settings takes the scanner
        // view out again, so the frame keeps a single child.
        assertEquals(home.getResources().getColor(R.color.chopink_green),
                ((TextView) drawer.getAdapter().getView(2, null, drawer)).getCurrentTextColor());
        assertEquals(1, frame.getChildCount());
    }

    @Test
    public void feedShowsPagesAndA401LeadsToLogin() {
        Home home = logIn().get();
        ListView list = feed(home);
        // The first page holds ten entries; row 0 is a reward entry with item and place shown, and
        // row 3 is a stamp entry whose item and place are gone.
        assertEquals(10, list.getAdapter().getCount());
        View reward = list.getAdapter().getView(0, null, list);
        assertEquals("henry", text(reward, R.id.usr_name));
        assertEquals("Free Latte", text(reward, R.id.reward_item));
        assertEquals(View.VISIBLE, reward.findViewById(R.id.reward_item).getVisibility());
        assertEquals("Station Kiosk", text(reward, R.id.place));
        assertEquals("10", text(reward, R.id.no_stamp));
        View stamp = list.getAdapter().getView(3, null, list);
        assertEquals("45", text(stamp, R.id.fid));
        assertEquals(View.GONE, stamp.findViewById(R.id.reward_item).getVisibility());
        assertEquals(View.GONE, stamp.findViewById(R.id.place).getVisibility());

        // The listener the feed registered is read by reflection, as ListView does not expose it,
        // and is called as the list would at its bottom: first visible row 0, 10 visible of 10 in
        // all, then idle.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        Runnable toTheEnd = () -> {
            scroll.onScroll(list, 0, 10, 10);
            scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        };
        // A next page that fails, offline or at the server, is asked for again at the next end.
        View footer = home.findViewById(R.id.InnerRelativeLayout);
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network no page is fetched and the footer spinner stays hidden.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        toTheEnd.run();
        assertEquals(View.GONE, footer.getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // A sort value the stub server does not know makes the page request fail; the footer is
        // hidden again once that failure arrives.
        Dashboard.sort = "unknown";
        toTheEnd.run();
        idleUntil(() -> footer.getVisibility() == View.GONE);
        // With a known sort the retried page arrives, taking the adapter from 10 to 20 rows, and
        // row 10 is the first entry of page two.
        Dashboard.sort = "latest";
        toTheEnd.run();
        idleUntil(() -> list.getAdapter().getCount() == 20);
        assertEquals("38", text(list.getAdapter().getView(10, null, list), R.id.fid));

        // Without the session cookies the refresh request comes back unauthorized and a dialog is
        // shown; its negative button leads to the login screen.
        new RestClient(home).clearCookies();
        View ptr = home.findViewById(R.id.ptr_layout);
        long t = SystemClock.uptimeMillis();
        // A down at y 10, then a move and an up at y 300 on the same x, make a pull of 290 pixels,
        // far past both the touch slop and the 64 dp refresh distance of the pull layout, so its
        // refresh listener runs.
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 300, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 300, 0));
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        nextStarted(home, LoginActivity.class);
    }

    @Test
    public void submittedKeywordListsOnlyMatchingEntries() {
        Home home = logIn().get();
        ListView list = feed(home);
        ((SearchView) home.findViewById(R.id.searchView)).setQuery("latte", true);
        idleUntil(() -> list.getAdapter() != null);
        assertEquals(4, list.getAdapter().getCount());
        for (int i = 0; i < 4; i++) {
            assertEquals("Free Latte", text(list.getAdapter().getView(i, null, list), R.id.reward_item));
        }
    }

    /** A frame with a QR code of the text in the middle: Y plane light, chroma neutral. */
    static byte[] nv21Frame(String text, int width, int height) throws WriterException {
        // ZXing scales the code into a 100x100 bit matrix, quiet zone included, so the frame must
        // be at least 100 pixels on each side for the centred copy to fit.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 100, 100);
        // NV21 is a full-size luma plane followed by interleaved chroma at quarter size, so the
        // buffer is width*height*3/2 bytes: a 320x240 preview takes 76800 luma bytes and 115200 in
        // all.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 235);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        // For a 320x240 frame the code starts at column 110 and row 70.
        int left = (width - 100) / 2, top = (height - 100) / 2;
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                if (code.get(x, y)) {
                    // Dark modules get luma 16 against the 235 background, the two ends of the
                    // video luma range, for full contrast.
                    frame[(top + y) * width + left + x] = 16;
                }
            }
        }
        return frame;
    }

    static View find(ViewGroup group, Class<?> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Depth-first: a match inside a child group is returned before later siblings are
            // looked at.
            View found = type.isInstance(child) ? child : child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void scan(CustomScannerView scanner, String text) throws WriterException {
        // The scanner adds its CameraPreview child after the view itself is in place, so the
        // helper waits for it and starts the preview before a frame is pushed.
        idleUntil(() -> find(scanner, CameraPreview.class) != null);
        ((CameraPreview) find(scanner, CameraPreview.class)).showCameraPreview();
        // The camera is private to the scanner and is read by reflection; the frame is sized from
        // its preview size so the decoder reads it at the size it expects.
        Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(nv21Frame(text, size.width, size.height));
    }

    /**
     * CustomScannerView first asks for the framing rectangle with the screen's size, and the
     * library keeps that rectangle for the frames: so the screen is the 320x240 preview upright.
     */
    @Test
    @Config(qualifiers = "w240dp-h320dp-port-mdpi")
    public void scannedRewardCodeOpensRewardPage() throws Exception {
        addBackCamera();
        Home home = logIn().get();
        pickDrawerRow(home, 1);
        CustomScannerView scanner = (CustomScannerView) find((ViewGroup) home.findViewById(R.id.content_frame), CustomScannerView.class);

        // An unknown code gets a toast and starts no activity.
        scan(scanner, "RW-9999");
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("This reward code is not valid.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        // A known reward code opens the reward page with the reward's id, name and points, the
        // scanned code and the type as string extras.
        scan(scanner, "RW-1002");
        Intent reward = nextStarted(home, RewardPage.class);
        assertEquals("2", reward.getStringExtra("id"));
        assertEquals("Free Muffin", reward.getStringExtra("name"));
        assertEquals("9", reward.getStringExtra("points"));
        assertEquals("RW-1002", reward.getStringExtra("code"));
        assertEquals("reward", reward.getStringExtra("type"));
    }

    @Test
    public void settingsShowProfileAndVersionAndSwitchOpensPasscode() {
        Home home = logIn().get();
        pickDrawerRow(home, 2);
        View settings = content(home).getView();
        // The profile fields fill in only once the profile request answers, so the wait is on the
        // email the stub server knows.
        idleUntil(() -> text(settings, R.id.edt_email).equals(MerchantServer.EMAIL));
        assertEquals("Mei", text(settings, R.id.edt_fname));
        assertEquals("+65 8123 4567", text(settings, R.id.edt_mobile));
        assertEquals("2.2.0", text(settings, R.id.version));

        ((CompoundButton) settings.findViewById(R.id.switch1)).setChecked(true);
        // Turning the PIN switch on opens the screen that sets up a PIN.
        nextStarted(home, Passcode.class);
    }

    @Test
    public void homeBackFromTheBackgroundAsksForThePin() {
        // User 1 is stored with the PIN flag on and value 1234, so a right login goes to the PIN
        // check rather than to Home.
        new DatabaseHandler(RuntimeEnvironment.getApplication()).addUser(new User("", "", 0, 1, 1234));
        CheckPasscode pin = Robolectric.buildActivity(CheckPasscode.class, submitLogin("secret123", CheckPasscode.class)).setup().get();
        ((EditText) pin.findViewById(R.id.input_passcode)).setText("1234");
        pin.auth_passcode(null);
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class, nextStarted(pin, Home.class)).setup();
        // Home started from the PIN check asks for nothing at first.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // Pause, stop, restart, start and resume, as when the app comes back from the background,
        // must start the PIN check with action check.
        controller.pause().stop().restart().start().resume();
        Intent check = nextStarted(controller.get(), CheckPasscode.class);
        assertEquals("check", check.getStringExtra("action"));
        CheckPasscode lock = Robolectric.buildActivity(CheckPasscode.class, check).setup().get();
        // Back on that lock screen does not finish it, so Home stays behind the PIN.
        lock.onBackPressed();
        assertFalse(lock.isFinishing());
    }
}
