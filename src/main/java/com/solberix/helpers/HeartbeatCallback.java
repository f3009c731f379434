/*
 * Parses one heartbeat reply, writes each section it contains into storage in a fixed order, and
 * then saves the reply's timestamp. A new instance is made for each request, holding the chatroom
 * that request asked about. Control always returns to HeartbeatHelper.next, whether on success,
 * failure or a parse error, so polling keeps running. The static store helpers share one pattern:
 * update or create the stored row, delete rows missing from a full list, then broadcast.
 */
package com.solberix.helpers;

import android.content.Intent;

import com.solberix.activities.CometChatActivity;
import com.solberix.interfaces.VolleyAjaxCallbacks;
import com.solberix.models.Announcement;
import com.solberix.models.Buddy;
import com.solberix.models.Chatroom;
import com.solberix.models.ChatroomMessage;
import com.solberix.plugins.FileSharing;
import com.solberix.models.OneOnOneMessage;
import com.solberix.utils.Logger;
import com.solberix.utils.SessionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores what the heartbeat's answer says changed and broadcasts it: buddies and one-to-one
 * messages as ONE_ON_ONE_HEARTBEAT_UPDATAION, chatrooms as CHATROOM_HEARTBEAT_UPDATAION, new
 * announcements as the announcement badge, chatroom messages and the shown chatroom's members as
 * CHATROOM_HEARTBEAT_UPDATAION (chatroom messages also as NEW_CHATROOM_MESSAGE, for the main screen's
 * badge), the user's own info as REFRESH_USER_STATUS. Each broadcast but the members', the badge's
 * and the user's info (whose screens read them again when they come back) sets its missed flag,
 * which the screen that receives it clears.
 */
class HeartbeatCallback implements VolleyAjaxCallbacks {

    /**
     * The helper that sent the request; used to schedule the next request and to report lost
     * connectivity.
     */
    final HeartbeatHelper heartbeat;
    /** The chatroom the request asked about; its members are kept only while it is still the current one. */
    final long chatroom;

    HeartbeatCallback(HeartbeatHelper heartbeat, long chatroom) {
        this.heartbeat = heartbeat;
        this.chatroom = chatroom;
    }

    @Override
    public void successCallback(String response) {
        // A single try covers the whole reply. A JSONException in any section skips the sections
        // after it and the timestamp, while sections stored before it stay stored.
        try {
            JSONObject reply = new JSONObject(response);
            if (reply.has("buddylist")) {
                storeBuddies(reply.getJSONArray("buddylist"));
            }
            if (reply.has("messages")) {
                storeMessages(reply.getJSONArray("messages"));
            }
            if (reply.has("chatrooms")) {
                storeChatrooms(reply.getJSONArray("chatrooms"));
            }
            if (reply.has("announcements")) {
                storeAnnouncements(reply.getJSONArray("announcements"));
            }
            if (reply.has("chatroommessages")) {
                storeChatroomMessages(reply.getJSONArray("chatroommessages"));
            }
            // Compares the chatroom named in the request with the current one, so members of a
            // chatroom left while the request was in flight are dropped.
            if (reply.has("chatroommembers") && chatroom == SessionData.getInstance().getCurrentChatroom()) {
                PreferenceHelper.save("CHATROOM_MEMBERS", reply.getJSONArray("chatroommembers").toString());
                broadcast("CHATROOM_HEARTBEAT_UPDATAION", "REFRESH_CHATROOM_MEMBERS");
            }
            if (reply.has("userinfo")) {
                storeUserInfo(reply.getJSONObject("userinfo"));
            }
            // Saved last, and only if nothing above threw; a missing timestamp key throws too.
            // After a failed reply, the next request asks again from the old timestamp. Chatroom
            // messages and announcements are checked against stored rows, so a repeat does not add
            // them twice.
            PreferenceHelper.save("HEARTBEAT_TIMESTAMP", reply.getString("timestamp"));
        } catch (JSONException e) {
            Logger.error("heartbeat: " + e.getMessage());
        }
        // Runs after the catch, so a malformed reply does not stop the heartbeat.
        heartbeat.next();
    }

