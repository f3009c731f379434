/*
 * Implements chat join and leave on top of a WebSync client by pairing two requests in one batch:
 * join binds per-channel user ID and nickname records and then subscribes, and leave unsubscribes
 * and then unbinds those records. The JoinArgs or LeaveArgs is attached to every request under
 * argsKey, and the private handle methods read it back to carry state between the two halves. The
 * first callback stores a JoinState or LeaveState on the args, and the second removes it and
 * chooses between the success and failure notifications. After a subscribe success, a per-join
 * user cache, keyed by user ID and then by client ID and guarded by its own lock object, tracks
 * which remote clients belong to which user, so subscriber changes can raise user-level join and
 * leave events. Failure notifications can rerun join or leave when the failure handler asks for a
 * retry.
 */
package fm.websync.chat;

import fm.AsyncException;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.Log;
import fm.NullableGuid;
import fm.Serializer;
import fm.SingleAction;
import fm.StringExtensions;
import fm.websync.BaseFailureArgs;
import fm.websync.BaseOutputArgs;
import fm.websync.BindArgs;
import fm.websync.BindFailureArgs;
import fm.websync.BindSuccessArgs;
import fm.websync.Client;
import fm.websync.Record;
import fm.websync.SubscribeArgs;
import fm.websync.SubscribeFailureArgs;
import fm.websync.SubscribeReceiveArgs;
import fm.websync.SubscribeSuccessArgs;
import fm.websync.SubscribedClient;
import fm.websync.UnbindArgs;
import fm.websync.UnbindFailureArgs;
import fm.websync.UnbindSuccessArgs;
import fm.websync.UnsubscribeArgs;
import fm.websync.UnsubscribeFailureArgs;
import fm.websync.UnsubscribeSuccessArgs;
import fm.websync.subscribers.ClientSubscribeArgs;
import fm.websync.subscribers.ClientUnsubscribeArgs;
import fm.websync.subscribers.SubscribeArgsExtensions;
import fm.websync.subscribers.SubscribeSuccessArgsExtensions;
import fm.websync.subscribers.SubscriberChangeType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adds join/leave functionality to the WebSync Client.
 */
public abstract class ClientExtensions
{
    /**
     * Used in two ways: as the prefix of the per-channel user ID record key, and on its own as the
     * dynamic-value key under which the JoinArgs or LeaveArgs keeps the current user ID.
     */
    private static String userIdPrefix = "fm.chat.userId";
    /**
     * Has the same two uses as userIdPrefix, for the nickname record key and the stored nickname
     * value.
     */
    private static String userNicknamePrefix = "fm.chat.userNickname";

    /**
     * Dynamic-value key on JoinArgs for the user cache, a map from user ID to a map from client ID
     * string to that client's bound records. It exists only after handleSubscribeSuccess has run.
     * Until then handleSubscriberChange returns null and handleSubscribeReceive skips the lookup.
     */
    private static String userCache = "fm.chat.userCache";
    /**
     * Dynamic-value key for the plain Object that every read or write of the user cache
     * synchronizes on. It is created together with the cache and replaced along with it.
     */
    private static String userCacheLock = "fm.chat.userCacheLock";

    /**
     * Dynamic-value key for the JoinState written by the bind callbacks and removed by the
     * subscribe callbacks. leaveStateKey plays the same role between unsubscribe and unbind.
     */
    private static String joinStateKey = "fm.chat.joinState";
    private static String leaveStateKey = "fm.chat.leaveState";
    /**
     * Each request's args carry the originating JoinArgs or LeaveArgs under this key, so the
     * static callbacks can find the call they belong to.
     */
    private static String argsKey = "fm.chat.args";

    /**
     * Returns the raw JSON of the record stored under key. It checks containsKey first, so an
     * absent key gives null instead of reading a missing entry.
     */
    private static String getValueJson(HashMap<String, Record> records, String key) {
        if (records.containsKey(key))
        {
            return HashMapExtensions.<String, Record>getItem(records).get(key).getValueJson();
        }

        return null;
    }

    /**
     * Array form used on bind and unbind output. A linear scan returns the JSON of the first
     * record whose key matches, and returns null when none matches or the array is empty.
     */
    private static String getValueJson(Record[] records, String key) {
        for (Record r : records)
        {
            if (Global.<String>equals(r.getKey(), key))
            {
                return r.getValueJson();
            }
        }

        return null;
    }

    /**
     * Builds a ChatUser for a remote client from the user ID and nickname records it bound for
     * this channel. Either value is null when the client never bound the matching record.
     */
    private static ChatUser createChatUser(NullableGuid clientId, HashMap<String, Record> records, String channel) throws Exception {
        return new ChatUser(getUserId(records, channel), getUserNickname(records, channel), clientId, records);
    }

    /// <param name="valueJson">A hashmap.</param>
    private static String getUserId(HashMap<String, Record> valueJson, String channel) throws Exception {
        // A missing record gives null rather than an error. Otherwise the JSON string is
        // deserialized, undoing the serializeString applied in join.
        String userIdValueJson = getValueJson(valueJson, getUserIdKey(channel));
        return userIdValueJson == null ? null : Serializer.deserializeString(userIdValueJson);
    }

    /**
     * Same lookup as the map version, but over a record array such as the one carried by bind or
     * unbind output.
     */
    private static String getUserId(Record[] records, String channel) throws Exception {
        String userIdValueJson = getValueJson(records, getUserIdKey(channel));
        return userIdValueJson == null ? null : Serializer.deserializeString(userIdValueJson);
    }

    /// <param name="channel">The channel to get the key for.</param>
    /// <returns>The userId record key.</returns>
    public static String getUserIdKey(String channel) {
        // The key is built from the fixed prefix and the channel, so each channel gets its own
        // record key. The same key is used when binding, reading and unbinding the user ID.
        return StringExtensions.concat(userIdPrefix, channel);
    }

