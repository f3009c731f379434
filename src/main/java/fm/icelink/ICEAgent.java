/*
 * Runs one side of an ICE negotiation for a set of media streams. create builds the local SDP,
 * either an offer from the configured streams or an answer matched against a received offer, and
 * accept parses the peer's SDP; whichever of the two runs second starts connectivity checks
 * through doICE. Local candidates are held until the peer is ready, or collected into the SDP when
 * early candidates are on, and remote candidates are held until the remote description has been
 * applied. A check thread pulls waiting candidate pairs and calls concludeProcessing, which waits
 * for ICE, DTLS and SCTP on every component, raises Up or Down, and then delivers RTP, RTCP, SCTP
 * and close events buffered before then. _stateLock guards the state machine and the one-shot
 * create, accept and disconnect guards shared by these paths.
 */
package fm.icelink;

import fm.Action3;
import fm.Action4;
import fm.Action5;
import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.BitAssistant;
import fm.CallbackState;
import fm.Delegate;
import fm.DoubleAction;
import fm.Dynamic;
import fm.EmptyAction;
import fm.EmptyFunction;
import fm.Global;
import fm.IntegerExtensions;
import fm.LockedRandomizer;
import fm.Log;
import fm.SingleAction;
import fm.TimeoutTimer;

import java.util.ArrayList;

class ICEAgent extends Dynamic {
    /**
     * STUN/TURN server addresses handed to every media stream; the constructor turns null into an
     * empty array, so this is not null after construction. The first entry's address family picks
     * which local addresses gatherCandidates looks up.
     */
    private TransportAddress[] _serverAddresses;
    private ICEAcceptArgs _acceptArgs;
    private SDPMessage _acceptMessage;
    private ICECreateArgs _createArgs;
    /**
     * Started only by gatherCandidatesEarly; when it expires the candidates collected so far are
     * written into the pending SDP.
     */
    private TimeoutTimer _earlyCandidatesTimer = null;
    /**
     * Local candidates collected by processCandidate while early-candidate mode is on, read as a
     * snapshot when the early timer fires; guarded by the lock below.
     */
    private ArrayList<ICECandidate> _earlyCandidateResults = new ArrayList<ICECandidate>();
    private Object _earlyCandidateResultsLock = new Object();
    /**
     * Non-null while a disconnect is in progress, which makes a second disconnect fail; cleared
     * when the last stream close reports back or when disconnect fails.
     */
    private ICEDisconnectArgs _disconnectArgs;
    private SingleAction<ICEAgentInitArgs> _onInit;
    private SingleAction<ICEAgentUpArgs> _onUp;
    private SingleAction<ICEAgentCandidateArgs> _onCandidate;
    private SingleAction<ICEAgentDownArgs> _onDown;
    private SingleAction<ICEAgentReceiveRTPArgs> _onReceiveRTP;
    private SingleAction<ICEAgentReceiveRTCPArgs> _onReceiveRTCP;
    private SingleAction<ICEAgentReceiveSCTPArgs> _onReceiveSCTP;
    private SingleAction<ICEAgentLocalAddressesArgs> _onLocalAddresses;
    /**
     * Negotiated streams, in the same order as the media descriptions of the SDP this agent
     * produced, so a candidate's media index is a position in this list.
     */
    private ArrayList<ICEMediaStream> __mediaStreams;
    private boolean __disableAutomaticReports;
    private String __generatedCname;
    private String __generatedPassword;
    private String __generatedUsername;
    private boolean __initiator;
    private int __keepAliveInterval;
    private ICEAgentRole __role;
    private boolean __suppressPrivateCandidates;
    private boolean __suppressPublicCandidates;
    private boolean __suppressRelayCandidates;
    /**
     * Random 64-bit value pushed to every stream by updateMediaStreamProps; generated once in the
     * constructor.
     */
    private long __tieBreaker;
    private VirtualAdapter[] __virtualAdapters;
    /**
     * Guards _state, the one-shot checks on _acceptArgs, _createArgs and _disconnectArgs, and the
     * four peer-event queues, so a state change and the buffering decision made by the raisePeer
     * methods cannot interleave.
     */
    private Object _stateLock = new Object();
    /**
     * Becomes true in doICE under _peerReadyLock; until then raiseLocalCandidate queues candidates
     * in _candidateArgsQueue instead of raising them, unless early-candidate mode is on.
     */
    private boolean _peerReady = false;
    private Object _peerReadyLock = new Object();
    private ArrayList<ICELocalCandidateArgs> _candidateArgsQueue = new ArrayList<ICELocalCandidateArgs>();
    /**
     * These four queues hold peer data and close notices that arrive before the state reaches
     * Completing; concludeProcessing replays and empties them in order after raising Up.
     */
    private ArrayList<ICEPeerSCTPMessageArgs> _peerSCTPMessageArgsQueue = new ArrayList<ICEPeerSCTPMessageArgs>();
    private ArrayList<ICEPeerRTPPacketArgs> _peerRTPPacketArgsQueue = new ArrayList<ICEPeerRTPPacketArgs>();
    private ArrayList<ICEPeerRTCPPacketsArgs> _peerRTCPPacketsArgsQueue = new ArrayList<ICEPeerRTCPPacketsArgs>();
    private ArrayList<ICEPeerCloseArgs> _peerCloseArgsQueue = new ArrayList<ICEPeerCloseArgs>();
    /**
     * Gate for addRemoteCandidate, read without a lock first and then re-checked under
     * _remoteCandidateQueueLock; set once processEarlyRemoteCandidates has drained
     * _remoteCandidateQueue.
     */
    private boolean _readyForRemoteCandidates = false;
    private ArrayList<Candidate> _remoteCandidateQueue = new ArrayList<Candidate>();
    private Object _remoteCandidateQueueLock = new Object();
    /**
     * Number of stream close callbacks still outstanding for the current disconnect; decremented
     * under _disconnectLock.
     */
    private int _disconnectsRemaining = 0;
    private Object _disconnectLock = new Object();
    /**
     * Streams passed to the constructor. They are used as-is when this agent offers and as
     * templates matched against the peer's streams when it answers.
     */
    private ICEMediaStream[] _desiredMediaStreams;
    /**
     * Each of the three TURN arrays defaults to a single empty-string entry when the constructor
     * receives null.
     */
    private String[] _turnUsernames;
    private String[] _turnRealms;
    private String[] _turnPasswords;
    private Certificate _dtlsCertificate;
    private CipherSuite[] _dtlsCipherSuites;
    private ProtocolVersion _dtlsServerMinVersion;
    private ProtocolVersion _dtlsServerMaxVersion;
    private ProtocolVersion _dtlsClientVersion;
    /**
     * Delay passed to TimeoutTimer.start before early-gathered candidates are written into the
     * SDP.
     */
    private int _earlyCandidatesTimeout;
    private boolean _earlyCandidates;
    /**
     * Moves Inactive to Running in doICE, to Completing in concludeProcessing and to Completed in
     * finalProcessing; Failed is set when a check list, DTLS or SCTP fails, and disconnect resets
     * it to Inactive.
     */
    private ICEAgentState _state;
    /**
     * Created in the constructor, started by doICE, and stopped by finalProcessing or disconnect.
     */
    private ICECheckThread _checkThread;

    /**
     * Takes the peer's SDP. Exactly one call is allowed; the guard throws on a second one. Success
     * or failure of applying it goes to the callbacks on args, while an SDP parse error is thrown
     * from this method.
     */
    public void accept(final ICEAcceptArgs args) throws Exception {
        synchronized (_stateLock) {
            if (_acceptArgs != null) {
                throw new Exception("Accept has already been invoked.");
            }
            else {
                _acceptArgs = args;
            }
        }
        
        // Parsing happens outside the try below, so a malformed SDP propagates to the caller
        // without any accept callbacks.
        _acceptMessage = SDPMessage.parse(args.getOfferAnswer().getSdpMessage());

        try {

            // With create already done, this SDP answers our offer: local streams are trimmed to
            // what the peer accepted and its embedded candidates are added. Otherwise it is an
            // offer, and Init is raised so the owner can call create to answer it.
            if (_createArgs != null) {
                processAnsweredMediaStreams(ICEMediaStream.fromSDPMediaDescriptions(_acceptMessage.getMediaDescriptions(), _acceptMessage, getServerAddresses()));
                processEarlyRemoteCandidates(_acceptMessage);
            }
            else {
                raiseInit();
            }
            
        }
        catch (Exception ex) {
            // On failure the completion callback still runs after the failure callback, and ICE is
            // not started.
            raiseAcceptFailure(ex);
            raiseAcceptComplete();
            return;
        }

        raiseAcceptSuccess();
        raiseAcceptComplete();

        // Both descriptions now exist on the offerer side, so checks can begin; on the answerer
        // side finishCreate starts them instead.
        if (_createArgs != null) {
            doICE();
        }

    }

    /**
     * Combines the handler into the multicast delegate and returns the same instance so the caller
     * can later pass it to the matching remove method; the other add methods follow the same
     * pattern.
     */
    public SingleAction<ICEAgentCandidateArgs> addOnCandidate(SingleAction<ICEAgentCandidateArgs> value) {
        _onCandidate = Delegate.<ICEAgentCandidateArgs>combine(_onCandidate, value);
        return value;
    }

    public SingleAction<ICEAgentDownArgs> addOnDown(SingleAction<ICEAgentDownArgs> value) {
        _onDown = Delegate.<ICEAgentDownArgs>combine(_onDown, value);
        return value;
    }

    public SingleAction<ICEAgentInitArgs> addOnInit(SingleAction<ICEAgentInitArgs> value) {
        _onInit = Delegate.<ICEAgentInitArgs>combine(_onInit, value);
        return value;
    }

    public SingleAction<ICEAgentLocalAddressesArgs> addOnLocalAddresses(SingleAction<ICEAgentLocalAddressesArgs> value) {
        _onLocalAddresses = Delegate.<ICEAgentLocalAddressesArgs>combine(_onLocalAddresses, value);
        return value;
    }

    public SingleAction<ICEAgentReceiveRTCPArgs> addOnReceiveRTCP(SingleAction<ICEAgentReceiveRTCPArgs> value) {
        _onReceiveRTCP = Delegate.<ICEAgentReceiveRTCPArgs>combine(_onReceiveRTCP, value);
        return value;
    }

    public SingleAction<ICEAgentReceiveRTPArgs> addOnReceiveRTP(SingleAction<ICEAgentReceiveRTPArgs> value) {
        _onReceiveRTP = Delegate.<ICEAgentReceiveRTPArgs>combine(_onReceiveRTP, value);
        return value;
    }

    public SingleAction<ICEAgentReceiveSCTPArgs> addOnReceiveSCTP(SingleAction<ICEAgentReceiveSCTPArgs> value) {
        _onReceiveSCTP = Delegate.<ICEAgentReceiveSCTPArgs>combine(_onReceiveSCTP, value);
        return value;
    }

    public SingleAction<ICEAgentUpArgs> addOnUp(SingleAction<ICEAgentUpArgs> value) {
        _onUp = Delegate.<ICEAgentUpArgs>combine(_onUp, value);
        return value;
    }

    /**
     * Returns true only when the candidate was applied immediately. It returns false when the
     * candidate has no media index, was queued because the remote description is not applied yet,
     * or was rejected by performAddRemoteCandidate.
     */
    public boolean addRemoteCandidate(Candidate candidate) throws Exception {

        boolean returnVal = false;

        // Make sure candidate has a media index.
        if (!candidate.getSdpMediaIndex().getHasValue()) {
            Log.error("Candidate received without media index.");
            return returnVal;
        }

        // Double-checked gate: the lock-free test avoids locking once the queue is open, and the
        // second test under the lock stops a candidate from being queued after
        // processEarlyRemoteCandidates has already drained the queue, where it would never be
        // applied.
        if (!_readyForRemoteCandidates) {
            synchronized (_remoteCandidateQueueLock) {
                if (!_readyForRemoteCandidates) {
                    _remoteCandidateQueue.add(candidate);
                    return returnVal;
                }
            }
        }

        // The candidate text is parsed as a general SDP attribute and cast, so it must be a
        // candidate line.
        returnVal = performAddRemoteCandidate(candidate.getSdpMediaIndex().getValue(), (SDPCandidateAttribute)SDPAttribute.parse(candidate.getSdpCandidateAttribute()));

        return returnVal;
    }

