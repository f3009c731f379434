/*
 * Keeps one Link per peer ID and drives each one through offer/answer negotiation, candidate
 * exchange, timeouts and teardown, passing each link's events on to listeners registered on the
 * conference. A locally started link goes link → cacheLink → Link.initialize → onLinkInitialize →
 * createAndSendOffer. A remote offer goes receiveOfferAnswer → cacheLink → onLinkInitialize →
 * accept → createAndSendAnswer. Created descriptions and local candidates leave through the
 * SignalProvider when one is set. Three maps, each guarded by its own lock, hold the registered
 * links, candidates that arrive before their link is registered, and one timeout timer per peer. A
 * link enters the links map only in onLinkInitialize and leaves it only through dropLink, which
 * unlink, failures, link-down events and the timer all reach.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.AsyncException;
import fm.Delegate;
import fm.DoubleAction;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.IntegerMap;
import fm.LockedRandomizer;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.TimeoutTimer;

import java.util.ArrayList;
import java.util.HashMap;

/**
* An IceLink conference is an object that maintains and manages a series of Links. Conferences are associated with a list of streams, supply default values for streams, and provide a central access
* point for routing and transmitting media and data.
*/
public class Conference extends BaseConference
{
        /**
         * Keys for the dynamic values that cacheLink stores on a new Link before initializing it;
         * onLinkInitialize reads them back under the same constants. The peer ID, peer state and
         * callback state are stored only when non-null. The callback is stored unconditionally
         * because onLinkInitialize invokes it without a null check.
         */
        private static String _peerIdKey = "fm.icelink.conference.peerId";
        private static String _peerStateKey = "fm.icelink.conference.peerState";
        private static String _callbackKey = "fm.icelink.conference.callback";
        private static String _stateKey = "fm.icelink.conference.state";

        /**
         * Backing field for the signal provider; it changes only through setSignalProvider, so the
         * received-offer/answer and received-candidate handlers move with it.
         */
        private SignalProvider __signalProvider;
        /**
        * Manages the sending and processing of signals (typically, those received from an external signalling server).
        */
        public SignalProvider getSignalProvider()
        {
                return __signalProvider;
        }
        /**
        * Manages the sending and processing of signals (typically, those received from an external signalling server).
        */
        public void setSignalProvider(SignalProvider value)
        {
                // Unhooking from the current provider before the swap stops it from delivering
                // signals to this conference; with no provider set, this call and the attach below
                // do nothing.
                this.detachSignalEvents();
                __signalProvider = value;
                this.attachSignalEvents();
        }

        /**
         * Zero or a negative value means no limit, because cacheLink checks the count of
         * registered links only when this is above zero. Example: with a limit of 2 and two links
         * in the map, the next request is refused and its callback receives a null link.
         */
        private int _maxLinks;
        /**
        * The maximum number of links the conference is allowed to maintain. To force an existing link to be removed, use the unlink(string) method before calling link(string).
        */
        public int getMaxLinks()
        {
                return _maxLinks;
        }
        /**
        * The maximum number of links the conference is allowed to maintain. To force an existing link to be removed, use the unlink(string) method before calling link(string).
        */
        public void setMaxLinks(int value)
        {
                // No validation is done here. A new limit affects only links created afterwards,
                // and existing links above it stay.
                _maxLinks = value;
        }

        /**
         * Listener chain for outgoing-candidate notifications, built with Delegate.combine; every
         * add/remove pair below follows the same pattern and returns the passed handler so the
         * caller can keep it for a later remove. The raise methods copy the field to a local
         * before the null check, so the handler they test is the one they invoke.
         */
        private SingleAction<LinkCandidateArgs> _onLinkCandidate;
        public SingleAction<LinkCandidateArgs> addOnLinkCandidate(SingleAction<LinkCandidateArgs> value)
        {
                _onLinkCandidate = Delegate.<LinkCandidateArgs>combine(_onLinkCandidate, value);
                return value;
        }
        public void removeOnLinkCandidate(SingleAction<LinkCandidateArgs> value)
        {
                _onLinkCandidate = Delegate.<LinkCandidateArgs>remove(_onLinkCandidate, value);
        }

        private SingleAction<LinkDownArgs> _onLinkDown;
        public SingleAction<LinkDownArgs> addOnLinkDown(SingleAction<LinkDownArgs> value)
        {
                _onLinkDown = Delegate.<LinkDownArgs>combine(_onLinkDown, value);
                return value;
        }
        public void removeOnLinkDown(SingleAction<LinkDownArgs> value)
        {
                _onLinkDown = Delegate.<LinkDownArgs>remove(_onLinkDown, value);
        }

        private SingleAction<LinkInitArgs> _onLinkInit;
        public SingleAction<LinkInitArgs> addOnLinkInit(SingleAction<LinkInitArgs> value)
        {
                _onLinkInit = Delegate.<LinkInitArgs>combine(_onLinkInit, value);
                return value;
        }
        public void removeOnLinkInit(SingleAction<LinkInitArgs> value)
        {
                _onLinkInit = Delegate.<LinkInitArgs>remove(_onLinkInit, value);
        }

        private SingleAction<LinkLocalAddressesArgs> _onLinkLocalAddresses;
        public SingleAction<LinkLocalAddressesArgs> addOnLinkLocalAddresses(SingleAction<LinkLocalAddressesArgs> value)
        {
                _onLinkLocalAddresses = Delegate.<LinkLocalAddressesArgs>combine(_onLinkLocalAddresses, value);
                return value;
        }
        public void removeOnLinkLocalAddresses(SingleAction<LinkLocalAddressesArgs> value)
        {
                _onLinkLocalAddresses = Delegate.<LinkLocalAddressesArgs>remove(_onLinkLocalAddresses, value);
        }

        private SingleAction<LinkOfferAnswerArgs> _onLinkOfferAnswer;
        public SingleAction<LinkOfferAnswerArgs> addOnLinkOfferAnswer(SingleAction<LinkOfferAnswerArgs> value)
        {
                _onLinkOfferAnswer = Delegate.<LinkOfferAnswerArgs>combine(_onLinkOfferAnswer, value);
                return value;
        }
        public void removeOnLinkOfferAnswer(SingleAction<LinkOfferAnswerArgs> value)
        {
                _onLinkOfferAnswer = Delegate.<LinkOfferAnswerArgs>remove(_onLinkOfferAnswer, value);
        }

