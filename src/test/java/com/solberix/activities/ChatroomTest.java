package com.solberix.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.christlobby.chat.R;
import com.solberix.LoggedInTest;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Tests of the chatroom screens: the user opens a chatroom from the chatroom list of the main
 * screen (whose heartbeat keeps the chatroom current); the other members act on the stand-in.
 */
abstract class ChatroomTest extends LoggedInTest {

    /** The main screen; its chatroom list's row of that chatroom joined (with its password, if given). */
    ChatroomActivity openRoom(String name, String password) {
        CometChatActivity main = Robolectric.buildActivity(CometChatActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.listViewChatrooms);
        int[] row = {-1};
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.textviewChatroomName)).getText().toString())) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        });
        list.performItemClick(list.getChildAt(row[0]), row[0], 0);
        if (password != null) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(password);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        return next(ChatroomActivity.class);
    }
}