    /**
     * Invoked by the check thread, by the DTLS and SCTP finished callbacks, and when
     * updateCandidatePair sees a nomination. The three unlocked scans return early while any
     * component is still working. Only then does the locked part decide between Down, with Failed
     * recorded so it is reported once, and Up, which is followed by flushing the buffered peer
     * events and scheduling finalProcessing.
     */
    void concludeProcessing() {

        // Has ICE finished?
        for (ICEMediaStream mediaStream : __mediaStreams) {
            for (ICEComponent comp : mediaStream.getComponents()) {
                // A component keeps the agent waiting only while its check list is Running without
                // a nominated valid pair. A check list that is already Failed passes this scan and
                // is caught by the failure scan below.
                if (Global.equals(comp.getCheckList().getState(), ICECheckListState.Running) && !comp.getValidList().getHasNominated()) return;
            }
        }

        for (ICEMediaStream mediaStream : __mediaStreams) {
            if (mediaStream.getUseDtls()) {
                for (ICEComponent comp : mediaStream.getComponents()) {
                    if (Global.equals(comp.getDtlsState(), ICEDtlsHandshakeState.Running)) return;
                }
            }
        }

        for (ICEMediaStream mediaStream : __mediaStreams) {
            if (Global.equals(mediaStream.getProtocol(), StreamProtocol.Sctp)) {
                for (ICEComponent comp : mediaStream.getComponents()) {
                    if (Global.equals(comp.getSctpState(), ICESctpInitializationState.Running)) return;
                }
            }
        }

        synchronized (_stateLock) {

            // A failure has already been reported once.
            if (Global.equals(_state, ICEAgentState.Failed)) return;

            // Has ICE failed?
            for (ICEMediaStream mediaStream : __mediaStreams) {
                for (ICEComponent comp : mediaStream.getComponents()) {
                    // One failed component marks the whole agent Failed; scanning continues, but
                    // the outcome is the same however many components failed.
                    if (Global.equals(comp.getCheckList().getState(), ICECheckListState.Failed)) _state = ICEAgentState.Failed;
                }
            }

            if (Global.equals(_state, ICEAgentState.Failed)) {
                // Dead-stream and relay-failure flags are false because this Down comes from
                // negotiation failing, not from a detected fault on a live connection.
                raiseDown("One or more media streams failed to initialize.", false, false);
                return;
            }

            // Has DTLS failed?
            for (ICEMediaStream mediaStream : __mediaStreams) {
                if (mediaStream.getUseDtls()) {
                    for (ICEComponent comp : mediaStream.getComponents()) {
                        if (Global.equals(comp.getDtlsState(), ICEDtlsHandshakeState.Failed)) {
                            _state = ICEAgentState.Failed;
                        }
                    }
                }
            }

            if (Global.equals(_state, ICEAgentState.Failed)) {
                raiseDown("One or more media streams failed to complete DTLS handshake.", false, false);
                return;
            }

            // Has SCTP failed?
            for (ICEMediaStream mediaStream : __mediaStreams) {
                if (Global.equals(mediaStream.getProtocol(), StreamProtocol.Sctp)) {
                    for (ICEComponent comp : mediaStream.getComponents()) {
                        if (Global.equals(comp.getSctpState(), ICESctpInitializationState.Failed)) {
                            _state = ICEAgentState.Failed;
                        }
                    }
                }
            }

            if (Global.equals(_state, ICEAgentState.Failed)) {
                raiseDown("One or more media streams failed to complete SCTP initialization.", false, false);
                return;
            }

            // Later calls, for example a second DTLS finished callback, land here and do nothing,
            // so Up and the queue flush happen once per successful negotiation.
            if (Global.equals(_state, ICEAgentState.Completing) || Global.equals(_state, ICEAgentState.Completed)) {
                return;
            }

            Log.debug("Concluding ICE processing...");

            try {

                // The state changes while _stateLock is still held. raisePeerRTPPacket and its
                // siblings also take _stateLock, so new peer events block until the replay below
                // ends and then pass straight through, which keeps queued events ahead of newer
                // ones.
                _state = ICEAgentState.Completing;

                // Up is raised before any buffered media is delivered, so the owner's handlers see
                // Up before the first receive event.
                raiseUp();

                for (ICEPeerRTPPacketArgs rtpArgs : _peerRTPPacketArgsQueue) {
                    processPeerRTPPacket(rtpArgs.getPacket(), rtpArgs.getLocalCandidate(), rtpArgs.getRemoteAddress(), rtpArgs.getMediaFormat(), rtpArgs.getMediaStream());
                }

                _peerRTPPacketArgsQueue.clear();

                for (ICEPeerRTCPPacketsArgs rtcpArgs : _peerRTCPPacketsArgsQueue) {
                    processPeerRTCPPackets(rtcpArgs.getPackets(), rtcpArgs.getLocalCandidate(), rtcpArgs.getRemoteAddress(), rtcpArgs.getMediaStream());
                }

                _peerRTCPPacketsArgsQueue.clear();

                for (ICEPeerSCTPMessageArgs sctpArgs : _peerSCTPMessageArgsQueue) {
                    processPeerSCTPMessage(sctpArgs.getMessage(), sctpArgs.getChannelIndex(), sctpArgs.getMediaStream());
                }

                _peerSCTPMessageArgsQueue.clear();

                for (ICEPeerCloseArgs closeArgs : _peerCloseArgsQueue) {
                    // A close that arrived during negotiation is replayed last and starts a
                    // disconnect right after Up.
                    processPeerCloseArgs(closeArgs.getReason());
                }

                _peerCloseArgsQueue.clear();

                Log.debug("Setting timeout for final processing...");
                // The remaining cleanup in finalProcessing is deferred by a 500 delay on a timer
                // instead of running here; exceptions it throws are swallowed.
                TimeoutTimer timer = new TimeoutTimer(new SingleAction<Object>() {

                    public void invoke(Object value) {
                        try {
                            finalProcessing(value);
                        }
                        catch (Exception ex) {}
                    }

                }, null);
                timer.start(500);

            }
            catch (Exception ex) {
                // If raising Up or replaying fails, the state stays Completing, so finalProcessing
                // can still run if the timer was started.
                Log.fatal("Could not conclude ICE processing.", ex);
            }
        }
    }

    /**
     * Builds the local SDP. Exactly one call is allowed. When accept has already run, the result
     * answers the peer's offer; otherwise it offers the configured streams. The SDP reaches the
     * caller through args' success callback, at once or after the early-candidate timeout.
     */
    public void create(final ICECreateArgs args) throws Exception {

        synchronized (_stateLock) {
            if (_createArgs != null)
                throw new Exception("Create has already been invoked.");
            else
                _createArgs = args;
        }

        SDPMessage message;

        try {

            if (_acceptArgs != null) {
                // Answer path: each offered stream is matched against the configured ones, and
                // unmatched streams are kept but disabled, so the answer has as many streams as
                // the offer.
                ArrayListExtensions.<ICEMediaStream>addRange(__mediaStreams, processOfferedMediaStreams(ICEMediaStream.fromSDPMediaDescriptions(_acceptMessage.getMediaDescriptions(), _acceptMessage, getServerAddresses())));
                processEarlyRemoteCandidates(_acceptMessage);
            }
            else {
                raiseInit();
                ArrayListExtensions.<ICEMediaStream>addRange(__mediaStreams, _desiredMediaStreams);
            }

            // Media descriptions are added in __mediaStreams order, which is what lets a
            // candidate's media index and a stream's position in the list agree.
            message = new SDPMessage(new SDPOrigin("127.0.0.1"), "IceLink");

            for (ICEMediaStream mediaStream : __mediaStreams) {
                message.addMediaDescription(mediaStream.toSDPMediaDescription());
            }
        }
        catch (Exception ex) {
            raiseCreateFailure(ex);
            raiseCreateComplete();
            return;
        }

        // In early mode gathering starts now and finishCreate is delayed until the timer writes
        // the gathered candidates into this message; otherwise the SDP is returned without
        // candidates, which are raised later through the Candidate event once doICE has run.
        if (_earlyCandidates) gatherCandidatesEarly(new DoubleAction<ICECandidate[], SDPMessage>() {

            public void invoke(ICECandidate[] candidates, SDPMessage message) {
                try {
                    gatheredCandidatesEarly(candidates, message);
                }
                catch (Exception ex) {}
            }

        }, message);
        else finishCreate(message);
    }

    /**
     * Only one disconnect may run at a time. Disconnecting an inactive agent fails. Either failure
     * is reported through the completion callback instead of being thrown, and through Down unless
     * another disconnect is already running.
     */
    public void disconnect(ICEDisconnectArgs args, boolean deadStreamDetected, boolean relayFailureDetected, boolean suppressCallback) {

        // Argument checks and the switch to Inactive happen under _stateLock; stopping the check
        // thread and closing streams happen outside it. _disconnectArgs is set before the inactive
        // check, so disconnecting an inactive agent reaches the catch with _disconnectArgs equal
        // to args and still raises Down.
        try {

            synchronized (_stateLock) {

                if (_disconnectArgs != null) {
                    throw new Exception("Disconnect operation is currently running.");
                }
                else {
                    _disconnectArgs = args;
                }

                if (Global.equals(_state, ICEAgentState.Inactive)) {
                    throw new Exception("Agent is inactive.");
                }

                Log.debugFormat("Disconnect requested. {0}", new String[] { (args.getReason() != null) ? args.getReason() : "" });

                // Inactive is set before the thread stops and streams close, so sends and
                // buffering see the agent as down at once, and a pending finalProcessing finds the
                // state is no longer Completing and does nothing.
                _state = ICEAgentState.Inactive;

            }

            _checkThread.stop();

            // The count is set before any close starts so each close callback decrements it; the
            // last one reports completion through disconnectComplete.
            _disconnectsRemaining = ArrayListExtensions.getCount(__mediaStreams);

            for (ICEMediaStream mediaStream : __mediaStreams) {
                mediaStream.close(args.getReason(), suppressCallback, new CallbackState(new SingleAction<Object>() {

                    public void invoke(Object value) {
                        try { disconnectComplete(value); }
                        catch (Exception ex) {}
                    }

                }, args.getReason()));
            }

            // Down is raised right away, without waiting for the closes; the disconnect completion
            // callback follows separately once every stream has reported.
            raiseDown(args.getReason(), deadStreamDetected, relayFailureDetected);

        }
        catch (Exception ex) {
            // Down and the reset of _disconnectArgs apply only when this call owns the running
            // disconnect, so a rejected second call leaves the first one alone.
            if (_disconnectArgs == args) raiseDown(args.getReason(), deadStreamDetected, relayFailureDetected);
            raiseDisconnectComplete(args, ex);
            if (_disconnectArgs == args) _disconnectArgs = null;
        }

    }

    /**
     * Plain disconnect with no detection flags and with stream callbacks not suppressed.
     */
    public void disconnect(ICEDisconnectArgs args) {
        disconnect(args, false, false, false);
    }

    /**
     * Called once per stream close. Only the call that takes the count to zero reports completion
     * and clears _disconnectArgs, allowing another disconnect. With two streams, the first call
     * goes 2 to 1 and returns; the second goes 1 to 0 and reports.
     */
    final void disconnectComplete(Object value)  {

        synchronized (_disconnectLock) {

            _disconnectsRemaining--;

            if (_disconnectsRemaining > 0) return;

        }

        raiseDisconnectComplete(_disconnectArgs, null);
        _disconnectArgs = null;

    }

