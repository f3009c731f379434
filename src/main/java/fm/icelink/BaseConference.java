package fm.icelink;

import fm.ArrayExtensions;
import fm.Dynamic;
import fm.Global;
import fm.Holder;
import fm.IntegerExtensions;
import fm.IntegerHolder;
import fm.Log;
import fm.ParseAssistant;

import java.util.ArrayList;

/**
 * Shared conference settings; defaults are set in the field initializers.
 */
public abstract class BaseConference extends Dynamic {
	private String _cname;
	private boolean _disableAutomaticReports;
	private Certificate _dtlsCertificate;
	private String _icePassword;
	private String _iceUsernameFragment;
	private String _id;
	private String[] _relayPasswords;
	private String[] _relayRealms;
	private String[] _relayUsernames;
	private boolean _suppressRelayCandidates;
	private VirtualAdapter[] _virtualAdapters;

	/**
	 * Default list of allowed DTLS cipher suites.
	 */
	private CipherSuite[] __dtlsCipherSuites = new CipherSuite[] {
		CipherSuite.Aes128Sha,
		CipherSuite.DhRsaAes128Sha,
		CipherSuite.EcdhRsaAes128Sha,
		CipherSuite.DheRsaAes128Sha,
		CipherSuite.EcdheRsaAes128Sha,
		CipherSuite.EcdheEcdsaAes128Sha
	};
	private ProtocolVersion __dtlsServerMinVersion = ProtocolVersion.Dtls10;
	private ProtocolVersion __dtlsServerMaxVersion = ProtocolVersion.Dtls12;
	private ProtocolVersion __dtlsClientVersion = ProtocolVersion.Dtls10;
	private int __keepAliveInterval = 1000;
	private boolean _suppressPrivateCandidates;
	private boolean _suppressPublicCandidates;
	private int __rtpPortMin = 1024;
	private int __sctpPortMin = 1024;
	private int __rtpPortMax = 65534;
	private int __sctpPortMax = 65534;
	private CandidateMode __candidateMode = CandidateMode.Late;
	private int __earlyCandidatesTimeout = 500;
	private String[] _serverAddresses;
	private Stream[] __streams;

	protected BaseConference() {
	}

	/**
	 * Copies settings but not id, relay credentials, server addresses or streams. Port setters run
	 * in min-then-max order and throw if other holds an odd RTP port.
	 */
	void copyFrom(BaseConference other) throws Exception {
		setSuppressPrivateCandidates(other.getSuppressPrivateCandidates());
		setSuppressPublicCandidates(other.getSuppressPublicCandidates());
		setSuppressRelayCandidates(other.getSuppressRelayCandidates());
		setDisableAutomaticReports(other.getDisableAutomaticReports());
		setKeepAliveInterval(other.getKeepAliveInterval());
		setDtlsCertificate(other.getDtlsCertificate());
		setDtlsCipherSuites(other.getDtlsCipherSuites());
		setDtlsServerMinVersion(other.getDtlsServerMinVersion());
		setDtlsServerMaxVersion(other.getDtlsServerMaxVersion());
		setDtlsClientVersion(other.getDtlsClientVersion());
		setIceUsernameFragment(other.getIceUsernameFragment());
		setIcePassword(other.getIcePassword());
		setCname(other.getCname());
		setRtpPortMin(other.getRtpPortMin());
		setRtpPortMax(other.getRtpPortMax());
		setSctpPortMin(other.getSctpPortMin());
		setSctpPortMax(other.getSctpPortMax());
		setCandidateMode(other.getCandidateMode());
		setEarlyCandidatesTimeout(other.getEarlyCandidatesTimeout());
		setVirtualAdapters(other.getVirtualAdapters());
	}

	/**
	 * The candidate mode to use.
	 */
	public CandidateMode getCandidateMode() {
		return __candidateMode;
	}