    private static String getUserNickname(HashMap<String, Record> valueJson, String channel) throws Exception {
        // Same pattern as getUserId: null when this channel's nickname record is absent, otherwise
        // the deserialized string.
        String userNicknameValueJson = getValueJson(valueJson, getUserNicknameKey(channel));
        return userNicknameValueJson == null ? null : Serializer.deserializeString(userNicknameValueJson);
    }

    private static String getUserNickname(Record[] records, String channel) throws Exception {
        String userNicknameValueJson = getValueJson(records, getUserNicknameKey(channel));
        return userNicknameValueJson == null ? null : Serializer.deserializeString(userNicknameValueJson);
    }

    /// <param name="channel">The channel to get the key for.</param>
    /// <returns>The userNickname record key.</returns>
    public static String getUserNicknameKey(String channel) {
        // Used by join to bind, by leave to unbind, and by getUserNickname to read the same
        // per-channel nickname record.
        return StringExtensions.concat(userNicknamePrefix, channel);
    }

    /// <summary>
    /// Joins the specified channels.
    /// </summary>
    /// <param name="client">A <see cref="Client"/>.</param>
    /// <param name="joinArgs">A <see cref="JoinArgs"/>.</param>
    /// <returns>The client.</returns>
    public static Client join(Client client, JoinArgs joinArgs) throws Exception {
        // Each check runs before startBatch, so invalid args throw without queuing any request.
        // The bound records use the single getChannel value, while the subscribe below uses
        // getChannels.
        if (StringExtensions.isNullOrEmpty(joinArgs.getChannel()))
        {
            throw new Exception("channel cannot be null.");
        }

        if (StringExtensions.isNullOrEmpty(joinArgs.getUserId()))
        {
            throw new Exception("userId cannot be null.");
        }

        if (StringExtensions.isNullOrEmpty(joinArgs.getUserNickname()))
        {
            throw new Exception("userNickname cannot be null.");
        }

        // Bind and subscribe are queued in one batch, bind first. handleSubscribeSuccess and
        // handleSubscribeFailure read the JoinState that the bind callbacks create, so the bind
        // result has to be handled before the subscribe result.
        client.startBatch();

        // Both values are JSON-serialized strings under per-channel keys, which getUserId and
        // getUserNickname later deserialize.
        BindArgs bindArgs = new BindArgs(new Record[] {
            new Record(getUserIdKey(joinArgs.getChannel()), Serializer.serializeString(joinArgs.getUserId())),
            new Record(getUserNicknameKey(joinArgs.getChannel()), Serializer.serializeString(joinArgs.getUserNickname())) });

        bindArgs.setRequestUrl(joinArgs.getRequestUrl());
        bindArgs.setRequestTimeout(joinArgs.getRequestTimeout());
        bindArgs.setSynchronous(joinArgs.getSynchronous());
        bindArgs.setOnSuccess(new BindSuccessHandler());
        bindArgs.setOnFailure(new BindFailureHandler());
        bindArgs.setDynamicProperties(joinArgs.getDynamicProperties());
        // Attaching joinArgs is what lets the bind callbacks recover it and store the JoinState on
        // it.
        bindArgs.setDynamicValue(argsKey, joinArgs);
        
        bindArgs.copyExtensions(joinArgs);

        client.bind(bindArgs);

        // Besides success, failure and receive, this subscribe registers client-subscribe and
        // client-unsubscribe callbacks that carry remote subscriber changes after the join.
        SubscribeArgs subscribeArgs = new SubscribeArgs(joinArgs.getChannels(), joinArgs.getTag());

        subscribeArgs.setRequestUrl(joinArgs.getRequestUrl());
        subscribeArgs.setRequestTimeout(joinArgs.getRequestTimeout());
        subscribeArgs.setSynchronous(joinArgs.getSynchronous());
        subscribeArgs.setOnSuccess(new SubscribeSuccessHandler());
        subscribeArgs.setOnFailure(new SubscribeFailureHandler());
        subscribeArgs.setOnReceive(new SubscribeReceiveHandler());
        subscribeArgs.setDynamicProperties(joinArgs.getDynamicProperties());
        SubscribeArgsExtensions.setOnClientSubscribe(subscribeArgs, new ClientSubscribeHandler());
        SubscribeArgsExtensions.setOnClientUnsubscribe(subscribeArgs, new ClientUnsubscribeHandler());
        // The same joinArgs object is attached to both requests, so bind and subscribe callbacks
        // share its dynamic values, including the JoinState and the user cache.
        subscribeArgs.setDynamicValue(argsKey, joinArgs);
        
        subscribeArgs.copyExtensions(joinArgs);

        client.subscribe(subscribeArgs);

        // Seeded with the requested values so they are present even if the bind fails, because
        // handleBindFailure leaves them alone. handleBindSuccess overwrites them from the bind
        // output, and handleSubscriberChange compares against this user ID to skip the local user.
        joinArgs.setDynamicValue(userIdPrefix, joinArgs.getUserId());
        joinArgs.setDynamicValue(userNicknamePrefix, joinArgs.getUserNickname());

        client.endBatch();

        return client;
    }

