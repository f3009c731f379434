/*
 * Bridges an IceLink conference onto a WebSync chat client, so peers find each other and trade
 * offers, answers and candidates over WebSync channels. joinConference builds a State and stores
 * it on the client under the conference and instance channel names, and on the conference under a
 * fixed key. It then joins both channels with static callbacks that look that State up again.
 * Those callbacks turn remote user joins into links, feed tagged instance-channel messages into
 * the conference, and publish the conference's own offers, answers and candidates through the
 * State. leaveConference reverses this, and the raise helpers wrap WebSync event args into the
 * conference-level args handed to user callbacks.
 */
package fm.icelink.websync;

import fm.AsyncException;
import fm.Global;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.Candidate;
import fm.icelink.Conference;
import fm.icelink.LinkCandidateArgs;
import fm.icelink.LinkOfferAnswerArgs;
import fm.icelink.OfferAnswer;
import fm.websync.BaseSuccessArgs;
import fm.websync.Client;
import fm.websync.Record;
import fm.websync.chat.JoinArgs;
import fm.websync.chat.JoinFailureArgs;
import fm.websync.chat.JoinReceiveArgs;
import fm.websync.chat.JoinSuccessArgs;
import fm.websync.chat.LeaveArgs;
import fm.websync.chat.LeaveFailureArgs;
import fm.websync.chat.LeaveSuccessArgs;
import fm.websync.chat.UserJoinArgs;
import fm.websync.chat.UserLeaveArgs;

import java.util.HashMap;

/**
 * Extension methods for the WebSync <see cref="Client" /> class.
 * 
 */
public abstract class ClientExtensions  {
    
            
    /**
     * One handler instance is shared by every conference, so the same object is passed to both add
     * and remove and onJoinSuccess and onLeaveSuccess detach exactly what they attached. The right
     * State is found through the conference carried in the event args, not through this field.
     */
    private static SingleAction<LinkOfferAnswerArgs> _onLinkOfferAnswerEvent = new SingleAction<LinkOfferAnswerArgs>() {
        public void invoke(LinkOfferAnswerArgs args) throws Exception {
            onLinkOfferAnswer(args);
        }
    };
    
    /**
     * Same pattern as the offer/answer handler, for the candidates the conference produces.
     */
    private static SingleAction<LinkCandidateArgs> _onLinkCandidateEvent = new SingleAction<LinkCandidateArgs>() {
        public void invoke(LinkCandidateArgs args) throws Exception {
            onLinkCandidate(args);
        }
    };
    
