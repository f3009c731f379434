/*
 * Opens the file attached to a chatroom message by taking the path out of the message body and
 * handing it to FileOpenIntentHelper.
 */
package com.solberix.adapters;

import android.view.View;

import com.solberix.helpers.FileOpenIntentHelper;
import com.solberix.models.ChatroomMessage;
import com.solberix.utils.Logger;

class ChatroomFileClickListener implements View.OnClickListener {
    final ChatroomMessageAdapter adapter;
    final ChatroomMessage message;

    ChatroomFileClickListener(ChatroomMessageAdapter adapter, ChatroomMessage message) {
        this.adapter = adapter;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        String fileName, destPath;
        // The body must contain a '#'. The text after the first '#', up to any next one, is the
        // path: "x#/docs/a.pdf " gives "/docs/a.pdf" after trim.
        fileName = message.message.split("#")[1];
        destPath = fileName.trim();
        Logger.error("path =" + destPath);

        try {
            FileOpenIntentHelper.openFile(v.getContext(), destPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
