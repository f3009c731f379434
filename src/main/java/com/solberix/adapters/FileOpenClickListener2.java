/*
 * Opens a one-to-one message's file by passing the message body as the path to
 * FileOpenIntentHelper. Any exception it throws is printed, and the tap then does nothing more.
 */
package com.solberix.adapters;

import android.view.View;

import com.solberix.helpers.FileOpenIntentHelper;
import com.solberix.models.OneOnOneMessage;

class FileOpenClickListener2 implements View.OnClickListener {

    final OneToOneMessageAdapter adapter;
    final OneOnOneMessage message;

    FileOpenClickListener2(OneToOneMessageAdapter adapter, OneOnOneMessage message) {
        this.adapter = adapter;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        try {
            FileOpenIntentHelper.openFile(v.getContext(), message.message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
