/*
 * Starts chatroom operations on the server. Joining posts the id, the password and the encrypted
 * flag, and ChatroomJoinReplyCallback finishes the work. Renaming builds a dialog whose buttons
 * are wired to a dismiss listener and to ChatroomRenameRequest; the dialog is kept in a static
 * field so the rename reply can close it. Deleting asks for confirmation and leaves the request to
 * ChatroomDeleteClickListener.
 */
package com.solberix.plugins;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.christlobby.chat.R;
import com.solberix.factories.URLFactory;
import com.solberix.helpers.VolleyHelper;
import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.models.Chatroom;

/**
 * Joins chatrooms, and renames or deletes those the user created, on the server.
 */
public class ChatroomManager {

	/** The rename dialog on screen; ChatroomRenameCallback closes it. */
	static AlertDialog chatroomDialog;

	/**
	 * Joins the chatroom and opens it. passwordEncrypted is 1 when the password is already the
	 * SHA-1 that the server keeps (as an invitation carries it), 0 when the user typed it.
	 */
	public static void joinChatroom(long chatroomId, String chatroomName, String password, int passwordEncrypted, Context context, CometchatCallbacks callbacks) {
		VolleyHelper volleyHelper = new VolleyHelper(context, URLFactory.getJoinChatroomURL(), new ChatroomJoinReplyCallback(context, chatroomId, chatroomName, callbacks));
		volleyHelper.addNameValuePair("id", chatroomId);
		volleyHelper.addNameValuePair("password", password);
		volleyHelper.addNameValuePair("encrypted", passwordEncrypted);
		volleyHelper.sendAjax();
	}

	/** Asks for the new name in a dialog; its rename button sends it. */
	public static void renameChatroom(Context context, long chatroomId, String chatroomName, Chatroom chatroom) {
		// Inflated with a null parent because the dialog, not a view group, hosts the view.
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_rename_chatroom, null);
		EditText nameField = (EditText) view.findViewById(R.id.editTextChatroomName);
		// Prefilled with the current name; ChatroomRenameRequest reads this same field when the
		// rename button is pressed.
		nameField.setText(chatroomName);
		// Created before the listeners are set, because the cancel listener needs the dialog to
		// dismiss. Storing it in the static field replaces any earlier rename dialog's reference.
		chatroomDialog = new AlertDialog.Builder(context).setView(view).create();
		view.findViewById(R.id.buttonRenameCancel).setOnClickListener(new DismissDialogClickListener(chatroomDialog));
		view.findViewById(R.id.buttonRenameChatroom).setOnClickListener(new ChatroomRenameRequest(chatroomId, chatroom, nameField));
		chatroomDialog.show();
	}

	/** Asks the user to confirm; the confirmation deletes the chatroom on the server. */
	public static void deleteChatroom(Context context, long chatroomId) {
		// Nothing is sent until the positive button is pressed; the cancel button has a null
		// listener, so it only closes the dialog.
		new AlertDialog.Builder(context)
				.setMessage(R.string.delete_chatroom)
				.setPositiveButton(R.string.delete, new ChatroomDeleteClickListener(chatroomId))
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
}
