/*
 * Tests the change-password screen opened from settings: an empty new password is refused before
 * any request, a wrong current password shows the server's message, and a right one shows a
 * success toast and finishes the screen. Clearing the cookies and logging in with the new password
 * then shows that the server kept the change.
 */
package com.zenderen.ChopInkMerchant;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PasswordTest extends AppTestBase {

    static void send(Password screen, String password, String newPassword) {
        ((EditText) screen.findViewById(R.id.current_password)).setText(password);
        ((EditText) screen.findViewById(R.id.new_password)).setText(newPassword);
        screen.save_password(null);
    }

    @Test
    public void rightPasswordChangesItWrongOneShowsTheServersMessage() {
        Home home = logIn().get();
        HomeTest.pickDrawerRow(home, 2);
        home.findViewById(R.id.change_password).performClick();
        Password screen = Robolectric.buildActivity(Password.class, nextStarted(home, Password.class)).setup().get();

        // The empty-field toast needs no wait, unlike the two answers from the server.
        send(screen, "secret123", "");
        assertTrue(ShadowToast.showedToast("Please fill in both passwords."));
        send(screen, "nope", "fresh456");
        idleUntil(() -> ShadowToast.showedToast("The current password is wrong."));
        send(screen, "secret123", "fresh456");
        idleUntil(() -> ShadowToast.showedToast("Password changed."));
        assertTrue(screen.isFinishing());

        new RestClient(RuntimeEnvironment.getApplication()).clearCookies();
        submitLogin("fresh456", Home.class);
    }
}
