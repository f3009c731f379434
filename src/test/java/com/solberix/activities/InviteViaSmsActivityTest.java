/*
 * Tests inviting phone contacts by SMS from the main screen's menu. A content provider registered
 * under the contacts authority serves rows the test sets, so the invite screen loads a known list.
 * A picked contact receives the invitation text with the site URL. An empty list disables the
 * picker and shows a toast.
 */
package com.solberix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;

import com.christlobby.chat.R;
import com.solberix.LoggedInTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InviteViaSmsActivityTest extends LoggedInTest {

    /** The phone's contacts: name and number of each. */
    public static class Contacts extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself. It is set before the
         * provider is registered and read on every query.
         */
        static String[][] rows = {};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each row's values fill the requested columns in order, so a row reads as name then
            // number only when the screen asks for two columns in that order.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private InviteViaSmsActivity open(String[][] contacts) throws Exception {
        server.addUser("alice", "secret");
        login("alice", "secret");
        Contacts.rows = contacts;
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        CometChatActivity main = Robolectric.buildActivity(CometChatActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_invite_sms);
        InviteViaSmsActivity invite = next(InviteViaSmsActivity.class);
        // The contacts load in the background, and the screen is ready once its progress wheel is
        // gone.
        waitFor(() -> invite.findViewById(R.id.progressWheelContacts).getVisibility() == View.GONE);
        return invite;
    }

    @Test
    public void chosenContactsGetTheInvitationBySms() throws Exception {
        InviteViaSmsActivity invite = open(new String[][]{{"Dan", "+15550001"}, {"Eve", "+15550002"}});
        assertTrue(invite.contactsView.isEnabled());
        assertEquals(2, invite.adapter.getCount());
        // Only the second contact is picked, so the last SMS must go to its number.
        invite.contactsView.addObject(invite.adapter.getItem(1));
        // Idling the main looper runs the work the pick queued before the send button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        invite.findViewById(R.id.buttonInviteSms).performClick();

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+15550002", sms.getDestinationAddress());
        assertEquals("Let's chat! Join me at " + server.siteURL(), sms.getText());
        assertTrue(invite.isFinishing());
    }

    @Test
    public void phoneWithoutContactsOnlyTellsSo() throws Exception {
        InviteViaSmsActivity invite = open(new String[][]{});
        assertFalse(invite.contactsView.isEnabled());
        assertEquals("No contacts found on this phone", ShadowToast.getTextOfLatestToast());
    }
}
