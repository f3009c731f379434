package fm.icelink;

import fm.ArrayExtensions;
import fm.AsyncException;
import fm.Delegate;
import fm.EmptyAction;
import fm.Global;
import fm.Guid;
import fm.IntegerExtensions;
import fm.Log;
import fm.LongExtensions;
import fm.SingleAction;
import fm.StringExtensions;

import java.util.ArrayList;

/// <summary>
/// Represents the base for low-level A/V, text, and app connections between hosts on the Internet.
/// </summary>
public abstract class BaseLink extends BaseConference
{
    /// <summary>
    /// Add or remove an event handler to be invoked when the Link has candidates
    /// to send to your peer (via the signalling server).
    /// </summary>
    public SingleAction<LinkCandidateArgs> addOnCandidate(SingleAction<LinkCandidateArgs> action)
    {
        // Adding is not synchronized. The same action is returned so the caller can keep it for a
        // later remove.
        _onCandidate = Delegate.combine(_onCandidate, action);
        return action;
    }
    private SingleAction<LinkCandidateArgs> _onCandidate;
    public void removeOnCandidate(SingleAction<LinkCandidateArgs> action)
    {
        _onCandidate = Delegate.remove(_onCandidate, action);
    }

    /// <summary>
    /// Add or remove an event handler to be invoked when the Link fails
    /// to establish or maintain a connection with your peer.
    /// </summary>
    public SingleAction<LinkDownArgs> addOnDown(SingleAction<LinkDownArgs> action)
    {
        _onDown = Delegate.combine(_onDown, action);
        return action;
    }
    private SingleAction<LinkDownArgs> _onDown;
    public void removeOnDown(SingleAction<LinkDownArgs> action)
    {
        _onDown = Delegate.remove(_onDown, action);
    }

    /// <summary>
    /// Add or remove an event handler to be invoked when the Link has been
    /// initialized.
    /// </summary>
    public SingleAction<LinkInitArgs> addOnInit(SingleAction<LinkInitArgs> action)
    {
        _onInit = Delegate.combine(_onInit, action);
        return action;
    }
    private SingleAction<LinkInitArgs> _onInit;
    public void removeOnInit(SingleAction<LinkInitArgs> action)
    {
        _onInit = Delegate.remove(_onInit, action);
    }

    /// <summary>
    /// Add or remove an event handler to be invoked when the Link has discovered
    /// local addresses to bind. The handler may change the returned address list.
    /// </summary>
    public SingleAction<LinkLocalAddressesArgs> addOnLocalAddresses(SingleAction<LinkLocalAddressesArgs> action)
    {
        _onLocalAddresses = Delegate.combine(_onLocalAddresses, action);
        return action;
    }
    private SingleAction<LinkLocalAddressesArgs> _onLocalAddresses;
    public void removeOnLocalAddresses(SingleAction<LinkLocalAddressesArgs> action)
    {
        _onLocalAddresses = Delegate.remove(_onLocalAddresses, action);
    }

    /// <summary>
    /// Add or remove an event handler to be invoked when the local peer's
    /// offer or answer is ready to send to your peer.
    /// </summary>
    public SingleAction<LinkOfferAnswerArgs> addOnOfferAnswer(SingleAction<LinkOfferAnswerArgs> action)
    {
        _onOfferAnswer = Delegate.combine(_onOfferAnswer, action);
        return action;
    }
    private SingleAction<LinkOfferAnswerArgs> _onOfferAnswer;
    public void removeOnOfferAnswer(SingleAction<LinkOfferAnswerArgs> action)
    {
        _onOfferAnswer = Delegate.remove(_onOfferAnswer, action);
    }

