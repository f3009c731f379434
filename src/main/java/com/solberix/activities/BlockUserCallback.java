/*
 * Completion callback for a block request. On success it hides the buddy locally, broadcasts a
 * full buddy-list refresh and then closes the dialog and the chat screen; on failure it closes the
 * dialog and shows a toast.
 */
package com.solberix.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Toast;

import com.solberix.interfaces.CometchatCallbacks;
import com.solberix.models.Buddy;

class BlockUserCallback implements CometchatCallbacks {

    final SingleChatActivity activity;
    final AlertDialog dialog;


    BlockUserCallback(SingleChatActivity activity,
                      AlertDialog dialog) {

        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void successCallback() {
        try {
            // The shared static buddy is loaded by buddyId when not yet set, so the update below
            // has a record to change.
            if (SingleChatActivity.buddy == null) {
                SingleChatActivity.buddy =
                        Buddy.getBuddyDetails(activity.buddyId);

            }
            // The showuser value of 0 is saved before the refresh broadcast goes out.
            SingleChatActivity.buddy.showuser = 0;
            SingleChatActivity.buddy.save();




            Intent broadCastingIntent =
                    new Intent("ONE_ON_ONE_HEARTBEAT_UPDATAION");
            broadCastingIntent.putExtra(
                    "REFRESH_FULL_BUDDY_LIST_FRAGMENT", 1);
            activity.sendBroadcast(broadCastingIntent);
            activity.sessionData.setBuddyListBroadcastMissed(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Dismiss and finish sit after the try block, so the dialog closes and the screen ends
        // even when the update throws.
        dialog.dismiss();
        activity.finish();
    }

    @Override
    public void failCallback() {
        dialog.dismiss();
        // Uses the localized get69 text when present, otherwise a fixed English message.
        Toast.makeText(
                activity.getApplicationContext(),
                (activity.language.getMobile().get69() == null ? "Error while blocking error"
                        : activity.language.getMobile().get69()),
                Toast.LENGTH_SHORT).show();

    }
}
