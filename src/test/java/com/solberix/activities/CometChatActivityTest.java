/*
 * Checks the main screen's tab bar. It has four titled tabs, and the announcement tab shows a
 * badge seeded from a saved preference and cleared when the tab is opened. An OPEN_SETTINGS extra
 * lands on the Settings tab. The chatrooms tab's badge counts a message another member sends while
 * the screen is running.
 */
package com.solberix.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.christlobby.chat.R;
import com.solberix.LoggedInTest;
import com.solberix.helpers.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CometChatActivityTest extends LoggedInTest {

    @Test
    public void mainScreenShowsItsTabsAndOpensSettings() throws Exception {
        server.addUser("alice", "secret");
        login("alice", "secret");
        // The count is saved before the splash screen starts, so the badge reads 2 when the tab
        // bar is first built.
        PreferenceHelper.save("ANN_BADGE_COUNT", 2);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        CometChatActivity activity = next(CometChatActivity.class);

        assertEquals(4, activity.tabLayout.getChildCount());
        assertEquals("Chats", text(activity.tabLayout.getChildAt(0), R.id.textViewTabTitle));
        assertEquals("Announcement", text(activity.tabLayout.getChildAt(2), R.id.textViewTabTitle));
        assertEquals("2", text(activity.tabLayout.getChildAt(2), R.id.textViewTabBadge));
        assertEquals(0, activity.viewPager.getCurrentItem());

        // Opening the announcement tab clears its badge.
        activity.tabLayout.getChildAt(2).performClick();
        assertEquals(2, activity.viewPager.getCurrentItem());
        // A cleared badge shows empty text, not a zero.
        assertEquals("", text(activity.tabLayout.getChildAt(2), R.id.textViewTabBadge));

        // A fresh main screen built with this extra opens on the Settings tab instead of tab 0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CometChatActivity.class).putExtra("OPEN_SETTINGS", "1");
        CometChatActivity settings = Robolectric.buildActivity(CometChatActivity.class, intent).setup().get();
        assertEquals("Settings", text(settings.tabLayout.getChildAt(settings.viewPager.getCurrentItem()), R.id.textViewTabTitle));
    }

    @Test
    public void theChatroomsTabCountsRoomMessagesWhileTheMainScreenIsOn() throws Exception {
        server.addUser("alice", "secret");
        server.addUser("bob", "pw");
        int harbor = server.addChatroom("Harbor", "", null);
        String bob = session("bob", "pw");
        as(bob, "joinchatroom.php", "id=" + harbor);
        // Both users join before the login, so the room is already listed when the main screen
        // starts.
        as(session("alice", "secret"), "joinchatroom.php", "id=" + harbor);
        login("alice", "secret");
        CometChatActivity activity = Robolectric.buildActivity(CometChatActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listViewChatrooms);
        waitFor(() -> chatroomRow(list, "Harbor") != null);

        // The message is sent only after the row is shown, so the badge counts a message arriving
        // while the screen runs and goes from none to 1.
        as(bob, "sendchatroommessage.php", "currentroom=" + harbor + "&message=Ahoy");
        nextUpdate(() -> "1".equals(text(activity.tabLayout.getChildAt(CometChatActivity.CHATROOMS_TAB), R.id.textViewTabBadge)));
    }
}
