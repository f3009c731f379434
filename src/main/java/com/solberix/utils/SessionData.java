/*
 * A process-wide singleton holding the logged-in user's session in memory. Only the user id is
 * also written to preferences, so it outlives a restart. Every other field starts at its default
 * (0, false or null) each time the process starts. Only getInstance is synchronized; the fields
 * are plain and unguarded.
 */
package com.solberix.utils;

import com.solberix.helpers.PreferenceHelper;

/**
 * What the app keeps in memory about the logged-in user's session.
 */
public class SessionData {
    /**
     * Created by the first getInstance call; nothing in this class ever clears it.
     */
    private static SessionData instance;

    private String baseData;
    private long id;
    private long currentChatroom;
    private String currentChatroomName;
    private String currentChatroomPassword;
    private boolean buddyListBroadcastMissed;
    private boolean chatroomListBroadcastMissed;
    private boolean announcementListBroadcastMissed;
    private boolean oneToOneBroadCastMissed;
    private boolean chatroomBroadcastMissed;
    private long chatOnScreen;
    private long chatroomOnScreen;
    private String name;
    private String status;
    private String statusMessage;
    private String avatarLink;
    private String userInfoHeartBeatFlag;

    public static synchronized SessionData getInstance() {
        if (instance == null) {
            instance = new SessionData();
        }
        return instance;
    }

    public void setBaseData(String baseData) {
        this.baseData = baseData;
    }

    /** The logged-in user's id on the server; kept as USER_ID for a restart that skips the login. */
    public long getId() {
        // Lazy load: 0 means not known yet, so the saved USER_ID is parsed on the first call and
        // cached. A saved "15" makes the first call set id to 15, and later calls skip
        // preferences. An empty saved value leaves 0, and a non-numeric one makes parseLong throw.
        if (id == 0 && !PreferenceHelper.get("USER_ID").isEmpty()) {
            id = Long.parseLong(PreferenceHelper.get("USER_ID"));
        }
        return id;
    }

    public void setId(long id) {
        this.id = id;
        // Saved as text, which getId parses back after a restart.
        PreferenceHelper.save("USER_ID", String.valueOf(id));
    }

    /** The chatroom the user joined last. */
    public long getCurrentChatroom() {
        // Kept only in memory, so it is 0 again after a restart until set.
        return currentChatroom;
    }

    public void setCurrentChatroom(long currentChatroom) {
        this.currentChatroom = currentChatroom;
    }

    public String getCurrentChatroomName() {
        return currentChatroomName;
    }

    public void setCurrentChatroomName(String currentChatroomName) {
        this.currentChatroomName = currentChatroomName;
    }

    public String getCurrentChatroomPassword() {
        return currentChatroomPassword;
    }

    public void setCurrentChatroomPassword(String currentChatroomPassword) {
        this.currentChatroomPassword = currentChatroomPassword;
    }

    /*
     * A flag below is set when a broadcast of the heartbeat went out and cleared by the screen that
     * receives it: one still set when its screen comes back means that screen missed an update.
     */

    public boolean isBuddyListBroadcastMissed() {
        return buddyListBroadcastMissed;
    }

    public void setBuddyListBroadcastMissed(boolean missed) {
        buddyListBroadcastMissed = missed;
    }

    public boolean isChatroomListBroadcastMissed() {
        return chatroomListBroadcastMissed;
    }

    public void setChatroomListBroadcastMissed(boolean missed) {
        chatroomListBroadcastMissed = missed;
    }

    public boolean isAnnouncementListBroadcastMissed() {
        return announcementListBroadcastMissed;
    }

    public void setAnnouncementListBroadcastMissed(boolean missed) {
        announcementListBroadcastMissed = missed;
    }

    public void setOneToOneBroadCastMissed(boolean missed) {
        oneToOneBroadCastMissed = missed;
    }

    public boolean isChatroomBroadcastMissed() {
        return chatroomBroadcastMissed;
    }

    public void setChatroomBroadcastMissed(boolean missed) {
        chatroomBroadcastMissed = missed;
    }

    /** The buddy whose chat is on screen, 0 when none: its new messages are read as they come. */
    public long getChatOnScreen() {
        // CometserviceOneOnOne.receive compares this with a read tick's sender, so read ticks
        // reach only the chat that is open.
        return chatOnScreen;
    }

    public void setChatOnScreen(long buddyId) {
        chatOnScreen = buddyId;
    }

    /** The chatroom whose screen is on, 0 when none: its new messages are read as they come. */
    public long getChatroomOnScreen() {
        return chatroomOnScreen;
    }

    public void setChatroomOnScreen(long chatroomId) {
        chatroomOnScreen = chatroomId;
    }

    /* The logged-in user's own name, status, status message and avatar, as the settings show them. */

    public String getName() {
        // This and the three getters below return null until the matching setter has run in this
        // process.
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getAvatarLink() {
        return avatarLink;
    }

    public void setAvatarLink(String avatarLink) {
        this.avatarLink = avatarLink;
    }

    /** "1" when the user changed the own info on this device. */
    public void setUserInfoHeartBeatFlag(String flag) {
        userInfoHeartBeatFlag = flag;
    }
}
