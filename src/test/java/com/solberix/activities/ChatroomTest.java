/*
 * Gives chatroom tests one way in: build the main screen, wait for the named chatroom's row to
 * appear in its list, click it, answer the password dialog when a password is given, and take the
 * chatroom screen that opens next. Subclasses call openRoom after logging in and preparing the
 * room on the server.
 */
package com.solberix.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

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
        View[] row = new View[1];
        // The list fills asynchronously, so the row is polled until found. The one-element array
        // lets the lambda hand the found view out, since a lambda cannot assign a local variable.
        waitFor(() -> (row[0] = chatroomRow(list, name)) != null);
        list.performItemClick(row[0], list.indexOfChild(row[0]), 0);
        if (password != null) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(password);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        return next(ChatroomActivity.class);
    }
}
