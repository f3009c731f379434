package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Stand-in for the chat server that the app talks to, and for the site checker in front of it:
 * a small working server on this machine's loopback, with its users, buddies, messages,
 * chatrooms and announcements in memory. Every reply is computed from the request and that state;
 * the app's heartbeat asks receive.php what changed, so what one user does shows for another.
 *
 * Run: java chatserver.ChatServer [--port N] [--demo-port 443] [--login password|phone|social|guest[,...]]
 *      [--cloud] [--user name:password]... [--buddies name:name]... [--chatroom name[:password]]...
 *      [--announcement text]... [--no-lastseen-hiding] [--transport cometservice|cometservice-selfhosted]
 * Users log in by name and password, as guests, with social sign-in details, or by a phone number
 * verified with a code that the server texts through its SMS gateway (a stand-in: see SmsGateway;
 * a run keeps the texts in target/sms-outbox.txt).
 * The site checker answers for this server's own host: with --cloud it hosts the site (the app
 * opens the site's login page), else it does not (404: the app reads the site's config itself);
 * any other host it refuses.
 * The demo port serves the same site over HTTPS (a self-signed certificate) for the app's demo
 * host, which a hosts file points at 127.0.0.1.
 * Users change their status, status message, name and avatar, hide their last seen time (unless
 * --no-lastseen-hiding), and block and unblock others; the others see it in their buddy lists and
 * in the users' profiles.
 */
public class ChatServer {
    final Map<String, Handler> pages = new HashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final JSONObject config = new JSONObject();
    /** Phone number registrations by temp id. */
    final Map<String, Registration> registrations = new HashMap<>();
    public final SmsGateway sms = new SmsGateway();
    final Map<Integer, Chatroom> chatrooms = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();
    final List<Announcement> announcements = new ArrayList<>();
    final List<Publication> publications = new ArrayList<>();
    public final List<Report> reports = new ArrayList<>();
    final List<RoomMessage> roomMessages = new ArrayList<>();
    /** Files sent in chats (images, files, audio, video), served back under uploads/ID/NAME. */
    final List<byte[]> uploads = new ArrayList<>();
    private final HttpServer http;
    private HttpsServer https;
    private int nextId = 1;
    /** Counts the changes of the state; each change keeps its count, so that the change feed
     * (receive.php) tells a user what changed since the count the user's last answer held. */
    private int rev;
    /** The change count of the last chatroom deleted. */
    private int chatroomsRev;
    private int nextChatroomId = 1;
    private boolean cloud;
    /** Whether the site lets its users hide their last seen time. */
    private boolean lastSeenHiding = true;

    interface Handler {
        String answer(Map<String, String> params) throws Exception;
    }

    static class User {
        final int id;
        String name;
        /** null for users who log in as guests, with social sign-in or by phone number. */
        final String password;
        final String basedata;
        String avatar;
        /** Where upload.php serves the avatar the user uploaded; null for none. */
        String avatarURL;
        /** Hashes of the numbers in the user's phone contacts. */
        final Set<String> contacts = new HashSet<>();
        final Set<Integer> buddies = new HashSet<>();
        /** Whether the user hid the last seen time from others. */
        boolean lastSeenHidden;
        String status = "available";
        String statusMessage = "";
        /** Online while the user's app asks for changes (or has just logged in). */
        boolean online;
        long lastSeen;
        /** The change count of the user's status, and of the user's set of buddies. */
        int rev;
        int buddiesRev;
        /** The user's channel on the comet transport, the users the user blocked (they leave each other's buddy
         * lists), and the token a report must carry. */
        final String cometid;
        final Set<Integer> blocked = new HashSet<>();
        String reportToken;
        /** The chatroom the user's app said it shows, when it last asked for changes. */
        String currentRoom = "";

