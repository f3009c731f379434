package com.solberix.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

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
        assertEquals("", text(activity.tabLayout.getChildAt(2), R.id.textViewTabBadge));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CometChatActivity.class).putExtra("OPEN_SETTINGS", "1");
        CometChatActivity settings = Robolectric.buildActivity(CometChatActivity.class, intent).setup().get();
        assertEquals("Settings", text(settings.tabLayout.getChildAt(settings.viewPager.getCurrentItem()), R.id.textViewTabTitle));
    }
}
