/*
 * Models one media stream of an ICE session: it turns SDP media descriptions into streams and
 * back, gathers host candidates by binding UDP sockets on local addresses, and asks STUN and TURN
 * servers for server reflexive and relayed candidates. Most setters mirror the stream's settings
 * into its components through updateComponentProps; there is one component, or two when RTP and
 * RTCP use separate ports. Encryption comes either from SRTP keys exchanged in crypto attributes
 * or from DTLS with certificate fingerprints. Components hand incoming STUN, RTP, RTCP and SCTP
 * traffic back through the callbacks wired in setComponentCallbacks. Outgoing RTP is numbered,
 * encrypted and counted here, and those counts plus receive-side loss and jitter statistics feed
 * RTCP reports sent about once per interval. sendRTP and sendRTCP return -1 while the relevant
 * component has no encryptor.
 */
package fm.icelink;

import fm.Action3;
import fm.Action4;
import fm.Action5;
import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.BitAssistant;
import fm.BooleanHolder;
import fm.CallbackState;
import fm.DateExtensions;
import fm.Dynamic;
import fm.EmptyAction;
import fm.Global;
import fm.Guid;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.LockedRandomizer;
import fm.Log;
import fm.ManagedThread;
import fm.MathAssistant;
import fm.SingleAction;
import fm.StringExtensions;
import fm.UdpSocket;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Property setters take no locks. Only the RTP receive statistics, the sent counts, the last
 * sender report values, the report timing and the close counter have lock objects of their own,
 * because both the receive path and the send path touch them.
 */
class ICEMediaStream extends Dynamic
{
    /**
     * Queue limit handed to every UdpSocket created in createSocket. Nothing in this class changes
     * it from -1, so any other value must be assigned before candidates are gathered.
     */
    int _maxQueuedPackets = -1;
    /**
     * Appends with no duplicate check. The new format affects later SDP output and payload type
     * lookups for RTP in both directions, but nothing is pushed to the components.
     */
    public void addMediaFormat(ICEMediaFormat mediaFormat)
    {
        __mediaFormats.add(mediaFormat);
    }

    /* DISCOVERY */
    
    int _portMin = -1;
    /**
     * _portMin and _portMax bound the even RTP ports drawn in gatherHostCandidates, and a separate
     * RTCP socket takes the next odd port. Both start at -1; in Java -1 / 2 is 0, so the default
     * range hands the bounds 0 and 1 to the randomizer.
     */
    int _portMax = -1;
    /**
     * Keys under which the allocate and bind args ride along on each ICESendRequestArgs, so the
     * success and failure handlers can recover the host candidate and server index a response
     * belongs to. Each handler removes the value as soon as it has read it.
     */
    private String _serverAllocateArgsKey = "fm.icelink.icemediastream.serverallocateargs";
    private String _serverBindArgsKey = "fm.icelink.icemediastream.serverbindArgs";
    /**
     * Scales each host candidate's adapter speed linearly into 0..65535, slowest at 0 and fastest
     * at 65535, then nudges duplicates so no two candidates in the array share a preference.
     * Example with speeds 100 and 1000: the spread is 900 and the multiple 65535 / 900 ≈ 72.82,
     * giving 0 and 65535. An RTP and RTCP pair from one address has equal speeds, so the second is
     * stepped down, for example 65535 and 65534.
     */
    private void assignLocalPreferencesToHostCandidates(ICEUdpHostCandidate[] hostCandidates) throws Exception
    {
        // Calculate adapter speed score.
        long[] adapterSpeedScore = new long[ArrayExtensions.getLength(hostCandidates)];
        long adapterSpeedLow = -1;
        long adapterSpeedHigh = -1;
        // -1 marks that no speed has been seen yet, so the first candidate sets both bounds. With
        // an empty array both stay -1 and the scoring loop below has nothing to do.
        for (int n = 0; n < ArrayExtensions.getLength(hostCandidates); n++)
        {
            long adapterSpeed = hostCandidates[n].getAdapterSpeed();
            adapterSpeedScore[n] = adapterSpeed;
            if (adapterSpeedLow == -1 || adapterSpeed < adapterSpeedLow)
            {
                adapterSpeedLow = adapterSpeed;
            }
            if (adapterSpeedHigh == -1 || adapterSpeed > adapterSpeedHigh)
            {
                adapterSpeedHigh = adapterSpeed;
            }
        }

        long adapterSpeedSpread = adapterSpeedHigh - adapterSpeedLow;
        double halfScore = 65535;
        double spreadMultiple = 0;
        // Guards the division. Equal speeds or a single candidate leave spreadMultiple at 0, which
        // the next loop reads as giving every candidate the top preference of 65535.
        if (adapterSpeedSpread > 0)
        {
            spreadMultiple = halfScore / adapterSpeedSpread;
        }

        // Calculate local preference.
        HashMap map = new HashMap();
        for (ICEUdpHostCandidate hostCandidate : hostCandidates)
        {
            long adapterSpeed = hostCandidate.getAdapterSpeed() - adapterSpeedLow;
            if (spreadMultiple == 0)
            {
                hostCandidate.setLocalPreference(65535);
            }
            else
            {
                // The cast truncates, so middle speeds round down. With speeds 100, 550 and 1000
                // the middle one scores 450 × 72.82 ≈ 32767.5 and is stored as 32767.
                hostCandidate.setLocalPreference((int)(adapterSpeed * spreadMultiple));
            }
            
            // Collisions walk down one step at a time. Once a candidate reaches 0 and 0 is taken,
            // the walk turns upward for that candidate and climbs until a free value appears. The
            // map keys are decimal strings of the preferences handed out in this call, so
            // uniqueness holds only within the array passed in.
            boolean decrement = true;
            while (map.containsKey(IntegerExtensions.toString(hostCandidate.getLocalPreference())))
            {
                if (hostCandidate.getLocalPreference() == 0)
                {
                    decrement = false;
                }
                hostCandidate.setLocalPreference(decrement ? (hostCandidate.getLocalPreference() - 1) : (hostCandidate.getLocalPreference() + 1));
            }
            HashMapExtensions.getItem(map).put(IntegerExtensions.toString(hostCandidate.getLocalPreference()), new Object());
        }

    }

    /**
     * Returns its results through the holders: one of socket or virtualSocket is set and the other
     * cleared, and portInUse tells whether the bind failed. With virtual adapters configured, the
     * IP must match one of them or an exception reaches the caller, and virtual binds always
     * report the port as free.
     */
    private void createSocket(boolean ipv6, String ipAddress, int port, Holder<UdpSocket> socket, Holder<VirtualUdpSocket> virtualSocket, BooleanHolder portInUse) throws Exception
    {
        // Bind the addresses so that we can use the address and port for candidates.
        if (getVirtualAdapters() != null)
        {
            socket.setValue(null);

            VirtualAdapter virtualAdapter = null;
            for (VirtualAdapter adapter : getVirtualAdapters())
            {
                if (Global.equals(adapter.getIPAddress(), ipAddress))
                {
                    virtualAdapter = adapter;
                    break;
                }
            }
            if (virtualAdapter == null)
            {
                throw new Exception("Could not find matching virtual adapter.");
            }

            portInUse.setValue(false);
            virtualSocket.setValue(new VirtualUdpSocket(virtualAdapter));
            virtualSocket.getValue().bind(ipAddress, port);
        }
        else
        {
            virtualSocket.setValue(null);

            socket.setValue(new UdpSocket(ipv6));
            socket.getValue().setMaxQueuedPackets(_maxQueuedPackets);
            try
            {
                // The holder is passed to bind, which can report a busy port itself. Any exception
                // is also mapped to portInUse = true, so gatherHostCandidates treats every bind
                // error as a reason to try another port.
                socket.getValue().bind(ipAddress, port, portInUse);
            }
            catch (Exception ex)
            {
                portInUse.setValue(true);
            }
        }
    }

    /**
     * Entry point for candidate gathering. The TURN credential arrays are only stored here;
     * startHostCandidates reads them when it starts each allocate. An address that fails, even one
     * whose whole port range is exhausted, is logged and skipped, so the call returns normally
     * even when no host candidate is found. Preferences are ranked across all addresses together
     * before anything starts, and reflexive and relayed candidates arrive later through callbacks.
     */
    public void discoverCandidates(ICELocalAddress[] localAddresses, String[] serverAllocateUsernames, String[] serverAllocateRealms, String[] serverAllocatePasswords) throws Exception
    {
        _turnUsernames = serverAllocateUsernames;
        _turnRealms = serverAllocateRealms;
        _turnPasswords = serverAllocatePasswords;

        ArrayList hostCandidates = new ArrayList();
        for (ICELocalAddress localAddress : localAddresses)
        {
            try
            {
                ArrayListExtensions.addRange(hostCandidates, gatherHostCandidates(localAddress));
            }
            catch (Exception ex)
            {
                Log.warn(StringExtensions.format("Could not gather host candidates from {0}.", localAddress.toString()), ex);
            }
        }

        // Determine local preference.
        assignLocalPreferencesToHostCandidates((ICEUdpHostCandidate[])hostCandidates.toArray(new ICEUdpHostCandidate[0]));

        // Start host candidates.
        startHostCandidates((ICEUdpHostCandidate[])hostCandidates.toArray(new ICEUdpHostCandidate[0]));

    }

    /**
     * Runs as the allocate success handler set in startHostCandidates. Both candidates join the
     * component that owns the host candidate, looked up by component id. Each is announced only
     * when no candidate already in that component has the same redundancy key, so an address
     * already learned from a STUN bind is not reported twice.
     */
    final void discoverCandidatesServerAllocateSuccess(ICEServerAllocateSuccessArgs args)
    {
        // Add server reflexive candidate.
        ICEComponent component = fetchComponentById(args.getHostCandidate().getComponentId());
        if (!isRedundant(args.getServerReflexiveCandidate(), component))
        {
            component.addCandidate(args.getServerReflexiveCandidate(), getRole());
            raiseLocalCandidate(args.getServerReflexiveCandidate());
        }

        // Add relayed candidate.
        if (!isRedundant(args.getRelayedCandidate(), component))
        {
            component.addCandidate(args.getRelayedCandidate(), getRole());
            raiseLocalCandidate(args.getRelayedCandidate());
        }

    }

    /**
     * Bind counterpart of the allocate handler. It adds only a server reflexive candidate and
     * deduplicates it by redundancy key in the same way.
     */
    final void discoverCandidatesServerBindSuccess(ICEServerBindSuccessArgs args)
    {
        // Add server reflexive candidate.
        ICEComponent component = fetchComponentById(args.getHostCandidate().getComponentId());
        if (!isRedundant(args.getServerReflexiveCandidate(), component))
        {
            component.addCandidate(args.getServerReflexiveCandidate(), getRole());
            raiseLocalCandidate(args.getServerReflexiveCandidate());
        }

    }

    /**
     * Component ids start at 1 and match array positions: id 1 is the RTP or only component, id 2
     * the separate RTCP component. An id outside that range throws ArrayIndexOutOfBoundsException.
     */
    ICEComponent fetchComponentById(int id)
    {
        return getComponents()[id - 1];
    }

