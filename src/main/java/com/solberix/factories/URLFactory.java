/*
 * Builds every server URL the app calls from two saved preferences: the site base and the folder
 * under it. Each getter only names a page and passes it to siteURL, so the preferences are read
 * again on every call and a change of site takes effect at once. Only the checker URL comes from
 * somewhere else: a system property with a default.
 */
package com.solberix.factories;

import com.solberix.helpers.PreferenceHelper;

/**
 * Every server URL the app calls, built from the site saved as BASE_URL and COMETCHAT_FOLDER.
 * The site checker is a service of its own: its URL comes from the setting chat.checker.url.
 */
public class URLFactory {

    /**
     * A slash is added only when the base lacks one. The folder is appended as stored, so it must
     * carry its own trailing slash. For example, base "site", folder "chat/" and page "login.php"
     * give "site/chat/login.php".
     */
    private static String siteURL(String page) {
        String base = PreferenceHelper.get("BASE_URL");
        return base + (base.endsWith("/") ? "" : "/") + PreferenceHelper.get("COMETCHAT_FOLDER") + page;
    }

    public static String getCometOnDemandCheckerURL() {
        // The system property, when set, replaces the default, and neither preference takes part.
        return System.getProperty("chat.checker.url", "https://checker.chat.example/check.php?domain=");
    }

    public static String getJsonPhpURL() {
        return siteURL("config.php");
    }

    public static String getLoginURL() {
        return siteURL("login.php");
    }

    public static String getPhoneRegisterURL() {
        return siteURL("phoneregister.php");
    }

    public static String getCreateProfileURL() {
        return siteURL("createprofile.php");
    }

    public static String getSendContactsURL() {
        return siteURL("contacts.php");
    }

    public static String getHeartbeatURL() {
        // The heartbeat poll goes to receive.php.
        return siteURL("receive.php");
    }

    public static String getJoinChatroomURL() {
        return siteURL("joinchatroom.php");
    }

    public static String getRenameChatroomURL() {
        return siteURL("renamechatroom.php");
    }

    public static String getDeleteChatroomURL() {
        return siteURL("deletechatroom.php");
    }

    public static String getSendOneToOneMessageURL() {
        return siteURL("send.php");
    }

    public static String getChangeNameURL() {
        return siteURL("changename.php");
    }

    public static String getLastSeenSettingRequestURL() {
        return siteURL("lastseensetting.php");
    }

    public static String getBlockedUserURL() {
        return siteURL("blockedusers.php");
    }

    public static String getBroadcastMessageURL() {
        return siteURL("broadcast.php");
    }

    public static String getCometURL() {
        return siteURL("comet.php");
    }

    public static String getLastSeenURL() {
        return siteURL("lastseen.php");
    }

    public static String getOneToOneHistoryURL() {
        return siteURL("history.php");
    }

    public static String getBlockUserURL() {
        return siteURL("block.php");
    }

    public static String getUnblockUserURL() {
        return siteURL("unblock.php");
    }

    public static String getUserProfileURL() {
        return siteURL("profile.php");
    }

    public static String getReportConversationURL() {
        return siteURL("report.php");
    }

    public static String getCreateChatroomURL() {
        return siteURL("createchatroom.php");
    }

    public static String getSendChatroomMessageURL() {
        return siteURL("sendchatroommessage.php");
    }

    public static String getChatroomInviteURL() {
        return siteURL("invitechatroom.php");
    }

    public static String getBannedChatroomUsersURL() {
        return siteURL("bannedchatroomusers.php");
    }

    public static String getUnbanChatroomUserURL() {
        return siteURL("unbanchatroomuser.php");
    }

    public static String getAddBuddyURL() {
        return siteURL("addbuddy.php");
    }

    public static String getUploadURL() {
        // Uploads are posted to the same site and folder as every other call.
        return siteURL("upload.php");
    }

    // Calls, broadcasts, conferences, boards and the game
    public static String getAVChatURL() {
        // These pages follow the same site and folder rule as the chat pages above.
        return siteURL("avchat.php");
    }

    public static String getAVBroadcastURL() {
        return siteURL("avbroadcast.php");
    }

    public static String getAVBroadcastInviteURL() {
        return siteURL("avbroadcastinvite.php");
    }

    public static String getConferenceURL() {
        return siteURL("conference.php");
    }

    public static String getWhiteBoardURL() {
        return siteURL("whiteboard.php");
    }

    public static String getWriteBoardURL() {
        return siteURL("writeboard.php");
    }

    public static String getSinglePlayerGameURL() {
        return siteURL("games.php");
    }
}
