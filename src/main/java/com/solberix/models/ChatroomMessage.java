/*
 * A Sugar record of a chatroom message. exists checks the server id within one chatroom, so the
 * same remoteId in two chatrooms counts as two messages. getAllMessages reads newest first with a
 * limit, then reverses the list so the oldest message of that window comes first.
 */
package com.solberix.models;

import com.orm.SugarRecord;
import com.solberix.helpers.PreferenceHelper;

import java.util.Collections;
import java.util.List;

/**
 * A message of a chatroom, stored on the device: the user's own ones as they are sent, the other
 * members' ones as the change feed brings them.
 */
public class ChatroomMessage extends SugarRecord {
	/** The server's id of the message; null until the server took it. */
	public Long remoteId;
	public long chatroomId;
	public long fromId;
	public String fromName;
	public String message;
	public long sentTimestamp;
	/** What the row shows: "0" text (a sticker is one too), else a media type of FileSharing. */
	public String type = "0";
	public String imageUrl;

	public static boolean exists(long remoteId, long chatroomId) {
		return count(ChatroomMessage.class, "remote_id = ? AND chatroom_id = ?",
				new String[]{String.valueOf(remoteId), String.valueOf(chatroomId)}) > 0;
	}

	/**
	 * The chatroom's newest messages, oldest first: as many as the chatroom screen's window
	 * (LOAD_EARLIER_COUNT_CHAROOM) holds, fewer when the chatroom has no more.
	 */
	public static List<ChatroomMessage> getAllMessages(long chatroomId) {
		// id DESC breaks ties between equal timestamps, so the window's cut and order stay stable;
		// the saved preference string is passed as the query's limit.
		List<ChatroomMessage> messages = find(ChatroomMessage.class, "chatroom_id = ?",
				new String[]{String.valueOf(chatroomId)}, null, "sent_timestamp DESC, id DESC",
				PreferenceHelper.get("LOAD_EARLIER_COUNT_CHAROOM"));
		Collections.reverse(messages);
		return messages;
	}
}
