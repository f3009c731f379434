/*
 * Takes each video frame passed to render, packetizes its encoded bytes with a codec built from
 * the registration, stamps the packets with consecutive 16-bit sequence numbers and sends them to
 * one remote peer over the link. RTCP packets passed to enqueueRtcpPackets are buffered for
 * dequeueRtcpPackets, and report packets among them are counted. Once enough reports show loss at
 * or above a threshold, FEC is switched on: from then on each media packet is wrapped in RED and
 * followed by any ULPFEC packets the producer yields. The constructor must find RED and ULPFEC
 * formats in the offered list, or FEC stays disabled. sendPacket can drop or hold packets by
 * configured probabilities and releases held ones on later sends.
 */
package fm.icelink.webrtc;

import fm.ArrayListExtensions;
import fm.DateExtensions;
import fm.Global;
import fm.LockedRandomizer;
import fm.Log;
import fm.MathAssistant;
import fm.StringExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTCPPacket;
import fm.icelink.RTCPReportBlock;
import fm.icelink.RTCPReportPacket;
import fm.icelink.RTPPacket;
import fm.icelink.StreamFormat;

import java.util.ArrayList;

class RemoteVideoRenderProvider extends VideoRenderProvider
{

	private boolean _burstyFEC; 
	private VideoCodec _packetizer;
	private boolean _bypassEncode;
	private Conference _conference;
	private FecProducer _fecProducer;
	private FecProtectionParameters _keyFecParameters;
	private FecProtectionParameters _deltaFecParameters;
	private int __dropPacketProbability = 0;
	private int __delayPacketProbability = 0;
	private int __delayPacketMaximum = 0;
	private int __percentLossToTriggerFEC = 5;
	private boolean _disableFEC;
	private int _redPayloadType = -1;
	private int _fecPayloadType = -1;
	private StreamFormat _redFormat = null;
	private int _numberFirstPartition = 0;
	private boolean _fecActive;
	/**
	 * Random starting sequence number offset by 512; incrementSequenceNumber wraps it back to 0
	 * after 65535 so it stays within 16 bits.
	 */
	private int _sendSequenceNumber = LockedRandomizer.next(64512) + 512;

	/**
	 * Packets held back by sendPacket until their due tick; only sendPacket reads or changes this
	 * list, and it takes no lock.
	 */
	private ArrayList<RemoteRenderDelayedPacket> _delayedPackets = new ArrayList<RemoteRenderDelayedPacket>();

	private Link _link;

	/**
	 * RTCP packets buffered between enqueueRtcpPackets and dequeueRtcpPackets, guarded by
	 * _rtcpPacketsLock.
	 */
	private ArrayList<RTCPPacket> _rtcpPackets = new ArrayList<RTCPPacket>();
	private Object _rtcpPacketsLock = new Object();

	/**
	 * FEC is considered only once the report count exceeds this, so with 2 the third report packet
	 * is the first one inspected.
	 */
	private int _minimumReportsBeforeFEC = 2;
	private long _reportsReceived = 0;

	private StreamFormat _format;

	private StreamFormat[] _formats;

	private VideoStream _stream;

	private VideoRegistration _registration;

	/**
	 * Copies and clears under one lock, so a packet enqueued concurrently lands in either this
	 * result or the next one, never neither; returns an empty array when nothing is queued.
	 */
	public RTCPPacket[] dequeueRtcpPackets()
	{
		synchronized (_rtcpPacketsLock)
		{
			RTCPPacket[] rtcpPackets = _rtcpPackets.toArray(new RTCPPacket[] { });
			_rtcpPackets.clear();
			return rtcpPackets;
		}
	}

	/**
	 * Failures are logged rather than thrown; the packetizer is null here if the constructor could
	 * not create it.
	 */
	@Override
	public void destroy()
	{
		// tell the codec to dispose itself.
		if (_packetizer != null)
		{
			Log.infoFormat("Destroying video packetizer: {0}", new String[] { _packetizer.getKey() });

			try
			{
				_packetizer.destroyInternal();
			}
			catch (Exception ex)
			{
				Log.error(StringExtensions.format("Could not destroy video packetizer: {0}", _packetizer.getKey()), ex);
			}
		}
	}

