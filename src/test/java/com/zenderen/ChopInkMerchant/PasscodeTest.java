/*
 * Tests turning the PIN lock on and off from the settings switch and checking it at login, reading
 * the user's PIN flag and value back from the local database each time. settingsWithPin logs in,
 * writes user 1 with the given flag, and value 1234 only when the flag is 1, then opens the
 * settings row, so each test starts from the state the PIN screens would leave.
 * Setting.passcode_switch is a static field, so the tests toggle it directly and check which
 * screen Home starts. assertPinNotLogged scans the log Robolectric captures for a message equal to
 * the test PIN.
 */
package com.zenderen.ChopInkMerchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class PasscodeTest extends AppTestBase {

    static DatabaseHandler db() {
        return new DatabaseHandler(RuntimeEnvironment.getApplication());
    }

    static void enter(android.app.Activity screen, int field, String pin) {
        ((EditText) screen.findViewById(field)).setText(pin);
    }

    static void assertPinNotLogged() {
        // Compares whole messages with 1234.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.equals("1234")));
    }

    /** Logs in, stores the PIN state as the PIN screens leave it, and opens Home's settings. */
    static Home settingsWithPin(int passcode) {
        Intent home = submitLogin("secret123", Home.class);
        // The PIN value is 1234 when the flag is 1 and 0 otherwise.
        db().updateUserPasscode(new User(1, "", "", 0, passcode, passcode == 1 ? 1234 : 0));
        Home screen = Robolectric.buildActivity(Home.class, home).setup().get();
        HomeTest.pickDrawerRow(screen, 2);
        return screen;
    }

    @Test
    public void equalEntriesSaveThePinAndUnequalOnesTurnTheSwitchOff() {
        Home home = settingsWithPin(0);
        Setting.passcode_switch.setChecked(true);
        Passcode setup = Robolectric.buildActivity(Passcode.class, nextStarted(home, Passcode.class)).setup().get();
        // An empty entry comes first; the test then expects 1111 and 2222 to be taken as a pair
        // that does not match, which shows the toast, turns the switch off and leaves the flag at
        // 0.
        enter(setup, R.id.pin_number, "");
        setup.save_passcode(null);
        enter(setup, R.id.pin_number, "1111");
        setup.save_passcode(null);
        enter(setup, R.id.pin_number, "2222");
        setup.save_passcode(null);
        assertEquals("The PIN code doesn't match", ShadowToast.getTextOfLatestToast());
        assertFalse(Setting.passcode_switch.isChecked());
        assertEquals(0, db().getUser(1).getPasscode());

        Setting.passcode_switch.setChecked(true);
        setup = Robolectric.buildActivity(Passcode.class, nextStarted(home, Passcode.class)).setup().get();
        // Two equal entries store flag 1 and value 1234 and finish the screen.
        enter(setup, R.id.pin_number, "1234");
        setup.save_passcode(null);
        enter(setup, R.id.pin_number, "1234");
        setup.save_passcode(null);
        assertEquals(1, db().getUser(1).getPasscode());
        assertEquals(1234, db().getUser(1).getPasscode_value());
        assertTrue(setup.isFinishing());
    }

    @Test
    public void rightPinTurnsItOffWrongPinKeepsItAndBackTurnsTheSwitchOn() {
        Home home = settingsWithPin(1);
        Switch pinSwitch = Setting.passcode_switch;
        assertTrue(pinSwitch.isChecked());
        pinSwitch.setChecked(false);
        Intent disable = nextStarted(home, CheckPasscode.class);
        // Turning the switch off while the PIN is on starts the check screen with action disable.
        assertEquals("disable", disable.getStringExtra("action"));
        CheckPasscode check = Robolectric.buildActivity(CheckPasscode.class, disable).setup().get();
        enter(check, R.id.input_passcode, "1111");
        check.auth_passcode(null);
        assertEquals("Wrong PIN code !!", ShadowToast.getTextOfLatestToast());
        // Back after a wrong PIN leaves the PIN on and turns the switch back on.
        check.onBackPressed();
        assertTrue(pinSwitch.isChecked());
        assertEquals(1, db().getUser(1).getPasscode());

        pinSwitch.setChecked(false);
        check = Robolectric.buildActivity(CheckPasscode.class, nextStarted(home, CheckPasscode.class)).setup().get();
        enter(check, R.id.input_passcode, "1234");
        check.auth_passcode(null);
        // The right PIN clears both the stored flag and the static Home.passcode.
        assertEquals(0, db().getUser(1).getPasscode());
        assertEquals(0, Home.passcode);
        assertPinNotLogged();
    }

    @Test
    public void wrongPinAtLoginEmptiesTheFieldAndTheRightOneOpensHome() {
        db().addUser(new User("", "", 0, 1, 1234));
        Intent login = submitLogin("secret123", CheckPasscode.class);
        // With a PIN stored, a right login goes to the check screen with action login.
        assertEquals("login", login.getStringExtra("action"));
        CheckPasscode check = Robolectric.buildActivity(CheckPasscode.class, login).setup().get();
        enter(check, R.id.input_passcode, "9999");
        check.auth_passcode(null);
        assertEquals("Wrong PIN code !!", ShadowToast.getTextOfLatestToast());
        // A wrong PIN empties the field, and submitting the empty field shows a second toast.
        assertEquals("", ((EditText) check.findViewById(R.id.input_passcode)).getText().toString());
        check.auth_passcode(null);
        assertEquals(2, ShadowToast.shownToastCount());

        enter(check, R.id.input_passcode, "1234");
        check.auth_passcode(null);
        nextStarted(check, Home.class);
        assertPinNotLogged();
    }
}