    /// <summary>
    /// Leaves the specified channels.
    /// </summary>
    /// <param name="client">A <see cref="Client"/>.</param>
    /// <param name="leaveArgs">A <see cref="LeaveArgs"/>.</param>
    /// <returns>The client.</returns>
    public static Client leave(Client client, LeaveArgs leaveArgs) throws Exception {
        // Only the channel is checked, because the unbind removes records by key alone and needs
        // no user ID or nickname.
        if (StringExtensions.isNullOrEmpty(leaveArgs.getChannel()))
        {
            throw new Exception("channel cannot be null.");
        }

        // Unsubscribe is queued first and unbind second in one batch. The unsubscribe callbacks
        // create the LeaveState that the unbind callbacks read and remove.
        client.startBatch();

        UnsubscribeArgs unsubscribeArgs = new UnsubscribeArgs(leaveArgs.getChannels(), leaveArgs.getTag());

        unsubscribeArgs.setRequestUrl(leaveArgs.getRequestUrl());
        unsubscribeArgs.setRequestTimeout(leaveArgs.getRequestTimeout());
        unsubscribeArgs.setSynchronous(leaveArgs.getSynchronous());
        unsubscribeArgs.setOnSuccess(new UnsubscribeSuccessHandler());
        unsubscribeArgs.setOnFailure(new UnsubscribeFailureHandler());
        unsubscribeArgs.setDynamicProperties(leaveArgs.getDynamicProperties());
        unsubscribeArgs.setDynamicValue(argsKey, leaveArgs);
        
        unsubscribeArgs.copyExtensions(leaveArgs);

        client.unsubscribe(unsubscribeArgs);

        // These records carry only the per-channel keys, which is enough to name the user ID and
        // nickname bindings to remove.
        UnbindArgs unbindArgs = new UnbindArgs(new Record[] {
            new Record(getUserIdKey(leaveArgs.getChannel())),
            new Record(getUserNicknameKey(leaveArgs.getChannel())) });

        unbindArgs.setRequestUrl(leaveArgs.getRequestUrl());
        unbindArgs.setRequestTimeout(leaveArgs.getRequestTimeout());
        unbindArgs.setSynchronous(leaveArgs.getSynchronous());
        unbindArgs.setOnSuccess(new UnbindSuccessHandler());
        unbindArgs.setOnFailure(new UnbindFailureHandler());
        unbindArgs.setDynamicProperties(leaveArgs.getDynamicProperties());
        unbindArgs.setDynamicValue(argsKey, leaveArgs);
        
        unbindArgs.copyExtensions(leaveArgs);

        client.unbind(unbindArgs);

        client.endBatch();

        return client;
    }

    /**
     * Starts a fresh JoinState, replacing any earlier one, and records the failure so the
     * subscribe callback can report it and build a combined message.
     */
    private static void handleBindFailure(BindFailureArgs bindFailureArgs) {
        JoinArgs joinArgs = (JoinArgs)bindFailureArgs.getDynamicValue(argsKey);
        JoinState joinState = new JoinState();
        joinArgs.setDynamicValue(joinStateKey, joinState);

        joinState.setBindFailureArgs(bindFailureArgs);
    }

    
    /**
     * Like handleBindFailure, this creates a new JoinState instead of reusing one, so each join
     * attempt starts with clean state.
     */
    private static void handleBindSuccess(BindSuccessArgs bindSuccessArgs) throws Exception {
        JoinArgs joinArgs = (JoinArgs)bindSuccessArgs.getDynamicValue(argsKey);
        JoinState joinState = new JoinState();
        joinArgs.setDynamicValue(joinStateKey, joinState);

        // After this point the stored user ID and nickname come from the bind output. If that
        // output lacks this channel's records, they become null.
        joinState.setBindSuccessArgs(bindSuccessArgs);

        // reset the user ID and nickname from the bound records.
        joinArgs.setDynamicValue(userIdPrefix, getUserId(bindSuccessArgs.getRecords(), joinArgs.getChannel()));
        joinArgs.setDynamicValue(userNicknamePrefix, getUserNickname(bindSuccessArgs.getRecords(), joinArgs.getChannel()));
    }

    /**
     * Raises events because raiseEvents is true. A subscriber change that arrives before
     * handleSubscribeSuccess has created the cache is ignored, because handleSubscriberChange
     * returns null.
     */
    private static void handleClientSubscribe(ClientSubscribeArgs clientSubscribeArgs) throws Exception {
        JoinArgs joinArgs = (JoinArgs)clientSubscribeArgs.getDynamicValue(argsKey);
        handleSubscriberChange(SubscriberChangeType.Subscribe, clientSubscribeArgs.getSubscribedClient(), clientSubscribeArgs.getChannel(), joinArgs, clientSubscribeArgs, true);
    }

    private static void handleClientUnsubscribe(ClientUnsubscribeArgs clientUnsubscribeArgs) throws Exception {
        JoinArgs joinArgs = (JoinArgs)clientUnsubscribeArgs.getDynamicValue(argsKey);
        handleSubscriberChange(SubscriberChangeType.Unsubscribe, clientUnsubscribeArgs.getUnsubscribedClient(), clientUnsubscribeArgs.getChannel(), joinArgs, clientUnsubscribeArgs, true);
    }

