/*
 * Checks the one-on-one buddy list, built from buddies saved on the device. It checks each row's
 * name, status message, status icon and unread count, search filtering, and that tapping a row
 * starts the chat with that buddy's id. It also checks that a count cleared while the chat was
 * open is gone from the list once the main screen resumes.
 */
package com.solberix.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;

import com.christlobby.chat.R;
import com.solberix.LoggedInTest;
import com.solberix.activities.CometChatActivity;
import com.solberix.activities.SingleChatActivity;
import com.solberix.models.Buddy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OneOnOneFragmentTest extends LoggedInTest {

    /**
     * Saves the buddy on the device, so the main screen lists it when created, with no server
     * round trip.
     */
    private static Buddy buddy(long id, String name, String status, String statusMessage, int unread) {
        Buddy buddy = new Buddy();
        buddy.buddyId = id;
        buddy.name = name;
        buddy.status = status;
        buddy.statusMessage = statusMessage;
        buddy.unreadCount = unread;
        buddy.save();
        return buddy;
    }

    @Test
    public void buddyListShowsSearchesAndOpensTheChat() throws Exception {
        server.addUser("alice", "secret");
        login("alice", "secret");
        // Status busy selects the busy icon, the status message fills the status line, and unread
        // 2 becomes the badge text "2".
        buddy(7, "Bob", "busy", "In a meeting", 2);
        buddy(8, "Carol", "available", "Hi", 0);
        CometChatActivity activity = Robolectric.buildActivity(CometChatActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listViewBuddies);

        // Counted with no wait: the rows exist as soon as setup returns.
        assertEquals(2, list.getChildCount());
        View bob = list.getChildAt(0);
        assertEquals("Bob", text(bob, R.id.textviewUserName));
        assertEquals("In a meeting", text(bob, R.id.textviewUserStatus));
        assertEquals("2", text(bob, R.id.textviewSingleChatUnreadCount));
        assertEquals(R.drawable.ic_user_busy, shadowOf(((android.widget.ImageView) bob.findViewById(R.id.imageViewStatusIcon)).getDrawable()).getCreatedFromResId());
        // An unread count of 0 shows as an empty badge rather than "0".
        assertEquals("", text(list.getChildAt(1), R.id.textviewSingleChatUnreadCount));

        SearchView search = (SearchView) activity.findViewById(R.id.searchViewBuddies);
        search.setQuery("car", false);
        // Filtering is posted to the main looper, so the query takes effect only once the looper
        // is idled; "car" matches "Carol" despite the capital.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Count of the filtered adapter: only Carol is left of the two buddies.
        assertEquals(1, list.getCount());
        assertEquals("Carol", text(list.getChildAt(0), R.id.textviewUserName));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleChatActivity.class.getName(), chat.getComponent().getClassName());
        // The buddy id goes into the intent as a long extra, 8 for Carol.
        assertEquals(8, chat.getLongExtra("BUDDY_ID", 0));
    }

    @Test
    public void backFromAChatTheBuddyListShowsTheCountItCleared() throws Exception {
        server.addUser("alice", "secret");
        login("alice", "secret");
        buddy(7, "Bob", "available", "", 1);
        ActivityController<CometChatActivity> main = Robolectric.buildActivity(CometChatActivity.class).setup();
        ListView list = (ListView) main.get().findViewById(R.id.listViewBuddies);
        // Opening bob's chat, unread 1, from the list is what starts the intent used below.
        list.performItemClick(list.getChildAt(0), 0, 0);
        main.pause();
        // The chat is built from the intent the list started, then paused, as when the user goes
        // back.
        Robolectric.buildActivity(SingleChatActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().pause();
        main.resume();
        // The row is built fresh from the adapter, so the check reads the adapter's data after the
        // resume rather than a stale child view.
        assertEquals("", text(list.getAdapter().getView(0, null, list), R.id.textviewSingleChatUnreadCount));
    }
}
