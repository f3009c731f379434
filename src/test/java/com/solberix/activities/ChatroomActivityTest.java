/*
 * Tests the chatroom screen against a Lobby that bob has already joined. It covers history
 * arriving with heartbeat updates, unread counts while the screen is paused, and sending by button
 * or Enter with the server's id filled in later. It also covers the failure toast without a
 * network, paging through older messages, and smileys and stickers. Bob acts only through his own
 * session, via say and receive.php. Alice's side is checked through the ChatroomActivity fields
 * and adapter.
 */
package com.solberix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.christlobby.chat.R;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.models.Chatroom;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatroomActivityTest extends ChatroomTest {

    /**
     * The Lobby's id, as the server returned it.
     */
    private int room;
    /**
     * Bob's basedata, reused for every request he makes.
     */
    private String bob;

    @Before
    public void lobby() throws Exception {
        server.addUser("alice", "secret");
        server.addUser("bob", "pw");
        room = server.addChatroom("Lobby", "", null);
        bob = session("bob", "pw");
        // Bob joins so that say can post to the room.
        as(bob, "joinchatroom.php", "id=" + room);
    }

    private String say(String text) throws Exception {
        // The text goes into the form unencoded, so test messages avoid & and =.
        return as(bob, "sendchatroommessage.php", "currentroom=" + room + "&message=" + text);
    }

    @Test
    public void roomShowsItsMessagesAndTheOtherMembersNewOnes() throws Exception {
        say("Hello");
        login("alice", "secret");
        // A pending shared file makes the opened room offer to send it. The dialog below answers
        // that offer.
        PreferenceHelper.save("SHARE_FILE_URL", "file:///sdcard/notes.txt");
        ChatroomActivity activity = openRoom("Lobby", null);
        assertEquals(room, activity.chatroomId);
        assertEquals("Lobby", activity.getSupportActionBar().getTitle());

        // A file shared into the app is offered; declining forgets it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Declining removes SHARE_FILE_URL, perhaps after the click returns, so the removal is
        // polled for.
        waitFor(() -> !PreferenceHelper.contains("SHARE_FILE_URL"));

        // The message from before the join comes with the next update, then a new one.
        nextUpdate(() -> activity.messageListView.getChildCount() == 1);
        assertEquals("bob", text(activity.messageListView.getChildAt(0), R.id.textViewChatroomMessageSender));
        assertEquals("Hello", text(activity.messageListView.getChildAt(0), R.id.textViewChatroomMessage));
        say("How are you?");
        nextUpdate(() -> activity.messageListView.getChildCount() == 2);
        assertEquals("How are you?", text(activity.messageListView.getChildAt(1), R.id.textViewChatroomMessage));

        // Messages read on the chatroom's screen are not unread; those that come while the user is
        // elsewhere are, until the user comes back to it.
        assertEquals(0, Chatroom.getChatroomDetails(room).unreadCount);
        // Pausing through the instrumentation leaves the screen alive but not in front, and
        // resuming it then clears the count.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        say("Still here?");
        nextUpdate(() -> Chatroom.getChatroomDetails(room).unreadCount == 1);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        assertEquals(0, Chatroom.getChatroomDetails(room).unreadCount);
    }

    @Test
    public void sentMessagesTakeTheServersIdAndAFailureShows() throws Exception {
        login("alice", "secret");
        PreferenceHelper.save("VERSION_CODE_VALUE", "600");
        // "+land" puts the activity opened next in landscape, which is what lets Enter send later
        // on.
        RuntimeEnvironment.setQualifiers("+land");
        ChatroomActivity activity = openRoom("Lobby", null);
        assertEquals(View.VISIBLE, activity.audioRecordButton.getVisibility());
        activity.messageField.setText("Hi all");
        assertEquals(View.VISIBLE, activity.sendButton.getVisibility());
        // While the field holds text the send button shows and the record button is hidden. After
        // sending, the record button returns.
        assertEquals(View.INVISIBLE, activity.audioRecordButton.getVisibility());

        // Shown at once; the server's id comes with its answer, and Bob's update holds it.
        activity.sendButton.performClick();
        assertEquals(View.VISIBLE, activity.audioRecordButton.getVisibility());
        assertEquals("Hi all", activity.messageAdapter.getItem(0).message);
        // The message is added before the server answers. Its remoteId stays null until the reply
        // fills it in on the same adapter item.
        assertNull(activity.messageAdapter.getItem(0).remoteId);
        waitFor(() -> activity.messageAdapter.getItem(0).remoteId != null);
        // The user's own message shows no sender name.
        assertEquals("", text(activity.messageListView.getChildAt(0), R.id.textViewChatroomMessageSender));
        // Bob's feed, asked with an empty timestamp, holds the message as a JSON field.
        assertTrue(as(bob, "receive.php", "timestamp=").contains("\"message\":\"Hi all\""));

        // In landscape, Enter sends.
        activity.messageField.setText("Second");
        // A single ACTION_DOWN of Enter is enough to send in landscape.
        activity.messageField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> activity.messageAdapter.getCount() == 2 && activity.messageAdapter.getItem(1).remoteId != null);

        // Without a connection the message cannot go, and the screen says so.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the screen reads as having no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.messageField.setText("Lost");
        activity.sendButton.performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        // Confirms the message never reached the server.
        assertFalse(as(bob, "receive.php", "timestamp=").contains("Lost"));
    }

    @Test
    public void earlierMessagesComeAPageAtATimeUntilNoneAreLeft() throws Exception {
        // With 25 messages, the first update shows the newest 10 (16 to 25). Each click loads 10
        // earlier ones, giving 20 and then 25, the last page holding only 5. After that the label
        // reads "No more messages" and further clicks add nothing.
        for (int i = 1; i <= 25; i++) {
            say("Message " + i);
        }
        login("alice", "secret");
        ChatroomActivity activity = openRoom("Lobby", null);
        nextUpdate(() -> activity.messageAdapter.getCount() == 10);
        assertEquals("Message 16", activity.messageAdapter.getItem(0).message);
        TextView loadEarlier = (TextView) activity.findViewById(R.id.textViewLoadEarlier);
        loadEarlier.performClick();
        // Earlier pages are in place as soon as the click returns, so no wait is needed.
        assertEquals(20, activity.messageAdapter.getCount());
        // noMoreMessages stays false after a full page of 10.
        assertFalse(activity.noMoreMessages);
        loadEarlier.performClick();
        assertEquals(25, activity.messageAdapter.getCount());
        assertEquals("Message 1", activity.messageAdapter.getItem(0).message);
        assertEquals("No more messages", loadEarlier.getText().toString());
        loadEarlier.performClick();
        assertEquals(25, activity.messageAdapter.getCount());
    }

    @Test
    public void smileysAndStickersGoToTheRoom() throws Exception {
        login("alice", "secret");
        ChatroomActivity activity = openRoom("Lobby", null);
        RelativeLayout keyboard = (RelativeLayout) activity.findViewById(R.id.relativeLayoutChatroomKeyboard);

        activity.findViewById(R.id.buttonChatroomSmiley).performClick();
        assertEquals(View.VISIBLE, keyboard.getVisibility());
        // The keyboard's first child is the grid of the chosen tab. It is read again after
        // switching to stickers.
        GridView grid = (GridView) keyboard.getChildAt(0);
        grid.getAdapter().getView(0, null, grid).performClick();
        String smiley = activity.messageField.getText().toString();
        // A smiley is inserted into the field as its code, colons around lowercase letters, digits
        // or underscores, and is sent like text.
        assertTrue(smiley.matches(":[a-z0-9_]+:"));
        activity.sendButton.performClick();
        waitFor(() -> activity.messageAdapter.getCount() == 1);

        // The sticker shows once the server took it, as its image.
        activity.findViewById(R.id.buttonChatroomSticker).performClick();
        grid = (GridView) keyboard.getChildAt(0);
        // A tapped sticker is sent at once, without the send button, and is added only when the
        // server takes it.
        grid.getAdapter().getView(0, null, grid).performClick();
        waitFor(() -> activity.messageAdapter.getCount() == 2);
        String sticker = activity.messageAdapter.getItem(1).message;
        // The sticker is kept as text beginning "[sticker:".
        assertTrue(sticker.startsWith("[sticker:"));
        View row = activity.messageAdapter.getView(1, null, activity.messageListView);
        assertEquals(View.VISIBLE, row.findViewById(R.id.imageViewChatroomSticker).getVisibility());
        // A sticker row shows the image and hides the text view.
        assertEquals(View.GONE, row.findViewById(R.id.textViewChatroomMessage).getVisibility());
        String feed = as(bob, "receive.php", "timestamp=");
        // Both go to bob's feed exactly as they were sent.
        assertTrue(feed.contains(smiley) && feed.contains(sticker));
    }
}