    /**
     * The sender is described by its own bound records. The userId and userNickname set on the
     * receive args below are the local user's values from joinArgs.
     */
    private static void handleSubscribeReceive(SubscribeReceiveArgs subscribeReceiveArgs) throws Exception {
        JoinArgs joinArgs = (JoinArgs)subscribeReceiveArgs.getDynamicValue(argsKey);
        ChatUser user = createChatUser(subscribeReceiveArgs.getPublishingClient().getClientId(), subscribeReceiveArgs.getPublishingClient().getBoundRecords(), joinArgs.getChannel());

        // if we have extended information about the user, inject it into the chat user object.
        // the below is a synchronized look-up on the extended user cache.
        if (subscribeReceiveArgs.getPublishingClient().getClientId().getHasValue() && user.getUserId() != null) {
            // The cache lookup runs only when the publisher has a client ID and has bound a user
            // ID for this channel. Otherwise the ChatUser keeps no client records.
            HashMap<String, HashMap<String, Object>> usersObj = (HashMap<String, HashMap<String, Object>>)joinArgs.getDynamicValue(userCache);
            Object lockObj = joinArgs.getDynamicValue(userCacheLock);

            if (usersObj != null && lockObj != null) {
                synchronized(lockObj) {
                    Holder<HashMap<String, Object>> h = new Holder<HashMap<String, Object>>(null);
                    boolean ok = HashMapExtensions.tryGetValue(usersObj, user.getUserId(), h);
                    HashMap<String, Object> userObj = h.getValue();
                    // A failed lookup leaves userObj null, so the user simply gets no client
                    // records.
                    if (!ok)
                    {
                        userObj = null;
                    }

                    if (userObj != null) {
                        // The user receives the cache entry itself. No copy is made here.
                        user.setClientRecords(userObj);
                    }
                }
            }
        }

        // create and raise the join receive args.
        JoinReceiveArgs receiveArgs = new JoinReceiveArgs(subscribeReceiveArgs.getChannel(), subscribeReceiveArgs.getDataJson(), subscribeReceiveArgs.getDataBytes(), subscribeReceiveArgs.getConnectionType(), subscribeReceiveArgs.getReconnectAfter());

        receiveArgs.user = user;
        // These fields describe the local user, not the sender, who is carried in user.
        receiveArgs.userId = (String)joinArgs.getDynamicValue(userIdPrefix);
        receiveArgs.userNickname = (String)joinArgs.getDynamicValue(userNicknamePrefix);
        receiveArgs.setClient(subscribeReceiveArgs.getClient());
        receiveArgs.setTimestamp(subscribeReceiveArgs.getTimestamp());
        receiveArgs.setDynamicProperties(joinArgs.getDynamicProperties());
        
        receiveArgs.copyExtensions(subscribeReceiveArgs);

        // onReceive is invoked directly, outside the try and unhandled-exception routing used by
        // the notify methods, so anything it throws leaves this method.
        joinArgs.getOnReceive().invoke(receiveArgs);
    }

    
    /**
     * Second step of join. It reads and then removes the JoinState stored by the bind callback, so
     * that state never outlives one attempt.
     */
    private static void handleSubscribeFailure(SubscribeFailureArgs args) throws Exception {
        JoinArgs joinArgs = (JoinArgs)args.getDynamicValue(argsKey);
        JoinState joinState = (JoinState)joinArgs.getDynamicValue(joinStateKey);
        joinArgs.unsetDynamicValue(joinStateKey);
        joinState.setSubscribeFailureArgs(args);

        // subscribe failure is always the second of two steps.
        if (joinState.isBindSuccess()) {
            // In both branches this subscribe failure supplies retry, client and timestamp, and
            // the reported channels are those of the subscribe.
            notifyJoinFailure(joinArgs, args, args.getIsResubscribe(), args.getChannels(), new Exception(StringExtensions.format("Join failed (bind succeeded, but subscribe failed [{0}]).", args.getException().getMessage())));
        }
        else {
            // Both messages are combined in the order the steps ran, bind message first and
            // subscribe message second.
            notifyJoinFailure(joinArgs, args, args.getIsResubscribe(), args.getChannels(), new Exception(StringExtensions.format("Join failed (bind failed [{0}] and subscribe failed [{1}]).", joinState.getBindFailureArgs().getException().getMessage(), args.getException().getMessage())));
        }
    }

    
    /**
     * Second step of join. The JoinState is read and removed first, and success is reported only
     * when the bind also succeeded.
     */
    private static void handleSubscribeSuccess(SubscribeSuccessArgs args) throws Exception {
        JoinArgs joinArgs = (JoinArgs)args.getDynamicValue(argsKey);
        JoinState joinState = (JoinState)joinArgs.getDynamicValue(joinStateKey);
        joinArgs.unsetDynamicValue(joinStateKey);
        joinState.setSubscribeSuccessArgs(args);

        // the user cache stores user information from bound records, keyed by user ID.
        // initialize it and its lock here.
        joinArgs.setDynamicValue(userCache, new HashMap<String, HashMap<String, Object>>());
        // The cache is replaced on every subscribe success, including a resubscribe or one whose
        // bind failed. Earlier entries are therefore discarded and rebuilt from the subscribed
        // clients below.
        joinArgs.setDynamicValue(userCacheLock, new Object());

        // subscribe success is always the second of two steps.
        if (!joinState.isBindSuccess()) {
            // The bind failure args are passed as the source, so retry, client and timestamp come
            // from the bind, while channels and isResubscribe come from this subscribe.
            notifyJoinFailure(joinArgs, joinState.getBindFailureArgs(), args.getIsResubscribe(), args.getChannels(), new Exception(StringExtensions.format("Join failed (subscribe succeeded, but bind failed [{0}]).", joinState.getBindFailureArgs().getException().getMessage())));
        }
        else {
            // Only the clients listed for args.getChannel are loaded into the cache. Other
            // channels in the same subscribe are not.
            SubscribedClient[] subscribed = HashMapExtensions.<String, SubscribedClient[]>getItem(SubscribeSuccessArgsExtensions.getSubscribedClients(args)).get(args.getChannel());

            // Keyed by user ID, so a user with several clients appears once in the success list.
            // The local user and clients with no bound user ID return null and are left out.
            HashMap<String, ChatUser> users = new HashMap<String, ChatUser>();
            for(SubscribedClient client : subscribed) {
                // raiseEvents is false here, so users already present are reported only through
                // onSuccess and not as individual join events.
                ChatUser user = handleSubscriberChange(SubscriberChangeType.Subscribe, client, args.getChannel(), joinArgs, args, false);
                if (user != null) {
                    HashMapExtensions.<String, ChatUser>getItem(users).put(user.getUserId(), user);
                }
            }

            ArrayList<ChatUser> usersList = new ArrayList<ChatUser>();
            for(ChatUser u : HashMapExtensions.<String, ChatUser>getValues(users)) {
                usersList.add(u);
            }

            notifyJoinSuccess(joinArgs, args, usersList);
        }
    }
    
