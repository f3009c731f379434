/*
 * Tests the create-chatroom screen opened from the main screen's button. A password-protected room
 * is created, its screen opened and the form closed. Empty names, blank passwords and a name
 * already taken are refused while the screen stays open.
 */
package com.solberix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.christlobby.chat.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreateChatroomActivityTest extends ChatroomTest {

    private CreateChatroomActivity screen;

    @Before
    public void openCreateScreen() throws Exception {
        server.addUser("alice", "secret");
        server.addUser("bob", "pw");
        login("alice", "secret");
        CometChatActivity main = Robolectric.buildActivity(CometChatActivity.class).setup().get();
        main.findViewById(R.id.buttonCreateChatroom).performClick();
        screen = next(CreateChatroomActivity.class);
    }

    /**
     * Type 1 is the protected type. The password field is awaited until it is shown for type 1, or
     * gone for any other type, before the password is typed and the form sent.
     */
    private void create(String name, int type, String password) {
        screen.nameField.setText(name);
        screen.typeSpinner.setSelection(type);
        waitFor(() -> screen.passwordField.getVisibility() == (type == 1 ? View.VISIBLE : View.GONE));
        screen.passwordField.setText(password);
        screen.findViewById(R.id.buttonCreateChatroom).performClick();
    }

    @Test
    public void protectedRoomIsCreatedAndJoined() throws Exception {
        create("Book club", 1, "open sesame");
        ChatroomActivity room = next(ChatroomActivity.class);
        assertEquals("Book club", room.chatroomName);
        assertTrue(screen.isFinishing());
        // The creator is its member; another user gets in with its password only.
        String bob = session("bob", "pw");
        // A wrong password yields an error and the right one does not. The online count of 2 then
        // shows the creator and the second user both in the room.
        assertTrue(as(bob, "joinchatroom.php", "id=" + room.chatroomId + "&password=guess").contains("error"));
        assertFalse(as(bob, "joinchatroom.php", "id=" + room.chatroomId + "&password=open sesame").contains("error"));
        assertTrue(as(bob, "receive.php", "timestamp=").contains("\"online\":2"));
    }

    @Test
    public void emptyNameMissingPasswordAndTakenNameAreRefused() throws Exception {
        server.addChatroom("Lobby", "", null);
        create("  ", 0, "");
        assertEquals("Please enter the chatroom's name", screen.nameField.getError().toString());
        create("Secret", 1, " ");
        assertEquals("Please enter a password", screen.passwordField.getError().toString());
        // This name differs from the existing Lobby only in case and is still refused, with a
        // toast rather than a field error.
        create("lobby", 0, "");
        waitFor(() -> "The chatroom could not be created".equals(ShadowToast.getTextOfLatestToast()));
        // A refusal keeps the screen open; only the close button finishes it.
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.buttonCreateChatroomClose).performClick();
        assertTrue(screen.isFinishing());
    }
}
