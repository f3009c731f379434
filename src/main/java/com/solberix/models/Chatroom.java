/*
 * A Sugar record of a chatroom, looked up and deleted by the server's chatroomId. The list is read
 * ordered by name, and getUnreadCount counts chatrooms, not messages.
 */
package com.solberix.models;

import com.orm.SugarRecord;

import java.util.List;

/**
 * A chatroom of the site, as the chatroom list shows it, stored on the device.
 */
public class Chatroom extends SugarRecord {
	public long chatroomId;
	public String name;
	/** 1: protected by a password. */
	public int type;
	/** 1: created by the logged-in user, who may rename or delete it. */
	public int createdBy;
	public int onlineCount;
	public int unreadCount;

	public Chatroom() {
	}

	public static Chatroom getChatroomDetails(long chatroomId) {
		List<Chatroom> found = find(Chatroom.class, "chatroom_id = ?", String.valueOf(chatroomId));
		// Returns null when the chatroom is not stored, and the first match when there are
		// several.
		return found.isEmpty() ? null : found.get(0);
	}

	public static List<Chatroom> getAllChatrooms() {
		return find(Chatroom.class, null, null, null, "name", null);
	}

	/** How many chatrooms have unread messages. */
	public static int getUnreadCount() {
		return (int) count(Chatroom.class, "unread_count > 0", null);
	}

	public static void deleteChatroom(long chatroomId) {
		deleteAll(Chatroom.class, "chatroom_id = ?", String.valueOf(chatroomId));
	}
}