        User(int id, String name, String password) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.basedata = "session-" + id + "-" + Long.toHexString(Double.doubleToLongBits(Math.random()));
            this.cometid = "channel-" + id + "-" + Long.toHexString(Double.doubleToLongBits(Math.random()));
        }
    }

    /** A phone number waiting for, or verified by, the code texted to it. */
    static class Registration {
        final String phone;
        String code;
        boolean verified;

        Registration(String phone) {
            this.phone = phone;
        }
    }

    static class Chatroom {
        final int id;
        String name;
        /** "" for a chatroom open to all. */
        final String password;
        /** The id of the user who created it, who may rename and delete it; 0 for the site's. */
        final int owner;
        final Set<Integer> members = new HashSet<>();
        int rev;
        /** Users the owner banned; the change count at which each member joined. */
        final Set<Integer> banned = new HashSet<>();
        final Map<Integer, Integer> joined = new HashMap<>();

        Chatroom(int id, String name, String password, int owner) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.owner = owner;
        }
    }

    static class Message {
        final int id;
        final int from;
        final int to;
        final String text;
        final int rev;
        /** For a file sent in a chat: its kind (image, file, audio or video) and name; text is its URL. */
        String media;
        String name;
        final long sent = System.currentTimeMillis();

        Message(int id, int from, int to, String text, int rev) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.text = text;
            this.rev = rev;
        }

        JSONObject toJSON() throws JSONException {
            return new JSONObject().put("id", id).put("from", from).put("to", to).put("message", text).put("sent", sent)
                    .putOpt("media", media).putOpt("name", name);
        }
    }

    /** What was published on a user's comet channel: from whom, and the text. */
    static class Publication {
        final int from;
        final String channel;
        final String message;

        Publication(int from, String channel, String message) {
            this.from = from;
            this.channel = channel;
            this.message = message;
        }
    }

    /** A conversation a user reported. */
    public static class Report {
        public final int from;
        public final int about;
        public final String issue;

        Report(int from, int about, String issue) {
            this.from = from;
            this.about = about;
            this.issue = issue;
        }
    }

    static class RoomMessage {
        final int id;
        final int room;
        final int from;
        final String text;
        final long sent;
        final int rev;
        /** For a file sent in the chatroom: its kind and name; text is its URL. */
        String media;
        String name;

        RoomMessage(int id, int room, int from, String text, int rev) {
            this.id = id;
            this.room = room;
            this.from = from;
            this.text = text;
            this.sent = System.currentTimeMillis();
            this.rev = rev;
        }
    }

    static class Announcement {
        final int id;
        final String text;
        final int rev;

        Announcement(int id, String text, int rev) {
            this.id = id;
            this.text = text;
            this.rev = rev;
        }
    }

    public ChatServer(int port) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        config.put("config", new JSONObject().put("TRANSPORT", "cometservice").put("typingEnabled", "1"));
        config.put("lang", new JSONObject().put("mobile", new JSONObject()
                .put("24", "No internet connection")
                .put("30", "Joining the chatroom...")
                .put("35", "Users online")
                .put("48", "Please enter your site's URL")
                .put("67", "Please choose the users to unblock")
                .put("149", "Please enter a guest name")
                .put("184", "No more messages")
                .put("71", "Cannot send an empty message")
                .put("73", "No contacts found on this phone"))
                .put("chatrooms", new JSONObject()
                .put("21", "Please select the users to invite")
                .put("26", "Please enter a password")
                .put("32", "Password")
                .put("38", "The chatroom could not be created")
                .put("50", "Please enter the chatroom's name")));
        config.put("new_mobile", new JSONObject()
                .put("common", new JSONObject().put("complete_action", "Complete action using"))
                .put("phone", new JSONObject().put("invalid_phone", "Phone number can not be shorter than 8 numbers"))
                .put("verify", new JSONObject().put("field_hint", "Verification code").put("resend_button", "Resend code")
                        .put("verify_button", "Verify").put("actionbar", "Verify your number"))
                .put("profile", new JSONObject().put("loader", "Creating your profile.").put("err_username", "Please enter a username"))
                .put("invite", new JSONObject().put("contacts_hint", "Type a contact's name")));
        config.put("mobile_theme", new JSONObject().put("login_button", "#2E7D32").put("login_button_text", "#FFFFFF")
                .put("login_text", "#212121").put("actionbar_color", "#2e5d87"));
        config.put("css", new JSONObject().put("tab_title_background", "#2e5d87"));
        setLogin("password");
        pages.put("checker.php", this::checkSite);
        pages.put("config.php", params -> config.toString());
        pages.put("login.php", this::login);
        pages.put("phoneregister.php", this::phoneRegister);
        pages.put("createprofile.php", this::createProfile);
        pages.put("contacts.php", this::contacts);
        pages.put("receive.php", this::receive);
        pages.put("joinchatroom.php", this::joinChatroom);
        pages.put("renamechatroom.php", this::renameChatroom);
        pages.put("deletechatroom.php", this::deleteChatroom);
        // send.php takes a text ("to") or the user's status change
        pages.put("send.php", params -> params.containsKey("to") ? send(params) : sendStatus(params));
        pages.put("broadcast.php", this::broadcast);
        pages.put("comet.php", this::comet);
        pages.put("lastseen.php", this::lastSeen);
        pages.put("history.php", this::history);
        pages.put("block.php", params -> block(params, true));
        pages.put("report.php", this::report);
        // Settings and profiles
        pages.put("changename.php", this::changeName);
        pages.put("lastseensetting.php", this::lastSeenSetting);
        pages.put("blockedusers.php", this::blockedUsers);
        pages.put("unblock.php", params -> block(params, false));
        pages.put("profile.php", this::profile);
        pages.put("createchatroom.php", this::createChatroom);
        pages.put("sendchatroommessage.php", this::sendChatroomMessage);
        pages.put("banchatroomuser.php", params -> banChatroomUser(params, true));
        pages.put("unbanchatroomuser.php", params -> banChatroomUser(params, false));
        pages.put("bannedchatroomusers.php", this::bannedChatroomUsers);
        pages.put("invitechatroom.php", this::inviteToChatroom);
        pages.put("addbuddy.php", this::addBuddy);
        pages.put("upload.php", this::upload);
        // Calls, broadcasts, conferences, boards and the game
        pages.put("avchat.php", params -> callRequest(params, "avchat"));
        pages.put("screenshare.php", params -> callRequest(params, "screenshare"));
        pages.put("avbroadcast.php", params -> callRequest(params, "avbroadcast"));
        pages.put("conference.php", params -> callRequest(params, "1".equals(params.get("audio")) ? "audioconference" : "conference"));
        pages.put("avbroadcastinvite.php", this::broadcastInvite);
        pages.put("whiteboard.php", this::whiteboard);
        pages.put("writeboard.php", this::writeBoard);
        pages.put("games.php", this::games);
    }

    public ChatServer start() {
        http.start();
        return this;
    }

    /** Also serves the site over HTTPS on this port, as the app's demo host. */
    public ChatServer startDemo(int port, File keystore) throws Exception {
        if (!keystore.exists()) {
            keystore.getParentFile().mkdirs();
            Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "demo", "-keyalg", "RSA",
                    "-dname", "CN=chat.demo.example", "-validity", "3650", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", "stubpass").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            store.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "stubpass".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // The server checks no client, so it reads no trust store: the app's may not exist yet
        ssl.init(keys.getKeyManagers(), new TrustManager[0], null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::serve);
        https.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        if (https != null) {
            https.stop(0);
        }
    }

    /** The site's URL, as a user types it in the app. */
    public String siteURL() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The URL the app's setting chat.checker.url names for this server's site checker. */
    public String checkerURL() {
        return siteURL() + "checker.php?domain=";
    }

    /** Which logins the site's config enables: password, phone, social or guest, or several joined by commas. */
    public synchronized void setLogin(String types) {
        List<String> type = Arrays.asList(types.split(","));
        try {
            config.put("mobile_config", new JSONObject()
                    .put("username_password_enabled", type.contains("password") ? "1" : "0")
                    .put("phone_number_enabled", type.contains("phone") ? "1" : "0")
                    .put("social_auth_enabled", type.contains("social") ? "1" : "0")
                    .put("guest_enabled", type.contains("guest") ? "1" : "0"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void addUser(String name, String password) {
        users.put(name, new User(nextId++, name, password));
    }

    /** Whether the checker hosts this site in its cloud; a site it does not host is looked up by the app itself. */
    public void setCloud(boolean cloud) {
        this.cloud = cloud;
    }

    private String checkSite(Map<String, String> params) throws Exception {
        String domain = params.getOrDefault("domain", "");
        if (!new URI(domain).getAuthority().equals(http.getAddress().getHostString() + ":" + http.getAddress().getPort())) {
            return new JSONObject().put("failed", new JSONObject().put("message", "No chat was found at " + domain)).toString();
        }
        if (!cloud) {
            return null;
        }
        return new JSONObject().put("success", new JSONObject()
                .put("redirect_url", siteURL().substring("http://".length()) + "login.php")
                .put("guest_mode", "1".equals(config.getJSONObject("mobile_config").getString("guest_enabled")) ? 1 : 0)
                .put("use_ccauth", "1".equals(config.getJSONObject("mobile_config").getString("social_auth_enabled")) ? 1 : 0)
                .put("version", "600")).toString();
    }

    private String login(Map<String, String> params) throws JSONException {
        String name = params.getOrDefault("username", "");
        User user = users.get(name);
        if (params.containsKey("social_details")) {
            JSONObject details = new JSONObject(params.get("social_details"));
            if (name.isEmpty() || !name.equals(details.optString("id"))) {
                return error("The social sign-in details do not match");
            }
            user = findOrAdd(details.optString("network") + ":" + name, escape(details.optString("name", name)));
        } else if ("1".equals(params.get("guest_login"))) {
            if (name.isEmpty()) {
                return error("Please enter a guest name");
            }
            user = findOrAdd("guest:" + name, escape(name));
        } else if (user == null || user.password == null || !user.password.equals(params.get("password"))) {
            return error("Username or password is incorrect");
        }
        return loginReply(user);
    }

    private String phoneRegister(Map<String, String> params) throws Exception {
        String phone = params.getOrDefault("phone", "");
        Registration registration = registrations.get(params.getOrDefault("temp_id", ""));
        switch (params.getOrDefault("action", "")) {
            case "register":
                if (!phone.matches("\\+?[0-9]{8,15}")) {
                    return error("Please enter a valid phone number");
                }
                if (!digest("MD5", phone).equals(params.get("phone_hash"))) {
                    return error("The phone number's hash does not match it");
                }
                String tempId = Long.toHexString(Double.doubleToLongBits(Math.random()));
                registrations.put(tempId, new Registration(phone));
                textCode(registrations.get(tempId));
                return new JSONObject().put("temp_id", tempId).toString();
            case "resend_code":
                if (registration == null || !registration.phone.equals(phone)) {
                    return error("Please register your phone number again");
                }
                textCode(registration);
                return new JSONObject().put("success", "The code was sent again").toString();
            case "verify":
                if (registration == null || !registration.phone.equals(phone)) {
                    return error("Please register your phone number again");
                }
                if (!registration.code.equals(params.get("code"))) {
                    return error("The verification code is incorrect");
                }
                registration.verified = true;
                return new JSONObject().put("success", "The number is verified").toString();
            default:
                return null;
        }
    }

    /** A new code for the registration, texted to its number. */
    private void textCode(Registration registration) throws IOException {
        registration.code = String.valueOf(100000 + (int) (Math.random() * 900000));
        sms.send(registration.phone, "Your verification code is " + registration.code);
    }

    /** The profile of a verified number: its user (new, or the number's earlier one) is logged in. */
    private String createProfile(Map<String, String> params) throws JSONException {
        Registration registration = registrations.get(params.getOrDefault("temp_id", ""));
        if (registration == null || !registration.verified || !registration.phone.equals(params.get("phone"))) {
            return error("Please verify your phone number first");
        }
        String name = escape(params.getOrDefault("name", "").trim());
        if (name.isEmpty()) {
            return error("Please enter a username");
        }
        registrations.values().remove(registration);
        User user = findOrAdd(registration.phone, name);
        user.name = name;
        user.status = params.getOrDefault("status", user.status);
        user.avatar = params.get("avatar");
        return loginReply(user);
    }

    /** Keeps the logged-in user's contact hashes; answers with the users among those contacts. */
    private String contacts(Map<String, String> params) throws Exception {
        User user = loggedIn(params);
        if (user == null) {
            return error("Please log in");
        }
        JSONArray hashes = new JSONArray(params.getOrDefault("contacts", "[]"));
        for (int i = 0; i < hashes.length(); i++) {
            user.contacts.add(hashes.getString(i));
        }
        JSONArray found = new JSONArray();
        for (Map.Entry<String, User> other : users.entrySet()) {
            if (user.contacts.contains(digest("MD5", other.getKey()))) {
                found.put(new JSONObject().put("id", other.getValue().id).put("name", other.getValue().name));
            }
        }
        return new JSONObject().put("users", found).toString();
    }

    /** The user whose session the request's basedata names, or null. */
    User loggedIn(Map<String, String> params) {
        for (User user : users.values()) {
            if (user.basedata.equals(params.get("basedata"))) {
                return user;
            }
        }
        return null;
    }

    private synchronized User findOrAdd(String key, String name) {
        if (!users.containsKey(key)) {
            users.put(key, new User(nextId++, name, null));
        }
        return users.get(key);
    }

    /** The avatar (base64) of the user known by that key: a phone number, for a phone login's user. */
    public synchronized String avatarOf(String key) {
        return users.containsKey(key) ? users.get(key).avatar : null;
    }

    private String loginReply(User user) throws JSONException {
        seen(user);
        return new JSONObject().put("basedata", user.basedata).put("id", user.id).put("name", user.name).toString();
    }

    /** A user's text as the app shows it, as HTML: &, < and > as entities, a line break as <br>. */
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replaceAll("\r?\n", "<br>");
    }

    private static String error(String message) throws JSONException {
        return new JSONObject().put("error", message).toString();
    }

    private static String digest(String algorithm, String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
    }

    /** Makes the two users buddies of each other. */
    public synchronized void addBuddies(String name, String other) {
        befriend(users.get(name), users.get(other));
    }

    private void befriend(User user, User buddy) {
        user.buddies.add(buddy.id);
        buddy.buddies.add(user.id);
        user.buddiesRev = buddy.buddiesRev = ++rev;
    }

    /** The status (available, away, busy, invisible) and status message that the user chose. */
    public synchronized void setStatus(String name, String status, String statusMessage) {
        User user = users.get(name);
        user.status = status;
        user.statusMessage = statusMessage;
        user.rev = ++rev;
    }

    public synchronized void sendMessage(String from, String to, String text) {
        try {
            deliver(users.get(from), users.get(to), text, null, null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A message (a file's, with its kind and name) to the user "to", also published on that user's comet channel. */
    private Message deliver(User from, User to, String text, String media, String name) throws JSONException {
        Message message = new Message(messages.size() + 1, from.id, to.id, text, ++rev);
        message.media = media;
        message.name = name;
        messages.add(message);
        publish(from, to.cometid, message.toJSON().put("type", "message").toString());
        return message;
    }

    /** The user's channel on the comet transport. */
    public synchronized String cometId(String name) {
        return users.get(name).cometid;
    }

    /** The text sent to the user "to": {"id", "m", "sent"}, or id -1 when "to" blocked the sender. */
    private String send(Map<String, String> params) throws JSONException {
        User user = loggedIn(params);
        User to = userById(Integer.parseInt(params.getOrDefault("to", "0")));
        if (user == null || to == null) {
            return null;
        }
        if (to.blocked.contains(user.id)) {
            return new JSONObject().put("id", -1).toString();
        }
        Message message = deliver(user, to, escape(params.getOrDefault("message", "")), null, null);
        return new JSONObject().put("id", message.id).put("m", message.text).put("sent", message.sent).toString();
    }

    /** The text sent to each of the users "to" (ids joined by commas): [{"id", "from": the receiver}]. */
    private String broadcast(Map<String, String> params) throws JSONException {
        User user = loggedIn(params);
        if (user == null) {
            return null;
        }
        JSONArray sent = new JSONArray();
        for (String id : params.getOrDefault("to", "").split(",")) {
            User to = id.isEmpty() ? null : userById(Integer.parseInt(id));
            if (to != null && !to.blocked.contains(user.id)) {
                sent.put(new JSONObject().put("id", deliver(user, to, escape(params.getOrDefault("message", "")), null, null).id).put("from", to.id));
            }
        }
        return sent.toString();
    }

    private void publish(User from, String channel, String message) {
        publications.add(new Publication(from.id, channel, message));
    }

    /** The comet transport: "publish" puts the message on the channel; "subscribe" answers what was
     * published on the user's own channel after the count "since", and the count now ("last"). */
    private String comet(Map<String, String> params) throws JSONException {
        User user = loggedIn(params);
        if (user == null) {
            return null;
        }
        if ("publish".equals(params.get("action"))) {
            publish(user, params.getOrDefault("channel", ""), params.getOrDefault("message", ""));
            return new JSONObject().put("published", publications.size()).toString();
        }
        seen(user);
        int since = Integer.parseInt(params.getOrDefault("since", "-1"));
        JSONArray published = new JSONArray();
        for (int i = Math.max(since, 0); i < publications.size(); i++) {
            Publication publication = publications.get(i);
            if (since >= 0 && publication.channel.equals(user.cometid)) {
                published.put(new JSONObject().put("from", publication.from).put("message", publication.message));
            }
        }
        return new JSONObject().put("messages", published).put("last", publications.size()).toString();
    }

    /** When the buddy "to" was last seen: {"lastseen": milliseconds}, 0 when the buddy hides it. */
    private String lastSeen(Map<String, String> params) throws JSONException {
        User user = loggedIn(params);
        User to = userById(Integer.parseInt(params.getOrDefault("to", "0")));
        if (user == null || to == null || !user.buddies.contains(to.id)) {
            return null;
        }
        return new JSONObject().put("lastseen", to.lastSeenHidden ? 0 : to.lastSeen).toString();
    }

    /** The messages between the user and "to", oldest first. */
    private String history(Map<String, String> params) throws JSONException {
        User user = loggedIn(params);
        int to = Integer.parseInt(params.getOrDefault("to", "0"));
        if (user == null) {
            return null;
        }
        JSONArray history = new JSONArray();
        for (Message message : messages) {
            if (message.from == user.id && message.to == to || message.from == to && message.to == user.id) {
                history.put(message.toJSON());
            }
        }
        return history.toString();
    }

    /** Without "rand", a new token for a report; with the token, reports the conversation with "id" for the "issue". */
    private String report(Map<String, String> params) {
        User user = loggedIn(params);
        User about = userById(Integer.parseInt(params.getOrDefault("id", "0")));
        if (user == null || about == null) {
            return null;
        }
        if (!params.containsKey("rand")) {
            user.reportToken = Long.toHexString(Double.doubleToLongBits(Math.random()));
            return user.reportToken;
        }
        if (!params.get("rand").equals(user.reportToken)) {
            throw new SecurityException("The report's token is not the one given");
        }
        user.reportToken = null;
        reports.add(new Report(user.id, about.id, params.getOrDefault("issue", "")));
        return "1";
    }

    public synchronized void addAnnouncement(String text) {
        announcements.add(new Announcement(announcements.size() + 1, text, ++rev));
    }

    /** A chatroom with a password ("" for none) created by the owner (null for the site); its id. */
    public synchronized int addChatroom(String name, String password, String owner) {
        Chatroom chatroom = new Chatroom(nextChatroomId++, name, password, owner == null ? 0 : users.get(owner).id);
        chatroom.rev = ++rev;
        chatrooms.put(chatroom.id, chatroom);
        return chatroom.id;
    }

    private void seen(User user) {
        user.lastSeen = System.currentTimeMillis();
        if (!user.online) {
            user.online = true;
            user.rev = ++rev;
        }
    }

    /** The change feed: what changed for this user since the change count "timestamp". */
    private String receive(Map<String, String> params) throws JSONException {
        User user = loggedIn(params);
        if (user == null) {
            return null;
        }
        for (User other : users.values()) {
            if (other.online && System.currentTimeMillis() - other.lastSeen > 60000) {
                other.online = false;
                other.rev = ++rev;
            }
        }
        seen(user);
        String timestamp = params.getOrDefault("timestamp", "");
        int since = timestamp.isEmpty() ? 0 : Integer.parseInt(timestamp);
        if (since > rev) {
            // A count from before this server started: everything is new to it
            since = 0;
        }
        JSONObject reply = new JSONObject();
        // The whole buddy list, when a buddy came, went or changed
        boolean buddiesChanged = user.buddiesRev > since;
        JSONArray buddies = new JSONArray();
        for (User buddy : users.values()) {
            if (user.buddies.contains(buddy.id) && !blocks(user, buddy)) {
                buddiesChanged |= buddy.rev > since;
                buddies.put(new JSONObject().put("id", buddy.id).put("n", buddy.name).put("a", buddy.avatarURL)
                        .put("s", shownStatus(buddy)).put("m", buddy.statusMessage).put("ch", buddy.cometid));
            }
        }
        if (buddiesChanged) {
            reply.put("buddylist", buddies);
        }
        // The user's own name, status and avatar, when they changed (on this or another device)
        if (user.rev > since) {
            reply.put("userinfo", new JSONObject().put("n", user.name).put("s", user.status)
                    .put("m", user.statusMessage).put("a", user.avatarURL));
        }
        // The whole chatroom list, when a chatroom came, went or changed
        boolean chatroomsChanged = chatroomsRev > since;
        JSONArray rooms = new JSONArray();
        for (Chatroom chatroom : chatrooms.values()) {
            chatroomsChanged |= chatroom.rev > since;
            rooms.put(new JSONObject().put("id", chatroom.id).put("name", chatroom.name)
                    .put("type", chatroom.password.isEmpty() ? 0 : 1).put("createdby", chatroom.owner == user.id ? 1 : 0)
                    .put("online", chatroom.members.size()));
        }
        if (chatroomsChanged) {
            reply.put("chatrooms", rooms);
        }
        JSONArray received = new JSONArray();
        for (Message message : messages) {
            if (message.to == user.id && message.rev > since) {
                received.put(message.toJSON());
            }
        }
        if (received.length() > 0) {
            reply.put("messages", received);
        }
        JSONArray news = new JSONArray();
        for (Announcement announcement : announcements) {
            if (announcement.rev > since) {
                news.put(new JSONObject().put("id", announcement.id).put("message", announcement.text));
            }
        }
        if (news.length() > 0) {
            reply.put("announcements", news);
        }
        chatroomChanges(user, since, params.getOrDefault("currentroom", ""), reply);
        return reply.put("timestamp", rev).toString();
    }

    /** Joins the chatroom "id" with its "password", which is its SHA-1 when "encrypted" is 1; the chatroom and its members. */
    private String joinChatroom(Map<String, String> params) throws Exception {
        User user = loggedIn(params);
        Chatroom chatroom = chatrooms.get(Integer.parseInt(params.getOrDefault("id", "0")));
        if (user == null || chatroom == null) {
            return null;
        }
        String password = params.getOrDefault("password", "");
        String expected = "1".equals(params.get("encrypted")) ? digest("SHA-1", chatroom.password) : chatroom.password;
        if (!chatroom.password.isEmpty() && !password.equals(expected)) {
            return error("The password is incorrect");
        }
        if (chatroom.banned.contains(user.id)) {
            return error("You are banned from this chatroom");
        }
        if (chatroom.members.add(user.id)) {
            chatroom.rev = ++rev;
            chatroom.joined.put(user.id, rev);
        }
        // The password the app keeps for invitations: its SHA-1; the members its member screen shows
        return new JSONObject().put("id", chatroom.id).put("name", chatroom.name).put("members", usersOf(chatroom.members))
                .put("password", chatroom.password.isEmpty() ? "" : digest("SHA-1", chatroom.password)).toString();
    }

    /** "1" when the owner renamed the chatroom; "0" for an empty name or one another chatroom has. */
    private String renameChatroom(Map<String, String> params) {
        User user = loggedIn(params);
        Chatroom chatroom = chatrooms.get(Integer.parseInt(params.getOrDefault("id", "0")));
        if (user == null || chatroom == null) {
            return null;
        }
        String name = params.getOrDefault("name", "").trim();
        for (Chatroom other : chatrooms.values()) {
            if (other != chatroom && other.name.equalsIgnoreCase(name)) {
                return "0";
            }
        }
        if (chatroom.owner != user.id || name.isEmpty()) {
            return "0";
        }
        chatroom.name = name;
        chatroom.rev = ++rev;
        return "1";
    }

    private String deleteChatroom(Map<String, String> params) {
        User user = loggedIn(params);
        Chatroom chatroom = chatrooms.get(Integer.parseInt(params.getOrDefault("id", "0")));
        if (user == null || chatroom == null) {
            return null;
        }
        if (chatroom.owner != user.id) {
            throw new SecurityException("Only the chatroom's creator can delete it");
        }
        chatrooms.remove(chatroom.id);
        chatroomsRev = ++rev;
        return "1";
    }

    /** Whether the site lets users hide their last seen time; when it does not, a request to hide it fails. */
    public synchronized void setLastSeenHiding(boolean allowed) {
        lastSeenHiding = allowed;
    }

    /** Whether one of the two users blocked the other. */
    private static boolean blocks(User user, User other) {
        return user.blocked.contains(other.id) || other.blocked.contains(user.id);
    }

    /** What others see of the user's status: offline while away from the app or invisible. */
    private static String shownStatus(User user) {
        return user.online && !"invisible".equals(user.status) ? user.status : "offline";
    }

    private User loggedInOrFail(Map<String, String> params) {
        User user = loggedIn(params);
        if (user == null) {
            throw new SecurityException("Please log in");
        }
        return user;
    }


    /** The user's status ("status") or status message ("statusmessage"), as others then see them. */
    private String sendStatus(Map<String, String> params) throws JSONException {
        User user = loggedInOrFail(params);
        if (!params.containsKey("status") && !params.containsKey("statusmessage")) {
            return null;
        }
        if (params.containsKey("status")) {
            if (!Arrays.asList("available", "away", "busy", "invisible").contains(params.get("status"))) {
                throw new IllegalArgumentException("Unknown status");
            }
            user.status = params.get("status");
        }
        user.statusMessage = params.containsKey("statusmessage") ? escape(params.get("statusmessage")) : user.statusMessage;
        user.rev = ++rev;
        return new JSONObject().put("status", user.status).put("statusmessage", user.statusMessage).toString();
    }

    /** A new name for the user; an empty one is refused. */
    private String changeName(Map<String, String> params) throws JSONException {
        User user = loggedInOrFail(params);
        String name = escape(params.getOrDefault("name", "").trim());
        if (name.isEmpty()) {
            throw new IllegalArgumentException("Please enter a name");
        }
        user.name = name;
        user.rev = ++rev;
        return new JSONObject().put("name", name).toString();
    }

    /** A new avatar (upload.php's type "avatar", a JPEG or PNG), kept under uploads/: status "1" and its link, or status "0" for anything else. */
    private String changeAvatar(User user, byte[] image) throws JSONException {
        boolean jpeg = image.length > 2 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8;
        boolean png = image.length > 4 && (image[0] & 0xff) == 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G';
        if (!jpeg && !png) {
            return new JSONObject().put("status", "0").toString();
        }
        uploads.add(image);
        user.avatar = java.util.Base64.getEncoder().encodeToString(image);
        user.avatarURL = siteURL() + "uploads/" + uploads.size() + "/avatar";
        user.rev = ++rev;
        return new JSONObject().put("status", "1").put("avatar", user.avatarURL).toString();
    }

    /** lastseenSettingsFlag "false" hides the user's last seen time from others, "true" shows it. */
    private String lastSeenSetting(Map<String, String> params) throws JSONException {
        User user = loggedInOrFail(params);
        boolean hide = "false".equals(params.get("lastseenSettingsFlag"));
        if (hide && !lastSeenHiding) {
            throw new SecurityException("This site does not let users hide their last seen time");
        }
        user.lastSeenHidden = hide;
        return new JSONObject().put("lastseen", hide ? 0 : 1).toString();
    }

    /** The users the user blocked, by id: {id: {"id", "name"}}. */
    private String blockedUsers(Map<String, String> params) throws JSONException {
        User user = loggedInOrFail(params);
        JSONObject list = new JSONObject();
        for (User other : users.values()) {
            if (user.blocked.contains(other.id)) {
                list.put(String.valueOf(other.id), new JSONObject().put("id", other.id).put("name", other.name));
            }
        }
        return list.toString();
    }

    /** Blocks or unblocks the user "to" (texts from a blocked user are refused, "id" -1): its "id", and
     * "result" "1" when done, "0" when there was nothing to change. */
    private String block(Map<String, String> params, boolean block) throws JSONException {
        User user = loggedInOrFail(params);
        User other = userById(Integer.parseInt(params.getOrDefault("to", "0")));
        if (other == null) {
            return null;
        }
        boolean changed = block ? user.blocked.add(other.id) : user.blocked.remove(other.id);
        if (changed) {
            user.buddiesRev = other.buddiesRev = ++rev;
        }
        return new JSONObject().put("id", other.id).put("result", changed ? "1" : "0").toString();
    }

    /** The profile of the user "id" as this user sees it; the last seen time only when not hidden. */
    private String profile(Map<String, String> params) throws JSONException {
        User user = loggedInOrFail(params);
        User other = userById(Integer.parseInt(params.getOrDefault("id", "0")));
        if (other == null) {
            return null;
        }
        JSONObject profile = new JSONObject().put("id", other.id).put("n", other.name).put("s", shownStatus(other))
                .put("m", other.statusMessage).put("a", other.avatarURL).put("blocked", user.blocked.contains(other.id) ? 1 : 0);
        if (!other.lastSeenHidden) {
            profile.put("ls", other.lastSeen / 1000);
        }
        return profile.toString();
    }

    /**
     * The feed's chatroom part: the other members' messages in the user's chatrooms (all of a
     * chatroom's earlier ones once the user joined it), and the members of the chatroom that the
     * user's app shows, when they changed or the app shows another one.
     */
    private void chatroomChanges(User user, int since, String currentRoom, JSONObject reply) throws JSONException {
        JSONArray received = new JSONArray();
        for (RoomMessage message : roomMessages) {
            Chatroom chatroom = chatrooms.get(message.room);
            if (chatroom != null && chatroom.members.contains(user.id) && message.from != user.id
                    && (message.rev > since || chatroom.joined.get(user.id) > since)) {
                received.put(new JSONObject().put("id", message.id).put("roomid", message.room).put("from", message.from)
                        .put("fromname", userById(message.from).name).put("message", message.text).put("sent", message.sent)
                        .putOpt("media", message.media).putOpt("name", message.name));
            }
        }
        if (received.length() > 0) {
            reply.put("chatroommessages", received);
        }
        Chatroom current = currentRoom.isEmpty() ? null : chatrooms.get(Integer.parseInt(currentRoom));
        if (current != null && (current.rev > since || !currentRoom.equals(user.currentRoom))) {
            reply.put("chatroommembers", usersOf(current.members));
        }
        user.currentRoom = currentRoom;
    }

    private User userById(int id) {
        for (User user : users.values()) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    private JSONArray usersOf(Set<Integer> ids) throws JSONException {
        JSONArray list = new JSONArray();
        for (User user : users.values()) {
            if (ids.contains(user.id)) {
                list.put(new JSONObject().put("id", user.id).put("n", user.name).put("a", user.avatar));
            }
        }
        return list;
    }

    /** The user "id" becomes a buddy of the logged-in user, and the other way round; the buddy. */
    private String addBuddy(Map<String, String> params) throws JSONException {
        User user = loggedIn(params);
        User buddy = userById(Integer.parseInt(params.getOrDefault("id", "0")));
        if (user == null || buddy == null || buddy == user) {
            return null;
        }
        befriend(user, buddy);
        return new JSONObject().put("id", buddy.id).put("n", buddy.name)
                .put("s", shownStatus(buddy)).put("m", buddy.statusMessage).toString();
    }

    /** A chatroom of "name", "type" 1 with a "password", else open; its id, 0 when refused. */
    private String createChatroom(Map<String, String> params) throws JSONException {
        User user = loggedIn(params);
        if (user == null) {
            return null;
        }
        String name = params.getOrDefault("name", "").trim();
        boolean protect = "1".equals(params.get("type"));
        String password = protect ? params.getOrDefault("password", "") : "";
        boolean taken = false;
        for (Chatroom other : chatrooms.values()) {
            taken |= other.name.equalsIgnoreCase(name);
        }
        if (name.isEmpty() || taken || (protect && password.isEmpty())) {
            return new JSONObject().put("id", 0).toString();
        }
        return new JSONObject().put("id", addChatroom(name, password, user.name)).toString();
    }

    /** A member's message to the chatroom "currentroom": its id, text and time; id -1 for a banned user. */
    private String sendChatroomMessage(Map<String, String> params) throws JSONException {
        User user = loggedIn(params);
        Chatroom chatroom = chatrooms.get(Integer.parseInt(params.getOrDefault("currentroom", "0")));
        if (user == null || chatroom == null) {
            return null;
        }
        if (chatroom.banned.contains(user.id) || !chatroom.members.contains(user.id)) {
            return new JSONObject().put("id", -1).toString();
        }
        RoomMessage message = new RoomMessage(roomMessages.size() + 1, chatroom.id, user.id, escape(params.getOrDefault("message", "")), ++rev);
        roomMessages.add(message);
        return new JSONObject().put("id", message.id).put("m", message.text).put("sent", message.sent).toString();
    }

    /** The owner bans ("1") or lets back ("0" for unban) the user "userid" of the chatroom "roomid". */
    private String banChatroomUser(Map<String, String> params, boolean ban) {
        User user = loggedIn(params);
        Chatroom chatroom = chatrooms.get(Integer.parseInt(params.getOrDefault("roomid", "0")));
        if (user == null || chatroom == null) {
            return null;
        }
        if (chatroom.owner != user.id) {
            throw new SecurityException("Only the chatroom's creator can ban and unban its users");
        }
        int banned = Integer.parseInt(params.getOrDefault("userid", "0"));
        boolean changed = ban ? chatroom.banned.add(banned) : chatroom.banned.remove(banned);
        if (ban && chatroom.members.remove(banned)) {
            chatroom.rev = ++rev;
        }
        return changed ? "1" : "0";
    }

    /** The users banned from the chatroom "roomid", for its owner. */
    private String bannedChatroomUsers(Map<String, String> params) throws JSONException {
        User user = loggedIn(params);
        Chatroom chatroom = chatrooms.get(Integer.parseInt(params.getOrDefault("roomid", "0")));
        if (user == null || chatroom == null) {
            return null;
        }
        if (chatroom.owner != user.id) {
            throw new SecurityException("Only the chatroom's creator can see its banned users");
        }
        return new JSONObject().put("users", usersOf(chatroom.banned)).toString();
    }

    /**
     * A member invites the user "invite[]" to the chatroom "roomid" ("roomname" in base64,
     * "inviteid" the password the join gave): the invited user gets a message whose link,
     * "joinchatroom:id:password:name", holds what joining takes.
     */
    private String inviteToChatroom(Map<String, String> params) throws Exception {
        User user = loggedIn(params);
        Chatroom chatroom = chatrooms.get(Integer.parseInt(params.getOrDefault("roomid", "0")));
        User invited = userById(Integer.parseInt(params.getOrDefault("invite[]", "0")));
        if (user == null || chatroom == null || invited == null) {
            return null;
        }
        String password = chatroom.password.isEmpty() ? "" : digest("SHA-1", chatroom.password);
        String name = new String(java.util.Base64.getMimeDecoder().decode(params.getOrDefault("roomname", "")), StandardCharsets.UTF_8);
        if (!chatroom.members.contains(user.id) || !password.equals(params.get("inviteid")) || !name.equals(chatroom.name)) {
            return "0";
        }
        messages.add(new Message(messages.size() + 1, user.id, invited.id, user.name + " invited you to the chatroom "
                + chatroom.name + ". <a href=\"joinchatroom:" + chatroom.id + ":" + password + ":" + chatroom.name + "\">Join</a>", ++rev));
        return "1";
    }

    /**
     * Keeps the file ("file", a multipart form's file) that the logged-in user sends to the buddy
     * "to", or to the chatroom "chatroomid", as the kind "type" (image, file, audio or video) named
     * "name"; the buddy, or the chatroom, receives a message with its URL. Answers with the
     * message's id. The type "avatar" is the user's new avatar instead.
     */
    private synchronized String upload(Map<String, String> params) throws Exception {
        User user = loggedIn(params);
        String type = params.getOrDefault("type", "");
        if (user != null && "avatar".equals(type) && params.containsKey("file")) {
            return changeAvatar(user, params.get("file").getBytes(StandardCharsets.ISO_8859_1));
        }
        if (user == null || !Arrays.asList("image", "file", "audio", "video").contains(type) || !params.containsKey("file")) {
            return null;
        }
        Chatroom chatroom = chatrooms.get(Integer.parseInt(params.getOrDefault("chatroomid", "0")));
        int to = Integer.parseInt(params.getOrDefault("to", "0"));
        if (chatroom == null ? !user.buddies.contains(to) : !chatroom.members.contains(user.id) || chatroom.banned.contains(user.id)) {
            throw new SecurityException("Files go only to buddies and to the chatrooms the user is in");
        }
        uploads.add(params.get("file").getBytes(StandardCharsets.ISO_8859_1));
        String name = params.getOrDefault("name", "").replaceAll(".*/", "");
        String url = siteURL() + "uploads/" + uploads.size() + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8);
        if (chatroom != null) {
            RoomMessage message = new RoomMessage(roomMessages.size() + 1, chatroom.id, user.id, url, ++rev);
            message.media = type;
            message.name = name;
            roomMessages.add(message);
            return String.valueOf(message.id);
        }
        return String.valueOf(deliver(user, userById(to), url, type, name).id);
    }

    /** A file kept by upload.php: uploads/ID/NAME. */
    private void download(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.split("/");
        int id = parts.length > 1 && parts[1].matches("[0-9]+") ? Integer.parseInt(parts[1]) : 0;
        byte[] bytes = id > 0 && id <= uploads.size() ? uploads.get(id - 1) : null;
        exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (bytes != null) {
                out.write(bytes);
            }
        }
    }

    /** The fields of a multipart form; a file's bytes are kept one char each (ISO-8859-1). */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params) {
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(java.util.regex.Pattern.quote("--" + boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (headerEnd >= 0 && name.find() && name.start() < headerEnd) {
                params.put(name.group(1), part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2)));
            }
        }
    }

    /** A call, broadcast, conference or board room: its kind, who opened it and with whom (a user, or a chatroom). */
    static class Room {
        final String kind;
        final int owner;
        final int with;
        final boolean chatroom;

        Room(String kind, int owner, int with, boolean chatroom) {
            this.kind = kind;
            this.owner = owner;
            this.with = with;
            this.chatroom = chatroom;
        }
    }

    static final Map<String, String> REQUESTS = Map.of("avchat", "is calling you.", "screenshare", "shares the screen.",
            "avbroadcast", "started a broadcast.", "conference", "started a video conference.",
            "audioconference", "started a voice conference.");
    final Map<String, Room> rooms = new LinkedHashMap<>();

    /** Tells the other side (the buddy, or the chatroom) by a message with the link "kind:room" that opens the room. */
    private void relay(User from, Room room, String name, String text, String action) {
        String link = from.name + " " + text + " <a href=\"" + room.kind + ":" + name + "\">" + action + "</a>";
        if (room.chatroom) {
            roomMessages.add(new RoomMessage(roomMessages.size() + 1, room.with, from.id, link, ++rev));
        } else {
            messages.add(new Message(messages.size() + 1, from.id, room.with, link, ++rev));
        }
    }

    /** Opens a room of that kind with the buddy "to", or (chatroommode 1) in the chatroom "to"
     * the user joined, and tells the other side; answers with the room as jqcc.kind(room). */
    private String callRequest(Map<String, String> params, String kind) throws JSONException {
        String name = open(loggedIn(params), kind, params, null, REQUESTS.get(kind), "Join");
        return name == null ? error("No such buddy or chatroom") : "jqcc." + kind + "(" + name + ")";
    }

    /** Opens the room, named after its kind and count unless the app named it, and tells the other side; its name, or null. */
    private String open(User user, String kind, Map<String, String> params, String name, String text, String action) {
        Room room = openRoom(user, kind, params);
        if (room == null) {
            return null;
        }
        name = name != null ? name : kind + "-" + (rooms.size() + 1);
        rooms.put(name, room);
        relay(user, room, name, text, action);
        return name;
    }

    private Room openRoom(User user, String kind, Map<String, String> params) {
        String toParam = params.getOrDefault("to", "");
        int to = toParam.matches("[0-9]+") ? Integer.parseInt(toParam) : 0;
        if (user == null) {
            return null;
        }
        if ("1".equals(params.get("chatroommode"))) {
            Chatroom chatroom = chatrooms.get(to);
            return chatroom != null && chatroom.members.contains(user.id) ? new Room(kind, user.id, to, true) : null;
        }
        return user.buddies.contains(to) ? new Room(kind, user.id, to, false) : null;
    }

    /** The broadcaster of room "grp" invites the user "invite[]" to watch it. */
    private String broadcastInvite(Map<String, String> params) throws JSONException {
        User user = loggedIn(params);
        Room room = rooms.get(params.getOrDefault("grp", ""));
        if (user == null || room == null || room.owner != user.id || !room.kind.equals("avbroadcast")) {
            return error("Only the broadcaster can invite to this broadcast");
        }
        relay(user, new Room(room.kind, user.id, Integer.parseInt(params.getOrDefault("invite[]", "0")), false),
                params.get("grp"), "invites you to watch a broadcast.", "Watch");
        return "1";
    }

    /** Whiteboards: "request" opens a room ({"room": name}), "accept" tells the requester, and a
     * room's name alone serves the board's page. */
    private String whiteboard(Map<String, String> params) throws JSONException {
        User user = loggedIn(params);
        switch (params.getOrDefault("action", "")) {
            case "request":
                String name = open(user, "whiteboard", params, null, "invites you to a whiteboard.", "Accept");
                return name == null ? error("No such buddy or chatroom") : new JSONObject().put("room", name).toString();
            case "accept":
                Room accepted = openRoom(user, "whiteboard_accepted", params);
                if (accepted == null) {
                    return error("No such buddy or chatroom");
                }
                if (!accepted.chatroom) {
                    messages.add(new Message(messages.size() + 1, user.id, accepted.with,
                            user.name + " accepted your whiteboard invitation.", ++rev));
                }
                return "1";
            default:
                return page("Whiteboard", rooms.containsKey(params.get("room")) ? "room " + params.get("room") : null);
        }
    }

    /** Write boards have the id the app chose: "request" tells the other side, "id" alone serves the page. */
    private String writeBoard(Map<String, String> params) throws JSONException {
        if ("request".equals(params.get("action"))) {
            String id = params.getOrDefault("id", "");
            if (id.isEmpty() || open(loggedIn(params), "writeboard", params, id, "shares a write board.", "Open") == null) {
                return error("No such buddy or chatroom");
            }
            return "1";
        }
        return page("Write board", rooms.containsKey(params.get("id")) ? "board " + params.get("id") : null);
    }

    /** The game list, and each game's page. */
    private String games(Map<String, String> params) {
        String[] games = {"Puzzle", "Memory"};
        if (params.containsKey("game")) {
            int game = Integer.parseInt(params.get("game"));
            return game < games.length ? page(games[game], "game " + game) : null;
        }
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < games.length; i++) {
            list.append("<a href=\"games.php?game=").append(i).append("\">").append(games[i]).append("</a> ");
        }
        return page("Games", list.toString());
    }

    private static String page(String title, String body) {
        return body == null ? null : "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        URI uri = exchange.getRequestURI();
        if (uri.getPath().startsWith("/uploads/")) {
            download(exchange, uri.getPath().substring("/uploads".length()));
            return;
        }
        try {
            Map<String, String> params = new HashMap<>();
            parse(uri.getRawQuery(), params);
            byte[] request = exchange.getRequestBody().readAllBytes();
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (contentType.startsWith("multipart/form-data; boundary=")) {
                parseMultipart(request, contentType.substring(contentType.indexOf('=') + 1), params);
            } else {
                parse(new String(request, StandardCharsets.UTF_8), params);
            }
            Handler handler = pages.get(uri.getPath().replaceFirst("^/", ""));
            body = handler == null ? null : handler.answer(params);
            if (body == null) {
                status = 404;
                body = "Not found";
            }
        } catch (SecurityException e) {
            status = 403;
            body = e.getMessage();
        } catch (IllegalArgumentException e) {
            status = 400;
            body = e.getMessage();
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String type = body.startsWith("{") || body.startsWith("[") ? "application/json" : "text/html";
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parse(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 8080;
        int demoPort = 0;
        ChatServer server = null;
        Map<String, String> users = new LinkedHashMap<>();
        String login = "password";
        boolean cloud = false;
        boolean lastSeenHiding = true;
        String transport = "cometservice";
        List<String[]> buddies = new ArrayList<>();
        List<String[]> chatrooms = new ArrayList<>();
        List<String> announcements = new ArrayList<>();
        for (int i = 0; i < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--demo-port": demoPort = Integer.parseInt(args[i + 1]); break;
                case "--login": login = args[i + 1]; break;
                case "--cloud": cloud = true; i--; break;
                case "--user": users.put(args[i + 1].split(":")[0], args[i + 1].split(":", 2)[1]); break;
                case "--buddies": buddies.add(args[i + 1].split(":", 2)); break;
                case "--chatroom": chatrooms.add((args[i + 1] + ":").split(":", 2)); break;
                case "--announcement": announcements.add(args[i + 1]); break;
                case "--no-lastseen-hiding": lastSeenHiding = false; i--; break;
                case "--transport": transport = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        server = new ChatServer(port);
        server.setLogin(login);
        server.setCloud(cloud);
        server.setLastSeenHiding(lastSeenHiding);
        server.config.getJSONObject("config").put("TRANSPORT", transport);
        for (Map.Entry<String, String> user : users.entrySet()) {
            server.addUser(user.getKey(), user.getValue());
        }
        server.sms.setOutbox(new File("target/sms-outbox.txt"));
        for (String[] pair : buddies) {
            server.addBuddies(pair[0], pair[1]);
        }
        for (String[] chatroom : chatrooms) {
            server.addChatroom(chatroom[0], chatroom[1].replaceAll(":$", ""), null);
        }
        for (String text : announcements) {
            server.addAnnouncement(text);
        }
        server.start();
        if (demoPort > 0) {
            server.startDemo(demoPort, new File("target/demo-keystore.p12"));
        }
        System.out.println("Chat server stand-in: site " + server.siteURL() + ", checker " + server.checkerURL());
    }
}
