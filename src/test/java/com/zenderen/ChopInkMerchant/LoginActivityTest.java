/*
 * Tests the login screen: a first start stores a blank user with the PIN off and shows the form, a
 * right email and password open Home and set the user's login flag, and a stored cookie sends a
 * later start straight to Home with the form hidden. A wrong pair, no active network, or an HTTP
 * 200 whose body reports status 401 each show a toast, keep the form visible and start nothing.
 */
package com.zenderen.ChopInkMerchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.PersistentCookieStore;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.MerchantServer;

public class LoginActivityTest extends AppTestBase {

    @Test
    public void firstStartStoresBlankUserAndShowsForm() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // The blank user is stored as id 1, the row the other tests read back.
        User user = new DatabaseHandler(login).getUser(1);
        assertEquals(0, user.getPasscode());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_container).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.loadingPanel).getVisibility());
        assertEquals("v 2.2.0", ((TextView) login.findViewById(R.id.login_version)).getText().toString());
    }

    @Test
    public void rightPairOpensHomeAndStoredCookieSkipsTheFormNextTime() {
        submitLogin("secret123", Home.class);
        assertEquals(1, new DatabaseHandler(RuntimeEnvironment.getApplication()).getUser(1).getLogin());

        // A cookie in the store the app's HTTP client keeps makes the next start skip the form.
        new PersistentCookieStore(RuntimeEnvironment.getApplication()).addCookie(new BasicClientCookie("lang", "en"));
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Exactly one activity is started: after Home, the next started activity is null.
        assertEquals(Home.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(View.GONE, again.findViewById(R.id.login_container).getVisibility());
    }

    @Test
    public void wrongPairOrNoNetworkShowsToastAndTheFormAgain() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.email)).setText(MerchantServer.EMAIL);
        ((TextView) login.findViewById(R.id.password)).setText("wrong");
        login.auth_login(null);

        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Email and password does not match.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_container).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());

        ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The no-network toast is read without idling, so that check is made before any request
        // goes out.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        login.auth_login(null);
        assertEquals("No Internet Access", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_container).getVisibility());

        // A refusal in the body of an HTTP success is a failed login too.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The meta status in the body is read as well as the HTTP code.
        answerAll(200, "{\"meta\":{\"status\":401}}");
        login.auth_login(null);
        idleUntil(() -> "Email and password does not match.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_container).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