    /// <summary>
    /// Add or remove an event handler to be invoked when the Link has received
    /// RTCP from your peer.
    /// </summary>
    public SingleAction<LinkReceiveRTCPArgs> addOnReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> action)
    {
        _onReceiveRTCP = Delegate.combine(_onReceiveRTCP, action);
        return action;
    }
    private SingleAction<LinkReceiveRTCPArgs> _onReceiveRTCP;
    public void removeOnReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> action)
    {
        _onReceiveRTCP = Delegate.remove(_onReceiveRTCP, action);
    }

    /// <summary>
    /// Add or remove an event handler to be invoked when the Link has received
    /// RTP from your peer.
    /// </summary>
    public SingleAction<LinkReceiveRTPArgs> addOnReceiveRTP(SingleAction<LinkReceiveRTPArgs> action)
    {
        _onReceiveRTP = Delegate.combine(_onReceiveRTP, action);
        return action;
    }
    private SingleAction<LinkReceiveRTPArgs> _onReceiveRTP;
    public void removeOnReceiveRTP(SingleAction<LinkReceiveRTPArgs> action)
    {
        _onReceiveRTP = Delegate.remove(_onReceiveRTP, action);
    }

    /// <summary>
    /// The Link has received an SCTP message from your peer.
    /// </summary>
    public SingleAction<LinkReceiveSCTPArgs> addOnReceiveSCTP(SingleAction<LinkReceiveSCTPArgs> action) {
        _onReceiveSCTP = Delegate.combine(_onReceiveSCTP, action);
        return action;
    }
    private SingleAction<LinkReceiveSCTPArgs> _onReceiveSCTP;
    public void removeOnReceiveSCTP(SingleAction<LinkReceiveSCTPArgs> action)
    {
        _onReceiveSCTP = Delegate.remove(_onReceiveSCTP, action);
    }

    /// <summary>
    /// Add or remove an event handler to be invoked when the Link has
    /// encountered an unhandled exception.
    /// </summary>
    public SingleAction<UnhandledExceptionArgs> addOnUnhandledException(SingleAction<UnhandledExceptionArgs> action)
    {
        _onUnhandledException = Delegate.combine(_onUnhandledException, action);
        return action;
    }
    private SingleAction<UnhandledExceptionArgs> _onUnhandledException;
    public void removeOnUnhandledException(SingleAction<UnhandledExceptionArgs> action)
    {
        _onUnhandledException = Delegate.remove(_onUnhandledException, action);
    }

    /// <summary>
    /// Add or remove an event handler to be invoked when the Link is
    /// up (has connected or is able to send and receive media).
    /// </summary>
    public SingleAction<LinkUpArgs> addOnUp(SingleAction<LinkUpArgs> action)
    {
        _onUp = Delegate.combine(_onUp, action);
        return action;
    }
    private SingleAction<LinkUpArgs> _onUp;
    public void removeOnUp(SingleAction<LinkUpArgs> action)
    {
        _onUp = Delegate.remove(_onUp, action);
    }


    private String __tieBreaker;
    /// <summary>
    /// Gets the tie breaker value of this Link, which is attached to
    /// the offer or answer it creates.
    /// </summary>
    public String getTieBreaker() {
        return __tieBreaker;
    }

    private boolean __controlling;
    /// <summary>
    /// Gets a value indicating whether this Link is controlling (created the offer).
    /// </summary>
    public boolean getControlling() {
        return __controlling;
    }

    private boolean __isCreating;
    /// <summary>
    /// Gets a value indicating whether the Link is
    /// creating an offer or answer.
    /// </summary>
    public boolean getIsCreating() {
        return __isCreating;
    }

    private boolean __hasCreated;
    /// <summary>
    /// Gets a value indicating whether the Link has
    /// created an offer or answer.
    /// </summary>
    public boolean getHasCreated() {
        return __hasCreated;
    }

    private boolean __isAccepting;
    /// <summary>
    /// Gets a value indicating whether the Link is
    /// accepting an offer or answer.
    /// </summary>
    public boolean getIsAccepting() {
        return __isAccepting;
    }

    private boolean __hasAccepted;
    /// <summary>
    /// Gets a value indicating whether the Link has
    /// accepted an offer or answer.
    /// </summary>
    public boolean getHasAccepted() {
        return __hasAccepted;
    }

    private boolean __isClosing;
    /// <summary>
    /// Gets a value indicating whether the Link is
    /// closing the connection.
    /// </summary>
    public boolean getIsClosing() {
        return __isClosing;
    }

    private boolean __hasClosed;
    /// <summary>
    /// Gets a value indicating whether the Link has
    /// closed the connection.
    /// </summary>
    public boolean getHasClosed() {
        return __hasClosed;
    }

    private boolean __isOpening;
    /// <summary>
    /// Gets a value indicating whether the Link is
    /// opening the connection.
    /// </summary>
    public boolean getIsOpening() {
        return __isOpening;
    }

    private boolean __hasOpened;
    /// <summary>
    /// Gets a value indicating whether the Link has
    /// opened the connection.
    /// </summary>
    public boolean getHasOpened() {
        return __hasOpened;
    }

    private boolean __isOpened;
    /// <summary>
    /// Gets a value indicating whether the Link is
    /// open.
    /// </summary>
    public boolean getIsOpened() {
        return __isOpened;
    }

    private boolean __reachedServer;
    /// <summary>
    /// Gets a value indicating whether the Link has
    /// connected to at least one STUN or TURN server
    /// and retrieved its public-private address translation.
    /// </summary>
    public boolean getReachedServer() {
        return __reachedServer;
    }

    private boolean __reachedPeer;
    /// <summary>
    /// Gets a value indicating whether the Link has
    /// reached your peer (an offer or answer from the peer was accepted).
    /// </summary>
    public boolean getReachedPeer() {
        return __reachedPeer;
    }

    private boolean __wasUp;
    /// <summary>
    /// Gets a value indicating whether the Link was
    /// ever up.
    /// </summary>
    public boolean getWasUp() {
        return __wasUp;
    }

    private OfferAnswer __localOfferAnswer;
    /// <summary>
    /// Gets the local offer or answer that this link has created and sent.
    /// </summary>
    public OfferAnswer getLocalOfferAnswer() {
        return __localOfferAnswer;
    }

    private OfferAnswer __remoteOfferAnswer;
    /// <summary>
    /// Gets the raw remote offer or answer that this link has received
    /// and accepted.
    /// </summary>
    public OfferAnswer getRemoteOfferAnswer() {
        return __remoteOfferAnswer;
    }

    Stream[] __negotiatedStreams;
    /// <summary>
    /// A negotiated list of streams (these objects contain their negotiated stream formats).
    /// </summary>
    public Stream[] getNegotiatedStreams() {
        return __negotiatedStreams;
    }

    private ArrayList<Candidate> __allLocalCandidates;
    private Object __allLocalCandidatesLock;

    /// <summary>
    /// A list of all local candidates that have been generated for this link (regardless of their type).
    /// </summary>
    public Candidate[] getAllLocalCandidates() {
        // This returns a snapshot array taken under the lock, so callers can iterate it while
        // candidates keep arriving.
        synchronized (__allLocalCandidatesLock) {
            return __allLocalCandidates.toArray(new Candidate[0]);
        }
    }

    /// <summary>
    /// A list of all local candidate types that have been generated for this link.
    /// </summary>
    public CandidateType[] getAllLocalCandidateTypes() {
        ArrayList<CandidateType> typeList = new ArrayList<CandidateType>();

        // This works from one snapshot, so the types line up one-to-one, in order, with
        // getAllLocalCandidates at that moment.
        for (Candidate candidate : getAllLocalCandidates()) {
            typeList.add(candidate.getType());
        }

        return typeList.toArray(new CandidateType[0]);
    }

    private ArrayList<Candidate> __allRemoteCandidates;
    private Object __allRemoteCandidatesLock;

    /// <summary>
    /// A list of all remote candidates received from your signalling server (regardless of their type).
    /// </summary>
    public Candidate[] getAllRemoteCandidates() {
        // This returns a snapshot under the lock. It includes every remote candidate, whether
        // buffered or already passed on.
        synchronized (__allRemoteCandidatesLock) {
            return __allRemoteCandidates.toArray(new Candidate[0]);
        }
    }

    /// <summary>
    /// A list of all remote candidate types received from your signalling server.
    /// </summary>
    public CandidateType[] getAllRemoteCandidateTypes() {
        ArrayList<CandidateType> typeList = new ArrayList<CandidateType>();

        // This works from one snapshot, so the types match getAllRemoteCandidates in order.
        for (Candidate candidate : getAllRemoteCandidates()) {
            typeList.add(candidate.getType());
        }

        return typeList.toArray(new CandidateType[0]);
    }

    private Conference _conference;
    /// <summary>
    /// Gets the conference to which this Link belongs.
    /// </summary>
    public Conference getConference()
    {
        return _conference;
    }



    private String _peerId;
    /// <summary>
    /// Gets or sets the value of PeerId that can be attached to a Link instance. The Link does not use this value.
    /// You can use this value to identify which peer the Link is connecting to or receiving from, if you have more than
    /// one Link open.
    /// </summary>
    public String getPeerId()
    {
        return _peerId;
    }

    /// <summary>
    /// Gets or sets the value of PeerId that can be attached to a Link instance. The Link does not use this value.
    /// You can use this value to identify which peer the Link is connecting to or receiving from, if you have more than
    /// one Link open.
    /// </summary>
    public void setPeerId(String value)
    {
        _peerId = value;
    }

    private Object _peerState;
    /// <summary>
    /// Gets or sets the value of PeerState that can be attached to a Link instance. The Link does not use this value.
    /// </summary>
    public Object getPeerState()
    {
        return _peerState;
    }

    /// <summary>
    /// Gets or sets the value of PeerState that can be attached to a Link instance. The Link does not use this value.
    /// </summary>
    public void setPeerState(Object value)
    {
        _peerState = value;
    }




    protected BaseLink()
    {
        super();
        // A fresh GUID string per link, attached to every offer/answer this link creates.
        this.__tieBreaker = Guid.newGuid().toString();
        this.__isCreating = false;
        this.__hasCreated = false;
        this.__isAccepting = false;
        this.__hasAccepted = false;
        this.__isClosing = false;
        this.__hasClosed = false;
        this.__isOpening = false;
        this.__hasOpened = false;
        // Nothing is open until raiseInit and raiseUp run. Together with the closing flags, these
        // gate all sends.
        this.__isOpened = false;
        this.__negotiatedStreams = null;

        this.__allLocalCandidates = new ArrayList<Candidate>();
        this.__allLocalCandidatesLock = new Object();
        this.__allRemoteCandidates = new ArrayList<Candidate>();
        this.__allRemoteCandidatesLock = new Object();
        this._initialized = false;
        this._createArgs = null;
        this._acceptArgs = null;
        this._closeArgs = null;
        // This holds remote candidates received before both create and accept have succeeded.
        this._earlyCandidates = new ArrayList<Candidate>();
        this._stateLock = new Object();
        this._initializeCallback = null;
        this._raisedInit = false;
        this._raisedUp = false;
        this._raisedDown = false;
        this._raisedLock = new Object();
    }

    private boolean _initialized;

    private CreateArgs _createArgs;

    private AcceptArgs _acceptArgs;

    private CloseArgs _closeArgs;

    private ArrayList<Candidate> _earlyCandidates;

    private Object _stateLock;

    private SingleAction<Link> _initializeCallback;

    private boolean _raisedInit;

    private boolean _raisedUp;

    private boolean _raisedDown;

    private Object _raisedLock;


    /// <summary>
    /// This method initializes the Link. Once it has completed, the callback is invoked
    /// and you can then invoke the CreateOffer or CreateAnswer, and then Accept, functions.
    /// </summary>
    /// <param name="serverAddresses">This is a list of STUN and TURN server addresses. STUN servers are typically hosted for free.
    /// TURN servers, which are used as a fall back if STUN servers fail, tend ot be hosted commercially.
    /// Any query string on an address is removed. You can leave this array empty or null if you
    /// are building an internal network application.</param>
    /// <param name="relayUsernames">
    /// If you are using a TURN server and need to authenticate your requests using a username, you may specify it here
    /// </param>
    /// <param name="relayPasswords">
    /// If you are using a TURN server and need to authenticate your requests using a password, you may specify it here
    /// </param>
    /// <param name="relayRealms">
    /// If you are using a TURN server and need to authenticate your requests using a realm, you may specify it here
    /// </param>
    /// <param name="streams">An array of streams this link will contain.</param>
    /// <param name="callback">Invoked when initialization has completed.</param>
    public void initialize(String[] serverAddresses, String[] relayUsernames, String[] relayPasswords, String[] relayRealms, Stream[] streams, SingleAction<Link> callback) throws Exception {
        // Query strings are removed in place, so the caller's array is modified. For example,
        // "stun:host:3478?transport=udp" becomes "stun:host:3478". A null array is passed on to
        // the base setters unchanged.
        if (serverAddresses != null) {
            for (int i = 0; i < ArrayExtensions.getLength(serverAddresses); i++) {
                String uri = serverAddresses[i];
                int queryIndex = StringExtensions.indexOf(uri, "?");
                if (queryIndex > -1) {
                    serverAddresses[i] = StringExtensions.substring(uri, 0, queryIndex);
                }
            }
        }
        super.setServerAddresses(serverAddresses);
        super.setRelayUsernames(relayUsernames);
        super.setRelayPasswords(relayPasswords);
        super.setRelayRealms(relayRealms);
        super.setStreams(streams);
        // The callback is stored rather than captured, because initializeComplete reads it when
        // the implementation finishes.
        this._initializeCallback = callback;
        initializeInternal(
                new SingleAction<Link>() {
                    public void invoke(Link l) { initializeComplete(l); }
        });
    }

    /// <summary>
    /// Initializes the underlying implementation, invoking the callback when done.
    /// </summary>
    abstract void initializeInternal(SingleAction<Link> onSuccess);

    final void initializeComplete(Link l) {
        SingleAction<Link> callback = _initializeCallback;
        // The flag is set before the callback runs, so the callback may call createOffer or
        // createAnswer directly.
        this._initialized = true;
        if (callback != null) {
            callback.invoke(l);
        }
    }

    /// <summary>
    /// This method starts up the local peer and gathers all offer/answer information without sending requests
    /// to the other peer. With this method, this peer is the answerer.
    /// </summary>
    /// <param name="createArgs">The create arguments.</param>
    public void createAnswer(CreateArgs createArgs) throws Exception {
        create(createArgs, false);
    }

    /// <summary>
    /// This method starts up the local peer and gathers all offer/answer information without sending requests
    /// to the other peer. With this method, the other peer is an answerer.
    /// </summary>
    /// <param name="createArgs">The create arguments.</param>
    public void createOffer(CreateArgs createArgs) throws Exception {
        create(createArgs, true);
    }

    /// <summary>
    /// Generates SDP for establishing connection.
    /// </summary>
    private void create(final CreateArgs createArgs, boolean isOffer) throws Exception {
        // Argument, port-range and initialization problems are thrown to the caller. Later
        // failures are reported only through the createArgs callbacks.
        if (createArgs == null) {
            throw new Exception("createArgs cannot be null.");
        }
        if (this.getRtpPortMin() > this.getRtpPortMax()) {
            throw new Exception("RTPPortMin cannot be greater than RTPPortMax.");
        }
        if (this.getSctpPortMin() > this.getSctpPortMax()) {
            throw new Exception("SCTPPortMin cannot be greater than SCTPPortMax.");
        }
        if (!this._initialized) {
            throw new Exception("Link must be initialized before an offer/answer can be created.");
        }

        try {
            synchronized (this._stateLock) {
                // A second create only logs a warning and returns. None of its callbacks are
                // invoked, including complete.
                if (this.getIsCreating() || this.getHasCreated()) {
                    Log.warn("Create can only be invoked once.");
                    return;
                } else {
                    // The offerer controls. This flag is also written into the offer/answer as its
                    // isOffer value.
                    this.__controlling = isOffer;
                    this._createArgs = createArgs;
                    this.__isCreating = true;
                    this.__hasCreated = false;
                }
            }

            // Create offer / answer
            final BaseLink self = this;
            createInternal(createArgs,
                    new SingleAction<OfferAnswer>() {
                        public void invoke(OfferAnswer offerAnswer) {
                            try {
                                onCreateSuccess(offerAnswer);
                            } catch (Exception e) {
                                onCreateFailure(e);
                            }
                        }
                    },
                    new SingleAction<Exception>() {
                        public void invoke(Exception e) {
                            self.onCreateFailure(e);
                        }
                    });
        } catch (Exception ex) {
            Log.error("Could not create offer/answer.", ex);
            synchronized (this._stateLock) {
                this.__isCreating = false;
            }
            raiseCreateFailure(createArgs, ex);
            raiseCreateComplete(createArgs);
        }
    }

    /// <summary>
    /// Creates media streams, network ICE streams, and constructs SDP message.
    /// </summary>
    /// <param name="createArgs">The create arguments containing client's stream formats.</param>
    /// <param name="onSuccess">Success callback</param>
    /// <param name="onFailure">Failure callback</param>
    abstract void createInternal(CreateArgs createArgs, SingleAction<OfferAnswer> onSuccess, SingleAction<Exception> onFailure) throws Exception;


    /// <summary>
    /// Accepts the offer or answer received from your peer. The connection is established after
    /// both Links have accepted each other's offer/answer.
    /// </summary>
    public void accept(final AcceptArgs acceptArgs) throws Exception {
        // As in create, precondition failures are thrown, and everything after the state check is
        // reported through acceptArgs callbacks.
        if (acceptArgs == null) {
            throw new Exception("acceptArgs cannot be null.");
        }
        if (this.getRtpPortMin() > this.getRtpPortMax()) {
            throw new Exception("RTPPortMin cannot be greater than RTPPortMax.");
        }
        if (this.getSctpPortMin() > this.getSctpPortMax()) {
            throw new Exception("SCTPPortMin cannot be greater than SCTPPortMax.");
        }
        if (!this._initialized) {
            throw new Exception("Link must be initialized before an offer/answer can be accepted.");
        }

        try {
            synchronized (this._stateLock) {
                // A second accept is ignored with a warning and no callbacks.
                if (this.getIsAccepting() || this.getHasAccepted()) {
                    Log.warn("Accept can only be invoked once.");
                    return;
                } else {
                    this._acceptArgs = acceptArgs;
                    this.__isAccepting = true;
                    this.__hasAccepted = false;
                    // This is set as soon as a remote offer/answer is taken in. Nothing in this
                    // class resets it, including on accept failure.
                    this.__reachedPeer = true;
                }
            }

            // Keep the raw remote offer answer
            this.__remoteOfferAnswer = acceptArgs.getOfferAnswer();

            // Log the remote offer / answer
            if (Log.getIsDebugEnabled()) {
                logOfferAnswer(acceptArgs.getOfferAnswer(), false);
            }

            final BaseLink self = this;
            acceptInternal(acceptArgs,
                    new EmptyAction() {
                        public void invoke() {
                            self.onAcceptSuccess();
                        }
                    },
                    new SingleAction<Exception>() {
                        public void invoke(Exception e) {
                            self.onAcceptFailure(e);
                        }
                    });
        } catch (Exception ex) {
            Log.error("Could not accept offer/answer.", ex);
            synchronized (this._stateLock) {
                this.__isAccepting = false;
            }
            raiseAcceptFailure(acceptArgs, ex);
            raiseAcceptComplete(acceptArgs);
        }
    }

    /// <summary>
    /// Processes the remote offer or answer.
    /// </summary>
    abstract void acceptInternal(AcceptArgs acceptArgs, EmptyAction onSuccess, SingleAction<Exception> onFailure) throws Exception;

    /// <summary>
    /// Notifies the Link that an error occured while accepting an offer/answer.
    /// </summary>
    /// <param name="ex">The exception that occured.</param>
    final void onAcceptFailure(Exception ex) {
        AcceptArgs acceptArgs = this._acceptArgs;
        synchronized (this._stateLock) {
            this.__isAccepting = false;
            this.__hasAccepted = false;
        }

        // The args can be null only if this is reached without accept having stored them. In that
        // case the state is reset but no callback runs.
        if (acceptArgs != null) {
            raiseAcceptFailure(acceptArgs, ex);
            raiseAcceptComplete(acceptArgs);
        }
    }

    /// <summary>
    /// Notifies the Link the offer/answer has been accepted.
    /// </summary>
    final void onAcceptSuccess() {
        AcceptArgs acceptArgs = this._acceptArgs;
        synchronized (this._stateLock) {
            this.__isAccepting = false;
            this.__hasAccepted = true;

            // Process early candidates
            if (this.getHasCreated()) {
                for (Candidate candidate : this._earlyCandidates) {
                    // Unlike the create path, a failing candidate here is logged and skipped, so
                    // the remaining buffered candidates are still added.
                    try {
                        this.addRemoteCandidateInternal(candidate);
                    } catch (Exception ex) {
                        Log.error("Could not add early remote candidate.", ex);
                    }
                }
            }
        }

        if (acceptArgs != null) {
            raiseAcceptSuccess(acceptArgs);
            raiseAcceptComplete(acceptArgs);
        }
    }

    /// <summary>
    /// Adds a candidate received from your peer. Candidates received before the offer/answer
    /// has been both created and accepted are held until then.
    /// </summary>
    /// <param name="candidate">The remote candidate to add.</param>
    public void addRemoteCandidate(Candidate candidate) throws Exception {
        if (candidate == null) {
            throw new Exception("candidate cannot be null.");
        }

        // Cache the remote candidate.
        cacheRemoteCandidate(candidate);

        if (Log.getIsDebugEnabled()) {
            logCandidate(candidate, false);
        }

        // The created/accepted check and the buffering share _stateLock with the flushes in
        // onCreateSuccess and onAcceptSuccess. Because of that, a candidate arriving while the
        // second of those completes is either buffered before the flush or passed straight through
        // after it, never neither.
        synchronized (this._stateLock) {
            if (!this.getHasCreated() || !this.getHasAccepted()) {
                this._earlyCandidates.add(candidate);
                return;
            }
        }
        addRemoteCandidateInternal(candidate);
    }

    /// <summary>
    /// Adds a remote candidate.
    /// </summary>
    /// <param name="candidate">The remote candidate to add.</param>
    abstract void addRemoteCandidateInternal(Candidate candidate) throws Exception;

    /// <summary>
    /// Stops the link.
    /// </summary>
    public void close() throws Exception {
        close(new CloseArgs());
    }

    /// <summary>
    /// Stops the link.
    /// </summary>
    public void close(final CloseArgs closeArgs) throws Exception {
        if (closeArgs == null) {
            throw new Exception("closeArgs cannot be null.");
        }

        try {
            synchronized (this._stateLock) {
                // The duplicate-close exception is thrown inside the try. The caller therefore
                // receives it through the new closeArgs' complete callback instead of as a thrown
                // exception.
                if (this.getIsClosing() || this.getHasClosed()) {
                    throw new Exception("Close can only be invoked once.");
                } else {
                    this._closeArgs = closeArgs;
                    this.__isClosing = true;
                }
            }

            final BaseLink self = this;
            closeInternal(closeArgs,
                    new SingleAction<Exception>() {
                        public void invoke(Exception e) {
                            self.onCloseComplete(e);
                        }
                    });
        } catch (Exception ex) {
            raiseCloseComplete(closeArgs, ex);
        }
    }

    /// <summary>
    /// Stops the link, delegating results to the provided callback.
    /// </summary>
    /// <param name="onComplete">Complete callback.</param>
    abstract void closeInternal(CloseArgs closeArgs, SingleAction<Exception> onComplete);

    /// <summary>
    /// Notifies the Link the close sequence has completed.
    /// </summary>
    /// <param name="ex">The exception that occurred, if any.</param>
    final void onCloseComplete(Exception ex) {
        CloseArgs closeArgs = this._closeArgs;
        // hasClosed is set whether or not close ended with an exception. After that, the send
        // methods refuse to send.
        synchronized (this._stateLock) {
            this.__isClosing = false;
            this.__hasClosed = true;
        }

        if (closeArgs != null) {
            raiseCloseComplete(closeArgs, ex);
        }
    }

    /// <summary>
    /// Notify the Link a create failure has occured.
    /// </summary>
    /// <param name="ex">The exception that occured.</param>
    final void onCreateFailure(Exception ex) {
        CreateArgs createArgs = this._createArgs;
        synchronized (this._stateLock) {
            this.__isCreating = false;
            this.__hasCreated = false;
        }

        // Failure is always followed by complete, so callers can rely on complete as the final
        // signal.
        if (createArgs != null) {
            raiseCreateFailure(createArgs, ex);
            raiseCreateComplete(createArgs);
        }
    }

    /// <summary>
    /// Notify the Link a create success has occured.
    /// </summary>
    /// <param name="offerAnswer">The offer/answer created.</param>
    final void onCreateSuccess(final OfferAnswer offerAnswer) throws Exception {
        CreateArgs createArgs = this._createArgs;
        synchronized (this._stateLock) {
            this.__isCreating = false;
            this.__hasCreated = true;

            // Process early candidates
            if (this.getHasAccepted()) {
                for (Candidate candidate : this._earlyCandidates) {
                    // An exception here escapes onCreateSuccess into the success callback in
                    // create. That callback routes it to onCreateFailure, which clears the created
                    // flag just set above.
                    this.addRemoteCandidateInternal(candidate);
                }
            }
        }

        // These are set before raiseOfferAnswer, so the handler and the debug log both see the
        // role and tie breaker.
        offerAnswer.setIsOffer(this.getControlling());
        offerAnswer.setTieBreaker(this.getTieBreaker());
        raiseOfferAnswer(offerAnswer);

        // Create callbacks run after the OfferAnswer event, so the offer/answer handler sees the
        // SDP first.
        if (createArgs != null) {
            raiseCreateSuccess(createArgs, offerAnswer);
            raiseCreateComplete(createArgs);
        }
    }

    /// <summary>
    /// Notifies the media implementation that a send SCTP failure occured.
    /// </summary>
    /// <param name="sendSCTPArgs">The SendSCTPFailureArgs for the native media engine.</param>
    final void onSendSCTPFailure(final SendSCTPFailureArgs sendSCTPArgs) {
        // This relies on sendSCTP having attached the caller's SendSCTPArgs under this key.
        SendSCTPArgs args = Global.tryCast(sendSCTPArgs.getDynamicValue("fm.icelink.baselink.sendSCTPArgs"), SendSCTPArgs.class);
        args.raiseFailure(this.getConference(), (Link) this, sendSCTPArgs.getException());
    }

    /// <summary>
    /// Notifies the media implementation that a send SCTP success occured.
    /// </summary>
    /// <param name="sendSCTPArgs">The sendSCTPSuccessArgs for the native media engine.</param>
    final void onSendSCTPSuccess(final SendSCTPSuccessArgs sendSCTPArgs) {
        SendSCTPArgs args = Global.tryCast(sendSCTPArgs.getDynamicValue("fm.icelink.baselink.sendSCTPArgs"), SendSCTPArgs.class);
        args.raiseSuccess(this.getConference(), (Link) this);
    }

    /// <summary>
    /// Raises the accept complete event.
    /// </summary>
    /// <param name="acceptArgs">The AcceptArgs instance containing the event data.</param>
    private void raiseAcceptComplete(AcceptArgs acceptArgs) {
        if (acceptArgs.getOnComplete() != null) {
            AcceptCompleteArgs args = new AcceptCompleteArgs();
            args.setLink((Link) this);
            args.setOfferAnswer(acceptArgs.getOfferAnswer());
            args.setDynamicProperties(acceptArgs.getDynamicProperties());
            acceptArgs.getOnComplete().invoke(args);
        }
    }

    /// <summary>
    /// Raises the accept failure event.
    /// </summary>
    /// <param name="acceptArgs">The AcceptArgs instance containing the event data.</param>
    /// <param name="ex">The exception that occurred.</param>
    private void raiseAcceptFailure(AcceptArgs acceptArgs, Exception ex) {
        if (acceptArgs.getOnFailure() != null) {
            AcceptFailureArgs args = new AcceptFailureArgs();
            args.setLink((Link) this);
            args.setOfferAnswer(acceptArgs.getOfferAnswer());
            args.setDynamicProperties(acceptArgs.getDynamicProperties());
            args.setException(ex);
            acceptArgs.getOnFailure().invoke(args);
        }
    }

    /// <summary>
    /// Raises the accept success event.
    /// </summary>
    /// <param name="acceptArgs">The AcceptArgs instance containing the event data.</param>
    private void raiseAcceptSuccess(AcceptArgs acceptArgs) {
        if (acceptArgs.getOnSuccess() != null) {
            AcceptSuccessArgs args = new AcceptSuccessArgs();
            args.setLink((Link) this);
            args.setOfferAnswer(acceptArgs.getOfferAnswer());
            args.setDynamicProperties(acceptArgs.getDynamicProperties());
            acceptArgs.getOnSuccess().invoke(args);
        }
    }

    /// <summary>
    /// Raises the candidate event.
    /// </summary>
    /// <param name="candidate">The candidate data.</param>
    void raiseCandidate(Candidate candidate) {
        CandidateType type = candidate.getType();
        boolean isPrivate = Global.equals(type, CandidateType.Private);
        boolean isPublic = Global.equals(type, CandidateType.Public);
        boolean isRelay = Global.equals(type, CandidateType.Relay);

        // Keep track of whether we can connect to a server.
        this.__reachedServer = (this.__reachedServer || isPublic || isRelay);

        // Generate the event args.
        if ((isPrivate && !this.getSuppressPrivateCandidates()) || // Allow 'host' candidates?
                (isPublic && !this.getSuppressPublicCandidates()) || // Allow 'srv-rflx' or 'prv-rflx' candidates?
                (isRelay && !this.getSuppressRelayCandidates())) // Allow 'relay' candidates?
        {
            LinkCandidateArgs args = new LinkCandidateArgs();
            args.setLink((Link) this);
            args.setConference(this.getConference());
            args.setCandidate(candidate);
            args.setDynamicProperties(this.getDynamicProperties());

            // Raise the event.
            SingleAction<LinkCandidateArgs> onCandidate = this._onCandidate;
            // Candidates are cached and logged only when a candidate handler is attached.
            // getAllLocalCandidates therefore omits suppressed candidates and any raised while no
            // handler was set.
            if (onCandidate != null) {
                // Cache the local candidate.
                cacheLocalCandidate(candidate);

                if (Log.getIsDebugEnabled()) {
                    logCandidate(candidate, true);
                }

                try {
                    onCandidate.invoke(args);
                } catch (Exception ex) {
                    // A handler exception is rethrown asynchronously unless an unhandled-exception
                    // handler marks it handled. That keeps the raising thread running either way.
                    boolean handled = raiseUnhandledException(ex);
                    if (!handled) {
                        AsyncException.asyncThrow(ex, "Link -> OnCandidate");
                    }
                }
            }
        }
    }

    /// <summary>
    /// Raises the close complete event.
    /// </summary>
    /// <param name="closeArgs">The CloseArgs instance containing the event data.</param>
    /// <param name="ex">The exception that occurred.</param>
    private void raiseCloseComplete(CloseArgs closeArgs, Exception ex) {
        if (closeArgs.getOnComplete() != null) {
            CloseCompleteArgs args = new CloseCompleteArgs();
            args.setLink((Link) this);
            args.setDynamicProperties(closeArgs.getDynamicProperties());
            args.setReason(closeArgs.getReason());
            args.setException(ex);
            closeArgs.getOnComplete().invoke(args);
        }
    }

    /// <summary>
    /// Raises the created complete event.
    /// </summary>
    /// <param name="createArgs">The CreateArgs instance containing the event data.</param>
    private void raiseCreateComplete(CreateArgs createArgs) {
        if (createArgs.getOnComplete() != null) {
            CreateCompleteArgs args = new CreateCompleteArgs();
            args.setLink((Link) this);
            args.setDynamicProperties(createArgs.getDynamicProperties());
            createArgs.getOnComplete().invoke(args);
        }
    }

    /// <summary>
    /// Raises the create failure event.
    /// </summary>
    /// <param name="createArgs">The CreateArgs instance containing the event data.</param>
    /// <param name="ex">The exception that occured.</param>
    private void raiseCreateFailure(CreateArgs createArgs, Exception ex) {
        if (createArgs.getOnFailure() != null) {
            CreateFailureArgs args = new CreateFailureArgs();
            args.setLink((Link) this);
            args.setDynamicProperties(createArgs.getDynamicProperties());
            args.setException(ex);
            createArgs.getOnFailure().invoke(args);
        }
    }

    /// <summary>
    /// Raises the create success event.
    /// </summary>
    /// <param name="createArgs">The CreateArgs instance containing the event data.</param>
    /// <param name="offerAnswer">The OfferAnswer created.</param>
    private void raiseCreateSuccess(CreateArgs createArgs, OfferAnswer offerAnswer) {
        if (createArgs.getOnSuccess() != null) {
            CreateSuccessArgs args = new CreateSuccessArgs();
            args.setLink((Link) this);
            args.setDynamicProperties(createArgs.getDynamicProperties());
            args.setOfferAnswer(offerAnswer);
            createArgs.getOnSuccess().invoke(args);
        }
    }

    /// <summary>
    /// Raises the down event.
    /// </summary>
    /// <param name="ex">An exception describing the reason the link went down, if there was one.</param>
    /// <param name="reason">A reason why the link went down.</param>
    /// <param name="timedOut">A flag indicating that time out occured.</param>
    /// <param name="isSwitchingRoles">A value indicating whether this peer is switching roles.</param>
    /// <param name="deadStreamDetected">A value indicating whether a dead stream was detected.</param>
    /// <param name="relayFailureDetected">A value indicating whether a relay failure was detected.</param>
    /// <param name="newOfferReceived">A value indicating whether the remote peer's new offer has
    /// been received.</param>
    boolean raiseDown(final Exception ex, final String reason, final boolean timedOut, final boolean isSwitchingRoles, boolean deadStreamDetected, boolean relayFailureDetected, boolean newOfferReceived) {
        // Down is marked as raised even when init never was, so a later raiseInit returns false
        // and the link then raises no events at all. True is returned only when the down events
        // were actually delivered.
        synchronized (this._raisedLock) {
            if (this._raisedDown) { return false; }
            this._raisedDown = true;
            if (!this._raisedInit) { return false; }
        }

        // Only the in-progress flags are cleared here. hasOpened and wasUp keep recording that the
        // link was once up.
        synchronized (this._stateLock) {
            this.__isOpening = false;
            this.__isOpened = false;
        }

        // Generate the event args.
        LinkDownArgs args = new LinkDownArgs();
        args.setLink((Link) this);
        args.setConference(this.getConference());
        args.setException(ex);
        args.setReason(reason);
        args.setTimedOut(timedOut);
        args.setIsSwitchingRoles(isSwitchingRoles);
        args.setDeadStreamDetected(deadStreamDetected);
        args.setRelayFailureDetected(relayFailureDetected);
        args.setNewOfferReceived(newOfferReceived);
        args.setDynamicProperties(this.getDynamicProperties());

        // sourceIndex is the stream's ordinal among streams of its own type, and mediaIndex is its
        // position among all streams. For example, streams [Audio, Video, Audio] get sourceIndex
        // 0, 0, 1 and mediaIndex 0, 1, 2. A type not listed gets sourceIndex 0 and advances no
        // per-type counter.
        int messageIndex = 0;
        int textIndex = 0;
        int videoIndex = 0;
        int audioIndex = 0;
        int applicationIndex = 0;
        int mediaIndex = 0;
        for (Stream stream : this.getStreams()) {
            StreamType type = stream.getType();
            int sourceIndex = 0;

            // Raise the stream event.
            if (type == StreamType.Audio) {
                sourceIndex = audioIndex;
                audioIndex++;
            } else if (type == StreamType.Video) {
                sourceIndex = videoIndex;
                videoIndex++;
            } else if (type == StreamType.Text) {
                sourceIndex = textIndex;
                textIndex++;
            } else if (type == StreamType.Application) {
                sourceIndex = applicationIndex;
                applicationIndex++;
            } else if (type == StreamType.Message) {
                sourceIndex = messageIndex;
                messageIndex++;
            }

            stream.raiseDown(args, sourceIndex, mediaIndex);
            mediaIndex++;
        }

        // Raise the event.
        SingleAction<LinkDownArgs> onDown = this._onDown;
        if (onDown != null) {
            try {
                onDown.invoke(args);
            } catch (Exception ex2) {
                boolean handled = raiseUnhandledException(ex2);
                if (!handled) {
                    AsyncException.asyncThrow(ex2, "Link -> OnDown");
                }
            }
        }
        return true;
    }

    /// <summary>
    /// Raises the init event.
    /// </summary>
    /// <param name="initiator">Whether the Link initiated the call.</param>
    boolean raiseInit(final boolean initiator) {
        // Init is raised at most once. If down was already marked, init is suppressed but still
        // flagged as raised. The raise flags use _raisedLock and the state flags use _stateLock,
        // and the two locks are never held together, so no lock order has to be kept.
        synchronized (this._raisedLock) {
            if (this._raisedInit) { return false; }
            this._raisedInit = true;
            if (this._raisedDown) { return false; }
        }

        synchronized (this._stateLock) {
            this.__isOpening = true;
        }

        // Generate the event args.
        LinkInitArgs args = new LinkInitArgs();
        args.setLink((Link) this);
        args.setConference(this.getConference());
        args.setInitiator(initiator);
        args.setDynamicProperties(this.getDynamicProperties());

        // This uses the same per-type and overall index scheme as raiseDown, so a stream sees
        // consistent indexes across init, up and down.
        int messageIndex = 0;
        int textIndex = 0;
        int videoIndex = 0;
        int audioIndex = 0;
        int applicationIndex = 0;
        int mediaIndex = 0;
        for (Stream stream : this.getStreams()) {
            StreamType type = stream.getType();
            int sourceIndex = 0;

            if (type == StreamType.Audio) {
                sourceIndex = audioIndex;
                audioIndex++;
            } else if (type == StreamType.Video) {
                sourceIndex = videoIndex;
                videoIndex++;
            } else if (type == StreamType.Text) {
                sourceIndex = textIndex;
                textIndex++;
            } else if (type == StreamType.Application) {
                sourceIndex = applicationIndex;
                applicationIndex++;
            } else if (type == StreamType.Message) {
                sourceIndex = messageIndex;
                messageIndex++;
            }

            // Raise the stream event.
            stream.raiseInit(args, sourceIndex, mediaIndex);
            mediaIndex++;
        }

        // Raise the event.
        SingleAction<LinkInitArgs> onInit = this._onInit;
        if (onInit != null) {
            try {
                onInit.invoke(args);
            } catch (Exception ex) {
                boolean handled = raiseUnhandledException(ex);
                if (!handled) {
                    AsyncException.asyncThrow(ex, "Link -> OnInit");
                }
            }
        }
        return true;
    }

    /// <summary>
    /// Raises the local addresses event.
    /// </summary>
    /// <param name="localAddresses">The local address list.</param>
    /// <returns>The local address list.</returns>
    String[] raiseLocalAddresses(String[] localAddresses) {
        // Generate the event args.
        LinkLocalAddressesArgs args = new LinkLocalAddressesArgs(localAddresses);
        args.setLink((Link) this);
        args.setConference(this.getConference());
        args.setDynamicProperties(this.getDynamicProperties());

        // Raise the event.
        SingleAction<LinkLocalAddressesArgs> onLocalAddresses = this._onLocalAddresses;
        if (onLocalAddresses != null) {
            try {
                onLocalAddresses.invoke(args);
            } catch (Exception ex) {
                boolean handled = raiseUnhandledException(ex);
                if (!handled) {
                    AsyncException.asyncThrow(ex, "Link -> OnLocalAddresses");
                }
            }
        }
        // The handler may replace the list on the args, so the returned list, not the argument,
        // must be used. If the handler throws, whatever it had set so far is still returned.
        return args.getLocalAddresses();
    }

    /// <summary>
    /// Raises the OfferAnswer event and processes the SDP before sending it.
    /// </summary>
    /// <param name="offerAnswer">The OfferAnswer object.</param>
    void raiseOfferAnswer(OfferAnswer offerAnswer) {
        // Keep the raw local offer or answer
        this.__localOfferAnswer = offerAnswer;

        // Make sure we've reached the server
        boolean hasPublicCandidate = StringExtensions.indexOf(offerAnswer.getSdpMessage(), "typ srflx") > -1;
        boolean hasRelayCandidate = StringExtensions.indexOf(offerAnswer.getSdpMessage(), "typ relay") > -1;
        this.__reachedServer = this.__reachedServer || hasPublicCandidate || hasRelayCandidate;

        // Remove candidates?
        if (this.getSuppressPrivateCandidates() || this.getSuppressPublicCandidates() || this.getSuppressRelayCandidates()) {
            // Parse each line of the SDP
            String[] lines = StringExtensions.split(offerAnswer.getSdpMessage(), new char[]{'\n'});
            ArrayList<String> filteredLines = new ArrayList<String>();
            for (String line : lines) {
                if (line.startsWith("a=candidate")) {
                    boolean isHost = StringExtensions.indexOf(line, "typ host") > -1;
                    boolean isSrflx = StringExtensions.indexOf(line, "typ srflx") > -1;
                    boolean isRelay = StringExtensions.indexOf(line, "typ relay") > -1;

                    if ((isHost && !this.getSuppressPrivateCandidates()) ||
                            (isSrflx && !this.getSuppressPublicCandidates()) ||
                            (isRelay && !this.getSuppressRelayCandidates())) {
                        filteredLines.add(line);
                    }
                } else {
                    filteredLines.add(line);
                }
            }

            offerAnswer.setSdpMessage(StringExtensions.join("\n", filteredLines.toArray(new String[0])));
        }

        // Generate the event args.
        LinkOfferAnswerArgs args = new LinkOfferAnswerArgs();
        args.setLink((Link) this);
        args.setConference(this.getConference());
        args.setOfferAnswer(offerAnswer);
        args.setDynamicProperties(this.getDynamicProperties());

        // Raise the event handler.
        SingleAction<LinkOfferAnswerArgs> onOfferAnswer = this._onOfferAnswer;
        if (onOfferAnswer != null) {
            try {
                onOfferAnswer.invoke(args);
            } catch (Exception ex) {
                boolean handled = raiseUnhandledException(ex);
                if (!handled) {
                    AsyncException.asyncThrow(ex, "Link -> OnOfferAnswer");
                }
            }
        }

        // Logging happens after the handler, so the log shows the SDP as the handler left it.
        if (Log.getIsDebugEnabled()) {
            logOfferAnswer(offerAnswer, true);
        }
    }

    /// <summary>
    /// Raises the recieve RTCP event.
    /// </summary>
    /// <param name="packets">The RTCP packets.</param>
    /// <param name="stream">The stream.</param>
    /// <param name="streamIndex">The stream index.</param>
    /// <param name="mediaIndex">The media line index.</param>
    /// <param name="negotiatedStream">The stream as it was negotiated.</param>
    void raiseReceiveRTCP(RTCPPacket[] packets, Stream stream, int streamIndex, int mediaIndex, Stream negotiatedStream) {
        // Generate the event args.
        LinkReceiveRTCPArgs args = new LinkReceiveRTCPArgs();
        args.setLink((Link) this);
        args.setConference(this.getConference());
        args.setPackets(packets);
        args.setStream(stream);
        args.setStreamIndex(streamIndex);
        args.setMediaIndex(mediaIndex);
        args.setNegotiatedStream(negotiatedStream);
        args.setDynamicProperties(this.getDynamicProperties());

        // Raise the event.
        SingleAction<LinkReceiveRTCPArgs> onReceiveRTCP = this._onReceiveRTCP;
        if (onReceiveRTCP != null) {
            try {
                onReceiveRTCP.invoke(args);
            } catch (Exception ex) {
                boolean handled = raiseUnhandledException(ex);
                if (!handled) {
                    AsyncException.asyncThrow(ex, "Link -> OnReceiveRTCP");
                }
            }
        }
    }

    /// <summary>
    /// Raises the recieve RTP event.
    /// </summary>
    /// <param name="packet">The RTP packet.</param>
    /// <param name="stream">The stream.</param>
    /// <param name="streamIndex">The stream index.</param>
    /// <param name="mediaIndex">The media line index.</param>
    /// <param name="negotiatedStream">The stream as it was negotiated.</param>
    /// <param name="negotiatedStreamFormat">The stream format as it was negotiated.</param>
    void raiseReceiveRTP(RTPPacket packet, Stream stream, int streamIndex, int mediaIndex, Stream negotiatedStream, StreamFormat negotiatedStreamFormat) {
        // Generate the event args.
        LinkReceiveRTPArgs args = new LinkReceiveRTPArgs();
        args.setLink((Link) this);
        args.setConference(this.getConference());
        args.setPacket(packet);
        args.setStream(stream);
        args.setStreamIndex(streamIndex);
        args.setMediaIndex(mediaIndex);
        args.setNegotiatedStream(negotiatedStream);
        args.setStreamFormat(negotiatedStreamFormat);
        args.setDynamicProperties(this.getDynamicProperties());

        // Raise the event.
        SingleAction<LinkReceiveRTPArgs> onReceiveRTP = this._onReceiveRTP;
        if (onReceiveRTP != null) {
            try {
                onReceiveRTP.invoke(args);
            } catch (Exception ex) {
                boolean handled = raiseUnhandledException(ex);
                if (!handled) {
                    AsyncException.asyncThrow(ex, "Link -> OnReceiveRTP");
                }
            }
        }
    }

    /// <summary>
    /// Raises the recieve SCTP event.
    /// </summary>
    /// <param name="message">The SCTP message.</param>
    /// <param name="channelIndex">The channel index.</param>
    /// <param name="stream">The stream.</param>
    /// <param name="streamIndex">The stream index.</param>
    /// <param name="mediaIndex">The media line index.</param>
    /// <param name="negotiatedStream">The stream as it was negotiated.</param>
    void raiseReceiveSCTP(SCTPMessage message, int channelIndex, Stream stream, int streamIndex, int mediaIndex, Stream negotiatedStream) {
        // Generate the event args.
        LinkReceiveSCTPArgs args = new LinkReceiveSCTPArgs();
        args.setLink((Link) this);
        args.setConference(this.getConference());
        args.setMessage(message);
        args.setChannelIndex(channelIndex);
        args.setStream(stream);
        args.setStreamIndex(streamIndex);
        args.setMediaIndex(mediaIndex);
        args.setNegotiatedStream(negotiatedStream);
        args.setDynamicProperties(this.getDynamicProperties());

        // Raise the event.
        SingleAction<LinkReceiveSCTPArgs> onReceiveSCTP = this._onReceiveSCTP;
        if (onReceiveSCTP != null) {
            try {
                onReceiveSCTP.invoke(args);
            } catch (Exception ex) {
                boolean handled = raiseUnhandledException(ex);
                if (!handled) {
                    AsyncException.asyncThrow(ex, "Link -> OnReceiveSCTP");
                }
            }
        }
    }

    /// <summary>
    /// Raises the unhandled exception event.
    /// </summary>
    /// <param name="ex">The exception that occurred.</param>
    boolean raiseUnhandledException(Exception ex) {
        boolean handled = false;
        SingleAction<UnhandledExceptionArgs> onUnhandledException = this._onUnhandledException;
        if (onUnhandledException != null) {
            // Build the event args.
            UnhandledExceptionArgs args = new UnhandledExceptionArgs();
            args.setException(ex);

            // Raise the event.
            try {
                onUnhandledException.invoke(args);
            } catch (Exception ex2) {
                AsyncException.asyncThrow(ex2, "Link -> OnUnhandledException");
            }
            // The handled flag is read even when the handler threw, so a handler can mark the
            // exception handled and still fail. With no handler attached, false is returned and
            // callers rethrow asynchronously.
            handled = args.getHandled();
        }
        return handled;
    }

    /// <summary>
    /// Raises the up event.
    /// </summary>
    boolean raiseUp() {
        // Only a second raiseUp is rejected here. Neither the init flag nor the down flag is
        // consulted.
        synchronized (this._raisedLock) {
            if (this._raisedUp) { return false; }
            this._raisedUp = true;
        }

        synchronized (this._stateLock) {
            this.__isOpening = false;
            this.__isOpened = true;
            this.__hasOpened = true;
        }

        // Generate the event args.
        LinkUpArgs args = new LinkUpArgs();
        args.setLink((Link) this);
        args.setConference(this.getConference());
        // This may be null if negotiation has not filled the negotiated streams.
        args.setNegotiatedStreams(this.getNegotiatedStreams());
        args.setDynamicProperties(this.getDynamicProperties());

        // Keep track of the fact we were ever up.
        this.__wasUp = true;

        // This uses the same per-type and overall index scheme as raiseInit and raiseDown.
        int messageIndex = 0;
        int textIndex = 0;
        int videoIndex = 0;
        int audioIndex = 0;
        int applicationIndex = 0;
        int mediaIndex = 0;
        for (Stream stream : this.getStreams()) {
            StreamType type = stream.getType();
            int sourceIndex = 0;

            if (type == StreamType.Audio) {
                sourceIndex = audioIndex;
                audioIndex++;
            } else if (type == StreamType.Video) {
                sourceIndex = videoIndex;
                videoIndex++;
            } else if (type == StreamType.Text) {
                sourceIndex = textIndex;
                textIndex++;
            } else if (type == StreamType.Application) {
                sourceIndex = applicationIndex;
                applicationIndex++;
            } else if (type == StreamType.Message) {
                sourceIndex = messageIndex;
                messageIndex++;
            }

            // Raise the stream event.
            stream.raiseUp(args, sourceIndex, mediaIndex);
            mediaIndex++;
        }

        // Raise the event.
        SingleAction<LinkUpArgs> onUp = this._onUp;
        if (onUp != null) {
            try {
                onUp.invoke(args);
            } catch (Exception ex) {
                boolean handled = raiseUnhandledException(ex);
                if (!handled) {
                    AsyncException.asyncThrow(ex, "Link -> OnUp");
                }
            }
        }
        return true;
    }

    /// <summary>
    /// Sends RTCP through a stream.
    /// </summary>
    /// <param name="stream">The stream.</param>
    /// <param name="packets">The RTCP packets to send.</param>
    public int sendRTCP(Stream stream, RTCPPacket[] packets) throws Exception {
        int sentPackets = -1;

        // Make sure we're ready for RTCP
        if ((!this.getIsOpened()) || this.getIsClosing() || this.getHasClosed()) {
            return sentPackets;
        }

        // Validate packets
        if (packets == null) {
            throw new Exception("Packets cannot be null.");
        }

        // Find the stream index (required).
        if (stream != null) {
            int streamIndex = 0;
            for (Stream thisStream : this.getStreams()) {
                if (Global.equals(thisStream, stream)) {
                    break;
                }
                streamIndex++;
            }
            sentPackets = sendRTCPInternal(packets, streamIndex);
        }
        return sentPackets;
    }

    /// <summary>
    /// Sends RTCP through a stream.
    /// </summary>
    /// <param name="stream">The stream.</param>
    /// <param name="packet">The RTCP packet to send.</param>
    public int sendRTCP(Stream stream, RTCPPacket packet) throws Exception {
        // A single packet is wrapped into an array, so all RTCP goes through one path.
        return sendRTCP(stream, new RTCPPacket[]{packet});
    }

    /// <summary>
    /// Sends RTCP through a stream.
    /// </summary>
    /// <param name="packets">The RTCP packets to send.</param>
    /// <param name="streamIndex">The index of the stream to send through.</param>
    abstract int sendRTCPInternal(RTCPPacket[] packets, int streamIndex) throws Exception;

    /// <summary>
    /// Sends RTP through a stream.
    /// </summary>
    /// <param name="stream">The stream.</param>
    /// <param name="streamFormat">The stream format of the packet.</param>
    /// <param name="packet">The RTP packet.</param>
    public int sendRTP(Stream stream, StreamFormat streamFormat, RTPPacket packet) throws Exception {
        // Make sure we're ready for RTP
        if ((!this.getIsOpened()) || this.getIsClosing() || this.getHasClosed()) {
            return -1;
        }

        // Validate packet
        if (packet == null) {
            throw new Exception("Packet cannot be null.");
        }

        // Find the stream index (required).
        if (stream != null) {
            int mediaIndex = 0;
            for (Stream thisStream : this.getStreams()) {
                if (Global.equals(thisStream, stream)) {
                    break;
                }
                mediaIndex++;
            }

            // Negotiated streams are indexed in the same order as getStreams.
            Stream[] negotiatedStreams = this.getNegotiatedStreams();
            // The position in getStreams is used as the index into the negotiated streams. Nothing
            // is sent unless that index exists there and a matching negotiated format is found.
            // Every miss returns -1.
            if (negotiatedStreams != null && mediaIndex < ArrayExtensions.getLength(negotiatedStreams)) {
                Stream negotiatedStream = negotiatedStreams[mediaIndex];
                if (negotiatedStream != null) {
                    if (streamFormat != null) {
                        // Try to find matching format
                        StreamFormat negotiatedStreamFormat = streamFormat.getMatchingNegotiatedFormat(negotiatedStream.getFormats());
                        if (negotiatedStreamFormat != null) {
                            // Validate the payload type range, including the RTCP conflict avoidance range
                            int payloadType = negotiatedStreamFormat.getPayloadType();
                            // The valid payload type range is 0 to 127, excluding 72 to 76. Those
                            // five values are kept clear so RTP and RTCP on the same port can be
                            // told apart. For example, 96 is sent and 73 is rejected.
                            if (payloadType > 127) {
                                throw new Exception("Payload types greater than 127 are not allowed.");
                            }
                            else if (payloadType < 0) {
                                throw new Exception("Payload types less than 0 are not allowed.");
                            }
                            else if (payloadType >= 72 && payloadType <= 76) {
                                throw new Exception("Payload types 72-76 are reserved for RTCP conflict avoidance.");
                            }

                            return sendRTPInternal(packet, payloadType, mediaIndex);
                        }
                    }
                }
            }
        }

        return -1;
    }

    /// <summary>
    /// Sends RTP through a stream.
    /// </summary>
    /// <param name="packet">The RTP packet to send.</param>
    /// <param name="payloadType">The negotiated payload type.</param>
    /// <param name="mediaIndex">The media line index.</param>
    abstract int sendRTPInternal(RTPPacket packet, int payloadType, int mediaIndex) throws Exception;

    /// <summary>
    /// Sends SCTP through a stream.
    /// </summary>
    /// <param name="args">The stream, channel index, message and callbacks.</param>
    public void sendSCTP(final SendSCTPArgs args) {
        try {
            // Make sure we're ready for SCTP
            if ((!this.getIsOpened()) || this.getIsClosing() || this.getHasClosed()) {
                // This uses the same open check as sendRTP and sendRTCP, but reports through the
                // failure callback instead of returning -1.
                throw new Exception("Link is not open.");
            }

            // Validate message
            if (args.getMessage() == null) {
                throw new Exception("Message cannot be null.");
            }

            // Validate stream
            if (args.getStream() == null) {
                throw new Exception("Stream cannot be null.");
            }

            // Get the media index
            int mediaIndex = 0;
            // The index is the stream's position in getStreams as matched by Global.equals. It is
            // passed separately because the internal args carry no stream.
            for (Stream stream : this.getStreams()) {
                if (Global.equals(stream, args.getStream())) {
                    break;
                }
                mediaIndex++;
            }

            // Validate we aren't trying to write payload types over 32 bits
            if (args.getMessage().getPayloadType() > 4294967295L) {
                throw new Exception(StringExtensions.format("Payload types greater than {0} are not allowed.",
                        LongExtensions.toString(Long.valueOf(4294967295L))));
            } else if (args.getMessage().getPayloadType() < 0L) {
                throw new Exception("Payload types less than 0 are not allowed.");
            }

            // The caller's args travel on the internal args under this dynamic key.
            // onSendSCTPSuccess and onSendSCTPFailure read them back with the same key string, so
            // all three places must stay identical.
            SendSCTPArgs sendSCTPArgs = new SendSCTPArgs(null, args.getChannelIndex(), args.getMessage());
            sendSCTPArgs.setOnSuccess(new SingleAction<SendSCTPSuccessArgs>() {
                public void invoke(SendSCTPSuccessArgs successArgs) {
                    // Exceptions from forwarding a result are swallowed so they do not propagate
                    // into the implementation's send path.
                    try { onSendSCTPSuccess(successArgs); } catch (Exception ex) { }
                }
            });
            sendSCTPArgs.setOnFailure(new SingleAction<SendSCTPFailureArgs>() {
                public void invoke(SendSCTPFailureArgs failureArgs) {
                    try { onSendSCTPFailure(failureArgs); } catch (Exception ex) { }
                }
            });
            sendSCTPArgs.setDynamicValue("fm.icelink.baselink.sendSCTPArgs", args);
            sendSCTPInternal(sendSCTPArgs, mediaIndex);
        } catch (Exception ex) {
            args.raiseFailure(this.getConference(), (Link) this, ex);
        }
    }

    /// <summary>
    /// Sets the Conference property.
    /// </summary>
    /// <param name="conference">The Conference.</param>
    void setConference(Conference conference) {
        this._conference = conference;
    }

    /// <summary>
    /// Sends SCTP through a stream.
    /// </summary>
    /// <param name="args">The SCTP send arguments.</param>
    /// <param name="mediaIndex">The media line index.</param>
    abstract void sendSCTPInternal(SendSCTPArgs args, int mediaIndex) throws Exception;

    /// <summary>
    /// Caches the local candidate.
    /// </summary>
    /// <param name="candidate">The local candidate.</param>
    private void cacheLocalCandidate(Candidate candidate) {
        synchronized (this.__allLocalCandidatesLock) {
            this.__allLocalCandidates.add(candidate);
        }
    }

    /// <summary>
    /// Caches the remote candidate.
    /// </summary>
    /// <param name="candidate">The remote candidate.</param>
    private void cacheRemoteCandidate(Candidate candidate) {
        synchronized (this.__allRemoteCandidatesLock) {
            this.__allRemoteCandidates.add(candidate);
        }
    }

    /// <summary>
    /// Log events regarding a candidate.
    /// </summary>
    /// <param name="candidate">The candidate.</param>
    /// <param name="local">Whether the candidate is a local candidate.</param>
    private void logCandidate(Candidate candidate, boolean local) {
        CandidateType type = candidate.getType();
        String typeString = "";
        // Any type other than Private or Relay is labelled public.
        if (Global.equals(type, CandidateType.Private)) {
            typeString = " (private)";
        } else if (Global.equals(type, CandidateType.Relay)) {
            typeString = " (relay)";
        } else {
            typeString = " (public)";
        }

        String streamId = "";
        // The media index is optional. Without it, the stream part of the message is empty.
        if (candidate.getSdpMediaIndex().getHasValue()) {
            streamId = StringExtensions.concat(" ", IntegerExtensions.toString(Integer.valueOf(candidate.getSdpMediaIndex().getValue())));
        }

        // Strip trailing new lines if present
        String candidateString = candidate.getSdpCandidateAttribute();
        // Only trailing '\n' characters are stripped. For example, "a=candidate:...\n\n" loses
        // both, while a trailing '\r' stays.
        while (candidateString.endsWith("\n")) {
            candidateString = StringExtensions.substring(candidateString, 0, StringExtensions.getLength(candidateString) - 1);
        }

        Log.debugFormat("{0} SDP candidate{1} for stream{2}: {3}",
                new String[]{(local ? "Local" : "Remote"), typeString, streamId, candidateString});
    }

    /// <summary>
    /// Logs the offer answer.
    /// </summary>
    /// <param name="offerAnswer">The offer answer.</param>
    /// <param name="local">Whether the offer answer is a local offer answer.</param>
    private void logOfferAnswer(OfferAnswer offerAnswer, boolean local) {
        // Strip trailing new lines if present
        String offerAnswerString = offerAnswer.getSdpMessage();
        // Trailing '\n' characters are stripped so the log entry does not end in blank lines. The
        // SDP itself is unchanged.
        while (offerAnswerString.endsWith("\n")) {
            offerAnswerString = StringExtensions.substring(offerAnswerString, 0, StringExtensions.getLength(offerAnswerString) - 1);
        }

        Log.debugFormat("{0} SDP {1}:{2}{3}",
                new String[]{(local ? "Local" : "Remote"), (offerAnswer.getIsOffer() ? "offer" : "answer"), "\n", offerAnswerString});
    }
}
