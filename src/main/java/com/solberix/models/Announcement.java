/*
 * A Sugar record kept in SQLite, where the field announcementId maps to the column announcement_id
 * used in the queries.
 */
package com.solberix.models;

import com.orm.SugarRecord;

import java.util.List;

/**
 * An announcement of the site, stored on the device.
 */
public class Announcement extends SugarRecord {
	public long announcementId;
	public String message;

	public Announcement() {
	}

	public static boolean exists(long announcementId) {
		// Matches on the server's announcement id, not on the local row id.
		return count(Announcement.class, "announcement_id = ?", new String[]{String.valueOf(announcementId)}) > 0;
	}

	/** Newest first. */
	public static List<Announcement> getAllAnnouncements() {
		return find(Announcement.class, null, null, null, "announcement_id DESC", null);
	}
}
