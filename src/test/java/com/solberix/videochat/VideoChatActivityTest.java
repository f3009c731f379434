package com.solberix.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.LoggedInTest;
import com.solberix.activities.InviteAVBroadcastUsers;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.models.Buddy;
import com.solberix.plugins.VideoChat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoChatActivityTest extends LoggedInTest {

    /** alice logged in, with the buddies bob (2) and carol (3). */
    private void aliceWithBuddies() throws Exception {
        server.addUser("alice", "secret");
        server.addUser("bob", "pw");
        server.addUser("carol", "pw");
        server.addBuddies("alice", "bob");
        server.addBuddies("alice", "carol");
        login("alice", "secret");
        for (String name : new String[]{"bob", "carol"}) {
            Buddy buddy = new Buddy();
            buddy.buddyId = "bob".equals(name) ? 2 : 3;
            buddy.name = name;
            buddy.statusMessage = "";
            buddy.save();
        }
    }

    private String asAlice(String page, String form) throws Exception {
        return post(page, "basedata=" + PreferenceHelper.get("BASE_DATA") + "&" + form);
    }

    /** The messages the user's change feed holds. */
    private String feed(String name) throws Exception {
        String basedata = new JSONObject(post("login.php", "username=" + name + "&password=pw")).getString("basedata");
        return new JSONObject(post("receive.php", "basedata=" + basedata)).optJSONArray("messages").toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    @Test
    public void callRingsTheBuddyWhoseLinkJoinsTheRoom() throws Exception {
        aliceWithBuddies();
        asAlice("avchat.php", "to=2&audio=1");
        OutgoingCallActivity call = start(OutgoingCallActivity.class,
                new Intent().putExtra("CALLER_ID", "2").putExtra("AUDIO_ONLY_CALL", true));
        assertEquals("bob", text(call, R.id.textViewCallTitle));
        assertEquals("Calling (voice)…", text(call, R.id.textViewCallState));
        call.findViewById(R.id.buttonEndCall).performClick();
        assertTrue(call.isFinishing());

        assertTrue(feed("bob"), feed("bob").contains("alice is calling you. <a href=\\\"avchat:avchat-1\\\">Join"));
        VideoChatActivity joined = start(VideoChatActivity.class, new Intent().putExtra("ROOM_NAME", "avchat-1")
                .putExtra("VIDEO", false).putExtra("AUDIO", false).putExtra("avbroadcast", true).putExtra("iam_broadcaster", false));
        assertEquals("avchat-1", text(joined, R.id.textViewCallTitle));
    }

    @Test
    public void broadcasterInvitesTheChosenBuddies() throws Exception {
        aliceWithBuddies();
        String reply = asAlice("avbroadcast.php", "to=2");
        assertEquals("jqcc.avbroadcast(avbroadcast-1)", reply);
        VideoChatActivity broadcast = start(VideoChatActivity.class, new Intent().putExtra("ROOM_NAME", "avbroadcast-1")
                .putExtra("avbroadcast", true).putExtra("iam_broadcaster", true).putExtra("BUDDY_ID", "2"));
        assertEquals("Broadcasting", text(broadcast, R.id.textViewCallState));
        broadcast.findViewById(R.id.buttonInviteUsers).performClick();
        InviteAVBroadcastUsers invite = next(InviteAVBroadcastUsers.class);

        ListView list = (ListView) invite.findViewById(R.id.listViewInviteUsers);
        assertEquals(2, list.getChildCount());
        invite.findViewById(R.id.buttonInviteUsers).performClick();
        assertEquals("Please select the users to invite", ShadowToast.getTextOfLatestToast());
        list.getChildAt(1).findViewById(R.id.checkBoxInviteUser).performClick();
        invite.findViewById(R.id.buttonInviteUsers).performClick();
        assertTrue(invite.isFinishing());
        waitFor(() -> {
            try {
                return feed("carol").contains("alice invites you to watch a broadcast. <a href=\\\"avbroadcast:avbroadcast-1");
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(feed("bob"), feed("bob").contains("alice started a broadcast."));
    }

    @Test
    public void conferenceOpensTheRoomTheServerNamed() throws Exception {
        aliceWithBuddies();
        int room = server.addChatroom("Team", "", null);
        asAlice("joinchatroom.php", "id=" + room);
        String reply = asAlice("conference.php", "chatroommode=1&audio=1&to=" + room);
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        VideoChat.startAudioConference(VideoChat.setAVConferenceRoomName(reply), chat);
        VideoChatActivity conference = next(VideoChatActivity.class);
        assertEquals("audioconference-1", text(conference, R.id.textViewCallTitle));
        assertEquals("Voice call", text(conference, R.id.textViewCallState));
        assertEquals("", VideoChat.setAVConferenceRoomName(asAlice("conference.php", "chatroommode=1&to=99")));
    }
}