    /**
     * Second step of leave. It consumes the LeaveState stored by the unsubscribe callback, and the
     * reported channels come from whichever unsubscribe result was recorded.
     */
    private static void handleUnbindFailure(UnbindFailureArgs args) throws Exception {
        LeaveArgs leaveArgs = (LeaveArgs)args.getDynamicValue(argsKey);
        LeaveState leaveState = (LeaveState)leaveArgs.getDynamicValue(leaveStateKey);
        leaveArgs.unsetDynamicValue(leaveStateKey);
        leaveState.setUnbindFailureArgs(args);

        // unbind failure is always the second of two steps.
        if (leaveState.isUnsubscribeSuccess()) {
            notifyLeaveFailure(leaveArgs, args, leaveState.getUnsubscribeSuccessArgs().getChannels(), new Exception(StringExtensions.format("Leave failed (unsubscribe succeeded, but unbind failed [{0}]).", args.getException().getMessage())));
        }
        else {
            // Both messages are combined in step order, unsubscribe message first and unbind
            // message second.
            notifyLeaveFailure(leaveArgs, args, leaveState.getUnsubscribeFailureArgs().getChannels(), new Exception(StringExtensions.format("Leave failed (unsubscribe failed [{0}] and unbind failed [{1}]).", leaveState.getUnsubscribeFailureArgs().getException().getMessage(), args.getException().getMessage())));
        }
    }

    private static void handleUnbindSuccess(UnbindSuccessArgs args) throws Exception {
        LeaveArgs leaveArgs = (LeaveArgs)args.getDynamicValue(argsKey);
        LeaveState leaveState = (LeaveState)leaveArgs.getDynamicValue(leaveStateKey);
        leaveArgs.unsetDynamicValue(leaveStateKey);
        // Before notifying, the stored user ID and nickname are taken from the unbind output
        // records. If those records lack this channel's keys, the values become null.
        leaveState.setUnbindSuccessArgs(args);

        // reset user records from the output.
        leaveArgs.setDynamicValue(userIdPrefix, getUserId(args.getRecords(), leaveArgs.getChannel()));
        leaveArgs.setDynamicValue(userNicknamePrefix, getUserNickname(args.getRecords(), leaveArgs.getChannel()));

        // unbind success is always the second of two steps.
        if (!leaveState.isUnsubscribeSuccess()) {
            // The unsubscribe failure args are the source, so retry, client and channels come from
            // the unsubscribe even though the unbind succeeded.
            notifyLeaveFailure(leaveArgs, leaveState.getUnsubscribeFailureArgs(), leaveState.getUnsubscribeFailureArgs().getChannels(), new Exception(StringExtensions.format("Leave failed (unbind succeeded, but unsubscribe failed [{0}]).", leaveState.getUnsubscribeFailureArgs().getException().getMessage())));
        }
        else {
            // Success is reported with the unsubscribe output, so its channels are the
            // unsubscribed ones.
            notifyLeaveSuccess(leaveArgs, leaveState.getUnsubscribeSuccessArgs());
        }
    }

    /**
     * First step of leave. It always creates a new LeaveState, replacing any earlier one, for the
     * unbind callback to read.
     */
    private static void handleUnsubscribeFailure(UnsubscribeFailureArgs unsubscribeFailureArgs) {
        LeaveArgs leaveArgs = (LeaveArgs)unsubscribeFailureArgs.getDynamicValue(argsKey);
        LeaveState leaveState = new LeaveState();
        leaveArgs.setDynamicValue(leaveStateKey, leaveState);

        leaveState.setUnsubscribeFailureArgs(unsubscribeFailureArgs);
    }

    /**
     * Records only the success, so the unbind callback decides whether the leave as a whole
     * succeeded.
     */
    private static void handleUnsubscribeSuccess(UnsubscribeSuccessArgs unsubscribeSuccessArgs) {
        LeaveArgs leaveArgs = (LeaveArgs)unsubscribeSuccessArgs.getDynamicValue(argsKey);
        LeaveState leaveState = new LeaveState();
        leaveArgs.setDynamicValue(leaveStateKey, leaveState);

        leaveState.setUnsubscribeSuccessArgs(unsubscribeSuccessArgs);
    }