	/**
	 * The FEC check runs before queuing and outside the lock, so reports are counted even if they
	 * are never dequeued.
	 */
	public void enqueueRtcpPackets(RTCPPacket[] rtcpPackets)
	{
		possiblyEnableFEC(rtcpPackets);
		synchronized (_rtcpPacketsLock)
		{
			ArrayListExtensions.addRange(_rtcpPackets, rtcpPackets);
		}
	}

	public boolean getBurstyFEC()
	{
		return _burstyFEC;
	}

	public boolean getBypassEncode()
	{
		return _bypassEncode;
	}

	public Conference getConference()
	{
		return _conference;
	}

	@Override
	public Object getControl()
	{
		return null;
	}

	public int getDelayPacketMaximum()
	{
		return __delayPacketMaximum;
	}

	public int getDelayPacketProbability()
	{
		return __delayPacketProbability;
	}

	public boolean getDisableFEC()
	{
		return _disableFEC;
	}

	public int getDropPacketProbability()
	{
		return __dropPacketProbability;
	}

	public boolean getFecActive()
	{
		return _fecActive;
	}

	public StreamFormat getFormat()
	{
		return _format;
	}

	public StreamFormat[] getFormats()
	{
		return _formats;
	}

	public Link getLink()
	{
		return _link;
	}

	public int getPercentLossToTriggerFEC()
	{
		return __percentLossToTriggerFEC;
	}

	public VideoRegistration getRegistration()
	{
		return _registration;
	}

	public VideoStream getStream()
	{
		return _stream;
	}

	@Override
	public void initialize(VideoRenderInitializeArgs args)
	{
	}