	/**
	 * Whether we can receive.
	 */
	public boolean getCanReceive() {
		boolean result = false;
		// Throws NullPointerException if setStreams was never called, since __streams starts null.
		for (Stream stream : getStreams()) {
			// True if any stream receives, whether send-receive or receive-only.
			result = result || (Global.equals(stream.getDirection(), Direction.SendReceive) || Global.equals(stream.getDirection(), Direction.ReceiveOnly));
		}
		return result;
	}

	/**
	 * Whether we can send.
	 */
	public boolean getCanSend() {
		boolean result = false;
		for (Stream stream : getStreams()) {
			// True if any stream sends, whether send-receive or send-only.
			result = result || (Global.equals(stream.getDirection(), Direction.SendReceive) || Global.equals(stream.getDirection(), Direction.SendOnly));
		}
		return result;
	}

	/**
	 * A logical identifier which allows remote participants
	 * to determine if they are receiving correctly synchronized
	 * RTP and RTCP packets for the same stream.
	 */
	public String getCname() {
		return _cname;
	}

	/**
	 * Set to true to avoid the sending of automatic reports.
	 */
	public boolean getDisableAutomaticReports() {
		return _disableAutomaticReports;
	}

	/**
	 * The DTLS key-pair certificate.
	 */
	public Certificate getDtlsCertificate() {
		return _dtlsCertificate;
	}

	/**
	 * The set of allowed DTLS cipher suites.
	 */
	public CipherSuite[] getDtlsCipherSuites() {
		return __dtlsCipherSuites;
	}

	/**
	 * The client DTLS protocol version.
	 */
	public ProtocolVersion getDtlsClientVersion() {
		return __dtlsClientVersion;
	}

	/**
	 * The maximum supported server DTLS protocol version.
	 */
	public ProtocolVersion getDtlsServerMaxVersion() {
		return __dtlsServerMaxVersion;
	}

	/**
	 * The minimum supported server DTLS protocol version.
	 */
	public ProtocolVersion getDtlsServerMinVersion() {
		return __dtlsServerMinVersion;
	}

	/**
	 * The time (in milliseconds) to wait for early candidates.
	 */
	public int getEarlyCandidatesTimeout() {
		return __earlyCandidatesTimeout;
	}

	/**
	 * The password used for STUN connectivity checks and the TURN long-term credential mechanism.
	 */
	public String getIcePassword() {
		return _icePassword;
	}

	/**
	 * The username fragment used for STUN connectivity checks and the TURN long-term credential mechanism.
	 */
	public String getIceUsernameFragment() {
		return _iceUsernameFragment;
	}

	/**
	 * A persistent identifier for this conference.
	 */
	public String getId() {
		return _id;
	}

	/**
	 * The interval in milliseconds by which to send keep alive.
	 */
	public int getKeepAliveInterval() {
		return __keepAliveInterval;
	}

	/**
	 * An available TURN password.
	 */
	public String getRelayPassword() {
		String[] relayPasswords = getRelayPasswords();
		// Returns the first entry, or null when the array is null or empty.
		return relayPasswords != null && ArrayExtensions.getLength(relayPasswords) > 0 ? relayPasswords[0] : null;
	}

	/**
	 * The set of available TURN passwords.
	 */
	public String[] getRelayPasswords() {
		return _relayPasswords;
	}

	/**
	 * An available TURN realm.
	 */
	public String getRelayRealm() {
		String[] relayRealms = getRelayRealms();
		return relayRealms != null && ArrayExtensions.getLength(relayRealms) > 0 ? relayRealms[0] : null;
	}

	/**
	 * The set of available TURN realms.
	 */
	public String[] getRelayRealms() {
		return _relayRealms;
	}

	/**
	 * An available TURN username.
	 */
	public String getRelayUsername() {
		String[] relayUsernames = getRelayUsernames();
		return relayUsernames != null && ArrayExtensions.getLength(relayUsernames) > 0 ? relayUsernames[0] : null;
	}

	/**
	 * The set of available TURN usernames.
	 */
	public String[] getRelayUsernames() {
		return _relayUsernames;
	}

