/*
 * Drives the chatroom tab of the main screen against the test server as alice. One test lists
 * rooms, joins a password-protected one, renames one and deletes one. The other checks that a
 * wrong password opens no room and that a name already taken is refused. Rooms added to the server
 * appear only through the periodic update; the owner's rooms show rename and delete icons, and
 * other users' rooms do not.
 */
package com.solberix.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.christlobby.chat.R;
import com.solberix.LoggedInTest;
import com.solberix.activities.ChatroomActivity;
import com.solberix.activities.CometChatActivity;
import com.solberix.models.Chatroom;
import com.solberix.utils.SessionData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatroomFragmentTest extends LoggedInTest {

    /**
     * Set by chatroomList, and read by tap and rename, so chatroomList must run first in each
     * test.
     */
    private ListView list;

    @Before
    public void addUsers() {
        server.addUser("alice", "secret");
        server.addUser("bob", "pw");
    }

    private ListView chatroomList() throws Exception {
        // Logs in before the activity is built, so the screen starts with alice's session.
        login("alice", "secret");
        CometChatActivity activity = Robolectric.buildActivity(CometChatActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.listViewChatrooms);
        return list;
    }

    private void tap(String name) {
        // The position passed is the row's index among the list's current children.
        list.performItemClick(chatroomRow(list, name), list.indexOfChild(chatroomRow(list, name)), 0);
    }

    private void rename(String name, String newName) {
        // Rename starts from the pencil icon on the room's own row, which only rooms alice owns
        // show.
        chatroomRow(list, name).findViewById(R.id.imageViewRenameChatroom).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextChatroomName)).setText(newName);
        dialog.findViewById(R.id.buttonRenameChatroom).performClick();
        // Returns only once the dialog has closed; in the second test it closes even though the
        // name is refused.
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void chatroomsAreListedJoinedRenamedAndDeleted() throws Exception {
        server.addChatroom("Lobby", "", null);
        // The id returned here is what the room's local details and the current-chatroom value are
        // compared with later.
        int mine = server.addChatroom("Book club", "", "alice");
        chatroomList();
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(View.VISIBLE, chatroomRow(list, "Book club").findViewById(R.id.imageViewRenameChatroom).getVisibility());
        assertEquals(View.GONE, chatroomRow(list, "Lobby").findViewById(R.id.imageViewDeleteChatroom).getVisibility());
        assertEquals(View.GONE, chatroomRow(list, "Lobby").findViewById(R.id.imageViewChatoomProtected).getVisibility());
        // With no one in the room, the count field is empty and the label keeps its trailing
        // space.
        assertEquals("Users online: ", text(chatroomRow(list, "Lobby"), R.id.textviewUsersOnlineMessage));

        // Another user's protected chatroom shows, with its lock, after the next update.
        int secret = server.addChatroom("Secret", "open sesame", "bob");
        nextUpdate(() -> list.getChildCount() == 3);
        assertEquals(View.VISIBLE, chatroomRow(list, "Secret").findViewById(R.id.imageViewChatoomProtected).getVisibility());

        tap("Secret");
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(password).getView()).setText("open sesame");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A correct password opens the room's screen and records the room as the current one.
        next(ChatroomActivity.class);
        assertEquals(secret, SessionData.getInstance().getCurrentChatroom());
        // Alice's joining raises the room's online count, which the list shows only after an
        // update.
        nextUpdate(() -> "1".equals(text(chatroomRow(list, "Secret"), R.id.textViewChatroomUsersOnline)));

        // An update that was on its way may still bring the old name; the next one brings the new.
        rename("Book club", "Reading room");
        nextUpdate(() -> chatroomRow(list, "Reading room") != null);
        // The local details are checked after the list shows the new name, so they were updated by
        // then.
        assertEquals("Reading room", Chatroom.getChatroomDetails(mine).name);

        chatroomRow(list, "Reading room").findViewById(R.id.imageViewDeleteChatroom).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getChildCount() == 2);
        // Deletion also removes the room's local details, so the lookup gives null.
        assertNull(Chatroom.getChatroomDetails(mine));
    }

    @Test
    public void wrongPasswordAndTakenNameAreRefused() throws Exception {
        server.addChatroom("Lobby", "", null);
        int mine = server.addChatroom("Book club", "", "alice");
        server.addChatroom("Secret", "open sesame", "bob");
        chatroomList();
        waitFor(() -> list.getChildCount() == 3);

        tap("Secret");
        AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(password).getView()).setText("guess");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "The password is incorrect".equals(ShadowToast.getTextOfLatestToast()));
        // A refused password starts no activity at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        rename("Book club", "Lobby");
        // Read at once after the dialog closes: a refused rename leaves the stored name as it was.
        assertEquals("Book club", Chatroom.getChatroomDetails(mine).name);
        // Waits out one whole update, so a rename that the server had taken would show by the
        // asserts below.
        nextUpdate(() -> true);
        assertEquals(3, list.getChildCount());
        assertEquals(View.VISIBLE, chatroomRow(list, "Book club").getVisibility());
    }
}
