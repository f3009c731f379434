/*
 * Long-polls the comet endpoint. subscribe() creates one shared instance, and its run() posts a
 * subscribe request carrying the current cursor. Every reply, whether it succeeds or fails, ends
 * in next(), which posts run() again one INTERVAL later on the main looper while running is true.
 * successCallback parses the "messages" array, hands each entry's sender and inner JSON to
 * receive(), which turns it into a broadcast, and then moves the cursor to the reply's "last".
 * sendMessage is a separate one-shot publish that does not touch the subscription.
 */
package com.solberix.transports;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.solberix.factories.URLFactory;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.helpers.VolleyHelper;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.models.Buddy;
import com.solberix.models.OneOnOneMessage;
import com.solberix.plugins.NoOpAjaxCallback;
import com.solberix.utils.SessionData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The comet service (TRANSPORT "cometservice"): publishes to a buddy's channel (the buddy's
 * cometid) and, while subscribed, asks every second what was published on the user's own channel:
 * messages, which are stored (unread unless their chat is on screen), typing notices and the
 * open chat's buddy's read ticks, each broadcast to the open chat as EVENT_NEW_MESSAGE_ONE_ON_ONE.
 */
public class CometserviceOneOnOne implements VolleyAjaxCallbacks, Runnable {

    /**
     * Delay in milliseconds between one reply arriving and the next subscribe request being sent.
     */
    static final long INTERVAL = 1000;
    /**
     * The one active polling loop, or null when not subscribed; only the static synchronized
     * subscribe and unsubscribe change it.
     */
    private static CometserviceOneOnOne subscription;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Cursor sent as "since"; it starts at "-1" and is replaced by each reply's "last", so a reply
     * that fails to parse leaves it unchanged and the same range is asked for again.
     */
    private String since = "-1";
    /**
     * Read by next(); unsubscribe clears it so that a reply already in flight for the old instance
     * schedules nothing.
     */
    private boolean running;

    public static void sendMessage(String channel, String message) {
        // The publish reply goes to a NoOpAjaxCallback, so nothing here looks at whether the
        // publish worked.
        VolleyHelper helper = new VolleyHelper(PreferenceHelper.getContext(), URLFactory.getCometURL(), new NoOpAjaxCallback());
        helper.addNameValuePair("action", "publish");
        helper.addNameValuePair("channel", channel);
        helper.addNameValuePair("message", message);
        helper.sendAjax();
    }

    public static synchronized void subscribe() {
        // A second subscribe while one loop exists does nothing, so at most one polling loop runs.
        if (subscription == null) {
            subscription = new CometserviceOneOnOne();
            subscription.running = true;
            // The first request goes out at once; every later one is scheduled by next().
            subscription.run();
        }
    }

    public static synchronized void unsubscribe() {
        if (subscription != null) {
            subscription.running = false;
            // Removes a run that is waiting on the handler; a request already sent still gets its
            // callback, and next() then drops it because running is false.
            subscription.handler.removeCallbacks(subscription);
            subscription = null;
        }
    }

    @Override
    public void run() {
        VolleyHelper helper = new VolleyHelper(PreferenceHelper.getContext(), URLFactory.getCometURL(), this);
        helper.addNameValuePair("action", "subscribe");
        helper.addNameValuePair("since", since);
        helper.sendAjax();
    }

    @Override
    public void successCallback(String response) {
        try {
            JSONObject reply = new JSONObject(response);
            JSONArray published = reply.getJSONArray("messages");
            for (int i = 0; i < published.length(); i++) {
                try {
                    // Each entry's "message" is itself a JSON string and is parsed a second time;
                    // a bad entry is printed and skipped without stopping the rest.
                    receive(published.getJSONObject(i).getLong("from"), new JSONObject(published.getJSONObject(i).getString("message")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Read only after all entries are handled; if "last" is missing, the exception is
            // printed and the cursor stays as it was.
            since = reply.getString("last");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after a parse failure too, so polling goes on whatever the reply held.
        next();
    }

    @Override
    public void failCallback(String response, boolean isAborted) {
        // A failed or aborted request is retried after the same interval.
        next();
    }

    private void next() {
        if (running) {
            handler.postDelayed(this, INTERVAL);
        }
    }

    /**
     * Only three types produce a broadcast, each with different extras. A "message" is broadcast
     * only if storeMessage accepts it, a "read" only if its sender is the buddy whose chat is on
     * screen, and a "typing_start" from any sender, carrying BUDDY_ID. Any other case returns
     * early. Example: a "read" from buddy 7 while chat 9 is on screen falls to the last else and
     * sends nothing.
     */
    private static void receive(long from, JSONObject message) throws Exception {
        Intent intent = new Intent("EVENT_NEW_MESSAGE_ONE_ON_ONE");
        String type = message.getString("type");
        if (type.equals("message")) {
            // storeMessage gets the logged-in user's id; a false return means nothing is counted
            // and nothing is broadcast.
            if (!OneOnOneMessage.storeMessage(message, SessionData.getInstance().getId())) {
                return;
            }
            Buddy.countUnread(from);
            intent.putExtra("NEW_MESSAGE", 1);
        } else if (type.equals("read") && from == SessionData.getInstance().getChatOnScreen()) {
            intent.putExtra("NEW_MESSAGE", 1);
            intent.putExtra("MESSAGE_TICK", "MESSAGE_READ");
        } else if (type.equals("typing_start")) {
            intent.putExtra("SUBTITLE_CHANGE", "TYPING_START");
            intent.putExtra("BUDDY_ID", from);
        } else {
            return;
        }
        PreferenceHelper.getContext().sendBroadcast(intent);
    }
}
