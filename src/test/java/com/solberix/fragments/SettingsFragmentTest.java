/*
 * Opens the main screen straight on its settings tab and drives each setting through its dialog or
 * screen. Each change is then checked in three places: the label on screen, the stored preference
 * or session value, and what buddy bob sees of alice on the server. The last test checks that
 * refused changes leave all of these untouched. Dialogs are found through the newest one shown, so
 * each helper reads the dialog just opened by its tap.
 */
package com.solberix.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.LoggedInTest;
import com.solberix.activities.ChatSettingsActivity;
import com.solberix.activities.CometChatActivity;
import com.solberix.activities.ChatroomActivity;
import com.solberix.activities.WallpaperActivity;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.utils.SessionData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest extends LoggedInTest {

    /**
     * Built fresh for each test by openSettings and shared by the helpers.
     */
    private CometChatActivity activity;

    @Before
    public void openSettings() throws Exception {
        loginWithBuddy();
        // The extra makes the main screen open on its settings tab.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CometChatActivity.class).putExtra("OPEN_SETTINGS", "1");
        activity = Robolectric.buildActivity(CometChatActivity.class, intent).setup().get();
        // The settings labels are filled from session data, so tests start only after the user's
        // name has loaded.
        waitFor(() -> SessionData.getInstance().getName() != null);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the row, types the text into its dialog and submits it; the dialog. */
    private AlertDialog type(int row, String text) {
        // Does not wait: the caller either waits for the dialog to close or checks that it stays
        // open.
        activity.findViewById(row).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** Picks the file's picture as the avatar, as the gallery hands it back; waits for the server's reply. */
    private void pickAvatar(byte[] picture) throws Exception {
        // The file keeps a .jpg ending whatever bytes are written, so both a real picture and
        // plain text go through the same pick.
        File file = File.createTempFile("picked", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(picture);
        }
        // Clears older log lines, so a reply logged by an earlier pick cannot end the wait below
        // early.
        ShadowLog.clear();
        activity.findViewById(R.id.imageViewSettingsAvatar).performClick();
        // The avatar tap starts a chooser for a result; its intent is the one the result is fed
        // back to.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The wait ends on the app's own log of the server reply, since a refused upload changes
        // nothing else that could be waited on.
        waitFor(() -> ShadowLog.getLogsForTag("Chat").stream().anyMatch(log -> log.msg.startsWith("Response of change avatar")));
    }

    @Test
    public void statusIsSentShownAndSeenByBuddies() throws Exception {
        assertEquals("Available", text(R.id.textViewSettingsStatus));
        activity.findViewById(R.id.textViewSettingsStatus).performClick();
        // Item 1 of the status list is Busy; the label is capitalised while the stored and sent
        // values are lower case.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> "Busy".equals(text(R.id.textViewSettingsStatus)));
        assertEquals("busy", PreferenceHelper.get("STATUS"));
        assertEquals("busy", SessionData.getInstance().getStatus());
        // In the buddy data "s" holds the status, "m" the status message and "a" the avatar link.
        assertEquals("busy", buddySeenBy("bob", "pw", "alice").getString("s"));

        // Invisible: buddies see the user offline.
        activity.findViewById(R.id.textViewSettingsStatus).performClick();
        // Item 2 is Invisible, which buddies receive as "offline".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(() -> "Invisible".equals(text(R.id.textViewSettingsStatus)));
        assertEquals("offline", buddySeenBy("bob", "pw", "alice").getString("s"));

        // A status message set elsewhere shows after the next update.
        server.setStatus("alice", "available", "Back at my desk");
        // Set on the server directly, so only an update can bring the message to the screen.
        nextUpdate(() -> "Back at my desk".equals(text(R.id.textViewSettingsStatusMessage)));
    }

    @Test
    public void statusMessageIsAppliedOnceTheServerTookIt() throws Exception {
        AlertDialog dialog = type(R.id.textViewSettingsStatusMessage, "Out for lunch");
        // The dialog closes once the server has taken the message, so all three checks below can
        // read at once.
        waitFor(() -> !dialog.isShowing());
        assertEquals("Out for lunch", text(R.id.textViewSettingsStatusMessage));
        assertEquals("Out for lunch", PreferenceHelper.get("STATUS_MESSAGE"));
        assertEquals("Out for lunch", buddySeenBy("bob", "pw", "alice").getString("m"));
    }

    @Test
    public void nameIsShownAndSaved() throws Exception {
        assertEquals("alice", text(R.id.textViewSettingsName));
        AlertDialog dialog = type(R.id.textViewSettingsName, "Alice Smith");
        waitFor(() -> !dialog.isShowing());
        assertEquals("Alice Smith", text(R.id.textViewSettingsName));
        assertEquals("Alice Smith", PreferenceHelper.get("USER_NAME"));
        // A non-null result for the new name shows that bob sees alice under it.
        assertNotNull(buddySeenBy("bob", "pw", "Alice Smith"));
    }

    @Test
    public void avatarIsUploadedAndItsLinkKept() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 4 black PNG, small and valid, so the server takes it.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        pickAvatar(png.toByteArray());
        assertNotNull(SessionData.getInstance().getAvatarLink());
        assertEquals(SessionData.getInstance().getAvatarLink(), buddySeenBy("bob", "pw", "alice").getString("a"));
        // The link is fetched and compared byte for byte, so the server stored exactly the
        // uploaded picture.
        assertArrayEquals(png.toByteArray(), new URL(SessionData.getInstance().getAvatarLink()).openStream().readAllBytes());
    }

    @Test
    public void languageIsSavedAndDialogsClose() {
        activity.findViewById(R.id.textViewSettingsLanguage).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 of the language list stores "German".
        shadowOf(dialog).clickOnItem(2);
        // Dismissal is posted to the main looper, so it is idled before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("German", PreferenceHelper.get("SELECTED_LANGUAGE_ONO"));
        assertFalse(dialog.isShowing());

        activity.findViewById(R.id.textViewSettingsStatus).performClick();
        AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button closes the status dialog without choosing anything.
        status.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(status.isShowing());
    }

    @Test
    public void wallpaperChosenInItsListShowsBehindTheChats() {
        activity.findViewById(R.id.textViewSettingsWallpaper).performClick();
        WallpaperActivity wallpapers = next(WallpaperActivity.class);
        ListView list = (ListView) wallpapers.findViewById(R.id.listViewWallpapers);
        // Three wallpapers are listed; row 1 is Meadow.
        assertEquals(3, list.getChildCount());
        assertEquals("Meadow", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertTrue(wallpapers.isFinishing());

        // New activities are built after the choice, so the check covers the wallpaper being read
        // when a screen is created.
        CometChatActivity main = Robolectric.buildActivity(CometChatActivity.class).setup().get();
        // The wallpaper is set on the parent of the buddy list, not on the list itself.
        View chats = ((View) main.findViewById(R.id.listViewBuddies).getParent());
        assertEquals(R.drawable.wallpaper_meadow, shadowOf(chats.getBackground()).getCreatedFromResId());
        ChatroomActivity room = Robolectric.buildActivity(ChatroomActivity.class).setup().get();
        assertEquals(R.drawable.wallpaper_meadow, shadowOf(room.findViewById(R.id.listViewChatroomMessages).getBackground()).getCreatedFromResId());
    }

    @Test
    public void refusedChangesLeaveEverythingAsItWas() throws Exception {
        // An empty name is refused before it is sent.
        AlertDialog dialog = type(R.id.textViewSettingsName, "  ");
        // A name of only spaces counts as empty, is refused with a toast, and the dialog stays
        // open.
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("alice", text(R.id.textViewSettingsName));
        // Bob still sees alice under her old name, so nothing reached the server.
        assertNotNull(buddySeenBy("bob", "pw", "alice"));

        // A picture the server does not take (status "0") changes no avatar.
        pickAvatar("not a picture".getBytes());
        assertNull(SessionData.getInstance().getAvatarLink());
        // Neither the session nor the server gained an avatar from the refused upload.
        assertNull(server.avatarOf("alice"));

        // Hiding the last seen time fails where the site does not allow it: the switch goes back.
        server.setLastSeenHiding(false);
        activity.findViewById(R.id.textViewSettingsChat).performClick();
        ChatSettingsActivity settings = next(ChatSettingsActivity.class);
        CompoundButton hide = (CompoundButton) settings.findViewById(R.id.switchHideLastSeen);
        hide.setChecked(true);
        // The switch is turned back once the server refuses.
        waitFor(() -> !hide.isChecked());
        // Going back sends nothing, so no answer stores a setting afterwards.
        long end = System.currentTimeMillis() + 1000;
        // The condition only turns true after the second has passed, so this wait is a one-second
        // pause that gives any late answer time to arrive.
        waitFor(() -> System.currentTimeMillis() > end);
        // An empty preference means no setting was ever stored.
        assertEquals("", PreferenceHelper.get("LAST_SEEN_SETTING"));
    }
}