    /**
     * Joins a WebSync client to an IceLink Conference. The client joins both the conference channel
     * and its own instance channel, over which offers, answers and candidates are exchanged.
     * 
     * @param client The WebSync client.
     * @param args The <see cref="JoinConferenceArgs" /> object to use when joining the conference.
     * @return The <see cref="Client" /> instance returned by the WebSync join.
     */
    public static Client joinConference(Client client, JoinConferenceArgs args) throws Exception {
        
        Conference conference = args.getConference();
        String conferenceChannel = args.getConferenceChannel();
        
        // The channel is checked before the conference, so when both are missing the channel error
        // is thrown. Either check throws before any State is stored or any join request is sent.
        if (StringExtensions.isNullOrEmpty(conferenceChannel)) {
            throw new Exception("Conference channel cannot be null.");
        }
        
        if (conference == null) {
            throw new Exception("Conference cannot be null.");
        }
        
        // The WebSync callbacks below receive only WebSync args, so every user callback and option
        // from args is copied into the State for them to recover later.
        State state = new State();
        state.setClient(client);
        state.setConference(conference);
        state.setConferenceChannel(conferenceChannel);
        state.setOnJoinSuccess(args.getOnSuccess());
        state.setOnJoinFailure(args.getOnFailure());
        state.setOnJoinComplete(args.getOnComplete());
        state.setOnJoinReceive(args.getOnReceive());
        state.setUnlinkExistingOnUserJoin(args.getUnlinkExistingOnUserJoin());
        state.setUnlinkOnUserLeave(args.getUnlinkOnUserLeave());
        // The should-link callback is consulted by raiseShouldLink both when a remote peer joins
        // and when a remote offer arrives.
        state.setJoinShouldLink(args.getShouldLink());
        
        // Store the state under both channels and on the conference so
        // the callbacks can find it again.
        client.setDynamicValue(state.getConferenceChannel(), state);
        client.setDynamicValue(state.getInstanceChannel(), state);
        conference.setDynamicValue(State.getConferenceKey(), state);
        
        // Both channels are joined in one request. The conference channel is where peers announce
        // themselves, and the instance channel carries the offer/answer and candidate messages
        // addressed to this instance.
        JoinArgs joinArgs = new JoinArgs(new String[] { state.getConferenceChannel(), state.getInstanceChannel() }, "fm.icelink.websync");
        // The user id is the local instance id, which remote peers read back as remoteInstanceId
        // in onUserJoin and onJoinReceive and use to address this instance.
        joinArgs.setUserId(state.getInstanceId());
        // The fixed nickname marks a user as running this extension, and onUserJoin, onUserLeave
        // and onJoinReceive check for it before treating a user as a peer.
        joinArgs.setUserNickname("fm.icelink.websync");
        joinArgs.setRequestUrl(args.getRequestUrl());
        joinArgs.setSynchronous(args.getSynchronous());
        
        // Each callback forwards to a static method that recovers the State from the client by the
        // channel named in its args. Either channel works, since both keys hold the same State.
        joinArgs.setOnSuccess(new SingleAction<JoinSuccessArgs>() {
            public void invoke(JoinSuccessArgs args) throws Exception {
                ClientExtensions.onJoinSuccess(args);
            }
        });
        
        joinArgs.setOnFailure(new SingleAction<JoinFailureArgs>() {
            public void invoke(JoinFailureArgs args) throws Exception {
                ClientExtensions.onJoinFailure(args);
            }
        });
        
        joinArgs.setOnReceive(new SingleAction<JoinReceiveArgs>() {
            public void invoke(JoinReceiveArgs args) throws Exception {
                ClientExtensions.onJoinReceive(args);
            }
        });
        
        joinArgs.setOnUserJoin(new SingleAction<UserJoinArgs>() {
            public void invoke(UserJoinArgs args) throws Exception {
                ClientExtensions.onUserJoin(args);
            }
        });
        
        joinArgs.setOnUserLeave(new SingleAction<UserLeaveArgs>() {
            public void invoke(UserLeaveArgs args) throws Exception {
                ClientExtensions.onUserLeave(args);
            }
        });
        
        // The caller's dynamic properties and extensions ride on the WebSync request and are
        // copied again onto each wrapped callback args.
        joinArgs.setDynamicProperties(args.getDynamicProperties());
        joinArgs.copyExtensions(args);
        
        return fm.websync.chat.ClientExtensions.join(client, joinArgs);
    }
    
