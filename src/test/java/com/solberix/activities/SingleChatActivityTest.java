/*
 * Tests the one-on-one chat screen end to end under Robolectric. Each test opens the activity for
 * a buddy id, drives its views, and checks both the rendered list rows and what the chat server
 * recorded. chatWithBob runs before every test and creates Bob's session and buddy id 2. closeChat
 * unsubscribes the one-on-one transport after every test. The helpers open, send, row and
 * chooseAction share the chat and list fields, so open, or a direct build of the activity, must
 * come first. Incoming messages usually need poll inside the waiting condition to move the main
 * looper's clock forward.
 */
package com.solberix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.LoggedInTest;
import com.solberix.helpers.HeartbeatHelper;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.models.Buddy;
import com.solberix.models.OneOnOneMessage;
import com.solberix.transports.CometserviceOneOnOne;
import com.solberix.utils.SessionData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Duration;

/**
 * Alice chats with her buddy Bob, who acts on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleChatActivityTest extends LoggedInTest {

    /**
     * Bob's session string from setup, reused wherever a test acts on Bob's side.
     */
    private String bob;
    /**
     * Set by open or by a test that builds the activity itself; every view lookup goes through it.
     */
    private SingleChatActivity chat;
    private ListView list;

    @Before
    public void chatWithBob() throws Exception {
        loginWithBuddy();
        bob = session("bob", "pw");
        // Id 2 matches the BUDDY_ID extra in open and the getAllMessages(1, 2) lookups.
        buddy(2, "Bob", server.cometId("bob"));
    }

    @After
    public void closeChat() {
        // Runs after every test. The receive test also calls it part way through, so running it a
        // second time is expected.
        CometserviceOneOnOne.unsubscribe();
    }

    private void open() {
        // setup() takes the activity through create, start and resume. The extra 2L selects Bob.
        chat = Robolectric.buildActivity(SingleChatActivity.class, new Intent().putExtra("BUDDY_ID", 2L)).setup().get();
        list = (ListView) chat.findViewById(R.id.listViewChatMessages);
        // Blocks until a subtitle appears. A buddy whose subtitle stays null can't be opened this
        // way, so theLastSeenFollowsTheBuddy builds the activity directly.
        waitFor(() -> chat.getSupportActionBar().getSubtitle() != null);
    }

    private void send(String text) {
        ((EditText) chat.findViewById(R.id.editTextChatMessage)).setText(text);
        chat.findViewById(R.id.buttonSendMessage).performClick();
    }

    private View row(int position) {
        // A null convertView makes the adapter inflate a fresh row on each call, so assertions
        // read current data rather than a recycled view.
        return list.getAdapter().getView(position, null, list);
    }

    /** Carol, alice's other buddy, acting on the stand-in: her session. */
    private String carol() throws Exception {
        // Creates Carol as a second buddy with id 3 and returns her session. Tests that call this
        // therefore have buddies 2 and 3.
        server.addUser("carol", "pw");
        server.addBuddies("alice", "carol");
        buddy(3, "Carol", server.cometId("carol"));
        return session("carol", "pw");
    }

    private static void poll() {
        // Advances the paused main looper by one second so delayed posts run. Callers put it
        // inside waitFor lambdas so each check moves time forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void sendsATextWithTheServersIdAndTime() throws Exception {
        // Saved before open so the activity sees this version code when it is created. The attach
        // test shows this value changes which buttons show for an empty input.
        PreferenceHelper.save("VERSION_CODE_VALUE", 600);
        open();
        EditText input = (EditText) chat.findViewById(R.id.editTextChatMessage);
        View sendButton = chat.findViewById(R.id.buttonSendMessage);
        View emptyInputButton = chat.findViewById(R.id.buttonEmptyInput);
        input.setText("Hello Bob");
        // Typed text shows the send button and hides the empty-input button.
        assertEquals(View.VISIBLE, sendButton.getVisibility());
        assertEquals(View.INVISIBLE, emptyInputButton.getVisibility());
        // Enter sends only in landscape
        KeyEvent enter = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        input.dispatchKeyEvent(enter);
        // In portrait the text stays in the field; trim allows for a newline the key may have
        // added.
        assertEquals("Hello Bob", input.getText().toString().trim());
        // Switches the running configuration to landscape, so the same Enter event now sends.
        RuntimeEnvironment.setQualifiers("+land");
        input.dispatchKeyEvent(enter);
        // Sending clears the input, so the two buttons swap back.
        assertEquals(View.VISIBLE, emptyInputButton.getVisibility());
        assertEquals(View.INVISIBLE, sendButton.getVisibility());
        waitFor(() -> list.getCount() == 1);
        // 1 and 2 are the two users' ids, matching the to=1 used for history.
        OneOnOneMessage message = OneOnOneMessage.getAllMessages(1, 2).get(0);
        JSONObject kept = new JSONArray(as(bob, "history.php", "to=1")).getJSONObject(0);
        // The local row must keep the id and sent time the server assigned, not values made on the
        // device.
        assertEquals(kept.getLong("id"), (long) message.remoteId);
        assertEquals(kept.getLong("sent"), message.sentTimestamp);
        assertEquals("Hello Bob", text(row(0), R.id.textViewMessage));
        // A single check mark marks a message the server accepted.
        assertEquals("\u2713", text(row(0), R.id.textViewMessageTick));
    }

    @Test
    public void theAttachButtonOffersMediaBesideSendOrInItsPlace() {
        open();
        View sendButton = chat.findViewById(R.id.buttonSendMessage);
        View emptyInputButton = chat.findViewById(R.id.buttonEmptyInput);
        assertEquals(View.VISIBLE, sendButton.getVisibility());
        // With an empty input both buttons are visible by default.
        assertEquals(View.VISIBLE, emptyInputButton.getVisibility());
        emptyInputButton.performClick();
        // The attach dialog lists five media choices.
        assertEquals(5, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        PreferenceHelper.save("VERSION_CODE_VALUE", 564);
        // Reopening with version code 564 makes the empty-input button take the send button's
        // place.
        open();
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.buttonSendMessage).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.buttonEmptyInput).getVisibility());
    }

    @Test
    public void aBannedSenderSeesNothingAndAFailureShowsTheConnectionMessage() throws Exception {
        // Bob blocks Alice before she opens the chat.
        as(bob, "block.php", "to=1");
        open();
        send("Are you there?");
        // Waits 1.5 seconds of wall time so any reply to the blocked send has arrived before the
        // list is checked.
        long replied = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > replied);
        assertEquals(0, list.getCount());
        // With the server stopped, the next send fails and must show the connection toast without
        // adding a row.
        server.stop();
        send("Hello?");
        waitFor(() -> "No internet connection".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, list.getCount());
    }

    @Test
    public void receivesThroughTheTransportAndTheChangeFeedUnreadForOtherBuddiesOnly() throws Exception {
        String carol = carol();
        open();
        as(bob, "send.php", "to=1&message=Hi+Alice");
        as(carol, "send.php", "to=1&message=Hi+from+Carol");
        // Bob's message must land in the open chat. Carol's must only raise her unread count,
        // since her chat isn't open.
        waitFor(() -> {
            poll();
            return list.getCount() == 1 && Buddy.getBuddyDetails(3L).unreadCount == 1;
        });
        assertEquals("Hi Alice", text(row(0), R.id.textViewMessage));
        // Incoming rows hide the tick view entirely.
        assertEquals(View.GONE, row(0).findViewById(R.id.textViewMessageTick).getVisibility());
        // With the transport unsubscribed, the next message can only arrive through the heartbeat
        // helper's change feed.
        CometserviceOneOnOne.unsubscribe();
        as(bob, "send.php", "to=1&message=Still+there%3F");
        new HeartbeatHelper(null).start();
        waitFor(() -> list.getCount() == 2);
        assertEquals("Still there?", text(row(1), R.id.textViewMessage));
        // Bob's unread count stays 0 because his chat is on screen.
        assertEquals(0, Buddy.getBuddyDetails(2L).unreadCount);
    }

    @Test
    public void textsShowAsTyped() throws Exception {
        // Mixes a non-ASCII letter, angle brackets, an ampersand and a newline: characters that
        // HTML handling would change or drop.
        String typed = "Grüße: I <3 pizza & 2<5 > 1\nif a<b then c";
        open();
        as(bob, "send.php", "to=1&message=" + URLEncoder.encode(typed, "UTF-8"));
        waitFor(() -> {
            poll();
            return list.getCount() == 1;
        });
        send(typed);
        waitFor(() -> list.getCount() == 2);
        // Both the incoming row and the outgoing row must show the text exactly as typed.
        assertEquals(typed, text(row(0), R.id.textViewMessage));
        assertEquals(typed, text(row(1), R.id.textViewMessage));
    }

    @Test
    public void typingAndReadTicksGoBothWays() throws Exception {
        open();
        // Bob's subscription marker. Later it fetches everything published on his side since this
        // point.
        String since = new JSONObject(as(bob, "comet.php", "action=subscribe")).getString("last");
        ((EditText) chat.findViewById(R.id.editTextChatMessage)).setText("H");
        // Bob publishes typing_start on Alice's channel, which must turn her subtitle into
        // "typing...".
        as(bob, "comet.php", "action=publish&channel=" + server.cometId("alice") + "&message=" + URLEncoder.encode("{\"type\":\"typing_start\"}", "UTF-8"));
        waitFor(() -> {
            poll();
            return "typing...".equals(String.valueOf(chat.getSupportActionBar().getSubtitle()));
        });
        as(bob, "send.php", "to=1&message=Hi");
        waitFor(() -> {
            poll();
            return list.getCount() == 1;
        });
        send("Hello");
        waitFor(() -> list.getCount() == 2);
        // Carol's read tick is not Bob's
        as(carol(), "comet.php", "action=publish&channel=" + server.cometId("alice") + "&message=" + URLEncoder.encode("{\"type\":\"read\",\"id\":\"2\"}", "UTF-8"));
        // Bob's "Fine" reaches the list only after Carol's read event was published. Waiting for
        // three rows gives that event time to be handled before the tick is checked.
        as(bob, "send.php", "to=1&message=Fine");
        waitFor(() -> {
            poll();
            return list.getCount() == 3;
        });
        // Carol's read left Bob's message at a single tick.
        assertEquals("\u2713", text(row(1), R.id.textViewMessageTick));
        String published = as(bob, "comet.php", "action=subscribe&since=" + since);
        assertTrue(published, published.contains("typing_start"));
        // Alice's read event is sent as a JSON string nested inside JSON, so its quotes come back
        // escaped.
        assertTrue(published, published.contains("\\\"type\\\":\\\"read\\\""));
        // Bob's own read of id 2 must turn row 1's tick into a double check mark.
        as(bob, "comet.php", "action=publish&channel=" + server.cometId("alice") + "&message=" + URLEncoder.encode("{\"type\":\"read\",\"id\":\"2\"}", "UTF-8"));
        waitFor(() -> {
            poll();
            return "\u2713\u2713".equals(text(row(1), R.id.textViewMessageTick));
        });
        // Eight idle seconds let the typing state lapse, so the subtitle falls back to "Last
        // seen".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        waitFor(() -> String.valueOf(chat.getSupportActionBar().getSubtitle()).startsWith("Last seen"));
    }

    @Test
    public void showsWhenTheBuddyWasLastSeen() {
        // Captured before open so the date in the subtitle is the date of this moment.
        long seen = System.currentTimeMillis();
        open();
        String subtitle = chat.getSupportActionBar().getSubtitle().toString();
        assertTrue(subtitle, subtitle.startsWith("Last seen " + DateFormat.getDateFormat(chat).format(seen)));
    }

    @Test
    public void theLastSeenFollowsTheBuddy() throws Exception {
        server.addUser("dave", "pw");
        server.addBuddies("alice", "dave");
        // Dave gets no comet id.
        buddy(3, "Dave", null);
        chat = Robolectric.buildActivity(SingleChatActivity.class, new Intent().putExtra("BUDDY_ID", 3L)).setup().get();
        long replied = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > replied);
        // Without any activity from Dave there is no subtitle at all.
        assertEquals(null, chat.getSupportActionBar().getSubtitle());
        // Dave makes a receive.php request, then the heartbeat helper runs, after which a "Last
        // seen" subtitle must appear.
        as(session("dave", "pw"), "receive.php", "");
        new HeartbeatHelper(null).start();
        waitFor(() -> String.valueOf(chat.getSupportActionBar().getSubtitle()).startsWith("Last seen"));
    }

    @Test
    public void loadsEarlierMessagesUntilThereAreNoMore() {
        for (int i = 1; i <= 15; i++) {
            server.sendMessage("bob", "alice", "Message " + i);
        }
        open();
        // The first page holds the newest 10 of 15 messages, so row 0 is Message 6 (15 - 10 + 1).
        waitFor(() -> list.getCount() == 10);
        assertEquals("Message 6", text(row(0), R.id.textViewMessage));
        TextView loadEarlier = (TextView) chat.findViewById(R.id.textViewLoadEarlier);
        loadEarlier.performClick();
        // One click loads the remaining 5 messages ahead of the others and relabels the link
        // because the history is exhausted.
        assertEquals(15, list.getCount());
        assertEquals("Message 1", text(row(0), R.id.textViewMessage));
        assertEquals("No more messages", loadEarlier.getText().toString());
    }

    @Test
    public void sendsEmojiAndStickersThatShowAsImages() throws Exception {
        open();
        RelativeLayout keyboard = (RelativeLayout) chat.findViewById(R.id.relativeLayoutKeyboard);
        chat.findViewById(R.id.buttonSmiley).performClick();
        // The grid of the chosen keyboard is the first child of the keyboard layout.
        GridView emoji = (GridView) keyboard.getChildAt(0);
        emoji.getAdapter().getView(0, null, emoji).performClick();
        EditText input = (EditText) chat.findViewById(R.id.editTextChatMessage);
        // The emoji enters the input as one ImageSpan, not as plain text.
        assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
        // A backspace into the emoji deletes it whole
        input.getText().delete(input.length() - 1, input.length());
        assertEquals("", input.getText().toString());
        emoji.getAdapter().getView(0, null, emoji).performClick();
        chat.findViewById(R.id.buttonSendMessage).performClick();
        waitFor(() -> list.getCount() == 1);
        Spanned shown = (Spanned) ((TextView) row(0).findViewById(R.id.textViewMessage)).getText();
        // The sent emoji shows as an image span in the row as well.
        assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);

        chat.findViewById(R.id.buttonSticker).performClick();
        GridView stickers = (GridView) keyboard.getChildAt(0);
        // Tapping a sticker sends it at once, without the send button. The server history keeps it
        // as the [sticker:bear_1] code.
        stickers.getAdapter().getView(0, null, stickers).performClick();
        waitFor(() -> list.getCount() == 2);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.imageViewMessageImage).getVisibility());
        assertTrue(as(bob, "history.php", "to=1").contains("[sticker:bear_1]"));
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void theChatOpensOnALowDensityScreen() {
        open();
        assertEquals("Bob", chat.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aChatOpensForSomeoneNotInTheBuddyList() {
        // Id 9 has no buddy row; the screen must still open, with an empty title.
        chat = Robolectric.buildActivity(SingleChatActivity.class, new Intent().putExtra("BUDDY_ID", 9L)).setup().get();
        assertEquals("", chat.getSupportActionBar().getTitle().toString());
    }

    /**
     * Taps the actions button, picks the item at the given index and confirms with the positive
     * button.
     */
    private void chooseAction(int item) {
        chat.findViewById(R.id.buttonChatActions).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void reportsTheConversationAndBlocksTheBuddy() throws Exception {
        open();
        // Item 1 reports spam about buddy 2.
        chooseAction(1);
        waitFor(() -> server.reports.size() == 1);
        assertEquals(2, server.reports.get(0).about);
        assertEquals("Report spam", server.reports.get(0).issue);
        // Item 0 blocks Bob and closes the chat.
        chooseAction(0);
        waitFor(chat::isFinishing);
        assertEquals(0, Buddy.getBuddyDetails(2L).showuser);
        // After the block, the server answers Bob's send with id -1.
        assertEquals(-1, new JSONObject(as(bob, "send.php", "to=1&message=Hi")).getInt("id"));
    }

    @Test
    public void anInvitationJoinsTheChatroom() throws Exception {
        int room = server.addChatroom("Lounge", "", "bob");
        // The link's href carries the room id and name separated by "::".
        server.sendMessage("bob", "alice", "Join me: <a href=\"joinchatroom:" + room + "::Lounge\">Lounge</a>");
        open();
        waitFor(() -> list.getCount() == 1);
        Spanned shown = (Spanned) ((TextView) row(0).findViewById(R.id.textViewMessage)).getText();
        // Calls the first clickable span in the row, which must open the chatroom screen for that
        // room.
        shown.getSpans(0, shown.length(), ClickableSpan.class)[0].onClick(list);
        next(ChatroomActivity.class);
        assertEquals(room, SessionData.getInstance().getCurrentChatroom());
    }

    @Test
    public void messagesSeveralBuddiesFromTheChatsMenu() throws Exception {
        server.addUser("carol", "pw");
        server.addBuddies("alice", "carol");
        buddy(3, "Carol", null);
        CometChatActivity main = Robolectric.buildActivity(CometChatActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_broadcast_message);
        BroadcastMessageActivity screen = next(BroadcastMessageActivity.class);
        ListView buddies = (ListView) screen.findViewById(R.id.listViewBroadcastBuddies);
        // Checking rows 0 and 1 selects both of Alice's buddies.
        buddies.setItemChecked(0, true);
        buddies.setItemChecked(1, true);
        ((EditText) screen.findViewById(R.id.editTextBroadcastMessage)).setText("Meeting at noon");
        screen.findViewById(R.id.buttonBroadcastSend).performClick();
        waitFor(screen::isFinishing);
        assertTrue(as(bob, "history.php", "to=1").contains("Meeting at noon"));
        assertTrue(as(session("carol", "pw"), "history.php", "to=1").contains("Meeting at noon"));
        // The broadcast is also stored locally under Carol's buddy id 3.
        assertEquals("Meeting at noon", OneOnOneMessage.getAllMessages(1, 3).get(0).message);
    }
}
