/*
 * Joins an ICE agent to the link's lifecycle. Initialization first resolves every configured
 * server address through DNS, filling a shared array that the agent is later built with. The agent
 * is created lazily on the first create or accept call: as the controlling initiator when
 * creating, and as controlled or controlling when accepting. Callbacks for success, failure and
 * close completion travel inside the ICE argument objects as dynamic values and are taken back out
 * in the matching on* handler. Agent events are turned into link-level raises, and received
 * packets are dispatched first to the user's Stream and then to the link.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.Dns;
import fm.DoubleAction;
import fm.EmptyAction;
import fm.Global;
import fm.Holder;
import fm.IntegerHolder;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;

import java.util.ArrayList;

/** 
 * Provides LAN/WAN video/audio communication for clients. 
 */
public class Link extends BaseLink {
	/**
	* Accepts an offer or answer to establish the Link. The provided Action 
	* will be executed when the Link is established, or when initiation fails.
	 * 
	 *  @param args The accept arguments, carrying the offer or answer.
	 *  @param success A callback function executed on success.
	 *  @param failure A callback function executed on failure.
	*/
	@Override
	void acceptInternal(AcceptArgs args, EmptyAction success, SingleAction<Exception> failure) throws Exception {
		// The agent is built only once, so a later accept reuses the role and settings chosen on
		// the first call.
		if (_agent == null) {
			ICEAgentRole agentRole = ICEAgentRole.Controlled;
			// A remote offer carrying "a=ice-lite" means the peer is an ICE lite agent, which
			// never takes the controlling role, so this full agent must control instead.
			if (StringExtensions.indexOf(args.getOfferAnswer().getSdpMessage(), "a=ice-lite") > -1) {
				agentRole = ICEAgentRole.Controlling;
			}
			// Passing false marks this side as the non-initiator; the role decided above fixes
			// which side controls connectivity checks.
			_agent = createAgent(false, agentRole);
			attachEvents();
		}

		// The ICE callbacks cannot see the caller's success and failure actions, so both are
		// stored on the args under fixed keys and read back in onAcceptInternalSuccess or
		// onAcceptInternalFailure.
		ICEAcceptArgs acceptArgs = new ICEAcceptArgs(args.getOfferAnswer());
		acceptArgs.setOnFailure(new SingleAction<ICEAcceptFailureArgs>() {
			public void invoke(ICEAcceptFailureArgs value) {
				onAcceptInternalFailure(value);
			}
		});
		acceptArgs.setOnSuccess(new SingleAction<ICEAcceptSuccessArgs>() {
			public void invoke(ICEAcceptSuccessArgs value) {
				onAcceptInternalSuccess(value);
			}
		});
		acceptArgs.setDynamicValue("success", success);
		acceptArgs.setDynamicValue("failure", failure);

		// The result arrives asynchronously through the handlers set above, not as a return value.
		_agent.accept(acceptArgs);
	}
	
	/**
	* Adds an ICE candidate to the link.
	* @param candidate The candidate.
	*/
	@Override
	void addRemoteCandidateInternal(Candidate candidate) throws Exception {
		// Requires an agent to exist, so create or accept must have run first.
		_agent.addRemoteCandidate(candidate);
	}

	/**
	 * Key under which each ICEMediaStream keeps the user's Stream, written by setStream and read
	 * by getStream.
	 */
	private static String _streamKey = "fm.icelink.stream";

	/**
	 * One slot per configured server address, in the same order, filled by dnsResolveCallback; it
	 * is handed to the agent and to each media stream, so it must be filled before the agent is
	 * created.
	 */
	private TransportAddress[] _resolvedServerAddresses;

