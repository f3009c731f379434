/*
 * Receives one-on-one chat broadcasts and updates the open chat screen according to which extra
 * the intent carries. NEW_MESSAGE reloads the whole conversation from storage, then either stamps
 * every message with tick value 3 or, when enabled, sends a read tick for the newest incoming
 * message over the configured transport, and finally refills the adapter. VIDEO_SENDING appends a
 * locally built message, UNSUPPORTED_SMILEY_DOWNLOADED redraws the list, and SUBTITLE_CHANGE
 * drives the typing subtitle and last-seen text. Only the first matching extra in that order is
 * handled, and any exception is printed and swallowed.
 */
package com.solberix.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.solberix.helpers.PreferenceHelper;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.models.OneOnOneMessage;
import com.solberix.transports.CometserviceOneOnOne;
import com.solberix.transports.WebsyncOneOnOne;
import com.solberix.utils.CommonUtils;
import com.solberix.utils.SessionData;
import com.solberix.utils.TimerClass;

import java.util.Iterator;

class ChatBroadcastReceiver2 extends BroadcastReceiver {

    final SingleChatActivity activity;

    ChatBroadcastReceiver2(SingleChatActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            // The session's missed flag is cleared on every delivery, before any branch runs.
            SessionData.getInstance().setOneToOneBroadCastMissed(false);
            if (intent.hasExtra("NEW_MESSAGE")) {
                // The activity's list is replaced with everything stored for this user and buddy,
                // which the adapter refill below then shows.
                activity.messageList =
                        OneOnOneMessage.getAllMessages(activity.sessionData.getId(),
                                activity.buddyId);
                if (intent.hasExtra("MESSAGE_TICK")) {
                    // A MESSAGE_READ tick stamps every message of this chat with tick value 3,
                    // saving only those whose value differs.
                    if (intent.getStringExtra("MESSAGE_TICK").equals("MESSAGE_READ")) {
                        Iterator<OneOnOneMessage> iterator = activity.messageList.iterator();
                        do {
                            if (!iterator.hasNext()) {
                                break;
                            }
                            OneOnOneMessage message = iterator.next();
                            if (message.messagetick != 3) {
                                message.messagetick = 3;
                                message.save();
                            }
                        } while (true);
                    }
                } else if (!activity.suppressStatusMessages &&
                        !TextUtils.isEmpty(SingleChatActivity.buddy.cometid) &&
                        Integer.parseInt(
                                PreferenceHelper.get(
                                        "READ_TICK_ON"))
                                == 1) {
                    // Reached only for NEW_MESSAGE without MESSAGE_TICK, when status messages are
                    // not suppressed, the buddy has a comet id and READ_TICK_ON parses to 1.
                    int count = activity.messageList.size();
                    if (count != 0) {
                        OneOnOneMessage lastMessage =
                                activity.messageList
                                        .get(count - 1);
                        // Only the newest row is checked: if it came from the buddy (self is 0)
                        // and its tick is not 3, its remoteId goes back as a read tick; e.g. with
                        // 12 messages, index 11 is tested.
                        if (lastMessage != null &&
                                lastMessage.self == 0 && lastMessage.messagetick != 3) {
                            // The transport setting picks the channel; any value other than the
                            // two named ones sends nothing.
                            String transport = activity.config.getTRANSPORT();
                            if (transport.equals("cometservice")) {
                                CometserviceOneOnOne.sendMessage(SingleChatActivity.buddy.cometid,
                                        CommonUtils.getReadTickMessage(String
                                                .valueOf(lastMessage.remoteId)));
                            } else if (transport.equals(
                                    "cometservice-selfhosted")) {
                                WebsyncOneOnOne.getInstance().publish(SingleChatActivity.buddy.cometid,
                                        CommonUtils
                                                .getReadTickMessage(String
                                                        .valueOf(
                                                                lastMessage.remoteId)));
                            }
                        }
                    }
                }
                // Clearing and re-adding the whole list, then selecting the last row, scrolls the
                // view to the newest message.
                activity.messageAdapter.clear();
                activity.messageAdapter.addAll(activity.messageList);
                activity.messageListView.setSelection(activity.messageAdapter.getCount() - 1);
            } else if (intent.hasExtra("IMAGE_SENDING")) {
                // nothing to do while an image is being sent
            } else if (intent
                    .hasExtra("UNSUPPORTED_SMILEY_DOWNLOADED")) {
                // Redraws existing rows so newly downloaded smileys can show.
                activity.messageAdapter.notifyDataSetChanged();
            } else if (intent.hasExtra("VIDEO_SENDING")) {
                // Builds a message from the intent's name extra and the current time, with the
                // remaining fields fixed, and appends it through addMessageToList.
                OneOnOneMessage sendingVideo =
                        new OneOnOneMessage(0L, activity.sessionData.getId(),
                                activity.buddyId, intent.getStringExtra("name"),
                                System.currentTimeMillis(),
                                1, 1, "6", "", 0, 1);
                activity.addMessageToList(sendingVideo);
            } else if (intent.hasExtra("SUBTITLE_CHANGE")) {
                String subtitleChange = intent.getStringExtra("SUBTITLE_CHANGE");
                // Typing start is acted on only when BUDDY_ID matches this chat; a missing extra
                // reads as 0.
                long buddyId = intent.getLongExtra("BUDDY_ID", 0L);
                if (subtitleChange.equals("TYPING_START") &&
                        buddyId == activity.buddyId) {


                    // The subtitle changes only when typing is enabled in the server config and
                    // the local TYPING_SETTING is 1; get157 supplies the localized text, otherwise
                    // typing... is shown.
                    if (JsonPhp.getInstance().getConfig().gettypingEnabled() != null &&
                            JsonPhp
                                    .getInstance()
                                    .getConfig()
                                    .gettypingEnabled()
                                    .equals("1")) {
                        if (PreferenceHelper.get("TYPING_SETTING") != null &&
                                PreferenceHelper.get("TYPING_SETTING").equals("1")) {
                            activity.setActioBarSubtitle((activity.language
                                    .getMobile().get157() == null ? "typing..."
                                    : activity.language.getMobile()
                                    .get157()));
                        }
                    }
                    // A timer for this buddy starts whether or not the subtitle changed; its
                    // TypingStopCallback broadcasts TYPING_STOP for this buddy and refreshes last
                    // seen.
                    TimerClass timer =
                            new TimerClass(activity.buddyId);
                    timer.setTimer(new TypingStopCallback(this));
                } else if (subtitleChange.equals("TYPING_STOP")) {
                    if (JsonPhp.getInstance().getConfig().gettypingEnabled() != null &&
                            JsonPhp
                                    .getInstance()
                                    .getConfig()
                                    .gettypingEnabled()
                                    .equals("1")) {
                        if (PreferenceHelper.get("TYPING_SETTING") != null &&
                                PreferenceHelper.get("TYPING_SETTING").equals("1")) {
                            activity.setActioBarSubtitle("");
                        }
                    }
                    activity.updateLastSeen();
                } else if (subtitleChange.equals("REFRESH_LASTSEEN"))
                    activity.updateLastSeen();
            }
        } catch (Exception e) {
            // Any failure, such as a non-numeric READ_TICK_ON or a missing SUBTITLE_CHANGE value,
            // is printed and the rest of the broadcast is dropped.
            e.printStackTrace();
        }
    }
}
