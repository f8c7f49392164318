package com.zenderen.ChopInkMerchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.MerchantServer;

/** Runs the server stand-in at the app's server_url setting, and drives the app's screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected MerchantServer server;
    private HttpServer fixedAnswer;
    private int port;

    @Before
    public void startServer() throws Exception {
        // The app's static state outlives a test in Robolectric's sandbox; a new process starts blank.
        Home.sleep = false;
        Home.newActivity = false;
        Home.passcode = 0;
        LoginActivity.passcode = 0;
        port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
        server = new MerchantServer(port);
    }

    @After
    public void stopServer() {
        server.stop();
        if (fixedAnswer != null) {
            fixedAnswer.stop(0);
        }
    }

    /** Puts in the stand-in's place a server that gives every request this HTTP status and body. */
    void answerAll(int status, String body) throws IOException {
        stopServer();
        fixedAnswer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        fixedAnswer.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fixedAnswer.start();
    }

    /** Runs the main looper, where the HTTP callbacks land, until the condition holds. */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next screen that the activity starts, checks its class and returns its intent. */
    static Intent nextStarted(Activity activity, Class<? extends Activity> expected) {
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Sends the login form and returns the intent of the screen it opens. */
    static Intent submitLogin(String password, Class<? extends Activity> expected) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(MerchantServer.EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.auth_login(null);
        return nextStarted(login, expected);
    }

    /** Logs in through the form, as on a first start, and opens Home. */
    static ActivityController<Home> logIn() {
        return Robolectric.buildActivity(Home.class, submitLogin("secret123", Home.class)).setup();
    }
}
