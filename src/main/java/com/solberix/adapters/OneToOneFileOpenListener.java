/*
 * Handles a click by opening the file whose path is the second '#'-separated field of a one-to-one
 * message, logging that path before passing it to FileOpenIntentHelper.
 */
package com.solberix.adapters;

import android.view.View;

import com.solberix.helpers.FileOpenIntentHelper;
import com.solberix.models.OneOnOneMessage;
import com.solberix.utils.Logger;

class OneToOneFileOpenListener implements View.OnClickListener {
  final OneToOneMessageAdapter adapter;
  final OneOnOneMessage message;

  OneToOneFileOpenListener(OneToOneMessageAdapter adapter, OneOnOneMessage message) {
    this.adapter = adapter;
    this.message = message;
  }

  @Override
  public void onClick(View v) {
    // For example, "x# /a/b.pdf" yields "/a/b.pdf". Text with no '#' has no split[1] and throws
    // here, outside the try.
    String split[] = message.message.split("#");
    String filePath = split[1].trim();
    Logger.error("path =" + filePath);
    try {
      FileOpenIntentHelper.openFile(v.getContext(), filePath);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