	/**
	 * The maximum RTP port number to be allocated.
	 */
	public int getRtpPortMax() {
		return __rtpPortMax;
	}

	/**
	 * The minimum RTP port number to be allocated.
	 */
	public int getRtpPortMin() {
		return __rtpPortMin;
	}

	/**
	 * The maximum SCTP port number to be allocated.
	 */
	public int getSctpPortMax() {
		return __sctpPortMax;
	}

	/**
	 * The minimum SCTP port number to be allocated.
	 */
	public int getSctpPortMin() {
		return __sctpPortMin;
	}

	/**
	 * An available server address to use for STUN and TURN.
	 */
	public String getServerAddress() {
		String[] serverAddresses = getServerAddresses();
		// Only the first address is used by the single-value accessors.
		return serverAddresses != null && ArrayExtensions.getLength(serverAddresses) > 0 ? serverAddresses[0] : null;
	}

	/**
	 * The set of available server addresses to use for STUN and TURN.
	 */
	public String[] getServerAddresses() {
		return _serverAddresses;
	}

	/**
	 * An available server address to use for STUN and TURN.
	 */
	public String getServerIPAddress() {
		return getServerAddress();
	}

	/**
	 * An available server port to use for STUN and TURN.
	 */
	public int getServerPort() {
		// 3478 is used when no server address is set.
		int serverPort = 3478;

		String serverAddress = getServerAddress();
		if (serverAddress != null) {
			Holder<String> hostHolder = new Holder<String>(null);
			IntegerHolder portHolder = new IntegerHolder(0);
			// The host is parsed but only the port is used here.
			boolean isAddressParsed = parseAddress(serverAddress, hostHolder, portHolder);
			String host = hostHolder.getValue();
			int port = portHolder.getValue();
			if (isAddressParsed) {
				serverPort = port;
			}
		}

		return serverPort;
	}

	/**
	 * The set of streams.
	 */
	public Stream[] getStreams() {
		return __streams;
	}

	/**
	 * Whether to suppress the gathering of private IP addresses.
	 */
	public boolean getSuppressPrivateCandidates() {
		return _suppressPrivateCandidates;
	}

	/**
	 * Whether to suppress the gathering of public IP addresses.
	 */
	public boolean getSuppressPublicCandidates() {
		return _suppressPublicCandidates;
	}

	/**
	 * Whether to suppress TURN relay allocation.
	 */
	public boolean getSuppressRelayCandidates() {
		return _suppressRelayCandidates;
	}

	/**
	 * The set of virtual adapters.
	 */
	public VirtualAdapter[] getVirtualAdapters() {
		return _virtualAdapters;
	}


	/**
	 * Splits on ':', so "host:5000" gives host "host" and port 5000. A missing or non-numeric port
	 * gives 3478. An IPv6 literal would be split at its first colon. Returns false only for a null
	 * address.
	 */
	static boolean parseAddress(String address, Holder<String> host, IntegerHolder port) {
		boolean parsed = false;
		host.setValue(null);
		port.setValue(3478);
		if (address != null) {
			String[] parts = fm.StringExtensions.split(address, new char[] { ':' });
			if (ArrayExtensions.getLength(parts) > 0) {
				host.setValue(parts[0]);
			}
			if (ArrayExtensions.getLength(parts) > 1) {
				port.setValue(parseServerPort(parts[1]));
			}
			parsed = true;
		}
		return parsed;
	}

	private static int parseServerPort(String text) {
		int result = 3478;
		IntegerHolder intValue = new IntegerHolder(0);
		// On parse failure the default 3478 is kept rather than the holder's value.
		boolean isIntParsed = ParseAssistant.tryParseIntegerValue(text, intValue);
		if (isIntParsed) {
			result = intValue.getValue();
		}
		return result;
	}

	/**
	 * The candidate mode to use.
	 */
	public void setCandidateMode(CandidateMode value) {
		__candidateMode = value;
	}

	/**
	 * A logical identifier which allows remote participants
	 * to determine if they are receiving correctly synchronized
	 * RTP and RTCP packets for the same stream.
	 */
	public void setCname(String value) {
		_cname = value;
	}

