/*
 * Each test starts a call, broadcast, conference or board from Alice's app and checks the screen
 * and room it opens. It then turns the same app into Bob's with bobClicksTheChatLink or
 * bobClicksTheRoomLink. These log in as Bob and tap the link of his newest message, and the test
 * checks he lands in the same room. The setup leaves Alice logged in, with Bob as buddy 2 and both
 * in the Lobby. Since the helpers leave Bob logged in, a test logs Alice in again before its
 * chatroom half.
 */
package com.solberix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.orm.SugarRecord;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.models.OneOnOneMessage;
import com.solberix.transports.CometserviceOneOnOne;
import com.solberix.videochat.OutgoingCallActivity;
import com.solberix.videochat.VideoChatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import callmedia.CallMedia;

/**
 * Alice starts calls, broadcasts, conferences and boards from her chat with Bob and from the
 * chatroom Lobby; Bob's app opens the same room through the link of the message he gets.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsAndBoardsTest extends ChatroomTest {

    /**
     * The id the server gave the Lobby, used where Bob's session posts to the room.
     */
    private int room;

    @Before
    public void aliceAndBob() throws Exception {
        server.addUser("alice", "secret");
        server.addUser("bob", "pw");
        server.addBuddies("alice", "bob");
        room = server.addChatroom("Lobby", "", null);
        // Bob's own session joins the Lobby, so the room's messages reach his feed.
        as(session("bob", "pw"), "joinchatroom.php", "id=" + room);
        login("alice", "secret");
        // Alice is user 1 and Bob user 2 on the server, as the later "to=1" and buddy ids show;
        // this stores Bob on her device with id 2.
        buddy(2, "Bob", null);
    }

    @After
    public void closeChat() {
        // Drops the one-to-one transport's subscription so it does not carry into the next test.
        CometserviceOneOnOne.unsubscribe();
    }

    private static SingleChatActivity chat(long buddyId) {
        // setup takes the activity through create, start and resume, so its list loads as on a
        // phone.
        return Robolectric.buildActivity(SingleChatActivity.class, new Intent().putExtra("BUDDY_ID", buddyId)).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the link of the newest message of the list. */
    private static void clickLink(ListView list, int textView) {
        // The list may fill after the activity opens, so this waits for a row. The row is built
        // fresh for the last position and its text's first clickable span is tapped; a row with no
        // such span fails with an index error.
        waitFor(() -> list.getCount() > 0);
        TextView text = (TextView) list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(textView);
        Spanned shown = (Spanned) text.getText();
        shown.getSpans(0, shown.length(), ClickableSpan.class)[0].onClick(text);
    }

    /** Bob's app, on a phone of its own: the link of the newest message of his chat with Alice. */
    private void bobClicksTheChatLink() throws Exception {
        login("bob", "pw");
        // Stored one-to-one messages from Alice's session on this device are dropped, so the chat
        // with Alice is built only from what Bob's app loads.
        SugarRecord.deleteAll(OneOnOneMessage.class);
        // In Bob's app Alice is buddy 1.
        buddy(1, "alice", null);
        clickLink((ListView) chat(1).findViewById(R.id.listViewChatMessages), R.id.textViewMessage);
    }

    /** Bob's app, on a phone of its own: the link of the newest message of the Lobby. */
    private void bobClicksTheRoomLink() throws Exception {
        login("bob", "pw");
        PreferenceHelper.save("HEARTBEAT_TIMESTAMP", "");
        ChatroomActivity lobby = openRoom("Lobby", null);
        // The room's first update must bring the message before a row can be tapped.
        nextUpdate(() -> lobby.messageListView.getCount() > 0);
        clickLink(lobby.messageListView, R.id.textViewChatroomMessage);
    }

    @Test
    public void callRingsTheBuddyWhoseLinkJoinsTheRoom() throws Exception {
        // Bob shares his screen from the site; Alice watches through the link.
        as(session("bob", "pw"), "screenshare.php", "to=1");
        SingleChatActivity chat = chat(2);
        // Bob's screen-share link is the newest message of Alice's chat with him.
        clickLink((ListView) chat.findViewById(R.id.listViewChatMessages), R.id.textViewMessage);
        assertEquals("Watching the shared screen", text(next(VideoChatActivity.class), R.id.textViewCallState));

        shadowOf(chat).clickMenuItem(R.id.menuAudioCall);
        OutgoingCallActivity call = next(OutgoingCallActivity.class);
        assertEquals("Bob", text(call, R.id.textViewCallTitle));
        assertEquals("Calling (voice)…", text(call, R.id.textViewCallState));
        // Alice's call waits in the room that Bob's link opens
        assertEquals("avchat-2", ((CallMedia) ReflectionHelpers.getField(call, "media")).getRoom());
        call.findViewById(R.id.buttonEndCall).performClick();
        // Ending the call finishes the screen, whose onDestroy leaves the room.
        assertTrue(call.isFinishing());

        bobClicksTheChatLink();
        // The call's link in Bob's chat opens VideoChatActivity titled with the room's name, the
        // same room Alice's call used.
        assertEquals("avchat-2", text(next(VideoChatActivity.class), R.id.textViewCallTitle));
    }

    @Test
    public void broadcasterInvitesTheChosenBuddiesAndViewersJoin() throws Exception {
        server.addUser("carol", "pw");
        server.addBuddies("alice", "carol");
        // Carol is user 3 on the server and buddy 3 on Alice's phone.
        buddy(3, "Carol", null);
        shadowOf(chat(2)).clickMenuItem(R.id.menuBroadcast);
        VideoChatActivity broadcast = next(VideoChatActivity.class);
        assertEquals("avbroadcast-1", text(broadcast, R.id.textViewCallTitle));
        assertEquals("Broadcasting", text(broadcast, R.id.textViewCallState));
        broadcast.findViewById(R.id.buttonInviteUsers).performClick();
        InviteAVBroadcastUsers invite = next(InviteAVBroadcastUsers.class);
        ListView list = (ListView) invite.findViewById(R.id.listViewInviteUsers);
        invite.findViewById(R.id.buttonInviteUsers).performClick();
        // Inviting with no row checked shows a toast and keeps the screen open.
        assertEquals("Please select the users to invite", ShadowToast.getTextOfLatestToast());
        // The second row's box is checked; the invitation in Carol's feed below shows the row was
        // hers.
        list.getChildAt(1).findViewById(R.id.checkBoxInviteUser).performClick();
        invite.findViewById(R.id.buttonInviteUsers).performClick();
        assertTrue(invite.isFinishing());
        String carol = session("carol", "pw");
        // The feed is JSON, so the quotes of the link's href arrive escaped; the Java literal \\\"
        // stands for a backslash and a quote.
        waitForServer(() -> as(carol, "receive.php", "").contains("alice invites you to watch a broadcast. <a href=\\\"avbroadcast:avbroadcast-1"));
        // Bob's newest chat message is a broadcast link too, and he joins as a viewer.
        bobClicksTheChatLink();
        VideoChatActivity viewer = next(VideoChatActivity.class);
        assertEquals("avbroadcast-1", text(viewer, R.id.textViewCallTitle));
        assertEquals("Watching the broadcast", text(viewer, R.id.textViewCallState));

        // From the chatroom: the room named in the server's reply, which members join as viewers.
        login("alice", "secret");
        // Alice's chatroom broadcast gets a second room, avbroadcast-2, from the server.
        shadowOf(openRoom("Lobby", null)).clickMenuItem(R.id.menuBroadcast);
        assertEquals("Broadcasting", text(next(VideoChatActivity.class), R.id.textViewCallState));
        bobClicksTheRoomLink();
        assertEquals("avbroadcast-2", text(next(VideoChatActivity.class), R.id.textViewCallTitle));
    }

    @Test
    public void conferenceOpensTheRoomTheServerNamedForEachMember() throws Exception {
        // chatroommode=1 with the room's id posts Bob's screen share to the Lobby instead of to a
        // buddy.
        as(session("bob", "pw"), "screenshare.php", "chatroommode=1&to=" + room);
        ChatroomActivity lobby = openRoom("Lobby", null);
        nextUpdate(() -> lobby.messageListView.getCount() > 0);
        clickLink(lobby.messageListView, R.id.textViewChatroomMessage);
        assertEquals("Watching the shared screen", text(next(VideoChatActivity.class), R.id.textViewCallState));

        shadowOf(lobby).clickMenuItem(R.id.menuAudioConference);
        // The conference starts only once its dialog is confirmed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        VideoChatActivity conference = next(VideoChatActivity.class);
        assertEquals("audioconference-2", text(conference, R.id.textViewCallTitle));
        assertEquals("Voice call", text(conference, R.id.textViewCallState));

        bobClicksTheRoomLink();
        VideoChatActivity joined = next(VideoChatActivity.class);
        assertEquals("audioconference-2", text(joined, R.id.textViewCallTitle));
        assertEquals("Voice call", text(joined, R.id.textViewCallState));
    }

    @Test
    public void whiteboardOpensTheRoomTheServerNamedForBothSides() throws Exception {
        // Both sides' boards load this page with the room name appended.
        String url = server.siteURL() + "whiteboard.php?room=";
        shadowOf(chat(2)).clickMenuItem(R.id.menuWhiteboard);
        WhiteboardActivity board = next(WhiteboardActivity.class);
        assertEquals(url + "whiteboard-1", shadowOf(board.webView).getLastLoadedUrl());
        // Progress 100 tells the board the page has loaded, which hides its progress bar.
        shadowOf(board.webView).getWebChromeClient().onProgressChanged(board.webView, 100);
        assertEquals(android.view.View.GONE, board.progressBar.getVisibility());

        bobClicksTheChatLink();
        assertEquals(url + "whiteboard-1", shadowOf(next(WhiteboardActivity.class).webView).getLastLoadedUrl());
        // Bob opening the link also tells Alice he accepted, and that notice reaches her feed on
        // the server.
        assertTrue(as(session("alice", "secret"), "receive.php", "").contains("bob accepted your whiteboard invitation."));

        login("alice", "secret");
        shadowOf(openRoom("Lobby", null)).clickMenuItem(R.id.menuWhiteboard);
        assertEquals(url + "whiteboard-2", shadowOf(next(WhiteboardActivity.class).webView).getLastLoadedUrl());
        bobClicksTheRoomLink();
        assertEquals(url + "whiteboard-2", shadowOf(next(WhiteboardActivity.class).webView).getLastLoadedUrl());
    }

    @Test
    public void writeBoardOpensWithItsIdForBothSides() throws Exception {
        shadowOf(chat(2)).clickMenuItem(R.id.menuWriteBoard);
        WriteBoardActivity board = next(WriteBoardActivity.class);
        // The id is not known beforehand, so Bob's board must load exactly the URL Alice's did.
        String url = shadowOf(board.webView).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.siteURL() + "writeboard.php?id="));
        bobClicksTheChatLink();
        assertEquals(url, shadowOf(next(WriteBoardActivity.class).webView).getLastLoadedUrl());

        login("alice", "secret");
        shadowOf(openRoom("Lobby", null)).clickMenuItem(R.id.menuWriteBoard);
        String roomUrl = shadowOf(next(WriteBoardActivity.class).webView).getLastLoadedUrl();
        bobClicksTheRoomLink();
        assertEquals(roomUrl, shadowOf(next(WriteBoardActivity.class).webView).getLastLoadedUrl());
    }

    @Test
    public void aReplyThatNamesNoRoomOpensNothing() throws Exception {
        // Carol is on Alice's phone but no buddy of hers on the server, which refuses every room.
        server.addUser("carol", "pw");
        buddy(3, "Carol", null);
        SingleChatActivity chat = chat(3);
        for (int item : new int[]{R.id.menuWhiteboard, R.id.menuBroadcast}) {
            shadowOf(chat).clickMenuItem(item);
        }
        // The server's replies get 1.5 seconds of wall-clock time; no started activity after that
        // means neither refusal opened a screen.
        long replied = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > replied);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