    /**
     * Starts connectivity checks once both descriptions are known. The Inactive-to-Running test
     * under the lock makes a second invocation return immediately.
     */
    private void doICE() {

        synchronized (_stateLock) {

            if (!Global.equals(_state, ICEAgentState.Inactive)) return;

            _state = ICEAgentState.Running;

        }

        // In early mode gathering was already started by create, so it is not repeated.
        if (!_earlyCandidates) gatherCandidates();

        try {

            // Retrieve remote CNAME, username, and password.
            for (SDPAttribute sdpAttribute : _acceptMessage.getSessionAttributes()) {

                // Session-level a=ssrc cname, ice-ufrag and ice-pwd values are copied onto every
                // local stream as the peer's identity.
                if (sdpAttribute instanceof SDPSsrcAttribute) {
                    SDPSsrcAttribute ssrcAttribute = (SDPSsrcAttribute)sdpAttribute;

                    if (Global.equals(ssrcAttribute.getAttributeName(), "cname")) {
                        String remoteCname = ssrcAttribute.getAttributeValue();

                        for (ICEMediaStream mediaStream : __mediaStreams) {
                            mediaStream.setPeerCname(remoteCname);
                        }
                    }

                }
                else if (sdpAttribute instanceof SDPIceUfragAttribute) {
                    String remoteUsername = ((SDPIceUfragAttribute)sdpAttribute).getUfrag();

                    for (ICEMediaStream mediaStream : __mediaStreams) {
                        mediaStream.setPeerUsername(remoteUsername);
                    }
                }
                else if (sdpAttribute instanceof SDPIcePasswordAttribute) {
                    String remotePassword = ((SDPIcePasswordAttribute)sdpAttribute).getPassword();

                    for (ICEMediaStream mediaStream : __mediaStreams) {
                        mediaStream.setPeerPassword(remotePassword);
                    }
                }

            }

            // Remote streams are rebuilt from the media descriptions with their description index,
            // and must pair one-to-one with local streams by position.
            ArrayList<ICEMediaStream> remoteMediaStreams = new ArrayList<ICEMediaStream>();

            int mediaIndex = 0;
            for (SDPMediaDescription sdpMedDesc : _acceptMessage.getMediaDescriptions()) {
                remoteMediaStreams.add(ICEMediaStream.fromSDPMediaDescription(sdpMedDesc, _acceptMessage, _serverAddresses, mediaIndex++));
            }

            if (ArrayListExtensions.getCount(__mediaStreams) != ArrayListExtensions.getCount(remoteMediaStreams))
                throw new Exception("Remote answer had an incompatible number of stream descriptions.");

            for (int i = 0; i < ArrayListExtensions.getCount(__mediaStreams); i++) {
                // Each local stream is initialized with the remote stream at the same position, so
                // the i-th m-line on each side describes the same media.
                ArrayListExtensions.getItem(__mediaStreams).get(i).initialize(ArrayListExtensions.getItem(remoteMediaStreams).get(i));
            }

            // Update media stream components to show ICE checks in progress.
        for (ICEMediaStream mediaStream : __mediaStreams) {
            for (ICEComponent comp : mediaStream.getComponents()) {
                comp.getCheckList().setState(ICECheckListState.Running);
            }
        }

            // Start the main ICE thread.
            _checkThread.start();

            // Queued local candidates are released under the same lock raiseLocalCandidate uses,
            // so none can be queued after this flush and then be left waiting.
            synchronized (_peerReadyLock) {

                // We can go ahead and handle local peer candidates.
                _peerReady = true;

                for (ICELocalCandidateArgs localCandidateArgs : _candidateArgsQueue) {
                    processCandidate(localCandidateArgs.getCandidate());
                }

                _candidateArgsQueue.clear();

            }

        }
        catch (Exception ex) {
            // Any failure while applying the remote description is reported as Down carrying the
            // exception message; the state stays Running.
            raiseDown(fm.StringExtensions.concat("ICE processing failed. ", ex.getMessage()), false, false);
        }

    }

    /**
     * Timer callback scheduled by concludeProcessing. It acts only while the state is still
     * Completing, so a disconnect or failure during the delay cancels it.
     */
    final void finalProcessing(Object value) throws Exception {

        synchronized (_stateLock) {

            if (!Global.equals(_state, ICEAgentState.Completing)) return;

            Log.debug("Stopping threads...");

            _state = ICEAgentState.Completed;

            // Checks are finished, so the check thread is stopped; the keep-alive started next on
            // each active pair takes over liveness.
            _checkThread.stop();

            Log.debug("Locking active candidate pairs...");
            for (ICEMediaStream mediaStream : __mediaStreams) {
                for (ICEComponent comp : mediaStream.getComponents()) {
                    comp.getCheckList().setState(ICECheckListState.Completed);
                    // The active pair is locked before its keep-alive starts; this assumes every
                    // component has an active pair by now.
                    comp.lockActiveCandidatePair();
                    comp.getActiveCandidatePair().startKeepAlive();
                }
            }

            // Deallocate relayed candidates that are not the active local candidate.
        for (ICEMediaStream mediaStream : __mediaStreams) {
            for (ICEComponent comp : mediaStream.getComponents()) {
                for (ICEUdpRelayedCandidate locCand : comp.getRelayedCandidates()) {
                    // Only the relay allocation used by the active pair survives; the other
                    // relayed candidates of the component are deallocated.
                    if (!Global.equals(locCand, comp.getActiveCandidatePair().getLocalCandidate())) {
                        locCand.deallocate(null);
                    }
                }
            }
        }

        }

    }

    /**
     * Sends the finished SDP through the create success callback, then completion. If accept
     * already ran, this agent is the answerer and now has both descriptions, so ICE starts here.
     */
    private void finishCreate(SDPMessage message) {

        OfferAnswer returnVal = new OfferAnswer();
        returnVal.setSdpMessage(message.toString());

        raiseCreateSuccess(returnVal);
        raiseCreateComplete();

        if (_acceptArgs != null) {
            doICE();
        }

    }

    /**
     * Collects local addresses, lets LocalAddresses handlers adjust them, then starts candidate
     * discovery on every stream that is not disabled. Exceptions are only logged, so a failure
     * here leaves the streams without local candidates.
     */
    private void gatherCandidates() {

        try {

            ICELocalAddress[] localAddresses;

            if (getVirtualAdapters() == null) {
                // Without virtual adapters the address family follows the first server address,
                // and IPv4 is used when no servers are configured.
                localAddresses = LocalNetwork.getLocalAddresses(ArrayExtensions.getLength(getServerAddresses()) == 0 ? AddressType.IPv4 : LocalNetwork.getAddressType(getServerAddresses()[0].getIPAddress()));

                for (ICELocalAddress addr : localAddresses) {
                    for (TransportAddress serverAddr : getServerAddresses()) {
                        // A local address on the same network as a server, but not equal to it, is
                        // logged as an error and gathering continues.
                        if (addr.isLocalAddress(serverAddr.getIPAddress()) && !Global.equals(addr.getIPAddress(), serverAddr.getIPAddress())) {
                            Log.errorFormat("Local address {0} and server address {1} appear to be on the same local network. STUN (and TURN) servers should reside on public networks separate from peer networks.", new String[] { addr.getIPAddress(), serverAddr.getIPAddress() });
                        }
                    }
                }
            }
            else {
                localAddresses = new ICELocalAddress[ArrayExtensions.getLength(getVirtualAdapters())];
                for (int k = 0; k < ArrayExtensions.getLength(getVirtualAdapters()); k++) {
                    // Each virtual adapter becomes one local address with a fixed mask and a fixed
                    // numeric value.
                    localAddresses[k] = new ICELocalAddress(getVirtualAdapters()[k].getIPAddress(), "255.255.255.0", 1000000000L);
                }
            }

            // Handlers may replace the address list through the event args; the returned list is
            // what discovery uses.
            ICELocalAddress[] localAddressesFromAgent = raiseLocalAddresses(localAddresses);

            if (Log.getIsDebugEnabled()) {
                for (ICELocalAddress addr : localAddressesFromAgent) {
                    Log.debugFormat("Discovered local address {0}.", new String[] { addr.toString() });
                }
            }

            for (ICEMediaStream mediaStream : __mediaStreams) {
                if (!mediaStream.getDisabled()) mediaStream.discoverCandidates(localAddressesFromAgent, _turnUsernames, _turnRealms, _turnPasswords);
            }

        }
        catch (Exception ex) {
            Log.error("Could not discover candidates.", ex);
        }

    }

    /**
     * Stores the completion callback, arms the timeout with the pending SDP as its state, then
     * starts gathering; candidates found meanwhile go to _earlyCandidateResults through
     * processCandidate.
     */
    private void gatherCandidatesEarly(DoubleAction<ICECandidate[], SDPMessage> callback, SDPMessage message) throws Exception {
        // Stored before the timer starts so the timeout callback always finds it set.
        _gatherCandidatesEarlyCallback = callback;

        _earlyCandidatesTimer = new TimeoutTimer(new SingleAction<Object>() {

            public void invoke(Object state) {
                try { gatherCandidatesEarlyTimeout(state); }
                catch (Exception ex) {}
            }

        }, message);
        _earlyCandidatesTimer.start(_earlyCandidatesTimeout);

        gatherCandidates();
    }

    /**
     * Continuation for early gathering, which create points at gatheredCandidatesEarly.
     */
    private DoubleAction<ICECandidate[], SDPMessage> _gatherCandidatesEarlyCallback;

    /**
     * Takes a snapshot of the collected candidates under the lock; candidates that arrive after
     * this are still added to the list but do not reach the SDP.
     */
    final void gatherCandidatesEarlyTimeout(Object state) {
        SDPMessage message = (SDPMessage)state;

        ICECandidate[] results;

        synchronized (_earlyCandidateResultsLock) {
            results = _earlyCandidateResults.toArray(new ICECandidate[] { });
        }

        _gatherCandidatesEarlyCallback.invoke(results, message);
    }

    /**
     * Writes the early candidates into the pending SDP and then points each m-line's port,
     * connection line and RTCP attribute at the gathered addresses before returning the SDP
     * through finishCreate.
     */
    final void gatheredCandidatesEarly(ICECandidate[] candidates, SDPMessage message) throws Exception {

        for (ICECandidate candidate : candidates) {
            // A candidate's media stream index selects the media description it belongs to.
            message.getMediaDescriptions()[candidate.getMediaStreamIndex()].addMediaAttribute(candidate.toSDPCandidateAttribute());
        }

        for (SDPMediaDescription md : message.getMediaDescriptions()) {
            SDPCandidateAttribute rtpCandidate = null;
            SDPCandidateAttribute rtcpCandidate = null;

            // The last component-1 and last component-2 candidate of each description win, since
            // later matches overwrite earlier ones.
            for (SDPAttribute attr : md.getMediaAttributes()) {
                if (attr instanceof SDPCandidateAttribute) {
                    SDPCandidateAttribute cand = (SDPCandidateAttribute)attr;

                    if (cand.getComponentId() == 1) {
                        rtpCandidate = cand;
                    }
                    else if (cand.getComponentId() == 2) {
                        rtcpCandidate = cand;
                    }
                }
            }

            // With no component-2 candidate, RTCP is advertised on the RTP candidate. For example,
            // a lone component-1 candidate on port 50000 sets both the m-line port and the a=rtcp
            // port to 50000.
            if (rtpCandidate != null && rtcpCandidate == null) {
                rtcpCandidate = rtpCandidate;
            }

            if (rtpCandidate != null) {
                if (md.getMedia() != null) {
                    md.getMedia().setTransportPort(rtpCandidate.getPort());
                }

                if (md.getConnectionData() != null) {
                    md.getConnectionData().update(rtpCandidate.getConnectionAddress());
                }
            }

            if (rtcpCandidate != null) {
                // Every a=rtcp attribute of the description is updated with the RTCP candidate's
                // port and address.
                for (SDPAttribute attr : md.getMediaAttributes()) {
                    if (attr instanceof SDPRtcpAttribute) {
                        ((SDPRtcpAttribute)attr).update(rtcpCandidate.getPort(), rtcpCandidate.getConnectionAddress());
                    }
                }
            }
        }

        finishCreate(message);
    }

    public boolean getDisableAutomaticReports() {
        return __disableAutomaticReports;
    }

    public String getGeneratedCname() {
        return __generatedCname;
    }

