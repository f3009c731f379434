/*
 * Checks that the periodic heartbeat keeps the buddy list current as alice. Buddies added on the
 * server appear; a buddy who logs in and writes shows online, with an unread count on his row and
 * on the tab. An update that arrives while the main screen is paused is marked missed and applied
 * on resume. With no network, the heartbeat fails and a toast says so.
 */
package com.solberix.helpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.christlobby.chat.R;
import com.solberix.LoggedInTest;
import com.solberix.activities.CometChatActivity;
import com.solberix.utils.SessionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatHelperTest extends LoggedInTest {

    @Test
    public void buddiesTheirStatusAndMessagesStayCurrent() throws Exception {
        server.addUser("alice", "secret");
        server.addUser("bob", "pw");
        login("alice", "secret");
        ActivityController<CometChatActivity> controller = Robolectric.buildActivity(CometChatActivity.class).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.listViewBuddies);
        // The first heartbeat has run once its timestamp is stored, so the empty list reflects a
        // real answer and not a list not yet loaded.
        waitFor(() -> !PreferenceHelper.get("HEARTBEAT_TIMESTAMP").isEmpty());
        assertEquals(0, list.getCount());

        server.addBuddies("alice", "bob");
        nextUpdate(() -> list.getCount() == 1);
        assertEquals("bob", text(list.getChildAt(0), R.id.textviewUserName));
        // Bob has not logged in yet, so he is listed with the offline icon.
        assertEquals(R.drawable.ic_user_offline, shadowOf(((android.widget.ImageView) list.getChildAt(0).findViewById(R.id.imageViewStatusIcon)).getDrawable()).getCreatedFromResId());

        // Bob logs in and writes: he shows online, with an unread message on his row and the tab.
        post("login.php", "username=bob&password=pw");
        server.sendMessage("bob", "alice", "Hi");
        nextUpdate(() -> text(list.getChildAt(0), R.id.textviewSingleChatUnreadCount).equals("1"));
        assertEquals(R.drawable.ic_user_available, shadowOf(((android.widget.ImageView) list.getChildAt(0).findViewById(R.id.imageViewStatusIcon)).getDrawable()).getCreatedFromResId());
        // The same single message also shows as "1" on the tab badge.
        assertEquals("1", text(controller.get().findViewById(R.id.slidingTabs), R.id.textViewTabBadge));

        // Under another screen nothing listens: the missed flag stays and the list catches up on return.
        controller.pause();
        server.setStatus("bob", "busy", "Out for lunch");
        // Waits until the session records that the buddy-list update was missed while paused.
        nextUpdate(() -> SessionData.getInstance().isBuddyListBroadcastMissed());
        controller.resume();
        // Idling the main looper lets the catch-up that resume posts run before the row is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Out for lunch", text(list.getChildAt(0), R.id.textviewUserStatus));

        // Offline, the heartbeat cannot go out and the screen says so.
        ConnectivityManager connectivity = (ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means the device reports no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        nextUpdate(() -> "No internet connection".equals(ShadowToast.getTextOfLatestToast()));
    }
}