	/**
	 * Counts report packets only while FEC is not disabled. percentLost is taken as a fraction and
	 * scaled to percent, e.g. 0.06 gives 6.0, which meets the default threshold of 5. Nothing in
	 * this class turns FEC off again once it is active.
	 */
	private void possiblyEnableFEC(RTCPPacket[] rtcpPackets)
	{
		if (!getDisableFEC())
		{
			for (RTCPPacket rtcpPacket : rtcpPackets)
			{
				if (rtcpPacket instanceof RTCPReportPacket)
				{
					_reportsReceived++;

					if(_reportsReceived > _minimumReportsBeforeFEC)
					{
						RTCPReportPacket rtcpReportPacket = (RTCPReportPacket)rtcpPacket;
						RTCPReportBlock[] reportBlocks = rtcpReportPacket.getReportBlocks();
						for (RTCPReportBlock reportBlock : reportBlocks)
						{
							double percentLost = reportBlock.getPercentLost() * 100.0;
							if (!getFecActive() && percentLost >= getPercentLossToTriggerFEC())
							{
								Log.infoFormat("Activating FEC for video stream to remote peer '{0}'.", new String[] { getLink().getPeerId() });
								setFecActive(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the current number and then advances, so 65535 is returned and the next call returns
	 * 0.
	 */
	private int incrementSequenceNumber()
	{
		int sequenceNumber = _sendSequenceNumber;
		_sendSequenceNumber++;
		if (_sendSequenceNumber == 65536)
		{
			_sendSequenceNumber = 0;
		}
		return sequenceNumber;
	}

	/**
	 * If codec creation fails it is logged and _packetizer stays null, so render then sends
	 * nothing.
	 */
	public RemoteVideoRenderProvider(Conference conference, Link link, VideoStream stream, StreamFormat format, StreamFormat[] formats, VideoRegistration registration, boolean disableFEC, boolean burstyFEC)
	{
		setConference(conference);
		setLink(link);
		setStream(stream);
		setFormat(format);
		setFormats(formats);
		setRegistration(registration);
		setDisableFEC(disableFEC);
		setBurstyFEC(burstyFEC);

		// use the registration to create a codec.
		Log.infoFormat("Creating video packetizer: {0}", new String[] { registration.getKey() });
		try
		{
			_packetizer = registration.createCodec(CodecUsage.Packetizer, conference, link, link.getPeerId(), link.getPeerState());
		}
		catch (Exception ex)
		{
			Log.error(StringExtensions.format("Could not create video packetizer: {0}", registration.getKey()), ex);
		}

		if (!getDisableFEC())
		{
			// find the RED payload type, FEC payload type and red stream format.
			for (StreamFormat streamFormat : formats)
			{
				// Encoding names are compared case-insensitively; if several formats match, the
				// last one wins.
				if (Global.equals(StringExtensions.toLower(streamFormat.getEncodingName()), StringExtensions.toLower(VideoStream.getRedEncodingName())))
				{
					_redFormat = streamFormat;
					_redPayloadType = ((StreamFormat)_redFormat).getPayloadType();
				}

				if (Global.equals(StringExtensions.toLower(streamFormat.getEncodingName()), StringExtensions.toLower(VideoStream.getUlpFecEncodingName())))
				{
					_fecPayloadType = streamFormat.getPayloadType();
				}
			}

			// FEC needs all three values; without them it is disabled for good, which also stops
			// report counting in possiblyEnableFEC.
			if (_redFormat == null || _redPayloadType == -1 || _fecPayloadType == -1)
			{
				Log.infoFormat("FEC for video stream not supported by remote peer '{0}'.", new String[] { getLink().getPeerId() });
				setDisableFEC(true);
			}
			else
			{
				// set up the FEC producer.
				_fecProducer = new FecProducer(new FecContext());

				// setup our keyframe and delta frame fec parameters.
				FecProtectionParameters deltaFecParameters = new FecProtectionParameters();
				// Key and delta parameters are set identically here: one FEC frame, with the mask
				// type chosen by burstyFEC.
				deltaFecParameters.setMaxFecFrames(1);
				deltaFecParameters.setFecMaskType(getBurstyFEC()? FecMaskType.Bursty : FecMaskType.Random);
				_deltaFecParameters = deltaFecParameters;

				FecProtectionParameters keyFecParameters = new FecProtectionParameters();
				keyFecParameters.setMaxFecFrames(1);
				keyFecParameters.setFecMaskType(getBurstyFEC()? FecMaskType.Bursty : FecMaskType.Random);
				_keyFecParameters = keyFecParameters;
			}
		}
	}

	@Override
	public void render(VideoBuffer buffer)
	{
		try
		{
			if (!super.getIsMuted())
			{
				// get the encoded data from the buffer.
				byte[] data = null;
				// With bypassEncode the raw plane bytes are packetized instead of the encoding
				// cached under the registration key.
				if (getBypassEncode())
				{
					data = buffer.getPlane().getData();
				}
				else
				{
					data = buffer.getEncodedData(getRegistration().getKey());
				}

				if (data != null && _packetizer != null)
				{
					// packetize.
					RTPPacket[] packets = _packetizer.packetize(data);

					if (packets != null)
					{
						// Read once so that every packet of this frame takes the same path even if
						// an RTCP report flips the flag midway.
						boolean fecActive = getFecActive();
						if (fecActive)
						{
							// get the right fec parameters.
							if (Global.equals(StringExtensions.toLower(getRegistration().getEncodingName()), StringExtensions.toLower(VideoStream.getVp8EncodingName())))
							{
								// Key frames are only told apart for VP8; every other codec always
								// uses the delta parameters.
								if (Vp8Padep.isKeyFrame(data))
								{
									_fecProducer.setFecParameters(_keyFecParameters, _numberFirstPartition);
								}
								else
								{
									_fecProducer.setFecParameters(_deltaFecParameters, _numberFirstPartition);
								}
							}
							else
							{
								_fecProducer.setFecParameters(_deltaFecParameters, _numberFirstPartition);
							}
						}

						// reset the number of first partition packets. they will be calculated again.
						_numberFirstPartition = 0;

						// send.
						for (RTPPacket packet : packets)
						{
							// FEC packets below draw from the same counter, so media and FEC
							// packets share one sequence space with no gaps.
							packet.setSequenceNumber(incrementSequenceNumber());

							if (fecActive)
							{
								// The media payload type is set before serializing so the RED
								// wrapper carries it; the length passed excludes the fixed RTP
								// header.
								packet.setPayloadType((byte)getFormat().getPayloadType());
								byte[] packetBytes = packet.getBytes();

								int length = packetBytes.length - RTPPacket.getHeaderLength();
								int headerLength = RTPPacket.getHeaderLength();
								// send the red packet. this sends media packets.
								FecRedPacket redPacket = _fecProducer.buildRedPacket(packetBytes, length, headerLength, _redPayloadType);
								RTPPacket redRtpPacket = RTPPacket.parseBytes(redPacket.getData(), redPacket.getLength());
								sendPacket(redRtpPacket, _redFormat);

								// only generate fec when packets are ready.
								if (!_fecProducer.addRtpPacketAndGenerateFec(packetBytes, length, headerLength))
								{
									continue;
								}

								// Drains every FEC packet available, giving each its own sequence
								// number and sending it in the RED format.
								while(_fecProducer.getFecAvailable())
								{
									FecRedPacket fecPacket = _fecProducer.getFecPacket(_redPayloadType, _fecPayloadType, incrementSequenceNumber(), headerLength);

									RTPPacket fecRtpPacket = RTPPacket.parseBytes(fecPacket.getData(), fecPacket.getLength());
									sendPacket(fecRtpPacket, _redFormat);
								}
							}
							else
							{
								// send the media packet.
								sendPacket(packet, getFormat());
							}
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure aborts the rest of this frame's packets; the exception is logged and not
			// rethrown.
			Log.error("Could not render remote video frame.", ex);
		}
	}

	private void sendPacket(RTPPacket packet, StreamFormat format) throws Exception
	{
		// A zero probability skips the random check. A dropped packet also skips the
		// delayed-packet flush below.
		if (getDropPacketProbability() == 0|| !super.shouldDropPacket(getDropPacketProbability()))
		{
			long currentTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());

			// if we need to delay the packet, queue it up.
			if (getDelayPacketProbability() != 0 && 
				super.shouldDelayPacket(getDelayPacketProbability()))
			{
				// The random delay is multiplied by 10000 to convert it into the tick units of
				// currentTicks before adding.
				_delayedPackets.add(new RemoteRenderDelayedPacket(packet, format, currentTicks + (super.getPacketDelay(getDelayPacketMaximum()) * 10000)));
			}
			else
			{
				// not delayed, send the packet.
				getLink().sendRTP(getStream(), format, packet);
			}

			// send delayed packets.
			for (int i = 0; i < ArrayListExtensions.getCount(_delayedPackets); i++)
			{
				RemoteRenderDelayedPacket delayedPacket = ArrayListExtensions.getItem(_delayedPackets).get(i);
				if (delayedPacket.isReady(currentTicks))
				{
					ArrayListExtensions.removeAt(_delayedPackets, i);
					// Stepping back after removeAt keeps the item that shifted into slot i from
					// being skipped.
					i--;
					getLink().sendRTP(getStream(), delayedPacket.getFormat(), delayedPacket.getPacket());
				}
			}
		}
	}

	private void setBurstyFEC(boolean burstyFEC)
	{
		_burstyFEC = burstyFEC;
	}

	public void setBypassEncode(boolean bypassEncode)
	{
		_bypassEncode = bypassEncode;
	}

	private void setConference(Conference conference)
	{
		_conference = conference;
	}

	public void setDelayPacketMaximum(int value)
	{
		// Negative values clamp to 0; there is no upper bound.
		__delayPacketMaximum = MathAssistant.max(value, 0);
	}

	public void setDelayPacketProbability(int value)
	{
		// Clamped to 0..100, e.g. 150 becomes 100 and -5 becomes 0.
		__delayPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
	}

	private void setDisableFEC(boolean disableFEC)
	{
		_disableFEC = disableFEC;
	}

	public void setDropPacketProbability(int value)
	{
		__dropPacketProbability = MathAssistant.max(MathAssistant.min(value, 100), 0);
	}

	private void setFecActive(boolean fecActive)
	{
		_fecActive = fecActive;
	}

	private void setFormat(StreamFormat format)
	{
		_format = format;
	}

	private void setFormats(StreamFormat[] formats)
	{
		_formats = formats;
	}

	private void setLink(Link link)
	{
		_link = link;
	}

	/**
	 * Clamped to 0..100 and compared against report loss scaled to percent.
	 */
	public void setPercentLossToTriggerFEC(int value)
	{
		__percentLossToTriggerFEC = MathAssistant.max(MathAssistant.min(value, 100), 0);
	}

	private void setRegistration(VideoRegistration registration)
	{
		_registration = registration;
	}

	private void setStream(VideoStream stream)
	{
		_stream = stream;
	}

}