    /**
     * Leaves an IceLink Conference. If the client has not joined the conference channel,
     * the success callbacks are raised right away.
     * 
     * @param client The WebSync client.
     * @param args The <see cref="LeaveConferenceArgs" /> object to use when leaving the conference.
     * @return The <see cref="Client" /> instance that was used to perform the action.
     * 
     */
    public static Client leaveConference(Client client, LeaveConferenceArgs args) throws Exception {
        
        String conferenceChannel = args.getConferenceChannel();
        
        // Only the channel is read from args to find the join; everything else comes from the
        // State stored at join time.
        if (StringExtensions.isNullOrEmpty(conferenceChannel)) {
            throw new Exception("Conference channel cannot be null.");
        }
        
        // A missing State means the client has no join on record for this channel, for example
        // before any join or after a leave has already succeeded.
        State state = Global.tryCast(client.getDynamicValue(conferenceChannel), State.class);
        
        if (state == null) {
            // No WebSync request is sent on this path. A throwaway State only carries the leave
            // callbacks, and success then complete are raised at once.
            LeaveSuccessArgs successArgs = new LeaveSuccessArgs();
            successArgs.setClient(client);
            successArgs.setDynamicProperties(args.getDynamicProperties());
            successArgs.copyExtensions(args);
            
            state = new State();
            state.setClient(client);
            state.setConferenceChannel(conferenceChannel);
            state.setOnLeaveSuccess(args.getOnSuccess());
            state.setOnLeaveFailure(args.getOnFailure());
            state.setOnLeaveComplete(args.getOnComplete());
            
            raiseLeaveSuccess(state, successArgs);
        }
        
        else {
            // UnlinkAllOnSuccess is set only here, on a stored State, and the leave callbacks
            // overwrite any left by an earlier leave call on the same State.
            state.setUnlinkAllOnLeaveSuccess(args.getUnlinkAllOnSuccess());
            state.setOnLeaveSuccess(args.getOnSuccess());
            state.setOnLeaveFailure(args.getOnFailure());
            state.setOnLeaveComplete(args.getOnComplete());
            
            // Leaves the same pair of channels the join subscribed to, so neither lookup key keeps
            // receiving messages.
            LeaveArgs leaveArgs = new LeaveArgs(new String[] { state.getConferenceChannel(), state.getInstanceChannel() }, "fm.icelink.websync");
            leaveArgs.setRequestUrl(args.getRequestUrl());
            leaveArgs.setSynchronous(args.getSynchronous());
            
            leaveArgs.setOnSuccess(new SingleAction<LeaveSuccessArgs>() {
                public void invoke(LeaveSuccessArgs args) throws Exception {
                    ClientExtensions.onLeaveSuccess(args);
                }
            });
            
            leaveArgs.setOnFailure(new SingleAction<LeaveFailureArgs>() {
                public void invoke(LeaveFailureArgs args) throws Exception {
                    ClientExtensions.onLeaveFailure(args);
                }
            });
        
            leaveArgs.setDynamicProperties(args.getDynamicProperties());
            leaveArgs.copyExtensions(args);
            
            // The client returned by the chat leave replaces the argument, while the early path
            // returns the original client.
            client = fm.websync.chat.ClientExtensions.leave(client, leaveArgs);
        }
        
        return client;
    }
    
    /**
     * Undoes the three registrations made by joinConference so a later join can store a fresh
     * State. The user failure and complete callbacks run after that, and the conference reference
     * is dropped only once they return.
     */
    static void onJoinFailure(JoinFailureArgs args) throws Exception {
        
        State state = Global.tryCast(args.getClient().getDynamicValue(args.getChannel()), State.class);
        
        if (state != null) {
            state.getClient().unsetDynamicValue(state.getConferenceChannel());
            state.getClient().unsetDynamicValue(state.getInstanceChannel());
            state.getConference().unsetDynamicValue(State.getConferenceKey());
            
            raiseJoinFailure(state, args);
            
            // Release the reference to the Conference.
            state.setConference(null);
        }
        
        else {
            Log.error("The IceLink/WebSync extension state was removed unexpectedly. WebSync could not join the conference channel, but without an extension state, a callback cannot be invoked.");
        }
    }
    
    /**
     * Routes an incoming message by channel and publisher. Anything on the conference channel goes
     * to the user receive callback. On the instance channel, extension peers' messages tagged as
     * offer/answer or candidate feed the conference, while other tags and messages from
     * non-extension users go to the user callback.
     */
    static void onJoinReceive(JoinReceiveArgs args) throws Exception {
        
        State state = Global.tryCast(args.getClient().getDynamicValue(args.getChannel()), State.class);
        
        if (state != null) {
            if (Global.equals(args.getChannel(), state.getConferenceChannel())) {
                raiseJoinReceive(state, args);
            }
            
            else if (Global.equals(args.getPublishingUser().getUserNickname(), "fm.icelink.websync")) {
                if (Global.equals(args.getTag(), State.getOfferAnswerTag())) {
                    // The sender's user id is its instance id, as set in joinConference. Its bound
                    // records travel with the offer/answer into the conference.
                    String remoteInstanceId = args.getPublishingUser().getUserId();
                    HashMap<String, Record> records = args.getPublishingUser().getBoundRecords();
                    OfferAnswer offerAnswer = OfferAnswer.fromJson(args.getDataJson());
                    
                    // Offers go through the should-link callback with initiator false, since
                    // accepting one makes this side the answerer. Answers are passed to the
                    // conference without asking.
                    if (offerAnswer.getIsOffer()) {
                        boolean should = raiseShouldLink(state, args, remoteInstanceId, records, false);
                        if (should) {
                            state.getConference().receiveOfferAnswer(offerAnswer, remoteInstanceId, records);
                        }
                        else {
                            Log.debug("A remote WebSync client sent an offer, but an answer will not be created (denied by user code).");
                        }
                    }
                    else {
                        state.getConference().receiveOfferAnswer(offerAnswer, remoteInstanceId, records);
                    }
                }
                
                else if (Global.equals(args.getTag(), State.getCandidateTag())) {
                    // Candidates are never gated. They are passed on with the publishing user's id
                    // as the peer id.
                    state.getConference().receiveCandidate(Candidate.fromJson(args.getDataJson()), args.getPublishingUser().getUserId());
                }
                
                else {
                    raiseJoinReceive(state, args);
                }
            }
            
            else {
                raiseJoinReceive(state, args);
            }
        }
        
        else {
            Log.error("The IceLink/WebSync extension state was removed unexpectedly. WebSync received a message, but without an extension state, the message must be discarded.");
        }
    }
    