	/**
	 * Set to true to avoid the sending of automatic reports.
	 */
	public void setDisableAutomaticReports(boolean value) {
		_disableAutomaticReports = value;
	}

	/**
	 * The DTLS key-pair certificate.
	 */
	public void setDtlsCertificate(Certificate value) {
		_dtlsCertificate = value;
	}

	/**
	 * The set of allowed DTLS cipher suites.
	 */
	public void setDtlsCipherSuites(CipherSuite[] value) {
		__dtlsCipherSuites = value;
	}

	/**
	 * The client DTLS protocol version.
	 */
	public void setDtlsClientVersion(ProtocolVersion value) {
		__dtlsClientVersion = value;
	}

	/**
	 * The maximum supported server DTLS protocol version.
	 */
	public void setDtlsServerMaxVersion(ProtocolVersion value) {
		__dtlsServerMaxVersion = value;
	}

	/**
	 * The minimum supported server DTLS protocol version.
	 */
	public void setDtlsServerMinVersion(ProtocolVersion value) {
		__dtlsServerMinVersion = value;
	}

	/**
	 * The time (in milliseconds) to wait for early candidates.
	 */
	public void setEarlyCandidatesTimeout(int value) {
		__earlyCandidatesTimeout = value;
	}

	/**
	 * The password used for STUN connectivity checks and the TURN long-term credential mechanism.
	 */
	public void setIcePassword(String value) {
		_icePassword = value;
	}

	/**
	 * The username fragment used for STUN connectivity checks and the TURN long-term credential mechanism.
	 */
	public void setIceUsernameFragment(String value) {
		_iceUsernameFragment = value;
	}

	/**
	 * A persistent identifier for this conference.
	 */
	public void setId(String value) {
		_id = value;
	}

	/**
	 * The interval in milliseconds by which to send keep alive.
	 */
	public void setKeepAliveInterval(int value) {
		__keepAliveInterval = value;
	}

	/**
	 * An available TURN password.
	 */
	public void setRelayPassword(String value) {
		// null clears the array; otherwise the array is replaced by a single-element one.
		if (value == null) {
			setRelayPasswords(null);
		}
		else {
			setRelayPasswords(new String[] { value });
		}
	}

	/**
	 * The set of available TURN passwords.
	 */
	public void setRelayPasswords(String[] value) {
		_relayPasswords = value;
	}

	/**
	 * An available TURN realm.
	 */
	public void setRelayRealm(String value) {
		if (value == null) {
			setRelayRealms(null);
		}
		else {
			setRelayRealms(new String[] { value });
		}
	}

	/**
	 * The set of available TURN realms.
	 */
	public void setRelayRealms(String[] value) {
		_relayRealms = value;
	}

	/**
	 * An available TURN username.
	 */
	public void setRelayUsername(String value) {
		if (value == null) {
			setRelayUsernames(null);
		}
		else {
			setRelayUsernames(new String[] { value });
		}
	}

	/**
	 * The set of available TURN usernames.
	 */
	public void setRelayUsernames(String[] value) {
		_relayUsernames = value;
	}

	/**
	 * The maximum RTP port number to be allocated.
	 */
	public void setRtpPortMax(int value) throws Exception {
		// For negative odd values % 2 gives -1, so those pass this check and are rejected by the
		// range check that follows.
		if ((value % 2) == 1) {
			throw new Exception("RTP port numbers must be even.");
		}
		// Min and max are checked on their own; nothing enforces min <= max.
		if (value < 1024 || value > 65534) {
			throw new Exception("Value must be greater than or equal to 1024 and less than or equal to 65,534.");
		}
		__rtpPortMax = value;
	}

	/**
	 * The minimum RTP port number to be allocated.
	 */
	public void setRtpPortMin(int value) throws Exception {
		if ((value % 2) == 1) {
			throw new Exception("RTP port numbers must be even.");
		}
		if (value < 1024 || value > 65534) {
			throw new Exception("Value must be greater than or equal to 1024 and less than or equal to 65,534.");
		}
		__rtpPortMin = value;
	}

