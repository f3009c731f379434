/*
 * A Sugar record of one buddy, looked up by the server's buddyId rather than the local row id.
 * countUnread raises a per-buddy counter unless SessionData reports that buddy's chat is on
 * screen. getUnreadCount counts buddies with a non-zero counter, not messages.
 */
package com.solberix.models;

import com.orm.SugarRecord;
import com.solberix.utils.SessionData;

import java.util.List;

/**
 * A buddy of the logged-in user, as the buddy list shows it, stored on the device.
 */
public class Buddy extends SugarRecord {
	public long buddyId;
	public String name;
	public String avatarURL;
	/** available, away, busy, offline or invisible. */
	public String status;
	public String statusMessage;
	public int unreadCount;
	/** 0 hides the buddy from the list. */
	public int showuser = 1;
	public String cometid;

	public Buddy() {
	}

	public static Buddy getBuddyDetails(Long buddyId) {
		List<Buddy> found = find(Buddy.class, "buddy_id = ?", String.valueOf(buddyId));
		// If several rows share a buddyId, the first one found is returned.
		return found.isEmpty() ? null : found.get(0);
	}

	/** A new message from the buddy counts as unread, unless the buddy's chat is on screen. */
	public static void countUnread(long buddyId) {
		Buddy buddy = getBuddyDetails(buddyId);
		if (buddy != null && buddyId != SessionData.getInstance().getChatOnScreen()) {
			buddy.unreadCount++;
			buddy.save();
		}
	}

	/** The shown buddies whose name contains the text, by name. */
	public static List<Buddy> searchBuddies(String text) {
		// Rows with showuser 0 are left out; the text is bound as an argument wrapped in % signs,
		// so it matches anywhere in the name.
		return find(Buddy.class, "showuser = 1 AND name LIKE ?", new String[]{"%" + text + "%"}, null, "name", null);
	}

	/** How many buddys have unread messages. */
	public static int getUnreadCount() {
		return (int) count(Buddy.class, "unread_count > 0", null);
	}
}
