/*
 * Tests the chatroom member screen with Robolectric against the server from the base class. Users
 * are created and join rooms over HTTP, then alice logs in, opens a room, and the members menu
 * item starts ShowChatroomUsersActivity. The first test checks that the open list picks up a new
 * member and that each kind of row leads somewhere different when tapped: alice's own row, an
 * existing buddy, or someone who is not yet a buddy. The second test checks that the screen lists
 * the room just opened, not the members saved for an earlier room.
 */
package com.solberix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.christlobby.chat.R;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.models.Buddy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShowChatroomUsersActivityTest extends ChatroomTest {

    /**
     * Clicks the row's child view at that position and returns the Intent from started().
     * getChildAt indexes laid-out children, so the row must already be on screen, which holds for
     * these short lists.
     */
    private static Intent tap(ListView list, int row) {
        list.performItemClick(list.getChildAt(row), row, 0);
        return started();
    }

    @Test
    public void membersAreListedAndOpenSettingsAChatOrANewBuddysChat() throws Exception {
        server.addUser("alice", "secret");
        server.addUser("bob", "pw");
        server.addUser("carol", "pw");
        server.addBuddies("alice", "bob");
        // The returned room id is used both for the join requests and for later checks. Bob joins
        // before alice logs in, so the first listing has exactly two members while carol exists
        // but is outside.
        int room = server.addChatroom("Lobby", "", null);
        as(session("bob", "pw"), "joinchatroom.php", "id=" + room);
        login("alice", "secret");
        ChatroomActivity chatroom = openRoom("Lobby", null);
        shadowOf(chatroom).clickMenuItem(R.id.menuChatroomMembers);
        ShowChatroomUsersActivity activity = next(ShowChatroomUsersActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.listViewChatroomMembers);
        assertEquals(2, list.getChildCount());
        assertEquals("alice", text(list.getChildAt(0), R.id.textViewChatroomMemberName));
        assertEquals("bob", text(list.getChildAt(1), R.id.textViewChatroomMemberName));

        // Carol joins: the list follows.
        as(session("carol", "pw"), "joinchatroom.php", "id=" + room);
        // The list refreshes on a timer, so each check advances the main looper by one simulated
        // second to let a refresh run before the rows are counted again.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return list.getChildCount() == 3;
        });
        assertEquals("carol", text(list.getChildAt(2), R.id.textViewChatroomMemberName));

        Intent chat = tap(list, 1);
        assertEquals(SingleChatActivity.class.getName(), chat.getComponent().getClassName());
        // Bob's buddy id 2 travels as a Long serializable extra, not an int.
        assertEquals(Long.valueOf(2), chat.getSerializableExtra("BUDDY_ID"));

        // Carol is no buddy yet: she is added, on the server too, then her chat opens.
        chat = tap(list, 2);
        assertEquals(Long.valueOf(3), chat.getSerializableExtra("BUDDY_ID"));
        assertNotNull(Buddy.getBuddyDetails(3L));
        // Carol's receive response names alice, which shows the buddy link reached the server and
        // not only the local table.
        assertTrue(as(session("carol", "pw"), "receive.php", "timestamp=").contains("\"n\":\"alice\""));

        // Alice's own row is the first one. It leads to the main activity with OPEN_SETTINGS as
        // the string "1", and the member screen finishes itself.
        Intent settings = tap(list, 0);
        assertEquals(CometChatActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("1", settings.getStringExtra("OPEN_SETTINGS"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theMemberScreenShowsTheRoomJustJoined() throws Exception {
        server.addUser("alice", "secret");
        server.addUser("bob", "pw");
        server.addUser("carol", "pw");
        as(session("bob", "pw"), "joinchatroom.php", "id=" + server.addChatroom("Lobby", "", null));
        as(session("carol", "pw"), "joinchatroom.php", "id=" + server.addChatroom("Loom", "", null));
        login("alice", "secret");
        openRoom("Lobby", null);
        // Waits until Lobby's members are saved under CHATROOM_MEMBERS, so opening Loom next must
        // replace that saved list rather than show bob.
        nextUpdate(() -> PreferenceHelper.get("CHATROOM_MEMBERS").contains("bob"));
        shadowOf(openRoom("Loom", null)).clickMenuItem(R.id.menuChatroomMembers);
        ListView list = (ListView) next(ShowChatroomUsersActivity.class).findViewById(R.id.listViewChatroomMembers);
        assertEquals(2, list.getChildCount());
        // Row 1 is carol, who is Loom's member; bob from Lobby must not appear.
        assertEquals("carol", text(list.getChildAt(1), R.id.textViewChatroomMemberName));
    }
}
