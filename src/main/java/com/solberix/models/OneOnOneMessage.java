/*
 * Mapped to the ONE_ON_ONE_MESSAGE table without extending SugarRecord: it declares its own id and
 * calls SugarRecord's static methods, passing itself to save. storeMessage turns one server
 * message into a row and skips any it already holds. getAllMessages reads the conversation in both
 * directions as a window of the latest rows.
 */
package com.solberix.models;

import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.solberix.helpers.PreferenceHelper;
import com.solberix.plugins.FileSharing;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * A message between the logged-in user and a buddy, stored on the device (SQLite through Sugar).
 * type "0" is text; self 1 marks the user's own messages; messagetick 3 means the buddy read it.
 */
@Table(name = "ONE_ON_ONE_MESSAGE")
public class OneOnOneMessage {
	/** The local row's id. */
	public Long id;
	/** The server's id of the message. */
	public Long remoteId;
	public long fromId;
	public long toId;
	public String message;
	public long sentTimestamp;
	public int self;
	public int read;
	public String type;
	public String imageUrl;
	/** 0 while the message is still being sent. */
	public Integer sentStatus;
	public int messagetick;

	public OneOnOneMessage() {
	}

	public OneOnOneMessage(Long remoteId, long fromId, long toId, String message, long sentTimestamp, int self, int read,
						   String type, String imageUrl, Integer sentStatus, int messagetick) {
		this.remoteId = remoteId;
		this.fromId = fromId;
		this.toId = toId;
		this.message = message;
		this.sentTimestamp = sentTimestamp;
		this.self = self;
		this.read = read;
		this.type = type;
		this.imageUrl = imageUrl;
		this.sentStatus = sentStatus;
		this.messagetick = messagetick;
	}

	public long save() {
		return SugarRecord.save(this);
	}

	/**
	 * The latest messages between the user and the buddy, oldest first: as many as the chat's window
	 * (LOAD_EARLIER_COUNT) holds.
	 */
	public static List<OneOnOneMessage> getAllMessages(long userId, long buddyId) {
		String user = String.valueOf(userId);
		String buddy = String.valueOf(buddyId);
		// The two bracketed pairs take the user and the buddy in both roles, so sent and received
		// messages fall in one list, newest first up to the limit, then reversed.
		List<OneOnOneMessage> messages = SugarRecord.find(OneOnOneMessage.class,
				"(from_id = ? AND to_id = ?) OR (from_id = ? AND to_id = ?)", new String[]{user, buddy, buddy, user},
				null, "sent_timestamp DESC, id DESC", PreferenceHelper.get("LOAD_EARLIER_COUNT"));
		Collections.reverse(messages);
		return messages;
	}

	/**
	 * Keeps a message the server sent ({"id", "from", "message", "sent"}) between the user and a buddy;
	 * false when it is kept already.
	 */
	public static boolean storeMessage(JSONObject json, long userId) throws JSONException {
		long from = json.getLong("from");
		// Duplicates are matched by server id together with sender, so the same id from two
		// different senders is stored twice.
		if (SugarRecord.count(OneOnOneMessage.class, "remote_id = ? AND from_id = ?",
				new String[]{json.getString("id"), String.valueOf(from)}) > 0) {
			return false;
		}
		boolean self = from == userId;
		String[] media = FileSharing.received(json);
		// FileSharing.received gives the type, text and image URL in slots 0, 1 and 2. With userId
		// 7: a message from 7 stores self 1, read 1 and toId from "to"; a message from 9 stores
		// toId 7, self 0 and read 0. sentStatus and messagetick are always 1.
		new OneOnOneMessage(json.getLong("id"), from, self ? json.optLong("to") : userId, media[1],
				json.optLong("sent", System.currentTimeMillis()), self ? 1 : 0, self ? 1 : 0, media[0], media[2], 1, 1).save();
		return true;
	}
}
