/*
 * Covers two chatroom admin flows. In the first, alice invites a buddy to the password room Secret
 * from its menu. The invitee's feed then carries the room id, the SHA-1 of the password and the
 * room name, and these are enough to join. In the second, the room's creator sees the unban item
 * and lifts a ban by ticking the user in a dialog list. unbanShown builds a RoboMenu and runs the
 * create and prepare callbacks in the order the framework uses before showing a menu.
 */
package com.solberix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ListView;

import com.christlobby.chat.R;
import com.solberix.helpers.EncryptionHelper;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.models.Buddy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatroomInvitationAndUnbanTest extends ChatroomTest {

    /**
     * Ticks the check box of the first row the adapter builds. Callers first narrow the list so
     * that this row is the user they mean.
     */
    private static void check(ListView list, int checkBox) {
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(checkBox)).setChecked(true);
    }

    private static boolean unbanShown(ChatroomActivity chatroom) {
        // Both callbacks run, since items are added in onCreateOptionsMenu and visibility may be
        // set in onPrepareOptionsMenu.
        RoboMenu menu = new RoboMenu(chatroom);
        chatroom.onCreateOptionsMenu(menu);
        chatroom.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.menuUnbanUsers).isVisible();
    }

    @Test
    public void invitationReachesTheInvitedUserWithWhatJoiningTakes() throws Exception {
        server.addUser("alice", "secret");
        server.addUser("bob", "pw");
        server.addUser("carol", "pw");
        server.addBuddies("alice", "bob");
        server.addBuddies("alice", "carol");
        // No creator is given, so alice does not own the room and the unban item stays hidden.
        int room = server.addChatroom("Secret", "open sesame", null);
        login("alice", "secret");
        ChatroomActivity chatroom = openRoom("Secret", "open sesame");
        // Waits until both buddies are stored on the device, so the invite list can show Bob and
        // Carol.
        waitFor(() -> Buddy.searchBuddies("").size() == 2);
        // Only the chatroom's creator may unban.
        assertFalse(unbanShown(chatroom));
        shadowOf(chatroom).clickMenuItem(R.id.menuInviteUsers);
        InviteUserActivity activity = next(InviteUserActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.listViewInviteUsers);

        activity.findViewById(R.id.buttonInviteUsers).performClick();
        assertEquals("Please select the users to invite", ShadowToast.getTextOfLatestToast());
        // The query "car" narrows the two buddies down to Carol alone.
        activity.searchView.setQuery("car", false);
        assertEquals(1, list.getAdapter().getCount());
        check(list, R.id.checkBoxInviteUser);
        activity.findViewById(R.id.buttonInviteUsers).performClick();
        assertTrue(activity.isFinishing());

        String carol = session("carol", "pw");
        String sha = EncryptionHelper.encodeIntoShaOne("open sesame");
        // Only Carol's feed gets the joinchatroom link, as id, SHA-1 of the password and name,
        // separated by colons. Bob's feed is checked next for its absence.
        waitForServer(() -> as(carol, "receive.php", "timestamp=").contains("joinchatroom:" + room + ":" + sha + ":Secret"));
        assertFalse(as(session("bob", "pw"), "receive.php", "timestamp=").contains("joinchatroom:"));
        // With encrypted=1 the hash from the invitation is accepted as the password, so Carol
        // joins without knowing the plain text.
        assertFalse(as(carol, "joinchatroom.php", "id=" + room + "&password=" + sha + "&encrypted=1").contains("error"));

        // A fresh invite screen, built with no extras, closes through its close button.
        InviteUserActivity closed = Robolectric.buildActivity(InviteUserActivity.class).setup().get();
        closed.findViewById(R.id.buttonInviteUsersClose).performClick();
        assertTrue(closed.isFinishing());
    }

    @Test
    public void creatorLiftsABanOnTheServer() throws Exception {
        server.addUser("alice", "secret");
        server.addUser("bob", "pw");
        // alice is the creator here, which is what shows the unban item.
        int room = server.addChatroom("Lobby", "", "alice");
        String bob = session("bob", "pw");
        as(bob, "joinchatroom.php", "id=" + room);
        login("alice", "secret");
        // userid=2 is bob. BASE_DATA is alice's session as login stored it, and the ban is
        // answered with "1".
        assertEquals("1", as(PreferenceHelper.get("BASE_DATA"), "banchatroomuser.php", "roomid=" + room + "&userid=2"));
        assertTrue(as(bob, "joinchatroom.php", "id=" + room).contains("banned"));

        ChatroomActivity chatroom = openRoom("Lobby", null);
        assertTrue(unbanShown(chatroom));
        shadowOf(chatroom).clickMenuItem(R.id.menuUnbanUsers);
        // The dialog appears only after the server's answer, so the test waits until it exists and
        // is showing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is the list of banned users, which holds only bob.
        ListView list = (ListView) shadowOf(dialog).getView();
        assertEquals(1, list.getAdapter().getCount());
        check(list, R.id.checkBoxUnbanUser);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The ban is lifted once bob's join no longer answers with an error.
        waitForServer(() -> !as(bob, "joinchatroom.php", "id=" + room).contains("error"));
    }
}
