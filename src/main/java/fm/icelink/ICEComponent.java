/*
 * Runs one ICE component: it keeps local and remote candidate lists, pairs each new candidate with
 * every candidate of the same address type on the other side into the check list, and sends
 * through the highest-priority nominated pair. Incoming traffic arrives through callbacks
 * installed on each local candidate. It is routed to DTLS, to SRTP decryption via the Encryptor,
 * or to SCTP via ICESctpManager. The first nominated pair starts a background DTLS handshake that
 * either derives SRTP keys or brings up SCTP. Volatile busy flags let close wait for in-flight
 * work before it tears down DTLS, SCTP, keep-alives and host candidates. Liveness is checked on
 * the send path against the time of the last receive.
 */
package fm.icelink;

import fm.Action3;
import fm.Action4;
import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.ByteInputStream;
import fm.CallbackState;
import fm.DateExtensions;
import fm.DoubleAction;
import fm.DoubleFunction;
import fm.EmptyAction;
import fm.Global;
import fm.IntegerExtensions;
import fm.IntegerHolder;
import fm.Log;
import fm.LongExtensions;
import fm.ManagedThread;
import fm.NetworkBuffer;
import fm.SingleAction;
import fm.SingleFunction;
import fm.StringExtensions;

import java.util.ArrayList;

class ICEComponent
{
	/* Fields */
	private CipherSuite[] __cipherSuites;
	private ProtocolVersion __clientVersion;
	/**
	 * Volatile because the process* methods and sendRaw read it without a lock; close sets it
	 * first so those paths stop taking new work.
	 */
	private volatile boolean __closing;
	private String __cname;
	private boolean __completed;
	private boolean __disableKeepAliveThread;
	private EncryptionMode[] __encryptionModes;
	private Certificate __localCertificate;
	private String __password;
	private ICEAgentRole __role;
	/**
	 * Package-visible; doDtls creates it only for the Sctp protocol, and close sets it back to
	 * null.
	 */
	ICESctpManager __sctpManager;
	private ProtocolVersion __serverMaxVersion;
	private ProtocolVersion __serverMinVersion;	
	private long __tieBreaker;
	private String __username;
	private ICECheckList _checkList;
	private String _dtlsLocalFingerprint;
	private String _dtlsLocalFingerprintAlgorithm;
	private String _dtlsRemoteFingerprint;
	private String _dtlsRemoteFingerprintAlgorithm;
	private Encryptor _encryptor;
	private int _id;
	/**
	 * Copied into each candidate pair when it is created, so a later change only affects pairs
	 * made afterwards.
	 */
	private int _keepAliveInterval;
	/**
	 * Raw bytes of the last ChangeCipherSpec record sent by the DTLS server; sendDTLS uses it as
	 * the prefix of the stored finished flight.
	 */
	private byte[] _lastDtlsChangeCipherSpec;
	/**
	 * The ChangeCipherSpec record followed by the next handshake record the server sent;
	 * processDTLSData resends it whenever the peer sends a ChangeCipherSpec.
	 */
	private byte[] _lastDtlsFinishedFlight;
	/**
	 * Time of the last receive, in the same ticks as DateExtensions.getTicks; refreshed by
	 * receivedSomething and by lockActiveCandidatePair, and read by checkForLiveness.
	 */
	private long _lastReceivedTicks;
	private int _mediaStreamIndex;
	/**
	 * Set by sendDTLS right after it sees an outgoing ChangeCipherSpec, so the next handshake
	 * record is captured as the finished flight.
	 */
	private boolean _nextMessageDtlsFinished;
	private SingleAction<EncryptionMode> _onDTLSEncryptionMode;
	private EmptyAction _onDTLSFinished;
	private EmptyAction _onDeadComponent;
	private Action3<RTCPPacket[], ICECandidate, TransportAddress> _onRTCPPackets;
	private Action3<RTPPacket, ICECandidate, TransportAddress> _onRTPPacket;
	private EmptyAction _onRelayFailure;
	private EmptyAction _onSCTPFinished;
	private DoubleAction<SCTPMessage, Integer> _onSCTPMessage;
	private Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> _onSTUNRequest;
	private StreamProtocol _protocol;
	private int _sctpChannelCount;
	private long _sctpMaxMessageSize;
	private int _sctpPort;
	private String _sctpProtocol;
	private String _sdpMediaType;
	private boolean _suppressPrivateCandidates;
	private boolean _suppressPublicCandidates;
	private boolean _suppressRelayCandidates;
	private boolean _useDtls;
	private ICEValidList _validList;
	
	/**
	 * Guards the seven local lists below, including the suppressed ones.
	 */
	private Object _candidatesLock = new Object();
	private ArrayList<ICEUdpHostCandidate> __hostCandidates = new ArrayList<ICEUdpHostCandidate>();
	private ArrayList<ICEUdpServerReflexiveCandidate> __serverReflexiveCandidates = new ArrayList<ICEUdpServerReflexiveCandidate>();
	private ArrayList<ICEUdpPeerReflexiveCandidate> __peerReflexiveCandidates = new ArrayList<ICEUdpPeerReflexiveCandidate>();
	private ArrayList<ICEUdpRelayedCandidate> __relayedCandidates = new ArrayList<ICEUdpRelayedCandidate>();
	/**
	 * Suppressed candidates are kept so close can still reach them, but getCandidates leaves them
	 * out, so they are never paired or sent from.
	 */
	private ArrayList<ICEUdpHostCandidate> __suppressedHostCandidates = new ArrayList<ICEUdpHostCandidate>();
	private ArrayList<ICEUdpServerReflexiveCandidate> __suppressedServerReflexiveCandidates = new ArrayList<ICEUdpServerReflexiveCandidate>();
	private ArrayList<ICEUdpRelayedCandidate> __suppressedRelayedCandidates = new ArrayList<ICEUdpRelayedCandidate>();
	
	/**
	 * Guards the four remote lists below; addCandidate and addRemoteCandidate hold only one of the
	 * two candidate locks at a time.
	 */
	private Object _remoteCandidatesLock = new Object();
	private ArrayList<ICEUdpHostCandidate> __remoteHostCandidates = new ArrayList<ICEUdpHostCandidate>();
	private ArrayList<ICEUdpServerReflexiveCandidate> __remoteServerReflexiveCandidates = new ArrayList<ICEUdpServerReflexiveCandidate>();
	private ArrayList<ICEUdpPeerReflexiveCandidate> __remotePeerReflexiveCandidates = new ArrayList<ICEUdpPeerReflexiveCandidate>();
	private ArrayList<ICEUdpRelayedCandidate> __remoteRelayedCandidates = new ArrayList<ICEUdpRelayedCandidate>();
	
	/**
	 * These four busy flags are set around work in progress; close spins on them in 1 ms sleeps
	 * before tearing anything down.
	 */
	private volatile boolean _processingSTUNRequest = false;
	private volatile boolean _processingSTUNResponse = false;
	private volatile boolean _processingData = false;
	private volatile boolean _sendingRaw = false;
	
	/**
	 * Once true, getActiveCandidatePair returns the stored pair without reselecting it, and
	 * checkForLiveness starts comparing times. No code here sets it back to false.
	 */
	private boolean _activeCandidateLocked = false;
	private Object _activeCandidateLock = new Object();
	private ICECandidatePair __activeCandidatePair = null;
	/**
	 * The pair that was selected most recently, kept only so that a change of pair is logged once.
	 */
	private ICECandidatePair __lastActiveCandidatePair = null;
	
	/**
	 * 1500000000 / 10 = 150,000,000 ticks. checkForLiveness turns ticks into ms by dividing by
	 * 10,000, which makes this limit 15,000 ms.
	 */
	private long _maxTickDifference = 1500000000l / 10l;
	/**
	 * Keeps checkForLiveness from running while another call to it is still in progress.
	 */
	private volatile boolean _checkingForLiveness = false;
	/**
	 * Once set, checkForLiveness returns at once; no code here clears it.
	 */
	private volatile boolean _deadStream = false;
	/**
	 * Number of nominated pairs whose keep-alive stop is still pending during close; it is counted
	 * down under _closeLock.
	 */
	private int _closeRemaining = 0;
	private Object _closeLock = new Object();
	
	/**
	 * Goes from Inactive to Running in startDtls, then to Finished or Failed in doDtls.
	 */
	private ICEDtlsHandshakeState __dtlsState = ICEDtlsHandshakeState.Inactive;
	private ICESctpInitializationState __sctpState = ICESctpInitializationState.Inactive;
	private Object __dtlsStateLock = new Object();
	private Object __sctpStateLock = new Object();
	private ManagedThread __dtlsThread = null;
	/**
	 * Set from the encryption role: Passive makes this side the DTLS server, Active makes it the
	 * client.
	 */
	private boolean __dtlsIsServer = false;
	private boolean __sctpIsServer = false;
	/**
	 * doDtls creates only one of these two, chosen by __dtlsIsServer; close closes whichever
	 * exists and sets it to null.
	 */
	private DTLSClient __dtlsClient = null;
	private DTLSServer __dtlsServer = null;
	
	/* Methods */
	
