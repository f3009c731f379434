/*
 * Checks the chat settings screen of a logged-in alice. The notification switch writes
 * NOTIFICATION_ON as "0" or "1" and enables the sound check box only while it is on. Hiding last
 * seen is stored locally and reaches the server: bob's view of alice's profile loses its ls field,
 * and lastseen.php answers 0. A second visit to the screen confirms the stored choice is read
 * back.
 */
package com.solberix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;

import com.christlobby.chat.R;
import com.solberix.LoggedInTest;
import com.solberix.helpers.PreferenceHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatSettingsActivityTest extends LoggedInTest {

    @Test
    public void notificationsAndHiddenLastSeen() throws Exception {
        loginWithBuddy();
        ChatSettingsActivity activity = Robolectric.buildActivity(ChatSettingsActivity.class).setup().get();
        CompoundButton notifications = (CompoundButton) activity.findViewById(R.id.switchNotifications);
        // Notifications start on right after login.
        assertTrue(notifications.isChecked());
        notifications.setChecked(false);
        assertEquals("0", PreferenceHelper.get("NOTIFICATION_ON"));
        assertFalse(activity.findViewById(R.id.checkBoxNotificationSound).isEnabled());
        notifications.setChecked(true);
        assertEquals("1", PreferenceHelper.get("NOTIFICATION_ON"));
        assertTrue(activity.findViewById(R.id.checkBoxNotificationSound).isEnabled());

        String bob = session("bob", "pw");
        // Before the change, bob sees alice's last seen as the ls field of her profile.
        assertTrue(new JSONObject(as(bob, "profile.php", "id=1")).has("ls"));
        ((CompoundButton) activity.findViewById(R.id.switchHideLastSeen)).setChecked(true);
        // The preference is set after the switch changes, possibly later, so it is polled for
        // before bob queries the server.
        waitFor(() -> "1".equals(PreferenceHelper.get("LAST_SEEN_SETTING")));
        assertFalse(new JSONObject(as(bob, "profile.php", "id=1")).has("ls"));
        // A hidden last seen reads as 0 rather than as an error.
        assertEquals(0, new JSONObject(as(bob, "lastseen.php", "to=1")).getLong("lastseen"));
        // A new visit shows the choice kept.
        ChatSettingsActivity again = Robolectric.buildActivity(ChatSettingsActivity.class).setup().get();
        assertTrue(((CompoundButton) again.findViewById(R.id.switchHideLastSeen)).isChecked());
    }
}