	/**
	 * The maximum SCTP port number to be allocated.
	 */
	public void setSctpPortMax(int value) throws Exception {
		// SCTP ports need not be even, only in range.
		if (value < 1024 || value > 65534) {
			throw new Exception("Value must be greater than or equal to 1024 and less than or equal to 65,534.");
		}
		__sctpPortMax = value;
	}

	/**
	 * The minimum SCTP port number to be allocated.
	 */
	public void setSctpPortMin(int value) throws Exception {
		if (value < 1024 || value > 65534) {
			throw new Exception("Value must be greater than or equal to 1024 and less than or equal to 65,534.");
		}
		__sctpPortMin = value;
	}

	/**
	 * An available server address to use for STUN and TURN.
	 */
	public void setServerAddress(String value) {
		if (value == null) {
			setServerAddresses(null);
		}
		else {
			setServerAddresses(new String[] { value });
		}
	}

	/**
	 * The set of available server addresses to use for STUN and TURN.
	 */
	public void setServerAddresses(String[] value) {
		_serverAddresses = value;
	}

	/**
	 * An available server address to use for STUN and TURN.
	 */
	public void setServerIPAddress(String value) {
		setServerAddress(value);
	}

	/**
	 * An available server port to use for STUN and TURN.
	 */
	public void setServerPort(int value) {
		// Keeps the host of the first server address and drops any other addresses, replacing the
		// set with one "host:port" entry.
		String oldAddress = getServerAddress();

		String host = null;

		if (oldAddress != null) {
			Holder<String> hostHolder = new Holder<String>(null);
			IntegerHolder portHolder = new IntegerHolder(0);
			boolean isAddressParsed = parseAddress(oldAddress, hostHolder, portHolder);
			host = hostHolder.getValue();
			if (!isAddressParsed) {
				Log.error("Could not parse existing server address.");
			}
		}

		if (host == null) {
			host = "127.0.0.1";
		}

		setServerAddress(fm.StringExtensions.format("{0}:{1}", (String)host, IntegerExtensions.toString(value)));
	}

	/**
	 * The set of streams.
	 */
	public void setStreams(Stream[] value) throws Exception {
		// Null is rejected, but null elements inside the array would throw when their type is
		// read.
		if (value == null) {
			throw new Exception("Streams cannot be null.");
		}

		// Reorders streams: all audio first, then video, then any other types, keeping input order
		// within each group.
		ArrayList<Stream> orderedStreams = new ArrayList<Stream>();
		for (StreamType streamType : new StreamType[] { StreamType.Audio, StreamType.Video }) {
			for (Stream stream : value) {
				if (Global.equals(stream.getType(), streamType)) {
					orderedStreams.add(stream);
				}
			}
		}
		for (Stream stream : value) {
			// Catches the remaining types so no stream is dropped by the reordering.
			if (!Global.equals(stream.getType(), StreamType.Audio) && !Global.equals(stream.getType(), StreamType.Video)) {
				orderedStreams.add(stream);
			}
		}
		// The stored array is a new copy, so later changes to the caller's array have no effect.
		__streams = orderedStreams.toArray(new Stream[0]);
	}

	/**
	 * Whether to suppress the gathering of private IP addresses.
	 */
	public void setSuppressPrivateCandidates(boolean value) {
		_suppressPrivateCandidates = value;
	}

	/**
	 * Whether to suppress the gathering of public IP addresses.
	 */
	public void setSuppressPublicCandidates(boolean value) {
		_suppressPublicCandidates = value;
	}

	/**
	 * Whether to suppress TURN relay allocation.
	 */
	public void setSuppressRelayCandidates(boolean value) {
		_suppressRelayCandidates = value;
	}

	/**
	 * The set of virtual adapters.
	 */
	public void setVirtualAdapters(VirtualAdapter[] value) {
		_virtualAdapters = value;
	}

}