    /**
     * Runs once the join succeeds. The link handlers are attached only at this point, so the
     * conference publishes nothing through this client before the join has completed.
     */
    static void onJoinSuccess(JoinSuccessArgs args) throws Exception {
        
        State state = Global.tryCast(args.getClient().getDynamicValue(args.getChannel()), State.class);
        
        if (state != null) {
            // Remove the handlers first so they are never attached twice.
            state.getConference().removeOnLinkOfferAnswer(_onLinkOfferAnswerEvent);
            state.getConference().removeOnLinkCandidate(_onLinkCandidateEvent);
            state.getConference().addOnLinkOfferAnswer(_onLinkOfferAnswerEvent);
            state.getConference().addOnLinkCandidate(_onLinkCandidateEvent);
            
            raiseJoinSuccess(state, args);
        }
        
        else {
            Log.error("The IceLink/WebSync extension state was removed unexpectedly. WebSync joined the conference channel, but without an extension state, a callback cannot be invoked.");
        }
    }
    
    /**
     * A failed leave keeps every registration, so the State stays reachable and another leave can
     * find it. The retry chosen by the user callback is copied back in raiseLeaveFailure.
     */
    static void onLeaveFailure(LeaveFailureArgs args) throws Exception {
        
        State state = Global.tryCast(args.getClient().getDynamicValue(args.getChannel()), State.class);
        
        if (state != null) {
            raiseLeaveFailure(state, args);
        }
        
        else {
            Log.error("The IceLink/WebSync extension state was removed unexpectedly. WebSync could not leave the conference channel, but without an extension state, a callback cannot be invoked.");
        }
    }
    
    /**
     * The link handlers are detached and all three lookup entries cleared before the optional
     * unlinkAll, so any offer, answer or candidate the conference raises from then on no longer
     * reaches the publishing handlers.
     */
    static void onLeaveSuccess(LeaveSuccessArgs args) throws Exception {
        
        State state = Global.tryCast(args.getClient().getDynamicValue(args.getChannel()), State.class);
        
        if (state != null) {
            state.getConference().removeOnLinkCandidate(_onLinkCandidateEvent);
            state.getConference().removeOnLinkOfferAnswer(_onLinkOfferAnswerEvent);
            state.getClient().unsetDynamicValue(state.getConferenceChannel());
            state.getClient().unsetDynamicValue(state.getInstanceChannel());
            state.getConference().unsetDynamicValue(State.getConferenceKey());
            
            // When this flag is false, existing links stay up after the channels have been left.
            if (state.getUnlinkAllOnLeaveSuccess()) {
                state.getConference().unlinkAll("Local WebSync client left the conference.");
            }
            
            raiseLeaveSuccess(state, args);
            
            // Release the reference to the Conference.
            state.setConference(null);
        }
        
        else {
            Log.error("The IceLink/WebSync extension state was removed unexpectedly. WebSync left the conference channel, but without an extension state, a callback cannot be invoked.");
        }
    }
    
    /**
     * IceLink events carry the conference rather than the WebSync client, so the State is found
     * through the conference key. The candidate is published to the instance id of the link's peer
     * client.
     */
    static void onLinkCandidate(LinkCandidateArgs args) throws Exception {
        
        State state = Global.tryCast(args.getConference().getDynamicValue(State.getConferenceKey()), State.class);
        
        if (state != null) {
            state.publishCandidate(BaseLinkArgsExtensions.getPeerClient(args).getInstanceId(), args.getCandidate());
        }
        
        else {
            Log.error("The IceLink/WebSync extension state was removed unexpectedly. IceLink generated a candidate, but without an extension state, the candidate must be discarded.");
        }
    }
    
