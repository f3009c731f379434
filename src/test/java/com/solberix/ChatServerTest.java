/*
 * Base for Robolectric tests that need a server. Before each test it starts a ChatServer on port
 * 0, which lets the system pick a free port, and points the chat.checker.url system property at
 * it. It also clears the JsonPhp and SessionData singletons by reflection, so nothing carries over
 * from an earlier test. After each test the server stops. The helpers drive the main looper until
 * a condition holds or a screen is started.
 */
package com.solberix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.solberix.jsonphp.JsonPhp;
import com.solberix.utils.SessionData;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import chatserver.ChatServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * Runs each test against a fresh stand-in chat server on a loopback port, with the app's site
 * checker setting pointed at it.
 */
public abstract class ChatServerTest {
    protected ChatServer server;

    @Before
    public void startServer() throws Exception {
        server = new ChatServer(0).start();
        System.setProperty("chat.checker.url", server.checkerURL());
        Field instance = JsonPhp.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Setting the private static field to null makes the next getInstance build a fresh
        // object; the field must be named exactly "instance", or every test fails here.
        instance.set(null, null);
        Field session = SessionData.class.getDeclaredField("instance");
        session.setAccessible(true);
        session.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, as replies come in. */
    protected static void waitFor(BooleanSupplier condition) {
        // The ten-second limit is wall time. The condition is checked before each idle, so one
        // that already holds returns at once without running the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // idle runs only tasks that are due now, so delayed posts such as the comet poll wait;
            // the 10 ms sleep gives replies on other threads time to arrive.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the next screen the app starts; its intent. */
    protected static Intent started() {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so the lambda stores it in the
        // array the first time it sees it.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits for the next screen the app starts, checks which it is, and starts it. */
    protected static <T extends Activity> T next(Class<T> screen) {
        Intent started = started();
        assertNotNull(started.getComponent());
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // setup() takes the screen through creation to resumed, so it is on screen when returned.
        return Robolectric.buildActivity(screen, started).setup().get();
    }
}
