package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.ByteExtensions;
import fm.DateExtensions;
import fm.Global;
import fm.HashMapExtensions;
import fm.Holder;
import fm.IntegerExtensions;
import fm.Log;
import fm.MathAssistant;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.Link;
import fm.icelink.LinkReceiveRTCPArgs;
import fm.icelink.LinkReceiveRTPArgs;
import fm.icelink.RTCPPacket;
import fm.icelink.RTCPPliPacket;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.StreamType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Captures video from a remote peer. It takes RTP from a Link, passes it through optional
 * simulated loss and delay, a per-payload-type jitter buffer and RED/FEC recovery, then
 * depacketizes and decodes it. Decoded frames are raised as capture frames, and PLI requests are
 * sent back when keyframes are needed.
 */
class RemoteVideoCaptureProvider extends VideoCaptureProvider {
	private Link _link;
	private Stream _negotiatedStream;
	private VideoStream _stream;
	private int _streamIndex;
	private VideoCodec[] _codecs;
	private RemoteVideoRenderProvider _renderProvider;
	private boolean _bypassDecode;
	private boolean _disablePLI;
	public boolean getDisablePLI() {
        return _disablePLI;
    }
	public void setDisablePLI(boolean value) {
        _disablePLI = value;
    }
	private boolean _disableJitterBuffer;
	public boolean getDisableJitterBuffer() {
        return _disableJitterBuffer;
    }
	public void setDisableJitterBuffer(boolean value) {
        _disableJitterBuffer = value;
    }
	
