/*
 * Opens bob's profile from the chat menu and checks that it shows his name, status, status message
 * and last-seen line. It then blocks and unblocks him. Each action goes through a confirmation
 * dialog. Its effect is checked twice: by which button the screen shows, and by whether bob still
 * sees alice.
 */
package com.solberix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.LoggedInTest;
import com.solberix.transports.CometserviceOneOnOne;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewUserProfileActivityTest extends LoggedInTest {

    /**
     * Throws ClassCastException if the view is not a TextView.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void buddysProfileShowsAndBlocksAndUnblocks() throws Exception {
        loginWithBuddy();
        session("bob", "pw");
        // Bob's status is set on the server, so the profile must fetch it rather than take it from
        // local data.
        server.setStatus("bob", "busy", "In a meeting");
        buddy(2, "bob", null);
        SingleChatActivity chat = Robolectric.buildActivity(SingleChatActivity.class, new Intent().putExtra("BUDDY_ID", 2L)).setup().get();
        shadowOf(chat).clickMenuItem(R.id.menuViewProfile);
        CometserviceOneOnOne.unsubscribe();
        ViewUserProfileActivity activity = next(ViewUserProfileActivity.class);
        // The profile's fields fill asynchronously, so the wait is on the status field; the other
        // fields are read only after it.
        waitFor(() -> "busy".equals(text(activity.statusView)));
        assertEquals("bob", text(activity.nameView));
        assertEquals("In a meeting", text(activity.statusMessageView));
        assertEquals(View.VISIBLE, activity.lastSeenView.getVisibility());

        activity.blockButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The swap of the two buttons marks the end of the server round trip, so the buddy check
        // below comes after it.
        waitFor(() -> activity.unblockButton.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.blockButton.getVisibility());
        // Null shows that the block reached the server: bob's buddy data no longer contains alice.
        assertNull(buddySeenBy("bob", "pw", "alice"));

        activity.unblockButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.blockButton.getVisibility() == View.VISIBLE);
        assertNotNull(buddySeenBy("bob", "pw", "alice"));
    }
}