	/**
	 * Wires all eight agent events (init, up, candidate, local addresses, RTP, RTCP, SCTP, down)
	 * to the on* methods of this link, calling each remove method before the add methods below.
	 */
	private void attachEvents() {
		_agent.removeOnInit(new SingleAction<ICEAgentInitArgs>() {
			public void invoke(ICEAgentInitArgs value) {
				onAgentInit(value);
			}
		});
		_agent.removeOnUp(new SingleAction<ICEAgentUpArgs>() {
			public void invoke(ICEAgentUpArgs value) {
				// The anonymous invoke cannot throw checked exceptions, so the Exception from
				// onAgentUp is rethrown wrapped in a RuntimeException; the RTP, RTCP and SCTP
				// handlers do the same.
				try {
					onAgentUp(value);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		});
		_agent.removeOnCandidate(new SingleAction<ICEAgentCandidateArgs>() {
			public void invoke(ICEAgentCandidateArgs value) {
				onAgentCandidate(value);
			}
		});
		_agent.removeOnLocalAddresses(new SingleAction<ICEAgentLocalAddressesArgs>() {
			public void invoke(ICEAgentLocalAddressesArgs value) {
				onAgentLocalAddresses(value);
			}
		});
		_agent.removeOnReceiveRTP(new SingleAction<ICEAgentReceiveRTPArgs>() {
			public void invoke(ICEAgentReceiveRTPArgs value) {
				try {
					onAgentReceiveRTP(value);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		});
		_agent.removeOnReceiveRTCP(new SingleAction<ICEAgentReceiveRTCPArgs>() {
			public void invoke(ICEAgentReceiveRTCPArgs value) {
				try {
					onAgentReceiveRTCP(value);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		});
		_agent.removeOnReceiveSCTP(new SingleAction<ICEAgentReceiveSCTPArgs>() {
			public void invoke(ICEAgentReceiveSCTPArgs value) {
				try {
					onAgentReceiveSCTP(value);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		});
		_agent.removeOnDown(new SingleAction<ICEAgentDownArgs>() {
			public void invoke(ICEAgentDownArgs value) {
				onAgentDown(value);
			}
		});

		_agent.addOnInit(new SingleAction<ICEAgentInitArgs>() {
			public void invoke(ICEAgentInitArgs value) {
				onAgentInit(value);
			}
		});
		_agent.addOnUp(new SingleAction<ICEAgentUpArgs>() {
			public void invoke(ICEAgentUpArgs value) {
				try {
					onAgentUp(value);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		});
		_agent.addOnCandidate(new SingleAction<ICEAgentCandidateArgs>() {
			public void invoke(ICEAgentCandidateArgs value) {
				onAgentCandidate(value);
			}
		});
		_agent.addOnLocalAddresses(new SingleAction<ICEAgentLocalAddressesArgs>() {
			public void invoke(ICEAgentLocalAddressesArgs value) {
				onAgentLocalAddresses(value);
			}
		});
		_agent.addOnReceiveRTP(new SingleAction<ICEAgentReceiveRTPArgs>() {
			public void invoke(ICEAgentReceiveRTPArgs value) {
				try {
					onAgentReceiveRTP(value);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		});
		_agent.addOnReceiveRTCP(new SingleAction<ICEAgentReceiveRTCPArgs>() {
			public void invoke(ICEAgentReceiveRTCPArgs value) {
				try {
					onAgentReceiveRTCP(value);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		});
		_agent.addOnReceiveSCTP(new SingleAction<ICEAgentReceiveSCTPArgs>() {
			public void invoke(ICEAgentReceiveSCTPArgs value) {
				try {
					onAgentReceiveSCTP(value);
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
			}
		});
		_agent.addOnDown(new SingleAction<ICEAgentDownArgs>() {
			public void invoke(ICEAgentDownArgs value) {
				onAgentDown(value);
			}
		});
	}
	
	/**
	* Closes the Link, cleaning up all resources.
	 * @param args Close arguments.
	*/
	@Override
	void closeInternal(CloseArgs args, SingleAction<Exception> complete) {
		// With no agent there is nothing to disconnect, so completion is reported at once with a
		// null exception.
		if (_agent == null) {
			complete.invoke(null);
		}
		else {
			// The caller's complete action rides on the disconnect args and is invoked from
			// onDisconnectComplete with whatever exception the agent reports.
			ICEDisconnectArgs disconnectArgs = new ICEDisconnectArgs(args.getReason());
			disconnectArgs.setOnComplete(new SingleAction<ICEDisconnectCompleteArgs>() {
				public void invoke(ICEDisconnectCompleteArgs value) {
					onDisconnectComplete(value);
				}
			});
			disconnectArgs.setDynamicValue("complete", complete);
			_agent.disconnect(disconnectArgs);
		}
	}

	/**
	 * Stays null until the first createInternal or acceptInternal call; several methods check it
	 * before touching the agent.
	 */
	private ICEAgent _agent = null;
	
	/**
	 * Gathers every setting from the base link into the agent; the early-candidate flag is true
	 * only when the candidate mode is Early. getMediaStreams also attaches each user Stream to its
	 * ICE stream as a side effect.
	 */
	private ICEAgent createAgent(boolean initiator, ICEAgentRole agentRole) throws Exception {
		return new ICEAgent(initiator, agentRole, 
			_resolvedServerAddresses,
			getMediaStreams(),
			super.getRelayUsernames(),
			super.getRelayRealms(),
			super.getRelayPasswords(),
			super.getDtlsCertificate(),
			super.getDtlsCipherSuites(),
			super.getDtlsServerMinVersion(),
			super.getDtlsServerMaxVersion(),
			super.getDtlsClientVersion(),
			super.getIceUsernameFragment(),
			super.getIcePassword(),
			super.getCname(),
			Global.equals(super.getCandidateMode(), CandidateMode.Early),
			super.getEarlyCandidatesTimeout(),
			super.getVirtualAdapters(),
			super.getSuppressPrivateCandidates(),
			super.getSuppressPublicCandidates(),
			super.getSuppressRelayCandidates(),
			super.getDisableAutomaticReports(),
			super.getKeepAliveInterval());
	}
	
	/**
	* Generates an offer or answer which should be sent down the signalling channel to the remote client.
	 * @param success A callback function executed on success.
	 * @param failure A callback function executed on failure.
	*/
	@Override
	void createInternal(CreateArgs args, SingleAction<OfferAnswer> success, SingleAction<Exception> failure) throws Exception {
		if (_agent == null) {
			// The side that creates the first offer is the initiator and always takes the
			// controlling role.
			_agent = createAgent(true, ICEAgentRole.Controlling);
			attachEvents();
		}

		ICECreateArgs createArgs = new ICECreateArgs();
		createArgs.setOnFailure(new SingleAction<ICECreateFailureArgs>() {
			public void invoke(ICECreateFailureArgs value) {
				onCreateInternalFailure(value);
			}
		});
		createArgs.setOnSuccess(new SingleAction<ICECreateSuccessArgs>() {
			public void invoke(ICECreateSuccessArgs value) {
				onCreateInternalSuccess(value);
			}
		});
		// Same callback hand-off as in acceptInternal, read back by onCreateInternalSuccess or
		// onCreateInternalFailure.
		createArgs.setDynamicValue("success", success);
		createArgs.setDynamicValue("failure", failure);

		_agent.create(createArgs);
	}

	/**
	 * Number of DNS lookups still pending; set before any lookup starts and counted down under
	 * _resolvesRemainingLock.
	 */
	private int _resolvesRemaining = 0;

	private Object _resolvesRemainingLock = new Object();

	/**
	 * Runs once per server address with that address's state, stores the resolved address in its
	 * own slot, and lets only the call that brings the pending count to zero report completion.
	 */
	final void dnsResolveCallback(String[] ipAddresses, Object state) {
		LinkInitializeState initState = (LinkInitializeState)state;

		if (ipAddresses == null || ArrayExtensions.getLength(ipAddresses) == 0) {
			String ipAddress = "127.0.0.1";

			if (TransportAddress.isIPAddress(initState.getHost())) {
				ipAddress = initState.getHost();
			}
			else {
				Log.errorFormat("Server address '{0}' could not be resolved. Defaulting to '{1}'.", new String[] {
					initState.getHost(), ipAddress });
			}

			ipAddresses = new String[] { ipAddress };
		}

		// Only the first resolved address is used; the port comes from the parsed server string.
		TransportAddress serverAddress = new TransportAddress(ipAddresses[0], initState.getPort()); /* host, port */

		// Logs only when the host text differs from the address's string form.
		if (!Global.equals(initState.getHost(), serverAddress.toString())) {
			Log.infoFormat("Server address '{0}' resolved to {1}.", new String[] { initState.getHost(),
				serverAddress.toString() });
		}

		// Callbacks may arrive on different threads, so the slot write and the decrement share one
		// lock. With three servers the counts go 3, 2, 1, 0, and only the callback that reaches 0
		// reaches the completion step.
		synchronized (_resolvesRemainingLock) {
			_resolvedServerAddresses[initState.getIndex()] = serverAddress;

			_resolvesRemaining--;
			if (_resolvesRemaining > 0) {
				return;
			}
		}

		// A null complete action is allowed and simply skipped.
		if (initState.getComplete() != null) {
			initState.getComplete().invoke(this);
		}
	}

	/**
	 * The negotiated stream is picked by mediaIndex only when the array exists and the index is in
	 * range, otherwise null is passed on. The stream-level event fires before the link-level one.
	 */
	private void doRaiseReceiveRTCP(RTCPPacket[] packets, ICEMediaStream iceMediaStream, int streamIndex, int mediaIndex) throws Exception {
		// Link-level handlers get a Stream converted from the ICE stream, while the stream-level
		// event goes to the Stream stored by setStream.
		Stream stream = Stream.fromICEMediaStream(iceMediaStream);
		Stream negotiatedStream = null;

		Stream[] negotiatedStreams = super.getNegotiatedStreams();
		if (negotiatedStreams != null && mediaIndex < ArrayExtensions.getLength(negotiatedStreams)) {
			negotiatedStream = negotiatedStreams[mediaIndex];
		}

		//raise media stream event
		getStream(iceMediaStream).doRaiseReceiveRTCP(this, packets, streamIndex, mediaIndex, negotiatedStream);

		//raise link level event
		super.raiseReceiveRTCP(packets, stream, streamIndex, mediaIndex, negotiatedStream);
	}

	/**
	 * Same dispatch as doRaiseReceiveRTCP, plus the format matched from the packet's payload type,
	 * which may be null.
	 */
	private void doRaiseReceiveRTP(RTPPacket packet, ICEMediaStream iceMediaStream, ICEMediaFormat iceMediaFormat, int streamIndex, int mediaIndex) throws Exception {
		Stream stream = Stream.fromICEMediaStream(iceMediaStream);
		StreamFormat streamFormat = getMatchingStreamFormat(stream, iceMediaFormat);
		Stream negotiatedStream = null;

		Stream[] negotiatedStreams = super.getNegotiatedStreams();
		if (negotiatedStreams != null && mediaIndex < ArrayExtensions.getLength(negotiatedStreams)) {
			negotiatedStream = negotiatedStreams[mediaIndex];
		}

		//raise media stream event
		getStream(iceMediaStream).doRaiseReceiveRTP(this, packet, streamIndex, mediaIndex, negotiatedStream, streamFormat);

		//raise link level event
		super.raiseReceiveRTP(packet, stream, streamIndex, mediaIndex, negotiatedStream, streamFormat);
	}

	/**
	 * Same dispatch as doRaiseReceiveRTCP, carrying the SCTP message and its channel index.
	 */
	private void doRaiseReceiveSCTP(SCTPMessage message, int channelIndex, ICEMediaStream iceMediaStream, int streamIndex, int mediaIndex) throws Exception {
		Stream stream = Stream.fromICEMediaStream(iceMediaStream);
		Stream negotiatedStream = null;

		Stream[] negotiatedStreams = super.getNegotiatedStreams();
		if (negotiatedStreams != null && mediaIndex < ArrayExtensions.getLength(negotiatedStreams)) {
			negotiatedStream = negotiatedStreams[mediaIndex];
		}

		//raise media stream event
		getStream(iceMediaStream).doRaiseReceiveSCTP(this, message, channelIndex, streamIndex, mediaIndex, negotiatedStream);

		//raise link level event
		super.raiseReceiveSCTP(message, channelIndex, stream, streamIndex, mediaIndex, negotiatedStream);
	}

	/**
	 * Server reflexive and peer reflexive both map to Public, relayed maps to Relay, and any other
	 * value, such as a host candidate, maps to Private.
	 */
	private CandidateType getCandidateTypeFromSDP(String sdpCandidateType) {
		if (Global.equals(sdpCandidateType, SDPCandidateType.getServerReflexive())) {
			return CandidateType.Public;
		}
		else if (Global.equals(sdpCandidateType, SDPCandidateType.getPeerReflexive())) {
			return CandidateType.Public;
		}
		else if (Global.equals(sdpCandidateType, SDPCandidateType.getRelayed())) {
			return CandidateType.Relay;
		}
		else {
			return CandidateType.Private;
		}
	}

	/**
	* (Debug) Gets a flag indicating whether or not the link is relayed (as opposed to direct peer-to-peer).
	*/
	public boolean getIsRelayed() throws Exception {
		// True as soon as any stream reports relayed; a null or empty result from
		// getIsStreamRelayed gives false.
		boolean relayed = false;
		
		boolean[] streamsRelayed = getIsStreamRelayed();
		if (streamsRelayed != null) {
			for (int i = 0; i < ArrayExtensions.getLength(streamsRelayed); i++) {
				if (streamsRelayed[i]) {
					relayed = true;
					break;
				}
			}
		}
		return relayed;
	}

	/**
	* (Debug) Gets a flag indicating whether each stream is relayed (as opposed to direct peer-to-peer).
	*/
	public boolean[] getIsStreamRelayed() throws Exception {
		// The two lists hold one entry per component with an active pair, so equal lengths let the
		// same index be compared on both sides.
		CandidateType[] localCandidateTypes = getLocalCandidateTypes();
		CandidateType[] remoteCandidateTypes = getRemoteCandidateTypes();
		boolean[] relayedStreams = null;
		
		// When the lengths differ the result is null rather than a partial array.
		if (ArrayExtensions.getLength(localCandidateTypes) == ArrayExtensions.getLength(remoteCandidateTypes)) {
			relayedStreams = new boolean[ArrayExtensions.getLength(localCandidateTypes)];
			for (int i = 0; i < ArrayExtensions.getLength(relayedStreams); i++) {
				// A stream counts as relayed if either end uses a relay; for example local
				// [Private, Relay] and remote [Public, Public] give [false, true].
				relayedStreams[i] = Global.equals(localCandidateTypes[i], CandidateType.Relay) || Global.equals(remoteCandidateTypes[i], CandidateType.Relay);
			}
		}
		return relayedStreams;
	}

	/**
	* (Debug) Gets a list of the local candidates actively in use.
	*/
	public Candidate[] getLocalCandidates() throws Exception {
		// One entry per component that has an active pair with a non-null local candidate; an
		// empty array when there is no agent or no streams.
		ArrayList<Candidate> candidateList = new ArrayList<Candidate>();
		if (_agent != null && _agent.getMediaStreams() != null) {
			for (ICEMediaStream iceMediaStream : _agent.getMediaStreams()) {
				for (ICEComponent iceComponent : iceMediaStream.getComponents()) {
					if (iceComponent.getActiveCandidatePair() != null) {
						ICECandidate iceCandidate = iceComponent.getActiveCandidatePair().getLocalCandidate();
						if (iceCandidate != null) {
							Candidate candidate = iceCandidate.toCandidate();

							candidateList.add(candidate);
						}
					}
				}
			}
		}
		return (Candidate[])candidateList.toArray(new Candidate[0]);
	}

	/**
	* (Debug) Gets the type of each local candidate actively in use.
	*/
	public CandidateType[] getLocalCandidateTypes() throws Exception {
		// Unlike getLocalCandidates, no null check is made on the candidate itself; every
		// component with an active pair adds one type.
		ArrayList<CandidateType> candidateTypeList = new ArrayList<CandidateType>();
		if (_agent != null && _agent.getMediaStreams() != null) {
			for (ICEMediaStream iceMediaStream : _agent.getMediaStreams()) {
				for (ICEComponent iceComponent : iceMediaStream.getComponents()) {
					if (iceComponent.getActiveCandidatePair() != null) {
						String sdpCandidateType = SDPCandidateType.getCandidateTypeForCandidate(iceComponent.getActiveCandidatePair().getLocalCandidate());
						CandidateType candidateType = getCandidateTypeFromSDP(sdpCandidateType);

						candidateTypeList.add(candidateType);
					}
				}
			}
		}
		return (CandidateType[])candidateTypeList.toArray(new CandidateType[0]);
	}

	/**
	 * Returns the first format whose payload type equals the ICE format's RTP payload type, or
	 * null when none matches.
	 */
	private StreamFormat getMatchingStreamFormat(Stream stream, ICEMediaFormat iceMediaFormat) {
		StreamFormat streamFormat = null;

		for (StreamFormat formatIndex : stream.getFormats()) {
			if (formatIndex.getPayloadType() == iceMediaFormat.getRtpPayloadType()) {
				streamFormat = formatIndex;
				break;
			}
		}

		return streamFormat;
	}

	/**
	 * Builds one ICE stream per user stream, in order, giving each its index and the resolved
	 * server addresses.
	 */
	private ICEMediaStream[] getMediaStreams() throws Exception {
		ArrayList<ICEMediaStream> iceMediaStreams = new ArrayList<ICEMediaStream>();
		int streamIndex = 0;
		// Numbering of payload types starts at 96 for the first stream.
		int nextPayloadType = 96;
		for (Stream stream : super.getStreams()) {
			IntegerHolder nextPayloadTypeHolder = new IntegerHolder(0);
			// The holder receives the value that the conversion reports, and that value becomes
			// the starting payload type for the next stream, so numbering continues across streams
			// instead of restarting.
			iceMediaStreams.add(Stream.toICEMediaStream(stream, nextPayloadType, nextPayloadTypeHolder, _resolvedServerAddresses, streamIndex));
			nextPayloadType = nextPayloadTypeHolder.getValue();
			streamIndex++;

			ICEMediaStream iceMediaStream = iceMediaStreams.get(iceMediaStreams.size() - 1);
			// SCTP streams take their port range from the SCTP settings and all other protocols
			// take it from the RTP settings.
			if (Global.equals(iceMediaStream.getProtocol(), StreamProtocol.Sctp)) {
				iceMediaStream._portMin = super.getSctpPortMin();
				iceMediaStream._portMax = super.getSctpPortMax();
			}
			else {
				iceMediaStream._portMin = super.getRtpPortMin();
				iceMediaStream._portMax = super.getRtpPortMax();
			}
			iceMediaStream._maxQueuedPackets = stream.getMaxQueuedPackets();
			iceMediaStream.setDisableKeepAliveThread(stream.getDisableKeepAliveThread());
			// Links the ICE stream back to the user's Stream so that received packets can later be
			// raised on it through getStream.
			setStream(iceMediaStream, stream);
		}
		return (ICEMediaStream[])iceMediaStreams.toArray(new ICEMediaStream[0]);
	}

	/**
	* (Debug) Gets a list of the remote candidates actively in use.
	*/
	public Candidate[] getRemoteCandidates() throws Exception {
		// Mirrors getLocalCandidates but reads the remote side of each active pair.
		ArrayList<Candidate> candidateList = new ArrayList<Candidate>();
		if (_agent != null && _agent.getMediaStreams() != null) {
			for (ICEMediaStream iceMediaStream : _agent.getMediaStreams()) {
				for (ICEComponent iceComponent : iceMediaStream.getComponents()) {
					if (iceComponent.getActiveCandidatePair() != null) {
						ICECandidate iceCandidate = iceComponent.getActiveCandidatePair().getRemoteCandidate();
						if (iceCandidate != null) {
							Candidate candidate = iceCandidate.toCandidate();

							candidateList.add(candidate);
						}
					}
				}
			}
		}
		return (Candidate[])candidateList.toArray(new Candidate[0]);
	}

	/**
	* (Debug) Gets the type of each remote candidate actively in use.
	*/
	public CandidateType[] getRemoteCandidateTypes() throws Exception {
		// Mirrors getLocalCandidateTypes but reads the remote side of each active pair.
		ArrayList<CandidateType> candidateTypeList = new ArrayList<CandidateType>();
		if (_agent != null && _agent.getMediaStreams() != null) {
			for (ICEMediaStream iceMediaStream : _agent.getMediaStreams()) {
				for (ICEComponent iceComponent : iceMediaStream.getComponents()) {
					if (iceComponent.getActiveCandidatePair() != null) {
						String sdpCandidateType = SDPCandidateType.getCandidateTypeForCandidate(iceComponent.getActiveCandidatePair().getRemoteCandidate());
						CandidateType candidateType = getCandidateTypeFromSDP(sdpCandidateType);

						candidateTypeList.add(candidateType);
					}
				}
			}
		}
		return (CandidateType[])candidateTypeList.toArray(new CandidateType[0]);
	}

	/**
	 * Returns null when nothing of type Stream is stored under the key.
	 */
	private Stream getStream(ICEMediaStream iceMediaStream) {
		return Global.tryCast(iceMediaStream.getDynamicValue(_streamKey), Stream.class);
	}

	/**
	* Initializes the Link, allocating resources as necessary for the specified streams.
	 * @param complete A callback function executed on completion.
	*/
	@Override
	void initializeInternal(SingleAction<Link> complete) {
		// Completion is reported through complete only after every server address has been
		// resolved, or at once when none are configured.
		Log.info("Link initializing with LAN/WAN support.");

		String[] serverAddresses = super.getServerAddresses();
		if (serverAddresses != null && ArrayExtensions.getLength(serverAddresses) != 0) {
			// The count is set before any lookup starts because callbacks decrement it and may run
			// before this loop ends.
			_resolvesRemaining = ArrayExtensions.getLength(serverAddresses);
			_resolvedServerAddresses = new TransportAddress[(int)_resolvesRemaining];

			for (int i = 0; i < ArrayExtensions.getLength(serverAddresses); i++) {
				String serverAddressStr = serverAddresses[i];

				Holder<String> hostHolder = new Holder<String>(null);
				IntegerHolder portHolder = new IntegerHolder(0);

				// Splits the entry into host and port; on failure the host becomes null and the
				// port 0, but a lookup is still started so the pending count can reach zero.
				boolean successfullyParsed = BaseConference.parseAddress(serverAddressStr, hostHolder, portHolder);
				String host = hostHolder.getValue();
				int port = portHolder.getValue();

				if (!successfullyParsed) {
					Log.errorFormat("Could not parse server address '{0}'.", new String[] { serverAddressStr });

					host = null;
					port = 0;
				}

				// Carries the slot index, host, port and completion action to dnsResolveCallback,
				// since one shared callback serves all addresses.
				LinkInitializeState initState = new LinkInitializeState();
				initState.setComplete(complete);
				initState.setHost(host);
				initState.setPort(port);
				initState.setIndex(i);
				Dns.resolve(host, new DoubleAction<String[], Object>() {
					public void invoke(String[] ipAddresses, Object state) {
						dnsResolveCallback(ipAddresses, state);
					}
				}, initState);
			}
		}
		else {
			// With no servers an empty array still replaces any earlier one, so the agent receives
			// a non-null value.
			_resolvesRemaining = 0;
			_resolvedServerAddresses = new TransportAddress[(int)_resolvesRemaining];

			if (complete != null) {
				complete.invoke(this);
			}
		}
	}

	/**
	 * The initiator accepts an answer and the other side accepts an offer, which picks the
	 * message. The agent is disconnected before the caller hears of the failure.
	 */
	final void onAcceptInternalFailure(ICEAcceptFailureArgs value) {
		String description = "";
		if (_agent.getInitiator()) {
			description = "Could not accept answer.";
		}
		else {
			description = "Could not accept offer.";
		}

		_agent.disconnect(new ICEDisconnectArgs(description));

		// Both callbacks are unset from the args before use so the args stop holding them.
		SingleAction<Exception> failure = (SingleAction<Exception>) value.getDynamicValue("failure");
		value.unsetDynamicValue("success");
		value.unsetDynamicValue("failure");

		// The message joins the description and the cause's message, e.g. "Could not accept offer.
		// " followed by that message, and keeps the original exception as the cause.
		failure.invoke(new Exception(StringExtensions.format("{0} {1}", description, value.getException().getMessage()), value.getException()));
	}

	/**
	 * Clears both stored callbacks, then signals success with no value.
	 */
	final void onAcceptInternalSuccess(ICEAcceptSuccessArgs value) {
		EmptyAction success = (EmptyAction) value.getDynamicValue("success");
		value.unsetDynamicValue("success");
		value.unsetDynamicValue("failure");

		success.invoke();
	}

	/**
	 * Passes each gathered candidate straight to the link's candidate event.
	 */
	final void onAgentCandidate(ICEAgentCandidateArgs value) {
		super.raiseCandidate(value.getCandidate());
	}

	/**
	 * Builds the close message, adding the agent's reason in parentheses only when one is given;
	 * reason "timeout" yields "Link closed. (timeout)".
	 */
	final void onAgentDown(ICEAgentDownArgs value) {
		String reason = "Link closed.";
		if (!StringExtensions.isNullOrEmpty(value.getReason())) {
			reason = StringExtensions.concat(reason, " (", value.getReason(), ")");
		}

		// The raw reason, which may be null or empty, is passed separately from the composed
		// message, along with the agent's dead-stream and relay-failure flags.
		super.raiseDown(new Exception(reason), value.getReason(), false, false, value.getDeadStreamDetected(), value.getRelayFailureDetected(), false);
	}

	/**
	 * Forwards whether this side is the initiator.
	 */
	final void onAgentInit(ICEAgentInitArgs value) {
		super.raiseInit(value.getInitiator());
	}

	/**
	 * Lets link handlers filter or reorder the agent's local addresses by IP string, then maps the
	 * returned strings back to the agent's address objects.
	 */
	final void onAgentLocalAddresses(ICEAgentLocalAddressesArgs iceAgentLocalAddressesArgs) {
		ArrayList<ICELocalAddress> iceAddresses = new ArrayList<ICELocalAddress>();
		ArrayListExtensions.addRange(iceAddresses, iceAgentLocalAddressesArgs.getLocalAddresses());
		// One string per address, in the agent's order.
		String[] addresses = new String[ArrayListExtensions.getCount(iceAddresses)];
		for (int i = 0; i < ArrayExtensions.getLength(addresses); i++) {
			addresses[i] = ArrayListExtensions.getItem(iceAddresses).get(i).getIPAddress();
		}

		// The returned array may be shorter, longer or reordered, and its order decides the order
		// of the result.
		addresses = super.raiseLocalAddresses(addresses);

		// Sized to the returned list; a string that matches no agent address leaves a null slot.
		ICELocalAddress[] iceAddressesArray = new ICELocalAddress[ArrayExtensions.getLength(addresses)];
		for (int i = 0; i < ArrayExtensions.getLength(addresses); i++) {
			for (ICELocalAddress iceAddress : iceAddresses) {
				if (Global.equals(addresses[i], iceAddress.getIPAddress())) {
					iceAddressesArray[i] = iceAddress;
				}
			}
		}
		// Writes the filtered list back onto the same args object the agent passed in.
		iceAgentLocalAddressesArgs.setLocalAddresses(iceAddressesArray);
	}

	final void onAgentReceiveRTCP(ICEAgentReceiveRTCPArgs value) throws Exception {
		doRaiseReceiveRTCP(value.getPackets(), value.getMediaStream(), value.getStreamIndex(), value.getMediaIndex());
	}

	final void onAgentReceiveRTP(ICEAgentReceiveRTPArgs value) throws Exception {
		doRaiseReceiveRTP(value.getPacket(), value.getMediaStream(), value.getMediaFormat(), value.getStreamIndex(), value.getMediaIndex());
	}

	final void onAgentReceiveSCTP(ICEAgentReceiveSCTPArgs value) throws Exception {
		doRaiseReceiveSCTP(value.getMessage(), value.getChannelIndex(), value.getMediaStream(), value.getStreamIndex(), value.getMediaIndex());
	}

	/**
	 * Disabled ICE streams are left out, so the negotiated array can be shorter than the agent's
	 * stream list.
	 */
	final void onAgentUp(ICEAgentUpArgs value) throws Exception {
		ArrayList<Stream> negotiatedStreams = new ArrayList<Stream>();
		for (int i = 0; i < ArrayExtensions.getLength(value.getMediaStreams()); i++) {
			ICEMediaStream iceMediaStream = value.getMediaStreams()[i];
			if (!iceMediaStream.getDisabled()) {
				Stream negotiatedStream = Stream.fromICEMediaStream(iceMediaStream);
				negotiatedStreams.add(negotiatedStream);
			}
		}
		// Stored before raiseUp so that up handlers and later packet dispatch can read the
		// negotiated streams.
		__negotiatedStreams = (Stream[])negotiatedStreams.toArray(new Stream[0]);

		super.raiseUp();
	}

	/**
	 * The initiator creates an offer and the other side creates an answer; the agent is
	 * disconnected before failure is reported with the cause attached.
	 */
	final void onCreateInternalFailure(ICECreateFailureArgs value) {
		String description = "";
		if (_agent.getInitiator()) {
			description = "Could not create offer.";
		}
		else {
			description = "Could not create answer.";
		}

		_agent.disconnect(new ICEDisconnectArgs(description));

		SingleAction<Exception> failure = (SingleAction<Exception>) value.getDynamicValue("failure");
		value.unsetDynamicValue("success");
		value.unsetDynamicValue("failure");

		failure.invoke(new Exception(StringExtensions.format("{0} {1}", description, value.getException().getMessage()), value.getException()));
	}

	/**
	 * Clears both stored callbacks, then passes the generated offer or answer to the caller.
	 */
	final void onCreateInternalSuccess(ICECreateSuccessArgs value) {
		SingleAction<OfferAnswer> success = (SingleAction<OfferAnswer>) value.getDynamicValue("success");
		value.unsetDynamicValue("success");
		value.unsetDynamicValue("failure");

		success.invoke(value.getOfferAnswer());
	}

	/**
	 * Invokes the caller's close callback with the agent's exception, which may be null.
	 */
	final void onDisconnectComplete(ICEDisconnectCompleteArgs value) {
		SingleAction<Exception> complete = (SingleAction<Exception>) value.getDynamicValue("complete");
		value.unsetDynamicValue("complete");

		complete.invoke(value.getException());
	}

	/**
	* Sends an RTCP packet.
	 * @param packets The RTCP packets.
	 * @param mediaIndex The media stream index.
	 * @return The agent's send result, or -1 if the link has no agent.
	*/
	@Override
	int sendRTCPInternal(RTCPPacket[] packets, int mediaIndex) throws Exception {
		// The agent's send result is narrowed to int.
		if (_agent != null) {
			return (int)_agent.sendRTCP(packets, mediaIndex);
		}
		else {
			// -1 signals that no agent exists yet.
			return -1;
		}
	}

	/**
	* Sends an RTP packet.
	 * @param packet The RTP packet.
	 * @param payloadType The RTP payload type.
	 * @param mediaIndex The media stream index.
	 * @return The agent's send result, or -1 if the link has no agent.
	*/
	@Override
	int sendRTPInternal(RTPPacket packet, int payloadType, int mediaIndex) throws Exception {
		if (_agent != null) {
			// The payload type is narrowed to a byte; RTP payload types occupy 7 bits, so values 0
			// to 127 pass unchanged.
			return (int)_agent.sendRTP(packet, (byte)payloadType, mediaIndex);
		}
		else {
			return -1;
		}
	}

	/**
	* Sends an SCTP message.
	 * @param args SCTP message arguments.
	*/
	@Override
	void sendSCTPInternal(SendSCTPArgs args, int mediaIndex) throws Exception {
		// Requires an agent, so create or accept must have run first.
		_agent.sendSCTP(args, mediaIndex);
	}

	/**
	 * Counterpart of getStream, storing the user Stream under the shared key.
	 */
	private void setStream(ICEMediaStream iceMediaStream, Stream stream) {
		iceMediaStream.setDynamicValue(_streamKey, stream);
	}
}
