/*
 * Checks the screen that lifts blocks. Alice blocks users 2 and 3 through direct server requests,
 * and the screen lists them. Selecting bob's row and tapping unblock closes the screen and lifts
 * the block on the server. After the last block is cleared, a second screen shows the empty state.
 */
package com.solberix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.LoggedInTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnblockuserActivityTest extends LoggedInTest {

    @Test
    public void blockedUsersAreListedCheckedAndUnblocked() throws Exception {
        loginWithBuddy();
        server.addUser("carol", "pw");
        String alice = session("alice", "secret");
        as(alice, "block.php", "to=2");
        as(alice, "block.php", "to=3");
        // Null means bob's buddy data no longer holds alice, so the block is in force before the
        // screen opens.
        assertNull(buddySeenBy("bob", "pw", "alice"));

        UnblockuserActivity activity = Robolectric.buildActivity(UnblockuserActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listViewBlockedUser);
        // The rows come from the server after setup returns, so the count is polled rather than
        // read at once.
        waitFor(() -> list.getChildCount() == 2);
        assertTrue(activity.findViewById(R.id.buttonUnblockUser).isEnabled());
        View bob = list.getChildAt(0);
        assertEquals("bob", ((TextView) bob.findViewById(R.id.textViewUnblockUserName)).getText().toString());
        // The row is selected first, so the button tap that follows acts on bob.
        list.performItemClick(bob, 0, 0);
        activity.findViewById(R.id.buttonUnblockUser).performClick();
        assertTrue(activity.isFinishing());
        // The screen finishes before the request is answered, so the server's own list is polled
        // until bob is gone from it.
        waitForServer(() -> !as(alice, "blockedusers.php", "").contains("bob"));
        assertNotNull(buddySeenBy("bob", "pw", "alice"));

        as(alice, "unblock.php", "to=3");
        UnblockuserActivity none = Robolectric.buildActivity(UnblockuserActivity.class).setup().get();
        TextView empty = (TextView) none.findViewById(R.id.textViewNoBlockUser);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("You have not blocked anyone", empty.getText().toString());
        // With nothing blocked, the unblock button stays disabled and cancel is the way out.
        assertFalse(none.findViewById(R.id.buttonUnblockUser).isEnabled());
        none.findViewById(R.id.buttonCancelUnblock).performClick();
        assertTrue(none.isFinishing());
    }
}