    /// <summary>
    /// Updates the user cache for a subscriber change and returns the affected user, or null.
    /// </summary>
    private static ChatUser handleSubscriberChange(SubscriberChangeType changeType, SubscribedClient subscribedClient, String channel, JoinArgs joinArgs, BaseOutputArgs args, boolean raiseEvents) throws Exception {
        // Without the cache, that is before any subscribe success on this joinArgs, there is
        // nothing to update and no events are raised.
        HashMap<String, HashMap<String, Object>> usersObj = (HashMap<String, HashMap<String, Object>>)joinArgs.getDynamicValue(userCache);
        Object lockObj = joinArgs.getDynamicValue(userCacheLock);

        if (usersObj == null || lockObj == null) {
            return null;
        }

        // The client ID is wrapped as a NullableGuid for ChatUser. The user ID and nickname come
        // from the subscriber's bound records for this join's channel.
        ChatUser user = createChatUser(new NullableGuid(subscribedClient.getClientId()), subscribedClient.getBoundRecords(), joinArgs.getChannel());

        // A subscriber without this channel's user ID record cannot be keyed in the cache, so it
        // is logged and skipped.
        if (user.getUserId() == null) {
            if (Global.<SubscriberChangeType>equals(changeType, SubscriberChangeType.Subscribe)) {
                Log.warn("A remote client subscribed but a user ID was not bound. Is the remote client using the Chat extension, or did they leave multiple times?");
            }
            else {
                Log.warn("A remote client unsubscribed but a user ID was not bound. Is the remote client using the Chat extension, or did they leave multiple times?");
            }
            return null;
        }

        // if this is us, then look no further.
        if (Global.<String>equals(user.getUserId(), (String)joinArgs.getDynamicValue(userIdPrefix)))
        {
            // The comparison uses the user ID stored on joinArgs, so every client of the local
            // user, not only this one, is left out of the cache and events.
            return null;
        }

        // Set inside the lock and read after it, so the user events below run without holding the
        // lock.
        boolean newUser = false;

        if (Global.<SubscriberChangeType>equals(changeType, SubscriberChangeType.Subscribe)) {
            // add this user to our cache. atomically check if they already existed.
            synchronized(lockObj) {
                // Example: user U with clients A then B. When A subscribes there is no entry, a
                // new map {A} has count 1, so U is new and stored. When B subscribes the existing
                // map becomes {A, B} with count 2, and only a client join follows. Because newUser
                // depends on the count after insertion, re-adding the only client ID also counts
                // as new.
                Holder<HashMap<String, Object>> h = new Holder<HashMap<String, Object>>(null);
                boolean ok = HashMapExtensions.tryGetValue(usersObj, user.getUserId(), h);
                HashMap<String, Object> userObj = h.getValue();
                if (!ok) {
                    userObj = new HashMap<String, Object>();
                }

                // The client ID string is the inner key, so the same ID again replaces its records
                // instead of adding an entry. An existing map is changed in place, which is why
                // only a new map has to be put into usersObj.
                HashMapExtensions.<String, Object>getItem(userObj).put(subscribedClient.getClientId().toString(), subscribedClient.getBoundRecords());

                // set a flag if this is their first client.
                if (HashMapExtensions.getCount(userObj) == 1) {
                    newUser = true;
                }

                // assign the user value (whether it existed or not) to the user object.
                user.setClientRecords(userObj);

                // if they are new, actually add this to the cache.
                if (newUser) {
                    HashMapExtensions.<String, HashMap<String, Object>>getItem(usersObj).put(user.getUserId(), userObj);
                }
            }

            // if we knew they were a new user and a new user event is subscribed,
            // run the event. run this first, then run the client join event.
            if (newUser) {
                // The user join runs before the client join, so handlers see the user arrive
                // before that user's client.
                SingleAction<UserJoinArgs> onUserJoin = joinArgs.getOnUserJoin();

                if (raiseEvents && onUserJoin != null) {
                    UserJoinArgs userJoinArgs = new UserJoinArgs(channel, subscribedClient);
                    userJoinArgs.user = user;
                    userJoinArgs.userId = (String)joinArgs.getDynamicValue(userIdPrefix);
                    userJoinArgs.userNickname = (String)joinArgs.getDynamicValue(userNicknamePrefix);
                    userJoinArgs.setClient(args.getClient());
                    userJoinArgs.setTimestamp(args.getTimestamp());
                    userJoinArgs.setDynamicProperties(args.getDynamicProperties());
                    
                    userJoinArgs.copyExtensions(args);

                    onUserJoin.invoke(userJoinArgs);
                }
            }

            // run the client join event. if the user event is also subscribed,
            // then it was run above.
            if (raiseEvents) {
                // The client join fires for every remote client that has a user ID, whether or not
                // it is that user's first client.
                SingleAction<UserClientJoinArgs> onUserClientJoin = joinArgs.getOnUserClientJoin();

                if (onUserClientJoin != null) {
                    UserClientJoinArgs userClientJoinArgs = new UserClientJoinArgs(channel, subscribedClient);
                    userClientJoinArgs.user = user;
                    userClientJoinArgs.userId = (String)joinArgs.getDynamicValue(userIdPrefix);
                    userClientJoinArgs.userNickname = (String)joinArgs.getDynamicValue(userNicknamePrefix);
                    userClientJoinArgs.setClient(args.getClient());
                    userClientJoinArgs.setTimestamp(args.getTimestamp());
                    userClientJoinArgs.setDynamicProperties(args.getDynamicProperties());
                    
                    userClientJoinArgs.copyExtensions(args);

                    onUserClientJoin.invoke(userClientJoinArgs);
                }
            }
        }
        else {
            // Continuing the example: when B leaves, the map becomes {A} with count 1, and only a
            // client leave follows. When A leaves the map is empty with count 0, so U is removed
            // and the user leave follows the client leave.
            boolean killedUser = false;

            // remove this client from the cache. if we removed the last client,
            // remove out the whole user from the cache.
            synchronized(lockObj) {
                Holder<HashMap<String, Object>> h = new Holder<HashMap<String, Object>>(null);
                boolean ok = HashMapExtensions.tryGetValue(usersObj, user.getUserId(), h);
                HashMap<String, Object> userObj = h.getValue();

                if (!ok) {
                    // Returning here from inside the synchronized block releases the lock, and no
                    // leave events are raised for this client.
                    Log.debug("Unsubscribe notification received, but no user associated with the client ID was found.");
                    return null;
                }

                // assign the user value to the user object.
                user.setClientRecords(userObj);

                HashMapExtensions.remove(userObj, subscribedClient.getClientId().toString());

                // A user is dropped only when its last client is gone, so every cached user keeps
                // at least one client entry.
                if (HashMapExtensions.getCount(userObj) == 0) {
                    killedUser = true;
                }

                if (killedUser) {
                    HashMapExtensions.remove(usersObj, user.getUserId());
                }
            }

            // run the client leave event. run this first, then run the user leave event.
            if (raiseEvents) {
                SingleAction<UserClientLeaveArgs> onUserClientLeave = joinArgs.getOnUserClientLeave();

                if (onUserClientLeave != null) {
                    UserClientLeaveArgs userClientLeaveArgs = new UserClientLeaveArgs(channel, subscribedClient);
                    userClientLeaveArgs.user = user;
                    userClientLeaveArgs.userId = (String)joinArgs.getDynamicValue(userIdPrefix);
                    userClientLeaveArgs.userNickname = (String)joinArgs.getDynamicValue(userNicknamePrefix);
                    userClientLeaveArgs.setClient(args.getClient());
                    userClientLeaveArgs.setTimestamp(args.getTimestamp());
                    userClientLeaveArgs.setDynamicProperties(args.getDynamicProperties());
                    
                    userClientLeaveArgs.copyExtensions(args);

                    onUserClientLeave.invoke(userClientLeaveArgs);
                }
            }

            // if we removed a user, run the user leave event.
            if (killedUser) {
                // killedUser is computed regardless of raiseEvents, but the event itself still
                // needs raiseEvents and a registered handler.
                SingleAction<UserLeaveArgs> onUserLeave = joinArgs.getOnUserLeave();

                if (raiseEvents && onUserLeave != null) {
                    UserLeaveArgs userLeaveArgs = new UserLeaveArgs(channel, subscribedClient);
                    userLeaveArgs.user = user;
                    userLeaveArgs.userId = (String)joinArgs.getDynamicValue(userIdPrefix);
                    userLeaveArgs.userNickname = (String)joinArgs.getDynamicValue(userNicknamePrefix);
                    userLeaveArgs.setClient(args.getClient());
                    userLeaveArgs.setTimestamp(args.getTimestamp());
                    userLeaveArgs.setDynamicProperties(args.getDynamicProperties());
                    
                    userLeaveArgs.copyExtensions(args);

                    onUserLeave.invoke(userLeaveArgs);
                }
            }
        }

        // Returned for both subscribe and unsubscribe. handleSubscribeSuccess collects the
        // returned users into the initial user list.
        return user;
    }