    /**
     * Same lookup as onLinkCandidate, and the offer or answer is published to the remote instance
     * the link belongs to.
     */
    static void onLinkOfferAnswer(LinkOfferAnswerArgs args) throws Exception {
        
        State state = Global.tryCast(args.getConference().getDynamicValue(State.getConferenceKey()), State.class);
        
        if (state != null) {
            state.publishOfferAnswer(BaseLinkArgsExtensions.getPeerClient(args).getInstanceId(), args.getOfferAnswer());
        }
        
        else {
            Log.error("The IceLink/WebSync extension state was removed unexpectedly. IceLink generated an offer/answer, but without an extension state, the offer/answer must be discarded.");
        }
    }
    
    /**
     * Users without the extension nickname are ignored, with no log. An extension peer is checked
     * with initiator true. For example, a peer with id X and no should-link callback yields true,
     * so link(X, records, unlinkExisting) is called and this side creates the offer.
     */
    static void onUserJoin(UserJoinArgs args) throws Exception {
        
        if (Global.equals(args.getJoinedUser().getUserNickname(), "fm.icelink.websync")) {
            State state = Global.tryCast(args.getClient().getDynamicValue(args.getChannel()), State.class);
            
            if (state != null) {
                String remoteInstanceId = args.getJoinedUser().getUserId();
                // Records come from the subscribed client here, whereas onJoinReceive takes them
                // from the publishing user.
                HashMap<String, Record> records = args.getSubscribedClient().getBoundRecords();
                
                boolean should = raiseShouldLink(state, args, remoteInstanceId, records, true);
                if (should) {
                    state.getConference().link(remoteInstanceId, records, state.getUnlinkExistingOnUserJoin());
                }
                else {
                    Log.debug("A remote WebSync client joined the conference, but an offer will not be created (denied by user code).");
                }
            }
            
            else {
                Log.error("The IceLink/WebSync extension state was removed unexpectedly. A remote WebSync client joined the conference, but without an extension state, a link cannot be created.");
            }
        }
    }
    
    /**
     * Only extension peers are considered. When UnlinkOnUserLeave is false nothing is done here,
     * and the link with that peer is left in place.
     */
    static void onUserLeave(UserLeaveArgs args) throws Exception {
        
        if (Global.equals(args.getLeftUser().getUserNickname(), "fm.icelink.websync")) {
            State state = Global.tryCast(args.getClient().getDynamicValue(args.getChannel()), State.class);
            
            if (state != null) {
                if (state.getUnlinkOnUserLeave()) {
                    state.getConference().unlink(args.getLeftUser().getUserId(), "Remote WebSync client left the conference.");
                }
            }
            
            else {
                Log.error("The IceLink/WebSync extension state was removed unexpectedly. A remote WebSync client left the conference, but without an extension state, the link cannot be dropped.");
            }
        }
    }
    
    /**
     * Raises the user failure callback, then the complete callback. Complete still runs when
     * failure throws, because each exception is caught and offered to the client's
     * unhandled-exception hook; if that returns false, it is rethrown asynchronously with a path
     * naming the callback.
     */
    private static void raiseJoinFailure(State state, JoinFailureArgs args) throws Exception {
        SingleAction<JoinConferenceFailureArgs> handler = state.getOnJoinFailure();
        
        if (handler != null) {
            JoinConferenceFailureArgs newArgs = new JoinConferenceFailureArgs();
            newArgs.__conferenceChannel = state.getConferenceChannel();
            newArgs.__isRejoin = args.getIsRejoin();
            newArgs.setRetry(args.getRetry());
            newArgs.setClient(args.getClient());
            newArgs.setException(args.getException());
            newArgs.setTimestamp(args.getTimestamp());
            newArgs.setDynamicProperties(args.getDynamicProperties());
            newArgs.copyExtensions(args);
            
            try {
                handler.invoke(newArgs);
            }
            catch (Exception e) {
                if (!args.getClient().raiseUnhandledException(e)) {
                    AsyncException.asyncThrow(e, "Client -> Join -> OnFailure");
                }
            }
            // The retry value, which the user callback may have changed, is copied back onto the
            // WebSync args so WebSync sees the user's choice.
            args.setRetry(newArgs.getRetry());
        }
        
        SingleAction<JoinConferenceCompleteArgs> handler2 = state.getOnJoinComplete();
        
        if (handler2 != null) {
            JoinConferenceCompleteArgs newArgs = new JoinConferenceCompleteArgs();
            newArgs.__isRejoin = args.getIsRejoin();
            newArgs.setClient(args.getClient());
            newArgs.setTimestamp(args.getTimestamp());
            newArgs.setDynamicProperties(args.getDynamicProperties());
            newArgs.copyExtensions(args);
            
            try {
                handler2.invoke(newArgs);
            }
            catch (Exception e) {
                if (!args.getClient().raiseUnhandledException(e)) {
                    AsyncException.asyncThrow(e, "Client -> Join -> OnComplete");
                }
            }
        }
    }
    
