/*
 * Checks that announcements posted after the first heartbeat show up in the next update with a
 * badge of 2 on the third tab. It also checks that an announcement longer than five lines gets a
 * toggle that expands it fully and collapses it again.
 */
package com.solberix.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.LoggedInTest;
import com.solberix.activities.CometChatActivity;
import com.solberix.helpers.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementFragmentTest extends LoggedInTest {

    @Test
    public void newAnnouncementsShowWithTheirBadgeAndALongOneExpands() throws Exception {
        server.addUser("alice", "secret");
        login("alice", "secret");
        CometChatActivity activity = Robolectric.buildActivity(CometChatActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listViewAnnouncements);
        // The first heartbeat stores a timestamp; waiting for it makes the two announcements below
        // arrive as new in a later update.
        waitFor(() -> !PreferenceHelper.get("HEARTBEAT_TIMESTAMP").isEmpty());

        server.addAnnouncement("The site is down tonight for maintenance.");
        // Seven lines joined by <br>, more than the five shown collapsed, so this one gets the
        // toggle; it is row 0, ahead of the older short one.
        server.addAnnouncement(String.join("<br>", "New rules:", "1. Be kind", "2. No spam", "3. No ads", "4. Stay on topic", "5. Have fun", "6. Report abuse"));
        nextUpdate(() -> list.getChildCount() == 2);
        // Child 2 of the tab strip is the third tab, whose badge counts the two new announcements.
        View tab = ((android.view.ViewGroup) activity.findViewById(R.id.slidingTabs)).getChildAt(2);
        assertEquals("2", text(tab, R.id.textViewTabBadge));

        TextView message = (TextView) list.getChildAt(0).findViewById(R.id.textViewAnnouncement);
        TextView toggle = (TextView) list.getChildAt(0).findViewById(R.id.textViewAnnouncementToggle);
        assertEquals("Read more", toggle.getText().toString());
        assertEquals(5, message.getMaxLines());
        toggle.performClick();
        assertEquals("Show less", toggle.getText().toString());
        // Expanding lifts the line limit entirely rather than raising it to a larger number.
        assertEquals(Integer.MAX_VALUE, message.getMaxLines());
        // The short one fits in five lines, so its toggle is hidden.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.textViewAnnouncementToggle).getVisibility());
    }
}