    @Override
    public void failCallback(String response, boolean isAborted) {
        // Only an aborted request is reported as no internet; any other failure just moves on to
        // the next heartbeat.
        if (isAborted) {
            heartbeat.noInternetCallback.noInternet();
        }
        heartbeat.next();
    }

    private static void broadcast(String action, String extra) {
        Intent intent = new Intent(action);
        intent.putExtra(extra, 1);
        // Sent through the context that PreferenceHelper holds, so no activity is needed.
        PreferenceHelper.getContext().sendBroadcast(intent);
    }

    /** The whole buddy list: buddies not in it are gone; unread counts stay. */
    private static void storeBuddies(JSONArray list) throws JSONException {
        // Collects the ids in the reply; any stored buddy not among them is deleted. For example,
        // stored buddies 4, 7 and 9 and a list of 4 and 9 delete buddy 7.
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < list.length(); i++) {
            ids.add(storeBuddy(list.getJSONObject(i)).buddyId);
        }
        for (Buddy buddy : Buddy.listAll(Buddy.class)) {
            if (!ids.contains(buddy.buddyId)) {
                buddy.delete();
            }
        }
        broadcast("ONE_ON_ONE_HEARTBEAT_UPDATAION", "REFRESH_FULL_BUDDY_LIST_FRAGMENT");
        SessionData.getInstance().setBuddyListBroadcastMissed(true);
        // A buddy came or went: the open chat shows when its buddy was last seen again
        PreferenceHelper.getContext().sendBroadcast(new Intent("EVENT_NEW_MESSAGE_ONE_ON_ONE").putExtra("SUBTITLE_CHANGE", "REFRESH_LASTSEEN"));
    }

    /** Stores the buddy the server describes ({"id", "n", "a", "s", "m", "ch"}); unread counts stay. */
    static Buddy storeBuddy(JSONObject json) throws JSONException {
        // Reuses the stored row when one exists, so fields this method does not set keep their
        // values.
        Buddy buddy = Buddy.getBuddyDetails(json.getLong("id"));
        if (buddy == null) {
            buddy = new Buddy();
            buddy.buddyId = json.getLong("id");
        }
        buddy.name = json.getString("n");
        // The avatar and cometid keys are optional and become null when missing; the other keys
        // are required and throw if absent.
        buddy.avatarURL = json.optString("a", null);
        buddy.status = json.getString("s");
        buddy.statusMessage = json.getString("m");
        buddy.cometid = json.optString("ch", null);
        buddy.save();
        return buddy;
    }

    /** Each new message is kept and counts as unread for its sender, unless the sender's chat is on screen, which shows it. */
    private static void storeMessages(JSONArray list) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            // Only messages that storeMessage reports as true are counted as unread, and each is
            // credited to the id in its from key.
            if (OneOnOneMessage.storeMessage(list.getJSONObject(i), SessionData.getInstance().getId())) {
                Buddy.countUnread(list.getJSONObject(i).getLong("from"));
            }
        }
        // Both broadcasts and both flags go out even when the list is empty: one for the buddy
        // tab's counts and one for an open chat.
        broadcast("ONE_ON_ONE_HEARTBEAT_UPDATAION", "NEW_MESSAGE");
        broadcast("EVENT_NEW_MESSAGE_ONE_ON_ONE", "NEW_MESSAGE");
        SessionData.getInstance().setOneToOneBroadCastMissed(true);
        SessionData.getInstance().setBuddyListBroadcastMissed(true);
    }

    /** The whole chatroom list: chatrooms not in it are gone; unread counts stay. */
    private static void storeChatrooms(JSONArray list) throws JSONException {
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.getJSONObject(i);
            Chatroom chatroom = Chatroom.getChatroomDetails(json.getLong("id"));
            if (chatroom == null) {
                chatroom = new Chatroom();
                chatroom.chatroomId = json.getLong("id");
            }
            chatroom.name = json.getString("name");
            // Type 1 marks a protected chatroom, for which the chatroom tab asks a password.
            chatroom.type = json.getInt("type");
            chatroom.createdBy = json.getInt("createdby");
            chatroom.onlineCount = json.getInt("online");
            chatroom.save();
            ids.add(chatroom.chatroomId);
        }
        for (Chatroom chatroom : Chatroom.listAll(Chatroom.class)) {
            if (!ids.contains(chatroom.chatroomId)) {
                chatroom.delete();
            }
        }
        broadcast("CHATROOM_HEARTBEAT_UPDATAION", "REFRESH_FULL_CHATROOM_LIST_FRAGMENT");
        SessionData.getInstance().setChatroomListBroadcastMissed(true);
    }

    /** The other members' chatroom messages, each stored once and unread for its chatroom unless it is on screen; the chatroom screen, list and the main screen's badge reload. */
    private static void storeChatroomMessages(JSONArray list) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.getJSONObject(i);
            // Deduplicated by the pair of message id and room id, so a repeated reply stores
            // nothing twice.
            if (!ChatroomMessage.exists(json.getLong("id"), json.getLong("roomid"))) {
                ChatroomMessage message = new ChatroomMessage();
                message.remoteId = json.getLong("id");
                message.chatroomId = json.getLong("roomid");
                message.fromId = json.getLong("from");
                message.fromName = json.getString("fromname");
                // FileSharing.received returns the type, the text and the image URL, in that
                // order.
                String[] media = FileSharing.received(json);
                message.type = media[0];
                message.message = media[1];
                message.imageUrl = media[2];
                message.sentTimestamp = json.getLong("sent");
                message.save();
                Chatroom chatroom = Chatroom.getChatroomDetails(message.chatroomId);
                // A message for a chatroom that is not stored yet is kept but not counted
                // anywhere.
                if (chatroom != null && chatroom.chatroomId != SessionData.getInstance().getChatroomOnScreen()) {
                    chatroom.unreadCount++;
                    chatroom.save();
                }
            }
        }
        broadcast("CHATROOM_HEARTBEAT_UPDATAION", "NEW_MESSAGE");
        broadcast("CHATROOM_HEARTBEAT_UPDATAION", "REFRESH_FULL_CHATROOM_LIST_FRAGMENT");
        broadcast("ONE_ON_ONE_HEARTBEAT_UPDATAION", "NEW_CHATROOM_MESSAGE");
        SessionData.getInstance().setChatroomBroadcastMissed(true);
        SessionData.getInstance().setChatroomListBroadcastMissed(true);
    }

    /** New announcements are kept and raise the announcement badge. */
    private static void storeAnnouncements(JSONArray list) throws JSONException {
        // Counts only announcements not already stored. For example, with a badge of 2, a reply of
        // three announcements of which one is already known adds 2 and saves 4.
        int added = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject json = list.getJSONObject(i);
            if (!Announcement.exists(json.getLong("id"))) {
                Announcement announcement = new Announcement();
                announcement.announcementId = json.getLong("id");
                announcement.message = json.getString("message");
                announcement.save();
                added++;
            }
        }
        // With nothing new, the badge stays unchanged and no broadcast is sent.
        if (added > 0) {
            PreferenceHelper.save("ANN_BADGE_COUNT", CometChatActivity.getAnnouncementBadgeCount() + added);
            broadcast("ONE_ON_ONE_HEARTBEAT_UPDATAION", "REFRESH_ANNOUNCEMENT_BADGE");
            SessionData.getInstance().setAnnouncementListBroadcastMissed(true);
        }
    }

    /** The user's own name, status, status message and avatar; the settings show them. */
    private static void storeUserInfo(JSONObject json) throws JSONException {
        SessionData.getInstance().setName(json.getString("n"));
        SessionData.getInstance().setStatus(json.getString("s"));
        SessionData.getInstance().setStatusMessage(json.getString("m"));
        // The avatar link is optional and stored as null when absent; the other keys are required.
        SessionData.getInstance().setAvatarLink(json.optString("a", null));
        broadcast("ONE_ON_ONE_HEARTBEAT_UPDATAION", "REFRESH_USER_STATUS");
    }
}