    /**
     * Unlike the other raise helpers, exceptions from this handler are not caught here and
     * propagate out through onJoinReceive. The publishing peer is built from the publishing user's
     * id and the publishing client's bound records.
     */
    private static void raiseJoinReceive(State state, JoinReceiveArgs args) throws Exception {
        SingleAction<JoinConferenceReceiveArgs> handler = state.getOnJoinReceive();
        
        if (handler != null) {
            // Channel, data, connection type and reconnect value are copied through unchanged.
            JoinConferenceReceiveArgs newArgs = new JoinConferenceReceiveArgs(args.getChannel(), args.getDataJson(), args.getDataBytes(), args.getConnectionType(), args.getReconnectAfter());
            newArgs.__publishingPeer = new PeerClient(args.getPublishingUser().getUserId(), args.getPublishingClient().getBoundRecords());
            newArgs.setClient(args.getClient());
            newArgs.setTimestamp(args.getTimestamp());
            newArgs.setDynamicProperties(args.getDynamicProperties());
            newArgs.copyExtensions(args);
            
            handler.invoke(newArgs);
        }
    }
    
    /**
     * Mirrors raiseJoinFailure: success, then complete, each behind its own catch. The success
     * args also carry the user list from the WebSync join args.
     */
    private static void raiseJoinSuccess(State state, JoinSuccessArgs args) throws Exception {
        SingleAction<JoinConferenceSuccessArgs> handler = state.getOnJoinSuccess();
        
        if (handler != null) {
            JoinConferenceSuccessArgs newArgs = new JoinConferenceSuccessArgs();
            newArgs.__conferenceChannel = state.getConferenceChannel();
            newArgs.__users = args.getUsers();
            newArgs.__isRejoin = args.getIsRejoin();
            newArgs.setClient(args.getClient());
            newArgs.setTimestamp(args.getTimestamp());
            newArgs.setDynamicProperties(args.getDynamicProperties());
            newArgs.copyExtensions(args);
            
            try {
                handler.invoke(newArgs);
            }
            catch (Exception e) {
                if (!args.getClient().raiseUnhandledException(e)) {
                    AsyncException.asyncThrow(e, "Client -> Join -> OnSuccess");
                }
            }
        }
        
        SingleAction<JoinConferenceCompleteArgs> handler2 = state.getOnJoinComplete();
        
        if (handler2 != null) {
            JoinConferenceCompleteArgs newArgs = new JoinConferenceCompleteArgs();
            newArgs.__isRejoin = args.getIsRejoin();
            newArgs.setClient(args.getClient());
            newArgs.setTimestamp(args.getTimestamp());
            newArgs.setDynamicProperties(args.getDynamicProperties());
            newArgs.copyExtensions(args);
            
            try {
                handler2.invoke(newArgs);
            }
            catch (Exception e) {
                if (!args.getClient().raiseUnhandledException(e)) {
                    AsyncException.asyncThrow(e, "Client -> Join -> OnComplete");
                }
            }
        }
    }
    