    /**
     * Builds a stream for one SDP m-line. Session-level attributes are read first and media-level
     * ones second, so for single-valued attributes (fingerprint, ufrag, password, setup,
     * direction) the media-level value wins, while crypto attributes from both levels are all
     * kept. The parsed values then go through the constructor, which can still throw, for example
     * for an SCTP stream without a fingerprint.
     */
    public static ICEMediaStream fromSDPMediaDescription(SDPMediaDescription mediaDescription, SDPMessage sdpMessage, TransportAddress[] serverAddresses, int mediaStreamIndex) throws Exception
    {
        ArrayList rtpAttributes = new ArrayList();
        ArrayList<SDPCryptoAttribute> cryptoAttributes = new ArrayList<SDPCryptoAttribute>();
        SDPFingerprintAttribute fingerprintAttribute = null;
        SDPIceUfragAttribute iceUfragAttribute = null;
        SDPIcePasswordAttribute icePasswordAttribute = null;
        SDPSetupAttribute setupAttribute = null;
        SDPRtcpMuxAttribute rtcpMuxAttribute = null;
        SDPSctpMapAttribute sctpMapAttribute = null;
        SDPSctpMaxMessageSizeAttribute sctpMaxMessageSizeAttribute = null;
        SDPSsrcAttribute ssrcAttribute = null;
        Direction direction = Direction.SendReceive;
        // Session-level pass. rtpmap, rtcp-mux, ssrc and SCTP attributes are read only from the
        // media level in the next loop.
        for (SDPAttribute attribute : sdpMessage.getSessionAttributes())
        {
            if (attribute instanceof SDPCryptoAttribute)
            {
                cryptoAttributes.add((SDPCryptoAttribute)attribute);
            }
            else if (attribute instanceof SDPFingerprintAttribute)
            {
                fingerprintAttribute = (SDPFingerprintAttribute)attribute;
            }
            else if (attribute instanceof SDPIceUfragAttribute)
            {
                iceUfragAttribute = (SDPIceUfragAttribute)attribute;
            }
            else if (attribute instanceof SDPIcePasswordAttribute)
            {
                icePasswordAttribute = (SDPIcePasswordAttribute)attribute;
            }
            else if (attribute instanceof SDPSetupAttribute)
            {
                setupAttribute = (SDPSetupAttribute)attribute;
            }
            else if (attribute instanceof SDPSendReceiveAttribute)
            {
                direction = Direction.SendReceive;
            }
            else if (attribute instanceof SDPSendOnlyAttribute)
            {
                direction = Direction.SendOnly;
            }
            else if (attribute instanceof SDPReceiveOnlyAttribute)
            {
                direction = Direction.ReceiveOnly;
            }
            else if (attribute instanceof SDPInactiveAttribute)
            {
                direction = Direction.Inactive;
            }
        }

        for (SDPAttribute attribute : mediaDescription.getMediaAttributes())
        {
            if (attribute instanceof SDPRtpMapAttribute)
            {
                rtpAttributes.add((SDPRtpMapAttribute)attribute);
            }
            else if (attribute instanceof SDPCryptoAttribute)
            {
                cryptoAttributes.add((SDPCryptoAttribute)attribute);
            }
            else if (attribute instanceof SDPFingerprintAttribute)
            {
                fingerprintAttribute = (SDPFingerprintAttribute)attribute;
            }
            else if (attribute instanceof SDPIceUfragAttribute)
            {
                iceUfragAttribute = (SDPIceUfragAttribute)attribute;
            }
            else if (attribute instanceof SDPIcePasswordAttribute)
            {
                icePasswordAttribute = (SDPIcePasswordAttribute)attribute;
            }
            else if (attribute instanceof SDPSetupAttribute)
            {
                setupAttribute = (SDPSetupAttribute)attribute;
            }
            else if (attribute instanceof SDPRtcpMuxAttribute)
            {
                rtcpMuxAttribute = (SDPRtcpMuxAttribute)attribute;
            }
            else if (attribute instanceof SDPSendReceiveAttribute)
            {
                direction = Direction.SendReceive;
            }
            else if (attribute instanceof SDPSendOnlyAttribute)
            {
                direction = Direction.SendOnly;
            }
            else if (attribute instanceof SDPReceiveOnlyAttribute)
            {
                direction = Direction.ReceiveOnly;
            }
            else if (attribute instanceof SDPInactiveAttribute)
            {
                direction = Direction.Inactive;
            }
            else if (attribute instanceof SDPSctpPortAttribute)
            {
                // Ignored.
            }
            else if (attribute instanceof SDPSctpMaxMessageSizeAttribute)
            {
                sctpMaxMessageSizeAttribute = (SDPSctpMaxMessageSizeAttribute)attribute;
            }
            else if (attribute instanceof SDPSctpMapAttribute)
            {
                sctpMapAttribute = (SDPSctpMapAttribute)attribute;
            }
            else if (attribute instanceof SDPSsrcAttribute)
            {
                SDPSsrcAttribute sdpsrcAttribute = (SDPSsrcAttribute)attribute;
                // Only an ssrc line carrying the cname attribute is kept. When several do, the
                // last one supplies the stream's SSRC and cname.
                if (Global.equals(sdpsrcAttribute.getAttributeName(), "cname"))
                {
                    ssrcAttribute = sdpsrcAttribute;
                }
            }
        }

        // The transport protocol string decides the stream kind: anything containing "SCTP" gives
        // an SCTP data stream, everything else RTP. SCTP streams carry no payload formats, and
        // their protocol name falls back to "icelink" when the SDP has no sctpmap attribute.
        StreamProtocol protocol = StringExtensions.indexOf(mediaDescription.getMedia().getTransportProtocol(), "SCTP") >= 0 ? StreamProtocol.Sctp : StreamProtocol.Rtp;
        String sctpProtocol = null;
        ICEMediaFormat[] mediaFormats = null;
        if (Global.equals(protocol, StreamProtocol.Sctp))
        {
            sctpProtocol = (sctpMapAttribute != null ? sctpMapAttribute.getSctpProtocol() : "icelink");
            mediaFormats = new ICEMediaFormat[0];
        }
        else
        {
            mediaFormats = new ICEMediaFormat[ArrayListExtensions.getCount(rtpAttributes)];
            for (int n = 0; n < ArrayListExtensions.getCount(rtpAttributes); n++)
            {
                SDPRtpMapAttribute rtpMapAttribute = (SDPRtpMapAttribute)ArrayListExtensions.getItem(rtpAttributes).get(n);
                // One format per rtpmap attribute, in SDP order. Payload types listed on the
                // m-line without an rtpmap do not become formats.
                mediaFormats[n] = new ICEMediaFormat(rtpMapAttribute.getPayloadType(), rtpMapAttribute.getEncodingName(), rtpMapAttribute.getClockRate(), rtpMapAttribute.getEncodingParameters());
            }
            sctpProtocol = "icelink";
        }

        ArrayList encryptionModes = new ArrayList();
        // A fingerprint means the remote side offers DTLS. Recognised crypto suites map to
        // encryption modes, and an unrecognised suite adds no mode, although its attribute is
        // still kept for negotiation.
        boolean useDtls = (fingerprintAttribute != null);
        for (SDPCryptoAttribute cryptoAttribute : cryptoAttributes)
        {
            if (Global.equals(cryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getAESCM128HMACSHA180()))
            {
                encryptionModes.add(EncryptionMode.Default);
            }
            else if (Global.equals(cryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getAESCM128HMACSHA132()))
            {
                encryptionModes.add(EncryptionMode.Aes128Weak);
            }
            else if (Global.equals(cryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getNULLHMACSHA180()))
            {
                encryptionModes.add(EncryptionMode.NullStrong);
            }
            else if (Global.equals(cryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getNULLHMACSHA132()))
            {
                encryptionModes.add(EncryptionMode.NullWeak);
            }
        }

        // Example: an SDP with no crypto lines and no fingerprint yields [Null]. One with a
        // fingerprint but no crypto lines yields an empty list, which the constructor turns into
        // [Default].
        if (ArrayListExtensions.getCount(encryptionModes) == 0 && !useDtls)
        {
            encryptionModes.add(EncryptionMode.Null);
        }

        // setup:active and setup:passive map to the matching roles. Any other value, or no setup
        // attribute at all, leaves the role at Default.
        EncryptionRole encryptionRole = EncryptionRole.Default;
        if (setupAttribute != null)
        {
            if (Global.equals(setupAttribute.getSetup(), SDPSetup.getActive()))
            {
                encryptionRole = EncryptionRole.Active;
            }
            else if (Global.equals(setupAttribute.getSetup(), SDPSetup.getPassive()))
            {
                encryptionRole = EncryptionRole.Passive;
            }
        }

        RtpMode rtpMode = RtpMode.Extended;
        // channelCount is fixed at 65535, and a remote sctpmap asking for more streams only
        // produces a warning. The SCTP port defaults to 5000 and the maximum message size to 65536
        // unless the SDP supplies them.
        int channelCount = 65535;
        int sctpPort = 5000;
        long sctpMaxMessageSize = 65536;
        boolean multiplexRtpRtcp = false;
        if (Global.equals(protocol, StreamProtocol.Sctp))
        {
            if (sctpMapAttribute != null)
            {
                sctpPort = sctpMapAttribute.getPort();

                if (channelCount < sctpMapAttribute.getStreams())
                {
                    Log.warn(StringExtensions.format("Remote client requests {0} inbound streams, while this client is setup to accept {1} streams.", sctpMapAttribute.getStreams(), channelCount));
                }
            }

            if (sctpMaxMessageSizeAttribute != null)
            {
                sctpMaxMessageSize = sctpMaxMessageSizeAttribute.getMaxMessageSize();
            }
        }
        else
        {
            // rtcp-mux being present selects one combined RTP/RTCP component instead of two.
            multiplexRtpRtcp = (rtcpMuxAttribute != null);
            SDPRtpAvpMedia.toRtpMode(mediaDescription.getMedia().getTransportProtocol());
        }

        // 0 here means no cname ssrc line was found. The constructor replaces any value of 0 or
        // below with a random SSRC.
        long synchronizationSource = (ssrcAttribute != null ? ssrcAttribute.getSynchronizationSource() : 0);

        // The DTLS flag derived from the fingerprint becomes the constructor's offerDtls, and the
        // index records the m-line position.
        ICEMediaStream mediaStream = new ICEMediaStream(serverAddresses, mediaFormats, mediaDescription.getMedia().getMediaType(), protocol, rtpMode, direction, (EncryptionMode[])encryptionModes.toArray(new EncryptionMode[0]), encryptionRole, useDtls, multiplexRtpRtcp, sctpProtocol, channelCount, sctpPort, sctpMaxMessageSize, synchronizationSource, mediaStreamIndex);
        // The parsed crypto attributes become the stream's list, so
        // initializeEncryption(remoteStream) can compare them with the locally generated ones.
        mediaStream.setCryptoAttributes(cryptoAttributes);
        if (fingerprintAttribute != null)
        {
            mediaStream.setFingerprintAttribute(fingerprintAttribute);
        }

        // Port 0 on the m-line marks the stream disabled, and toSDPMediaDescription writes port 0
        // back for disabled streams.
        if (mediaDescription.getMedia().getTransportPort() == 0)
        {
            mediaStream.setDisabled(true);
        }

        if (ssrcAttribute != null)
        {
            mediaStream.setCname(ssrcAttribute.getAttributeValue());
        }

        if (iceUfragAttribute != null)
        {
            mediaStream.setUsername(iceUfragAttribute.getUfrag());
        }

        if (icePasswordAttribute != null)
        {
            mediaStream.setPassword(icePasswordAttribute.getPassword());
        }

        return mediaStream;
    }

    /**
     * Indexes are assigned from 0 in SDP order, matching the m-line positions. The first
     * description that fails aborts the whole conversion.
     */
    public static ICEMediaStream[] fromSDPMediaDescriptions(SDPMediaDescription[] mediaDescriptions, SDPMessage sdpMessage, TransportAddress[] serverAddresses) throws Exception
    {
        ArrayList mediaStreams = new ArrayList();
        int mediaStreamIndex = 0;
        for (SDPMediaDescription mediaDescription : mediaDescriptions)
        {
            mediaStreams.add(ICEMediaStream.fromSDPMediaDescription(mediaDescription, sdpMessage, serverAddresses, mediaStreamIndex));
            mediaStreamIndex++;
        }
        return (ICEMediaStream[])mediaStreams.toArray(new ICEMediaStream[0]);
    }

    /**
     * Binds one host candidate per component on a single local address. Each pass draws a random
     * even port; a port that failed to bind is remembered as a string in usedPorts, and drawing it
     * again only costs another pass. With one component a single socket is enough. Otherwise the
     * odd port just above is bound for RTCP, and if that fails the RTP socket is closed and the
     * loop draws again.
     */
    private ICEUdpHostCandidate[] gatherHostCandidates(ICELocalAddress localAddress) throws Exception
    {
        ArrayList hostCandidates = new ArrayList();

        boolean portInUse = true;
        ArrayList usedPorts = new ArrayList();
        // The socket family follows the address type, so IPv6 addresses get IPv6 sockets.
        boolean ipv6 = Global.equals(LocalNetwork.getAddressType(localAddress.getIPAddress()), AddressType.IPv6);

        // Bind the addresses so that we can use the address and port for candidates.
        while (portInUse)
        {
            // Even port between _portMin (inclusive) and _portMax (inclusive).
            int rtpPort = LockedRandomizer.next((_portMin / 2), ((_portMax / 2) + 1)) * 2;

            // Example with _portMin 10000 and _portMax 10010: the halves 5000 to 5005 give the six
            // candidate ports 10000, 10002, ..., 10010.
            if (!usedPorts.contains(IntegerExtensions.toString(rtpPort)))
            {
                Holder<UdpSocket> rtpSocket = new Holder<UdpSocket>(null);
                Holder<VirtualUdpSocket> rtpVirtualSocket = new Holder<VirtualUdpSocket>(null);
                BooleanHolder rtpPortInUse = new BooleanHolder(portInUse);
                createSocket(ipv6, localAddress.getIPAddress(), rtpPort, rtpSocket, rtpVirtualSocket, rtpPortInUse);
                portInUse = rtpPortInUse.getValue();

                if (portInUse)
                {
                    usedPorts.add(IntegerExtensions.toString(rtpPort));
                }
                else
                {
                    if (getMultiplexRtpRtcp() || Global.equals(getProtocol(), StreamProtocol.Sctp))
                    {
                        // The single component gets the RTP socket. Its id, media type and stream
                        // index are copied onto the candidate so the candidate matches its
                        // component.
                        hostCandidates.add(new ICEUdpHostCandidate(rtpSocket.getValue(), rtpVirtualSocket.getValue(), getComponents()[0].getId(), getComponents()[0].getSdpMediaType(), getComponents()[0].getMediaStreamIndex(), localAddress.getAdapterSpeed(), localAddress.getMask(), getProtocol()));
                    }
                    else
                    {
                        Holder<UdpSocket> rtcpSocket = new Holder<UdpSocket>(null);
                        Holder<VirtualUdpSocket> rtcpVirtualSocket = new Holder<VirtualUdpSocket>(null);
                        BooleanHolder rtcpPortInUse = new BooleanHolder(portInUse);
                        createSocket(ipv6, localAddress.getIPAddress(), rtpPort + 1, rtcpSocket, rtcpVirtualSocket, rtcpPortInUse);
                        portInUse = rtcpPortInUse.getValue();

                        if (portInUse)
                        {
                            // The RTP socket bound a moment ago is released, so the next pass can
                            // try a fresh even/odd pair.
                            if (rtpSocket.getValue() != null)
                            {
                                rtpSocket.getValue().close();
                            }
                            if (rtpVirtualSocket.getValue() != null)
                            {
                                rtpVirtualSocket.getValue().close();
                            }
                        }
                        else
                        {
                            // Both candidates share the address, adapter speed and mask. The RTP
                            // socket goes to component 1 and the RTCP socket on port + 1 goes to
                            // component 2.
                            hostCandidates.add(new ICEUdpHostCandidate(rtpSocket.getValue(), rtpVirtualSocket.getValue(), getComponents()[0].getId(), getComponents()[0].getSdpMediaType(), getComponents()[0].getMediaStreamIndex(), localAddress.getAdapterSpeed(), localAddress.getMask(), getProtocol()));
                            hostCandidates.add(new ICEUdpHostCandidate(rtcpSocket.getValue(), rtcpVirtualSocket.getValue(), getComponents()[1].getId(), getComponents()[1].getSdpMediaType(), getComponents()[1].getMediaStreamIndex(), localAddress.getAdapterSpeed(), localAddress.getMask(), getProtocol()));
                        }
                    }
                }
            }

            // The loop stops once the failed count equals the number of even ports that can be
            // drawn from the range, so every even port has been tried.
            if (ArrayListExtensions.getCount(usedPorts) == (_portMax / 2) + 1 - (_portMin / 2))
            {
                // In the six-port example above, this throws once six distinct even ports have
                // failed to bind.
                throw new Exception("All ports are in use.");
            }
        }

        return (ICEUdpHostCandidate[])hostCandidates.toArray(new ICEUdpHostCandidate[0]);
    }

    /**
     * Linear scan comparing redundancy keys with Global.equals. A component with no candidates
     * never reports redundancy.
     */
    private boolean isRedundant(ICECandidate candidate, ICEComponent component)
    {
        boolean redundant = false;
        for (ICECandidate existingCandidate : component.getCandidates())
        {
            if (Global.equals(existingCandidate.getRedundancyKey(), candidate.getRedundancyKey()))
            {
                redundant = true;
                break;
            }
        }
        return redundant;
    }

    /* END DISCOVERY */

    /* GENERAL */

    private ICEComponent[] _components;
    /**
     * Set once in the constructor with one or two components. Setters that run before that see
     * null, and updateComponentProps(ICEComponent[]) skips null.
     */
    ICEComponent[] getComponents()
    {
        return _components;
    }
    private void setComponents(ICEComponent[] value)
    {
        _components = value;
    }

    private ICEAgentRole __role;
    ICEAgentRole getRole()
    {
        return __role;
    }
    /**
     * Like most setters here, it stores the value and at once pushes every stream property into
     * all components again. Setters for rtpMode, direction, encryption role, server addresses,
     * offerDtls, SSRC and the flags kept only on the stream do not push.
     */
    void setRole(ICEAgentRole value)
    {
        __role = value;
        updateComponentProps();
    }

    private long __tieBreaker;
    long getTieBreaker()
    {
        return __tieBreaker;
    }
    void setTieBreaker(long value)
    {
        __tieBreaker = value;
        updateComponentProps();
    }

    private String __sdpMediaType;
    String getSdpMediaType()
    {
        return __sdpMediaType;
    }
    private void setSdpMediaType(String value)
    {
        __sdpMediaType = value;
        updateComponentProps();
    }

    private RtpMode _rtpMode;
    RtpMode getRtpMode()
    {
        return _rtpMode;
    }
    private void setRtpMode(RtpMode value)
    {
        _rtpMode = value;
    }

    private Direction _direction;
    Direction getDirection()
    {
        return _direction;
    }
    private void setDirection(Direction direction)
    {
        _direction = direction;
    }

    private StreamProtocol __protocol;
    StreamProtocol getProtocol()
    {
        return __protocol;
    }
    private void setProtocol(StreamProtocol value)
    {
        __protocol = value;
        updateComponentProps();
    }

    private ArrayList<EncryptionMode> __encryptionModes = new ArrayList<EncryptionMode>();
    /**
     * Returns a new array on every call, so callers cannot change the list through it. Modes can
     * still be added later through processDTLSEncryptionMode.
     */
    public EncryptionMode[] getEncryptionModes()
    {
        return (EncryptionMode[])__encryptionModes.toArray(new EncryptionMode[0]);
    }

    /**
     * Removes the mode and every crypto attribute whose suite maps to it. The loop walks the array
     * copy from getCryptoAttributes while removing from the list itself, which avoids a
     * ConcurrentModificationException.
     */
    void removeEncryptionMode(EncryptionMode encryptionMode)
    {
        __encryptionModes.remove(encryptionMode);
        for (SDPCryptoAttribute cryptoAttribute : getCryptoAttributes())
        {
            if (Global.equals(encryptionMode, SDPCryptoSuite.getEncryptionMode(cryptoAttribute.getCryptoSuite())))
            {
                __cryptoAttributes.remove(cryptoAttribute);
            }
        }
    }

    private EncryptionRole _encryptionRole;
    public EncryptionRole getEncryptionRole()
    {
        return _encryptionRole;
    }
    private void setEncryptionRole(EncryptionRole value)
    {
        _encryptionRole = value;
    }

    private ArrayList<ICEMediaFormat> __mediaFormats = new ArrayList<ICEMediaFormat>();
    public ICEMediaFormat[] getMediaFormats()
    {
        return (ICEMediaFormat[])__mediaFormats.toArray(new ICEMediaFormat[0]);
    }

    /**
     * The first format with a matching payload type wins. Null means no match, and
     * processRTPPacket then drops the packet.
     */
    private ICEMediaFormat getMediaFormatFromPayloadType(byte payloadType)
    {
        for (ICEMediaFormat mediaFormat : getMediaFormats())
        {
            if (mediaFormat.getRtpPayloadType() == payloadType)
            {
                return mediaFormat;
            }
        }
        return null;
    }

    private int __keepAliveInterval;
    int getKeepAliveInterval()
    {
        return __keepAliveInterval;
    }
    void setKeepAliveInterval(int value)
    {
        __keepAliveInterval = value;

        updateComponentProps();
    }

    private int __index;
    int getIndex()
    {
        return __index;
    }
    private void setIndex(int value)
    {
        __index = value;
        updateComponentProps();
    }