    /**
     * Raises onFailure, then onComplete, then optionally retries. The retry flag starts from the
     * step's failure args and can be changed by the onFailure handler. Without an onFailure
     * handler, retry stays false and no retry happens.
     */
    private static void notifyJoinFailure(JoinArgs joinArgs, BaseFailureArgs baseFailureArgs, boolean isResubscribe, String[] channels, Exception err) throws Exception {
        boolean retry = false;

        SingleAction<JoinFailureArgs> onFailure = joinArgs.getOnFailure();

        if (onFailure != null) {
            JoinFailureArgs joinFailureArgs = new JoinFailureArgs();
            joinFailureArgs.channels = channels;
            joinFailureArgs.userId = (String)joinArgs.getDynamicValue(userIdPrefix);
            joinFailureArgs.userNickname = (String)joinArgs.getDynamicValue(userNicknamePrefix);
            joinFailureArgs.isResubscribe = isResubscribe;
            joinFailureArgs.setRetry(baseFailureArgs.getRetry());
            joinFailureArgs.setClient(baseFailureArgs.getClient());
            joinFailureArgs.setException(err);
            joinFailureArgs.setTimestamp(baseFailureArgs.getTimestamp());
            joinFailureArgs.setDynamicProperties(joinArgs.getDynamicProperties());
            
            joinFailureArgs.copyExtensions(baseFailureArgs);

            // A throwing handler does not stop onComplete or the retry. The exception goes to the
            // client's unhandled-exception hook, and to AsyncException.asyncThrow when that hook
            // returns false.
            try
            {
                onFailure.invoke(joinFailureArgs);
            }
            catch (Exception ex)
            {
                if (!baseFailureArgs.getClient().raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Client -> Join -> OnFailure");
                }
            }

            retry = joinFailureArgs.getRetry();
        }

        SingleAction<JoinCompleteArgs> onComplete = joinArgs.getOnComplete();

        if (onComplete != null) {
            JoinCompleteArgs joinCompleteArgs = new JoinCompleteArgs();
            joinCompleteArgs.isResubscribe = isResubscribe;
            joinCompleteArgs.setClient(baseFailureArgs.getClient());
            joinCompleteArgs.setTimestamp(baseFailureArgs.getTimestamp());
            joinCompleteArgs.setDynamicProperties(joinArgs.getDynamicProperties());
            
            joinCompleteArgs.copyExtensions(baseFailureArgs);

            try
            {
                onComplete.invoke(joinCompleteArgs);
            }
            catch (Exception ex)
            {
                if (!baseFailureArgs.getClient().raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Client -> Join -> OnComplete");
                }
            }
        }

        // Calls join again with the same joinArgs marked as a retry, so validation, bind and
        // subscribe all run again and the callbacks attach a new JoinState.
        if (retry) {
            joinArgs.setIsRetry(true);
            join(baseFailureArgs.getClient(), joinArgs);
        }
    }
    
    /**
     * Reports the merged user list to onSuccess and then raises onComplete. Unlike the failure
     * path, there is no retry.
     */
    private static void notifyJoinSuccess(JoinArgs joinArgs, SubscribeSuccessArgs subscribeSuccessArgs, ArrayList<ChatUser> users) throws Exception {
        SingleAction<JoinSuccessArgs> onSuccess = joinArgs.getOnSuccess();

        if (onSuccess != null) {
            JoinSuccessArgs joinSuccessArgs = new JoinSuccessArgs();
            joinSuccessArgs.channels = subscribeSuccessArgs.getChannels();
            joinSuccessArgs.userId = (String)joinArgs.getDynamicValue(userIdPrefix);
            joinSuccessArgs.userNickname = (String)joinArgs.getDynamicValue(userNicknamePrefix);
            // Excludes the local user and holds one entry per remote user ID on the joined
            // channel.
            joinSuccessArgs.users = users.toArray(new ChatUser[0]);
            joinSuccessArgs.isResubscribe = subscribeSuccessArgs.getIsResubscribe();
            joinSuccessArgs.setClient(subscribeSuccessArgs.getClient());
            joinSuccessArgs.setTimestamp(subscribeSuccessArgs.getTimestamp());
            joinSuccessArgs.setDynamicProperties(joinArgs.getDynamicProperties());
            
            joinSuccessArgs.copyExtensions(subscribeSuccessArgs);

            try
            {
                onSuccess.invoke(joinSuccessArgs);
            }
            catch (Exception ex)
            {
                if (!subscribeSuccessArgs.getClient().raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Client -> Join -> OnSuccess");
                }
            }
        }

        // onComplete runs after onSuccess even if onSuccess threw, because that exception is
        // caught above.
        SingleAction<JoinCompleteArgs> onComplete = joinArgs.getOnComplete();

        if (onComplete != null) {
            JoinCompleteArgs joinCompleteArgs = new JoinCompleteArgs();
            joinCompleteArgs.isResubscribe = subscribeSuccessArgs.getIsResubscribe();
            joinCompleteArgs.setClient(subscribeSuccessArgs.getClient());
            joinCompleteArgs.setTimestamp(subscribeSuccessArgs.getTimestamp());
            joinCompleteArgs.setDynamicProperties(joinArgs.getDynamicProperties());
            
            joinCompleteArgs.copyExtensions(subscribeSuccessArgs);

            try
            {
                onComplete.invoke(joinCompleteArgs);
            }
            catch (Exception ex)
            {
                if (!subscribeSuccessArgs.getClient().raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Client -> Join -> OnComplete");
                }
            }
        }
    }