    /**
     * Same shape as raiseJoinFailure for leaving, including copying the retry back after the
     * failure callback returns or throws.
     */
    private static void raiseLeaveFailure(State state, LeaveFailureArgs args) throws Exception {
        SingleAction<LeaveConferenceFailureArgs> handler = state.getOnLeaveFailure();
        
        if (handler != null) {
            LeaveConferenceFailureArgs newArgs = new LeaveConferenceFailureArgs();
            newArgs.__conferenceChannel = state.getConferenceChannel();
            newArgs.setRetry(args.getRetry());
            newArgs.setClient(args.getClient());
            newArgs.setException(args.getException());
            newArgs.setTimestamp(args.getTimestamp());
            newArgs.setDynamicProperties(args.getDynamicProperties());
            newArgs.copyExtensions(args);
            
            try {
                handler.invoke(newArgs);
            }
            catch (Exception e) {
                if (!args.getClient().raiseUnhandledException(e)) {
                    AsyncException.asyncThrow(e, "Client -> Leave -> OnFailure");
                }
            }
            args.setRetry(newArgs.getRetry());
        }
        
        SingleAction<LeaveConferenceCompleteArgs> handler2 = state.getOnLeaveComplete();
        
        if (handler2 != null) {
            LeaveConferenceCompleteArgs newArgs = new LeaveConferenceCompleteArgs();
            newArgs.setClient(args.getClient());
            newArgs.setTimestamp(args.getTimestamp());
            newArgs.setDynamicProperties(args.getDynamicProperties());
            newArgs.copyExtensions(args);
            
            try {
                handler2.invoke(newArgs);
            }
            catch (Exception e) {
                if (!args.getClient().raiseUnhandledException(e)) {
                    AsyncException.asyncThrow(e, "Client -> Leave -> OnComplete");
                }
            }
        }
    }
    
    /**
     * Called both after a real leave and from the early path of leaveConference. Only the channel
     * and callbacks are read from state, so a State without a conference works here.
     */
    private static void raiseLeaveSuccess(State state, LeaveSuccessArgs args) throws Exception {
        SingleAction<LeaveConferenceSuccessArgs> handler = state.getOnLeaveSuccess();
        
        if (handler != null) {
            LeaveConferenceSuccessArgs newArgs = new LeaveConferenceSuccessArgs();
            newArgs.__conferenceChannel = state.getConferenceChannel();
            newArgs.setClient(args.getClient());
            newArgs.setTimestamp(args.getTimestamp());
            newArgs.setDynamicProperties(args.getDynamicProperties());
            newArgs.copyExtensions(args);
            
            try {
                handler.invoke(newArgs);
            }
            catch (Exception e) {
                if (!args.getClient().raiseUnhandledException(e)) {
                    AsyncException.asyncThrow(e, "Client -> Leave -> OnSuccess");
                }
            }
        }
        // Complete follows success whether or not the success callback threw.
        SingleAction<LeaveConferenceCompleteArgs> handler2 = state.getOnLeaveComplete();
        
        if (handler2 != null) {
            LeaveConferenceCompleteArgs newArgs = new LeaveConferenceCompleteArgs();
            newArgs.setClient(args.getClient());
            newArgs.setTimestamp(args.getTimestamp());
            newArgs.setDynamicProperties(args.getDynamicProperties());
            newArgs.copyExtensions(args);
            
            try {
                handler2.invoke(newArgs);
            }
            catch (Exception e) {
                if (!args.getClient().raiseUnhandledException(e)) {
                    AsyncException.asyncThrow(e, "Client -> Leave -> OnComplete");
                }
            }
        }
    }
    
    /**
     * Returns the user's verdict on linking with the remote instance, or true when no callback is
     * set. Initiator is true when this side will send the offer after a user join, and false when
     * answering a received offer. Exceptions from the callback are not caught here.
     */
    private static boolean raiseShouldLink(State state, BaseSuccessArgs args, String remoteInstanceId, HashMap<String, Record> records, boolean initiator) throws Exception {
        ShouldLinkCallback handler = state.getJoinShouldLink();
        boolean should;
        
        if (handler != null) {
            ShouldLinkArgs newArgs = new ShouldLinkArgs();
            newArgs.__joinedPeer = new PeerClient(remoteInstanceId, records);
            newArgs.__initiator = initiator;
            newArgs.setClient(args.getClient());
            newArgs.setTimestamp(args.getTimestamp());
            newArgs.setDynamicProperties(args.getDynamicProperties());
            newArgs.copyExtensions(args);
            
            should = handler.invoke(newArgs);
        }
        else {
            should = true;
        }
        
        return should;
    }
}