    public String getGeneratedPassword() {
        return __generatedPassword;
    }

    public String getGeneratedUsername() {
        return __generatedUsername;
    }

    public boolean getInitiator() {
        return __initiator;
    }

    public int getKeepAliveInterval() {
        return __keepAliveInterval;
    }

    /**
     * Returns a new array on each call, so callers see a snapshot, and changes to that array do
     * not reach __mediaStreams.
     */
    public ICEMediaStream[] getMediaStreams() {
        return __mediaStreams.toArray(new ICEMediaStream[] { });
    }

    public ICEAgentRole getRole() {
        return __role;
    }

    public TransportAddress[] getServerAddresses() {
        return _serverAddresses;
    }

    public boolean getSuppressPrivateCandidates() {
        return __suppressPrivateCandidates;
    }

    public boolean getSuppressPublicCandidates() {
        return __suppressPublicCandidates;
    }

    public boolean getSuppressRelayCandidates() {
        return __suppressRelayCandidates;
    }

    public long getTieBreaker() {
        return __tieBreaker;
    }

    public VirtualAdapter[] getVirtualAdapters() {
        return __virtualAdapters;
    }

    /**
     * Supplies the check thread. It scans Running check lists in stream, component and pair order,
     * refreshes each Waiting pair's remote credentials from its stream, and returns the first pair
     * whose remote username and password are both non-null. It returns null when no such pair
     * exists, for example before the peer's ufrag and password are known.
     */
    ICECandidatePair getWaitingCandidatePair() {
        for (ICEMediaStream mediaStream : __mediaStreams) {
            for (ICEComponent comp : mediaStream.getComponents()) {
                if (Global.equals(comp.getCheckList().getState(), ICECheckListState.Running)) {
                    for (ICECandidatePair pair : comp.getCheckList().getCandidatePairs()) {

                        if (Global.equals(pair.getState(), ICECandidatePairState.Waiting)) {

                            pair.getRemoteCandidate().setCname(mediaStream.getPeerCname());
                            pair.getRemoteCandidate().setUsername(mediaStream.getPeerUsername());
                            pair.getRemoteCandidate().setPassword(mediaStream.getPeerPassword());

                            if (pair.getRemoteCandidate().getUsername() != null && pair.getRemoteCandidate().getPassword() != null) {
                                return pair;
                            }

                        }

                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the remote IP of the first component whose active pair has a server-reflexive or
     * relayed candidate at either end, or null when every active pair is host or peer-reflexive.
     * Each component is expected to have an active pair.
     */
    private String getWideRemoteIPAddress() {
        for (ICEMediaStream mediaStream : __mediaStreams) {

            for (ICEComponent comp : mediaStream.getComponents()) {

	            ICECandidatePair activePair = comp.getActiveCandidatePair();
	            ICECandidate local = activePair.getLocalCandidate();
	            ICECandidate remote = activePair.getRemoteCandidate();

	            if (local instanceof ICEUdpServerReflexiveCandidate || local instanceof ICEUdpRelayedCandidate || local instanceof ICETcpRelayedCandidate ||
                    remote instanceof ICEUdpServerReflexiveCandidate || remote instanceof ICEUdpRelayedCandidate || remote instanceof ICETcpRelayedCandidate) {
	                return remote.getIPAddress();
	            }

            }

        }

        return null;
    }

    /**
     * Wires configuration into the agent and its configured streams, generates credentials and the
     * tie-breaker, prepares DTLS where offered, and creates the check thread. The state is set to
     * Inactive near the end.
     */
    public ICEAgent(boolean initiator, ICEAgentRole role, TransportAddress[] serverAddresses, ICEMediaStream[] mediaStreams, String[] turnUsernames, String[] turnRealms, String[] turnPasswords, Certificate dtlsCertificate, CipherSuite[] dtlsCipherSuites, ProtocolVersion dtlsServerMinVersion, ProtocolVersion dtlsServerMaxVersion, ProtocolVersion dtlsClientVersion, String generatedUsername, String generatedPassword, String generatedCname, boolean earlyCandidates, int earlyCandidatesTimeout, VirtualAdapter[] virtualAdapters, boolean suppressPrivateCandidates, boolean suppressPublicCandidates, boolean suppressRelayCandidates, boolean disableAutomaticReports, int keepAliveInterval) throws Exception {

        // Must come first, because each setter below calls updateMediaStreamProps, which turns
        // this list into an array.
        __mediaStreams = new ArrayList<ICEMediaStream>();

        // The setters before _desiredMediaStreams is assigned push settings into a null
        // desired-stream array, which updateMediaStreamProps skips.
        setInitiator(initiator);

        setRole(role);

        setServerAddresses(serverAddresses == null ? new TransportAddress[] { } : serverAddresses);

        // The array is not null-checked; iterating it at the end of the constructor requires a
        // non-null value.
        _desiredMediaStreams = mediaStreams;

        // Null TURN credentials become a single empty entry, so discovery always gets arrays of at
        // least one element.
        _turnUsernames = turnUsernames == null ? new String[] { fm.StringExtensions.empty } : turnUsernames;
        _turnRealms = turnRealms == null ? new String[] { fm.StringExtensions.empty } : turnRealms;
        _turnPasswords = turnPasswords == null ? new String[] { fm.StringExtensions.empty } : turnPasswords;

        _dtlsCertificate = dtlsCertificate;
        _dtlsCipherSuites = dtlsCipherSuites;
        _dtlsServerMinVersion = dtlsServerMinVersion;
        _dtlsServerMaxVersion = dtlsServerMaxVersion;
        _dtlsClientVersion = dtlsClientVersion;

        _earlyCandidates = earlyCandidates;
        _earlyCandidatesTimeout = earlyCandidatesTimeout;
        setVirtualAdapters(virtualAdapters);

        setSuppressPrivateCandidates(suppressPrivateCandidates);
        setSuppressPublicCandidates(suppressPublicCandidates);
        setSuppressRelayCandidates(suppressRelayCandidates);

        setDisableAutomaticReports(disableAutomaticReports);

        setKeepAliveInterval(keepAliveInterval);

        // Use passed-in ICE credentials or generate new ones.
        setGeneratedCname(generatedCname == null ? SDPIceUfragAttribute.generateUfrag() : generatedCname);
        // The password generator is given the final username, whether supplied or generated, so
        // the username must be set before the password.
        setGeneratedUsername(generatedUsername == null ? SDPIceUfragAttribute.generateUfrag() : generatedUsername);
        setGeneratedPassword(generatedPassword == null ? SDPIcePasswordAttribute.generatePassword(getGeneratedUsername()) : generatedPassword);

        // Eight random bytes read as a network-order long give the full 64-bit range for the
        // tie-breaker.
        byte[] tieBreakerBytes = new byte[8];
        LockedRandomizer.nextBytes(tieBreakerBytes);

        setTieBreaker(BitAssistant.toLongNetwork(tieBreakerBytes, 0));

        for (ICEMediaStream mediaStream : _desiredMediaStreams) {

            updateMediaStreamProps(mediaStream);

            setMediaStreamCallbacks(mediaStream);

            // Generate the certificate (if necessary).
            if (mediaStream.getOfferDtls()) {

                // One certificate is generated lazily and shared by every stream that offers DTLS;
                // a supplied certificate is regenerated only when it is expiring and allows
                // auto-regeneration.
                if (_dtlsCertificate == null) {
                    Log.info("Generating DTLS certificate.");
                    _dtlsCertificate = Certificate.generateCertificate();
                    Log.info("DTLS certificate has been generated.");
                }
                else if (_dtlsCertificate.getIsExpiring() && _dtlsCertificate.getAutoRegenerate()) {
                    _dtlsCertificate.regenerate();
                }

                mediaStream.setDtlsCertificate(_dtlsCertificate);
                mediaStream.setDtlsCipherSuites(_dtlsCipherSuites);
                mediaStream.setDtlsServerMinVersion(_dtlsServerMinVersion);
                mediaStream.setDtlsServerMaxVersion(_dtlsServerMaxVersion);
                mediaStream.setDtlsClientVersion(_dtlsClientVersion);

            }

            // Every configured stream initializes its encryption, with DTLS exactly when it offers
            // DTLS.
            mediaStream.initializeEncryption(mediaStream.getOfferDtls());
        }

        _state = ICEAgentState.Inactive;

        // The thread uses the role and keep-alive interval as configured at construction; the
        // supplier and the completion action let it pull waiting pairs and trigger
        // concludeProcessing.
        _checkThread = new ICECheckThread(getRole(), getKeepAliveInterval(), new EmptyFunction<ICECandidatePair>() {

            public ICECandidatePair invoke() {
                return getWaitingCandidatePair();
            }

        }, new EmptyAction() {

            public void invoke() {
                concludeProcessing();
            }

        });
    }

    /**
     * Validates a remote candidate and adds it to its component. The media index must fall within
     * __mediaStreams, the transport must be UDP (compared case-insensitively) and the component id
     * must be 1 up to the stream's component count. A muxed stream with one component therefore
     * rejects component-2 candidates. Rejections return false and are logged.
     */
    private boolean performAddRemoteCandidate(int mediaIndex, SDPCandidateAttribute remoteCandidate) throws Exception {

        boolean returnVal = false;

        if (mediaIndex < 0 || mediaIndex >= ArrayListExtensions.getCount(__mediaStreams))
        {
            Log.error("Candidate received with invalid media index.");
            return returnVal;
        }

        ICEMediaStream mediaStream = ArrayListExtensions.getItem(__mediaStreams).get((int)mediaIndex);

        if (!Global.equals(fm.StringExtensions.toLower(remoteCandidate.getProtocol()), "udp"))
        {
            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Could not add SDP candidate '{0}' for {1} stream. Non-UDP candidates are not supported.", new String[] { remoteCandidate.toString(), mediaStream.getSdpMediaType() });
            }
            return returnVal;
        }

        if (remoteCandidate.getComponentId() < 1 || remoteCandidate.getComponentId() > ArrayExtensions.getLength(mediaStream.getComponents())) {
            if (Log.getIsDebugEnabled()) {
                Log.debugFormat("Could not add SDP candidate '{0}' for {1} stream. Component with index {2} does not exist.", new String[] { remoteCandidate.toString(), mediaStream.getSdpMediaType(), IntegerExtensions.toString(remoteCandidate.getComponentId()) });
            }
            return returnVal;
        }

        // Component ids start at 1, so id 1 is array slot 0.
        ICEComponent component = mediaStream.getComponents()[remoteCandidate.getComponentId() - 1];

        ICECandidate iceCandidate = ICECandidate.fromSDPCandidateAttribute(remoteCandidate, component);
        // The stream's current peer cname and credentials are stamped on the candidate so checks
        // against it can be authenticated.
        iceCandidate.setCname(mediaStream.getPeerCname());
        iceCandidate.setUsername(mediaStream.getPeerUsername());
        iceCandidate.setPassword(mediaStream.getPeerPassword());

        component.addRemoteCandidate(iceCandidate);

        returnVal = true;

        return returnVal;
    }

    /**
     * Offerer side. answeredMediaStreams[p] is built from the peer's answer and the p-th entry of
     * __mediaStreams is the local stream it updates. Disabled state, fingerprint and peer
     * credentials are copied, then local encryption modes and formats the answer does not list are
     * removed.
     */
    private void processAnsweredMediaStreams(ICEMediaStream[] answeredMediaStreams) throws Exception {
        // The answer must have exactly one stream per offered stream, so position alone pairs
        // them.
        if (ArrayListExtensions.getCount(__mediaStreams) != ArrayExtensions.getLength(answeredMediaStreams)) {
            throw new Exception("Answer contained an unexpected number of media streams.");
        }
        
        for (int p = 0; p < ArrayExtensions.getLength(answeredMediaStreams); p++) {
            ICEMediaStream locMediaStream = answeredMediaStreams[p];
            ICEMediaStream answMediaStream = ArrayListExtensions.getItem(__mediaStreams).get(p);

            answMediaStream.setDisabled(locMediaStream.getDisabled());
            answMediaStream.setRemoteFingerprintAttribute(locMediaStream.getFingerprintAttribute());

            answMediaStream.setPeerCname(locMediaStream.getCname());
            answMediaStream.setPeerUsername(locMediaStream.getUsername());
            answMediaStream.setPeerPassword(locMediaStream.getPassword());

            // Remove unsupported encryption modes.
            for (EncryptionMode mode : answMediaStream.getEncryptionModes()) {
                boolean found = false;

                for (EncryptionMode loc : locMediaStream.getEncryptionModes()) {
                    if (Global.equals(mode, loc)) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    answMediaStream.removeEncryptionMode(mode);
                }
            }

            // Remove unsupported encodings.
            for (ICEMediaFormat mediaFormat : answMediaStream.getMediaFormats()) {
                boolean found = false;

                for (ICEMediaFormat locMediaFormat : locMediaStream.getMediaFormats()) {
                    // Matching here also requires the same RTP payload type, which
                    // processOfferedMediaStreams does not check.
                    if (Global.equals(mediaFormat.getEncodingName(), locMediaFormat.getEncodingName()) && mediaFormat.getClockRate() == locMediaFormat.getClockRate() && Global.equals(mediaFormat.getEncodingParameters(), locMediaFormat.getEncodingParameters()) && mediaFormat.getRtpPayloadType() == locMediaFormat.getRtpPayloadType()) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    answMediaStream.removeMediaFormat(mediaFormat);
                }
            }

            // Update encryption params.
            if (Global.equals(answMediaStream.getEncryptionRole(), EncryptionRole.Default)) {
                if (Global.equals(locMediaStream.getEncryptionRole(), EncryptionRole.Passive)) {
                    answMediaStream.updateEncryption(false);
                }
                else {
                    answMediaStream.updateEncryption(true);
                }
            }
        }
    }

    /**
     * In early mode candidates are only collected for the SDP; otherwise each one is converted and
     * raised through the Candidate event.
     */
    private void processCandidate(ICECandidate candidate) throws Exception {
        if (_earlyCandidates) {

            synchronized (_earlyCandidateResultsLock) {
                _earlyCandidateResults.add(candidate);
            }

        }
        else {
            raiseCandidate(candidate.toCandidate());
        }
    }

    final void processDeadStream(ICEMediaStream mediaStream) {
        raiseDeadStream(mediaStream);
    }

    final void processDTLSFinished() {
        concludeProcessing();
    }

    /**
     * Adds the candidates carried in the remote SDP, using each description's index as the media
     * index, then applies queued trickled candidates and opens the gate so later ones are applied
     * directly. Rejected candidates are only logged by performAddRemoteCandidate.
     */
    private void processEarlyRemoteCandidates(SDPMessage message) throws Exception {

        for (int i = 0; i < ArrayExtensions.getLength(message.getMediaDescriptions()); i++) {

            for (SDPAttribute attr : message.getMediaDescriptions()[i].getMediaAttributes()) {

                if (attr instanceof SDPCandidateAttribute) {
                    SDPCandidateAttribute remoteCandidate = (SDPCandidateAttribute)attr;

                    performAddRemoteCandidate(i, remoteCandidate);
                }

            }

        }

        // Draining and opening the gate under the same lock addRemoteCandidate uses means each
        // queued candidate is applied exactly once.
        if (!_readyForRemoteCandidates) {

            synchronized (_remoteCandidateQueueLock) {

                if (!_readyForRemoteCandidates) {

                    for (Candidate queuedCandidate : _remoteCandidateQueue) {
                        performAddRemoteCandidate(queuedCandidate.getSdpMediaIndex().getValue(), (SDPCandidateAttribute)SDPAttribute.parse(queuedCandidate.getSdpCandidateAttribute()));
                    }

                    _remoteCandidateQueue.clear();

                    _readyForRemoteCandidates = true;

                }

            }

        }

    }

    /**
     * Local candidates reported by a stream go through raiseLocalCandidate, which may queue them
     * until doICE.
     */
    final void processLocalCandidate(ICECandidate iceCandidate) throws Exception {
        raiseLocalCandidate(iceCandidate);
    }

    /**
     * Answerer side. For each offered stream, the configured streams with the same media type and
     * protocol are tried in order, and the first that yields a valid answer is used. DTLS and
     * RTP/RTCP multiplexing are used only when both sides want them. Offered streams nothing
     * matches are answered disabled with direction Inactive, so the answer keeps one stream per
     * offered stream.
     */
    private ICEMediaStream[] processOfferedMediaStreams(ICEMediaStream[] offeredMediaStreams) throws Exception {
        ArrayList<ICEMediaStream> answeredMediaStreams = new ArrayList<ICEMediaStream>();

        for (ICEMediaStream offMediaStream : offeredMediaStreams) {
            ICEMediaStream answMediaStream = null;
            boolean useDtls = false;

            for (ICEMediaStream locMediaStream : _desiredMediaStreams) {

                if (Global.equals(locMediaStream.getSdpMediaType(), offMediaStream.getSdpMediaType()) && Global.equals(locMediaStream.getProtocol(), offMediaStream.getProtocol())) {
                    if (locMediaStream.getOfferDtls() && offMediaStream.getOfferDtls()) {
                        useDtls = true;
                    }
                    else {
                        useDtls = false;
                    }

                    boolean multiplexRtpRtcp = locMediaStream.getMultiplexRtpRtcp() && offMediaStream.getMultiplexRtpRtcp();

                    // Requires that the media description can be made 'valid'.  Valid means it has at
                    // least one valid encoding and at least one valid encryption mode
                    // (not applicable to SCTP).
                    if (ArrayExtensions.getLength(offMediaStream.getEncryptionModes()) > 0 || useDtls) {
                        // Offer formats are kept in offer order, with their payload types, when a
                        // configured format has the same encoding name, clock rate and parameters.
                        ArrayList<ICEMediaFormat> mediaFormats = new ArrayList<ICEMediaFormat>();
                        for (ICEMediaFormat offFormat : offMediaStream.getMediaFormats()) {
                            for (ICEMediaFormat locFormat : locMediaStream.getMediaFormats()) {
                                if (Global.equals(locFormat.getEncodingName(), offFormat.getEncodingName()) && locFormat.getClockRate() == offFormat.getClockRate() && Global.equals(locFormat.getEncodingParameters(), offFormat.getEncodingParameters())) {
                                    mediaFormats.add(offFormat);
                                    break;
                                }
                            }
                        }

                        ArrayList<EncryptionMode> encryptionModes = new ArrayList<EncryptionMode>();
                        // Encryption modes are the intersection in offer order. Without DTLS only
                        // the first is answered; with DTLS none are.
                        for (EncryptionMode offMode : offMediaStream.getEncryptionModes()) {
                            for (EncryptionMode locMode : locMediaStream.getEncryptionModes()) {
                                if (Global.equals(offMode, locMode)) {
                                    encryptionModes.add(offMode);
                                    break;
                                }
                            }
                        }

                        boolean valid = true;
                        // SCTP needs the same SCTP protocol and DTLS; other protocols need at
                        // least one common format and, without DTLS, one common encryption mode.
                        if (Global.equals(locMediaStream.getProtocol(), StreamProtocol.Sctp)) {
                            if (!Global.equals(locMediaStream.getSctpProtocol(), offMediaStream.getSctpProtocol())) {
                                valid = false;
                            }

                            if (!useDtls) {
                                valid = false;
                            }
                        }
                        else {
                            if (ArrayListExtensions.getCount(mediaFormats) == 0) {
                                valid = false;
                            }

                            if (!useDtls && ArrayListExtensions.getCount(encryptionModes) == 0) {
                                valid = false;
                            }
                        }

                        if (valid) {
                            EncryptionMode[] outEncryptionModes = useDtls ? new EncryptionMode[] { } : new EncryptionMode[] { ArrayListExtensions.getItem(encryptionModes).get(0) };
                            Direction direction = locMediaStream.getDirection();
                            // A SendReceive local stream mirrors a one-way offer: an offer that
                            // only receives is answered SendOnly, and one that only sends is
                            // answered ReceiveOnly. Any other local direction is kept.
                            if (Global.equals(direction, Direction.SendReceive)) {
                                if (Global.equals(offMediaStream.getDirection(), Direction.ReceiveOnly)) {
                                    direction = Direction.SendOnly;
                                }
                                else if (Global.equals(offMediaStream.getDirection(), Direction.SendOnly)) {
                                    direction = Direction.ReceiveOnly;
                                }
                            }

                            EncryptionRole encryptionRole = locMediaStream.getEncryptionRole();
                            // A Default role becomes Passive when the offer is Active and Active
                            // otherwise, so the two sides take opposite roles.
                            if (Global.equals(encryptionRole, EncryptionRole.Default)) {
                                if (Global.equals(offMediaStream.getEncryptionRole(), EncryptionRole.Active)) {
                                    encryptionRole = EncryptionRole.Passive;
                                }
                                else {
                                    encryptionRole = EncryptionRole.Active;
                                }
                            }

                            // The offered stream's index is kept so the answer lines up position
                            // by position with the offer.
                            answMediaStream = new ICEMediaStream(getServerAddresses(), mediaFormats.toArray(new ICEMediaFormat[] { }), locMediaStream.getSdpMediaType(), locMediaStream.getProtocol(), locMediaStream.getRtpMode(), direction, outEncryptionModes, encryptionRole, useDtls, multiplexRtpRtcp, locMediaStream.getSctpProtocol(), locMediaStream.getSctpChannelCount(), locMediaStream.getSctpPort(), locMediaStream.getSctpMaxMessageSize(), locMediaStream.getSynchronizationSource(), offMediaStream.getIndex());
                            answMediaStream._portMin = locMediaStream._portMin;
                            answMediaStream._portMax = locMediaStream._portMax;
                            answMediaStream._maxQueuedPackets = locMediaStream._maxQueuedPackets;

                            answMediaStream.setDisableKeepAliveThread(locMediaStream.getDisableKeepAliveThread());

                            answMediaStream.setDynamicProperties(locMediaStream.getDynamicProperties());

                            if (useDtls) {
                                answMediaStream.setRemoteFingerprintAttribute(offMediaStream.getFingerprintAttribute());
                            }

                            // The first valid match ends the search; an invalid match lets the
                            // loop try the next configured stream of the same type.
                            break;
                        }
                    }
                }
            }

            // if either local or peer do not support this media stream, disable it
            if (answMediaStream == null) {
                // The disabled answer copies the offered parameters but uses direction Inactive.
                answMediaStream = new ICEMediaStream(getServerAddresses(), offMediaStream.getMediaFormats(),
                        offMediaStream.getSdpMediaType(), offMediaStream.getProtocol(), offMediaStream.getRtpMode(),
                        Direction.Inactive, offMediaStream.getEncryptionModes(), offMediaStream.getEncryptionRole(),
                        offMediaStream.getOfferDtls(), offMediaStream.getMultiplexRtpRtcp(), offMediaStream.getSctpProtocol(),
                        offMediaStream.getSctpChannelCount(), offMediaStream.getSctpPort(), offMediaStream.getSctpMaxMessageSize(), offMediaStream.getSynchronizationSource(),
                        offMediaStream.getIndex());
                answMediaStream.setDisabled(true);
            }

            // Peer cname and credentials come from the offer whether or not the stream is
            // disabled.
            answMediaStream.setPeerCname(offMediaStream.getCname());
            answMediaStream.setPeerUsername(offMediaStream.getUsername());
            answMediaStream.setPeerPassword(offMediaStream.getPassword());

            updateMediaStreamProps(answMediaStream);

            setMediaStreamCallbacks(answMediaStream);

            if (answMediaStream.getOfferDtls()) {

                // Same lazy, shared certificate handling as the constructor, so offering and
                // answering streams use one certificate.
                if (_dtlsCertificate == null) {
                    Log.info("Generating DTLS certificate...");
                    _dtlsCertificate = Certificate.generateCertificate();
                    Log.info("DTLS certificate has been generated.");
                }
                else if (_dtlsCertificate.getIsExpiring() && _dtlsCertificate.getAutoRegenerate()) {
                    _dtlsCertificate.regenerate();
                }

                answMediaStream.setDtlsCertificate(_dtlsCertificate);
                answMediaStream.setDtlsCipherSuites(_dtlsCipherSuites);
                answMediaStream.setDtlsServerMinVersion(_dtlsServerMinVersion);
                answMediaStream.setDtlsServerMaxVersion(_dtlsServerMaxVersion);
                answMediaStream.setDtlsClientVersion(_dtlsClientVersion);

            }

            answMediaStream.initializeEncryption(useDtls);

            // Update the tags.
            if (offMediaStream.getCryptoAttributes() != null && answMediaStream.getCryptoAttributes() != null) {

                // Each answered crypto attribute takes the tag of the offered attribute with the
                // same suite, so the answer refers to the offer's tags.
                for (SDPCryptoAttribute offAttr : offMediaStream.getCryptoAttributes()) {

                    for (SDPCryptoAttribute answAttr : answMediaStream.getCryptoAttributes()) {

                        if (Global.equals(offAttr.getCryptoSuite(), answAttr.getCryptoSuite())) {
                            answAttr.setTag(offAttr.getTag());
                        }

                    }

                }

            }

            answeredMediaStreams.add(answMediaStream);
        }

        return answeredMediaStreams.toArray(new ICEMediaStream[] { });
    }

    /**
     * A stream's report that the peer closed goes through raisePeerClose, which holds it until
     * negotiation has concluded.
     */
    final void processPeerClose(String reason) {
        raisePeerClose(reason);
    }

    /**
     * Disconnects with stream close callbacks suppressed; if the disconnect completes without an
     * exception, Down is raised with the close reason.
     */
    private void processPeerCloseArgs(String reason) {
        final ICEDisconnectArgs args = new ICEDisconnectArgs(reason);
        args.setOnComplete(new SingleAction<ICEDisconnectCompleteArgs>() {

            public void invoke(ICEDisconnectCompleteArgs value) {
                try {
                    processPeerCloseArgsComplete(value);
                }
                catch (Exception ex) {}
            }

        });
        disconnect(args, false, false, true);
    }

    final void processPeerCloseArgsComplete(ICEDisconnectCompleteArgs args)  {
        if (args.getException() != null) return;
        raiseDown(args.getReason(), false, false);
    }

    /**
     * Null packets are dropped, so only real packets reach the receive handlers; the same holds
     * for the RTP and SCTP variants below.
     */
    private void processPeerRTCPPackets(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream mediaStream) {
        if (packets != null) raiseReceiveRTCP(mediaStream, packets);
    }

    private void processPeerRTPPacket(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaFormat mediaFormat, ICEMediaStream mediaStream) {
        if (packet != null) raiseReceiveRTP(mediaStream, mediaFormat, packet);
    }

    private void processPeerSCTPMessage(SCTPMessage message, int channelIndex, ICEMediaStream mediaStream) {
        if (message != null) raiseReceiveSCTP(mediaStream, message, channelIndex);
    }

    final void processRelayFailure(ICEMediaStream mediaStream) {
        raiseRelayFailure(mediaStream);
    }

    /**
     * Packets and messages received from a stream pass through the raisePeer methods, which buffer
     * them until Completing or Completed.
     */
    final void processRTCPPackets(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream mediaStream) {
        raisePeerRTCPPackets(packets, localCandidate, remoteAddress, mediaStream);
    }

    final void processRTPPacket(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaFormat mediaFormat, ICEMediaStream mediaStream) {
        raisePeerRTPPacket(packet, localCandidate, remoteAddress, mediaFormat, mediaStream);
    }

    final void processSCTPFinished() {
        concludeProcessing();
    }

    final void processSCTPMessage(SCTPMessage message, int channelIndex, ICEMediaStream mediaStream) {
        raisePeerSCTPMessage(message, channelIndex, mediaStream);
    }

    /**
     * An incoming STUN check request updates or creates the matching candidate pair.
     */
    final void processSTUNRequest(STUNMessage message, ICECandidate remoteCandidate, TransportAddress fromAddress, boolean useCandidate) throws Exception {
        updateCandidatePair(message, remoteCandidate, fromAddress, useCandidate);
    }

    /**
     * Completion callbacks on accept args echo the offer or answer and the caller's dynamic
     * properties; they are skipped when no handler is set.
     */
    private void raiseAcceptComplete() {
        if (_acceptArgs.getOnComplete() != null) {
            ICEAcceptCompleteArgs completeArgs = new ICEAcceptCompleteArgs();
            completeArgs.setOfferAnswer(_acceptArgs.getOfferAnswer());
            completeArgs.setDynamicProperties(_acceptArgs.getDynamicProperties());
            _acceptArgs.getOnComplete().invoke(completeArgs);
        }

    }

    private void raiseAcceptFailure(Exception ex) {
        if (_acceptArgs.getOnFailure() != null) {
            ICEAcceptFailureArgs failureArgs = new ICEAcceptFailureArgs();
            failureArgs.setOfferAnswer(_acceptArgs.getOfferAnswer());
            failureArgs.setDynamicProperties(_acceptArgs.getDynamicProperties());
            failureArgs.setException(ex);
            _acceptArgs.getOnFailure().invoke(failureArgs);
        }

    }

    private void raiseAcceptSuccess() {
        if (_acceptArgs.getOnSuccess() != null) {
            ICEAcceptSuccessArgs successArgs = new ICEAcceptSuccessArgs();
            successArgs.setOfferAnswer(_acceptArgs.getOfferAnswer());
            successArgs.setDynamicProperties(_acceptArgs.getDynamicProperties());
            // Success hands over a snapshot of the negotiated streams.
            successArgs.setMediaStreams(__mediaStreams.toArray(new ICEMediaStream[] { }));
            _acceptArgs.getOnSuccess().invoke(successArgs);
        }

    }

    private void raiseCandidate(Candidate candidate) {
        // The handler is copied to a local before the null test, so a concurrent remove cannot
        // clear it between the test and the call; the other raise methods do the same.
        SingleAction<ICEAgentCandidateArgs> event = _onCandidate;

        if (event != null) {
            ICEAgentCandidateArgs eventArgs = new ICEAgentCandidateArgs();
            eventArgs.setCandidate(candidate);
            eventArgs.setDynamicProperties(super.getDynamicProperties());
            event.invoke(eventArgs);
        }

    }

    private void raiseCreateComplete() {
        if (_createArgs.getOnComplete() != null) {
            ICECreateCompleteArgs completeArgs = new ICECreateCompleteArgs();
            completeArgs.setDynamicProperties(_createArgs.getDynamicProperties());
            _createArgs.getOnComplete().invoke(completeArgs);
        }

    }

    private void raiseCreateFailure(Exception ex) {
        if (_createArgs.getOnFailure() != null) {
            ICECreateFailureArgs failureArgs = new ICECreateFailureArgs();
            failureArgs.setDynamicProperties(_createArgs.getDynamicProperties());
            failureArgs.setException(ex);
            _createArgs.getOnFailure().invoke(failureArgs);
        }

    }

    private void raiseCreateSuccess(OfferAnswer offerAnswer) {
        if (_createArgs.getOnSuccess() != null) {
            ICECreateSuccessArgs successArgs = new ICECreateSuccessArgs();
            successArgs.setDynamicProperties(_createArgs.getDynamicProperties());
            successArgs.setOfferAnswer(offerAnswer);
            _createArgs.getOnSuccess().invoke(successArgs);
        }

    }

    /**
     * A dead stream disconnects the agent with the dead-stream flag; once the disconnect completes
     * without an exception, Down is raised again with that flag.
     */
    void raiseDeadStream(final ICEMediaStream mediaStream) {
        final ICEDisconnectArgs args = new ICEDisconnectArgs(fm.StringExtensions.format("Dead stream detected ({0}).", mediaStream.getSdpMediaType()));
        args.setOnComplete(new SingleAction<ICEDisconnectCompleteArgs>() {

            public void invoke(ICEDisconnectCompleteArgs value) {
                try {
                    raiseDeadStreamComplete(value);
                }
                catch (Exception ex) {}
            }

        });
        disconnect(args, true, false, false);
    }

    final void raiseDeadStreamComplete(ICEDisconnectCompleteArgs args)  {
        if (args.getException() != null) return;
        raiseDown(args.getReason(), true, false);
    }

    /**
     * Does nothing when args or its completion handler is null.
     */
    private void raiseDisconnectComplete(ICEDisconnectArgs args, Exception disconnectEx) {
        if (args != null && args.getOnComplete() != null) {
            ICEDisconnectCompleteArgs completeArgs = new ICEDisconnectCompleteArgs();
            completeArgs.setDynamicProperties(args.getDynamicProperties());
            completeArgs.setReason(args.getReason());
            completeArgs.setException(disconnectEx);
            args.getOnComplete().invoke(completeArgs);
        }

    }

    private void raiseDown(String reason, boolean deadStreamDetected, boolean relayFailureDetected) {

        // Streams are marked completed before the Down handlers run.
        for (ICEMediaStream mediaStream : __mediaStreams) {
            mediaStream.setCompleted();
        }

        SingleAction<ICEAgentDownArgs> event = _onDown;

        if (event != null) {
            ICEAgentDownArgs eventArgs = new ICEAgentDownArgs();
            eventArgs.setReason(reason);
            eventArgs.setDynamicProperties(super.getDynamicProperties());
            eventArgs.setDeadStreamDetected(deadStreamDetected);
            eventArgs.setRelayFailureDetected(relayFailureDetected);
            event.invoke(eventArgs);
        }

    }

    private void raiseInit() {

        SingleAction<ICEAgentInitArgs> event = _onInit;

        if (event != null) {
            ICEAgentInitArgs eventArgs = new ICEAgentInitArgs();
            eventArgs.setInitiator(getInitiator());
            eventArgs.setDynamicProperties(super.getDynamicProperties());
            event.invoke(eventArgs);
        }

    }

    /**
     * Returns the list the handlers leave in the event args, or the input list unchanged when no
     * handler is registered.
     */
    private ICELocalAddress[] raiseLocalAddresses(ICELocalAddress[] localAddresses) {

        ICELocalAddress[] localAddrs = localAddresses;
        SingleAction<ICEAgentLocalAddressesArgs> event = _onLocalAddresses;

        if (event != null) {
            ICEAgentLocalAddressesArgs eventArgs = new ICEAgentLocalAddressesArgs();
            eventArgs.setLocalAddresses(localAddresses);
            eventArgs.setDynamicProperties(super.getDynamicProperties());
            event.invoke(eventArgs);
            localAddrs = eventArgs.getLocalAddresses();
        }

        return localAddrs;
    }

    void raiseLocalCandidate(ICECandidate candidate) throws Exception {
        // Early mode skips the queue because candidates go into the SDP rather than to the peer.
        // The re-check under _peerReadyLock pairs with the flush in doICE.
        if (!_peerReady && !_earlyCandidates) {

            synchronized (_peerReadyLock) {
                if (!_peerReady) {
                    ICELocalCandidateArgs candidateArgs = new ICELocalCandidateArgs();
                    candidateArgs.setCandidate(candidate);
                    _candidateArgsQueue.add(candidateArgs);
                    return;
                }
            }

        }

        processCandidate(candidate);
    }

    /**
     * Close notices arriving before Completing are queued and replayed by concludeProcessing;
     * later ones start the disconnect at once.
     */
    void raisePeerClose(String reason) {

        synchronized (_stateLock) {

            if (!Global.equals(_state, ICEAgentState.Completing) && !Global.equals(_state, ICEAgentState.Completed)) {
                ICEPeerCloseArgs closeArgs = new ICEPeerCloseArgs();
                closeArgs.setReason(reason);
                _peerCloseArgsQueue.add(closeArgs);
                return;
            }

        }

        processPeerCloseArgs(reason);

    }

    /**
     * Same buffering rule as for close notices: RTCP that arrives before Up is queued so receive
     * handlers see nothing before Up.
     */
    void raisePeerRTCPPackets(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaStream mediaStream) {

        synchronized (_stateLock) {

            if (!Global.equals(_state, ICEAgentState.Completing) && !Global.equals(_state, ICEAgentState.Completed)) {
                ICEPeerRTCPPacketsArgs rtcpArgs = new ICEPeerRTCPPacketsArgs();
                rtcpArgs.setPackets(packets);
                rtcpArgs.setLocalCandidate(localCandidate);
                rtcpArgs.setRemoteAddress(remoteAddress);
                rtcpArgs.setMediaStream(mediaStream);
                _peerRTCPPacketsArgsQueue.add(rtcpArgs);
                return;
            }

        }

        processPeerRTCPPackets(packets, localCandidate, remoteAddress, mediaStream);

    }

    void raisePeerRTPPacket(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress, ICEMediaFormat mediaFormat, ICEMediaStream mediaStream) {

        synchronized (_stateLock) {

            if (!Global.equals(_state, ICEAgentState.Completing) && !Global.equals(_state, ICEAgentState.Completed)) {
                ICEPeerRTPPacketArgs rtpArgs = new ICEPeerRTPPacketArgs();
                rtpArgs.setPacket(packet);
                rtpArgs.setLocalCandidate(localCandidate);
                rtpArgs.setRemoteAddress(remoteAddress);
                rtpArgs.setMediaStream(mediaStream);
                rtpArgs.setMediaFormat(mediaFormat);
                _peerRTPPacketArgsQueue.add(rtpArgs);
                return;
            }

        }

        processPeerRTPPacket(packet, localCandidate, remoteAddress, mediaFormat, mediaStream);

    }

    void raisePeerSCTPMessage(SCTPMessage message, int channelIndex, ICEMediaStream mediaStream) {

        synchronized (_stateLock) {

            if (!Global.equals(_state, ICEAgentState.Completing) && !Global.equals(_state, ICEAgentState.Completed)) {
                ICEPeerSCTPMessageArgs sctpArgs = new ICEPeerSCTPMessageArgs();
                sctpArgs.setMessage(message);
                sctpArgs.setChannelIndex(channelIndex);
                sctpArgs.setMediaStream(mediaStream);
                _peerSCTPMessageArgsQueue.add(sctpArgs);
                return;
            }

        }

        processPeerSCTPMessage(message, channelIndex, mediaStream);

    }

    /**
     * mediaIndex is the stream's position among all streams. streamIndex counts only earlier
     * streams of the same media type: starting from mediaIndex, it drops one for each earlier
     * stream of another type. With audio, video, audio, a packet on the second audio stream gets
     * mediaIndex 2 and streamIndex 1.
     */
    private void raiseReceiveRTCP(ICEMediaStream mediaStream, RTCPPacket[] packets) {
        int mediaIndex = mediaStream.getIndex();
        int streamIndex = mediaStream.getIndex();

        // Count only preceding streams of the same media type.
        ICEMediaStream[] mediaStreams = getMediaStreams();
        for (int m = 0; m < mediaIndex; m++) {
            if (!Global.equals(mediaStreams[m].getSdpMediaType(), mediaStream.getSdpMediaType())) {
                streamIndex--;
            }
        }

        SingleAction<ICEAgentReceiveRTCPArgs> event = _onReceiveRTCP;

        if (event != null) {
            ICEAgentReceiveRTCPArgs eventArgs = new ICEAgentReceiveRTCPArgs();
            eventArgs.setMediaStream(mediaStream);
            eventArgs.setPackets(packets);
            eventArgs.setStreamIndex(streamIndex);
            eventArgs.setMediaIndex(mediaIndex);
            eventArgs.setDynamicProperties(super.getDynamicProperties());
            event.invoke(eventArgs);
        }

    }

    /**
     * Same index calculation as raiseReceiveRTCP, with the media format added to the event.
     */
    private void raiseReceiveRTP(ICEMediaStream mediaStream, ICEMediaFormat format, RTPPacket packet) {
        int mediaIndex = mediaStream.getIndex();
        int streamIndex = mediaStream.getIndex();

        // Count only preceding streams of the same media type.
        ICEMediaStream[] mediaStreams = getMediaStreams();
        for (int m = 0; m < mediaIndex; m++) {
            if (!Global.equals(mediaStreams[m].getSdpMediaType(), mediaStream.getSdpMediaType())) {
                streamIndex--;
            }
        }

        SingleAction<ICEAgentReceiveRTPArgs> event = _onReceiveRTP;

        if (event != null) {
            ICEAgentReceiveRTPArgs eventArgs = new ICEAgentReceiveRTPArgs();
            eventArgs.setMediaStream(mediaStream);
            eventArgs.setMediaFormat(format);
            eventArgs.setPacket(packet);
            eventArgs.setStreamIndex(streamIndex);
            eventArgs.setMediaIndex(mediaIndex);
            eventArgs.setDynamicProperties(super.getDynamicProperties());
            event.invoke(eventArgs);
        }

    }

    /**
     * Same index calculation as raiseReceiveRTCP, with the SCTP channel index added to the event.
     */
    private void raiseReceiveSCTP(ICEMediaStream mediaStream, SCTPMessage message, int channelIndex) {
        int mediaIndex = mediaStream.getIndex();
        int streamIndex = mediaStream.getIndex();

        // Count only preceding streams of the same media type.
        ICEMediaStream[] mediaStreams = getMediaStreams();
        for (int m = 0; m < mediaIndex; m++) {
            if (!Global.equals(mediaStreams[m].getSdpMediaType(), mediaStream.getSdpMediaType())) {
                streamIndex--;
            }
        }

        SingleAction<ICEAgentReceiveSCTPArgs> event = _onReceiveSCTP;

        if (event != null) {
            ICEAgentReceiveSCTPArgs eventArgs = new ICEAgentReceiveSCTPArgs();
            eventArgs.setMediaStream(mediaStream);
            eventArgs.setMessage(message);
            eventArgs.setChannelIndex(channelIndex);
            eventArgs.setStreamIndex(streamIndex);
            eventArgs.setMediaIndex(mediaIndex);
            eventArgs.setDynamicProperties(super.getDynamicProperties());
            event.invoke(eventArgs);
        }

    }

    /**
     * A relay failure disconnects the agent with the relay-failure flag; a disconnect that
     * completes without an exception raises Down with that flag.
     */
    void raiseRelayFailure(final ICEMediaStream mediaStream) {
        final ICEDisconnectArgs args = new ICEDisconnectArgs(fm.StringExtensions.format("Relay failure detected ({0}).", mediaStream.getSdpMediaType()));
        args.setOnComplete(new SingleAction<ICEDisconnectCompleteArgs>() {

            public void invoke(ICEDisconnectCompleteArgs value) {
                try {
                    raiseRelayFailureComplete(value);
                }
                catch (Exception ex) {}
            }

        });
        disconnect(args, false, true, false);
    }

    final void raiseRelayFailureComplete(ICEDisconnectCompleteArgs args)  {
        if (args.getException() != null) return;

        raiseDown(args.getReason(), false, true);
    }

    /**
     * Streams are marked completed before Up; the Up event carries a snapshot of the negotiated
     * streams.
     */
    private void raiseUp() {

        for (ICEMediaStream mediaStream : __mediaStreams) {
            mediaStream.setCompleted();
        }

        SingleAction<ICEAgentUpArgs> event = _onUp;

        if (event != null) {
            ICEAgentUpArgs eventArgs = new ICEAgentUpArgs();
            eventArgs.setInitiator(getInitiator());
            eventArgs.setMediaStreams(getMediaStreams());
            eventArgs.setDynamicProperties(super.getDynamicProperties());
            event.invoke(eventArgs);
        }

    }

    /**
     * Removes a handler previously returned by the matching add method; the other remove methods
     * work the same way.
     */
    public void removeOnCandidate(SingleAction<ICEAgentCandidateArgs> value) {
        _onCandidate = Delegate.<ICEAgentCandidateArgs>remove(_onCandidate, value);
    }

    public void removeOnDown(SingleAction<ICEAgentDownArgs> value) {
        _onDown = Delegate.<ICEAgentDownArgs>remove(_onDown, value);
    }

    public void removeOnInit(SingleAction<ICEAgentInitArgs> value) {
        _onInit = Delegate.<ICEAgentInitArgs>remove(_onInit, value);
    }

    public void removeOnLocalAddresses(SingleAction<ICEAgentLocalAddressesArgs> value) {
        _onLocalAddresses = Delegate.<ICEAgentLocalAddressesArgs>remove(_onLocalAddresses, value);
    }

    public void removeOnReceiveRTCP(SingleAction<ICEAgentReceiveRTCPArgs> value) {
        _onReceiveRTCP = Delegate.<ICEAgentReceiveRTCPArgs>remove(_onReceiveRTCP, value);
    }

    public void removeOnReceiveRTP(SingleAction<ICEAgentReceiveRTPArgs> value) {
        _onReceiveRTP = Delegate.<ICEAgentReceiveRTPArgs>remove(_onReceiveRTP, value);
    }

    public void removeOnReceiveSCTP(SingleAction<ICEAgentReceiveSCTPArgs> value) {
        _onReceiveSCTP = Delegate.<ICEAgentReceiveSCTPArgs>remove(_onReceiveSCTP, value);
    }

    public void removeOnUp(SingleAction<ICEAgentUpArgs> value) {
        _onUp = Delegate.<ICEAgentUpArgs>remove(_onUp, value);
    }

    /**
     * streamIndex is a position in __mediaStreams, which is the mediaIndex of receive events, not
     * their per-type streamIndex. Returns -1 before Completing or Completed. A disabled stream
     * throws; a closed socket or a send exception disconnects the agent and returns -1 without
     * rethrowing.
     */
    public int sendRTCP(RTCPPacket[] packets, int streamIndex) throws Exception {

        int bytesSent = -1;

        synchronized (_stateLock) {
            if (!Global.equals(_state, ICEAgentState.Completing) && !Global.equals(_state, ICEAgentState.Completed)) {
                return bytesSent;
            }
        }

        ICEMediaStream mediaStream = getMediaStreams()[streamIndex];

        if (mediaStream != null) {
            if (mediaStream.getDisabled()) {
                throw new Exception("Cannot send. Media stream is unsupported by peer.");
            }

            try {

                int returnVal = mediaStream.sendRTCP(packets);

                if (returnVal == ICEMediaStream.getSocketClosed()) {
                    // Socket closed; disconnect.
                    this.disconnect(new ICEDisconnectArgs("Could not send RTCP. Socket closed."));
                }
                else {
                    bytesSent = returnVal;
                }

            }
            catch (Exception ex) {
                this.disconnect(new ICEDisconnectArgs(fm.StringExtensions.format("Could not send RTCP. {0}", ex.getMessage())));
            }
        }

        return bytesSent;
    }

    /**
     * Same rules as sendRTCP. The payload type is written into the caller's packet before sending,
     * so the packet is changed even when the send fails.
     */
    public int sendRTP(RTPPacket packet, byte payloadType, int streamIndex) throws Exception {

        int bytesSent = -1;

        synchronized (_stateLock) {
            if (!Global.equals(_state, ICEAgentState.Completing) && !Global.equals(_state, ICEAgentState.Completed)) {
                return bytesSent;
            }
        }

        ICEMediaStream mediaStream = getMediaStreams()[streamIndex];

        if (mediaStream != null) {
            if (mediaStream.getDisabled()) {
                throw new Exception("Cannot send. Media stream is unsupported by peer.");
            }

            packet.setPayloadType(payloadType);

            try {

                int returnVal = mediaStream.sendRTP(packet);

                if (returnVal == ICEMediaStream.getSocketClosed()) {
                    // Socket closed; disconnect.
                    this.disconnect(new ICEDisconnectArgs("Could not send RTP. Socket closed."));
                }
                else {
                    bytesSent = returnVal;
                }

            }
            catch (Exception ex) {
                this.disconnect(new ICEDisconnectArgs(fm.StringExtensions.format("Could not send RTP. {0}", ex.getMessage())));
            }
        }

        return bytesSent;
    }

    /**
     * Unlike RTP and RTCP, this throws when the agent is not ready, and after a failed send it
     * disconnects and then rethrows the original exception.
     */
    public void sendSCTP(SendSCTPArgs args, int streamIndex) throws Exception {

        synchronized (_stateLock) {
            if (!Global.equals(_state, ICEAgentState.Completing) && !Global.equals(_state, ICEAgentState.Completed)) {
                throw new Exception("Media stream is not ready.");
            }
        }

        ICEMediaStream mediaStream = getMediaStreams()[streamIndex];

        if (mediaStream.getDisabled()) {
            throw new Exception("Media stream is unsupported by peer.");
        }

        try {
            mediaStream.sendSCTP(args);
        }
        catch (Exception ex) {
            this.disconnect(new ICEDisconnectArgs(fm.StringExtensions.format("Could not send SCTP. {0}", ex.getMessage())));
            throw ex;
        }

    }

    /**
     * These private setters store the value and push every agent-wide setting to both stream
     * lists, so one change reaches existing and configured streams alike.
     */
    private void setDisableAutomaticReports(boolean value) {
        __disableAutomaticReports = value;
        updateMediaStreamProps();
    }

    private void setGeneratedCname(String value) {
        __generatedCname = value;
        updateMediaStreamProps();
    }

    private void setGeneratedPassword(String value) {
        __generatedPassword = value;
        updateMediaStreamProps();
    }

    private void setGeneratedUsername(String value) {
        __generatedUsername = value;
        updateMediaStreamProps();
    }

    /**
     * Not pushed to streams; the value is only reported in the Init and Up events.
     */
    public void setInitiator(boolean value) {
        __initiator = value;
    }

    private void setKeepAliveInterval(int value) {
        __keepAliveInterval = value;
        updateMediaStreamProps();
    }

    /**
     * Routes every stream event into the agent. Exceptions from the agent's handlers are swallowed
     * inside each callback so they do not reach the stream; component callbacks are wired last.
     */
    private void setMediaStreamCallbacks(ICEMediaStream mediaStream) {
        mediaStream.setOnDeadStream(new SingleAction<ICEMediaStream>() {

            public void invoke(ICEMediaStream value) {
                try {
                    processDeadStream(value);
                }
                catch (Exception ex) {}
            }

        });
        mediaStream.setOnRelayFailure(new SingleAction<ICEMediaStream>() {

            public void invoke(ICEMediaStream value) {
                try {
                    processRelayFailure(value);
                }
                catch (Exception ex) {}
            }

        });
        mediaStream.setOnSTUNRequest(new Action4<STUNMessage, ICECandidate, TransportAddress, Boolean>() {

            public void invoke(STUNMessage stunMessage, ICECandidate candidate, TransportAddress address, Boolean useCandidate) {
                try {
                    processSTUNRequest(stunMessage, candidate, address, useCandidate);
                }
                catch (Exception ex) {}
            }

        });
        mediaStream.setOnRTPPacket(new Action5<RTPPacket, ICECandidate, TransportAddress, ICEMediaFormat, ICEMediaStream>() {

            public void invoke(RTPPacket packet, ICECandidate remoteCandidate, TransportAddress fromAddress, ICEMediaFormat mediaFormat, ICEMediaStream mediaStream) {
                try {
                    processRTPPacket(packet, remoteCandidate, fromAddress, mediaFormat, mediaStream);
                }
                catch (Exception ex) {}
            }

        });
        mediaStream.setOnRTCPPackets(new Action4<RTCPPacket[], ICECandidate, TransportAddress, ICEMediaStream>() {

            public void invoke(RTCPPacket[] packets, ICECandidate remoteCandidate, TransportAddress fromAddress, ICEMediaStream mediaStream) {
                try {
                    processRTCPPackets(packets, remoteCandidate, fromAddress, mediaStream);
                }
                catch (Exception ex) {}
            }

        });
        mediaStream.setOnSCTPMessage(new Action3<SCTPMessage, Integer, ICEMediaStream>() {

            public void invoke(SCTPMessage message, Integer channelIndex, ICEMediaStream mediaStream) {
                try {
                    processSCTPMessage(message, channelIndex, mediaStream);
                }
                catch (Exception ex) {}
            }

        });
        mediaStream.setOnLocalCandidate(new SingleAction<ICECandidate>() {

            public void invoke(ICECandidate value) {
                try {
                    processLocalCandidate(value);
                }
                catch (Exception ex) {}
            }

        });
        mediaStream.setOnPeerClose(new SingleAction<String>() {

            public void invoke(String value) {
                try {
                    processPeerClose(value);
                }
                catch (Exception ex) {}
            }

        });
        mediaStream.setOnDTLSFinished(new EmptyAction() {

            public void invoke() {
                processDTLSFinished();
            }

        });
        mediaStream.setOnSCTPFinished(new EmptyAction() {

            public void invoke() {
                processSCTPFinished();
            }

        });

        mediaStream.setComponentCallbacks();
    }

    private void setRole(ICEAgentRole value) {
        __role = value;
        updateMediaStreamProps();
    }

    /**
     * Not pushed to streams; streams take server addresses when they are constructed.
     */
    private void setServerAddresses(TransportAddress[] value) {
        _serverAddresses = value;
    }

    private void setSuppressPrivateCandidates(boolean value) {
        __suppressPrivateCandidates = value;
        updateMediaStreamProps();
    }

    private void setSuppressPublicCandidates(boolean value) {
        __suppressPublicCandidates = value;
        updateMediaStreamProps();
    }

    private void setSuppressRelayCandidates(boolean value) {
        __suppressRelayCandidates = value;
        updateMediaStreamProps();
    }

    private void setTieBreaker(long value) {
        __tieBreaker = value;
        updateMediaStreamProps();
    }

    private void setVirtualAdapters(VirtualAdapter[] value) {
        __virtualAdapters = value;
        updateMediaStreamProps();
    }

    /**
     * Handles an incoming STUN check. The local candidate's media stream index and component id
     * locate the component. The sender's address finds a known remote candidate or learns a
     * peer-reflexive one, and the resulting pair is added to the check list as Waiting if it is
     * new. A controlled agent then acts on USE-CANDIDATE.
     */
    void updateCandidatePair(STUNMessage connectivityCheck, ICECandidate localCandidate, TransportAddress remoteAddress, boolean useCandidate) throws Exception {

        // Assumes the local candidate's stream index and component id fit the current streams,
        // because both are used directly as array indexes.
        ICEMediaStream mediaStream = getMediaStreams()[localCandidate.getMediaStreamIndex()];
        // Find the component of the local candidate.
        ICEComponent component = mediaStream.getComponents()[localCandidate.getComponentId() - 1];

        // Lookup remote candidate based on IP address and port number from incoming STUN message
        ICECandidate remoteCandidate = component.getCheckList().findMatchingRemoteCandidate(remoteAddress.getIPAddress(), remoteAddress.getPort());

        //  If no candidate pair matches the source and destination transport addresses
        //  received in this check (there is no existing pair (Li, Rj)), a new candidate pair
        //  is constructed.  This is done as follows.
        if (remoteCandidate == null)
        {
            // A check from an unknown private address that carries USE-CANDIDATE is ignored
            // instead of becoming a peer-reflexive candidate.
            if (TransportAddress.isPrivate(remoteAddress.getIPAddress()) && useCandidate) {
                if (Log.getIsWarnEnabled()) {
                    Log.warnFormat("Check request discarded from {0} to {1} for {2} stream. Potential peer-reflexive candidate had a private IP address. (Is the TURN server on the same network as the local client?)", new String[] { remoteAddress.toString(), localCandidate.toString(), localCandidate.getSdpMediaType() });
                }
                return;
            }

            //  A candidate pair is formed using Qj as the remote
			//  candidate.  Its priority, foundation, and candidate type are set to
			//  that of Qj.
            ICEUdpPeerReflexiveCandidate peerReflexiveCandidate = new ICEUdpPeerReflexiveCandidate(remoteAddress.getIPAddress(), remoteAddress.getPort(), component.getId(), component.getSdpMediaType(), component.getMediaStreamIndex(), (ICEUdpCandidate)localCandidate);
            remoteCandidate = peerReflexiveCandidate;
            // The learned candidate takes its priority from the check's PRIORITY attribute.
            peerReflexiveCandidate.setPriority(connectivityCheck.getPriority().getPriority());

            peerReflexiveCandidate.setCname(mediaStream.getPeerCname());
            peerReflexiveCandidate.setUsername(mediaStream.getPeerUsername());
            peerReflexiveCandidate.setPassword(mediaStream.getPeerPassword());

            if (Log.getIsDebugEnabled())
                Log.debugFormat("Learned new remote peer reflexive candidate {0} for {1} stream.", new String[] { peerReflexiveCandidate.toString(), component.getSdpMediaType() });
        }

        //  We now have an (Li, Rj) pair.  Its state is set to the Waiting state,
		//  signaling that it is a candidate for a triggered check (if it is already
		//  in the check list, it already is in the Waiting state).
        ICECandidatePair candidatePair = new ICECandidatePair(localCandidate, remoteCandidate);
        candidatePair.setKeepAliveInterval(getKeepAliveInterval());
        candidatePair.assignPriority(getRole());

        // Reuse a matching pair from the check list if one exists.
        ICECandidatePair matchingCandidatePair = component.getCheckList().findMatchingCandidatePair(candidatePair);

        if (matchingCandidatePair == null)
        {
            candidatePair.setState(ICECandidatePairState.Waiting);
            component.getCheckList().addCandidatePair(candidatePair);
            matchingCandidatePair = candidatePair;
        }

        // Only a controlled agent acts on USE-CANDIDATE. A pair that already succeeded has its
        // valid pair nominated, its local candidate told, and conclusion attempted; otherwise the
        // flag is stored so the nomination applies when the pair's own check succeeds.
        if (Global.equals(getRole(), ICEAgentRole.Controlled) && connectivityCheck.getUseCandidate() != null)
        {
            // If the state of this pair is Succeeded, it means that check previously sent by this pair
            // produced a successful response and generated a valid pair.  The agent sets the nominated
            // flag value of the valid pair to true.  Otherwise we set the useCandidate flag
            // on the candidate pair.
            if (Global.equals(matchingCandidatePair.getState(), ICECandidatePairState.Succeeded)) {
                matchingCandidatePair.getValidPair().setNominated(true);
                matchingCandidatePair.getValidPair().getLocalCandidate().getOnNominatedPairFound().invoke();
                concludeProcessing();
            }
            else
            {
                matchingCandidatePair.setUseCandidateReceived(true);
            }
        }
    }

    /**
     * Copies role, candidate suppression flags, keep-alive interval, generated cname and
     * credentials, tie-breaker, report setting and virtual adapters onto one stream, then lets it
     * push them to its components.
     */
    private void updateMediaStreamProps(ICEMediaStream mediaStream) {
        mediaStream.setRole(getRole());

        mediaStream.setSuppressPrivateCandidates(getSuppressPrivateCandidates());
        mediaStream.setSuppressPublicCandidates(getSuppressPublicCandidates());
        mediaStream.setSuppressRelayCandidates(getSuppressRelayCandidates());

        mediaStream.setKeepAliveInterval(getKeepAliveInterval());

        mediaStream.setCname(getGeneratedCname());
        mediaStream.setUsername(getGeneratedUsername());
        mediaStream.setPassword(getGeneratedPassword());

        mediaStream.setTieBreaker(getTieBreaker());

        mediaStream.setDisableAutomaticReports(getDisableAutomaticReports());

        mediaStream.setVirtualAdapters(getVirtualAdapters());

        mediaStream.updateComponentProps();
    }

    /**
     * Updates both negotiated and configured streams. During construction the configured array may
     * still be null, and __mediaStreams must already exist.
     */
    private void updateMediaStreamProps() {
        updateMediaStreamProps(getMediaStreams());
        updateMediaStreamProps(_desiredMediaStreams);
    }

    private void updateMediaStreamProps(ICEMediaStream[] mediaStreams) {

        if (mediaStreams != null) {

            for (ICEMediaStream mediaStream : mediaStreams) {
                updateMediaStreamProps(mediaStream);
            }

        }

    }

}
