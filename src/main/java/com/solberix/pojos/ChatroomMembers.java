/*
 * Reads one member from a JSON object with the keys "id", "n" and "a".
 */
package com.solberix.pojos;

import org.json.JSONObject;

/**
 * A member of a chatroom as the change feed names one: id, name and avatar.
 */
public class ChatroomMembers {
	private final Long id;
	private final String name;
	private final String avatarUrl;

	public ChatroomMembers(JSONObject json) {
		// optLong gives 0 for a missing or non-numeric id, so id is never null. A missing name
		// becomes "", and a missing avatar null.
		id = json.optLong("id");
		name = json.optString("n");
		avatarUrl = json.optString("a", null);
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}
}