    private TransportAddress[] _serverAddresses;
    TransportAddress[] getServerAddresses()
    {
        return _serverAddresses;
    }
    private void setServerAddresses(TransportAddress[] serverAddresses)
    {
        _serverAddresses = serverAddresses;
    }

    /**
     * True when this stream advertises DTLS. The constructor clears it when any encryption mode
     * other than Default is requested.
     */
    private boolean _offerDtls;
    public boolean getOfferDtls()
    {
        return _offerDtls;
    }
    private void setOfferDtls(boolean value)
    {
        _offerDtls = value;
    }

    /**
     * Whether this stream actually uses DTLS. initializeEncryption(boolean) sets it and a null
     * remote fingerprint clears it; unlike _offerDtls, it is pushed to the components.
     */
    private boolean __useDtls;
    boolean getUseDtls()
    {
        return __useDtls;
    }
    private void setUseDtls(boolean value)
    {
        __useDtls = value;
        updateComponentProps();
    }

    private String __sctpProtocol;
    String getSctpProtocol()
    {
        return __sctpProtocol;
    }
    private void setSctpProtocol(String value)
    {
        __sctpProtocol = value;
        updateComponentProps();
    }

    private int __sctpChannelCount;
    int getSctpChannelCount()
    {
        return __sctpChannelCount;
    }
    private void setSctpChannelCount(int value)
    {
        __sctpChannelCount = value;
        updateComponentProps();
    }

    private int __sctpPort;
    int getSctpPort()
    {
        return __sctpPort;
    }
    private void setSctpPort(int value)
    {
        __sctpPort = value;
        updateComponentProps();
    }

    private long __sctpMaxMessageSize;
    long getSctpMaxMessageSize()
    {
        return __sctpMaxMessageSize;
    }
    private void setSctpMaxMessageSize(long value)
    {
        __sctpMaxMessageSize = value;
        updateComponentProps();
    }

    private long _synchronizationSource;
    long getSynchronizationSource()
    {
        return _synchronizationSource;
    }
    void setSynchronizationSource(long value)
    {
        _synchronizationSource = value;
    }

    private String __username;
    String getUsername()
    {
        return __username;
    }
    void setUsername(String value)
    {
        __username = value;
        updateComponentProps();
    }

    private String __password;
    String getPassword()
    {
        return __password;
    }
    void setPassword(String value)
    {
        __password = value;
        updateComponentProps();
    }

    private String __peerUsername;
    String getPeerUsername()
    {
        return __peerUsername;
    }
    void setPeerUsername(String value)
    {
        __peerUsername = value;
        updateComponentProps();
    }

    private String __peerPassword;
    String getPeerPassword()
    {
        return __peerPassword;
    }
    void setPeerPassword(String value)
    {
        __peerPassword = value;
        updateComponentProps();
    }

    String getPeerCname()
    {
        return __peerCname;
    }
    void setPeerCname(String value)
    {
        __peerCname = value;
        updateComponentProps();
    }

    private String __cname;
    String getCname()
    {
        return __cname;
    }
    void setCname(String value)
    {
        __cname = value;
        updateComponentProps();
    }

    private String __dtlsRemoteFingerprintAlgorithm;
    String getDtlsRemoteFingerprintAlgorithm()
    {
        return __dtlsRemoteFingerprintAlgorithm;
    }
    private void setDtlsRemoteFingerprintAlgorithm(String value)
    {
        __dtlsRemoteFingerprintAlgorithm = value;
        updateComponentProps();
    }

    private String __dtlsRemoteFingerprint;
    String getDtlsRemoteFingerprint()
    {
        return __dtlsRemoteFingerprint;
    }
    private void setDtlsRemoteFingerprint(String value)
    {
        __dtlsRemoteFingerprint = value;
        updateComponentProps();
    }

    private String __dtlsLocalFingerprintAlgorithm;
    String getDtlsLocalFingerprintAlgorithm()
    {
        return __dtlsLocalFingerprintAlgorithm;
    }
    private void setDtlsLocalFingerprintAlgorithm(String value)
    {
        __dtlsLocalFingerprintAlgorithm = value;
        updateComponentProps();
    }

    private String __dtlsLocalFingerprint;
    String getDtlsLocalFingerprint()
    {
        return __dtlsLocalFingerprint;
    }
    private void setDtlsLocalFingerprint(String value)
    {
        __dtlsLocalFingerprint = value;
        updateComponentProps();
    }

    private boolean __suppressPrivateCandidates;
    boolean getSuppressPrivateCandidates()
    {
        return __suppressPrivateCandidates;
    }
    void setSuppressPrivateCandidates(boolean value)
    {
        __suppressPrivateCandidates = value;
        updateComponentProps();
    }

    private boolean __suppressRelayCandidates;
    boolean getSuppressRelayCandidates()
    {
        return __suppressRelayCandidates;
    }
    void setSuppressRelayCandidates(boolean value)
    {
        __suppressRelayCandidates = value;
        updateComponentProps();
    }

    private boolean __suppressPublicCandidates;
    boolean getSuppressPublicCandidates()
    {
        return __suppressPublicCandidates;
    }
    void setSuppressPublicCandidates(boolean value)
    {
        __suppressPublicCandidates = value;
        updateComponentProps();
    }

    private boolean __disableKeepAliveThread;
    boolean getDisableKeepAliveThread()
    {
        return __disableKeepAliveThread;
    }
    void setDisableKeepAliveThread(boolean value)
    {
        __disableKeepAliveThread = value;
        updateComponentProps();
    }

    /**
     * Read only when writing SDP, where it turns into port 0, and set when a parsed m-line has
     * port 0. The stream keeps its components either way.
     */
    private boolean _disabled;
    public boolean getDisabled()
    {
        return _disabled;
    }
    public void setDisabled(boolean value)
    {
        _disabled = value;
    }

    /**
     * Stores a parsed fingerprint in the local DTLS fields, so a stream built from an SDP returns
     * that same fingerprint from getFingerprintAttribute. A null clears offerDtls instead of
     * touching the fields.
     */
    private void setFingerprintAttribute(SDPFingerprintAttribute value)
    {
        if (value == null)
        {
            setOfferDtls(false);
        }
        else
        {
            setDtlsLocalFingerprint(value.getFingerprint());
            setDtlsLocalFingerprintAlgorithm(value.getHashFunction());
        }

    }

    /**
     * Builds a new attribute from the two local fields on every call. It exists only when both the
     * algorithm and the fingerprint are set: after initializeEncryption(true), or after parsing an
     * SDP that had a fingerprint.
     */
    public SDPFingerprintAttribute getFingerprintAttribute()
    {
        return (getDtlsLocalFingerprintAlgorithm() != null && getDtlsLocalFingerprint() != null ? new SDPFingerprintAttribute(getDtlsLocalFingerprintAlgorithm(), getDtlsLocalFingerprint()) : null);
    }

    /**
     * Records the peer's fingerprint, which updateComponentProps passes to every component.
     * Passing null turns DTLS off for this stream instead.
     */
    public void setRemoteFingerprintAttribute(SDPFingerprintAttribute value)
    {
        if (value == null)
        {
            setUseDtls(false);
        }
        else
        {
            setDtlsRemoteFingerprint(value.getFingerprint());
            setDtlsRemoteFingerprintAlgorithm(value.getHashFunction());
        }

    }

    private boolean _completed;
    public boolean getCompleted()
    {
        return _completed;
    }
    private void setCompleted(boolean value)
    {
        _completed = value;
    }

    /**
     * Marks each component complete first, then the stream. Once getCompleted is true, new STUN
     * binds and TURN allocates are not started and pending failures stop retrying.
     */
    public void setCompleted()
    {
        for (ICEComponent component : getComponents())
        {
            component.setCompleted();
        }
        setCompleted(true);
    }

    private boolean _disableAutomaticReports;
    boolean getDisableAutomaticReports()
    {
        return _disableAutomaticReports;
    }
    /**
     * When set, sendReport skips the periodic reports. Explicit sendRTCP calls and the goodbye in
     * close are still sent.
     */
    void setDisableAutomaticReports(boolean value)
    {
        _disableAutomaticReports = value;
    }

    /**
     * Validates and stores the settings, then creates the components last. The earlier setters
     * find no components and only store values; the single updateComponentProps at the end pushes
     * everything at once.
     */
    public ICEMediaStream(TransportAddress[] serverAddresses, ICEMediaFormat[] mediaFormats, String sdpMediaType, StreamProtocol protocol, RtpMode rtpMode, Direction direction, EncryptionMode[] encryptionModes, EncryptionRole encryptionRole, boolean offerDtls, boolean multiplexRtpRtcp, String sctpProtocol, int sctpChannelCount, int sctpPort, long sctpMaxMessageSize, long synchronizationSource, int index) throws Exception
    {
        // Validate the media stream.
        if (serverAddresses == null)
        {
            throw new Exception("serverAddresses cannot be null.");
        }
        if (mediaFormats == null)
        {
            throw new Exception("mediaFormats cannot be null.");
        }
        if (sdpMediaType == null)
        {
            throw new Exception("sdpMediaType cannot be null.");
        }
        // DTLS is kept only when every requested mode is Default. For example, [Default, NullWeak]
        // turns offerDtls off, while an empty array keeps it on.
        if (offerDtls)
        {
            for (EncryptionMode encryptionMode : encryptionModes)
            {
                if (!Global.equals(encryptionMode, EncryptionMode.Default))
                {
                    offerDtls = false;
                }
            }
        }

        // 0 or a negative value means no SSRC yet. Four random bytes, read in network order as a
        // 32-bit value, become the stream's SSRC.
        if (synchronizationSource <= 0)
        {
            byte[] bytes = new byte[4];
            LockedRandomizer.nextBytes(bytes);
            synchronizationSource = BitAssistant.toLongFromIntegerNetwork(bytes, 0);
        }

        setSynchronizationSource(synchronizationSource);
        setServerAddresses(serverAddresses);
        setSdpMediaType(sdpMediaType);
        setIndex(index);
        setRtpMode(rtpMode);
        setDirection(direction);
        setProtocol(protocol);

        // Checked after the DTLS filter above, so an SCTP stream that asks for any non-Default
        // mode is rejected here too.
        if (Global.equals(protocol, StreamProtocol.Sctp) && !offerDtls)
        {
            throw new Exception("SCTP streams require DTLS.");
        }

        ArrayListExtensions.addRange(__encryptionModes, encryptionModes);
        ArrayListExtensions.addRange(__mediaFormats, mediaFormats);
        setEncryptionRole(encryptionRole);
        setOfferDtls(offerDtls);
        setMultiplexRtpRtcp(multiplexRtpRtcp);
        setSctpProtocol(sctpProtocol);
        setSctpChannelCount(sctpChannelCount);
        setSctpPort(sctpPort);
        setSctpMaxMessageSize(sctpMaxMessageSize);

        // An empty mode list becomes [Default], which initializeEncryption(boolean) turns into one
        // crypto attribute.
        if (ArrayListExtensions.getCount(__encryptionModes) == 0)
        {
            __encryptionModes.add(EncryptionMode.Default);
        }

        // Create the ICE components.
        if (getMultiplexRtpRtcp() || Global.equals(getProtocol(), StreamProtocol.Sctp))
        {
            // A single component with id 1 for multiplexed RTP/RTCP or SCTP, otherwise ids 1 and
            // 2. fetchComponentById, getRtpComponent, getRtcpComponent and getSctpComponent all
            // rely on this layout.
            setComponents(new ICEComponent[]{
                new ICEComponent(1)
            });
        }
        else
        {
            setComponents(new ICEComponent[]{
                new ICEComponent(1),
                new ICEComponent(2)
            });
        }
        updateComponentProps();
    }

    /**
     * Public entry to push the current settings again. It does nothing while the components are
     * still null.
     */
    public void updateComponentProps()
    {
        updateComponentProps(getComponents());
    }

    public void updateComponentProps(ICEComponent[] components)
    {
        if (components != null)
        {
            for (ICEComponent component : components)
            {
                updateComponentProps(component);
            }
        }
    }

    /**
     * Copies the full set of stream properties onto one component and then lets it refresh its
     * candidates. It runs for every component after each pushing setter, so a burst of setter
     * calls repeats this whole copy each time.
     */
    private void updateComponentProps(ICEComponent component)
    {
        component.setRole(getRole());
        component.setUseDtls(getUseDtls());
        component.setMediaStreamIndex(getIndex());
        component.setCname(getCname());
        component.setUsername(getUsername());
        component.setPassword(getPassword());
        component.setTieBreaker(getTieBreaker());
        component.setDisableKeepAliveThread(getDisableKeepAliveThread());
        component.setSdpMediaType(getSdpMediaType());
        component.setDtlsLocalFingerprintAlgorithm(getDtlsLocalFingerprintAlgorithm());
        component.setDtlsLocalFingerprint(getDtlsLocalFingerprint());
        component.setDtlsRemoteFingerprintAlgorithm(getDtlsRemoteFingerprintAlgorithm());
        component.setDtlsRemoteFingerprint(getDtlsRemoteFingerprint());
        component.setProtocol(getProtocol());
        component.setSctpProtocol(getSctpProtocol());
        component.setSctpChannelCount(getSctpChannelCount());
        component.setSctpPort(getSctpPort());
        component.setSctpMaxMessageSize(getSctpMaxMessageSize());
        component.setSuppressPrivateCandidates(getSuppressPrivateCandidates());
        component.setSuppressPublicCandidates(getSuppressPublicCandidates());
        component.setSuppressRelayCandidates(getSuppressRelayCandidates());
        component.setKeepAliveInterval(getKeepAliveInterval());
        component.updateCandidateProps();
    }

    @Override
    public String toString()
    {
        // Used in log messages. It is not null after construction, because the constructor rejects
        // a null media type.
        return getSdpMediaType();
    }

    /* END GENERAL */

    /* FUNCTIONS: SDP */

    public SDPMediaDescription toSDPMediaDescription() throws Exception
    {
        return toSDPMediaDescription(this);
    }