        private SingleAction<LinkReceiveRTCPArgs> _onLinkReceiveRTCP;
        public SingleAction<LinkReceiveRTCPArgs> addOnLinkReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value)
        {
                _onLinkReceiveRTCP = Delegate.<LinkReceiveRTCPArgs>combine(_onLinkReceiveRTCP, value);
                return value;
        }
        public void removeOnLinkReceiveRTCP(SingleAction<LinkReceiveRTCPArgs> value)
        {
                _onLinkReceiveRTCP = Delegate.<LinkReceiveRTCPArgs>remove(_onLinkReceiveRTCP, value);
        }

        private SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTP;
        public SingleAction<LinkReceiveRTPArgs> addOnLinkReceiveRTP(SingleAction<LinkReceiveRTPArgs> value)
        {
                _onLinkReceiveRTP = Delegate.<LinkReceiveRTPArgs>combine(_onLinkReceiveRTP, value);
                return value;
        }
        public void removeOnLinkReceiveRTP(SingleAction<LinkReceiveRTPArgs> value)
        {
                _onLinkReceiveRTP = Delegate.<LinkReceiveRTPArgs>remove(_onLinkReceiveRTP, value);
        }

        private SingleAction<LinkReceiveSCTPArgs> _onLinkReceiveSCTP;
        public SingleAction<LinkReceiveSCTPArgs> addOnLinkReceiveSCTP(SingleAction<LinkReceiveSCTPArgs> value)
        {
                _onLinkReceiveSCTP = Delegate.<LinkReceiveSCTPArgs>combine(_onLinkReceiveSCTP, value);
                return value;
        }
        public void removeOnLinkReceiveSCTP(SingleAction<LinkReceiveSCTPArgs> value)
        {
                _onLinkReceiveSCTP = Delegate.<LinkReceiveSCTPArgs>remove(_onLinkReceiveSCTP, value);
        }

        private SingleAction<LinkUpArgs> _onLinkUp;
        public SingleAction<LinkUpArgs> addOnLinkUp(SingleAction<LinkUpArgs> value)
        {
                _onLinkUp = Delegate.<LinkUpArgs>combine(_onLinkUp, value);
                return value;
        }
        public void removeOnLinkUp(SingleAction<LinkUpArgs> value)
        {
                _onLinkUp = Delegate.<LinkUpArgs>remove(_onLinkUp, value);
        }

        /**
         * Listeners here decide whether an exception thrown by another listener or by the signal
         * provider counts as handled; raiseUnhandledException reads the Handled flag they set.
         */
        private SingleAction<UnhandledExceptionArgs> _onUnhandledException;
        public SingleAction<UnhandledExceptionArgs> addOnUnhandledException(SingleAction<UnhandledExceptionArgs> value)
        {
                _onUnhandledException = Delegate.<UnhandledExceptionArgs>combine(_onUnhandledException, value);
                return value;
        }
        public void removeOnUnhandledException(SingleAction<UnhandledExceptionArgs> value)
        {
                _onUnhandledException = Delegate.<UnhandledExceptionArgs>remove(_onUnhandledException, value);
        }

        /**
         * Registered links keyed by peer ID. A link is put here only in onLinkInitialize and
         * removed only in performDropLink, and every read and write goes through _linksLock,
         * including the count check in cacheLink, whose callers hold it.
         */
        private HashMap<String, Link> _links = new HashMap<String, Link>();
        private Object _linksLock = new Object();

        /**
         * Remote candidates received for a peer ID that has no registered link yet, in arrival
         * order. They are drained either by onLinkInitialize or by the recheck in
         * receiveCandidate, each time under _earlyCandidatesLock.
         */
        private HashMap<String, ArrayList<Candidate>> _earlyCandidates = new HashMap<String, ArrayList<Candidate>>();
        private Object _earlyCandidatesLock = new Object();

        /**
         * At most one timer per peer ID. createAndSend adds it, and dropLink, processOnLinkUp or a
         * replacement in addTimeoutTimer removes it.
         */
        private HashMap<String, TimeoutTimer> _timeoutTimers = new HashMap<String, TimeoutTimer>();
        private Object _timeoutTimersLock = new Object();

        /**
         * Read by cacheLink: when true and more than one server address is set, each new link gets
         * its own shuffled copy of the server list, with the relay credentials shuffled in step.
         */
        private boolean _randomizeServers;
        /**
        * Indicates whether or not Links should automatically randomize the default STUN/TURN server addresses.
        */
        public boolean getRandomizeServers()
        {
                return _randomizeServers;
        }
        /**
        * Indicates whether or not Links should automatically randomize the default STUN/TURN server addresses.
        */
        public void setRandomizeServers(boolean value)
        {
                // Takes effect for links created afterwards; existing links keep their server
                // order.
                _randomizeServers = value;
        }

        /**
         * Passed to TimeoutTimer.start when a link begins creating its offer or answer.
         * createAndSend logs a notice for any negative value and still starts the timer with it.
         */
        private int _timeout;
        /**
        * The number of milliseconds that a link may take to connect before timing out and being dropped.
        * Defaults to 30000 (30 seconds). Set to -1 to disable timeouts entirely.
        */
        public int getTimeout()
        {
                return _timeout;
        }
        /**
        * The number of milliseconds that a link may take to connect before timing out and being dropped.
        * Defaults to 30000 (30 seconds). Set to -1 to disable timeouts entirely.
        */
        public void setTimeout(int value)
        {
                // Affects only links whose timer starts after the change.
                _timeout = value;
        }

        /**
         * Shared setup for every public constructor. It sets the 30000 ms default and creates the
         * handler objects once; they are never reassigned, so attachEvents, detachEvents and the
         * signal-provider hooks add and remove the same instances.
         */
        private Conference()
        {
                super();

                this.setTimeout(30000);

                _onLinkCandidateEvent = new Conference$4(this, this);
                _onLinkLocalAddressesEvent = new Conference$5(this, this);
                _onLinkInitEvent = new Conference$6(this, this);
                _onLinkUpEvent = new Conference$7(this, this);
                _onLinkDownEvent = new Conference$8(this, this);
                _onLinkReceiveRTPEvent = new Conference$9(this, this);
                _onLinkReceiveRTCPEvent = new Conference$10(this, this);
                _onLinkReceiveSCTPEvent = new Conference$11(this, this);
                _receivedOfferAnswerEvent = new Conference$12(this, this);
                _receivedCandidateEvent = new Conference$13(this, this);
        }

        public Conference(Stream stream) throws Exception
        {
                // Each public constructor funnels into the String[]/Stream[] form. With no server
                // address given, an empty array is passed instead of null.
                this(new String[0], new Stream[] { stream });
        }

        public Conference(String serverAddress, Stream stream) throws Exception
        {
                this(new String[] { serverAddress }, new Stream[] { stream });
        }

        public Conference(String host, int port, Stream stream) throws Exception
        {
                this(new String[] { StringExtensions.format("{0}:{1}", host, IntegerExtensions.toString(port)) }, new Stream[] { stream });
        }

        public Conference(String[] serverAddresses, Stream stream) throws Exception
        {
                this(serverAddresses, new Stream[] { stream });
        }

        public Conference(Stream[] streams) throws Exception
        {
                this(new String[0], streams);
        }

        public Conference(String serverAddress, Stream[] streams) throws Exception
        {
                this(new String[] { serverAddress }, streams);
        }

        public Conference(String host, int port, Stream[] streams) throws Exception
        {
                this(new String[] { StringExtensions.format("{0}:{1}", host, IntegerExtensions.toString(port)) }, streams);
        }

        public Conference(String[] serverAddresses, Stream[] streams) throws Exception
        {
                // The private constructor runs first, so the handlers and the default timeout
                // exist before servers and streams are applied.
                this();
                this.setServerAddresses(serverAddresses);
                this.setStreams(streams);
        }

        /**
         * Conference-owned handlers that attachEvents registers on each link and detachEvents
         * removes, all created in the private constructor.
         */
        private SingleAction<LinkCandidateArgs> _onLinkCandidateEvent;
        private SingleAction<LinkLocalAddressesArgs> _onLinkLocalAddressesEvent;
        private SingleAction<LinkInitArgs> _onLinkInitEvent;
        private SingleAction<LinkUpArgs> _onLinkUpEvent;
        private SingleAction<LinkDownArgs> _onLinkDownEvent;
        private SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTPEvent;
        private SingleAction<LinkReceiveRTCPArgs> _onLinkReceiveRTCPEvent;
        private SingleAction<LinkReceiveSCTPArgs> _onLinkReceiveSCTPEvent;
        /**
         * Handlers registered on the signal provider for incoming offers/answers and incoming
         * candidates.
         */
        private SingleAction<ReceiveOfferAnswerArgs> _receivedOfferAnswerEvent;
        private SingleAction<ReceiveCandidateArgs> _receivedCandidateEvent;

        /**
         * Hands a remote description to the link. Any accept failure goes to onAcceptFailure,
         * which drops the link. onSuccess is null when an answer is accepted on the offering side,
         * and is the answer-creating callback when a remote offer is accepted.
         */
        private void accept(Link link, final OfferAnswer remoteDescription, SingleAction<AcceptSuccessArgs> onSuccess) throws Exception
        {
                AcceptArgs args = new AcceptArgs(remoteDescription);
                args.setOnSuccess(onSuccess);
                args.setOnFailure(new SingleAction<AcceptFailureArgs>()
                {
                        public void invoke(AcceptFailureArgs f) throws Exception
                        {
                                Conference.this.onAcceptFailure(f);
                        }
                });
                link.accept(args);
        }

        /**
         * Creates a timer whose state is the link itself, which timerTimeoutCallback casts back to
         * Link. The timer is registered here but not started; createAndSend starts it.
         */
        private TimeoutTimer addTimeoutTimer(Link link)
        {
                TimeoutTimer timeoutTimer = new TimeoutTimer(new SingleAction<Object>()
                {
                        public void invoke(Object state) throws Exception
                        {
                                Conference.this.timerTimeoutCallback(state);
                        }
                }, link);
                synchronized (_timeoutTimersLock)
                {
                        // replace any timer still running for this peer
                        if (_timeoutTimers.containsKey(link.getPeerId()))
                        {
                                HashMapExtensions.getItem(_timeoutTimers).get(link.getPeerId()).stop();
                                HashMapExtensions.remove(_timeoutTimers, link.getPeerId());
                        }
                        // Stored under the link's current peer ID, which dropLink and
                        // processOnLinkUp later use to find it.
                        HashMapExtensions.getItem(_timeoutTimers).put(link.getPeerId(), timeoutTimer);
                        return timeoutTimer;
                }
        }

        /**
         * Removing each handler before adding it keeps repeated calls from stacking duplicate
         * registrations on the same link. The same eight handlers, including RTP, SCTP and RTCP
         * receive, are removed again by detachEvents.
         */
        private void attachEvents(Link link)
        {
                link.removeOnCandidate(_onLinkCandidateEvent);
                link.removeOnLocalAddresses(_onLinkLocalAddressesEvent);
                link.removeOnInit(_onLinkInitEvent);
                link.removeOnUp(_onLinkUpEvent);
                link.removeOnReceiveRTP(_onLinkReceiveRTPEvent);
                link.removeOnReceiveSCTP(_onLinkReceiveSCTPEvent);
                link.removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
                link.removeOnDown(_onLinkDownEvent);

                link.addOnCandidate(_onLinkCandidateEvent);
                link.addOnLocalAddresses(_onLinkLocalAddressesEvent);
                link.addOnInit(_onLinkInitEvent);
                link.addOnUp(_onLinkUpEvent);
                link.addOnReceiveRTP(_onLinkReceiveRTPEvent);
                link.addOnReceiveSCTP(_onLinkReceiveSCTPEvent);
                link.addOnReceiveRTCP(_onLinkReceiveRTCPEvent);
                link.addOnDown(_onLinkDownEvent);
        }

        private void attachSignalEvents()
        {
                // A null provider is allowed; nothing is hooked until setSignalProvider supplies
                // one, and the remove-then-add order avoids double registration.
                if (__signalProvider != null)
                {
                        __signalProvider.removeReceivedOfferAnswer(_receivedOfferAnswerEvent);
                        __signalProvider.removeReceivedCandidate(_receivedCandidateEvent);

                        __signalProvider.addReceivedOfferAnswer(_receivedOfferAnswerEvent);
                        __signalProvider.addReceivedCandidate(_receivedCandidateEvent);
                }
        }

        /**
         * Creates and initializes a new link unless the MaxLinks limit blocks it. The result
         * reaches linkCallback in one of two ways: through onLinkInitialize once the link finishes
         * initializing, or at once with a null link when creation was refused. Both callers check
         * for null. callbackState is null for locally started links and is the remote offer for
         * answering links.
         */
        private void cacheLink(String peerId, Object peerState, DoubleAction<Link, Object> linkCallback, final Object callbackState) throws Exception
        {
                Link link = null;

                // A limit of zero or below disables the check. Example: with MaxLinks 3 and three
                // registered links, a fourth is refused and link stays null. Both callers hold
                // _linksLock here, so the count cannot change during the check.
                if (this.getMaxLinks() <= 0 || HashMapExtensions.getCount(_links) < this.getMaxLinks())
                {
                        link = new Link();

                        // The values travel on the link as dynamic values because the initialize
                        // callback receives only the link, and onLinkInitialize has to recover
                        // them from it.
                        if (peerId != null)
                        {
                                link.setDynamicValue(Conference._peerIdKey, peerId);
                        }
                        if (peerState != null)
                        {
                                link.setDynamicValue(Conference._peerStateKey, peerState);
                        }
                        link.setDynamicValue(Conference._callbackKey, linkCallback);
                        if (callbackState != null)
                        {
                                link.setDynamicValue(Conference._stateKey, callbackState);
                        }

                        String[] serverAddresses = null;
                        String[] relayUsernames = null;
                        String[] relayPasswords = null;
                        String[] relayRealms = null;

                        // Each link gets fresh copies of the address and credential arrays, so the
                        // shuffle below reorders only this link's lists and leaves the
                        // conference's arrays untouched.
                        if (this.getServerAddresses() != null)
                        {
                                serverAddresses = new String[ArrayExtensions.getLength(this.getServerAddresses())];
                                relayUsernames = new String[ArrayExtensions.getLength(this.getServerAddresses())];
                                relayPasswords = new String[ArrayExtensions.getLength(this.getServerAddresses())];
                                relayRealms = new String[ArrayExtensions.getLength(this.getServerAddresses())];
                                for (int i = 0; i < ArrayExtensions.getLength(serverAddresses); i++)
                                {
                                        serverAddresses[i] = this.getServerAddresses()[i];
                                        // The credential arrays may be null or shorter than the
                                        // address list, and missing entries become empty strings.
                                        // Example: three servers and one username give u1, "", "".
                                        relayUsernames[i] = this.getRelayUsernames() != null && i < ArrayExtensions.getLength(this.getRelayUsernames()) ? this.getRelayUsernames()[i] : "";
                                        relayPasswords[i] = this.getRelayPasswords() != null && i < ArrayExtensions.getLength(this.getRelayPasswords()) ? this.getRelayPasswords()[i] : "";
                                        relayRealms[i] = this.getRelayRealms() != null && i < ArrayExtensions.getLength(this.getRelayRealms()) ? this.getRelayRealms()[i] : "";
                                }

                                // A Fisher–Yates-style shuffle: i walks from the last index down
                                // to 1 and is swapped with an index j drawn by
                                // LockedRandomizer.next(i + 1). All four arrays use the same i and
                                // j, so each address stays paired with its username, password and
                                // realm. For example, swapping i = 2 with j = 0 turns A, B, C into
                                // C, B, A and moves C's credentials to the front with it.
                                if (this.getRandomizeServers() && ArrayExtensions.getLength(serverAddresses) > 1)
                                {
                                        for (int i = ArrayExtensions.getLength(serverAddresses) - 1; i > 0; i--)
                                        {
                                                int j = LockedRandomizer.next(i + 1);
                                                {String tmp = serverAddresses[i]; serverAddresses[i] = serverAddresses[j]; serverAddresses[j] = tmp; }
                                                {String tmp = relayUsernames[i]; relayUsernames[i] = relayUsernames[j]; relayUsernames[j] = tmp; }
                                                {String tmp = relayPasswords[i]; relayPasswords[i] = relayPasswords[j]; relayPasswords[j] = tmp; }
                                                {String tmp = relayRealms[i]; relayRealms[i] = relayRealms[j]; relayRealms[j] = tmp; }
                                        }
                                }
                        }

                        // Initialization finishes in onLinkInitialize, which registers the link
                        // and then runs the stored callback.
                        link.initialize(serverAddresses, relayUsernames, relayPasswords, relayRealms, this.getStreams(), new SingleAction<Link>()
                        {
                                public void invoke(Link l) throws Exception
                                {
                                        Conference.this.onLinkInitialize(l);
                                }
                        });
                }
                // Only a refused link reports here; a created link reports through
                // onLinkInitialize instead.
                if (link == null)
                {
                        linkCallback.invoke(link, callbackState);
                }
        }

        /**
         * Starts the per-peer timeout, then asks the link for an offer or an answer. Because the
         * timer starts before creation, both creating the description and the rest of the
         * connection attempt count toward the timeout until processOnLinkUp stops it. On success
         * the result goes to onCreateSuccess for signalling; on failure the link is dropped.
         */
        private void createAndSend(Link link, boolean isOffer) throws Exception
        {
                // start timeout timer
                TimeoutTimer timeoutTimer = addTimeoutTimer(link);
                if (this.getTimeout() < 0)
                {
                        Log.info("Conference timeout disabled. Link will not time out.");
                }
                // A negative value is passed to TimeoutTimer.start unchanged.
                timeoutTimer.start(this.getTimeout());

                CreateArgs args = new CreateArgs();
                args.setOnFailure(new SingleAction<CreateFailureArgs>()
                {
                        public void invoke(CreateFailureArgs f) throws Exception
                        {
                                Conference.this.onCreateFailure(f);
                        }
                });
                args.setOnSuccess(new SingleAction<CreateSuccessArgs>()
                {
                        public void invoke(CreateSuccessArgs s)
                        {
                                Conference.this.onCreateSuccess(s);
                        }
                });
                if (isOffer)
                {
                        link.createOffer(args);
                }
                else
                {
                        link.createAnswer(args);
                }
        }

        private void createAndSendAnswer(Link link) throws Exception
        {
                this.createAndSend(link, false);
        }

        private void createAndSendOffer(Link link) throws Exception
        {
                this.createAndSend(link, true);
        }

        /**
         * Mirror of attachEvents. performDropLink calls it after the down event, so a dropped link
         * no longer feeds this conference.
         */
        private void detachEvents(Link link)
        {
                link.removeOnCandidate(_onLinkCandidateEvent);
                link.removeOnLocalAddresses(_onLinkLocalAddressesEvent);
                link.removeOnInit(_onLinkInitEvent);
                link.removeOnUp(_onLinkUpEvent);
                link.removeOnReceiveRTP(_onLinkReceiveRTPEvent);
                link.removeOnReceiveSCTP(_onLinkReceiveSCTPEvent);
                link.removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
                link.removeOnDown(_onLinkDownEvent);
        }

        private void detachSignalEvents()
        {
                // Called before the provider field changes, so the old provider keeps none of this
                // conference's handlers.
                if (__signalProvider != null)
                {
                        __signalProvider.removeReceivedOfferAnswer(_receivedOfferAnswerEvent);
                        __signalProvider.removeReceivedCandidate(_receivedCandidateEvent);
                }
        }

        /**
         * Central teardown path. The per-peer timer is removed first, so processOnLinkUp and the
         * timeout can no longer find it. When the drop comes from the timer itself (timedOut
         * true), stop() is not called. Otherwise, a false result from stop() is treated as the
         * drop being handled elsewhere, and true is returned without calling performDropLink. With
         * no timer, performDropLink runs directly and returns false if the peer has no link.
         */
        private boolean dropLink(String peerId, Exception error, String reason, boolean timedOut, boolean alreadyDown, boolean switchingRoles, boolean deadStreamDetected, boolean relayFailureDetected, boolean newOfferReceived) throws Exception
        {
                boolean linkDropped = false;
                TimeoutTimer timeoutTimer = getTimeoutTimer(peerId);
                if (timeoutTimer != null)
                {
                        this.removeTimeoutTimer(peerId);
                        if (timedOut || timeoutTimer.stop())
                        {
                                linkDropped = this.performDropLink(peerId, error, reason, timedOut, alreadyDown, switchingRoles, deadStreamDetected, relayFailureDetected, newOfferReceived);
                        }
                        else
                        {
                                linkDropped = true;
                        }
                }
                else
                {
                        linkDropped = this.performDropLink(peerId, error, reason, timedOut, alreadyDown, switchingRoles, deadStreamDetected, relayFailureDetected, newOfferReceived);
                }
                return linkDropped;
        }

        public Link getLink(String peerId)
        {
                // The found flag guards the read, so an unknown peer ID yields null instead of an
                // exception.
                synchronized (_linksLock)
                {
                        Holder<Link> link = new Holder<Link>(null);
                        boolean found = HashMapExtensions.<String, Link>tryGetValue(_links, peerId, link);
                        return found ? link.getValue() : null;
                }
        }

        /**
        * A array representing all of the currently connected (and connecting) links.
        */
        public Link[] getLinks()
        {
                // The links are copied into a new array under the lock, so callers can iterate
                // over or send to the result while links are added or dropped.
                ArrayList<Link> links = new ArrayList<Link>();
                synchronized (_linksLock)
                {
                        for (Link link : HashMapExtensions.<String, Link>getValues(_links))
                        {
                                links.add(link);
                        }
                }
                return links.toArray(new Link[0]);
        }

        /**
        * An array of a currently connected (and connecting) links' peer IDs.
        */
        public String[] getPeerIds()
        {
                ArrayList<String> peerIds = new ArrayList<String>();
                // Built from the getLinks snapshot, so the IDs match the links registered at that
                // moment and may already be stale when the caller uses them.
                Link[] links = this.getLinks();
                for (Link link : links)
                {
                        peerIds.add(link.getPeerId());
                }
                return peerIds.toArray(new String[0]);
        }

        /**
        * Gets the current state of a peer.
        */
        public Object getPeerState(String peerId)
        {
                Link link = this.getLink(peerId);
                // Null both for an unknown peer and for a registered peer whose state is null.
                return link == null ? null : link.getPeerState();
        }

        /**
        * A dictionary of the currently connected (and connecting) links' peer IDs and peer states.
        */
        public HashMap<String, Object> getPeerStates()
        {
                // A new map is built on each call, so changes the caller makes to it do not reach
                // the links.
                HashMap<String, Object> peerStates = new HashMap<String, Object>();
                for (Link link : this.getLinks())
                {
                        HashMapExtensions.getItem(peerStates).put(link.getPeerId(), link.getPeerState());
                }
                return peerStates;
        }

        private TimeoutTimer getTimeoutTimer(String peerId)
        {
                // Looks up without removing. Callers that act on the timer then call
                // removeTimeoutTimer as a separate locked step.
                synchronized (_timeoutTimersLock)
                {
                        Holder<TimeoutTimer> timeoutTimer = new Holder<TimeoutTimer>(null);
                        boolean found = HashMapExtensions.<String, TimeoutTimer>tryGetValue(_timeoutTimers, peerId, timeoutTimer);
                        return found ? timeoutTimer.getValue() : null;
                }
        }

        /**
        * Returns a value indicating whether a link exists between this instance and a particular peer.
        */
        public boolean isLinked(String peerId)
        {
                // A link counts only once onLinkInitialize has registered it, so a connecting link
                // reports true while a link still initializing reports false.
                return this.getLink(peerId) != null;
        }

        /**
         * Text prefixes for loopback (127., ::1), the IPv4 private ranges 10/8, 172.16/12 and
         * 192.168/16, and IPv6 unique-local fc/fd addresses. Matching uses plain startsWith, so
         * the IPv6 entries need a lower-case address; onlyPrivateCandidates lowercases before
         * calling.
         */
        private String[] _privatePrefixes = new String[] { "127.", "10.", "172.16", "172.17", "172.18", "172.19", "172.20", "172.21", "172.22", "172.23", "172.24", "172.25", "172.26", "172.27", "172.28", "172.29", "172.30", "172.31", "192.168.", "::1", "fc", "fd" };

        private boolean isPrivate(String address)
        {
                boolean found = false;
                for (String compare : _privatePrefixes)
                {
                        if (address.startsWith(compare))
                        {
                                found = true;
                                break;
                        }
                }
                return found;
        }

        /**
        * Creates a new link and returns a value indicating whether the request was successful. If a link to this peer already exists, unlinks the peer and creates a new link.
        */
        public boolean link(String peerId, Object peerState) throws Exception
        {
                return this.link(peerId, peerState, true);
        }

        /**
        * Creates a new link and returns a value indicating whether the request was successful. This method will not create a new link if one already exists and replaceExisting is false.
        */
        public boolean link(String peerId, Object peerState, boolean replaceExisting) throws Exception
        {
                // The containsKey test, any replacement and the creation request run under
                // _linksLock, so they cannot interleave with other code that holds it. unlink
                // re-enters this lock through dropLink and getLink, which Java's reentrant
                // monitors allow.
                synchronized (_linksLock)
                {
                        if (_links.containsKey(peerId))
                        {
                                if (replaceExisting)
                                {
                                        this.unlink(peerId, "New link requested.");
                                }
                                else
                                {
                                        return false;
                                }
                        }
                        this.cacheLink(peerId, peerState, new DoubleAction<Link, Object>()
                        {
                                public void invoke(Link l, Object o) throws Exception
                                {
                                        Conference.this.linkCacheLinkCallback(l, o);
                                }
                        }, null);
                        // True means creation was requested, not that a link exists. When MaxLinks
                        // refuses the link, cacheLink reports a null link to the callback and this
                        // still returns true.
                        return true;
                }
        }

        /**
        * Creates a new link for the specified peer and returns a value indicating whether the request was successful.
        */
        public boolean link(String peerId) throws Exception
        {
                return this.link(peerId, null);
        }

        /**
         * Callback for locally started links. A null link means MaxLinks refused it and nothing
         * more happens; otherwise this side becomes the offerer.
         */
        final void linkCacheLinkCallback(Link link, Object state) throws Exception
        {
                if (link != null)
                {
                        this.createAndSendOffer(link);
                }
        }

        final void onAcceptFailure(AcceptFailureArgs args) throws Exception
        {
                // Failures drop the link with only the exception and every flag false, so
                // performDropLink raises down on the link and closes it.
                this.dropLink(args.getLink().getPeerId(), args.getException(), null, false, false, false, false, false, false);
        }

        final void onCreateFailure(CreateFailureArgs args) throws Exception
        {
                this.dropLink(args.getLink().getPeerId(), args.getException(), null, false, false, false, false, false, false);
        }

        /**
         * Sends the new description out through the signal provider and the listeners.
         * raiseLinkOfferAnswer already reports its own listener and send errors, and the catch
         * here only logs anything that still escapes.
         */
        final void onCreateSuccess(CreateSuccessArgs args)
        {
                try
                {
                        this.raiseLinkOfferAnswer(args.getLink(), args.getOfferAnswer());
                }
                catch (Exception e)
                {
                        Log.error("Could not raise created offer/answer.", e);
                }
        }

        /**
         * Completes cacheLink: it copies the stored peer ID and peer state onto the link, ties the
         * link to this conference, wires its events and registers it under its peer ID.
         * Registration comes before the early-candidate drain, so the replayed receiveCandidate
         * calls find the link and pass each candidate straight to addRemoteCandidate instead of
         * caching it again.
         */
        final void onLinkInitialize(Link link) throws Exception
        {
                String peerId = Global.tryCast(link.getDynamicValue(Conference._peerIdKey), String.class);
                Object peerState = link.getDynamicValue(Conference._peerStateKey);
                DoubleAction<Link, Object> callback = (DoubleAction<Link, Object>)link.getDynamicValue(Conference._callbackKey);
                // The callback is cleared from the link right after being read, so the link no
                // longer holds it once it runs below.
                link.unsetDynamicValue(Conference._callbackKey);
                // For answering links this is the remote offer passed to cacheLink; locally
                // started links stored none, and their callback ignores it.
                Object state = link.getDynamicValue(Conference._stateKey);

                link.setPeerId(peerId);
                link.setPeerState(peerState);
                link.setConference(this);
                link.copyFrom(this);
                // Events are attached before the link enters the map, so the conference's handlers
                // are in place by the time other threads can reach the link through getLink.
                this.attachEvents(link);

                // hook up link
                synchronized (_linksLock)
                {
                        HashMapExtensions.getItem(_links).put(link.getPeerId(), link);
                }

                // raise cached early candidates
                ArrayList<Candidate> candidates = null;
                synchronized (_earlyCandidatesLock)
                {
                        Holder<ArrayList<Candidate>> candidateList = new Holder<ArrayList<Candidate>>(null);
                        boolean found = HashMapExtensions.<String, ArrayList<Candidate>>tryGetValue(_earlyCandidates, link.getPeerId(), candidateList);
                        candidates = found ? candidateList.getValue() : null;
                        // The cached list is taken out of the map before the replay. A candidate
                        // queued after this point is handed over by receiveCandidate itself.
                        if (found)
                        {
                                HashMapExtensions.remove(_earlyCandidates, link.getPeerId());
                        }
                }

                // Replayed in the order the candidates were cached.
                if (candidates != null)
                {
                        for (Candidate candidate : candidates)
                        {
                                this.receiveCandidate(candidate, link.getPeerId());
                        }
                }

                // call callback
                callback.invoke(link, state);
        }

        private boolean onlyPrivateCandidates(Candidate[] candidates)
        {
                boolean onlyPrivateCandidates = true;
                for (Candidate candidate : candidates)
                {
                        if (!Global.equals(candidate.getType(), CandidateType.Private))
                        {
                                onlyPrivateCandidates = false;
                                break;
                        }
                        else
                        {
                                // Lower-casing lets IPv6 addresses written with upper-case hex
                                // match the lower-case fc and fd prefixes.
                                String address = StringExtensions.toLower(StringExtensions.split(candidate.getSdpCandidateAttribute().substring(StringExtensions.indexOf(candidate.getSdpCandidateAttribute(), "candidate:") + StringExtensions.getLength("candidate:")), new char[] { ' ' })[4]);
                                if (this.isPrivate(address))
                                {
                                        onlyPrivateCandidates = true;
                                }
                                else
                                {
                                        onlyPrivateCandidates = false;
                                        break;
                                }
                        }
                }
                return onlyPrivateCandidates;
        }

        /**
         * Same scan over types alone: true unless some entry is not CandidateType.Private; an
         * empty array also gives true.
         */
        private boolean onlyPrivateCandidateTypes(CandidateType[] candidateTypes)
        {
                boolean onlyPrivateCandidates = true;
                for (CandidateType candidateType : candidateTypes)
                {
                        if (!Global.equals(candidateType, CandidateType.Private))
                        {
                                onlyPrivateCandidates = false;
                                break;
                        }
                        else
                        {
                                onlyPrivateCandidates = true;
                        }
                }
                return onlyPrivateCandidates;
        }

        /**
         * Does the actual removal. The link leaves the map first, so getLink, the send methods and
         * isLinked stop seeing it before any down handler runs. alreadyDown is set only by
         * processOnLinkDown, where the link has already gone down, so only the map entry and the
         * event wiring are removed. Otherwise, down is raised with all the flags, the handlers are
         * detached, and the link is closed with the reason.
         */
        private boolean performDropLink(String peerId, Exception error, String reason, boolean timedOut, boolean alreadyDown, boolean switchingRoles, boolean deadStreamDetected, boolean relayFailureDetected, boolean newOfferReceived) throws Exception
        {
                Link link = this.getLink(peerId);
                if (link == null)
                {
                        // False means no link is registered for this peer, and dropLink passes
                        // that back to callers such as unlink.
                        return false;
                }
                else
                {
                        // unhook link
                        synchronized (_linksLock)
                        {
                                HashMapExtensions.remove(_links, peerId);
                        }

                        // raise down and close unless the link is already down
                        if (!alreadyDown)
                        {
                                link.raiseDown(error, reason, timedOut, switchingRoles, deadStreamDetected, relayFailureDetected, newOfferReceived);
                        }
                        // Detaching after raiseDown keeps the conference's handlers attached while
                        // the link raises its down event. Detaching before close means events
                        // raised while closing no longer reach the conference.
                        this.detachEvents(link);
                        if (!alreadyDown)
                        {
                                link.close(new CloseArgs(reason));
                        }
                        return true;
                }
        }

        final void processOnLinkCandidate(LinkCandidateArgs args)
        {
                // The candidate, local-address and RTP/RTCP/SCTP wrappers log failures instead of
                // letting an exception escape back into the link. The down, init and up handlers
                // below have no such catch.
                try
                {
                        this.raiseLinkCandidate(args);
                }
                catch (Exception e)
                {
                        Log.error("Could not raise link candidate.", e);
                }
        }

        final void processOnLinkDown(LinkDownArgs args) throws Exception
        {
                // Listeners hear the down event first. The drop then runs with alreadyDown set, so
                // the link is not told to go down or close a second time, and the link's own role,
                // dead-stream, relay and new-offer flags are passed through.
                this.raiseLinkDown(args);
                this.dropLink(args.getLink().getPeerId(), args.getException(), args.getReason(), false, true, args.getIsSwitchingRoles(), args.getDeadStreamDetected(), args.getRelayFailureDetected(), args.getNewOfferReceived());
        }

        final void processOnLinkInit(LinkInitArgs args)
        {
                // No catch is needed here because raiseLinkInit already reports listener failures
                // itself.
                this.raiseLinkInit(args);
        }

        final void processOnLinkLocalAddresses(LinkLocalAddressesArgs args)
        {
                try
                {
                        this.raiseLinkLocalAddresses(args);
                }
                catch (Exception e)
                {
                        Log.error("Could not raise link local addresses.", e);
                }
        }

        final void processOnLinkReceiveRTCP(LinkReceiveRTCPArgs args)
        {
                try
                {
                        this.raiseLinkReceiveRTCP(args);
                }
                catch (Exception e)
                {
                        Log.error("Could not raise link-received RTCP packets.", e);
                }
        }

        final void processOnLinkReceiveRTP(LinkReceiveRTPArgs args)
        {
                try
                {
                        this.raiseLinkReceiveRTP(args);
                }
                catch (Exception e)
                {
                        Log.error("Could not raise link-received RTP packets.", e);
                }
        }

        final void processOnLinkReceiveSCTP(LinkReceiveSCTPArgs args)
        {
                try
                {
                        this.raiseLinkReceiveSCTP(args);
                }
                catch (Exception e)
                {
                        Log.error("Could not raise link-received SCTP packets.", e);
                }
        }

        /**
         * Up is reported only when the peer's timer is found and stop() returns true; a false
         * result from stop() makes the link close instead, and with no timer registered nothing is
         * raised. Removing the timer before stopping it means a later dropLink for this peer takes
         * the no-timer path straight to performDropLink.
         */
        final void processOnLinkUp(LinkUpArgs args) throws Exception
        {
                TimeoutTimer timeoutTimer = this.getTimeoutTimer(args.getLink().getPeerId());
                if (timeoutTimer != null)
                {
                        this.removeTimeoutTimer(args.getLink().getPeerId());
                        if (timeoutTimer.stop())
                        {
                                this.raiseLinkUp(args);
                        }
                        else
                        {
                                args.getLink().close();
                        }
                }
        }

        final void processReceivedCandidate(ReceiveCandidateArgs args) throws Exception
        {
                // Adapters that pass signal-provider events into the public receive methods.
                this.receiveCandidate(args.getCandidate(), args.getPeerId());
        }

        final void processReceivedOfferAnswer(ReceiveOfferAnswerArgs args) throws Exception
        {
                this.receiveOfferAnswer(args.getOfferAnswer(), args.getPeerId(), args.getPeerState());
        }

        /**
         * Sends each new local candidate to the remote peer through the signal provider when one
         * is set, then notifies the listeners. A provider failure goes to raiseUnhandledException
         * and is rethrown asynchronously only if no handler marks it handled; either way the
         * listeners are still notified afterwards.
         */
        private void raiseLinkCandidate(LinkCandidateArgs args)
        {
                if (this.getSignalProvider() != null)
                {
                        try
                        {
                                SendCandidateArgs sargs = new SendCandidateArgs();
                                sargs.setCandidate(args.getCandidate());
                                sargs.setPeerId(args.getLink().getPeerId());
                                sargs.setPeerState(args.getLink().getPeerState());
                                this.getSignalProvider().sendCandidate(sargs);
                        }
                        catch (Exception e)
                        {
                                if (!this.raiseUnhandledException(e))
                                {
                                        AsyncException.asyncThrow(e, "SignalProvider -> SendOfferAnswer");
                                }
                        }
                }

                // Each raise method stamps the conference and its dynamic properties on the args
                // before invoking the listeners.
                args.setConference(this);
                args.setDynamicProperties(this.getDynamicProperties());

                SingleAction<LinkCandidateArgs> onLinkCandidate = _onLinkCandidate;
                if (onLinkCandidate != null)
                {
                        try
                        {
                                onLinkCandidate.invoke(args);
                        }
                        catch (Exception e)
                        {
                                if (!this.raiseUnhandledException(e))
                                {
                                        AsyncException.asyncThrow(e, "Conference -> OnLinkCandidate");
                                }
                        }
                }
        }

        private void raiseLinkDown(LinkDownArgs args)
        {
                // Notifies listeners only; processOnLinkDown performs the drop itself after this
                // returns.
                args.setConference(this);
                args.setDynamicProperties(this.getDynamicProperties());

                SingleAction<LinkDownArgs> onLinkDown = _onLinkDown;
                if (onLinkDown != null)
                {
                        try
                        {
                                onLinkDown.invoke(args);
                        }
                        catch (Exception e)
                        {
                                if (!this.raiseUnhandledException(e))
                                {
                                        AsyncException.asyncThrow(e, "Conference -> OnLinkDown");
                                }
                        }
                }
        }

        private void raiseLinkInit(LinkInitArgs args)
        {
                args.setConference(this);
                args.setDynamicProperties(this.getDynamicProperties());

                SingleAction<LinkInitArgs> onLinkInit = _onLinkInit;
                if (onLinkInit != null)
                {
                        try
                        {
                                onLinkInit.invoke(args);
                        }
                        catch (Exception e)
                        {
                                if (!this.raiseUnhandledException(e))
                                {
                                        AsyncException.asyncThrow(e, "Conference -> OnLinkInit");
                                }
                        }
                }
        }

        private void raiseLinkLocalAddresses(LinkLocalAddressesArgs args)
        {
                args.setConference(this);
                args.setDynamicProperties(this.getDynamicProperties());

                SingleAction<LinkLocalAddressesArgs> onLinkLocalAddresses = _onLinkLocalAddresses;
                if (onLinkLocalAddresses != null)
                {
                        try
                        {
                                onLinkLocalAddresses.invoke(args);
                        }
                        catch (Exception e)
                        {
                                if (!this.raiseUnhandledException(e))
                                {
                                        AsyncException.asyncThrow(e, "Conference -> OnLinkLocalAddresses");
                                }
                        }
                }
        }

        /**
         * Unlike the other raise methods, this one builds its own args. The signal provider gets
         * the description with the link's peer ID and peer state first, then listeners get it
         * together with the link, and each step's failure is reported separately.
         */
        private void raiseLinkOfferAnswer(Link link, OfferAnswer offerAnswer)
        {
                if (this.getSignalProvider() != null)
                {
                        try
                        {
                                SendOfferAnswerArgs args = new SendOfferAnswerArgs();
                                args.setOfferAnswer(offerAnswer);
                                args.setPeerId(link.getPeerId());
                                args.setPeerState(link.getPeerState());
                                this.getSignalProvider().sendOfferAnswer(args);
                        }
                        catch (Exception e)
                        {
                                if (!this.raiseUnhandledException(e))
                                {
                                        AsyncException.asyncThrow(e, "SignalProvider -> SendOfferAnswer");
                                }
                        }
                }

                SingleAction<LinkOfferAnswerArgs> onLinkOfferAnswer = _onLinkOfferAnswer;
                if (onLinkOfferAnswer != null)
                {
                        try
                        {
                                LinkOfferAnswerArgs args = new LinkOfferAnswerArgs();
                                args.setConference(this);
                                args.setLink(link);
                                args.setOfferAnswer(offerAnswer);
                                args.setDynamicProperties(this.getDynamicProperties());
                                onLinkOfferAnswer.invoke(args);
                        }
                        catch (Exception e)
                        {
                                if (!this.raiseUnhandledException(e))
                                {
                                        AsyncException.asyncThrow(e, "Conference -> OnLinkOfferAnswer");
                                }
                        }
                }
        }

        private void raiseLinkReceiveRTCP(LinkReceiveRTCPArgs args)
        {
                args.setConference(this);
                args.setDynamicProperties(this.getDynamicProperties());

                SingleAction<LinkReceiveRTCPArgs> onLinkReceiveRTCP = _onLinkReceiveRTCP;
                if (onLinkReceiveRTCP != null)
                {
                        try
                        {
                                onLinkReceiveRTCP.invoke(args);
                        }
                        catch (Exception e)
                        {
                                if (!this.raiseUnhandledException(e))
                                {
                                        AsyncException.asyncThrow(e, "Conference -> OnLinkReceiveRTCP");
                                }
                        }
                }
        }

        private void raiseLinkReceiveRTP(LinkReceiveRTPArgs args)
        {
                args.setConference(this);
                args.setDynamicProperties(this.getDynamicProperties());

                SingleAction<LinkReceiveRTPArgs> onLinkReceiveRTP = _onLinkReceiveRTP;
                if (onLinkReceiveRTP != null)
                {
                        try
                        {
                                onLinkReceiveRTP.invoke(args);
                        }
                        catch (Exception e)
                        {
                                if (!this.raiseUnhandledException(e))
                                {
                                        AsyncException.asyncThrow(e, "Conference -> OnLinkReceiveRTP");
                                }
                        }
                }
        }

        private void raiseLinkReceiveSCTP(LinkReceiveSCTPArgs args)
        {
                args.setConference(this);
                args.setDynamicProperties(this.getDynamicProperties());

                SingleAction<LinkReceiveSCTPArgs> onLinkReceiveSCTP = _onLinkReceiveSCTP;
                if (onLinkReceiveSCTP != null)
                {
                        try
                        {
                                onLinkReceiveSCTP.invoke(args);
                        }
                        catch (Exception e)
                        {
                                if (!this.raiseUnhandledException(e))
                                {
                                        AsyncException.asyncThrow(e, "Conference -> OnLinkReceiveSCTP");
                                }
                        }
                }
        }

        private void raiseLinkUp(LinkUpArgs args)
        {
                args.setConference(this);
                args.setDynamicProperties(this.getDynamicProperties());

                SingleAction<LinkUpArgs> onLinkUp = _onLinkUp;
                if (onLinkUp != null)
                {
                        try
                        {
                                onLinkUp.invoke(args);
                        }
                        catch (Exception e)
                        {
                                if (!this.raiseUnhandledException(e))
                                {
                                        AsyncException.asyncThrow(e, "Conference -> OnLinkUp");
                                }
                        }
                }
        }

        private boolean raiseUnhandledException(Exception exception)
        {
                // Returns the Handled flag set by the unhandled-exception listeners, or false when
                // none is registered. A listener that throws is rethrown asynchronously, but its
                // flag is still read, so a listener that sets Handled and then throws still makes
                // this return true.
                boolean handled = false;
                SingleAction<UnhandledExceptionArgs> onUnhandledException = _onUnhandledException;
                if (onUnhandledException != null)
                {
                        UnhandledExceptionArgs args = new UnhandledExceptionArgs();
                        args.setException(exception);
                        try
                        {
                                onUnhandledException.invoke(args);
                        }
                        catch (Exception e)
                        {
                                AsyncException.asyncThrow(e, "Conference -> OnUnhandledException");
                        }
                        handled = args.getHandled();
                }
                return handled;
        }

        /**
        * Processes an RTC candidate received from a signalling server. Candidates for peers without a link are cached until the link exists.
        */
        public void receiveCandidate(Candidate candidate, String peerId) throws Exception
        {
                // Looked up without holding _earlyCandidatesLock, which is why the recheck below
                // is needed.
                Link link = this.getLink(peerId);
                if (link == null)
                {
                        // cache candidates for later
                        synchronized (_earlyCandidatesLock)
                        {
                                Holder<ArrayList<Candidate>> candidateList = new Holder<ArrayList<Candidate>>(null);
                                boolean found = HashMapExtensions.<String, ArrayList<Candidate>>tryGetValue(_earlyCandidates, peerId, candidateList);
                                ArrayList<Candidate> candidates = found ? candidateList.getValue() : null;
                                // The first early candidate for a peer creates its list, and later
                                // ones append to it.
                                if (candidates == null)
                                {
                                        candidates = new ArrayList<Candidate>();
                                        HashMapExtensions.getItem(_earlyCandidates).put(peerId, candidates);
                                }
                                candidates.add(candidate);
                        }
                        Log.debug("Candidate cached for future link that does not yet exist.");
                        // The link may have registered and drained the queue meanwhile; if so,
                        // whatever is still queued is handed to it here.
                        link = this.getLink(peerId);
                        if (link != null)
                        {
                                ArrayList<Candidate> queued = null;
                                synchronized (_earlyCandidatesLock)
                                {
                                        Holder<ArrayList<Candidate>> queuedList = new Holder<ArrayList<Candidate>>(null);
                                        boolean found = HashMapExtensions.<String, ArrayList<Candidate>>tryGetValue(_earlyCandidates, peerId, queuedList);
                                        // The whole queued list is taken out, including the
                                        // candidate just added. Both this path and
                                        // onLinkInitialize take and remove under the same lock, so
                                        // each list is delivered by only one of them.
                                        if (found)
                                        {
                                                queued = queuedList.getValue();
                                                HashMapExtensions.remove(_earlyCandidates, peerId);
                                        }
                                }
                                if (queued != null)
                                {
                                        for (Candidate queuedCandidate : queued)
                                        {
                                                link.addRemoteCandidate(queuedCandidate);
                                        }
                                }
                        }
                }
                else
                {
                        // A registered link gets the candidate at once, and nothing is cached.
                        link.addRemoteCandidate(candidate);
                }
        }

        /**
        * Processes an offer or answer received from a signalling server. If offer/answer was an offer, also generates an answer.
        */
        public void receiveOfferAnswer(final OfferAnswer offerAnswer, String peerId) throws Exception
        {
                // The success result is discarded and the peer state is null.
                this.receiveOfferAnswer(offerAnswer, peerId, null);
        }

        /**
        * Processes an offer or answer received from a signalling server, and returns an value indicating whether the operation succeeded. If offer/answer was an offer, also generates an answer.
        * Peer state may also be provided, and optional, custom state (e.g. username).
        */
        public boolean receiveOfferAnswer(final OfferAnswer offerAnswer, String peerId, Object peerState) throws Exception
        {
                // Held for the whole decision, so the lookup, any drop and the new link request
                // form one step with respect to link() and other incoming offers. getLink,
                // dropLink and cacheLink re-enter the lock, which Java's reentrant monitors allow.
                synchronized (_linksLock)
                {
                        Link link = this.getLink(peerId);

                        // An offer leads to a new answering link unless the tie-break below
                        // rejects it; an answer only completes an existing link.
                        if (offerAnswer.getIsOffer())
                        {
                                if (link != null)
                                {
                                        // An open link is replaced: it is dropped with
                                        // newOfferReceived set, and a fresh answering link is
                                        // created below.
                                        if (link.getIsOpened())
                                        {
                                                // renegotiating existing link
                                                this.dropLink(peerId, new Exception("Peer is offering new link."), null, false, false, false, false, false, true);
                                        }
                                        else if (offerAnswer.getTieBreaker() != null && link.getTieBreaker().compareTo(offerAnswer.getTieBreaker()) > 0)
                                        {
                                                // Resolves the case where both sides have sent
                                                // offers: the side whose tie-breaker compares
                                                // greater keeps its offer. Example: when the local
                                                // tie-breaker is greater than the remote one,
                                                // compareTo is positive, so the remote offer is
                                                // ignored and false is returned. An offer without a
                                                // tie-breaker skips this test, and the local link is
                                                // dropped instead.
                                                Log.debug("Competing offer detected/ignored. Other side will switch to answering role.");
                                                return false;
                                        }
                                        else
                                        {
                                                // Otherwise this side gives up its pending offer:
                                                // the drop is flagged as switching roles, then a new
                                                // answering link is created from the remote offer.
                                                this.dropLink(peerId, new Exception("Competing offer detected. Switching to answering role."), "Competing offer detected. Switching to answering role.", false, false, true, false, false, false);
                                        }
                                }
                                // The offer travels as callback state and comes back in
                                // receiveOfferAnswerCacheLinkCallback, which accepts it and then
                                // creates the answer.
                                this.cacheLink(peerId, peerState, new DoubleAction<Link, Object>()
                                {
                                        public void invoke(Link l, Object o) throws Exception
                                        {
                                                Conference.this.receiveOfferAnswerCacheLinkCallback(l, o);
                                        }
                                }, offerAnswer);
                        }
                        else if (link == null)
                        {
                                // An answer for a peer with no registered link is only logged, and
                                // false is returned.
                                Log.warn("Answer received, but no link exists!");
                                return false;
                        }
                        else
                        {
                                // No success callback is passed: accepting the answer ends
                                // negotiation on the offering side, and nothing further is
                                // created.
                                this.accept(link, offerAnswer, null);
                        }

                        // Also true when MaxLinks refused the new answering link, because
                        // cacheLink reports that only through its callback.
                        return true;
                }
        }

        final void receiveOfferAnswerCacheLinkAcceptCallback(AcceptSuccessArgs args) throws Exception
        {
                this.createAndSendAnswer(args.getLink());
        }
        final void receiveOfferAnswerCacheLinkCallback(Link link, Object state) throws Exception
        {
                // A null link means MaxLinks refused the answering link, so the offer goes
                // unanswered. Otherwise the offer is accepted first, and the answer is created
                // only after the accept succeeds.
                if (link != null)
                {
                        this.accept(link, (OfferAnswer)state, new SingleAction<AcceptSuccessArgs>()
                        {
                                public void invoke(AcceptSuccessArgs a) throws Exception
                                {
                                        Conference.this.receiveOfferAnswerCacheLinkAcceptCallback(a);
                                }
                        });
                }
        }

        private boolean removeTimeoutTimer(String peerId)
        {
                synchronized (_timeoutTimersLock)
                {
                        // Returns what HashMapExtensions.remove reports; the callers here ignore
                        // it.
                        return HashMapExtensions.remove(_timeoutTimers, peerId);
                }
        }

        /**
        * Sends an RTCP packet set using the specified stream.
        */
        public IntegerMap sendRTCP(Stream stream, RTCPPacket packet) throws Exception
        {
                return this.sendRTCP(stream, new RTCPPacket[] { packet });
        }

        /**
        * Sends an RTCP packet set to the specified peer using the specified stream (see the Peers property for a complete list of all peer IDs), and returns a value indicating whether the operation succeeded.
        */
        public int sendRTCP(Stream stream, RTCPPacket packet, String peerId) throws Exception
        {
                return this.sendRTCP(stream, new RTCPPacket[] { packet }, peerId);
        }

        /**
        * Sends an RTCP packet set to the specified peer using the specified stream (see the Peers property for a complete list of all peer IDs), and returns a value indicating whether the operation succeeded.
        */
        public int sendRTCP(Stream stream, RTCPPacket[] packets, String peerId) throws Exception
        {
                Link link = this.getLink(peerId);
                // -1 marks a peer with no registered link; otherwise the link's own result is
                // returned.
                return link != null ? link.sendRTCP(stream, packets) : -1;
        }

        /**
        * Sends an RTCP packet set using the specified stream.
        */
        public IntegerMap sendRTCP(Stream stream, RTCPPacket[] packets) throws Exception
        {
                // Sends over a snapshot of the links, and the returned map gives each peer ID that
                // link's result. Links added or dropped during the loop do not change which links
                // are sent to, and an exception from any link's sendRTCP propagates out of the
                // loop.
                Link[] links = this.getLinks();
                IntegerMap results = new IntegerMap();
                for (Link link : links)
                {
                        HashMapExtensions.getItem(results).put(link.getPeerId(), link.sendRTCP(stream, packets));
                }
                return results;
        }

        /**
        * Sends an RTP packet using the specified stream and format to the specified peer (see the Peers property for a complete list of all peer IDs), and returns a value indicating whether the operation succeeded.
        */
        public int sendRTP(Stream stream, StreamFormat format, RTPPacket packet, String peerId) throws Exception
        {
                Link link = this.getLink(peerId);
                return link != null ? link.sendRTP(stream, format, packet) : -1;
        }

        /**
        * Sends an RTP packet using the specified stream and format.
        */
        public IntegerMap sendRTP(Stream stream, StreamFormat format, RTPPacket packet) throws Exception
        {
                // Same pattern as the all-peer sendRTCP: take a snapshot first, then record one
                // result per peer ID.
                Link[] links = this.getLinks();
                IntegerMap result = new IntegerMap();
                for (Link link : links)
                {
                        HashMapExtensions.getItem(result).put(link.getPeerId(), link.sendRTP(stream, format, packet));
                }
                return result;
        }

        /**
        * Sends SCTP data to the specified peer and returns a value indicating whether the operation succeeded.
        */
        public boolean sendSCTP(SendSCTPArgs args, String peerId)
        {
                // False only when no link is registered for the peer; the link's own send outcome
                // is not reported.
                Link link = this.getLink(peerId);
                if (link != null)
                {
                        link.sendSCTP(args);
                        return true;
                }
                else
                {
                        return false;
                }
        }

        /**
        * Sends SCTP data.
        */
        public void sendSCTP(SendSCTPArgs args)
        {
                // Sends the same args to each link in the snapshot, and no per-peer results are
                // kept.
                Link[] links = this.getLinks();
                for (Link link : links)
                {
                        link.sendSCTP(args);
                }
        }

        /**
         * Runs when a link's timer fires. It builds one exception message from the failed checks,
         * logs diagnostics, then drops the link with timedOut set. Example: with servers
         * configured and neither the peer nor the server reached, the message is the base
         * sentence, then the no-SDP sentence, then the no-STUN/TURN-response sentence.
         */
        final void timerTimeoutCallback(Object state) throws Exception
        {
                Link link = (Link)state;
                String exceptionMessage = "Link timed out before a connection could be made.";

                // Picks which server warning to use: a non-empty address list means a server was
                // expected to answer.
                boolean isUsingServer = this.getServerAddresses() != null && ArrayExtensions.getLength(this.getServerAddresses()) > 0;

                if (!link.getReachedPeer())
                {
                        String noReachedPeerMessage = "No SDP messages were received from the signalling server (the peer could not be reached).";
                        Log.warn(noReachedPeerMessage);
                        exceptionMessage = StringExtensions.format("{0} {1}", exceptionMessage, noReachedPeerMessage);
                }

                if (!link.getReachedServer())
                {
                        String noReachedServerMessage;
                        if (isUsingServer)
                        {
                                noReachedServerMessage = "No responses were received from the STUN/TURN server (the server could not be reached).";
                                Log.warn(noReachedServerMessage);
                        }
                        else
                        {
                                noReachedServerMessage = "A STUN/TURN server was not provided - make sure this device has a publicly-accessible IP address.";
                                Log.warn(noReachedServerMessage);
                        }
                        exceptionMessage = StringExtensions.format("{0} {1}", exceptionMessage, noReachedServerMessage);
                }

                // The offer/answer and candidate checks only log; they add nothing to the
                // exception message.
                if (link.getLocalOfferAnswer() == null)
                {
                        Log.error("A local offer/answer was not created!");
                }

                if (link.getRemoteOfferAnswer() == null)
                {
                        Log.error("A remote offer/answer was not received!");
                }

                // When all local candidates are Private-type, an error is logged if their
                // addresses are also in private ranges, and a warning otherwise. The length check
                // runs first, so the helpers never receive an empty array here.
                if (ArrayExtensions.getLength(link.getAllLocalCandidates()) == 0)
                {
                        Log.error("No local candidates were created!");
                }
                else if (this.onlyPrivateCandidateTypes(link.getAllLocalCandidateTypes()))
                {
                        if (this.onlyPrivateCandidates(link.getAllLocalCandidates()))
                        {
                                Log.error("All local candidates were in the private IP range.");
                        }
                        else
                        {
                                Log.warn("All local candidates were private.");
                        }
                }

                // Same diagnostics for the remote side's candidates.
                if (ArrayExtensions.getLength(link.getAllRemoteCandidates()) == 0)
                {
                        Log.error("No remote candidates were received!");
                }
                else if (this.onlyPrivateCandidateTypes(link.getAllRemoteCandidateTypes()))
                {
                        if (this.onlyPrivateCandidates(link.getAllRemoteCandidates()))
                        {
                                Log.error("All remote candidates were in the private IP range.");
                        }
                        else
                        {
                                Log.warn("All remote candidates were private.");
                        }
                }

                // timedOut makes dropLink skip stopping the timer that is now firing and go
                // straight to performDropLink.
                this.dropLink(link.getPeerId(), new Exception(exceptionMessage), null, true, false, false, false, false, false);
        }

        /**
        * Unlinks the conference from a peer and returns a value indicating whether the request was successful.
        */
        public boolean unlink(String peerId, String reason) throws Exception
        {
                // Example: reason "peer left" gives "Unlink invoked. (peer left)", while a null or
                // empty reason gives just "Unlink invoked.". The reason itself is also passed on
                // to the link's down event and close.
                String errorMessage = !StringExtensions.isNullOrEmpty(reason) ? StringExtensions.concat("Unlink invoked.", " (", reason, ")") : "Unlink invoked.";
                // Returns false when the peer has neither a timer nor a registered link.
                return this.dropLink(peerId, new Exception(errorMessage), reason, false, false, false, false, false, false);
        }

        /**
        * Unlinks the conference from a peer and returns a value indicating whether the request was successful.
        */
        public boolean unlink(String peerId) throws Exception
        {
                return this.unlink(peerId, null);
        }

        /**
        * Unlinks the conference from all peers.
        */
        public void unlinkAll(String reason) throws Exception
        {
                // Peer IDs are copied under the lock and unlinked after it is released. unlink
                // removes entries from the links map, so this loop never changes the collection it
                // walks. Links registered after the copy are not unlinked.
                ArrayList<String> peerIds = new ArrayList<String>();
                synchronized (_linksLock)
                {
                        for (String peerId : HashMapExtensions.<String, Link>getKeys(_links))
                        {
                                peerIds.add(peerId);
                        }
                }
                for (String peerId : peerIds)
                {
                        this.unlink(peerId, reason);
                }
        }

        public void unlinkAll() throws Exception
        {
                // Passes a null reason, so each link is dropped with the plain "Unlink invoked."
                // message.
                this.unlinkAll(null);
        }

}