	/**
	 * Add a locally-discovered candidate.
	 */
	public boolean addCandidate(ICECandidate candidate, ICEAgentRole role)
	{
		// Candidate properties and callbacks are applied under the lock before the candidate is
		// stored, so it never appears in a list without them.
		synchronized (_candidatesLock)
		{
			// Applied even to a candidate of unknown type that ends up rejected below.
			updateCandidateProps(candidate);
			setCandidateCallbacks(candidate);		
			// Each suppress flag moves its candidate type into the matching suppressed list, which
			// keeps it out of getCandidates and out of pairing. Peer-reflexive candidates have no
			// suppress flag.
			if (candidate instanceof ICEUdpHostCandidate)
			{
				if (getSuppressPrivateCandidates())
				{
					__suppressedHostCandidates.add((ICEUdpHostCandidate)candidate);
				}
				else
				{
					__hostCandidates.add((ICEUdpHostCandidate)candidate);
				}
			}
			else if (candidate instanceof ICEUdpServerReflexiveCandidate)
			{
				if (getSuppressPublicCandidates())
				{
					__suppressedServerReflexiveCandidates.add((ICEUdpServerReflexiveCandidate)candidate);
				}
				else
				{
					__serverReflexiveCandidates.add((ICEUdpServerReflexiveCandidate)candidate);
				}
			}
			else if (candidate instanceof ICEUdpPeerReflexiveCandidate)
			{
				__peerReflexiveCandidates.add((ICEUdpPeerReflexiveCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpRelayedCandidate)
			{
				if (getSuppressRelayCandidates())
				{
					__suppressedRelayedCandidates.add((ICEUdpRelayedCandidate)candidate);
				}
				else
				{
					__relayedCandidates.add((ICEUdpRelayedCandidate)candidate);
				}
			}
			else
			{
				// A candidate of unknown type is not stored and is not paired.
				return false;
			}
		}
		// Peer-reflexive candidates are stored but never paired here; every other type is paired
		// below.
		if (!(candidate instanceof ICEUdpPeerReflexiveCandidate))
		{
			// Pairing runs after _candidatesLock is released. getRemoteCandidates takes the remote
			// lock itself, so this code never holds both locks. A suppressed candidate still
			// reaches this loop.
			for (ICECandidate candidate2 : getRemoteCandidates())
			{
				// Pairs only when LocalNetwork reports the same address type for both IPs. For
				// example, with two matching remote candidates, two new Waiting pairs go into the
				// check list.
				if (Global.equals(
					LocalNetwork.getAddressType(candidate.getIPAddress()),
					LocalNetwork.getAddressType(candidate2.getIPAddress())))
				{
					ICECandidatePair pair = new ICECandidatePair(candidate, candidate2);
					pair.setKeepAliveInterval(getKeepAliveInterval());
					// Priority uses the role passed by the caller, while addRemoteCandidate uses
					// getRole().
					pair.assignPriority(role);
					pair.setState(ICECandidatePairState.Waiting);
					getCheckList().addCandidatePair(pair);
				}
			}
		}
		return true;
	}
	
	/**
	 * Add a remotely-discovered candidate.
	 */
	public boolean addRemoteCandidate(ICECandidate candidate)
	{
		// Remote candidates have no suppression, so each known type goes straight into its list.
		synchronized (_remoteCandidatesLock)
		{
			if (candidate instanceof ICEUdpHostCandidate)
			{
				__remoteHostCandidates.add((ICEUdpHostCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpServerReflexiveCandidate)
			{
				__remoteServerReflexiveCandidates.add((ICEUdpServerReflexiveCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpPeerReflexiveCandidate)
			{
				__remotePeerReflexiveCandidates.add((ICEUdpPeerReflexiveCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpRelayedCandidate)
			{
				__remoteRelayedCandidates.add((ICEUdpRelayedCandidate)candidate);
			}
			else
			{
				return false;
			}
		}
		// Pairs the remote candidate with the current non-suppressed local candidates;
		// peer-reflexive remote candidates are only stored.
		if (!(candidate instanceof ICEUdpPeerReflexiveCandidate))
		{
			for (ICECandidate candidate2 : getCandidates())
			{
				if (Global.equals(
					LocalNetwork.getAddressType(candidate2.getIPAddress()),
					LocalNetwork.getAddressType(candidate.getIPAddress())))
				{
					// The local candidate comes first in the pair, the same order addCandidate
					// uses.
					ICECandidatePair pair = new ICECandidatePair(candidate2, candidate);
					pair.setKeepAliveInterval(getKeepAliveInterval());
					pair.assignPriority(getRole());
					pair.setState(ICECandidatePairState.Waiting);
					getCheckList().addCandidatePair(pair);
				}
			}
		}
		return true;
	}

	/**
	 * Check for liveness.
	 */
	private void checkForLiveness()
	{
		try
		{
			// Returns at once if a check is already running or the stream has been declared dead.
			if (_checkingForLiveness || _deadStream)
			{
				/* Currently monitoring or stream marked as dead, don't do anything. */
				return;
			}
			_checkingForLiveness = true;
			// No timing is checked until lockActiveCandidatePair has run, which also resets the
			// receive timestamp.
			if (_activeCandidateLocked)
			{
				long elapsed = DateExtensions.getTicks(DateExtensions.getUtcNow()) - _lastReceivedTicks;
				// For example, if nothing has been received for 160,000,000 ticks, that is over
				// 150,000,000, so the dead callback fires and the log shows 16000ms.
				if (elapsed > _maxTickDifference)
				{
					/* Make sure to update before invoking the callback. */
					_deadStream = true;
					if (Log.getIsDebugEnabled())
					{
						Log.debug(StringExtensions.format("Dead stream detected. {0}ms elapsed since last received packet.", LongExtensions.toString(elapsed / 10000l)));
					}
					// _deadStream is already true when the callback runs, so a check started from
					// inside it returns at once.
					getOnDeadComponent().invoke();
				}
			}
		}
		finally
		{
			// Cleared in finally, so an exception from the callback does not leave checks blocked.
			_checkingForLiveness = false;
		}
	}

	/**
	 * Close the component.
	 */
	public void close(String reason, boolean immediate, final CallbackState state)
	{
		// Setting the closing flag first makes new receive, STUN and send calls bail out;
		// setClosing also pushes the flag to every non-suppressed local candidate.
		setClosing(true);
		// Waits for STUN handling and raw sends already under way, checking every 1 ms.
		while (_processingSTUNRequest || _processingSTUNResponse || _sendingRaw)
		{
			ManagedThread.sleep(1);
		}
		// Only a non-immediate close also waits for data processing that is already running.
		if (!immediate)
		{
			while (_processingData)
			{
				ManagedThread.sleep(1);
			}
		}
		// A close failure is only logged, and the reference is set to null either way, so close
		// always goes on to the later steps.
		if (__dtlsClient != null)
		{
			try
			{
				__dtlsClient.close();
			}
			catch (Exception ex)
			{
				Log.warn("Could not close DTLS client.", ex);
			}			
			__dtlsClient = null;
		}
		if (__dtlsServer != null)
		{
			try
			{
				__dtlsServer.close();
			}
			catch (Exception ex)
			{
				Log.warn("Could not close DTLS server.", ex);
			}			
			__dtlsServer = null;
		}
		if (__sctpManager != null)
		{
			try
			{
				__sctpManager.close();
			}
			catch (Exception ex)
			{
				Log.warn("Could not close SCTP association.", ex);
			}			
			__sctpManager = null;
		}
		// The count is set before any keep-alive stop starts; each stop completes through
		// closeStopKeepAliveComplete, and the last one closes the host candidates.
		ICECandidatePair[] nominatedCandidatePairs = getNominatedCandidatePairs();
		_closeRemaining = ArrayExtensions.getLength(nominatedCandidatePairs);
		// With no nominated pairs there is nothing to wait for, so host candidates are closed and
		// state runs right away.
		if (_closeRemaining > 0 )
		{
			for (ICECandidatePair nominatedCandidatePair : nominatedCandidatePairs)
			{
				// The wrapper passes the caller's state on, so the final completion can run it.
				nominatedCandidatePair.stopKeepAlive(new CallbackState(new EmptyAction() {
					@Override
					public final void invoke() {
						closeStopKeepAliveComplete(state);
					}
				}, state));
			}
		}
		else
		{
			closeHostCandidates(state);
		}
		// The encryptor is cleared right after keep-alive stops are started, without waiting for
		// them to finish; after this, processRTPData drops incoming media.
		if (getEncryptor() != null)
		{
			try
			{
				getEncryptor().clear();
			}
			catch (Exception ex)
			{
				Log.warn("Could not clear the encryptor", ex);
			}			
			setEncryptor(null);
		}
	}

	/**
	 * Close the host candidates.
	 */
	private void closeHostCandidates(CallbackState state)
	{
		// A failure closing one candidate is swallowed so the rest still get closed.
		for (ICEUdpHostCandidate hostCandidate : getHostCandidates())
		{
			try
			{
				hostCandidate.close();
			}
			catch (Exception ex)
			{
			}
		}
		// Suppressed host candidates are closed too, since getHostCandidates does not return them.
		for (ICEUdpHostCandidate suppressedHostCandidate : getSuppressedHostCandidates())
		{
			try
			{
				suppressedHostCandidate.close();
			}
			catch (Exception ex)
			{
			}
		}
		// The caller's completion runs only after every host candidate has been tried; a null
		// state means no completion.
		if (state != null)
		{
			state.execute();
		}
	}

	/**
	 * Triggered when a nominated pair has stopped its keep-alive.
	 */
	final void closeStopKeepAliveComplete(Object state)
	{
		// Only the call that brings the count to zero or below goes on. For example, with 3
		// nominated pairs, the third completion closes the host candidates.
		synchronized (_closeLock)
		{
			_closeRemaining--;
			if (_closeRemaining > 0)
			{
				return;
			}
		}
		closeHostCandidates((CallbackState)state);
	}

	/**
	 * Handle DTLS key exchange.
	 */
	final void doDtls(ManagedThread thread)
	{
		thread.loopBegin();
		try
		{
			// Builds one SRTP protection profile per offered encryption mode, in the same order; a
			// mode with no matching profile maps to 0.
			int[] protectionProfiles = new int[ArrayExtensions.getLength(__encryptionModes)];
			for (int i = 0; i < ArrayExtensions.getLength(__encryptionModes); i++)
			{
				protectionProfiles[i] = getSrtpProtectionProfile(__encryptionModes[i]);
			}

			if (__dtlsIsServer)
			{
				// The server takes a minimum and maximum protocol version, the client a single
				// version; both get the remote fingerprint and its algorithm.
				__dtlsServer = new DTLSServer(__localCertificate, __cipherSuites, __serverMinVersion, __serverMaxVersion, getDtlsRemoteFingerprintAlgorithm(), getDtlsRemoteFingerprint(), getProtocol());
				// Protection profiles are offered only for Rtp streams.
				if (Global.equals(getProtocol(), StreamProtocol.Rtp))
				{
					__dtlsServer.setSupportedSrtpProtectionProfiles(protectionProfiles);
				}
			}
			else
			{
				__dtlsClient = new DTLSClient(__localCertificate, __cipherSuites, __clientVersion, getDtlsRemoteFingerprintAlgorithm(), getDtlsRemoteFingerprint(), getProtocol());
				if (Global.equals(getProtocol(), StreamProtocol.Rtp))
				{
					__dtlsClient.setSupportedSrtpProtectionProfiles(protectionProfiles);
				}
			}

			// For Sctp, the SCTP manager is built and opened before the handshake, so SCTP packets
			// received during the DTLS session have somewhere to go.
			if (Global.equals(getProtocol(), StreamProtocol.Sctp))
			{
				synchronized (__sctpStateLock)
				{
					// Only the first run moves SCTP out of Inactive; any later run returns from
					// doDtls here.
					if (Global.equals(__sctpState, ICESctpInitializationState.Inactive))
					{
						__sctpState = ICESctpInitializationState.Running;
					}
					else
					{
						return;
					}
				}
				// The SCTP role follows the DTLS role, and the manager is told that role below.
				__sctpIsServer = __dtlsIsServer;
				__sctpManager = new ICESctpManager(this, getSctpChannelCount(), getSctpChannelCount(), 128l * 1024l, new EmptyAction() {
					@Override
					public void invoke() {
						// Success and failure reports from the manager update __sctpState and fire
						// the SCTP finished callback; their exceptions are swallowed.
						try {
							sctpInitializationSuccess();
						} catch(Exception ex) {}
					}
				}, new EmptyAction() {
					@Override
					public void invoke() {
						try {
							sctpInitializationFailure();
						} catch(Exception ex) {}
					}
				});
				__sctpManager._sctpIsServer = __sctpIsServer;
				__sctpManager.setOnSCTPMessage(new DoubleAction<SCTPMessage, Integer>() {
					@Override
					public void invoke(SCTPMessage message, Integer channelId) {
						try {
							processSCTPMessage(message, channelId);
						} catch(Exception ex) {}
					}
				});
				__sctpManager.open();
			}

			// Stays 0 for non-Rtp streams, where no SRTP profile is negotiated.
			int chosenSRTPProtectionProfile;
			byte[] keyingMaterial = null;

			Log.debug("Starting DTLS key exchange.");
			if (__dtlsIsServer)
			{
				Log.debug("Accepting DTLS client connection.");
				if (Global.equals(getProtocol(), StreamProtocol.Sctp))
				{
					// Registered before open so that SCTP data decrypted by the DTLS server is
					// passed on to processSCTPPacket.
					__dtlsServer.setSctpReceiveCallback(new DoubleAction<byte[], IntegerHolder>() {
						@Override
						public void invoke(byte[] data, IntegerHolder streamId) {
							try {
								processSCTPPacket(data, streamId);
							} catch(Exception ex) {}
						}
					});
				}
				// The server sends its records through sendDTLS, which records finished flights; a
				// false result becomes an exception and the state becomes Failed.
				if (__dtlsServer.open(new SingleAction<byte[]>() {
					@Override
					public void invoke(byte[] data) {
						try {
							sendDTLS(data);
						} catch(Exception ex) {}
					}
				}))
				{
					Log.debug("Accepted DTLS client connection.");
				}
				else
				{
					throw new Exception("Could not accept DTLS client connection.");
				}
				if (Global.equals(getProtocol(), StreamProtocol.Rtp))
				{
					// The negotiated profile and keying material are read right after open returns
					// true.
					chosenSRTPProtectionProfile = __dtlsServer.getSelectedSrtpProtectionProfile();
					keyingMaterial = __dtlsServer.getKeyingMaterial();
				}
				else
				{
					chosenSRTPProtectionProfile = 0;
				}
			}
			else
			{
				Log.debug("Connecting to DTLS server.");
				if (Global.equals(getProtocol(), StreamProtocol.Sctp))
				{
					// Same wiring as on the server side, so both roles deliver SCTP data the same
					// way.
					__dtlsClient.setSctpReceiveCallback(new DoubleAction<byte[], IntegerHolder>() {
						@Override
						public void invoke(byte[] data, IntegerHolder streamId) {
							try {
								processSCTPPacket(data, streamId);
							} catch(Exception ex) {}
						}
					});
				}
				// The client also sends through sendDTLS, but sendDTLS records finished flights
				// only when a server exists.
				if (__dtlsClient.open(new SingleAction<byte[]>() {
					@Override
					public void invoke(byte[] data) {
						try {
							sendDTLS(data);
						} catch(Exception ex) {}
					}
				}))
				{
					Log.debug("Connected to DTLS server.");
				}
				else
				{
					throw new Exception("Could not connect to DTLS server.");
				}
				if (Global.equals(getProtocol(), StreamProtocol.Rtp))
				{
					chosenSRTPProtectionProfile = __dtlsClient.getSelectedSrtpProtectionProfile();
					keyingMaterial = __dtlsClient.getKeyingMaterial();
				}
				else
				{
					chosenSRTPProtectionProfile = 0;
				}
			}

			Log.debug("Completed DTLS key exchange.");

			if (Global.equals(getProtocol(), StreamProtocol.Rtp))
			{
				// Maps the negotiated profile back to a mode; an unmatched profile gives
				// EncryptionMode.Null.
				EncryptionMode encryptionMode = getEncryptionMode(chosenSRTPProtectionProfile);
				ByteInputStream materialStream = new ByteInputStream(keyingMaterial);

				// Keying material is read as 16 + 16 + 14 + 14 = 60 bytes: client key, server key,
				// client salt, then server salt.
				byte[] clientMasterKey = NetworkBuffer.readStream(16, materialStream);
				byte[] serverMasterKey = NetworkBuffer.readStream(16, materialStream);
				byte[] clientMasterSalt = NetworkBuffer.readStream(14, materialStream);
				byte[] serverMasterSalt = NetworkBuffer.readStream(14, materialStream);

				byte[] myKey;
				byte[] myMasterSalt;
				byte[] yourKey;
				byte[] yourMasterSalt;

				// Each side encrypts with its own key and salt and decrypts with the peer's, so
				// the server's "my" values are the server halves.
				if (__dtlsIsServer)
				{
					myKey = serverMasterKey;
					myMasterSalt = serverMasterSalt;
					yourKey = clientMasterKey;
					yourMasterSalt = clientMasterSalt;
				}
				else
				{
					myKey = clientMasterKey;
					myMasterSalt = clientMasterSalt;
					yourKey = serverMasterKey;
					yourMasterSalt = serverMasterSalt;
				}

				// The encryption mode callback runs before the encryptor is installed.
				getOnDTLSEncryptionMode().invoke(encryptionMode);
				// Once this is set, processRTPData starts decrypting instead of dropping data.
				setEncryptor(new Encryptor(getProtocol(), encryptionMode, myKey, myMasterSalt, yourKey, yourMasterSalt));
			}

			synchronized (__dtlsStateLock)
			{
				__dtlsState = ICEDtlsHandshakeState.Finished;
			}

			// Only the SCTP client starts the association; the server waits for the peer's
			// initiation.
			if (Global.equals(getProtocol(), StreamProtocol.Sctp))
			{
				if (!__sctpIsServer)
				{
					__sctpManager.initiate();
				}
			}
		}
		catch (Exception ex)
		{
			// After setCompleted has been called, a handshake failure is no longer logged, but the
			// states below are still set to Failed.
			if (!getCompleted())
			{
				Log.error("DTLS key exchange failed.", ex);
			}
			// Both states are set to Failed under the DTLS lock.
			synchronized (__dtlsStateLock)
			{
				__dtlsState = ICEDtlsHandshakeState.Failed;
				__sctpState = ICESctpInitializationState.Failed;
			}
		}

		// Runs after both success and failure, but not when the SCTP state check above returned
		// early.
		getOnDTLSFinished().invoke();
		thread.loopEnd();
	}

	/**
	 * Encrypt and send a packet using DTLS.
	 */
	void encryptAndSendWithDTLS(byte[] rawPacket) throws Exception
	{
		// Throws on null; otherwise the server is used if it exists, else the client.
		if (rawPacket == null)
		{
			throw new Exception("Cannot encrypt a null packet.");
		}
		if (__dtlsServer != null)
		{
			__dtlsServer.send(rawPacket);
		}
		else if (__dtlsClient != null)
		{
			__dtlsClient.send(rawPacket);
		}
		else
		{
			// With no DTLS endpoint the packet is dropped and only an error is logged.
			Log.error("No DTLS entity is available to send SCTP messages");
		}
	}

	/**
	 * Find the matching candidate pair.
	 */
	final ICECandidatePair findMatchingCandidatePair(ICECandidatePair candidatePair)
	{
		// Linear scan using equals, returning the instance held in the check list so callers work
		// on the shared pair; returns null if none matches.
		for (ICECandidatePair pair : getCheckList().getCandidatePairs())
		{
			if (candidatePair.equals(pair))
			{
				return pair;
			}
		}
		return null;
	}

	/**
	 * Find the matching local candidate.
	 */
	final ICECandidate findMatchingLocalCandidate(String address, int port)
	{
		// Delegates to the check list.
		return getCheckList().findMatchingLocalCandidate(address, port);
	}

	/**
	 * Get the active candidate pair.
	 */
	public ICECandidatePair getActiveCandidatePair()
	{
		// Until the pair is locked, every call reselects the best nominated pair under the lock;
		// after locking, the stored pair is returned without taking the lock.
		if (!_activeCandidateLocked)
		{
			synchronized (_activeCandidateLock)
			{
				if (!_activeCandidateLocked)
				{
					// May return null when nothing has been nominated yet, which makes sendRaw
					// return -1.
					return selectActiveCandidatePair();
				}
			}
		}
		return __activeCandidatePair;
	}

	/**
	 * All locally discovered candidates.
	 */
	public ICECandidate[] getCandidates()
	{
		// Returns a copy made under the lock, ordered host, server-reflexive, relayed, then
		// peer-reflexive. Suppressed candidates are left out.
		ArrayList<ICECandidate> candidates = new ArrayList<ICECandidate>();
		synchronized (_candidatesLock)
		{
			/* Host */		
			for (ICEUdpHostCandidate candidate : __hostCandidates)
			{
				candidates.add(candidate);
			}
			/* Server reflexive */
			for (ICEUdpServerReflexiveCandidate candidate : __serverReflexiveCandidates)
			{
				candidates.add(candidate);
			}
			/* Relayed */
			for (ICEUdpRelayedCandidate candidate : __relayedCandidates)
			{
				candidates.add(candidate);
			}
			/* Peer reflexive */
			for (ICEUdpPeerReflexiveCandidate candidate : __peerReflexiveCandidates)
			{
				candidates.add(candidate);
			}
		}
		return candidates.toArray(new ICECandidate[0]);
	}

	/**
	 * The current ICE check list.
	 */
	public ICECheckList getCheckList()
	{
		return _checkList;
	}

	/**
	 * Indicates if the component is trying to close.
	 */
	public boolean getClosing()
	{
		return __closing;
	}

	/**
	 * The CNAME of the endpoint.
	 */
	String getCname()
	{
		return __cname;
	}

	/**
	 * Indicates whether or not the component has been structurally completed.
	 */
	public boolean getCompleted()
	{
		return __completed;
	}

	/**
	 * Indicates if the keep alive thread should be disabled.
	 */
	boolean getDisableKeepAliveThread()
	{
		return __disableKeepAliveThread;
	}

	/**
	 * The local DTLS fingerprint.
	 */
	String getDtlsLocalFingerprint()
	{
		return _dtlsLocalFingerprint;
	}

	/**
	 * The local DTLS fingerprint algorithm.
	 */
	String getDtlsLocalFingerprintAlgorithm()
	{
		return _dtlsLocalFingerprintAlgorithm;
	}

	/**
	 * The remote DTLS fingerprint.
	 */
	String getDtlsRemoteFingerprint()
	{
		return _dtlsRemoteFingerprint;
	}

	/**
	 * The remote DTLS fingerprint algorithm.
	 */
	String getDtlsRemoteFingerprintAlgorithm()
	{
		return _dtlsRemoteFingerprintAlgorithm;
	}

	/**
	 * The state of the DTLS handshake.
	 */
	public ICEDtlsHandshakeState getDtlsState()
	{
		return __dtlsState;
	}

	/**
	 * Get the encryption mode for the specified SRTP protection profile.
	 */
	private static EncryptionMode getEncryptionMode(int protectionProfile)
	{
		// Inverse of getSrtpProtectionProfile; any other value, including 0, gives
		// EncryptionMode.Null.
		if (protectionProfile == SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_80())
		{
			return EncryptionMode.Default;
		}
		else if (protectionProfile == SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_32())
		{
			return EncryptionMode.Aes128Weak;
		}
		else if (protectionProfile == SRTPProtectionProfile.getSRTP_NULL_HMAC_SHA1_80())
		{
			return EncryptionMode.NullStrong;
		}
		else if (protectionProfile == SRTPProtectionProfile.getSRTP_NULL_HMAC_SHA1_32())
		{
			return EncryptionMode.NullWeak;
		}
		return EncryptionMode.Null;
	}

	/**
	 * The encryptor for the component.
	 */
	public Encryptor getEncryptor()
	{
		return _encryptor;
	}

	/**
	 * Indicates whether any one candidate pair has been nominated.
	 */
	public boolean getHasNominated()
	{
		boolean hasNominated = false;
		// Stops at the first nominated pair in the valid list.
		for (ICECandidatePair validPair : getValidList().getCandidatePairs())
		{
			if (validPair.getNominated())
			{
				hasNominated = true;
				break;
			}
		}
		return hasNominated;
	}

	/**
	 * Indicates whether any one candidate pair is valid.
	 */
	public boolean getHasValid()
	{
		// True as soon as the valid list holds at least one pair.
		return ArrayExtensions.getLength(getValidList().getCandidatePairs()) > 0;
	}

	/**
	 * The locally discovered candidates with type host.
	 */
	public ICEUdpHostCandidate[] getHostCandidates()
	{
		// Each of these list getters returns an array copied under the matching lock, so callers
		// can iterate it while candidates are added.
		synchronized (_candidatesLock)
		{
			return __hostCandidates.toArray(new ICEUdpHostCandidate[0]);
		}
	}

	/**
	 * The remotely discovered candidates with type host.
	 */
	public ICEUdpHostCandidate[] getHostRemoteCandidates()
	{
		synchronized (_remoteCandidatesLock)
		{
			return __remoteHostCandidates.toArray(new ICEUdpHostCandidate[0]);
		}
	}

	/**
	 * The current component id.
	 */
	public int getId()
	{
		return _id;
	}

	/**
	 * The interval at which keep-alive packets are sent.
	 */
	int getKeepAliveInterval()
	{
		return _keepAliveInterval;
	}

	/**
	 * The index of the media stream associated with this component.
	 */
	int getMediaStreamIndex()
	{
		return _mediaStreamIndex;
	}

	/**
	 * All nominated candidate pairs.
	 */
	public ICECandidatePair[] getNominatedCandidatePairs()
	{
		ArrayList<ICECandidatePair> nominatedCandidatePairs = new ArrayList<ICECandidatePair>();
		// Keeps the valid list's order, which selectActiveCandidatePair relies on to break ties.
		for (ICECandidatePair validPair : getValidList().getCandidatePairs())
		{
			if (validPair.getNominated())
			{
				nominatedCandidatePairs.add(validPair);
			}
		}
		return nominatedCandidatePairs.toArray(new ICECandidatePair[0]);
	}

	/**
	 * The callback to execute when the component has been declared dead.
	 */
	EmptyAction getOnDeadComponent()
	{
		return _onDeadComponent;
	}

	/**
	 * The callback to execute when the component encryption mode is known.
	 */
	SingleAction<EncryptionMode> getOnDTLSEncryptionMode()
	{
		return _onDTLSEncryptionMode;
	}

	/**
	 * The callback to execute when the DTLS handshake has finished.
	 */
	EmptyAction getOnDTLSFinished()
	{
		return _onDTLSFinished;
	}

	/**
	 * The callback to execute when the component relay has failed.
	 */
	EmptyAction getOnRelayFailure()
	{
		return _onRelayFailure;
	}

	/**
	 * The callback to execute when the component receives RTCP packets.
	 */
	Action3<RTCPPacket[], ICECandidate, TransportAddress> getOnRTCPPackets()
	{
		return _onRTCPPackets;
	}

	/**
	 * The callback to execute when the component receives an RTP packet.
	 */
	Action3<RTPPacket, ICECandidate, TransportAddress> getOnRTPPacket()
	{
		return _onRTPPacket;
	}

	/**
	 * The callback to execute when SCTP initialization has finished.
	 */
	EmptyAction getOnSCTPFinished()
	{
		return _onSCTPFinished;
	}

	/**
	 * The callback to execute when the component receives an SCTP message.
	 */
	DoubleAction<SCTPMessage, Integer> getOnSCTPMessage()
	{
		return _onSCTPMessage;
	}

	/**
	 * The callback to execute when the component receives a STUN request.
	 */
	Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> getOnSTUNRequest()
	{
		return _onSTUNRequest;
	}

	/**
	 * The password of the endpoint.
	 */
	String getPassword()
	{
		return __password;
	}

	/**
	 * The locally discovered candidates with type peer-reflexive.
	 */
	public ICEUdpPeerReflexiveCandidate[] getPeerReflexiveCandidates()
	{
		synchronized (_candidatesLock)
		{
			return __peerReflexiveCandidates.toArray(new ICEUdpPeerReflexiveCandidate[0]);
		}
	}

	/**
	 * The remotely discovered candidates with type peer-reflexive.
	 */
	public ICEUdpPeerReflexiveCandidate[] getPeerReflexiveRemoteCandidates()
	{
		synchronized (_remoteCandidatesLock)
		{
			return __remotePeerReflexiveCandidates.toArray(new ICEUdpPeerReflexiveCandidate[0]);
		}
	}

	/**
	 * The stream protocol.
	 */
	StreamProtocol getProtocol()
	{
		return _protocol;
	}

	/**
	 * The locally discovered candidates with type relayed.
	 */
	public ICEUdpRelayedCandidate[] getRelayedCandidates()
	{
		synchronized (_candidatesLock)
		{
			return __relayedCandidates.toArray(new ICEUdpRelayedCandidate[0]);
		}
	}

	/**
	 * The remotely discovered candidates with type relayed.
	 */
	public ICEUdpRelayedCandidate[] getRelayedRemoteCandidates()
	{
		synchronized (_remoteCandidatesLock)
		{
			return __remoteRelayedCandidates.toArray(new ICEUdpRelayedCandidate[0]);
		}
	}

	/**
	 * All remotely discovered candidates.
	 */
	public ICECandidate[] getRemoteCandidates()
	{
		ArrayList<ICECandidate> candidates = new ArrayList<ICECandidate>();
		synchronized (_remoteCandidatesLock)
		{
			/* Host */
			for (ICEUdpHostCandidate candidate : __remoteHostCandidates)
			{
				candidates.add(candidate);
			}
			/* Server reflexive */
			for (ICEUdpServerReflexiveCandidate candidate : __remoteServerReflexiveCandidates)
			{
				candidates.add(candidate);
			}
			/* Relayed */
			for (ICEUdpRelayedCandidate candidate : __remoteRelayedCandidates)
			{
				candidates.add(candidate);
			}
			/* Peer reflexive */
			for (ICEUdpPeerReflexiveCandidate candidate : __remotePeerReflexiveCandidates)
			{
				candidates.add(candidate);
			}
		}
		return candidates.toArray(new ICECandidate[0]);
	}

	/**
	 * The role of the endpoint.
	 */
	ICEAgentRole getRole()
	{
		return __role;
	}

	/**
	 * The number of SCTP channels.
	 */
	int getSctpChannelCount()
	{
		return _sctpChannelCount;
	}

	/**
	 * The maximum SCTP message size.
	 */
	long getSctpMaxMessageSize()
	{
		return _sctpMaxMessageSize;
	}

	/**
	 * The SCTP application port.
	 */
	int getSctpPort()
	{
		return _sctpPort;
	}

	/**
	 * The SCTP protocol.
	 */
	String getSctpProtocol()
	{
		return _sctpProtocol;
	}

	/**
	 * The state of SCTP initialization.
	 */
	public ICESctpInitializationState getSctpState()
	{
		return __sctpState;
	}

	/**
	 * The media type (ex: audio, video).
	 */
	String getSdpMediaType()
	{
		return _sdpMediaType;
	}

	/**
	 * The locally discovered candidates with type server-reflexive.
	 */
	public ICEUdpServerReflexiveCandidate[] getServerReflexiveCandidates()
	{
		synchronized (_candidatesLock)
		{
			return __serverReflexiveCandidates.toArray(new ICEUdpServerReflexiveCandidate[0]);
		}
	}

	/**
	 * The remotely discovered candidates with type server-reflexive.
	 */
	public ICEUdpServerReflexiveCandidate[] getServerReflexiveRemoteCandidates()
	{
		synchronized (_remoteCandidatesLock)
		{
			return __remoteServerReflexiveCandidates.toArray(new ICEUdpServerReflexiveCandidate[0]);
		}
	}

	/**
	 * Get the SRTP protection profile for the specified encryption mode.
	 */
	private static int getSrtpProtectionProfile(EncryptionMode encryptionMode)
	{
		// A mode with no matching profile returns 0.
		if (Global.equals(encryptionMode, EncryptionMode.Default))
		{
			return SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_80();
		}
		else if (Global.equals(encryptionMode, EncryptionMode.Aes128Weak))
		{
			return SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_32();
		}
		else if (Global.equals(encryptionMode, EncryptionMode.NullStrong))
		{
			return SRTPProtectionProfile.getSRTP_NULL_HMAC_SHA1_80();
		}
		else if (Global.equals(encryptionMode, EncryptionMode.NullWeak))
		{
			return SRTPProtectionProfile.getSRTP_NULL_HMAC_SHA1_32();
		}
		return 0;
	}

	/**
	 * The locally discovered candidates with type host that have been suppressed.
	 */
	public ICEUdpHostCandidate[] getSuppressedHostCandidates()
	{
		synchronized (_candidatesLock)
		{
			return __suppressedHostCandidates.toArray(new ICEUdpHostCandidate[0]);
		}
	}

	/**
	 * The locally discovered candidates with type relayed that have been suppressed.
	 */
	public ICEUdpRelayedCandidate[] getSuppressedRelayedCandidates()
	{
		synchronized (_candidatesLock)
		{
			return __suppressedRelayedCandidates.toArray(new ICEUdpRelayedCandidate[0]);
		}
	}

	/**
	 * The locally discovered candidates with type server-reflexive that have been suppressed.
	 */
	public ICEUdpServerReflexiveCandidate[] getSuppressedServerReflexiveCandidates()
	{
		synchronized (_candidatesLock)
		{
			return __suppressedServerReflexiveCandidates.toArray(new ICEUdpServerReflexiveCandidate[0]);
		}
	}

	/**
	 * Indicates if private candidates should be suppressed.
	 */
	boolean getSuppressPrivateCandidates()
	{
		return _suppressPrivateCandidates;
	}

	/**
	 * Indicates if public candidates should be suppressed.
	 */
	boolean getSuppressPublicCandidates()
	{
		return _suppressPublicCandidates;
	}

	/**
	 * Indicates if relay candidates should be suppressed.
	 */
	boolean getSuppressRelayCandidates()
	{
		return _suppressRelayCandidates;
	}

	/**
	 * The tie-breaker for the endpoint.
	 */
	long getTieBreaker()
	{
		return __tieBreaker;
	}

	/**
	 * Indicates whether or not to use DTLS.
	 */
	boolean getUseDtls()
	{
		return _useDtls;
	}

	/**
	 * The username of the endpoint.
	 */
	String getUsername()
	{
		return __username;
	}

	/**
	 * The current ICE valid list.
	 */
	public ICEValidList getValidList()
	{
		return _validList;
	}

	/**
	 * ICE component
	 */
	public ICEComponent(int id)
	{
		// The check list and valid list are created once here and never replaced, so every other
		// method can use them without a null check.
		setId(id);
		setCheckList(new ICECheckList());
		setValidList(new ICEValidList());
	}

	/**
	 * Initialize DTLS.
	 */
	public void initializeDtls(EncryptionRole encryptionRole, ICEAgentRole iceRole, EncryptionMode[] encryptionModes, Certificate localCertificate, CipherSuite[] cipherSuites, ProtocolVersion serverMinVersion, ProtocolVersion serverMaxVersion, ProtocolVersion clientVersion)
	{
		// A role other than Active or Passive leaves __dtlsIsServer as it was, which is false by
		// default, so this side acts as the client.
		if (Global.equals(encryptionRole, EncryptionRole.Active))
		{
			__dtlsIsServer = false;
		}
		else if (Global.equals(encryptionRole, EncryptionRole.Passive))
		{
			__dtlsIsServer = true;
		}

		// These values are only read when doDtls runs, so this must be called before startDtls.
		__encryptionModes = encryptionModes;
		__localCertificate = localCertificate;
		__cipherSuites = cipherSuites;
		__serverMinVersion = serverMinVersion;
		__serverMaxVersion = serverMaxVersion;
		__clientVersion = clientVersion;
	}

	/**
	 * Lock the active candidate pair.
	 */
	public void lockActiveCandidatePair()
	{
		// The final pair is selected and the receive timestamp is reset before the locked flag is
		// set, so the first liveness check measures from this moment.
		synchronized (_activeCandidateLock)
		{
			__activeCandidatePair = selectActiveCandidatePair();
			_lastReceivedTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
			_activeCandidateLocked = true;
		}
		// Logs the pair that is now locked.
		Log.debugFormat("Locked active candidate pair {0} for {1} stream.", new String[] { __activeCandidatePair.toString(), getSdpMediaType() });
	}

	/**
	 * Process incoming DTLS, RTP and RTCP data for this stream.
	 */
	final void processData(byte[] data, ICECandidate remoteCandidate, TransportAddress remoteAddress)
	{
		// The flag is set between two closing checks. A close that begins after the first check is
		// caught by the second one, and a close that began earlier waits on the flag.
		if (!getClosing())
		{
			_processingData = true;
			try
			{
				if (!getClosing())
				{
					// Every accepted packet refreshes the liveness timestamp before it is routed.
					receivedSomething();
					// An Sctp stream carries only DTLS, so all of its data goes to the DTLS
					// endpoint.
					if (Global.equals(getProtocol(), StreamProtocol.Sctp))
					{
						processDTLSData(data, remoteCandidate, remoteAddress);
					}
					else
					{
						// A first byte from 20 to 63 marks a DTLS record. For example, 22 goes to
						// DTLS, while an RTP packet starting with 128 goes to processRTPData, and
						// so does an empty array.
						if (ArrayExtensions.getLength(data) > 0 && data[0] >= 20 && data[0] <= 63)
						{
							processDTLSData(data, remoteCandidate, remoteAddress);
						}
						else
						{
							processRTPData(data, remoteCandidate, remoteAddress);
						}
					}
				}
			}
			finally
			{
				_processingData = false;
			}
		}
	}

	/**
	 * A client gets the data as it is; a server first checks each record for a ChangeCipherSpec
	 * from the peer, then passes the whole datagram on.
	 */
	private void processDTLSData(byte[] data, ICECandidate remoteCandidate, TransportAddress remoteAddress)
	{
		try
		{
			if (__dtlsClient != null)
			{
				__dtlsClient.receive(data);
			}
			else if (__dtlsServer != null)
			{
				for (DTLSMessage dtlsMessage : DTLSMessage.parseMultiple(data))
				{					
					// Read once into a local, so every record in this datagram sees the same
					// stored flight.
					byte[] lastFlight = _lastDtlsFinishedFlight;
					boolean sendLastFinishedFlight;
					if (dtlsMessage.getContentType() == DTLSContentType.getChangeCipherSpec() && lastFlight != null)
					{
						sendLastFinishedFlight = true;						
					}
					else
					{
						sendLastFinishedFlight = false;
					}
					if (sendLastFinishedFlight)
					{
						// Resends the stored ChangeCipherSpec and handshake bytes once for each
						// ChangeCipherSpec record in the datagram, before the server sees the
						// data.
						sendRaw(lastFlight);
					}
				}
				__dtlsServer.receive(data);
			}
		}
		catch (Exception ex)
		{
			// Failures are logged with the sender's address, and the datagram is dropped.
			Log.warn(StringExtensions.format("Could not process DTLS packet from {0}.", remoteAddress.toString()), ex);
		}
	}

	/**
	 * Process discovered candidate.
	 */
	final void processLearnedCandidate(ICECandidate candidate)
	{
		/* Add the candidate. */
		addCandidate(candidate, getRole());
	}

	/**
	 * Process found nominated candidate pair.
	 */
	final void processNominatedPairFound()
	{
		// startDtls ignores every call after the first, so repeated nominations start only one
		// handshake.
		if (getUseDtls())
		{
			startDtls();
		}
	}

	/**
	 * Process candidate pair that has failed to relay data.
	 */
	final void processRelayFailure(ICECandidatePair candidatePair)
	{
		// Reports a relay failure only when the failing pair is the current active pair; before
		// locking, getActiveCandidatePair may reselect that pair first.
		if (Global.equals(candidatePair, getActiveCandidatePair()))
		{
			getOnRelayFailure().invoke();
		}
	}

	private void processRTPData(byte[] data, ICECandidate remoteCandidate, TransportAddress remoteAddress)
	{
		// Without an encryptor, which is the case before DTLS keying and after close, media is
		// dropped without a log.
		if (getEncryptor() != null)
		{
			try
			{
				// Tries RTP first; a null result means the data is tried as RTCP.
				RTPPacket rtpPacket = getEncryptor().decryptRTP(data);
				if (rtpPacket == null)
				{
					RTCPPacket[] rtcpPackets = getEncryptor().decryptRTCP(data);
					// A null RTCP result is dropped without a log; an empty array means parsing
					// failed and is logged.
					if (rtcpPackets != null)
					{
						if (ArrayExtensions.getLength(rtcpPackets) == 0)
						{
							Log.warnFormat("Could not parse RTCP packets from {0}.", new String[] { remoteAddress.toString() });
						}
						else
						{
							getOnRTCPPackets().invoke(rtcpPackets, remoteCandidate, remoteAddress);
						}
					}
				}
				else
				{
					getOnRTPPacket().invoke(rtpPacket, remoteCandidate, remoteAddress);
				}
			}
			catch (Exception ex)
			{
				// A decrypt failure is logged and the data is dropped.
				Log.warn(StringExtensions.format("Could not decrypt data from {0}.", remoteAddress.toString()), ex);
			}
		}
	}

	/**
	 * Process an incoming SCTP message.
	 */
	final void processSCTPMessage(SCTPMessage message, int streamId)
	{
		// Passes the message and channel id straight to the callback.
		getOnSCTPMessage().invoke(message, streamId);
	}

	/**
	 * Process an incoming SCTP packet.
	 */
	final void processSCTPPacket(byte[] buffer, IntegerHolder streamId)
	{
		// SCTP traffic refreshes the liveness timestamp as well.
		receivedSomething();
		// After close has set the manager to null, late packets are dropped.
		if (__sctpManager != null)
		{
			try
			{
				__sctpManager.processIncomingSCTPPacket(buffer, streamId.getValue());
			}
			catch (Exception ex)
			{
				Log.error("Could not process SCTP packet.", ex);
			}
		}
	}

	/**
	 * Process sent data from this stream.
	 */
	final void processSendData(byte[] data, TransportAddress sentLocalAddress, TransportAddress sentRemoteAddress)
	{
		// Sending is what triggers liveness checks; nothing else shown here calls
		// checkForLiveness.
		sendingSomething();
	}

	/**
	 * Process sent STUN request from this stream.
	 */
	final void processSendRequest(ICESendRequestArgs args)
	{
		sendingSomething();
	}

	/**
	 * Process sent STUN response from this stream.
	 */
	final void processSendResponse(ICESendResponseArgs args)
	{
		sendingSomething();
	}

	/**
	 * Process incoming STUN request for this stream.
	 */
	final void processSTUNRequest(STUNMessage message, ICECandidate remoteCandidate, TransportAddress remoteAddress, boolean isUseCandidate)
	{
		// Uses the same two-step closing check as processData, with its own busy flag, which close
		// always waits on.
		if (!getClosing())
		{
			_processingSTUNRequest = true;
			try
			{
				if (!getClosing())
				{
					receivedSomething();
					// The request is refreshed for liveness and then handed on with its
					// use-candidate flag.
					getOnSTUNRequest().invoke(message, remoteCandidate, remoteAddress, isUseCandidate);
				}
			}
			finally
			{
				_processingSTUNRequest = false;
			}
		}
	}

	/**
	 * Process incoming STUN response for this stream.
	 */
	final void processSTUNResponse(STUNMessage message, ICECandidate remoteCandidate, TransportAddress remoteAddress)
	{
		if (!getClosing())
		{
			_processingSTUNResponse = true;
			try
			{
				if (!getClosing())
				{
					// A response only refreshes the liveness timestamp here.
					receivedSomething();
				}
			}
			finally
			{
				_processingSTUNResponse = false;
			}
		}
	}

	/**
	 * Process found valid candidate pair.
	 */
	final void processValidPairFound(ICECandidatePair candidatePair)
	{
		// Pairs reported valid by a candidate go into the valid list; nomination is read from
		// there.
		getValidList().addCandidatePair(candidatePair);
	}

	/**
	 * Something has been received.
	 */
	private void receivedSomething()
	{
		_lastReceivedTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
	}

	/**
	 * Remove a locally-discovered candidate.
	 */
	public void removeCandidate(ICECandidate candidate)
	{
		synchronized (_candidatesLock)
		{
			// Removes the candidate only from the non-suppressed lists; pairs already in the check
			// list stay.
			if (candidate instanceof ICEUdpHostCandidate)
			{
				__hostCandidates.remove((ICEUdpHostCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpServerReflexiveCandidate)
			{
				__serverReflexiveCandidates.remove((ICEUdpServerReflexiveCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpPeerReflexiveCandidate)
			{
				__peerReflexiveCandidates.remove((ICEUdpPeerReflexiveCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpRelayedCandidate)
			{
				__relayedCandidates.remove((ICEUdpRelayedCandidate)candidate);
			}
		}
	}

	/**
	 * Remove a remotely-discovered candidate.
	 */
	public void removeRemoteCandidate(ICECandidate candidate)
	{
		synchronized (_remoteCandidatesLock)
		{
			if (candidate instanceof ICEUdpHostCandidate)
			{
				__remoteHostCandidates.remove((ICEUdpHostCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpServerReflexiveCandidate)
			{
				__remoteServerReflexiveCandidates.remove((ICEUdpServerReflexiveCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpPeerReflexiveCandidate)
			{
				__remotePeerReflexiveCandidates.remove((ICEUdpPeerReflexiveCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpRelayedCandidate)
			{
				__remoteRelayedCandidates.remove((ICEUdpRelayedCandidate)candidate);
			}
		}
	}

	/**
	 * Triggered from the SCTP manager when SCTP initialization fails.
	 */
	final void sctpInitializationFailure()
	{
		synchronized (__sctpStateLock)
		{
			// Records the result under the SCTP lock, then fires the SCTP finished callback
			// outside it; the success path below does the same.
			__sctpState = ICESctpInitializationState.Failed;
		}
		getOnSCTPFinished().invoke();
	}

	/**
	 * Triggered from the SCTP manager when SCTP initialization succeeds.
	 */
	final void sctpInitializationSuccess()
	{
		synchronized (__sctpStateLock)
		{
			__sctpState = ICESctpInitializationState.Finished;
		}
		getOnSCTPFinished().invoke();
	}

	/**
	 * Picks the nominated pair with the highest priority, or null if none is nominated.
	 */
	private ICECandidatePair selectActiveCandidatePair()
	{
		ICECandidatePair[] nominatedCandidates = getNominatedCandidatePairs();
		ICECandidatePair selectedPair;
		if (ArrayExtensions.getLength(nominatedCandidates) == 0)
		{
			selectedPair = null;
		}
		else
		{
			selectedPair = nominatedCandidates[0];
			if (ArrayExtensions.getLength(nominatedCandidates) > 1)
			{
				for (int i = 1; i < ArrayExtensions.getLength(nominatedCandidates); i++)
				{
					ICECandidatePair pair = nominatedCandidates[i];
					// A strictly greater priority is needed to replace the current pick, so ties
					// keep the earlier pair. For example, priorities 5, 9, 9 select the pair at
					// index 1.
					if (pair.getPriority() > selectedPair.getPriority())
					{
						selectedPair = pair;
					}
				}
			}
			// Logs only when the pick differs from the previous one.
			if (!Global.equals(selectedPair, __lastActiveCandidatePair))
			{
				/* Only notify about a new active candidate pair if it has indeed changed 
				 * since the last time we checked for it. */
				Log.debugFormat("Using active candidate pair {0} for {1} stream.", new String[] { selectedPair.toString(), getSdpMediaType() });
				__lastActiveCandidatePair = selectedPair;
			}
		}
		return selectedPair;
	}

	/**
	 * Send DTLS data, keeping track of the last DTLS finished flight.
	 */
	final void sendDTLS(byte[] data) throws Exception
	{
		// Only the server records flights. For each record, a handshake record that comes right
		// after a ChangeCipherSpec is stored together with that ChangeCipherSpec as the finished
		// flight.
		if (__dtlsServer != null)
		{
			DTLSMessage[] dtlsMessages = DTLSMessage.parseMultiple(data);
			for (DTLSMessage dtlsMessage : dtlsMessages)
			{
				if (_nextMessageDtlsFinished)
				{					
					byte[] rawFinishedFlight;
					// Only a handshake record ends the capture; any other record clears the
					// pending state without storing anything.
					if (dtlsMessage.getContentType() == DTLSContentType.getHandshake())
					{
						rawFinishedFlight = dtlsMessage.getRaw();		
					}
					else
					{
						rawFinishedFlight = null;		
					}					
					if (rawFinishedFlight != null)
					{
						// For example, a ChangeCipherSpec of a bytes and a handshake record of b
						// bytes give an a + b byte array, with the ChangeCipherSpec first.
						byte[] lfm = new byte[ArrayExtensions.getLength(_lastDtlsChangeCipherSpec) + ArrayExtensions.getLength(rawFinishedFlight)];
						BitAssistant.copy(_lastDtlsChangeCipherSpec, 0, lfm, 0, ArrayExtensions.getLength(_lastDtlsChangeCipherSpec));
						BitAssistant.copy(rawFinishedFlight, 0, lfm, ArrayExtensions.getLength(_lastDtlsChangeCipherSpec), ArrayExtensions.getLength(rawFinishedFlight));
						_lastDtlsFinishedFlight = lfm;						
					}
					_nextMessageDtlsFinished = false;
				}
				byte[] rawChangeCipherSpec;
				if (dtlsMessage.getContentType() == DTLSContentType.getChangeCipherSpec())
				{
					rawChangeCipherSpec = dtlsMessage.getRaw();
				}
				else
				{
					rawChangeCipherSpec = null;
				}
				if (rawChangeCipherSpec != null)
				{	                 
					// Marks the next record as the one to capture, and keeps the ChangeCipherSpec
					// bytes as its prefix.
					_nextMessageDtlsFinished = true;
					// Only a warning; capture still works with more than two records, but uses the
					// first record after the ChangeCipherSpec.
					if (ArrayExtensions.getLength(dtlsMessages) > 2)
					{
						Log.warn("Outgoing DTLS flight with a Change Cipher Spec message contains more than two messages.");
					}					
					_lastDtlsChangeCipherSpec = rawChangeCipherSpec;		
				}
				else
				{
					_nextMessageDtlsFinished = false;
				}
			}
		}
		// All DTLS data, from server or client, goes out through the active pair.
		sendRaw(data);
	}

	/**
	 * Something has been sent.
	 */
	private void sendingSomething()
	{
		checkForLiveness();
	}

	/**
	 * Send a raw packet (no encryption) to the currently active candidate pair.
	 */
	public int sendRaw(byte[] rawPacket) throws Exception
	{
		/* Send only when the component isn't closing. */
		if (!getClosing())
		{
			// Uses the same two-step closing check as processData, so close can wait for sends
			// already under way.
			_sendingRaw = true;
			try
			{
				if (!getClosing())
				{
					ICECandidatePair activeCandidatePair = getActiveCandidatePair();
					if (activeCandidatePair == null)
					{
						// -1 means there is nothing to send on yet, the same value as when
						// closing.
						return -1;
					}
					TransportAddress remoteServerAddress = null;
					// A relayed local candidate also needs the relay server's address; other
					// candidate types pass null.
					if (activeCandidatePair.getLocalCandidate() instanceof ICEUdpRelayedCandidate)
					{
						remoteServerAddress = ((ICEUdpRelayedCandidate) activeCandidatePair.getLocalCandidate()).getServerAddress();
					}
					// The pair is told about the send before the broker sends the data.
					activeCandidatePair.notifyDataSent();
					int dataSent = ((ICEUdpCandidate)activeCandidatePair.getLocalCandidate()).getMessageBroker().sendData(rawPacket, activeCandidatePair.getRemoteCandidate(), remoteServerAddress);
					// A broker result of -1 becomes an exception, which callers can tell apart
					// from the -1 returns.
					if (dataSent == -1)
					{
						throw new Exception("Socket closed.");
					}
					return dataSent;
				}
			}
			finally
			{
				_sendingRaw = false;
			}
		}
		return -1;
	}

	/**
	 * Send an SCTP message to the specified destination.
	 */
	void sendSCTP(SendSCTPArgs args) throws Exception
	{
		// Needs the SCTP manager that doDtls creates for Sctp streams; it is null before then and
		// after close.
		__sctpManager.sendData(args);
	}

	/**
	 * Set all required callbacks on the candidate.
	 */
	private void setCandidateCallbacks(ICECandidate candidate)
	{
		// Every callback here swallows exceptions, so the candidate never sees a failure; the two
		// lookups return null instead.
		candidate.setFindMatchingLocalCandidate(new DoubleFunction<String, Integer, ICECandidate>() {
			@Override
			public ICECandidate invoke(String address, Integer port) {
				try {
					return findMatchingLocalCandidate(address, port);
				} catch (Exception ex) {}
				return null;
			}
		});
		candidate.setFindMatchingCandidatePair(new SingleFunction<ICECandidatePair, ICECandidatePair>() {
			@Override
			public ICECandidatePair invoke(ICECandidatePair candidatePair) {
				try {
					return findMatchingCandidatePair(candidatePair);
				} catch (Exception ex) {}
				return null;
			}
		});
		candidate.setOnValidPairFound(new SingleAction<ICECandidatePair>() {
			@Override
			public void invoke(ICECandidatePair candidatePair) {
				try {
					processValidPairFound(candidatePair);
				} catch (Exception ex) {}
			}
		});
		candidate.setOnNominatedPairFound(new EmptyAction() {
			@Override
			public void invoke() {
				try {
					processNominatedPairFound();
				} catch (Exception ex) {}
			}
		});
		candidate.setOnRelayFailure(new SingleAction<ICECandidatePair>() {
			@Override
			public void invoke(ICECandidatePair candidatePair) {
				try {
					processRelayFailure(candidatePair);
				} catch (Exception ex) {}
			}
		});
		candidate.setOnSendRequest(new SingleAction<ICESendRequestArgs>() {
			@Override
			public void invoke(ICESendRequestArgs ev) {
				try {
					processSendRequest(ev);
				} catch (Exception ex) {}
			}
		});
		candidate.setOnSendResponse(new SingleAction<ICESendResponseArgs>() {
			@Override
			public void invoke(ICESendResponseArgs ev) {
				try {
					processSendResponse(ev);
				} catch (Exception ex) {}
			}
		});
		candidate.setOnSendData(new Action3<byte[], TransportAddress, TransportAddress>() {
			@Override
			public void invoke(byte[] data, TransportAddress sentLocalAddress, TransportAddress remoteAddress) {
				try {
					processSendData(data, sentLocalAddress, remoteAddress);
				} catch (Exception ex) {}
			}
		});
		candidate.setOnSTUNRequest(new Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> () {
			@Override
			public void invoke(STUNMessage stunMessage, ICECandidate remoteCandidate, TransportAddress remoteAddress, Boolean messageIntegrity) {
				try	{
					processSTUNRequest(stunMessage, remoteCandidate, remoteAddress, messageIntegrity);
				} catch (Exception ex) {}
			}
		});
		candidate.setOnSTUNResponse(new Action3<STUNMessage, ICECandidate, TransportAddress>() {
			@Override
			public void invoke(STUNMessage stunMessage, ICECandidate remoteCandidate, TransportAddress remoteAddress) {
				try	{
					processSTUNResponse(stunMessage, remoteCandidate, remoteAddress);
				} catch (Exception ex) {}
			}
		});
		candidate.setOnData(new Action3<byte[], ICECandidate, TransportAddress>() {
			@Override
			public void invoke(byte[] data, ICECandidate remoteCandidate, TransportAddress remoteAddress) {
				try	{
					processData(data, remoteCandidate, remoteAddress);
				} catch (Exception ex) {}
			}
		});
		candidate.setOnLearnedCandidate(new SingleAction<ICECandidate>() {
			@Override
			public void invoke(ICECandidate learnedCandidate) {
				try	{
					processLearnedCandidate(learnedCandidate);
				} catch (Exception ex) {}
			}
		});
	}

	/**
	 * A null array is ignored.
	 */
	private void setCandidateCallbacks(ICECandidate[] candidates)
	{
		if (candidates != null)
		{
			for (ICECandidate candidate : candidates)
			{
				setCandidateCallbacks(candidate);
			}
		}
	}

	/**
	 * Re-applies callbacks only to the candidates returned by getCandidates, not to suppressed
	 * ones.
	 */
	public void setCandidateCallbacks()
	{
		setCandidateCallbacks(getCandidates());
	}

	/**
	 * Set the ICE check list.
	 */
	private void setCheckList(ICECheckList value)
	{
		_checkList = value;
	}

	/**
	 * Indicates if the component is trying to close.
	 */
	public void setClosing(boolean value)
	{
		// Every setter that calls updateCandidateProps pushes the new value to each non-suppressed
		// local candidate; suppressed candidates keep what they had when they were added.
		__closing = value;
		updateCandidateProps();
	}

	/**
	 * The CNAME of the endpoint.
	 */
	void setCname(String value)
	{
		__cname = value;
		updateCandidateProps();
	}

	/**
	 * Indicates whether or not the component has been structurally completed.
	 */
	public void setCompleted()
	{
		// One-way; here it only stops doDtls from logging handshake failures.
		__completed = true;
	}

	/**
	 * Indicates if the keep alive thread should be disabled.
	 */
	void setDisableKeepAliveThread(boolean value)
	{
		__disableKeepAliveThread = value;
		updateCandidateProps();
	}

	/**
	 * The local DTLS fingerprint.
	 */
	void setDtlsLocalFingerprint(String value)
	{
		_dtlsLocalFingerprint = value;
	}

	/**
	 * The local DTLS fingerprint algorithm.
	 */
	void setDtlsLocalFingerprintAlgorithm(String value)
	{
		_dtlsLocalFingerprintAlgorithm = value;
	}

	/**
	 * The remote DTLS fingerprint.
	 */
	void setDtlsRemoteFingerprint(String value)
	{
		_dtlsRemoteFingerprint = value;
	}

	/**
	 * The remote DTLS fingerprint algorithm.
	 */
	void setDtlsRemoteFingerprintAlgorithm(String value)
	{
		_dtlsRemoteFingerprintAlgorithm = value;
	}

	/**
	 * The encryptor for the component.
	 */
	public void setEncryptor(Encryptor value)
	{
		_encryptor = value;
	}

	/**
	 * The current component id.
	 */
	private void setId(int value)
	{
		_id = value;
	}

	/**
	 * The interval at which keep-alive packets are sent.
	 */
	void setKeepAliveInterval(int value)
	{
		_keepAliveInterval = value;
	}

	/**
	 * The index of the media stream associated with this component.
	 */
	void setMediaStreamIndex(int value)
	{
		_mediaStreamIndex = value;
	}

	/**
	 * The callback to execute when the component has been declared dead.
	 */
	void setOnDeadComponent(EmptyAction value)
	{
		_onDeadComponent = value;
	}

	/**
	 * The callback to execute when the component encryption mode is known.
	 */
	void setOnDTLSEncryptionMode(SingleAction<EncryptionMode> value)
	{
		_onDTLSEncryptionMode = value;
	}

	/**
	 * The callback to execute when the DTLS handshake has finished.
	 */
	void setOnDTLSFinished(EmptyAction value)
	{
		_onDTLSFinished = value;
	}

	/**
	 * The callback to execute when the component relay has failed.
	 */
	void setOnRelayFailure(EmptyAction value)
	{
		_onRelayFailure = value;
	}

	/**
	 * The callback to execute when the component receives RTCP packets.
	 */
	void setOnRTCPPackets(Action3<RTCPPacket[], ICECandidate, TransportAddress> value)
	{
		_onRTCPPackets = value;
	}

	/**
	 * The callback to execute when the component receives an RTP packet.
	 */
	void setOnRTPPacket(Action3<RTPPacket, ICECandidate, TransportAddress> value)
	{
		_onRTPPacket = value;
	}

	/**
	 * The callback to execute when SCTP initialization has finished.
	 */
	void setOnSCTPFinished(EmptyAction value)
	{
		_onSCTPFinished = value;
	}

	/**
	 * The callback to execute when the component receives an SCTP message.
	 */
	void setOnSCTPMessage(DoubleAction<SCTPMessage, Integer> value)
	{
		_onSCTPMessage = value;
	}

	/**
	 * The callback to execute when the component receives a STUN request.
	 */
	void setOnSTUNRequest(Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> value)
	{
		_onSTUNRequest = value;
	}

	/**
	 * The password of the endpoint.
	 */
	void setPassword(String value)
	{
		__password = value;
		updateCandidateProps();
	}

	/**
	 * The stream protocol.
	 */
	void setProtocol(StreamProtocol value)
	{
		_protocol = value;
	}

	/**
	 * The role of the endpoint.
	 */
	void setRole(ICEAgentRole value)
	{
		__role = value;
		updateCandidateProps();
	}

	/**
	 * The number of SCTP channels.
	 */
	void setSctpChannelCount(int value)
	{
		_sctpChannelCount = value;
	}

	/**
	 * The maximum SCTP message size.
	 */
	void setSctpMaxMessageSize(long value)
	{
		_sctpMaxMessageSize = value;
	}

	/**
	 * The SCTP application port.
	 */
	void setSctpPort(int value)
	{
		_sctpPort = value;
	}

	/**
	 * The SCTP protocol.
	 */
	void setSctpProtocol(String value)
	{
		_sctpProtocol = value;
	}

	/**
	 * The media type (ex: audio, video).
	 */
	void setSdpMediaType(String value)
	{
		_sdpMediaType = value;
	}

	/**
	 * Indicates if private candidates should be suppressed.
	 */
	void setSuppressPrivateCandidates(boolean value)
	{
		// The three suppress flags are read only when a candidate is added; candidates already
		// stored stay in their lists.
		_suppressPrivateCandidates = value;
	}

	/**
	 * Indicates if public candidates should be suppressed.
	 */
	void setSuppressPublicCandidates(boolean value)
	{
		_suppressPublicCandidates = value;
	}

	/**
	 * Indicates if relay candidates should be suppressed.
	 */
	void setSuppressRelayCandidates(boolean value)
	{
		_suppressRelayCandidates = value;
	}

	/**
	 * The tie-breaker for the endpoint.
	 */
	void setTieBreaker(long value)
	{
		__tieBreaker = value;
		updateCandidateProps();
	}

	/**
	 * Indicates whether or not to use DTLS.
	 */
	void setUseDtls(boolean value)
	{
		_useDtls = value;
	}

	/**
	 * The username of the endpoint.
	 */
	void setUsername(String value)
	{
		__username = value;
		updateCandidateProps();
	}

	/**
	 * The current ICE valid list.
	 */
	private void setValidList(ICEValidList value)
	{
		_validList = value;
	}

	/**
	 * Start DTLS processing.
	 */
	public void startDtls()
	{
		// The state change under the lock makes sure only one handshake thread is ever started;
		// later calls return.
		synchronized (__dtlsStateLock)
		{
			if (Global.equals(__dtlsState, ICEDtlsHandshakeState.Inactive))
			{
				__dtlsState = ICEDtlsHandshakeState.Running;
			}
			else
			{
				return;
			}
		}
		__dtlsThread = new ManagedThread(new SingleAction<ManagedThread>() {
			@Override
			public void invoke(ManagedThread thread) {
				try {
					doDtls(thread);
				} catch(Exception ex) {}
			}
		});
		// Background thread, so the handshake does not run on the thread that reported the
		// nomination.
		__dtlsThread.setIsBackground(true);
		__dtlsThread.start();
	}

	/**
	 * Get a human-readable string representation of the object.
	 */
	@Override
	public String toString()
	{
		// Shows only the component id.
		return IntegerExtensions.toString(getId());
	}

	/**
	 * Update all required candidate properties for the specified candidate.
	 */
	private void updateCandidateProps(ICECandidate candidate)
	{
		// Copies seven endpoint values onto the candidate, including the closing flag.
		candidate.setRole(getRole());
		candidate.setCname(getCname());
		candidate.setUsername(getUsername());
		candidate.setPassword(getPassword());
		candidate.setTieBreaker(getTieBreaker());
		candidate.setDisableKeepAliveThread(getDisableKeepAliveThread());
		candidate.setClosing(getClosing());
	}

	/**
	 * Update all required candidate properties.
	 */
	public void updateCandidateProps()
	{
		updateCandidateProps(getCandidates());
	}

	/**
	 * Update all required candidate properties for the specified candidates.
	 */
	private void updateCandidateProps(ICECandidate[] candidates)
	{
		// A null array is ignored.
		if (candidates != null)
		{
			for (ICECandidate candidate : candidates)
			{
				updateCandidateProps(candidate);
			}
		}
	}

	/**
	 * Update the DTLS role.
	 */
	public void updateDtls(EncryptionRole role)
	{
		// Read only when doDtls runs, so a change after the handshake has started has no effect;
		// other roles leave the value as it was.
		if (Global.equals(role, EncryptionRole.Active))
		{
			__dtlsIsServer = false;
		}
		else if (Global.equals(role, EncryptionRole.Passive))
		{
			__dtlsIsServer = true;
		}
	}
}
