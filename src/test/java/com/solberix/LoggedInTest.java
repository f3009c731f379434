/*
 * Gives chat screen tests a logged-in device and a way to act as other users on the same server.
 * It posts forms to the server's PHP pages over HttpURLConnection. login stores the site URL, the
 * config reply and the login reply through PreferenceHelper and LoginHelper. session and as let
 * another user act through their own basedata without touching the device. login must run before
 * anything reads those preferences. The waiting helpers wrap the base class's waitFor, and
 * nextUpdate first moves the main looper's clock five seconds ahead.
 */
package com.solberix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.helpers.LoginHelper;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.models.Buddy;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/**
 * Tests of the screens behind the login: the user logs in on the stand-in the way the login
 * screens do, keeping the session, the site and its config.
 */
public abstract class LoggedInTest extends ChatServerTest {

    /** Posts the form to the stand-in and returns its reply. */
    protected String post(String page, String form) throws Exception {
        // The page is appended to siteURL as is, so page names are given without a leading slash,
        // as in "config.php".
        HttpURLConnection connection = (HttpURLConnection) new URL(server.siteURL() + page).openConnection();
        // setDoOutput turns the request into a POST, and opening the output stream before reading
        // the reply is what sends the body.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The form is written as given, with no URL encoding, so callers pass values free of
            // &, = and other reserved characters.
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // The whole reply is read as UTF-8. For an error status getInputStream throws, so a
        // failing page fails the test here.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The order matters: preferences are initialized before any save, and BASE_URL and JSON_PHP
     * are stored before the login reply. The result of saveLogin is asserted, so a rejected login
     * fails at once.
     */
    protected void login(String name, String password) throws Exception {
        PreferenceHelper.initialize(RuntimeEnvironment.getApplication());
        PreferenceHelper.save("BASE_URL", server.siteURL());
        PreferenceHelper.save("JSON_PHP", post("config.php", ""));
        assertTrue(LoginHelper.saveLogin(post("login.php", "username=" + name + "&password=" + password)));
    }

    /** Logs the user in on the stand-in, as that user's own app would; the session's basedata. */
    protected String session(String name, String password) throws Exception {
        // Unlike login, nothing is stored on the device. getString throws if the reply carries no
        // basedata, so a wrong password fails the calling test.
        return new JSONObject(post("login.php", "username=" + name + "&password=" + password)).getString("basedata");
    }

    /** Posts the form to the stand-in as the user of that session. */
    protected String as(String session, String page, String form) throws Exception {
        // basedata always goes last. With an empty form, as(s, "receive.php", "") posts
        // "&basedata=s", an empty first field and then the session.
        return post(page, form + "&basedata=" + session);
    }

    /** Keeps the buddy (available, with the comet channel given or none) on the device, as the change feed does. */
    protected static void buddy(long id, String name, String cometid) {
        Buddy buddy = new Buddy();
        buddy.buddyId = id;
        buddy.name = name;
        buddy.status = "available";
        buddy.statusMessage = "";
        buddy.cometid = cometid;
        buddy.save();
    }

    /** The text of the view's child of that id, "" while it is hidden. */
    protected static String text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        // INVISIBLE and GONE both give "", so a test cannot tell a hidden view from one that shows
        // empty text.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    /** The row of the main screen's chatroom list that shows that chatroom, or null. */
    protected static View chatroomRow(ListView list, String name) {
        // Only rows laid out as children are searched, so a chatroom the adapter holds but that is
        // scrolled out of view gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.textviewChatroomName))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Logs alice (password secret) in, with bob (password pw) as her buddy. */
    protected void loginWithBuddy() throws Exception {
        // The order of addUser matters to tests that address alice as user id 1 and bob as 2.
        server.addUser("alice", "secret");
        server.addUser("bob", "pw");
        server.addBuddies("alice", "bob");
        login("alice", "secret");
    }

    /** What another user (by name and password) sees of the buddy in the change feed: its entry, or null. */
    protected JSONObject buddySeenBy(String name, String password, String buddy) throws Exception {
        // Each call logs the user in afresh. optJSONArray gives null when the feed has no
        // buddylist, and the loop's null check then returns null.
        JSONArray buddies = new JSONObject(as(session(name, password), "receive.php", "")).optJSONArray("buddylist");
        for (int i = 0; buddies != null && i < buddies.length(); i++) {
            // Entries are matched on their "n" field, exactly and case-sensitively.
            if (buddies.getJSONObject(i).getString("n").equals(buddy)) {
                return buddies.getJSONObject(i);
            }
        }
        return null;
    }

    /** Waits until the condition on the stand-in's replies holds. */
    protected static void waitForServer(Callable<Boolean> condition) {
        // The lambda cannot throw checked exceptions, so a failing request is rethrown wrapped.
        // The wait then ends with that error instead of reading it as false.
        waitFor(() -> {
            try {
                return condition.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Lets the time of a heartbeat pass, and waits until its answer makes the condition hold. */
    protected static void nextUpdate(BooleanSupplier condition) {
        // idleFor runs the main looper tasks due within the next five seconds, such as a delayed
        // heartbeat. waitFor then polls, since the heartbeat's answer may arrive later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(condition);
    }
}
