package com.solberix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.LoggedInTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewUserProfileActivityTest extends LoggedInTest {

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void buddysProfileShowsAndBlocksAndUnblocks() throws Exception {
        loginWithBuddy();
        long bobId = new JSONObject(post("login.php", "username=bob&password=pw")).getLong("id");
        server.setStatus("bob", "busy", "In a meeting");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewUserProfileActivity.class).putExtra("BUDDY_ID", bobId);
        ViewUserProfileActivity activity = Robolectric.buildActivity(ViewUserProfileActivity.class, intent).setup().get();
        waitFor(() -> "bob".equals(text(activity.nameView)));
        assertEquals("busy", text(activity.statusView));
        assertEquals("In a meeting", text(activity.statusMessageView));
        assertEquals(View.VISIBLE, activity.lastSeenView.getVisibility());

        activity.blockButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.unblockButton.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.blockButton.getVisibility());
        assertNull(buddySeenBy("bob", "pw", "alice"));

        activity.unblockButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.blockButton.getVisibility() == View.VISIBLE);
        assertNotNull(buddySeenBy("bob", "pw", "alice"));
    }
}