    /**
     * Leave counterpart of notifyJoinFailure, with the same order: onFailure, then onComplete,
     * then an optional retry that reruns leave.
     */
    private static void notifyLeaveFailure(LeaveArgs leaveArgs, BaseFailureArgs baseFailureArgs, String[] channels, Exception err) throws Exception {
        boolean retry = false;

        SingleAction<LeaveFailureArgs> onFailure = leaveArgs.getOnFailure();

        if (onFailure != null) {
            LeaveFailureArgs leaveFailureArgs = new LeaveFailureArgs();
            leaveFailureArgs.channels = channels;
            leaveFailureArgs.userId = Global.tryCast(leaveArgs.getDynamicValue(userIdPrefix), String.class);
            leaveFailureArgs.userNickname = Global.tryCast(leaveArgs.getDynamicValue(userNicknamePrefix), String.class);
            leaveFailureArgs.setRetry(baseFailureArgs.getRetry());
            leaveFailureArgs.setClient(baseFailureArgs.getClient());
            leaveFailureArgs.setException(err);
            leaveFailureArgs.setTimestamp(baseFailureArgs.getTimestamp());
            leaveFailureArgs.setDynamicProperties(leaveArgs.getDynamicProperties());
            
            leaveFailureArgs.copyExtensions(baseFailureArgs);

            try
            {
                onFailure.invoke(leaveFailureArgs);
            }
            catch (Exception ex)
            {
                if (!baseFailureArgs.getClient().raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Client -> Leave -> OnFailure");
                }
            }

            // Read only when an onFailure handler exists and after it has run, so the handler's
            // choice decides the retry.
            retry = leaveFailureArgs.getRetry();
        }

        SingleAction<LeaveCompleteArgs> onComplete = leaveArgs.getOnComplete();

        if (onComplete != null) {
            LeaveCompleteArgs leaveCompleteArgs = new LeaveCompleteArgs();
            leaveCompleteArgs.setClient(baseFailureArgs.getClient());
            leaveCompleteArgs.setTimestamp(baseFailureArgs.getTimestamp());
            leaveCompleteArgs.setDynamicProperties(leaveArgs.getDynamicProperties());
            
            leaveCompleteArgs.copyExtensions(baseFailureArgs);

            try
            {
                onComplete.invoke(leaveCompleteArgs);
            }
            catch (Exception ex)
            {
                if (!baseFailureArgs.getClient().raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Client -> Leave -> OnComplete");
                }
            }
        }

        // The retry reissues both unsubscribe and unbind for the same leaveArgs, which the
        // callbacks pair up again through a new LeaveState.
        if (retry) {
            leaveArgs.setIsRetry(true);
            leave(baseFailureArgs.getClient(), leaveArgs);
        }
    }

    /**
     * Raises onSuccess and then onComplete with the unsubscribe output. userId and userNickname
     * hold the values reset from the unbind records.
     */
    private static void notifyLeaveSuccess(LeaveArgs leaveArgs, UnsubscribeSuccessArgs unsubscribeSuccessArgs) throws Exception {
        SingleAction<LeaveSuccessArgs> onSuccess = leaveArgs.getOnSuccess();

        if (onSuccess != null) {
            LeaveSuccessArgs leaveSuccessArgs = new LeaveSuccessArgs();
            leaveSuccessArgs.channels = unsubscribeSuccessArgs.getChannels();
            leaveSuccessArgs.userId = (String)leaveArgs.getDynamicValue(userIdPrefix);
            leaveSuccessArgs.userNickname = (String)leaveArgs.getDynamicValue(userNicknamePrefix);
            leaveSuccessArgs.setClient(unsubscribeSuccessArgs.getClient());
            leaveSuccessArgs.setTimestamp(unsubscribeSuccessArgs.getTimestamp());
            leaveSuccessArgs.setDynamicProperties(leaveArgs.getDynamicProperties());
            
            leaveSuccessArgs.copyExtensions(unsubscribeSuccessArgs);

            try
            {
                onSuccess.invoke(leaveSuccessArgs);
            }
            catch (Exception ex)
            {
                if (!unsubscribeSuccessArgs.getClient().raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Client -> Leave -> OnSuccess");
                }
            }
        }

        SingleAction<LeaveCompleteArgs> onComplete = leaveArgs.getOnComplete();

        if (onComplete != null) {
            LeaveCompleteArgs leaveCompleteArgs = new LeaveCompleteArgs();
            leaveCompleteArgs.setClient(unsubscribeSuccessArgs.getClient());
            leaveCompleteArgs.setTimestamp(unsubscribeSuccessArgs.getTimestamp());
            leaveCompleteArgs.setDynamicProperties(leaveArgs.getDynamicProperties());
            
            leaveCompleteArgs.copyExtensions(unsubscribeSuccessArgs);

            try
            {
                // An exception here follows the same routing as in the other notify methods:
                // client hook first, then AsyncException.asyncThrow.
                onComplete.invoke(leaveCompleteArgs);
            }
            catch (Exception ex)
            {
                if (!unsubscribeSuccessArgs.getClient().raiseUnhandledException(ex))
                {
                    AsyncException.asyncThrow(ex, "Client -> Leave -> OnComplete");
                }
            }
        }
    }
}