	/**
	 * Probability that a packet will be dropped.
	 */
    private int __dropPacketProbability = 0;
    /// <summary>
    /// Gets the probability that a packet will be dropped.
    /// </summary>
    public int getDropPacketProbability() { return __dropPacketProbability; }
    /// <summary>
    /// Sets the probability that a packet will be dropped.
    /// </summary>
    public void setDropPacketProbability(int value) { __dropPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0); }
    /// <summary>
    /// The probability that a packet will be delayed.
    /// </summary>
    private int __delayPacketProbability = 0;
    /// <summary>
    /// Gets the probability that a packet will be delayed.
    /// </summary>
    public int getDelayPacketProbability() { return __delayPacketProbability; }
    /// <summary>
    /// Sets the probability that a packet will be delayed.
    /// </summary>
    public void setDelayPacketProbability(int value) { __delayPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0); }
    /// <summary>
    /// The maximum time a packet will be delayed.
    /// </summary>
    private int __delayPacketMaximum = 0;
    /// <summary>
    /// Gets the maximum time a packet will be delayed.
    /// </summary>
    public int getDelayPacketMaximum() { return __delayPacketMaximum; }
    /// <summary>
    /// Sets the maximum time a packet will be delayed.
    /// </summary>
    public void setDelayPacketMaximum(int value) { __delayPacketMaximum = MathAssistant.max(value, 0); }
    /// <summary>
    /// Whether to delay decoding if a keyframe is pending.
    /// </summary>
    private boolean __delayDecodeOnPendingKeyFrame = true;
    /// <summary>
    /// Gets whether to delay decoding if a keyframe is pending.
    /// </summary>
    public boolean getDelayDecodeOnPendingKeyFrame() { return __delayDecodeOnPendingKeyFrame; }
    /// <summary>
    /// Sets whether to delay decoding if a keyframe is pending.
    /// </summary>
    public void setDelayDecodeOnPendingKeyFrame(boolean value) { __delayDecodeOnPendingKeyFrame = value; }
    /// <summary>
    /// Whether a keyframe has been received.
    /// </summary>
    private boolean _keyFrameReceived = false;
    /// <summary>
    /// Whether to delay decoding.
    /// </summary>
    private boolean getDelayDecode() { return getDelayDecodeOnPendingKeyFrame() && !_keyFrameReceived; }
    
    /**
     * The one-second PLI throttle is kept per instance, so each stream is throttled separately.
     * A keyframe on one stream resets the throttle only for that stream.
     */
    private long _lastPLITimestamp = -1;

    private HashMap<String, VideoCodec> _codecHash = new HashMap<String, VideoCodec>();
    private HashMap<String, RemoteCaptureJitterBuffer> _jitterBufferHash = new HashMap<String, RemoteCaptureJitterBuffer>();
    private ArrayList<RemoteCaptureDelayedReceiveArgs> _delayedReceives = new ArrayList<RemoteCaptureDelayedReceiveArgs>();
    private int _lastSequenceNumber = -1;
	
	private int _redPayloadType;
	private int _fecPayloadType;
	private FecReceiver _fecReceiver;
	private SingleAction<LinkReceiveRTPArgs> _onLinkReceiveRTPEvent;
	private SingleAction<LinkReceiveRTCPArgs> _onLinkReceiveRTCPEvent;
	
	@Override
	public void initialize(VideoCaptureInitializeArgs args) {
	}
	
	/**
     * Called when an RTP packet is received from the link.
     * @param e Event arguments.
     */
    final void onLinkReceiveRTP(LinkReceiveRTPArgs e) {
		// drop packet?
		if (getDropPacketProbability() == 0 || !super.shouldDropPacket(getDropPacketProbability())) {
	        // One timestamp is used both to schedule new delays and to release old ones. Delayed
	        // packets are only released when a later packet arrives, so with no further traffic
	        // they stay in the list.
	        long currentTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());

			// delay packet?
            if (getDelayPacketProbability() != 0 && super.shouldDelayPacket(getDelayPacketProbability())) {
                // length the packet will be delayed
                int delay = (int)(super.getPacketDelay(getDelayPacketMaximum()));
                // cache the packet
				_delayedReceives.add(new RemoteCaptureDelayedReceiveArgs(e, delay * 10000 + currentTicks));
			}
			// receive the packet
            else {
                receive(e);
            }

            // release delayed packets
            for (int i = 0; i < ArrayListExtensions.getCount(_delayedReceives); ++i) {
                RemoteCaptureDelayedReceiveArgs delayedReceive = ArrayListExtensions.getItem(_delayedReceives).get(i);
                if (delayedReceive.isReady(currentTicks)) {
                    // The index is decremented after removal so the loop does not skip the element
                    // that shifts into the freed slot. Packets that become ready together are
                    // released in list order, not by deadline.
                    ArrayListExtensions.removeAt(_delayedReceives, i--);
                    // receive the packet
                    receive(delayedReceive.getReceiveArgs());
                }
            }
		}
	}
	
	final void fecReceiverCallback(FecRawPacket fecPacket) throws Exception {
		RTPPacket packet = RTPPacket.parseBytes(fecPacket.getData(), fecPacket.getLength());
		if (packet != null) {
			receivePacket(packet);
		}
	}
	
	private void processPacket(RTPPacket packet) throws Exception {
		if (packet.getPayloadType() == _redPayloadType) {
			try {
				byte[] removedRedData = packet.getBytes();
				// RED packets are passed to the FEC receiver instead of being decoded directly.
				// Recovered media packets come back through fecReceiverCallback into
				// receivePacket, which skips the RED check so they are not fed back to FEC.
				boolean redPacketAdded = _fecReceiver.addReceivedRedPacket(RTPPacket.getHeaderLength(), packet.getSequenceNumber(), removedRedData, ArrayExtensions.getLength(removedRedData), _fecPayloadType);
				if (!redPacketAdded) {
					Log.warn("Could not add received RED packet for video stream.");
				} else {
					boolean fecProcessed = _fecReceiver.processReceivedFec();
					if (!fecProcessed) {
						Log.warn("Could not process received FEC for video stream.");
					}
				}
			} catch (Exception ex) {
				Log.error("An exception occurred while processing a RED packet.", ex);
			}
		} else {
			receivePacket(packet);
		}
	}
	
	private void receivePacket(RTPPacket packet) throws Exception {
		Holder<VideoCodec> codecHolder = new Holder<VideoCodec>(null);
		if (HashMapExtensions.tryGetValue(_codecHash, ByteExtensions.toString(packet.getPayloadType()), codecHolder)) {
			VideoCodec codec = codecHolder.getValue();

            // send a PLI if we ever detect a broken sequence
			if (Global.equals(StringExtensions.toLower(codec.getEncodingName()), StringExtensions.toLower(VideoStream.getH264EncodingName()))
					&& updateSequenceNumber(packet) > 0) {
    
				if (!getDisablePLI()) {
					sendPLI(packet.getSynchronizationSource(), "Packet sequence violated.");
				}
			}
                
			byte[] rawFrame = codec.depacketize(packet);
			if (rawFrame != null) {
				// notify the capture layer when we have received a keyframe
				if (getDelayDecode()) {
					if (isKeyFrame(codec.getEncodingName(), rawFrame)) {
						receiveKeyFrame();
					}
					else {
						// request a new frame if we are expecting one
						sendPLI(packet.getSynchronizationSource(), "Pending keyframe required.");
					}
				}

                // raise the frame, but don't perform any processing
				if (getBypassDecode()) {
					// In bypass mode the raw encoded frame is raised with zero width and height,
					// and the keyframe gate is not applied.
					super.raiseFrame(new VideoBuffer(0, 0, new VideoPlane(rawFrame)));
				}
                // process the frame
                else {
					// Frames are dropped without decoding until a keyframe arrives, because
					// decoding delta frames without a reference would fail or produce artifacts.
					if (!getDelayDecode()) {
						// decode frame
						VideoBuffer buffer = codec.decodeInternal(rawFrame);

						// raise frame
						if (buffer != null) {
							// The RTP timestamp is applied only to the current buffer. Buffers
							// carried over from earlier decoding passes keep whatever timestamps
							// they already had.
							buffer.setPresentationTimestamp(packet.getTimestamp());
							// raise buffers from previous decoding passes
							if (buffer.getPreviousBuffers() != null) {
								for (VideoBuffer prevBuffer : buffer.getPreviousBuffers()) {
									super.raiseFrame(prevBuffer);
								}
							}
							super.raiseFrame(buffer);
						}

						// check for PLI status
						if (codec.decoderNeedsKeyFrame()) {
							sendPLI(packet.getSynchronizationSource(), "Decoder needs keyframe.");
						}
					}
				}
			}
		}
	}

	final void onLinkReceiveRTCP(LinkReceiveRTCPArgs e) {
		try {
			// relay packets to the codecs and the renderer
			if (Global.equals(e.getStream().getType(), StreamType.Video)) {
                
                // RTCP is sent to the codecs only while unmuted. The render provider receives it
                // regardless of mute state.
                if (!super.getIsMuted()) {
                    for (VideoCodec codec : getCodecs()) {
                        codec.processRTCP(e.getPackets());
                    }
                }

				if (getRenderProvider() != null) {
					getRenderProvider().enqueueRtcpPackets(e.getPackets());
				}
			}
		} catch (Exception ex) {
			Log.error("Could not capture remote video RTCP frame.", ex);
		}		
	}

	private void receiveKeyFrame() {
		// reset the PLI timer so that the next request is sent immediately
		_keyFrameReceived = true;
        // Resetting the throttle here means that if the decoder loses sync after this keyframe,
        // the next PLI is sent immediately instead of waiting out the previous interval.
        _lastPLITimestamp = -1;
	}

	private void receive(LinkReceiveRTPArgs e) {
		try {
			// Packets are ignored while muted, when the stream is not video, or when they belong
			// to a different stream index. This filtering happens before the jitter buffer, so
			// muted packets are never buffered.
			if (!super.getIsMuted() && Global.equals(e.getStream().getType(), StreamType.Video) && e.getStreamIndex() == getStreamIndex()) {

                if (getDisableJitterBuffer()) {
    				processPacket(e.getPacket());
    			}
                else {
    				// get jitter buffer
    				Holder<RemoteCaptureJitterBuffer> jitterBufferHolder = new Holder<RemoteCaptureJitterBuffer>(null);
    				boolean foundJitterBuffer = HashMapExtensions.tryGetValue(_jitterBufferHash, ByteExtensions.toString(e.getPacket().getPayloadType()), jitterBufferHolder);
    				RemoteCaptureJitterBuffer jitterBuffer = jitterBufferHolder.getValue();

    				// push packet and release if right conditions are met
    				if (foundJitterBuffer) {
    					// push packet
    					if (!jitterBuffer.push(e.getPacket())) {
    						// late packet, discard.
    						Log.debug("Discarding late video packet.");
    					}

    					// pull packets
    					for (RTPPacket packet : jitterBuffer.pull()) {
							processPacket(packet);
    					}
    				}
    				else {
						// Payload types without a registered codec bypass the jitter buffer.
						// receivePacket then ignores them unless the type is RED.
						processPacket(e.getPacket());
    				}
    			}
    		}
		} catch (Exception ex) {
			Log.error("Could not capture remote video frame.", ex);
		}
	}

	//
	//		HELPERS
	//

	void sendPLI(long mediaSourceSynchronizationSource, String reason) throws Exception {
		// send at most one PLI per second
		long now = DateExtensions.getTicks(DateExtensions.getUtcNow());
		// Ticks are 100 ns units, so 10,000,000 ticks is one second. A value of -1 means no PLI
		// has been sent yet, or a keyframe has just arrived, so the next request goes out at once.
		if (_lastPLITimestamp == -1 || ((now - _lastPLITimestamp) > 10000000L)) {
			// create and send PLI packet
			Log.infoFormat("Sending PLI for video stream. {0}", new String[] { reason });

			RTCPPliPacket packet = new RTCPPliPacket();
			packet.setMediaSourceSynchronizationSource(mediaSourceSynchronizationSource);
			getLink().sendRTCP(getStream(), new RTCPPacket[] { packet });

			// store last PLI
			_lastPLITimestamp = now;
		}

		// in case we missed the first keyframe, we want to re-request it
		// if we are still not receiving at the next interval
		_keyFrameReceived = false;
	}

    /**
     * Returns how many packets were skipped since the last call and records the current sequence
     * number. A duplicate or reordered packet gives lossCount of zero or less, so it does not
     * trigger a PLI.
     */
    private int updateSequenceNumber(RTPPacket packet) {
        int lossCount = 0;
		
		// detect sequence loss
		if (_lastSequenceNumber > -1) {
			// The delta comes from RTPPacket and presumably accounts for 16-bit sequence
			// wraparound. For example, last 65535 and current 1 gives delta 2, so lossCount is 1.
			// The first packet only primes the state and returns 0.
			int delta = RTPPacket.getSequenceNumberDelta(packet.getSequenceNumber(), _lastSequenceNumber);
			lossCount = delta - 1;
		}
        
        // save sequence number
        _lastSequenceNumber = packet.getSequenceNumber();

        return lossCount;
    }

    private boolean isKeyFrame(String encodingName, byte[] rawVideoFrame) {
        if (Global.equals(StringExtensions.toLower(encodingName), StringExtensions.toLower(VideoStream.getVp8EncodingName())) && Vp8Padep.isKeyFrame(rawVideoFrame)) {
            return true;
        }

        if (Global.equals(StringExtensions.toLower(encodingName), StringExtensions.toLower(VideoStream.getH264EncodingName())) && H264Padep.isKeyFrame(rawVideoFrame)) {
            return true;
        }

        return false;
    }
	
	//
    //		LIFECYCLE
    //

    public RemoteVideoCaptureProvider(Link link, Stream negotiatedStream, VideoStream stream, int streamIndex, VideoCodec[] codecs, RemoteVideoRenderProvider renderProvider,
                int jitterBufferMinSize, int jitterBufferMaxSize) {

		// properties
		setLink(link);
		setNegotiatedStream(negotiatedStream);
		setStream(stream);
		setStreamIndex(streamIndex);
		setCodecs(codecs);
		setRenderProvider(renderProvider);

        // hash codecs so we can quickly find by payload type
        for (VideoCodec codec : codecs) {
            // The maps are keyed by the payload type's string form, because lookups use
            // ByteExtensions.toString on the packet's payload type. Both sides must produce the
            // same text for a match.
            HashMapExtensions.getItem(_codecHash).put(IntegerExtensions.toString(codec.getPayloadType()), codec);
            // Each payload type gets its own jitter buffer, using its codec's clock rate for
            // timing.
            HashMapExtensions.getItem(_jitterBufferHash).put(IntegerExtensions.toString(codec.getPayloadType()), new RemoteCaptureJitterBuffer("video", codec.getClockRate(), jitterBufferMinSize, jitterBufferMaxSize));
			if (Global.equals(StringExtensions.toLower(codec.getEncodingName()), StringExtensions.toLower(VideoStream.getRedEncodingName()))) {
				// If no codec is RED or ULPFEC, these fields stay 0, and payload type 0 would then
				// be treated as RED.
				_redPayloadType = codec.getPayloadType();
			}
			if (Global.equals(StringExtensions.toLower(codec.getEncodingName()), StringExtensions.toLower(VideoStream.getUlpFecEncodingName()))) {
				_fecPayloadType = codec.getPayloadType();
			}
        }
		
		// Exceptions from recovered packets are swallowed so that FEC processing is not
		// interrupted.
		_fecReceiver = new FecReceiver(new SingleAction<FecRawPacket>() { @Override public void invoke(FecRawPacket value) {
			try {
				fecReceiverCallback(value);
			} catch (Exception ex) {
				// do not crash
			}
		} });

		// actions
		_onLinkReceiveRTPEvent = new SingleAction<LinkReceiveRTPArgs>() { @Override public void invoke(LinkReceiveRTPArgs value) {
			try {
				onLinkReceiveRTP(value);
			} catch (Exception ex) {
				// do not crash
			}
		} };
		_onLinkReceiveRTCPEvent = new SingleAction<LinkReceiveRTCPArgs>() { @Override public void invoke(LinkReceiveRTCPArgs value) {
			try {
				onLinkReceiveRTCP(value);
			} catch (Exception ex) {
				// do not crash
			}
		} };
	}
	
	@Override
	public void destroy() {
		// Only the decoders are destroyed here. The Link event handlers are detached in stop, not
		// in destroy.
		for (VideoCodec codec : getCodecs()) {
			Log.infoFormat("Destroying video decoder: {0}", new String[] { codec.getKey() });
			try {
				codec.destroyInternal();
			} catch (Exception ex) {
				Log.error(StringExtensions.format("Could not destroy video decoder: {0}", codec.getKey()), ex);
			}
		}
	}
	
	//
    //		CONFIGURATION
    //

    public boolean getBypassDecode() {
        return _bypassDecode;
    }

    public void setBypassDecode(boolean value) {
        _bypassDecode = value;
    }

    public VideoCodec[] getCodecs() {
        return _codecs;
    }

    private void setCodecs(VideoCodec[] value) {
        _codecs = value;
    }

    public Link getLink() {
        return _link;
    }

    private void setLink(Link value) {
        _link = value;
    }

    public Stream getNegotiatedStream() {
        return _negotiatedStream;
    }

    private void setNegotiatedStream(Stream value) {
        _negotiatedStream = value;
    }

    public RemoteVideoRenderProvider getRenderProvider() {
        return _renderProvider;
    }

    private void setRenderProvider(RemoteVideoRenderProvider value) {
        _renderProvider = value;
    }

    public VideoStream getStream() {
        return _stream;
    }

    private void setStream(VideoStream value) {
        _stream = value;
    }
	
    public int getStreamIndex() {
		return _streamIndex;
	}
	
	private void setStreamIndex(int value) {
		_streamIndex = value;
	}
	
	//
    //		VIDEO
    //

    @Override
    public String[] getDeviceNames() {
        // The device name is the remote peer's id. With no link, the list is empty.
        return getLink() == null ? new String[] {} : new String[] { getLink().getPeerId() };
    }

    @Override
    public int getRearDeviceNumber() {
        return 0;
    }

    @Override
    public int getFrontDeviceNumber() {
        return 0;
    }

    @Override
    public Object getPreviewControl() {
        // return none by default
        return null;
    }

    @Override
    public String getLabel() {
        ArrayList<String> codecNames = new ArrayList<String>();
        for (VideoCodec codec : getCodecs()) {
            codecNames.add(codec.getEncodingName());
        }
        return StringExtensions.format("Remote Video Capture ({0})", StringExtensions.join(", ", codecNames.toArray(new String[] {})));
    }
	
	@Override
	public boolean start() {
		// Removing the handlers before adding them keeps start idempotent, so repeated calls never
		// register duplicate handlers.
		getLink().removeOnReceiveRTP(_onLinkReceiveRTPEvent);
		getLink().removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);

		getLink().addOnReceiveRTP(_onLinkReceiveRTPEvent);
		getLink().addOnReceiveRTCP(_onLinkReceiveRTCPEvent);
		
		return true;
	}
	
	@Override
	public void stop() {
		getLink().removeOnReceiveRTP(_onLinkReceiveRTPEvent);
		getLink().removeOnReceiveRTCP(_onLinkReceiveRTCPEvent);
	}
}