    public static SDPMediaDescription toSDPMediaDescription(ICEMediaStream mediaStream) throws Exception
    {
        SDPMedia media;
        if (Global.equals(mediaStream.getProtocol(), StreamProtocol.Sctp))
        {
            String transportProtocol = SDPSctpMedia.getDtlsSctpTransportProtocol();
            media = new SDPSctpMedia(mediaStream.getSdpMediaType(), mediaStream.getDisabled() ? 0 : 9, transportProtocol, IntegerExtensions.toString(mediaStream.getSctpPort()));
        }
        else
        {
            int[] payloadTypes = new int[ArrayExtensions.getLength(mediaStream.getMediaFormats())];
            for (int n = 0; n < ArrayExtensions.getLength(mediaStream.getMediaFormats()); n++)
            {
                payloadTypes[n] = mediaStream.getMediaFormats()[n].getRtpPayloadType();
            }
            // The RTP profile name depends on the RTP mode and on whether the stream has a
            // fingerprint or at least one crypto attribute.
            boolean secure = (mediaStream.getFingerprintAttribute() != null || ArrayExtensions.getLength(mediaStream.getCryptoAttributes()) > 0);
            String transportProtocol = SDPRtpAvpMedia.fromRtpMode(mediaStream.getRtpMode(), secure);
            media = new SDPRtpAvpMedia(mediaStream.getSdpMediaType(), mediaStream.getDisabled() ? 0 : 1, transportProtocol, payloadTypes);
        }

        SDPMediaDescription mediaDescription = new SDPMediaDescription(media);
        if (Global.equals(mediaStream.getProtocol(), StreamProtocol.Rtp))
        {
            mediaDescription.addMediaAttribute(new SDPRtcpAttribute(1, "0.0.0.0"));
        }
        mediaDescription.setConnectionData(new SDPConnectionData("0.0.0.0"));
        mediaDescription.addMediaAttribute(new SDPIceUfragAttribute(mediaStream.getUsername()));
        mediaDescription.addMediaAttribute(new SDPIcePasswordAttribute(mediaStream.getPassword()));

        // Direction and rtcp-mux are written only for RTP; an SCTP stream's direction never
        // reaches the SDP.
        if (Global.equals(mediaStream.getProtocol(), StreamProtocol.Rtp))
        {
            if (Global.equals(mediaStream.getDirection(), Direction.SendReceive))
            {
                mediaDescription.addMediaAttribute(new SDPSendReceiveAttribute());
            }
            else if (Global.equals(mediaStream.getDirection(), Direction.SendOnly))
            {
                mediaDescription.addMediaAttribute(new SDPSendOnlyAttribute());
            }
            else if (Global.equals(mediaStream.getDirection(), Direction.ReceiveOnly))
            {
                mediaDescription.addMediaAttribute(new SDPReceiveOnlyAttribute());
            }
            else if (Global.equals(mediaStream.getDirection(), Direction.Inactive))
            {
                mediaDescription.addMediaAttribute(new SDPInactiveAttribute());
            }

            if (mediaStream.getMultiplexRtpRtcp())
            {
                mediaDescription.addMediaAttribute(new SDPRtcpMuxAttribute());
            }
        }

        SDPFingerprintAttribute fingerprintAttribute = mediaStream.getFingerprintAttribute();
        if (fingerprintAttribute != null)
        {
            mediaDescription.addMediaAttribute(fingerprintAttribute);
            // The setup attribute follows the encryption role and is written only when a
            // fingerprint exists. Default becomes actpass, leaving the DTLS role open to the other
            // side, while Active and Passive are written as they are.
            if (Global.equals(mediaStream.getEncryptionRole(), EncryptionRole.Default))
            {
                mediaDescription.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getActPass()));
            }
            else if (Global.equals(mediaStream.getEncryptionRole(), EncryptionRole.Active))
            {
                mediaDescription.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getActive()));
            }
            else if (Global.equals(mediaStream.getEncryptionRole(), EncryptionRole.Passive))
            {
                mediaDescription.addMediaAttribute(new SDPSetupAttribute(SDPSetup.getPassive()));
            }
        }
        else if (Global.equals(mediaStream.getProtocol(), StreamProtocol.Sctp))
        {
            // Matches the constructor's rule that SCTP needs DTLS. An SCTP stream with no local
            // fingerprint, as before initializeEncryption(true), cannot be described.
            throw new Exception("SCTP streams must have a fingerprint attribute.");
        }

        // Crypto attributes are only offered without DTLS.
        if (fingerprintAttribute == null)
        {
            for (SDPCryptoAttribute cryptoAttribute : mediaStream.getCryptoAttributes())
            {
                mediaDescription.addMediaAttribute(cryptoAttribute);
            }
        }

        if (Global.equals(mediaStream.getProtocol(), StreamProtocol.Sctp))
        {
            // The sctpmap always advertises 1024 streams, whatever channel count the stream
            // stores.
            mediaDescription.addMediaAttribute(new SDPSctpMapAttribute(mediaStream.getSctpPort(), mediaStream.getSctpProtocol(), 1024));
        }
        else
        {
            if (ArrayExtensions.getLength(mediaStream.getMediaFormats()) == 0)
            {
                Log.error(StringExtensions.format("No media formats/codecs were defined for {0} stream!", mediaStream.getSdpMediaType()));
            }
            for (ICEMediaFormat mediaFormat : mediaStream.getMediaFormats())
            {
                mediaDescription.addMediaAttribute(new SDPRtpMapAttribute(mediaFormat.getRtpPayloadType(), mediaFormat.getEncodingName(), mediaFormat.getClockRate(), mediaFormat.getEncodingParameters()));
            }
            // Each RTP m-line ends with the stream's SSRC and cname, which fromSDPMediaDescription
            // reads back from the ssrc attribute named cname.
            mediaDescription.addMediaAttribute(new SDPSsrcAttribute(mediaStream.getSynchronizationSource(), "cname", mediaStream.getCname()));
        }

        return mediaDescription;
    }

    public static SDPMediaDescription[] toSDPMediaDescriptions(ICEMediaStream[] mediaStreams) throws Exception
    {
        ArrayList mediaDescriptions = new ArrayList();
        for (ICEMediaStream mediaStream : mediaStreams)
        {
            // Order is preserved, so position i matches the stream that parsing gives index i.
            mediaDescriptions.add(toSDPMediaDescription(mediaStream));
        }
        return (SDPMediaDescription[])mediaDescriptions.toArray(new SDPMediaDescription[0]);
    }

    /* END FUNCTIONS: SDP */

    /* FUNCTIONS: CLOSE */

    public void close(String reason, boolean closePeerSocket, CallbackState callbackState)
    {
        // Send RTCP bye packet.
        if (Global.equals(getProtocol(), StreamProtocol.Rtp))
        {
            // Only RTP streams send an RTCP goodbye with the reason. sendBye logs its own
            // failures, so the close goes on regardless.
            sendBye(reason);
        }

        // The counter is set before any component starts closing, in case a component reports
        // completion at once. With two components the caller's callback runs only once, after the
        // second finishes.
        _closeRemaining = ArrayExtensions.getLength(getComponents());

        // Close all components.
        for (ICEComponent component : getComponents())
        {
            // Each component's completion is routed to closeComplete together with the caller's
            // CallbackState.
            component.close(reason, closePeerSocket, new CallbackState(this::closeComplete, callbackState));
        }

    }

    private int _closeRemaining = 0;
    private Object _closeLock = new Object();
    /**
     * Decrements under _closeLock and returns until the count reaches 0. Only that last call runs
     * the callback, outside the lock, and a null callback state ends the close without one.
     */
    final void closeComplete(Object callbackState)
    {
        synchronized (_closeLock)
        {
            _closeRemaining--;
            if (_closeRemaining > 0)
            {
                return;
            }
        }

        // Execute the callback handler.
        if (callbackState == null)
        {
            return;
        }
        ((CallbackState)callbackState).execute();

    }

    /* END FUNCTIONS: CLOSE */

    /* FUNCTIONS: ENCRYPTION */

    private ArrayList<SDPCryptoAttribute> __cryptoAttributes = new ArrayList<SDPCryptoAttribute>();
    /**
     * Shared SecureRandom for SRTP keys and salts. SSRCs and sequence numbers come from
     * LockedRandomizer instead.
     */
    private static final SecureRandom _keyRandom = new SecureRandom();
    public void initialize(ICEMediaStream remoteStream) throws Exception
    {
        // Reads the crypto attributes and DTLS flags of both streams as they are at call time.
        // Local keys therefore need to exist, through initializeEncryption(boolean), before this
        // runs.
        initializeEncryption(remoteStream);
    }

    private void initializeEncryption(ICEMediaStream remoteStream) throws Exception
    {
        // Four cases follow from whether each side offers any encryption, counting either crypto
        // attributes or offered DTLS. If neither does, every component gets one shared Null
        // encryptor; if both do, they negotiate; if only one does, an exception names what the
        // remote side expects or reports that it is not secure.
        boolean useEncryption = (ArrayExtensions.getLength(getCryptoAttributes()) > 0 || getOfferDtls());
        boolean remoteUseEncryption = (ArrayExtensions.getLength(remoteStream.getCryptoAttributes()) > 0 || remoteStream.getOfferDtls());
        if (!useEncryption && !remoteUseEncryption)
        {
            Encryptor encryptor = new Encryptor(getProtocol(), EncryptionMode.Null, null, null, null, null);
            for (ICEComponent component : getComponents())
            {
                component.setEncryptor(encryptor);
            }
        }
        else if (useEncryption && remoteUseEncryption)
        {
            // When both sides offer DTLS no encryptor is built here; the per-component DTLS set up
            // in initializeEncryption(boolean) covers it.
            if (getOfferDtls() && remoteStream.getOfferDtls())
            {
                // Nothing needs to be done here.
            }
            else
            {
                // The first local crypto attribute, in local order, whose suite the remote also
                // lists wins. Example: local [AES_CM_128_HMAC_SHA1_80, AES_CM_128_HMAC_SHA1_32]
                // against remote [AES_CM_128_HMAC_SHA1_32] picks the _32 suite. One Encryptor
                // built from the local and remote key and salt is then shared by all components.
                for (SDPCryptoAttribute cryptoAttribute : getCryptoAttributes())
                {
                    for (SDPCryptoAttribute remoteCryptoAttribute : remoteStream.getCryptoAttributes())
                    {
                        if (Global.equals(cryptoAttribute.getCryptoSuite(), remoteCryptoAttribute.getCryptoSuite()))
                        {
                            if (Global.equals(cryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getAESCM128HMACSHA180()) || Global.equals(cryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getAESCM128HMACSHA132()) || Global.equals(cryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getNULLHMACSHA180()) || Global.equals(cryptoAttribute.getCryptoSuite(), SDPCryptoSuite.getNULLHMACSHA132()))
                            {
                                Encryptor encryptor = new Encryptor(getProtocol(), SDPCryptoSuite.getEncryptionMode(cryptoAttribute.getCryptoSuite()), cryptoAttribute.getKey(), cryptoAttribute.getSalt(), remoteCryptoAttribute.getKey(), remoteCryptoAttribute.getSalt());
                                for (ICEComponent component : getComponents())
                                {
                                    component.setEncryptor(encryptor);
                                }
                                return;
                            }
                            else
                            {
                                // A shared but unrecognised suite is only logged, and the search
                                // goes on with the next pair.
                                Log.warnFormat("A common encryption standard was detected but not recognized: {0}", new String[]{
                                    cryptoAttribute.getCryptoSuite()
                                });
                            }

                        }

                    }
                }
                // Reached when no pair matched, including when one side offers only DTLS and the
                // other only crypto attributes.
                throw new Exception("A common encryption standard could not be negotiated.");
            }

        }
        else if (!useEncryption && remoteUseEncryption)
        {
            if (remoteStream.getOfferDtls())
            {
                throw new Exception("Remote stream requires a secure connection using DTLS.");
            }
            else
            {
                ArrayList cryptoSuites = new ArrayList();
                for (SDPCryptoAttribute cryptoAttribute : remoteStream.getCryptoAttributes())
                {
                    cryptoSuites.add(cryptoAttribute.getCryptoSuite());
                }
                throw new Exception(StringExtensions.format("Remote stream requires a secure connection using one of the following crypto suites: {0}", StringExtensions.join(", ", (String[])cryptoSuites.toArray(new String[0]))));
            }

        }
        else if (useEncryption && !remoteUseEncryption)
        {
            throw new Exception("Remote stream is not secure.");
        }

    }

    /**
     * ArrayList.remove drops only the first format equal to the argument and returns false when
     * there is none.
     */
    public boolean removeMediaFormat(ICEMediaFormat mediaFormat)
    {
        return __mediaFormats.remove(mediaFormat);
    }

    public void initializeEncryption(boolean useDtls) throws Exception
    {
        // Stored first, which also pushes the flag to the components before their DTLS is
        // initialised.
        setUseDtls(useDtls);

        if (getUseDtls())
        {
            for (ICEComponent component : getComponents())
            {
                // Each component gets its own clone of the certificate but the same role, modes,
                // cipher suites and versions. The certificate must be set beforehand, because
                // clone is called on it directly.
                component.initializeDtls(getEncryptionRole(), getRole(), getEncryptionModes(), getDtlsCertificate().clone(), getDtlsCipherSuites(), getDtlsServerMinVersion(), getDtlsServerMaxVersion(), getDtlsClientVersion());
            }
            // The local fingerprint is always the SHA-256 of the certificate. Setting it is what
            // makes getFingerprintAttribute, and so the SDP, carry a fingerprint.
            setDtlsLocalFingerprintAlgorithm("sha-256");
            setDtlsLocalFingerprint(getDtlsCertificate().toX509().getSha256FingerprintString());
        }

        ArrayList cryptoAttributes = new ArrayList();
        for (EncryptionMode encryptionMode : getEncryptionModes())
        {
            // Keys are generated for every listed SRTP mode whatever the DTLS flag, though
            // toSDPMediaDescription writes them only when there is no fingerprint. Each mode gets
            // a 16-byte key, a 14-byte salt and tag 1, and Null is skipped. Example: modes
            // [Default, NullWeak] produce two crypto attributes.
            if (encryptionMode == EncryptionMode.Default || encryptionMode == EncryptionMode.Aes128Weak || encryptionMode == EncryptionMode.NullStrong || encryptionMode == EncryptionMode.NullWeak)
            {
                byte[] key = new byte[16];
                _keyRandom.nextBytes(key);
                byte[] salt = new byte[14];
                _keyRandom.nextBytes(salt);
                String cryptoSuite = SDPCryptoSuite.getCryptoSuite(encryptionMode);
                cryptoAttributes.add(new SDPCryptoAttribute(1, cryptoSuite).setKeySalt(key, salt));
            }

        }
        // The new attributes are appended after any already held.
        ArrayListExtensions.addRange(__cryptoAttributes, (SDPCryptoAttribute[])cryptoAttributes.toArray(new SDPCryptoAttribute[0]));
    }

    /**
     * Acts only when DTLS is on. A true passive flag makes this side passive and false makes it
     * active, replacing a Default role, and each component is told the new role.
     */
    public void updateEncryption(boolean passive)
    {
        if (getUseDtls())
        {
            if (passive)
            {
                setEncryptionRole(EncryptionRole.Passive);
            }
            else
            {
                setEncryptionRole(EncryptionRole.Active);
            }
            for (ICEComponent component : getComponents())
            {
                component.updateDtls(getEncryptionRole());
            }
        }
    }

    /* END FUNCTIONS: ENCRYPTION */

    /* FUNCTIONS: PROCESSING */

    void processDeadComponent()
    {
        // A dead component is reported as the whole stream. The handler is invoked without a null
        // check.
        getOnDeadStream().invoke(this);
    }

    final void processDTLSEncryptionMode(EncryptionMode encryptionMode)
    {
        // Modes learned from the DTLS handshake are appended without removing existing ones or
        // checking for duplicates.
        __encryptionModes.add(encryptionMode);
    }

    final void processDTLSFinished()
    {
        getOnDTLSFinished().invoke();
    }

    void processRelayFailure()
    {
        getOnRelayFailure().invoke(this);
    }

    final void processRTCPPackets(RTCPPacket[] packets, ICECandidate localCandidate, TransportAddress remoteAddress)
    {
        // Handle all RTCP packets.
        for (RTCPPacket packet : packets)
        {
            // A goodbye becomes a peer close with the remote's reason, or a fixed text when it
            // gave none. Sender reports keep their NTP timestamp and local arrival time for the
            // last sender report fields of the next report block, and other types are only logged.
            // Afterwards all packets go on unchanged to the stream's RTCP handler.
            if (packet instanceof RTCPByePacket)
            {
                RTCPByePacket rtcpByePacket = (RTCPByePacket)packet;
                Log.debug("Received RTCP goodbye.");
                raisePeerClose((rtcpByePacket.getReasonForLeaving() != null ? rtcpByePacket.getReasonForLeaving() : "Received RTCP goodbye."));
            }
            else if (packet instanceof RTCPSrPacket)
            {
                RTCPSrPacket rtcpSrPacket = (RTCPSrPacket)packet;
                Log.debug("Received RTCP sender report.");
                synchronized (_receiveRTCPLock)
                {
                    // Stored under _receiveRTCPLock so validateReportPacket reads both values as
                    // one consistent pair.
                    _lastSenderReportNTPTimestamp = rtcpSrPacket.getNTPTimestamp();
                    _lastSenderReportTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
                }

            }
            else if (packet instanceof RTCPRrPacket)
            {
                Log.debug("Received RTCP receiver report.");
            }
            else if (packet instanceof RTCPAppPacket)
            {
                Log.debug("Received RTCP application-specific message.");
            }
            else if (packet instanceof RTCPSdesPacket)
            {
                Log.debug("Received RTCP source description.");
            }
            else if (packet instanceof RTCPAfbPacket)
            {
                Log.debug("Received RTCP application feedback.");
            }
            else if (packet instanceof RTCPPliPacket)
            {
                Log.debug("Received RTCP picture loss indication.");
            }
            else if (packet instanceof RTCPSliPacket)
            {
                Log.debug("Received RTCP slice loss indication.");
            }
            else if (packet instanceof RTCPRpsiPacket)
            {
                Log.debug("Received RTCP reference picture selection indication.");
            }
            else if (packet instanceof RTCPGenericNackPacket)
            {
                Log.debug("Received RTCP generic NACK.");
            }

        }
        getOnRTCPPackets().invoke(packets, localCandidate, remoteAddress, this);
    }

    private long _receivedHighestSequenceNumber = -1;
    private long _receivedROC = 0;
    /**
     * Extends a 16-bit sequence number to a packet index using a rollover counter. The first
     * packet seeds the highest number with a counter of 0. Example of a forward wrap: highest
     * 65530, counter 0, next sequence 3; since 65530 - 32768 = 32762 > 3, the counter becomes 1
     * and the index 65536 + 3 = 65539.
     */
    private long getReceivedPacketIndex(int sequenceNumber)
    {
        if (_receivedHighestSequenceNumber == -1)
        {
            _receivedHighestSequenceNumber = sequenceNumber;
            return sequenceNumber;
        }

        // Estimate the rollover counter from the highest sequence number seen so far.
        long rolloverCounter;
        if (_receivedHighestSequenceNumber < 32768)
        {
            // A number more than half the space above a low highest number is read as a late
            // packet from before the last wrap. Highest 5 with counter 1 and sequence 65533 gives
            // counter 0 and index 65533, and the stored highest and counter stay as they were.
            if (sequenceNumber - _receivedHighestSequenceNumber > 32768)
            {
                rolloverCounter = (_receivedROC - 1) % 4294967296L;
            }
            else
            {
                // In-order or slightly reordered packets keep the counter and may raise the
                // highest number.
                rolloverCounter = _receivedROC;
                _receivedHighestSequenceNumber = MathAssistant.max(_receivedHighestSequenceNumber, sequenceNumber);
            }
        }
        else if (_receivedHighestSequenceNumber - 32768 > sequenceNumber)
        {
            rolloverCounter = (_receivedROC + 1) % 4294967296L;
            _receivedHighestSequenceNumber = sequenceNumber;
            _receivedROC = rolloverCounter;
        }
        else
        {
            rolloverCounter = _receivedROC;
            _receivedHighestSequenceNumber = MathAssistant.max(_receivedHighestSequenceNumber, sequenceNumber);
        }
        return rolloverCounter * 65536 + sequenceNumber;
    }

    public void processRTPPacket(RTPPacket packet, ICECandidate localCandidate, TransportAddress remoteAddress)
    {
        // Get the index.
        long index = getReceivedPacketIndex(packet.getSequenceNumber());

        // The index is computed before the payload type is checked, so even a dropped packet moves
        // the rollover tracking. A packet whose payload type matches no format is dropped with no
        // event and no statistics.
        ICEMediaFormat mediaFormat = getMediaFormatFromPayloadType(packet.getPayloadType());
        if (mediaFormat != null)
        {
            // Update statistics.
            synchronized (_receiveRTPLock)
            {
                // The first accepted packet fixes the remote SSRC, the reference timestamp and
                // arrival time, and the RTP units per tick. A 90000 Hz clock gives 90000 / 1E07 =
                // 0.009 units per tick. Packets from a different SSRC later still feed these
                // statistics.
                long receiveTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
                if (_remoteSynchronizationSource == -1)
                {
                    _remoteSynchronizationSource = packet.getSynchronizationSource();
                    _minReceivedRTPTimestamp = packet.getTimestamp();
                    _minReceivedTicks = receiveTicks;
                    _minReceivedPacketIndex = index;
                    _maxReceivedPacketIndex = index;
                    _receiveRTPCyclesPerTick = mediaFormat.getClockRate() / 1E07;
                }

                // The lowest and highest indexes give the expected count used for loss in
                // validateReportPacket, and the received count is kept beside them.
                _minReceivedRTPTimestamp = MathAssistant.min(packet.getTimestamp(), _minReceivedRTPTimestamp);
                _minReceivedTicks = MathAssistant.min(receiveTicks, _minReceivedTicks);
                _minReceivedPacketIndex = MathAssistant.min(index, _minReceivedPacketIndex);
                _maxReceivedPacketIndex = MathAssistant.max(index, _maxReceivedPacketIndex);
                _receivedPacketCount++;
                // Transit is the arrival time in RTP units since the first arrival, minus the
                // packet's timestamp measured from the smallest timestamp seen. At 90000 Hz,
                // timestamp 1000 arriving at tick 0 gives transit 0. The next packet, timestamp
                // 2800, arriving 200000 ticks (1800 units) later, gives 1800 + 1000 - 2800 = 0.
                // Had its timestamp been 2620, transit would be 180 and the jitter would rise by
                // 180 / 16 = 11.25.
                long transit = (long)((receiveTicks - _minReceivedTicks) * _receiveRTPCyclesPerTick) + _minReceivedRTPTimestamp - packet.getTimestamp();
                long d = transit - _lastReceiveTransit;
                _lastReceiveTransit = transit;
                if (d < 0)
                {
                    d = -d;
                }
                // Jitter moves one sixteenth of the way toward each new absolute transit
                // difference, so a single spike fades over later packets.
                _receiveJitter += (1d / 16d) * ((double)d - _receiveJitter);
            }

            // Raise the event.
            getOnRTPPacket().invoke(packet, localCandidate, remoteAddress, mediaFormat, this);

            // Send RTCP report, if needed.
            sendReportIfNeeded();
        }

    }

    final void processSCTPFinished()
    {
        getOnSCTPFinished().invoke();
    }

    final void processSCTPMessage(SCTPMessage message, int sendingChannelCount)
    {
        // The component's second argument is passed on unchanged as sendingChannelCount.
        getOnSCTPMessage().invoke(message, sendingChannelCount, this);
    }

    /**
     * Answers ICE connectivity checks. The USERNAME must be exactly our ufrag, a colon, then the
     * peer's ufrag; with local "abcd" and peer "wxyz" only "abcd:wxyz" passes. A missing or
     * different username, or a failed integrity check, drops the request with only a debug log.
     */
    final void processSTUNRequest(STUNMessage message, ICECandidate localCandidate, TransportAddress remoteAddress, boolean connectivity) throws Exception
    {
        // Make sure the message has a valid username.
        STUNUsernameAttribute usernameAttribute = message.getUsername();
        if (usernameAttribute == null)
        {
            if (Log.getIsDebugEnabled())
            {
                Log.debugFormat("Ignoring request from {0}. Username required.", new String[]{
                    remoteAddress.toString(),
                    getPeerUsername()
                });
            }
            return;
        }

        if (!Global.equals(usernameAttribute.getValue(), StringExtensions.format("{0}:{1}", getUsername(), getPeerUsername())))
        {
            if (Log.getIsDebugEnabled())
            {
                Log.debugFormat("Ignoring request from {0}. Username validation failed.", new String[]{
                    remoteAddress.toString(),
                    getPeerUsername()
                });
            }
            return;
        }

        // Make sure the message has a valid message integrity hash.
        if (!message.getMessageIntegrity().isValid(STUN.createShortTermKey(getPassword())))
        {
            if (Log.getIsDebugEnabled())
            {
                Log.debugFormat("Ignoring request from {0}. Message integrity check failed.", new String[]{
                    remoteAddress.toString()
                });
            }
            return;
        }

        // Create response.
        STUNBindingResponse response = new STUNBindingResponse(message.getTransactionId(), true);
        // Integrity is checked and the response signed with the short-term key from our own
        // password, so the peer must have used the password we advertised. The response reuses the
        // request's transaction id and reports the requester's address and port as the XOR-mapped
        // address.
        response.setXorMappedAddress(new STUNXorMappedAddressAttribute(remoteAddress.getIPAddress(), remoteAddress.getPort(), message.getTransactionId()));
        response.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createShortTermKey(getPassword())));
        response.setFingerprint(new STUNFingerprintAttribute());
        // Requests that came in on a relayed candidate are answered through its TURN server; for
        // other candidates the server stays null and the response goes out directly. The stream's
        // STUN handler runs only after the response has been handed to the message broker.
        TransportAddress serverAddress = (localCandidate instanceof ICEUdpRelayedCandidate ? ((ICEUdpRelayedCandidate)localCandidate).getServerAddress() : null);
        ICESendResponseArgs sendResponseArgs = new ICESendResponseArgs(response, remoteAddress);
        sendResponseArgs.setTurnRelay(serverAddress);
        ((ICEUdpCandidate)localCandidate).getMessageBroker().sendResponse(sendResponseArgs);

        // Call the handler.
        getOnSTUNRequest().invoke(message, localCandidate, remoteAddress, connectivity);
    }

    /* END FUNCTIONS: PROCESSING */

    /* FUNCTIONS: RAISE */

    private void raiseLocalCandidate(ICECandidate srflxCandidate)
    {
        // Used for host, server reflexive and relayed candidates alike, whatever the parameter is
        // called.
        getOnLocalCandidate().invoke(srflxCandidate);
    }

    private void raisePeerClose(String dataString)
    {
        getOnPeerClose().invoke(dataString);
    }

    private void raiseServerAllocateComplete(ICEServerAllocateArgs args)
    {
        // Each raise helper copies the request's server address, host candidate, credentials and
        // dynamic properties into a fresh args object tagged with this stream, and does nothing
        // when the matching handler is unset. Complete is raised after success, or after the final
        // failure.
        if (args.getOnComplete() != null)
        {
            ICEServerAllocateCompleteArgs callbackArgs = new ICEServerAllocateCompleteArgs();
            callbackArgs.setServerAddress(args.getServerAddress());
            callbackArgs.setHostCandidate(args.getHostCandidate());
            callbackArgs.setUsername(args.getUsername());
            callbackArgs.setRealm(args.getRealm());
            callbackArgs.setPassword(args.getPassword());
            callbackArgs.setDynamicProperties(args.getDynamicProperties());
            callbackArgs.setMediaStream(this);
            args.getOnComplete().invoke(callbackArgs);
        }

    }

    private void raiseServerAllocateFailure(ICEServerAllocateArgs args, Exception exception)
    {
        // Raised only after every server address has been tried, with the last error wrapped as
        // the cause where one exists.
        if (args.getOnFailure() != null)
        {
            ICEServerAllocateFailureArgs callbackArgs = new ICEServerAllocateFailureArgs();
            callbackArgs.setServerAddress(args.getServerAddress());
            callbackArgs.setHostCandidate(args.getHostCandidate());
            callbackArgs.setUsername(args.getUsername());
            callbackArgs.setRealm(args.getRealm());
            callbackArgs.setPassword(args.getPassword());
            callbackArgs.setDynamicProperties(args.getDynamicProperties());
            callbackArgs.setMediaStream(this);
            callbackArgs.setException(exception);
            args.getOnFailure().invoke(callbackArgs);
        }

    }

    private void raiseServerAllocateSuccess(ICEServerAllocateArgs args, ICEUdpServerReflexiveCandidate serverReflexiveCandidate, ICEUdpRelayedCandidate relayedCandidate)
    {
        if (args.getOnSuccess() != null)
        {
            ICEServerAllocateSuccessArgs callbackArgs = new ICEServerAllocateSuccessArgs();
            callbackArgs.setServerAddress(args.getServerAddress());
            callbackArgs.setHostCandidate(args.getHostCandidate());
            callbackArgs.setUsername(args.getUsername());
            callbackArgs.setRealm(args.getRealm());
            callbackArgs.setPassword(args.getPassword());
            callbackArgs.setDynamicProperties(args.getDynamicProperties());
            callbackArgs.setMediaStream(this);
            callbackArgs.setServerReflexiveCandidate(serverReflexiveCandidate);
            callbackArgs.setRelayedCandidate(relayedCandidate);
            args.getOnSuccess().invoke(callbackArgs);
        }

    }

    private void raiseServerBindComplete(ICEServerBindArgs args)
    {
        // Bind results carry no credentials, because bind requests send none.
        if (args.getOnComplete() != null)
        {
            ICEServerBindCompleteArgs callbackArgs = new ICEServerBindCompleteArgs();
            callbackArgs.setServerAddress(args.getServerAddress());
            callbackArgs.setHostCandidate(args.getHostCandidate());
            callbackArgs.setDynamicProperties(args.getDynamicProperties());
            callbackArgs.setMediaStream(this);
            args.getOnComplete().invoke(callbackArgs);
        }

    }

    private void raiseServerBindFailure(ICEServerBindArgs args, Exception exception)
    {
        if (args.getOnFailure() != null)
        {
            ICEServerBindFailureArgs callbackArgs = new ICEServerBindFailureArgs();
            callbackArgs.setServerAddress(args.getServerAddress());
            callbackArgs.setHostCandidate(args.getHostCandidate());
            callbackArgs.setDynamicProperties(args.getDynamicProperties());
            callbackArgs.setMediaStream(this);
            callbackArgs.setException(exception);
            args.getOnFailure().invoke(callbackArgs);
        }

    }

    private void raiseServerBindSuccess(ICEServerBindArgs args, ICEUdpServerReflexiveCandidate candidate)
    {
        if (args.getOnSuccess() != null)
        {
            ICEServerBindSuccessArgs callbackArgs = new ICEServerBindSuccessArgs();
            callbackArgs.setServerAddress(args.getServerAddress());
            callbackArgs.setHostCandidate(args.getHostCandidate());
            callbackArgs.setDynamicProperties(args.getDynamicProperties());
            callbackArgs.setMediaStream(this);
            callbackArgs.setServerReflexiveCandidate(candidate);
            args.getOnSuccess().invoke(callbackArgs);
        }

    }

    /* END FUNCTIONS: RAISE */

    /* FUNCTIONS: CALLBACKS */

    private SingleAction<ICEMediaStream> _onRelayFailure;
    /**
     * The process methods invoke the stream callbacks without null checks. Each one that can fire
     * must therefore be set before components deliver traffic or events.
     */
    SingleAction<ICEMediaStream> getOnRelayFailure()
    {
        return _onRelayFailure;
    }
    void setOnRelayFailure(SingleAction<ICEMediaStream> value)
    {
        _onRelayFailure = value;
    }

    private SingleAction<ICEMediaStream> _onDeadStream;
    SingleAction<ICEMediaStream> getOnDeadStream()
    {
        return _onDeadStream;
    }
    void setOnDeadStream(SingleAction<ICEMediaStream> value)
    {
        _onDeadStream = value;
    }

    private SingleAction<ICECandidate> _onLocalCandidate;
    SingleAction<ICECandidate> getOnLocalCandidate()
    {
        return _onLocalCandidate;
    }
    void setOnLocalCandidate(SingleAction<ICECandidate> value)
    {
        _onLocalCandidate = value;
    }

    private SingleAction<String> _onPeerClose;
    SingleAction<String> getOnPeerClose()
    {
        return _onPeerClose;
    }
    void setOnPeerClose(SingleAction<String> value)
    {
        _onPeerClose = value;
    }

    private Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> _onSTUNRequest;
    Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> getOnSTUNRequest()
    {
        return _onSTUNRequest;
    }
    void setOnSTUNRequest(Action4<STUNMessage, ICECandidate, TransportAddress, Boolean> value)
    {
        _onSTUNRequest = value;
    }

    private Action4<RTCPPacket[], ICECandidate, TransportAddress, ICEMediaStream> _onRTCPPackets;
    Action4<RTCPPacket[], ICECandidate, TransportAddress, ICEMediaStream> getOnRTCPPackets()
    {
        return _onRTCPPackets;
    }
    void setOnRTCPPackets(Action4<RTCPPacket[], ICECandidate, TransportAddress, ICEMediaStream> value)
    {
        _onRTCPPackets = value;
    }

    private Action5<RTPPacket, ICECandidate, TransportAddress, ICEMediaFormat, ICEMediaStream> _onRTPPacket;
    Action5<RTPPacket, ICECandidate, TransportAddress, ICEMediaFormat, ICEMediaStream> getOnRTPPacket()
    {
        return _onRTPPacket;
    }
    void setOnRTPPacket(Action5<RTPPacket, ICECandidate, TransportAddress, ICEMediaFormat, ICEMediaStream> value)
    {
        _onRTPPacket = value;
    }

    private Action3<SCTPMessage, Integer, ICEMediaStream> _onSCTPMessage;
    Action3<SCTPMessage, Integer, ICEMediaStream> getOnSCTPMessage()
    {
        return _onSCTPMessage;
    }
    void setOnSCTPMessage(Action3<SCTPMessage, Integer, ICEMediaStream> value)
    {
        _onSCTPMessage = value;
    }

    private EmptyAction _onDTLSFinished;
    EmptyAction getOnDTLSFinished()
    {
        return _onDTLSFinished;
    }
    void setOnDTLSFinished(EmptyAction value)
    {
        _onDTLSFinished = value;
    }

    private EmptyAction _onSCTPFinished;
    EmptyAction getOnSCTPFinished()
    {
        return _onSCTPFinished;
    }
    void setOnSCTPFinished(EmptyAction value)
    {
        _onSCTPFinished = value;
    }

    /**
     * Call once the components exist. It routes component events into this stream's process
     * methods, which then fire the stream callbacks.
     */
    public void setComponentCallbacks()
    {
        setComponentCallbacks(getComponents());
    }

    public void setComponentCallbacks(ICEComponent[] components)
    {
        if (components != null)
        {
            for (ICEComponent component : components)
            {
                setComponentCallbacks(component);
            }
        }
    }

    private void setComponentCallbacks(ICEComponent component)
    {
        // Arguments that name the component are dropped, so the stream handlers cannot tell which
        // component an event came from.
        component.setOnRelayFailure((mediaStreamComponent) -> {
            processRelayFailure();
        });
        component.setOnDeadComponent(this::processDeadComponent);
        component.setOnSTUNRequest((message, localCandidate, remoteAddress, connectivity) -> {
            processSTUNRequest(message, localCandidate, remoteAddress, connectivity);
        });
        component.setOnRTCPPackets((packets, localCandidate, remoteAddress, mediaStreamComponent) -> {
            processRTCPPackets(packets, localCandidate, remoteAddress);
        });
        component.setOnRTPPacket((packet, localCandidate, remoteAddress, mediaFormat, mediaStreamComponent) -> {
            processRTPPacket(packet, localCandidate, remoteAddress);
        });
        component.setOnSCTPMessage((message, recvSctpStreamId, mediaStreamComponent) -> {
            processSCTPMessage(message, recvSctpStreamId);
        });
        component.setOnDTLSEncryptionMode((encryptionMode, mediaStreamComponent) -> {
            processDTLSEncryptionMode(encryptionMode);
        });
        component.setOnDTLSFinished(this::processDTLSFinished);
        component.setOnSCTPFinished(this::processSCTPFinished);
        // Finally each component wires the callbacks of its own candidates.
        component.setCandidateCallbacks();
    }

    /* END FUNCTIONS: CALLBACKS */

    /* FUNCTIONS: ICE */

    private VirtualAdapter[] _virtualAdapters;
    VirtualAdapter[] getVirtualAdapters()
    {
        return _virtualAdapters;
    }
    void setVirtualAdapters(VirtualAdapter[] value)
    {
        _virtualAdapters = value;
    }

    private void startHostCandidates(ICEUdpHostCandidate[] hostCandidates) throws Exception
    {
        // Three passes in this order. Every candidate joins its component before any is announced,
        // and all announcements happen before any socket listens or any server request goes out,
        // so server responses find their host candidate already in its component.
        for (ICEUdpHostCandidate hostCandidate : hostCandidates)
        {
            ICEComponent component = fetchComponentById(hostCandidate.getComponentId());
            component.addCandidate(hostCandidate, getRole());
        }
        for (ICEUdpHostCandidate hostCandidate : hostCandidates)
        {
            raiseLocalCandidate(hostCandidate);
        }
        for (ICEUdpHostCandidate hostCandidate : hostCandidates)
        {
            // Start host candidate.
            hostCandidate.getMessageBroker().startListening();

            // Discover server reflexive candidate and relayed candidate.
            if (ArrayExtensions.getLength(getServerAddresses()) > 0)
            {
                // Start server bind.
                ICEServerBindArgs serverBindArgs = new ICEServerBindArgs(hostCandidate, getServerAddresses());
                // With server addresses configured, each host candidate starts both a STUN bind
                // and a TURN allocate over the same server list. Each has its own args object
                // tracking its current index.
                serverBindArgs.setOnSuccess(this::discoverCandidatesServerBindSuccess);
                serverBind(serverBindArgs);

                // Start server allocate.
                ICEServerAllocateArgs serverAllocateArgs = new ICEServerAllocateArgs(hostCandidate, getServerAddresses(), _turnUsernames, _turnRealms, _turnPasswords);
                serverAllocateArgs.setOnSuccess(this::discoverCandidatesServerAllocateSuccess);
                serverAllocate(serverAllocateArgs);
            }

        }

    }

    /**
     * Credentials captured by discoverCandidates and handed to every allocate that
     * startHostCandidates starts, including allocates for replacement candidates after an
     * allocation mismatch.
     */
    private String[] _turnUsernames;
    private String[] _turnRealms;
    private String[] _turnPasswords;
    /**
     * Starts only while the stream is not complete, from attempt 0 with no nonce and the args' own
     * realm.
     */
    private void serverAllocate(ICEServerAllocateArgs args) throws Exception
    {
        if (!getCompleted())
        {
            serverAllocate(args, 0, null, args.getRealm());
        }

    }

    private void serverAllocate(ICEServerAllocateArgs args, int attempt, String nonce, String realm) throws Exception
    {
        // When both the username and the password are empty, no request is sent and the next
        // server is tried. If that server was the last, nothing further happens: neither failure
        // nor complete is raised.
        if (StringExtensions.isNullOrEmpty(args.getUsername()) && StringExtensions.isNullOrEmpty(args.getPassword()))
        {
            serverAllocateNext(args);
        }
        else
        {
            // Create request.
            STUNAllocateRequest request = new STUNAllocateRequest();
            // The UDP relay transport, an EVEN-PORT attribute with false, and the username are
            // always sent. The first attempt has no nonce, so it goes without MESSAGE-INTEGRITY.
            // Once a failure supplies a realm and nonce, the retry is signed with the long-term
            // key from username, realm and password.
            request.setRequestedTransport(new STUNRequestedTransportAttribute(STUNRequestedTransportAttribute.getUdpProtocol()));
            request.setEvenPort(new STUNEvenPortAttribute(false));
            request.setUsername(new STUNUsernameAttribute(args.getUsername()));
            boolean hasRealm = !StringExtensions.isNullOrEmpty(realm);
            if (hasRealm)
            {
                request.setRealm(new STUNRealmAttribute(realm));
            }

            boolean hasNonce = !StringExtensions.isNullOrEmpty(nonce);
            if (hasNonce)
            {
                request.setNonce(new STUNNonceAttribute(nonce));
            }

            if (hasRealm && hasNonce)
            {
                request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(args.getUsername(), realm, args.getPassword())));
            }

            // Send request.
            ICESendRequestArgs sendRequestArgs = new ICESendRequestArgs(request, args.getServerAddress());
            // Up to 7 attempts. The attempt number travels with the request so the failure handler
            // can decide when to give up.
            sendRequestArgs.setAttempt(attempt);
            sendRequestArgs.setMaxAttempts(7);
            sendRequestArgs.setOnSuccess(this::serverAllocateSuccess);
            sendRequestArgs.setOnFailure(this::serverAllocateFailure);
            sendRequestArgs.setDynamicValue(_serverAllocateArgsKey, args);
            args.getHostCandidate().getMessageBroker().sendRequest(sendRequestArgs);
        }

    }

    /**
     * For each failure, decides whether to retry the same server, move to the next one, or give
     * up. Nothing happens once the stream is complete.
     */
    final void serverAllocateFailure(ICESendRequestFailureArgs args) throws Exception
    {
        // Get the server allocate arguments.
        ICEServerAllocateArgs serverAllocateArgs = (ICEServerAllocateArgs)args.getDynamicValue(_serverAllocateArgsKey);
        args.unsetDynamicValue(_serverAllocateArgsKey);

        if (!getCompleted())
        {
            // At the attempt limit the next server address is tried, and failure and complete are
            // raised only when none is left.
            if (args.getAttempt() >= args.getMaxAttempts())
            {
                // Too many attempts.
                String exceptionMessage = StringExtensions.format("TURN allocate request to {0} from {1} for {2} stream failed after several attempts. {3}", new Object[]{
                    serverAllocateArgs.getServerAddress().toString(),
                    serverAllocateArgs.getHostCandidate().getIPAddress(),
                    getSdpMediaType(),
                    args.getException().getMessage()
                });
                Log.debug(exceptionMessage);

                // Try the next server address.
                if (!serverAllocateNext(serverAllocateArgs))
                {
                    raiseServerAllocateFailure(serverAllocateArgs, new Exception(exceptionMessage, args.getException()));
                    raiseServerAllocateComplete(serverAllocateArgs);
                }

            }
            else
            {
                // Realm and nonce carry over from the failed request, so a retry keeps them unless
                // the error supplies new ones.
                STUNNonceAttribute nonceAttributeRequest = args.getRequest().getNonce();
                String nonce = (nonceAttributeRequest != null ? nonceAttributeRequest.getValue() : null);
                STUNRealmAttribute realmAttributeRequest = args.getRequest().getRealm();
                String realm = (realmAttributeRequest != null ? realmAttributeRequest.getValue() : null);
                boolean staleNonce = args.getException() instanceof STUNStaleNonceException;
                boolean tryAlternateServer = args.getException() instanceof STUNTryAlternateException;
                boolean serverError = args.getException() instanceof STUNServerErrorException;
                boolean unauthorized = args.getException() instanceof STUNUnauthorizedException;
                if (args.getException() instanceof STUNAllocationMismatchException && (getMultiplexRtpRtcp() || Global.equals(getProtocol(), StreamProtocol.Sctp)))
                {

                    // An allocation mismatch with a single component gathers a new host candidate
                    // on the same address, which binds a different port. Starting it adds it to
                    // the component, announces it, and launches its own bind and allocate. The
                    // failed request's args still move on to the next server. gatherHostCandidates
                    // can throw when every port is busy, and that exception leaves this handler.
                    ICEUdpHostCandidate localCandidate = (ICEUdpHostCandidate)serverAllocateArgs.getHostCandidate();
                    ICEUdpHostCandidate[] hostCandidates = gatherHostCandidates(new ICELocalAddress(localCandidate.getIPAddress(), localCandidate.getMask(), localCandidate.getAdapterSpeed()));
                    String exceptionMessage = StringExtensions.format("TURN allocate request to {0} from {1} for {2} stream failed: allocation mismatch detected.", new Object[]{
                        serverAllocateArgs.getServerAddress().toString(),
                        serverAllocateArgs.getHostCandidate().getIPAddress(),
                        getSdpMediaType()
                    });
                    if (ArrayExtensions.getLength(hostCandidates) != 1)
                    {
                        Log.debug(exceptionMessage);
                    }
                    else
                    {
                        Log.debugFormat("{0} Trying again with a new host candidate...", new String[]{
                            exceptionMessage
                        });
                        // Copying the preference keeps the replacement at the rank of the
                        // candidate it supersedes, without going through
                        // assignLocalPreferencesToHostCandidates.
                        hostCandidates[0].setLocalPreference(localCandidate.getLocalPreference());
                        startHostCandidates(hostCandidates);
                    }

                    if (!serverAllocateNext(serverAllocateArgs))
                    {
                        raiseServerAllocateFailure(serverAllocateArgs, new Exception(exceptionMessage));
                        raiseServerAllocateComplete(serverAllocateArgs);
                    }

                }
                else if (staleNonce || tryAlternateServer || serverError || unauthorized)
                {
                    // Try again.
                    int nextAttempt = args.getAttempt();
                    // Stale nonce and unauthorized take the server's new nonce and realm when
                    // given. Try-alternate overwrites the args' server address at the current
                    // index, and server errors retry unchanged. Each case counts as one more
                    // attempt and first sleeps 20 ms on the calling thread.
                    if (staleNonce)
                    {
                        STUNStaleNonceException staleNonceException = (STUNStaleNonceException)args.getException();
                        if (staleNonceException.getNonce() != null)
                        {
                            nonce = staleNonceException.getNonce().getValue();
                        }
                        if (staleNonceException.getRealm() != null)
                        {
                            realm = staleNonceException.getRealm().getValue();
                        }
                    }
                    else if (tryAlternateServer)
                    {
                        STUNTryAlternateException tryAlternateException = (STUNTryAlternateException)args.getException();
                        serverAllocateArgs.getServerAddresses()[serverAllocateArgs.getIndex()] = new TransportAddress(tryAlternateException.getAlternateServer().getIPAddress(), tryAlternateException.getAlternateServer().getPort());
                    }
                    else if (unauthorized)
                    {
                        STUNUnauthorizedException unauthorizedException = (STUNUnauthorizedException)args.getException();
                        if (unauthorizedException.getNonce() != null)
                        {
                            nonce = unauthorizedException.getNonce().getValue();
                        }
                        if (unauthorizedException.getRealm() != null)
                        {
                            realm = unauthorizedException.getRealm().getValue();
                        }
                    }
                    nextAttempt++;
                    ManagedThread.sleep(20);
                    serverAllocate(serverAllocateArgs, nextAttempt, nonce, realm);
                }
                else
                {
                    // Any other error ends the attempts on this server and moves to the next one.
                    String exceptionMessage = StringExtensions.format("TURN allocate request to {0} from {1} for {2} stream failed. {3}", new Object[]{
                        serverAllocateArgs.getServerAddress().toString(),
                        serverAllocateArgs.getHostCandidate().getIPAddress(),
                        getSdpMediaType(),
                        args.getException().getMessage()
                    });
                    Log.debug(exceptionMessage);

                    // Try the next server address.
                    if (!serverAllocateNext(serverAllocateArgs))
                    {
                        raiseServerAllocateFailure(serverAllocateArgs, new Exception(exceptionMessage, args.getException()));
                        raiseServerAllocateComplete(serverAllocateArgs);
                    }

                }

            }

        }

    }

    /**
     * True means another server was started; false means the list is exhausted and the caller
     * raises failure and complete. With two servers, a failure at index 0 moves to 1 and starts a
     * new allocate; a failure at index 1 gives 2, which is out of range, so false comes back.
     */
    private boolean serverAllocateNext(ICEServerAllocateArgs args) throws Exception
    {
        // Iterate the index. If it becomes too great then stop.
        int nextServerAddressIndex = args.getIndex() + 1;
        if (nextServerAddressIndex >= ArrayExtensions.getLength(args.getServerAddresses()))
        {
            return false;
        }
        else
        {
            // Allocate on the next TURN server.
            args.setIndex(nextServerAddressIndex);
            serverAllocate(args);
            return true;
        }

    }

    /**
     * A response counts only when it comes from the exact server address the request went to;
     * otherwise it is treated as that server failing.
     */
    final void serverAllocateSuccess(ICESendRequestSuccessArgs args) throws Exception
    {
        // Get the server allocate arguments.
        ICEServerAllocateArgs serverAllocateArgs = (ICEServerAllocateArgs)args.getDynamicValue(_serverAllocateArgsKey);
        args.unsetDynamicValue(_serverAllocateArgsKey);

        // Complete the TURN allocation.
        if (args.getDiscardedPacketCount() > 0)
        {
            Log.debugFormat("{0} packets discarded while allocating for {1} stream.", new String[]{
                IntegerExtensions.toString(args.getDiscardedPacketCount()),
                getSdpMediaType()
            });
        }

        // Make sure this response came from the associated endpoint.
        if (!args.getRemoteAddress().equals(serverAllocateArgs.getServerAddress()))
        {
            String exceptionMessage = StringExtensions.format("TURN allocate response source {0} does not match targeted endpoint {1} for {2} stream.", new Object[]{
                args.getRemoteAddress().toString(),
                serverAllocateArgs.getServerAddress().toString(),
                getSdpMediaType()
            });
            Log.debug(exceptionMessage);

            // Try the next server address.
            if (!serverAllocateNext(serverAllocateArgs))
            {
                raiseServerAllocateFailure(serverAllocateArgs, new Exception(exceptionMessage));
                raiseServerAllocateComplete(serverAllocateArgs);
            }

        }
        else
        {
            // Create some needed vars.
            STUNNonceAttribute nonce = args.getRequest().getNonce();
            STUNRealmAttribute realm = args.getRequest().getRealm();
            STUNLifetimeAttribute lifetime = args.getResponse().getLifetime();
            ICEUdpHostCandidate hostCandidate = serverAllocateArgs.getHostCandidate();
            STUNXorMappedAddressAttribute xorMappedAddress = args.getResponse().getXorMappedAddress();
            STUNXorRelayedAddressAttribute xorRelayedAddress = args.getResponse().getXorRelayedAddress();
            // A relayed address reported as the any-address is replaced by the server's own IP,
            // keeping the port.
            if (TransportAddress.isAny(xorRelayedAddress.getIPAddress()))
            {
                xorRelayedAddress.setIPAddress(serverAllocateArgs.getServerAddress().getIPAddress());
            }

            // Create the server reflexive and relayed candidates.
            raiseServerAllocateSuccess(serverAllocateArgs, new ICEUdpServerReflexiveCandidate(xorMappedAddress.getIPAddress(), xorMappedAddress.getPort(), hostCandidate.getComponentId(), hostCandidate.getSdpMediaType(), hostCandidate.getMediaStreamIndex(), hostCandidate, serverAllocateArgs.getServerAddress()), new ICEUdpRelayedCandidate(xorRelayedAddress.getIPAddress(), xorRelayedAddress.getPort(), hostCandidate.getComponentId(), hostCandidate.getSdpMediaType(), hostCandidate.getMediaStreamIndex(), hostCandidate, new TransportAddress(xorMappedAddress.getIPAddress(), xorMappedAddress.getPort()), serverAllocateArgs.getServerAddress(), lifetime.getLifetime(), serverAllocateArgs.getUsername(), (realm == null ? serverAllocateArgs.getRealm() : realm.getValue()), serverAllocateArgs.getPassword(), (nonce == null ? StringExtensions.empty : nonce.getValue())));
            raiseServerAllocateComplete(serverAllocateArgs);
        }

    }

    /**
     * A binding request carries no credentials, only a nonce when an earlier failure supplied one.
     * It uses the same 7-attempt limit and args-key scheme as the allocate.
     */
    private void serverBind(ICEServerBindArgs args, int attempt, String nonce) throws Exception
    {
        // Create the binding request.
        STUNBindingRequest request = new STUNBindingRequest();
        if (!StringExtensions.isNullOrEmpty(nonce))
        {
            request.setNonce(new STUNNonceAttribute(nonce));
        }

        // Send the request.
        ICESendRequestArgs sendRequestArgs = new ICESendRequestArgs(request, args.getServerAddress());
        sendRequestArgs.setAttempt(attempt);
        sendRequestArgs.setMaxAttempts(7);
        sendRequestArgs.setOnSuccess(this::serverBindSuccess);
        sendRequestArgs.setOnFailure(this::serverBindFailure);
        sendRequestArgs.setDynamicValue(_serverBindArgsKey, args);
        args.getHostCandidate().getMessageBroker().sendRequest(sendRequestArgs);
    }

    private void serverBind(ICEServerBindArgs args) throws Exception
    {
        if (!getCompleted())
        {
            serverBind(args, 0, null);
        }

    }

    final void serverBindFailure(ICESendRequestFailureArgs args) throws Exception
    {
        // Get the server bind arguments.
        ICEServerBindArgs serverBindArgs = (ICEServerBindArgs)args.getDynamicValue(_serverBindArgsKey);
        args.unsetDynamicValue(_serverBindArgsKey);

        if (!getCompleted())
        {
            if (args.getAttempt() >= args.getMaxAttempts())
            {
                // Too many attempts.
                String exceptionMessage = StringExtensions.format("STUN bind request to {0} from {1} for {2} stream failed after several attempts. {3}", new Object[]{
                    serverBindArgs.getServerAddress().toString(),
                    serverBindArgs.getHostCandidate().getIPAddress(),
                    getSdpMediaType(),
                    args.getException().getMessage()
                });
                Log.debug(exceptionMessage);

                // Try the next server address.
                if (!serverBindNext(serverBindArgs))
                {
                    raiseServerBindFailure(serverBindArgs, new Exception(exceptionMessage, args.getException()));
                    raiseServerBindComplete(serverBindArgs);
                }

            }
            else
            {
                STUNNonceAttribute nonceAttributeRequest = args.getRequest().getNonce();
                String nonce = (nonceAttributeRequest != null ? nonceAttributeRequest.getValue() : null);
                boolean staleNonce = args.getException() instanceof STUNStaleNonceException;
                boolean tryAlternateServer = args.getException() instanceof STUNTryAlternateException;
                boolean serverError = args.getException() instanceof STUNServerErrorException;
                // Only server errors count toward the attempt limit; stale nonce and try-alternate
                // retries reuse the current attempt number.
                if (staleNonce || tryAlternateServer || serverError)
                {
                    // Try again.
                    int nextAttempt = args.getAttempt();
                    if (staleNonce)
                    {
                        STUNStaleNonceException staleNonceException = (STUNStaleNonceException)args.getException();
                        nonce = staleNonceException.getNonce().getValue();
                    }
                    else if (tryAlternateServer)
                    {
                        STUNTryAlternateException tryAlternateException = (STUNTryAlternateException)args.getException();
                        serverBindArgs.getServerAddresses()[serverBindArgs.getIndex()] = new TransportAddress(tryAlternateException.getAlternateServer().getIPAddress(), tryAlternateException.getAlternateServer().getPort());
                    }
                    else
                    {
                        nextAttempt++;
                    }
                    ManagedThread.sleep(20);
                    serverBind(serverBindArgs, nextAttempt, nonce);
                }
                else
                {
                    String exceptionMessage = StringExtensions.format("STUN bind request to {0} from {1} for {2} stream failed: {3}", new Object[]{
                        serverBindArgs.getServerAddress().toString(),
                        serverBindArgs.getHostCandidate().getIPAddress(),
                        getSdpMediaType(),
                        args.getException().getMessage()
                    });
                    Log.debug(exceptionMessage);

                    // Try the next server address.
                    if (!serverBindNext(serverBindArgs))
                    {
                        raiseServerBindFailure(serverBindArgs, new Exception(exceptionMessage, args.getException()));
                        raiseServerBindComplete(serverBindArgs);
                    }

                }

            }

        }

    }

    /**
     * The same index walk as serverAllocateNext, over the bind args' own server list.
     */
    private boolean serverBindNext(ICEServerBindArgs args) throws Exception
    {
        // Iterate the index. If it becomes too great then stop.
        int nextServerAddressIndex = args.getIndex() + 1;
        if (nextServerAddressIndex >= ArrayExtensions.getLength(args.getServerAddresses()))
        {
            return false;
        }
        else
        {
            // Bind on the next STUN server.
            args.setIndex(nextServerAddressIndex);
            serverBind(args);
            return true;
        }

    }

    final void serverBindSuccess(ICESendRequestSuccessArgs args) throws Exception
    {
        // Get the server bind arguments.
        ICEServerBindArgs serverBindArgs = (ICEServerBindArgs)args.getDynamicValue(_serverBindArgsKey);
        args.unsetDynamicValue(_serverBindArgsKey);

        // Complete the STUN binding.
        if (args.getDiscardedPacketCount() > 0)
        {
            Log.debugFormat("{0} packets discarded while binding for {1} stream.", new String[]{
                IntegerExtensions.toString(args.getDiscardedPacketCount()),
                getSdpMediaType()
            });
        }

        // Make sure this response came from the associated endpoint.
        if (!args.getRemoteAddress().equals(serverBindArgs.getServerAddress()))
        {
            String exceptionMessage = StringExtensions.format("STUN bind response source {0} does not match targeted endpoint {1} for {2} stream.", new Object[]{
                args.getRemoteAddress().toString(),
                serverBindArgs.getServerAddress().toString(),
                getSdpMediaType()
            });
            Log.debug(exceptionMessage);

            // Try the next server address.
            if (!serverBindNext(serverBindArgs))
            {
                raiseServerBindFailure(serverBindArgs, new Exception(exceptionMessage));
                raiseServerBindComplete(serverBindArgs);
            }

        }
        else
        {
            String ipAddress = null;
            int port = 0;
            ICEUdpHostCandidate hostCandidate = serverBindArgs.getHostCandidate();
            STUNXorMappedAddressAttribute xorMappedAddress = args.getResponse().getXorMappedAddress();
            // The XOR-mapped address is preferred, with the plain mapped address as fallback. With
            // neither, the reflexive candidate gets a null address and port 0.
            if (xorMappedAddress != null)
            {
                ipAddress = xorMappedAddress.getIPAddress();
                port = xorMappedAddress.getPort();
            }
            else
            {
                STUNMappedAddressAttribute mappedAddress = args.getResponse().getMappedAddress();
                if (mappedAddress != null)
                {
                    ipAddress = mappedAddress.getIPAddress();
                    port = mappedAddress.getPort();
                }
            }
            raiseServerBindSuccess(serverBindArgs, new ICEUdpServerReflexiveCandidate(ipAddress, port, hostCandidate.getComponentId(), hostCandidate.getSdpMediaType(), hostCandidate.getMediaStreamIndex(), hostCandidate, serverBindArgs.getServerAddress()));
            raiseServerBindComplete(serverBindArgs);
        }

    }

    /**
     * Guards _sentPacketCount and _sentOctetCount between sendRTP and validateSrPacket;
     * _receiveRTPLock below guards the receive statistics between processRTPPacket and
     * validateReportPacket.
     */
    private Object _sentCountsLock = new Object();

    private Object _receiveRTPLock = new Object();

    /* END FUNCTIONS: ICE */

    /* FUNCTIONS: RTCP */

    public SDPCryptoAttribute[] getCryptoAttributes()
    {
        // Returns a copy. For a parsed stream it holds the SDP's crypto attributes; for a local
        // one, those generated by initializeEncryption(boolean).
        return (SDPCryptoAttribute[])__cryptoAttributes.toArray(new SDPCryptoAttribute[0]);
    }
    /**
     * Replaces the list object itself, so the parsed stream goes on using the list built in
     * fromSDPMediaDescription.
     */
    private void setCryptoAttributes(ArrayList<SDPCryptoAttribute> value)
    {
        __cryptoAttributes = value;
    }

    /**
     * Send-side reference set by the first sendRTP: its RTP timestamp, its tick and the RTP units
     * per tick. validateSrPacket extrapolates the current RTP timestamp from these.
     */
    private long _firstSendRTPTimestamp = -1;
    private long _firstSendTicks = -1;
    private double _sendRTPCyclesPerTick = -1;
    private long _sentOctetCount = 0;
    private long _sentPacketCount = 0;
    private long _lastReportSent = -1;
    /**
     * 10,000,000 ticks, which is one second given the 1E07 ticks per second used in the clock rate
     * conversions.
     */
    private int _reportIntervalInTicks = 10000000;
    private Object _lastReportLock = new Object();
    private String __peerCname;
    /**
     * -1 until the first RTP packet with a known payload type arrives. Report blocks and feedback
     * packets name it as the media source.
     */
    private long _remoteSynchronizationSource = -1;
    private double _receiveJitter = 0;
    private long _lastReceiveTransit = 0;
    /**
     * _lastExpectedPacketCount and _lastReceivedPacketCount hold the totals at the previous
     * report, so each report's fraction lost covers only the time since then.
     */
    private long _lastExpectedPacketCount = 0;
    private long _maxReceivedPacketIndex = -1;
    private long _minReceivedPacketIndex = -1;
    private long _receivedPacketCount = 0;
    private long _lastReceivedPacketCount = 0;
    private long _lastSenderReportNTPTimestamp = 0;
    private long _lastSenderReportTicks = 0;
    private long _minReceivedRTPTimestamp = -1;
    private long _minReceivedTicks = -1;
    private double _receiveRTPCyclesPerTick = -1;
    private Object _receiveRTCPLock = new Object();

    /**
     * -2 differs from the -1 that the send methods return when nothing was sent (no packets, no
     * encryptor, or encryption returning null), so callers can tell a closed socket apart.
     */
    public static int getSocketClosed()
    {
        return -2;
    }

    private RTCPReportPacket getReport()
    {
        // Create the packet itself.
        RTCPReportPacket packet = null;
        // Receive-only streams send a receiver report and all others a sender report, even before
        // anything was sent. A report block is added only after an RTP packet has been received,
        // and validateReportPacket fills its fields later.
        if (Global.equals(getDirection(), Direction.ReceiveOnly))
        {
            // Nothing is being sent. Send a receiver report.
            Log.debug("Generating RTCP receiver report.");
            packet = new RTCPRrPacket();
        }
        else
        {
            // Data is being sent. Send a sender report.
            Log.debug("Generating RTCP sender report.");
            packet = new RTCPSrPacket();
        }

        // Create a report block
        if (_maxReceivedPacketIndex > -1)
        {
            packet.setReportBlocks(new RTCPReportBlock[]{
                new RTCPReportBlock()
            });
        }

        return packet;
    }

    private ICEComponent getRtcpComponent()
    {
        // With two components RTCP uses the second; a single component carries RTCP as well.
        return ArrayExtensions.getLength(getComponents()) == 1 ? getComponents()[0]: getComponents()[1];
    }

    /**
     * SDES item type 1 is CNAME, and validateSdesPacket rewrites only items of this type.
     */
    private byte _sdesCnameType = 1;
    private RTCPSdesPacket getSdes()
    {
        // Create the packet itself.
        RTCPSdesPacket packet = new RTCPSdesPacket();
        // One chunk holding a single CNAME item for this stream's SSRC.
        packet.setSourceDescriptionChunks(new RTCPSourceDescriptionChunk[]{
            new RTCPSourceDescriptionChunk()
        });

        // Create the source description chunk.
        packet.getSourceDescriptionChunks()[0].setSynchronizationSource(getSynchronizationSource());
        packet.getSourceDescriptionChunks()[0].setSourceDescriptionItems(new RTCPSourceDescriptionItem[]{
            new RTCPSourceDescriptionItem()
        });

        // Create the source description item.
        packet.getSourceDescriptionChunks()[0].getSourceDescriptionItems()[0].setType(_sdesCnameType);
        packet.getSourceDescriptionChunks()[0].getSourceDescriptionItems()[0].setText(getCname());

        return packet;
    }

    /**
     * Starting sequence number: a random value from LockedRandomizer.next(64512) plus 512.
     */
    private int _sendSequenceNumber = LockedRandomizer.next(64512) + 512;

    private ICEComponent getRtpComponent()
    {
        return getComponents()[0];
    }

    private void sendBye(String message)
    {
        try
        {
            // Send bye message.
            RTCPByePacket byePacket = new RTCPByePacket(new long[]{
                getSynchronizationSource()
            });
            byePacket.setReasonForLeaving(message);
            // The goodbye goes out after a fresh report, and sendRTCP puts an SDES between them,
            // giving report, SDES, BYE.
            int sentByteCount = sendRTCP(new RTCPPacket[]{
                getReport(),
                byePacket
            });
            if (sentByteCount == getSocketClosed())
            {
                Log.debug("Could not send RTCP goodbye. Socket closed.");
            }

        }
        catch (Exception ex)
        {
            Log.debug("Could not send RTCP goodbye.", ex);
        }

    }

    /**
     * Errors are only logged, so a failed report does not interrupt the RTP send or receive that
     * triggered it.
     */
    private void sendReport()
    {
        try
        {
            // Create and send report.
            if (!getDisableAutomaticReports())
            {
                int sentByteCount = sendRTCP(new RTCPPacket[]{
                    getReport()
                });
                if (sentByteCount == getSocketClosed())
                {
                    Log.debug("Could not send RTCP report. Socket closed.");
                }

            }

        }
        catch (Exception ex)
        {
            Log.debug("Could not send RTCP report.", ex);
        }

    }

    private void sendReportIfNeeded()
    {
        // The first call only starts the clock. After that a report is due once more than
        // _reportIntervalInTicks have passed. The check is repeated under _lastReportLock so that,
        // when several threads notice at once, only one sends, and it sends outside the lock.
        if (_lastReportSent == -1)
        {
            _lastReportSent = DateExtensions.getTicks(DateExtensions.getUtcNow());
        }
        else
        {
            long ticksNow = DateExtensions.getTicks(DateExtensions.getUtcNow());
            if (ticksNow - _lastReportSent > _reportIntervalInTicks)
            {
                boolean sendReport = false;
                synchronized (_lastReportLock)
                {
                    if (ticksNow - _lastReportSent > _reportIntervalInTicks)
                    {
                        sendReport = true;
                        _lastReportSent = ticksNow;
                    }

                }
                if (sendReport)
                {
                    sendReport();
                }

            }

        }

    }

    /**
     * Normalises a compound packet so a report comes first and an SDES second, inserting whichever
     * is absent: [BYE] becomes [report, BYE] and then [report, SDES, BYE], and [SR] becomes [SR,
     * SDES]. SSRCs and statistics fields are then filled and everything is encrypted on the RTCP
     * component. Returns -1 for an empty array, with no encryptor, or when encryption gives null;
     * getSocketClosed() for a closed socket; otherwise an overhead-adjusted byte count.
     */
    public int sendRTCP(RTCPPacket[] packets) throws Exception
    {
        if (ArrayExtensions.getLength(packets) > 0)
        {
            // Maintain report.
            if (ArrayExtensions.getLength(packets) < 1 || !(packets[0] instanceof RTCPSrPacket || packets[0] instanceof RTCPRrPacket))
            {
                RTCPReportPacket report = getReport();
                if (report != null)
                {
                    ArrayList list = new ArrayList();
                    for (RTCPPacket p : packets)
                    {
                        list.add(p);
                    }
                    ArrayListExtensions.insert(list, 0, report);
                    packets = (RTCPPacket[])list.toArray(new RTCPPacket[0]);
                }

            }

            // Maintain sdes.
            if (ArrayExtensions.getLength(packets) < 2 || !(packets[1] instanceof RTCPSdesPacket))
            {
                RTCPSdesPacket sdes = getSdes();
                if (sdes != null)
                {
                    ArrayList list = new ArrayList();
                    for (RTCPPacket p : packets)
                    {
                        list.add(p);
                    }
                    ArrayListExtensions.insert(list, 1, sdes);
                    packets = (RTCPPacket[])list.toArray(new RTCPPacket[0]);
                }

            }

            // Validate packets.
            for (RTCPPacket packet : packets)
            {
                if (packet instanceof RTCPSrPacket)
                {
                    validateSrPacket((RTCPSrPacket)packet);
                }
                else if (packet instanceof RTCPRrPacket)
                {
                    validateRrPacket((RTCPRrPacket)packet);
                }
                else if (packet instanceof RTCPSdesPacket)
                {
                    validateSdesPacket((RTCPSdesPacket)packet);
                }
                else if (packet instanceof RTCPFeedbackPacket)
                {
                    validateFeedbackPacket((RTCPFeedbackPacket)packet);
                }
                else if (packet instanceof RTCPByePacket)
                {
                    validateByePacket((RTCPByePacket)packet);
                }
                else if (packet instanceof RTCPAppPacket)
                {
                    validateAppPacket((RTCPAppPacket)packet);
                }

            }
            if (getRtcpComponent().getEncryptor() != null)
            {
                byte[] data = getRtcpComponent().getEncryptor().encryptRTCP(packets);
                if (data == null)
                {
                    return -1;
                }

                int sentByteCount = getRtcpComponent().sendRaw(data);

                if (sentByteCount == -1)
                {
                    return getSocketClosed();
                }
                if (sentByteCount > 0)
                {
                    // For each packet, 8 header bytes are subtracted, plus 14 more when the mode
                    // is not Null. Three packets sending 120 bytes in a non-Null mode return 120 -
                    // 3 × 22 = 54.
                    for (int n = 0; n < ArrayExtensions.getLength(packets); n++)
                    {
                        // Remove header.
                        sentByteCount -= 8;

                        if (!Global.equals(getRtcpComponent().getEncryptor().getEncryptionMode(), EncryptionMode.Null))
                        {
                            // Remove security data.
                            sentByteCount -= 4;

                            // Remove authentication tag.
                            sentByteCount -= 10;
                        }
                    }
                }
                return sentByteCount;
            }
            else
            {
                return -1;
            }

        }
        else
        {
            return -1;
        }

    }

    /**
     * The validate methods stamp this stream's SSRC into outgoing packets, so callers need not set
     * it.
     */
    private void validateAppPacket(RTCPAppPacket packet)
    {
        packet.setSynchronizationSource(getSynchronizationSource());
    }

    private void validateByePacket(RTCPByePacket packet)
    {
        packet.setSynchronizationAndContributingSources(new long[]{
            getSynchronizationSource()
        });
    }

    private void validateFeedbackPacket(RTCPFeedbackPacket packet)
    {
        packet.setPacketSenderSynchronizationSource(getSynchronizationSource());
        // The media source is the remote SSRC, which stays -1 until an RTP packet has been
        // accepted.
        packet.setMediaSourceSynchronizationSource(_remoteSynchronizationSource);
    }

    /**
     * Each block is addressed to the remote SSRC, and only fields still at -1 are filled, so a
     * caller can preset any of them. The statistics snapshot under _receiveRTPLock also moves the
     * interval baselines forward, so every report closes one interval.
     */
    private void validateReportPacket(RTCPReportPacket packet)
    {
        if (packet.getReportBlocks() != null)
        {
            for (RTCPReportBlock reportBlock : packet.getReportBlocks())
            {
                reportBlock.setSynchronizationSource(_remoteSynchronizationSource);
                if (_maxReceivedPacketIndex > -1)
                {
                    // Get the last sender report values.
                    long lastSenderReportNTPTimestamp;
                    long lastSenderReportTicks;
                    synchronized (_receiveRTCPLock)
                    {
                        lastSenderReportNTPTimestamp = _lastSenderReportNTPTimestamp;
                        lastSenderReportTicks = _lastSenderReportTicks;
                    }

                    // Calculate the values we want to set.
                    long maxReceivedPacketIndex;
                    long expectedPacketCount;
                    long receivedPacketCount;
                    long expectedPacketCountDiff;
                    long receivedPacketCountDiff;
                    long interarrivalJitter;
                    synchronized (_receiveRTPLock)
                    {
                        maxReceivedPacketIndex = _maxReceivedPacketIndex;
                        // Expected packets run from the lowest to the highest extended index:
                        // indexes 100 to 199 give 100 expected, and with 95 received, 5 are lost
                        // cumulatively.
                        expectedPacketCount = _maxReceivedPacketIndex - _minReceivedPacketIndex + 1;
                        receivedPacketCount = _receivedPacketCount;
                        expectedPacketCountDiff = expectedPacketCount - _lastExpectedPacketCount;
                        _lastExpectedPacketCount = expectedPacketCount;
                        receivedPacketCountDiff = receivedPacketCount - _lastReceivedPacketCount;
                        _lastReceivedPacketCount = receivedPacketCount;
                        interarrivalJitter = (long)_receiveJitter;
                    }

                    int cumulativeNumberOfPacketsLost = (int)(expectedPacketCount - receivedPacketCount);
                    int numberOfPacketsLost = (int)(expectedPacketCountDiff - receivedPacketCountDiff);

                    // Set fraction lost.
                    short fractionLost = 0;
                    // Fraction lost is an 8-bit fixed-point share of the interval: 5 lost of 100
                    // expected gives (5 << 8) / 100 = 12, about 4.7 %. It stays 0 when the
                    // interval had more duplicates than losses.
                    if (expectedPacketCountDiff != 0 && numberOfPacketsLost > 0)
                    {
                        fractionLost = (short)((numberOfPacketsLost << 8) / expectedPacketCountDiff);
                    }

                    // Set last sender report timestamp.
                    int lastSenderReportTimestamp = BitAssistant.toIntegerNetwork(BitAssistant.getLongBytesNetwork(lastSenderReportNTPTimestamp), 2);

                    // Set delay since last sender report, in units of 1/65536 seconds.
                    long delaySinceLastSenderReport = 0;
                    // Zero means no sender report has arrived, and the delay stays 0. Otherwise
                    // ticks since that report are multiplied by 0.0065536 (65536 / 1E07): half a
                    // second, 5,000,000 ticks, becomes 32768. The last sender report timestamp
                    // above takes bytes 2 to 5 of the 8-byte network-order NTP value, its middle
                    // 32 bits.
                    if (lastSenderReportTicks > 0)
                    {
                        delaySinceLastSenderReport = (long)((DateExtensions.getTicks(DateExtensions.getUtcNow()) - lastSenderReportTicks) * 0.0065536);
                    }

                    if (reportBlock.getFractionLost() == -1)
                    {
                        reportBlock.setFractionLost(fractionLost);
                    }

                    if (reportBlock.getCumulativeNumberOfPacketsLost() == -1)
                    {
                        reportBlock.setCumulativeNumberOfPacketsLost(cumulativeNumberOfPacketsLost);
                    }

                    if (reportBlock.getExtendedHighestSequenceNumberReceived() == -1)
                    {
                        reportBlock.setExtendedHighestSequenceNumberReceived(maxReceivedPacketIndex);
                    }

                    if (reportBlock.getInterarrivalJitter() == -1)
                    {
                        reportBlock.setInterarrivalJitter(interarrivalJitter);
                    }

                    if (reportBlock.getLastSenderReportTimestamp() == -1)
                    {
                        reportBlock.setLastSenderReportTimestamp(lastSenderReportTimestamp);
                    }

                    if (reportBlock.getDelaySinceLastSenderReport() == -1)
                    {
                        reportBlock.setDelaySinceLastSenderReport(delaySinceLastSenderReport);
                    }

                }

            }

        }

    }

    /**
     * Receiver reports get this stream's SSRC and then the shared report block filling.
     */
    private void validateRrPacket(RTCPRrPacket packet)
    {
        packet.setSynchronizationSource(getSynchronizationSource());
        validateReportPacket(packet);
    }

    private void validateSdesPacket(RTCPSdesPacket packet)
    {
        // Every chunk is set to this stream's SSRC and every CNAME item to its cname, whatever the
        // caller put there.
        if (packet.getSourceDescriptionChunks() != null)
        {
            for (RTCPSourceDescriptionChunk sourceDescriptionChunk : packet.getSourceDescriptionChunks())
            {
                sourceDescriptionChunk.setSynchronizationSource(getSynchronizationSource());
                if (sourceDescriptionChunk.getSourceDescriptionItems() != null)
                {
                    for (RTCPSourceDescriptionItem sourceDescriptionItem : sourceDescriptionChunk.getSourceDescriptionItems())
                    {
                        if (sourceDescriptionItem.getType() == _sdesCnameType)
                        {
                            sourceDescriptionItem.setText(getCname());
                        }

                    }

                }

            }

        }

    }

    /**
     * Counts are read under _sentCountsLock. A zero NTP timestamp, RTP timestamp, packet count or
     * octet count counts as unset and is filled in, so preset non-zero values survive.
     */
    private void validateSrPacket(RTCPSrPacket packet)
    {
        // Calculate some values in advance for reuse.
        Date utcNow = DateExtensions.getUtcNow();
        long sentPacketCount;
        long sentOctetCount;
        synchronized (_sentCountsLock)
        {
            sentPacketCount = _sentPacketCount;
            sentOctetCount = _sentOctetCount;
        }

        packet.setSynchronizationSource(getSynchronizationSource());
        if (packet.getNTPTimestamp() == 0)
        {
            packet.setNTPTimestamp(NetworkTimeProtocol.dateTimeToNTP(utcNow));
        }

        if (packet.getRTPTimestamp() == 0)
        {
            // The RTP timestamp is extrapolated from the time elapsed since the first send,
            // converted to clock units, plus the first timestamp. It is 0 until something has
            // been sent.
            packet.setRTPTimestamp(sentPacketCount == 0 ? 0: (long)((DateExtensions.getTicks(utcNow) - _firstSendTicks) * _sendRTPCyclesPerTick) + _firstSendRTPTimestamp);
        }

        if (packet.getPacketCount() == 0)
        {
            packet.setPacketCount(sentPacketCount);
        }

        if (packet.getOctetCount() == 0)
        {
            packet.setOctetCount(sentOctetCount);
        }

        // Validate report blocks.
        validateReportPacket(packet);
    }

    /* END FUNCTIONS: RTCP */

    /* FUNCTIONS: RTP */

    public int sendRTP(RTPPacket packet) throws Exception
    {
        // No encryptor means encryption has not been set up yet; nothing is sent and -1 is
        // returned.
        if (getRtpComponent().getEncryptor() == null)
        {
            return -1;
        }

        // Assign a sequence number, if needed.
        if (packet.getSequenceNumber() < 0)
        {
            // A negative number means unset. The stream hands out consecutive numbers, wrapping
            // from 65535 to 0.
            packet.setSequenceNumber(_sendSequenceNumber);
            _sendSequenceNumber++;
            if (_sendSequenceNumber == 65536)
            {
                _sendSequenceNumber = 0;
            }
        }

        // An SSRC of 0 is treated as unset.
        if (packet.getSynchronizationSource() == 0)
        {
            packet.setSynchronizationSource(getSynchronizationSource());
        }

        // The first packet sent fixes the reference used for sender report timestamps. Its payload
        // type must match a known format, because the format's clock rate is read directly.
        if (_firstSendRTPTimestamp == -1)
        {
            ICEMediaFormat mediaFormat = getMediaFormatFromPayloadType(packet.getPayloadType());
            _firstSendRTPTimestamp = packet.getTimestamp();
            _firstSendTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
            _sendRTPCyclesPerTick = mediaFormat.getClockRate() / 1E07;
        }

        // Taken before encryption, because the octet count in sender reports counts payload bytes
        // only.
        int payloadLength = ArrayExtensions.getLength(packet.getPayload());
        byte[] data = getRtpComponent().getEncryptor().encryptRTP(packet);
        if (data == null)
        {
            return -1;
        }

        int sentByteCount = getRtpComponent().sendRaw(data);
        // -1 from sendRaw becomes getSocketClosed(). Other values that are not positive skip the
        // adjustment below.
        if (sentByteCount == -1)
        {
            return getSocketClosed();
        }

        if (sentByteCount > 0)
        {
            // Remove header.
            sentByteCount -= 12;

            // Remove authentication tag.
            EncryptionMode encryptionMode = getRtpComponent().getEncryptor().getEncryptionMode();
            // 160 payload bytes in Default mode send 160 + 12 + 10 = 182 bytes and return 160.
            // Aes128Weak sends 176 and also returns 160, and Null only removes the 12-byte header.
            if (encryptionMode == EncryptionMode.Default || encryptionMode == EncryptionMode.NullStrong)
            {
                sentByteCount -= 10;
            }
            else if (encryptionMode == EncryptionMode.Aes128Weak || encryptionMode == EncryptionMode.NullWeak)
            {
                sentByteCount -= 4;
            }
        }

        // Update the sent counts, wrapping at 32 bits.
        synchronized (_sentCountsLock)
        {
            // Both counters wrap at 2^32 to fit the 32-bit sender report fields, so 4294967295
            // plus 1 becomes 0. They are updated even when sendRaw returned 0.
            long sentPacketCount = 1 + _sentPacketCount;
            _sentPacketCount = sentPacketCount >= 4294967296L ? sentPacketCount - 4294967296L : sentPacketCount;
            long sentOctetCount = _sentOctetCount + payloadLength;
            _sentOctetCount = sentOctetCount >= 4294967296L ? sentOctetCount - 4294967296L : sentOctetCount;
        }

        // Send RTCP report, if needed.
        sendReportIfNeeded();
        // Callers get the payload byte estimate, or sendRaw's own value when it was 0 or below but
        // not -1.
        return sentByteCount;
    }

    /* END FUNCTIONS: RTP */

    /* FUNCTIONS: SCTP */

    public void sendSCTP(SendSCTPArgs args) throws Exception
    {
        // SCTP always uses the first component, since SCTP streams are built with only one.
        getSctpComponent().sendSCTP(args);
    }

    private ICEComponent getSctpComponent()
    {
        return getComponents()[0];
    }

    /* END FUNCTIONS: SCTP */

    /* FUNCTIONS: DTLS */

    private boolean _multiplexRtpRtcp;
    /**
     * Read in the constructor, in gathering and in failure handling. Its setter is private and
     * runs before the components are built, so the component count cannot change afterwards.
     */
    boolean getMultiplexRtpRtcp()
    {
        return _multiplexRtpRtcp;
    }
    private void setMultiplexRtpRtcp(boolean value)
    {
        _multiplexRtpRtcp = value;
    }

    /**
     * The DTLS cipher suites and versions here are handed to each component by
     * initializeEncryption(boolean), so they need to be set before that call.
     */
    private CipherSuite[] _dtlsCipherSuites;
    CipherSuite[] getDtlsCipherSuites()
    {
        return _dtlsCipherSuites;
    }
    void setDtlsCipherSuites(CipherSuite[] value)
    {
        _dtlsCipherSuites = value;
    }

    private ProtocolVersion _dtlsClientVersion;
    ProtocolVersion getDtlsClientVersion()
    {
        return _dtlsClientVersion;
    }
    void setDtlsClientVersion(ProtocolVersion value)
    {
        _dtlsClientVersion = value;
    }

    private ProtocolVersion _dtlsServerMinVersion;
    ProtocolVersion getDtlsServerMinVersion()
    {
        return _dtlsServerMinVersion;
    }
    void setDtlsServerMinVersion(ProtocolVersion value)
    {
        _dtlsServerMinVersion = value;
    }

    private ProtocolVersion _dtlsServerMaxVersion;
    ProtocolVersion getDtlsServerMaxVersion()
    {
        return _dtlsServerMaxVersion;
    }
    void setDtlsServerMaxVersion(ProtocolVersion value)
    {
        _dtlsServerMaxVersion = value;
    }

    private Certificate _dtlsCertificate;
    /**
     * Cloned for each component in initializeEncryption(boolean); its SHA-256 fingerprint becomes
     * the local fingerprint.
     */
    Certificate getDtlsCertificate()
    {
        return _dtlsCertificate;
    }
    void setDtlsCertificate(Certificate value)
    {
        _dtlsCertificate = value;
    }

    /* END FUNCTIONS: DTLS */
}
